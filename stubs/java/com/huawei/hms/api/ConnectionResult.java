// Stand-in for Huawei HMS (com.huawei.hms:base, not served): the result codes the app reads.
package com.huawei.hms.api;

public final class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
}
