/*
 * Walks a VIP purchase through the pay screens against GameServer. Unity-style calls start it, key
 * events drive the screens, and outcomes are read from IapMgr.PayCallBack messages. serverDown
 * points NetHander's serverUrl at a closed port so the server cannot be reached.
 */
package com.ixtevik.sdk;

import static android.view.KeyEvent.*;
import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.KeyEvent;

import com.tordedex.callJava.Calls;
import com.tordedex.tv.sdk.utils.NetHander;

import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.util.concurrent.ExecutionException;

import org.json.JSONObject;
import org.junit.Test;

public class PayTest extends Calls
{
	static void key(int code)
	{
		IxteVikClient.view.dispatchKeyEvent(new KeyEvent(ACTION_DOWN, code));
		// Polls until TordedexView.keys reads 0 before the caller asserts anything.
		waitFor(() -> TordedexView.keys == 0);
	}

	static String payResult() throws Exception
	{
		// optString gives "" when payResult is absent.
		return new JSONObject(await("IapMgr", "PayCallBack")[2]).optString("payResult");
	}

	static void pay() throws Exception
	{
		init(2);
		call("login");
		call("Pay", "ProductId", "VIP", "OrderCode", "g1");
	}

	// 服务器不可达：serverUrl 指向一个已关闭的端口
	static void serverDown() throws Exception
	{
		// Port 0 binds a free port, which closes again when the try ends. replaceFirst hits the
		// port because the scheme's colon is followed by slashes, so :8080 would become, say,
		// :54321.
		try (ServerSocket s = new ServerSocket(0))
		{
			NetHander.netHander.serverUrl = NetHander.netHander.serverUrl.replaceFirst(":\\d+", ":" + s.getLocalPort());
		}
	}

	// 选方式、确定，直到二维码显示、订单记为未完成
	static void toQr() throws Exception
	{
		pay();
		waitFor(() -> IxteVikClient.view != null);
		int i = PayScreen.selectPayIndex;
		key(KEYCODE_DPAD_RIGHT);
		// There are three options with wrap-around, so index 2 moves to 0.
		assertEquals((i + 1) % 3, PayScreen.selectPayIndex);
		key(KEYCODE_DPAD_CENTER);
		waitFor(() -> PayScreen.stage == PayScreen.STAGE_GETRESULT);
		assertNotNull(((PayScreen) TordedexView.screen).imgTwoDimensionCode);
		IxteVikClient.view.draw(new Canvas(Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888)));
	}

	@Test
	public void payUnpaid() throws Exception
	{
		toQr();
		String code = IxteVikClient.orderCode_;
		// b7 and b9 match what GameServer's get3rdConfig derives from cpId 7 and gameId 9.
		assertEquals("[\"" + code + "\"]", IxteVikClient.getUnfinshOrders(activity, "b7", "b9"));
		key(KEYCODE_BACK);
		assertTrue(TordedexView.screen instanceof SelectPayScreen);
		key(KEYCODE_BACK);
		assertEquals("false", payResult());
		assertEquals("[{\"orderCode\":\"" + code + "\",\"status\":\"unpaid\"}]", call("login"));
	}

	@Test
	public void payPaid() throws Exception
	{
		toQr();
		server.markPaid(IxteVikClient.orderCode_);
		assertEquals("true", payResult());
		// Once the order is paid, login returns "" instead of listing it.
		assertEquals("", call("login"));
	}

	@Test
	public void payServerUnreachable() throws Exception
	{
		init(2);
		call("login");
		serverDown();
		call("Pay", "ProductId", "VIP", "OrderCode", "g1");
		assertEquals("{\"payResult\":\"false\",\"payResultInfo\":\"toupOrder false\"}", await("IapMgr", "PayCallBack")[2]);
	}

	@Test
	public void qrFails() throws Exception
	{
		pay();
		waitFor(() -> IxteVikClient.view != null);
		serverDown();
		key(KEYCODE_DPAD_CENTER);
		waitFor(() -> TordedexView.screen instanceof PayScreen);
		waitFor(() -> TordedexView.screen instanceof SelectPayScreen);
		assertEquals("[]", IxteVikClient.getUnfinshOrders(activity, "b7", "b9"));
		key(KEYCODE_BACK);
		assertEquals("false", payResult());
	}

	@Test
	public void qrServerStalls() throws Exception
	{
		try (ServerSocket s = new ServerSocket(0))
		{
			String url = "http://localhost:" + s.getLocalPort() + "/qr";
			Exception e = assertThrows(ExecutionException.class, () -> inTime(() -> new PayScreen(0).getImage(url)));
			assertTrue(e.getCause() instanceof SocketTimeoutException);
		}
	}

	@Test
	public void recordStore()
	{
		IxteVikClient.rmsActivity = activity;
		RecordStore r = RecordStore.openRecordStore("t", true);
		for (String s : new String[] { "a", "bb", "ccc" })
		{
			r.addRecord(s.getBytes(), 0, s.length(), r.getNumRecords() + 1);
		}
		r.setRecord(1, "dddd".getBytes(), 0, 4);
		r.deleteRecord(2);
		r.closeRecordStore();
		r = RecordStore.openRecordStore("t", false);
		// Deleting id 2 moves "ccc" down to id 2 and leaves the next id at 3. The size is 4 + 3 =
		// 7 bytes, and id 3 now reads 0 bytes.
		assertEquals(2, r.getNumRecords());
		assertEquals(3, r.getNextRecordID());
		assertEquals("dddd", new String(r.getRecord(1)));
		assertEquals("ccc", new String(r.getRecord(2)));
		assertEquals(3, r.getRecordSize(2));
		assertEquals(7, r.getSize());
		assertEquals(0, r.getRecord(3, new byte[9], 0));
	}
}
