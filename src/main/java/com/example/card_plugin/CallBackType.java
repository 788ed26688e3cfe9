/*
 * Pairs each of four SDK result kinds with a fixed lowercase scene string, which getScene returns
 * unchanged.
 */
package com.example.card_plugin;

public enum CallBackType {
    READSDK_READ_RESULT("readsdk_read_result"),
    MAKESDK_READ_RESULT("makesdk_read_result"),
    MAKESDK_WRITE_RESULT("makesdk_write_result"),
    MAKESDK_CLEAR_RESULT("makesdk_clear_result");

    private final String scene;

    CallBackType(String scene) {
        this.scene = scene;
    }

    public String getScene() {
        return scene;
    }
}
