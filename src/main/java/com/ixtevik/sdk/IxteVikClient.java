/*
 * The pay flow runs on shared static state. startPay stores the order fields and resets the
 * result. It then shows a TordedexView on the UI thread and polls isPayEnd every 100 ms. A screen
 * later sets isPayOk and resultInfo and calls close, which releases the poll and removes the view.
 * The unfinished-order helpers keep order codes in a RecordStore keyed by cp and game id.
 */
package com.ixtevik.sdk;

import android.app.Activity;
import android.view.ViewGroup;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 支付入口：在 activity 上盖一层 TordedexView（先选择支付方式），等待支付结束。
 * 已下单未完成的订单号存在本 cp、游戏的 RecordStore 里。
 */
public class IxteVikClient
{
	public static String orderCode_ = "";
	public static int price_ = 0;
	public static String bossId_ = "";
	public static String notifyUrl_ = "";
	public static String productInfo_ = "";
	/**
	 * Volatile because the view's thread sets it through close while the thread inside startPay
	 * polls it; true means no payment is waiting.
	 */
	public static volatile boolean isPayEnd = true;
	public static boolean isPayOk = false;
	public static String resultInfo = "";
	public static Activity rmsActivity;

	static String cpId_ = "";
	static String gameId_ = "";
	static TordedexView view;

	// 显示支付界面并等待结束，返回 {"payResult","payResultInfo"}
	public static String startPay(final Activity activity, String orderCode, int price, String bossId, String notifyUrl, String productInfo,
			String cpId, String gameId, String userId, HashMap<String, String> extarr, String gameExtend)
	{
		orderCode_ = orderCode;
		price_ = price;
		bossId_ = bossId;
		notifyUrl_ = notifyUrl;
		productInfo_ = productInfo;
		cpId_ = cpId;
		gameId_ = gameId;
		rmsActivity = activity;
		isPayOk = false;
		resultInfo = "";
		// Set false only after the result fields are reset and before the view is posted. The
		// caller must not be on the UI thread: the loop below blocks the caller, and key input
		// reaches the view through the UI thread.
		isPayEnd = false;
		activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				TordedexView v = new TordedexView(activity);
				activity.addContentView(v, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				v.requestFocus();
				// The first screen is installed before start, because run calls screen.update with
				// no null check.
				TordedexView.switchToScreen(new SelectPayScreen(0));
				view = v;
				v.start();
			}
		});
		while (!isPayEnd)
		{
			try
			{
				// An interrupt is printed and the wait goes on; only isPayEnd ends it.
				Thread.sleep(100);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
		}
		JSONObject result = new JSONObject();
		try
		{
			// payResult is the string "true" or "false", not a JSON boolean.
			result.put("payResult", isPayOk ? "true" : "false");
			result.put("payResultInfo", resultInfo);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		return result.toString();
	}

	// 结束等待，移除支付界面
	public static void close()
	{
		// view is taken and cleared first, so a second close finds null and only sets isPayEnd
		// again.
		final TordedexView v = view;
		view = null;
		isPayEnd = true;
		if (v != null)
		{
			// The view thread stops after its current pass; removing the view must happen on the
			// UI thread, so it is posted there.
			v.running = false;
			rmsActivity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					((ViewGroup) v.getParent()).removeView(v);
				}
			});
		}
	}

	private static RecordStore openOrders(String cpId, String gameId)
	{
		// With cpId "7" and gameId "9" the store is "order79".
		return RecordStore.openRecordStore("order" + cpId + gameId, true);
	}

	// 未完成的订单号，JSON 数组文本
	public static String getUnfinshOrders(Activity activity, String cpId, String gameId)
	{
		rmsActivity = activity;
		RecordStore rs = openOrders(cpId, gameId);
		JSONArray orders = new JSONArray();
		// Reads ids 1 through getNumRecords as record ids, in that order.
		for (int i = 1; i <= rs.getNumRecords(); i++)
		{
			orders.put(new String(rs.getRecord(i)));
		}
		rs.closeRecordStore();
		return orders.toString();
	}

	public static void addOrder(String orderCode)
	{
		RecordStore rs = openOrders(cpId_, gameId_);
		// getBytes and the new String reads below both use the platform default charset, so a
		// stored code reads back as the same text.
		byte[] data = orderCode.getBytes();
		rs.addRecord(data, 0, data.length, rs.getNextRecordID());
		rs.closeRecordStore();
	}

	public static void delectedOrder(String orderCode)
	{
		RecordStore rs = openOrders(cpId_, gameId_);
		for (int i = 1; i <= rs.getNumRecords(); i++)
		{
			if (orderCode.equals(new String(rs.getRecord(i))))
			{
				// Only the first matching record is deleted; break ends the scan.
				rs.deleteRecord(i);
				break;
			}
		}
		rs.closeRecordStore();
	}
}
