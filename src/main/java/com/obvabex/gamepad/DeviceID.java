/*
 * Defines two fixed int gamepad IDs: left is 2, right is 1.
 */
package com.obvabex.gamepad;

public class DeviceID {
    /**
     * 左游戏手柄ID
     */
    public static final int GAMEPAD_LEFT = 2;

    /**
     * 右游戏手柄ID
     * */
    public final static int GAMEPAD_RIGHT = 1;
}
