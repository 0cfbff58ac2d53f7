/*
 * Tests DeviceMessage as Unity sees it. A Dongle is plugged in, and results arrive as messages to
 * the LianJieAndroid and ShouBingSDK objects. Key and touch input is drained from DeviceMessage's
 * queues, and the Dongle's recorded command packets show what the app sent.
 */
package com.tordedex.CyberSdk;

import static org.junit.Assert.*;

import app.usb.HexUtil;
import com.obvabex.gamepad.DeviceManager;
import com.obvabex.gamepad.DeviceMessageListener;
import com.tordedex.AppTest;
import java.lang.reflect.Proxy;
import java.util.*;
import org.junit.Test;
import standin.Dongle;

public class DeviceMessageTest extends AppTest {
    static final String L = "LianJieAndroid", S = "ShouBingSDK";

    static Dongle connect() {
        // Plugging in with permission is enough to connect: no lianjie call precedes the success
        // message and the two module reads.
        Dongle d = Dongle.plug(true);
        await(L, "lianjiechenggong");
        await(S, "LogReadModule1");
        await(S, "LogReadModule1");
        return d;
    }

    @Test
    public void connectAndDetach() {
        DeviceMessage m = DeviceMessage.m_instance;
        m.lianjie();
        await(L, "lianjieshibai");
        Dongle d = Dongle.plug(true);
        m.lianjie();
        await(L, "lianjiechenggong");
        // Modules are read for pad 2 before pad 1, and each pad reports module 1.
        assertEquals("{\"deviceId\":2,\"module\":1}", await(S, "LogReadModule1")[2]);
        assertEquals("{\"deviceId\":1,\"module\":1}", await(S, "LogReadModule1")[2]);
        d.unplug();
        await(L, "lianjieshibai");
        assertFalse(DeviceManager.getInstance(activity).isOpened());
        // After detach the command count stays at n, so none of these calls sends a packet.
        int n = d.commands.size();
        m.getBattery();
        m.getDongleVersion();
        m.getDeviceVersion();
        m.setfps(50);
        assertEquals(n, d.commands.size());
        connect();
    }

    @Test
    public void permissionAnswerConnects() {
        Dongle d = Dongle.plug(false);
        await(L, "lianjieshibai");
        assertEquals(1, d.asked);
        d.deny();
        idle();
        // A denial neither asks again nor connects; only the later allow does.
        assertEquals(1, d.asked);
        assertFalse(sent(L, "lianjiechenggong"));
        d.allow();
        await(L, "lianjiechenggong");
    }

    @Test
    public void keyAndTouchQueues() {
        Dongle d = connect();
        DeviceMessage m = DeviceMessage.m_instance;
        d.key(1, 5, true);
        d.key(2, 7, false);
        d.touch(2, 300, -20);
        d.touch(1, 0, 9);
        waitFor(() -> m.gettouchlength() == 2);
        assertEquals(2, m.getkeyeventlength());
        assertEquals("{\"deviceId\":1,\"keyCode\":5,\"status\":true}", m.getkeyevent());
        assertEquals("{\"deviceId\":2,\"keyCode\":7,\"status\":false}", m.getkeyevent());
        assertEquals("", m.getkeyevent());
        // 300 goes out as bytes 2C 01 and -20 as EC FF, low byte first. Both come back as signed
        // 16-bit values.
        assertEquals("{\"deviceId\":2,\"x\":300,\"y\":-20}", m.gettouchevent());
        assertEquals(1, m.gettouchlength());
        assertEquals("{\"deviceId\":1,\"x\":0,\"y\":9}", m.gettouchevent());
        assertEquals("", m.gettouchevent());
    }

    @Test
    public void battery() {
        Dongle d = connect();
        d.setBattery(2, 40);
        d.setBattery(1, 75);
        DeviceMessage.m_instance.getBattery();
        // Answers come pad 2 first, in the order the app sent its per-pad requests.
        assertEquals("{\"deviceId\":2,\"battery\":40}", await(S, "LogReadBattery11")[2]);
        assertEquals("{\"deviceId\":1,\"battery\":75}", await(S, "LogReadBattery11")[2]);
    }

    @Test
    public void versionsStateAndRate() {
        Dongle d = connect();
        DeviceMessage m = DeviceMessage.m_instance;
        List<String> calls = Collections.synchronizedList(new ArrayList<>());
        DeviceManager dm = DeviceManager.getInstance(activity);
        // The proxy records each listener callback with its arguments and forwards the call to m,
        // so m still receives it.
        dm.registerDeviceMessageListener((DeviceMessageListener) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {DeviceMessageListener.class}, (p, f, a) -> {
                    calls.add(f.getName() + Arrays.deepToString(a));
                    return f.invoke(m, a);
                }));
        // Clears the packets sent while connecting, so only these four calls' packets remain.
        d.commands.clear();
        m.getDongleVersion();
        m.getDeviceVersion();
        dm.getDeviceState();
        m.setfps(300);
        waitFor(() -> calls.size() == 5);
        // The Dongle's 0x0201 arrives as [2, 1] and each pad's 0x0103 as [1, 3]. setfps gets no
        // answer, so there are five callbacks in all.
        assertEquals("[onReadDongleVersion[[2, 1]], onReadDeviceVersion[2, [1, 3]], onReadDeviceVersion[1, [1, 3]],"
                + " onReadDeviceState[1, 1], onReadDeviceState[2, 1]]", calls.toString());
        List<String> cmds = new ArrayList<>();
        for (byte[] c : d.commands.toArray(new byte[0][])) {
            if (c[0] != 0) {
                cmds.add(HexUtil.toHex(Arrays.copyOf(c, 4)));
            }
        }
        // Packets starting with 0 were skipped. 300 is 0x012C, sent low byte first as 2C 01 after
        // command byte 08.
        assertEquals("[04000000, 03020000, 03010000, 05000000, 08002C01]", cmds.toString());
    }
}
