/*
 * A mutable holder with public fields and no behaviour; callers fill in and read its six axis
 * values directly.
 */
package com.tordedex.CyberSdk;

// 一个传感器采样：加速度和角速度
public class imudata {
    public float acc_x;
    public float acc_y;
    public float acc_z;
    public float rot_x;
    public float rot_y;
    public float rot_z;
}
