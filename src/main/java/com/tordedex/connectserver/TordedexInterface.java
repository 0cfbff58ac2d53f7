/*
 * Keeps the platform id, game id and account in statics set by initSDK. Each call then posts them
 * with its own fields to the action of the same name on NetHander.netHander. Since post returns
 * null on any failure, loads give "" and saves lose their result.
 */
package com.tordedex.connectserver;

import com.tordedex.tv.sdk.utils.NetHander;

import org.json.JSONObject;

// 玩家数据存在游戏服务器上（经 NetHander 发送）
public class TordedexInterface
{
	public static String platformId = "";
	public static String gameId = "";
	public static String account = "";

	public static void initSDK(String platformId, String gameId, String account)
	{
		// Must run before the calls below; until then they send empty strings.
		TordedexInterface.platformId = platformId;
		TordedexInterface.gameId = gameId;
		TordedexInterface.account = account;
	}

	// 读取存档位 type，没有时返回 ""
	public static String LoadGameData(int type)
	{
		// type is sent as a decimal string; a failed post or a reply without "data" both give "".
		JSONObject json = NetHander.netHander.post("loadGameData", "platformId", platformId, "gameId", gameId, "account", account, "type", "" + type);
		return json == null ? "" : json.optString("data");
	}

	public static void SaveGameData(String name, int type, String data, String extend)
	{
		// The reply is ignored; a failed save only shows in post's log line.
		NetHander.netHander.post("saveGameData", "platformId", platformId, "gameId", gameId, "account", account, "type", "" + type,
				"data", data, "name", name, "extend", extend);
	}

	// 道具消耗记录
	public static void SavePropConsume(String data)
	{
		NetHander.netHander.post("savePropConsume", "platformId", platformId, "gameId", gameId, "account", account, "data", data);
	}
}
