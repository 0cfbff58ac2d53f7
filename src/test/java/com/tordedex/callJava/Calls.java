/*
 * Sends Unity-style JSON requests to MonthlyCall.callJava, with GameServer started once per JVM.
 */
package com.tordedex.callJava;

import com.tordedex.AppTest;

import org.json.JSONArray;
import org.json.JSONObject;

import standin.GameServer;

// Unity 的调用，对着服务器替身
public abstract class Calls extends AppTest
{
	protected static final GameServer server = GameServer.start();

	protected static String call(String func, Object... kv) throws Exception
	{
		JSONObject o = new JSONObject().put("JavaInterfaceFunc", func);
		// kv alternates key and value, so ("Pay", "ProductId", "VIP") gives
		// {"JavaInterfaceFunc":"Pay","ProductId":"VIP"}. An odd count throws at the last key.
		for (int i = 0; i < kv.length; i += 2)
		{
			o.put((String) kv[i], kv[i + 1]);
		}
		return MonthlyCall.callJava(o.toString());
	}

	protected static JSONArray init(int n) throws Exception
	{
		return new JSONObject(call("init", "cpId", "7", "gameId", "9", "key", GameServer.KEY, "ServerLoadParamNums", n)).getJSONArray("ReturnData");
	}
}
