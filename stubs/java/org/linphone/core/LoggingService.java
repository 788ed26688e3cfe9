// Stand-in for the Linphone SDK: the log level setting.
package org.linphone.core;

public final class LoggingService {
    private LogLevel level = LogLevel.Warning;

    public void setLogLevel(LogLevel level) { this.level = level; }

    public LogLevel getLogLevel() { return level; }
}
