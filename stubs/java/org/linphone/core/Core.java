// Stand-in for the Linphone SDK: a core that is started and stopped (no SIP stack).
package org.linphone.core;

public final class Core {
    private final Config config;
    private boolean started;

    Core(Config config) {
        this.config = config;
    }

    public Config getConfig() { return config; }

    public void start() { started = true; }

    public void stop() { started = false; }

    public boolean isStarted() { return started; }
}
