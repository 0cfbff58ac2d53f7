/*
 * Checks MonthlyCall's init, login, save, exit and unknown-function handling against GameServer.
 */
package com.tordedex.callJava;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;

import com.tordedex.tv.sdk.utils.TVSDKShowActivity;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowProcess;

public class MonthlyCallTest extends Calls
{
	@Test
	public void init() throws Exception
	{
		String r = "[\"10001\",10000,\"1001\",\"0\",\"0\"]";
		// 10001 is the first id GameServer hands out.
		assertEquals(r, init(4).toString());
		int n = server.count("getUserId");
		assertEquals(r, init(4).toString());
		// A second init sends no getUserId request, so the user id is reused.
		assertEquals(n, server.count("getUserId"));
	}

	@Test
	public void login() throws Exception
	{
		init(2);
		int n = server.count("heartBeat");
		assertEquals("", call("login"));
		Intent logo = shadowOf(activity).getNextStartedActivity();
		assertEquals(TVSDKShowActivity.class.getName(), logo.getComponent().getClassName());
		Activity shown = Robolectric.buildActivity(TVSDKShowActivity.class, logo).setup().get();
		// Three seconds of main-looper time are enough for the logo activity to finish itself.
		// Heartbeats follow the login.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertTrue(shown.isFinishing());
		waitFor(() -> server.count("heartBeat") > n);
	}

	@Test
	public void save() throws Exception
	{
		init(6);
		int n = server.count("saveGameData");
		assertEquals("", call("SaveGameData", "SaveDateType", 3, "SaveDate", "lv9"));
		call("SaveGameData", "SaveDateType", 2, "SaveDate", "lv8");
		assertEquals("", call("SaveConsumeProp", "Data", "ball:1"));
		call("SaveConsumeProp", "Data", "ball:2");
		waitFor(() -> server.count("saveGameData") == n + 2 && server.props().containsAll(List.of("ball:1", "ball:2")));
		// The saved slots come after the five base values in type order: lv8 (type 2) before lv9
		// (type 3).
		assertEquals("[\"10001\",10000,\"1001\",\"0\",\"0\",\"lv8\",\"lv9\"]", init(6).toString());
	}

	@Test
	public void exit() throws Exception
	{
		init(2);
		call("login");
		assertTrue(server.online("10001"));
		call("Exit");
		// Exit kills the process and also takes the user offline on GameServer.
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
		assertFalse(server.online("10001"));
	}

	@Test
	public void unknownFunc() throws Exception
	{
		assertEquals("", call("Jump"));
		// The call returns "" within inTime's 20 s instead of blocking.
		assertEquals("", inTime(() -> call("Pay", "ProductId", "VIP"))); // 缺 OrderCode
	}
}
