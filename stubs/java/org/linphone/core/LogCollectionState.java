// Stand-in for the Linphone SDK.
package org.linphone.core;

public enum LogCollectionState { Disabled, Enabled, EnabledWithoutPreviousLogHandler }
