// Stand-in for the Linphone SDK (org.linphone:linphone-sdk-android, not served): the factory calls
// the app makes; logging settings are kept, configs and cores are plain objects.
package org.linphone.core;

import android.content.Context;

public final class Factory {
    private static final Factory INSTANCE = new Factory();
    private final LoggingService loggingService = new LoggingService();
    private String logCollectionPath;
    private LogCollectionState logCollectionState = LogCollectionState.Disabled;
    private String cacheDir;
    private String loggerDomain;
    private boolean logcatLogs = true;

    public static Factory instance() {
        return INSTANCE;
    }

    public void setLogCollectionPath(String path) { logCollectionPath = path; }

    public String getLogCollectionPath() { return logCollectionPath; }

    public void enableLogCollection(LogCollectionState state) { logCollectionState = state; }

    public LogCollectionState getLogCollectionState() { return logCollectionState; }

    public void setCacheDir(String path) { cacheDir = path; }

    public void setLoggerDomain(String domain) { loggerDomain = domain; }

    public String getLoggerDomain() { return loggerDomain; }

    public void enableLogcatLogs(boolean enable) { logcatLogs = enable; }

    public LoggingService getLoggingService() { return loggingService; }

    public Config createConfigWithFactory(String path, String factoryPath) {
        // Neither file is read or checked, unlike Linphone, which loads them.
        return new Config(path, factoryPath);
    }

    public Core createCoreWithConfig(Config config, Context context) {
        // The context is ignored and no SIP stack is created.
        return new Core(config);
    }
}
