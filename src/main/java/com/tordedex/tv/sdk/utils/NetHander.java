/*
 * Talks to the operator server and holds the SDK's shared state in public statics. The instance
 * keeps the server URL and signing key. post builds a signed form request and returns the reply
 * JSON only when code is 0. The other instance methods wrap single actions and copy reply fields
 * into the statics, which later calls send. login sends sdkUserId and mac. toupOrder sets
 * threeRdOrderCode for topupResult. get3rdConfig fills the index-aligned product arrays. Rms
 * stores small strings in shared preferences, and a heartbeat thread posts every 30 s until
 * logOut.
 */
package com.tordedex.tv.sdk.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 运营服务器接口。每个动作 POST 到 serverUrl + 动作名，参数为表单，
 * 另加 sign = md5s(各参数值依次相连 + key)；服务器返回 JSON，code 为 0 表示成功。
 */
public class NetHander
{
	public static Activity activity;
	public static Intent intent;
	public static String key = "";
	public static String cpId = "";
	public static String gameId = "";
	public static String gameVersion = "";
	public static String deviceId = "";
	public static String userId = "";
	public static String bossId = "";
	public static String payWay = "";
	public static String threeRdUserId = "";
	public static String sdkUserId = "";
	public static String mac = "";
	public static String productId = "";
	public static String notifyUrl = "";
	public static String gameExtend = "";
	public static String orderCode = "";
	// 商品列表，下标一一对应；价格单位为分
	public static String[] productIdList;
	public static String[] threeRdProductIdList;
	public static int[] threeRdpriceList;
	public static String[] productNameList;
	public static String[] productInfoList;
	public static String threeRdProductId = "";
	public static int threeRdprice = 0;
	public static String productName = "";
	public static String productInfo = "";
	public static String gameName = "";
	public static String threeRdOrderCode = "";
	public static String sdkNotifyUrl = "";
	public static String[] threeRdCpId;
	public static String[] threeRdGameId;
	public static String threeRdReturnOrderCode = "";
	public static String threeRdReturnPayResult = "";
	public static String threeRdReturnPayInfo = "";
	public static NetHander netHander;
	public static Rms rms = new Rms();

	private static Thread heartBeat;

	public String serverUrl;
	private String signKey;

	public NetHander(String key)
	{
		signKey = key;
		// activity must be assigned before construction, since the config is read through it.
		serverUrl = Utils.getNetConfigProperties(activity).getProperty("serverUrl");
	}

	public static String getVersionName()
	{
		try
		{
			// Any failure, including an unset activity, gives "".
			return activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return "";
		}
	}

	public static String md5s(String text)
	{
		try
		{
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest)
			{
				// Masking to 0..255 makes %02x print exactly two lowercase digits, so byte -1
				// gives "ff" and the digest becomes 32 characters.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		}
		catch (Exception e)
		{
			// Every Java platform must support MD5 and UTF-8, so this path is not expected to run.
			throw new RuntimeException(e);
		}
	}

	// busybox ifconfig 打印的 HWaddr，没有时为 ""
	public static String getLocalMacAddressFromBusybox()
	{
		// Reset first so any failure leaves "". The first line containing HWaddr wins, and the
		// trimmed text after its 6 letters is taken.
		mac = "";
		try
		{
			Process p = Runtime.getRuntime().exec(new String[] { "busybox", "ifconfig" });
			BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
			String line;
			while ((line = reader.readLine()) != null)
			{
				int i = line.indexOf("HWaddr");
				if (i >= 0)
				{
					mac = line.substring(i + 6).trim();
					break;
				}
			}
			reader.close();
		}
		catch (Exception e)
		{
			Log.d("sys", "busybox ifconfig: " + e);
		}
		return mac;
	}

	public static void showLogo()
	{
		// intent must already be set, or startActivity gets null.
		activity.startActivity(intent);
	}

	// 心跳线程，直到 logOut 或新的心跳线程取代它
	public static void startHeartBeat()
	{
		heartBeat = new Thread()
		{
			@Override
			public void run()
			{
				// The loop checks only after each 30 s sleep, so the old thread stops within 30 s
				// once heartBeat is replaced or cleared.
				while (heartBeat == this)
				{
					netHander.post("heartBeat", "userId", sdkUserId);
					NetHander.sleep(30000L);
				}
			}
		};
		// A daemon thread does not keep the process alive.
		heartBeat.setDaemon(true);
		heartBeat.start();
	}

	public static void sleep(long ms)
	{
		try
		{
			Thread.sleep(ms);
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}
	}

	// 参数为 名,值,名,值...；失败返回 null
	public JSONObject post(String action, String... params)
	{
		try
		{
			StringBuilder body = new StringBuilder();
			StringBuilder values = new StringBuilder();
			// params alternate name and value. post("getUserId", "mac", "a") sends "mac=a&sign="
			// plus md5s("a" + signKey). A null value is sent and signed as "".
			for (int i = 0; i < params.length; i += 2)
			{
				String value = params[i + 1] == null ? "" : params[i + 1];
				body.append(params[i]).append('=').append(URLEncoder.encode(value, "UTF-8")).append('&');
				// The sign covers raw values joined in parameter order, with no names or
				// separators, so the server must join them in the same order.
				values.append(value);
			}
			body.append("sign=").append(md5s(values + signKey));
			HttpURLConnection conn = (HttpURLConnection) new URL(serverUrl + action).openConnection();
			// A stalled connect or read throws after 5 s or 10 s and post returns null.
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(10000);
			// Enabling output makes HttpURLConnection send a POST.
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = conn.getOutputStream();
			out.write(body.toString().getBytes("UTF-8"));
			out.close();
			// An HTTP error status makes getInputStream throw, which is caught below as a failure.
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int len;
			while ((len = in.read(buffer)) != -1)
			{
				bytes.write(buffer, 0, len);
			}
			in.close();
			JSONObject json = new JSONObject(bytes.toString("UTF-8"));
			// A missing code counts as -1, so only an explicit 0 is a success.
			if (json.optInt("code", -1) != 0)
			{
				Log.d("sys", action + ": " + json);
				return null;
			}
			return json;
		}
		catch (Exception e)
		{
			Log.d("sys", action + ": " + e);
			return null;
		}
	}

	public boolean login()
	{
		return post("login", "cpId", cpId, "gameId", gameId, "userId", sdkUserId, "gameVersion", gameVersion, "mac", mac) != null;
	}

	// 游戏名、通知地址、三方 cpId/gameId 和商品列表
	public boolean get3rdConfig()
	{
		JSONObject json = post("get3rdConfig", "cpId", cpId, "gameId", gameId, "bossId", bossId);
		if (json == null)
		{
			return false;
		}
		// Missing fields become "" through optString; the reply's single threeRd ids are wrapped
		// into one-element arrays.
		gameName = json.optString("gameName");
		sdkNotifyUrl = json.optString("notifyUrl");
		threeRdCpId = new String[] { json.optString("threeRdCpId") };
		threeRdGameId = new String[] { json.optString("threeRdGameId") };
		JSONArray products = json.optJSONArray("products");
		// With no products array, all five lists become empty arrays, not null.
		int n = products == null ? 0 : products.length();
		productIdList = new String[n];
		threeRdProductIdList = new String[n];
		threeRdpriceList = new int[n];
		productNameList = new String[n];
		productInfoList = new String[n];
		for (int i = 0; i < n; i++)
		{
			JSONObject p = products.optJSONObject(i);
			productIdList[i] = p.optString("productId");
			threeRdProductIdList[i] = p.optString("threeRdProductId");
			// A missing price becomes 0; prices are in fen, per the list's comment.
			threeRdpriceList[i] = p.optInt("price");
			productNameList[i] = p.optString("name");
			productInfoList[i] = p.optString("info");
		}
		return true;
	}

	public boolean getUserIdFromServer(String mac)
	{
		JSONObject json = post("getUserId", "mac", mac);
		if (json == null)
		{
			return false;
		}
		sdkUserId = json.optString("userId");
		return true;
	}

	// 下单，成功时得到三方订单号
	public boolean toupOrder()
	{
		// Sends the static userId, not sdkUserId as login does; the price goes as a decimal
		// string.
		JSONObject json = post("toupOrder", "cpId", cpId, "gameId", gameId, "userId", userId, "orderCode", orderCode,
				"productId", productId, "threeRdProductId", threeRdProductId, "price", "" + threeRdprice, "gameExtend", gameExtend);
		if (json == null)
		{
			return false;
		}
		threeRdOrderCode = json.optString("threeRdOrderCode");
		return true;
	}

	public boolean topupResult()
	{
		// Reports the threeRdReturn statics for the current order pair.
		return post("topupResult", "orderCode", orderCode, "threeRdOrderCode", threeRdOrderCode,
				"payResult", threeRdReturnPayResult, "payInfo", threeRdReturnPayInfo) != null;
	}

	public String getOrderStatus(String ordersJsonArray)
	{
		JSONObject json = post("orderStatus", "orders", ordersJsonArray);
		return json == null ? "" : json.optString("status");
	}

	public boolean logOut()
	{
		// Cleared before the post, so the heartbeat stops even when the logout request fails.
		heartBeat = null;
		return post("logOut", "userId", sdkUserId) != null;
	}

	// 计费：该订单二维码图片的地址，失败为 null
	public String getTwoDimensionCode(String orderCode, int price, String bossId, String notifyUrl, String payway, String productInfo)
	{
		// The orderCode argument goes out under the name threeRdOrderCode.
		JSONObject json = post("qrCode", "threeRdOrderCode", orderCode, "price", "" + price, "bossId", bossId,
				"notifyUrl", notifyUrl, "payway", payway, "productInfo", productInfo);
		// null means the post failed, while "" means the reply had no url.
		return json == null ? null : json.optString("url");
	}

	// 计费：订单是否已支付
	public boolean getOrderResult(String orderCode)
	{
		JSONObject json = post("orderResult", "threeRdOrderCode", orderCode);
		// Returns false both when unpaid and when the request fails.
		return json != null && json.optBoolean("paid");
	}

	// 设备上的小存储：键 + 槽位
	public static class Rms
	{
		public String getString(String key, int slot)
		{
			// Keys join name and slot: ("save", 2) reads "save_2", and "" when absent.
			return prefs().getString(key + "_" + slot, "");
		}

		public void put(String key, String value, int slot)
		{
			// commit writes synchronously before returning.
			prefs().edit().putString(key + "_" + slot, value).commit();
		}

		private SharedPreferences prefs()
		{
			// Needs NetHander.activity to be set.
			return activity.getSharedPreferences("tvsdk_rms", Context.MODE_PRIVATE);
		}
	}
}
