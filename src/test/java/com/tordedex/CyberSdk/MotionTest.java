/*
 * Checks the per-pad swing energy that DeviceMessage reports and the window rules of tiganNetMgr,
 * using hand-built 24-sample windows of six values each.
 */
package com.tordedex.CyberSdk;

import static org.junit.Assert.*;

import com.tordedex.AppTest;
import java.util.Arrays;
import org.junit.Test;
import standin.Dongle;

public class MotionTest extends AppTest {
    // 挥拍能量 = 样本中最大的加速度向量长度；左手柄 2 -> zuo，右手柄 1 -> you；空窗口 -> 0
    @Test
    public void swingEnergy() {
        Dongle d = Dongle.plug(true);
        idle();
        await("LianJieAndroid", "lianjiechenggong");
        DeviceMessage m = DeviceMessage.m_instance;
        // The acceleration lengths are 3, 10 and 5, so geteneryzuo reaches 10.
        d.swing(2, new float[][]{{1, 2, 2, 90, 90, 90}, {-6, 8, 0, 0, 0, 0}, {0, 3, 4, 0, 0, 0}});
        waitFor(() -> m.geteneryzuo() == 10);
        // Lengths 20 and 5 give 20 for geteneryyou.
        d.swing(1, new float[][]{{12, 0, -16, 0, 0, 0}, {3, 4, 0, 0, 0, 0}});
        waitFor(() -> m.geteneryyou() == 20);
        waitFor(() -> m.geteneryzuo() == 0 && m.geteneryyou() == 0);
    }

    // 峰值 peak(acc_x) 在 at，前沿 front(rot_x) 在样本 1，后沿 back(rot_z) 在样本 22
    static float[][] win(int at, float peak, float front, float back) {
        float[][] w = new float[24][6];
        w[1][3] = front;
        w[22][5] = back;
        w[at][0] = peak;
        return w;
    }

    static int energy(tiganNetMgr t, float[][] w) {
        for (float[] s : w) t.setData_lan(s[0], s[1], s[2], s[3], s[4], s[5]);
        return t.get_nengliang_ByLen_lan();
    }

    @Test
    public void energyRules() {
        chafen c = new chafen();
        assertEquals(0, c.funcchafen(5), 0);
        // 2 after 5 gives 3. reset makes the next call answer 0 again, as the first call did.
        assertEquals(3, c.funcchafen(2), 0);
        c.reset();
        assertEquals(0, c.funcchafen(9), 0);

        tiganNetMgr t = tiganNetMgr.getMe();
        float[][] w = win(10, 30, 15, 15);
        // 23 samples give 0, while the full 24 give 1.
        assertEquals(0, energy(t, Arrays.copyOf(w, 23)));
        assertEquals(1, energy(t, w));
        assertEquals(0, energy(t, win(10, 29, 15, 15))); // nengliang.txt: 30
        // The peak only counts at samples 5 to 20, so samples 4 and 21 give 0. A front or back of
        // 14 instead of 15 also gives 0.
        assertEquals(0, energy(t, win(4, 30, 15, 15)));
        assertEquals(1, energy(t, win(5, 30, 15, 15)));
        assertEquals(1, energy(t, win(20, 30, 15, 15)));
        assertEquals(0, energy(t, win(21, 30, 15, 15)));
        assertEquals(0, energy(t, win(10, 30, 14, 15)));
        assertEquals(0, energy(t, win(10, 30, 15, 14)));
    }

    @Test
    public void windowAndTop() {
        tiganNetMgr t = tiganNetMgr.getMe();
        for (int k = 0; k < 25; k++) {
            if (k == 23) assertEquals(0, t.getImuBuff_lan()[6], 0); // 不足 24 个：缓冲不变
            t.setData_lan(k, k + .1f, k + .2f, k + .3f, k + .4f, k + .5f);
        }
        float[] b = t.getImuBuff_lan(); // 最旧的样本 0 已丢弃
        // Samples 1 to 24 remain. Element i is sample i/6 + 1 plus a tenth per channel, so b[6] =
        // 2 and b[13] = 3.1.
        for (int i = 0; i < 144; i++) assertEquals(i / 6 + 1 + i % 6 / 10f, b[i], 1e-4);
        t.shutdown(); // 之后的样本被丢弃
        t.setData_lan(99, 0, 0, 0, 0, 0);
        assertEquals(2, t.getImuBuff_lan()[6], 0);

        assertEquals(1, t.get_top_detection(new float[]{1, 3, 3, 2}));
        assertEquals(0, t.get_top_detection(new float[]{-200, -128}));
        // Raising the second value from -128 to -127 turns the result from 0 into 1.
        assertEquals(1, t.get_top_detection(new float[]{-200, -127}));
    }
}
