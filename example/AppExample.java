/*
 * Drives the app end to end from the test thread the way the game would. It sends init, login, a
 * save and a pay request through MonthlyCall.callJava, then steers the pay overlay with key
 * presses dispatched to the activity. Next it plugs in a dongle, feeds it a key, a touch and swing
 * samples, and reads them back through DeviceMessage. Fixed pauses give the overlay's own thread
 * time to react between presses.
 */
import static android.view.KeyEvent.ACTION_DOWN;
import static android.view.KeyEvent.KEYCODE_BACK;
import static android.view.KeyEvent.KEYCODE_DPAD_CENTER;
import static android.view.KeyEvent.KEYCODE_DPAD_RIGHT;

import android.view.KeyEvent;

import com.ixtevik.sdk.IxteVikClient;
import com.tordedex.AppTest;
import com.tordedex.CyberSdk.DeviceMessage;
import com.tordedex.callJava.MonthlyCall;

import org.junit.Test;

import standin.Dongle;
import standin.GameServer;

/**
 * Not a test: starts the app under Robolectric (AppTest's start) with the stand-ins for the game
 * server and the gamepad dongle, and plays Unity's part. Each call's result is printed, and each
 * message Unity receives is printed by the Unity stand-in ("Unity <- ..."). Run: mvn -B -Pexample test
 */
public class AppExample extends AppTest {

    @Test
    public void play() {
        GameServer server = GameServer.start();
        call("{\"JavaInterfaceFunc\":\"init\",\"cpId\":\"7\",\"gameId\":\"9\",\"key\":\"" + GameServer.KEY
                + "\",\"ServerLoadParamNums\":4}");
        call("{\"JavaInterfaceFunc\":\"login\"}");
        call("{\"JavaInterfaceFunc\":\"SaveGameData\",\"SaveDateType\":0,\"SaveDate\":\"level 3\"}");

        call("{\"JavaInterfaceFunc\":\"Pay\",\"ProductId\":\"VIP\",\"OrderCode\":\"g1\"}");
        pause(1000);
        // The press reaches the focused overlay view; on the select screen RIGHT moves the
        // highlight one place and CENTER switches to PayScreen.
        press(KEYCODE_DPAD_RIGHT, "choose the next pay method");
        press(KEYCODE_DPAD_CENTER, "OK");
        pause(3000);
        // The store read here is named "order" + cpId + gameId, so "orderb7b9".
        System.out.println("QR images served: " + server.count("qr") + ", unfinished orders: "
                + IxteVikClient.getUnfinshOrders(activity, "b7", "b9"));
        press(KEYCODE_BACK, "back");
        press(KEYCODE_BACK, "back");
        await("IapMgr", "PayCallBack");

        Dongle dongle = Dongle.plug(false);
        idle();
        System.out.println("player: allows the dongle");
        dongle.allow();
        idle();
        DeviceMessage pad = DeviceMessage.m_instance;
        pad.lianjie();
        dongle.key(1, 5, true);
        dongle.touch(2, 120, 45);
        // Polls until exactly one key and one touch are queued, so the two reads below each have
        // something to return.
        waitFor(() -> pad.getkeyeventlength() == 1 && pad.gettouchlength() == 1);
        System.out.println("getkeyevent -> " + pad.getkeyevent());
        System.out.println("gettouchevent -> " + pad.gettouchevent());
        dongle.swing(2, new float[][] { { 3, 4, 0, 0, 0, 0 }, { 12, -16, 0, 90, 0, 0 }, { 1, 1, 1, 0, 0, 0 } });
        waitFor(() -> pad.geteneryzuo() > 0);
        System.out.println("geteneryzuo -> " + pad.geteneryzuo());
        pad.getBattery();
        await("ShouBingSDK", "LogReadBattery11");
        await("ShouBingSDK", "LogReadBattery11");
    }

    private static void call(String json) {
        // Prints the raw string returned by callJava, quoted so an empty result is still visible.
        System.out.println("callJava -> \"" + MonthlyCall.callJava(json) + "\"");
    }

    private void press(int code, String what) {
        System.out.println("player: " + what);
        // Only ACTION_DOWN is sent; TordedexView acts on key-down alone and sets a bit that the
        // screen clears once it handles it.
        activity.dispatchKeyEvent(new KeyEvent(ACTION_DOWN, code));
        // One second covers many of the overlay's roughly 33 ms update passes, so the key is seen
        // before the next press.
        pause(1000);
    }

    private static void pause(long ms) {
        long end = System.currentTimeMillis() + ms;
        // Built on waitFor rather than Thread.sleep, so whatever waitFor does between checks also
        // happens during the pause.
        waitFor(() -> System.currentTimeMillis() > end);
    }
}
