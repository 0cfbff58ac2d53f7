/*
 * Keeps one shared object that turns velocity samples from two gamepads into one energy value per
 * time window. SetPadVelzuo and SetPadVelyou keep the largest magnitude seen since the last
 * window. update publishes both maxima to the volatile fields once padinterval ms have passed,
 * then starts a new window at zero. All methods that change state are synchronized; readers take
 * the published fields without locking.
 */
package com.tordedex.CyberSdk;

// 没有模型时两个手柄的挥拍能量：每 padinterval 毫秒取窗口内最大的向量长度
public class GamePadMgr {
    private static GamePadMgr me = null;

    /**
     * Synchronized so callers on different threads can't create two instances.
     */
    public static synchronized GamePadMgr getme() {
        if (me == null) {
            me = new GamePadMgr();
        }
        return me;
    }

    // DeviceMessage 不加锁读取
    public volatile float energyValue = 0;    // 左手柄
    public volatile float offEnergyValue = 0; // 右手柄
    private float maxzuo = 0;
    private float maxyou = 0;
    private long lastTime = 0;

    public synchronized void init() {
        energyValue = 0;
        offEnergyValue = 0;
        maxzuo = 0;
        maxyou = 0;
        // The first window is timed from init.
        lastTime = System.currentTimeMillis();
    }

    public synchronized void SetPadVelzuo(float x, float y, float z) {
        // Magnitude of the vector; (3, 4, 0) gives 5, and only a larger value replaces the running
        // maximum.
        maxzuo = Math.max(maxzuo, (float) Math.sqrt(x * x + y * y + z * z));
    }

    public synchronized void SetPadVelyou(float x, float y, float z) {
        maxyou = Math.max(maxyou, (float) Math.sqrt(x * x + y * y + z * z));
    }

    // tiganNetMgr 的线程约每毫秒调用一次
    public synchronized void update() {
        long now = System.currentTimeMillis();
        // Before the window ends nothing changes, so the published values hold the previous
        // window's maxima.
        if (now - lastTime < tiganNetMgr.padinterval) {
            return;
        }
        lastTime = now;
        energyValue = maxzuo;
        offEnergyValue = maxyou;
        // Each window starts from zero, so a window with no samples publishes 0.
        maxzuo = 0;
        maxyou = 0;
    }
}
