package com.tordedex.CyberSdk;

// 网络输出记录（未使用成员）
public class OutNetData {
}
