/*
 * Wraps a payment and account SDK for TV games. Instance methods copy their inputs into static
 * fields of NetHander and call its network methods and IxteVikClient, so all state is global and
 * shared by every client. init must run first, because it creates NetHander.netHander and sets the
 * activity that the other methods use. login then contacts the server, and getUnfinshOrders and
 * pay use the first third-party cp and game ids. pay turns most failures into a JSON object with
 * payResult "false", so callers read one shape of reply.
 */
package com.tordedex.tv.sdk;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.tordedex.tv.sdk.utils.NetHander;
import com.tordedex.tv.sdk.utils.TVSDKShowActivity;
import com.tordedex.tv.sdk.utils.Utils;
import com.ixtevik.sdk.IxteVikClient;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TVSDKClient 
{			
	
	public TVSDKClient() 
	{		
	}
	
	/**
	 * Static stubs: doLottery, onPause and onResume do nothing, and getKeyCodes returns seven
	 * zeros.
	 */
	public static void doLottery(String json) {}
	public static int[] getKeyCodes() {
		
		return new int[7];}
	public static void onPause(Activity activity) {
		
	}
	public static void onResume(Activity activity) {
		
	}

	// 登录，拉取三方配置，显示logo并开始心跳
	public void login()
	{
		// Relies on NetHander.netHander, which only init creates here.
		NetHander.netHander.login();
		NetHander.netHander.get3rdConfig();
		// The intent for TVSDKShowActivity is stored on NetHander before showLogo runs; the
		// closing 100 ms sleep delays the return to the caller.
		NetHander.intent = new Intent(NetHander.activity, TVSDKShowActivity.class);
		NetHander.showLogo();
		NetHander.startHeartBeat();
		NetHander.sleep(100L);
	}

	// 查询未完成订单，有则向服务器获取订单状态
	public String getUnfinshOrders()
	{
		// Null, empty or "[]" replies skip the server query and yield an empty string; a reply
		// that is not a JSON array is printed and also yields an empty string.
		String unfinshOrders = IxteVikClient.getUnfinshOrders(NetHander.activity, NetHander.threeRdCpId[0], NetHander.threeRdGameId[0]);
		Log.d("sys", "getUnfinshOrders:" + unfinshOrders);
		String orderStatus = "";
		if (unfinshOrders != null && !unfinshOrders.equals(""))
		{
			try
			{
				if (new JSONArray(unfinshOrders).length() > 0)
				{
					orderStatus = NetHander.netHander.getOrderStatus(unfinshOrders);
				}
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
		return orderStatus;
	}

	// 关闭SDK，登出
	// ------------------------------------------------------------
	public void close() 
	{
		// Logs out through NetHander; the client object itself holds no state.
		NetHander.netHander.logOut();

	}
	/**
	 * @param inparam: 初始化参数(key, cpId, gameId, deviceId, userId)
	 * @param activity: 当前activity
	 * @return ：通过json串返回给cp的参数
	 * 向tvSDK注册
	 */
	public String init(HashMap<String, String> inparam, Activity activity) 
	{
		NetHander.activity = activity;
		NetHander.key = inparam.get("key");
		NetHander.cpId = inparam.get("cpId");
		NetHander.gameId = inparam.get("gameId");

		NetHander.gameVersion = NetHander.getVersionName();
		NetHander.deviceId = inparam.get("deviceId");// 硬件设备唯一序列号参与计算
		NetHander.userId = inparam.get("userId");// cp提供，参与生成唯一表，不参与运营系统

		// bossId and payWay come from the platformId and paywayId entries of the net config
		// properties, not from inparam.
		NetHander.bossId = Utils.getNetConfigProperties(NetHander.activity).getProperty("platformId");
		NetHander.payWay = Utils.getNetConfigProperties(NetHander.activity).getProperty("paywayId");
		NetHander.threeRdUserId = "";// 厂商给自己设的userId
		
		NetHander.netHander = new NetHander(NetHander.key);

		// The stored id is keyed by cp and game: cpId "12" with gameId "34" gives key "tvsdk1234",
		// so each game keeps its own sdkUserId.
		NetHander.sdkUserId = NetHander.rms.getString("tvsdk" + NetHander.cpId + NetHander.gameId, 0); // TV SDK运营系统userId
		Log.d("sys", "sdkUserId:"+NetHander.sdkUserId);
		if (NetHander.sdkUserId == null || NetHander.sdkUserId.equals("")) // 没有新建
		{	
			// With no stored id, the MD5 of the device MAC becomes the id and the server is asked
			// for one; the id is persisted only when it is non-empty.
			NetHander.sdkUserId = NetHander.md5s(NetHander.getLocalMacAddressFromBusybox());
			
			//网络注册
			NetHander.netHander.getUserIdFromServer(NetHander.mac);
			if (NetHander.sdkUserId != null && !NetHander.sdkUserId.equals("")) {
				NetHander.rms.put("tvsdk" + NetHander.cpId + NetHander.gameId, NetHander.sdkUserId, 0);
			}
		}
		
		//cp 返回userId
		if(NetHander.userId==null||NetHander.userId.equals(""))
		{
			// A caller that sends no userId gets the SDK id as its user id.
			NetHander.userId = NetHander.sdkUserId;
		}
		
		// 注册
		JSONObject jObject = new JSONObject();
		try
		{
			// The reply reports sdkUserId, not the caller's userId, together with a fixed maxPrice
			// of "10000".
			jObject.put("userId", NetHander.sdkUserId);
			jObject.put("bossId",  NetHander.bossId);
			jObject.put("maxPrice", "10000");
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}

		return jObject.toString();
	}

	// ------------------------------------------------------------
	// 支付，参数有productId,notifyUrl,gameExtend,orderCode,userId
	// 返回包含payResult和payResultInfo的json串
	// ------------------------------------------------------------
	public String pay(HashMap<String, String> inparams)
	{
		NetHander.productId = inparams.get("productId");
		NetHander.notifyUrl = inparams.get("notifyUrl");
		NetHander.gameExtend = inparams.get("gameExtend");
		NetHander.orderCode = inparams.get("orderCode");
		NetHander.userId = inparams.get("userId");

		Log.d("sys", "productId:"+ NetHander.productId);
		// 查找商品在列表中的下标
		int proIndex = -1;
		// Linear search over productIdList; an unknown id leaves proIndex at -1, keeps whatever
		// the third-party product fields held, and sends productIndex "-1".
		for (int i = 0; i < NetHander.productIdList.length; i++) {
			if (NetHander.productId.equals(NetHander.productIdList[i])) {
				proIndex = i;
				break;
			}
		}

		if (proIndex >= 0) {
			NetHander.threeRdProductId = NetHander.threeRdProductIdList[proIndex];
			NetHander.threeRdprice = NetHander.threeRdpriceList[proIndex];
			NetHander.productName = NetHander.productNameList[proIndex];
			NetHander.productInfo = NetHander.productInfoList[proIndex];
		} else {
			Log.d("sys", "get product index is null");
		}

		HashMap<String, String> extarr = new HashMap<String, String>();
		extarr.put("gameName", NetHander.gameName);
		extarr.put("productName", NetHander.productName);
		extarr.put("threeRdProductId", NetHander.threeRdProductId);
		extarr.put("threeRdOrderCode", NetHander.threeRdOrderCode);
		extarr.put("productIndex", proIndex + "");

		String backInfo = "";
		JSONObject jObject = new JSONObject();
		// No payment is started unless the order is placed; otherwise the reply is payResult
		// "false" with info "toupOrder false".
		if (NetHander.netHander.toupOrder()) 
		{
			backInfo = IxteVikClient.startPay(NetHander.activity, NetHander.threeRdOrderCode, NetHander.threeRdprice, NetHander.bossId, NetHander.sdkNotifyUrl,
							NetHander.productInfo, NetHander.threeRdCpId[0], NetHander.threeRdGameId[0], NetHander.userId, extarr, NetHander.gameExtend);
			NetHander.threeRdReturnOrderCode = "";
			try 
			{
				JSONObject jsonObject = new JSONObject(backInfo);
				NetHander.threeRdReturnPayResult = jsonObject.getString("payResult");
				// A true result keeps startPay's own string only if topupResult also succeeds;
				// otherwise a payResult "false" object replaces it.
				if (NetHander.threeRdReturnPayResult.equals("true")) 
				{
					String payresultinfo = jsonObject.getString("payResultInfo");
					// On this success path, an empty info text is stored as "return null", so
					// threeRdReturnPayInfo is not left empty.
					if (payresultinfo != null && !payresultinfo.equals(""))
						NetHander.threeRdReturnPayInfo = payresultinfo;
					else
						NetHander.threeRdReturnPayInfo = "return null";

					if (!NetHander.netHander.topupResult()) {
						jObject.put("payResult", "false");
						jObject.put("payResultInfo", "topupResult false");
						backInfo = jObject.toString();
					}
				} 
				else 
				{
					jObject.put("payResult", "false");
					jObject.put("payResultInfo", "startPay:" + NetHander.threeRdReturnPayResult);
					backInfo = jObject.toString();
				}
			} 
			catch (JSONException e) 
			{
				e.printStackTrace();
				// This text is not JSON, so the parse in MonthlyCall.tvsdkPay fails on it and only
				// prints the stack trace.
				backInfo = "pay Exception" + e.toString();
			}

		} 
		else 
		{
			// 下单失败
			try 
			{
				jObject.put("payResult", "false");
				jObject.put("payResultInfo", "toupOrder false");
			} 
			catch (JSONException e) 
			{
				e.printStackTrace();
			}
			backInfo = jObject.toString();
		}

		return backInfo;
		
	}

}
