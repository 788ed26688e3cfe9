// Stand-in for the Linphone SDK: a configuration made from its file and its factory file.
package org.linphone.core;

public final class Config {
    private final String path;
    private final String factoryPath;

    Config(String path, String factoryPath) {
        this.path = path;
        this.factoryPath = factoryPath;
    }

    public String getPath() { return path; }

    public String getFactoryPath() { return factoryPath; }
}
