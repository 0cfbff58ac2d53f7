/*
 * Exposes two fixed strings, the SDK version and release time, through static getters; nothing can
 * change them.
 */
package com.obvabex.gamepad;

public class GamepadVersion {

    /**
     * SDK版本号
     */
    private static final String sdkVersion = "1.0.4";

    /**
     * SDK发版时间
     */
    private static final String releaseTime = "2021-09-23 10:45";

    public static String getReleaseTime() {
        return releaseTime;
    }

    public static String getSdkVersion() {
        return sdkVersion;
    }
}
