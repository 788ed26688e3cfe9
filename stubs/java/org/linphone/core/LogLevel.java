// Stand-in for the Linphone SDK.
package org.linphone.core;

public enum LogLevel { Debug, Trace, Message, Warning, Error, Fatal }
