/*
 * Bridges a Unity game to Android SDK code through one JSON-string call. callJava reads
 * "JavaInterfaceFunc", routes to the init, login, pay, save or exit helpers, and hands back
 * whatever text the helper leaves in returnCString. All state lives in public static fields shared
 * by every helper, so init must come first. It creates tvsdk and fills account, platformId and
 * maxPrice, which login and Pay then use. Saving and paying run on new threads, so a payment
 * outcome comes back later through a UnityPlayer message rather than as a return value.
 */
package com.tordedex.callJava;

import android.util.Log;

import com.tordedex.CyberSdk.UnityPlayerActivity;
import com.tordedex.connectserver.TordedexInterface;
import com.tordedex.tv.sdk.TVSDKClient;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MonthlyCall
{
	/**
	 * These ids are copied from the init request and passed to TVSDKClient.init, and they keep
	 * their values for all later calls.
	 */
	public static String key="";
	public static String cpId="";
	public static String gameId="";
	public static String productId="";
	public static String orderCode="";
	/**
	 * Taken from ServerLoadParamNums; tvsdkInit sizes m_szServeGameData with it and loads this
	 * count minus two server values after three fixed entries.
	 */
	public static int serverLoadParamTypeNums = 0;
	/**
	 * Passed to tvsdk.init as the Android context; it is never assigned in this class, so it must
	 * be set before init runs.
	 */
	public static UnityPlayerActivity activity;
	public static TVSDKClient tvsdk;
	/**
	 * Starts empty, so init sends an empty userId; tvsdkInit then replaces it with the userId the
	 * SDK returns, and it prefixes every generated order code.
	 */
	public static String account = "";// 本地玩家账号
	public static String platformId = "";// 本地AppId(bossId)
	public static String saveGameDate = "";
	public static int saveGameDateType = -1;
	public static String saveConsumeProp ="";
	/**
	 * Completion flag that callJava resets to false on every call, handlers set to true when they
	 * finish, and returnC polls.
	 */
	private static boolean isEnd = false;
	private static String[] m_szServeGameData;// 本地存储玩家信息字符串列表
    /**
     * Result text for the current callJava call, filled by init (the ReturnData JSON) and by login
     * (unfinished-order status).
     */
    public static String returnCString = "";
    /**
     * Default used until init parses the SDK's maxPrice; it goes to the game as the second
     * ReturnData entry.
     */
    public static int maxPrice =1000;
    public static native void PayResult(String productID,String PayResult);

    /**
     * Single entry point that dispatches on "JavaInterfaceFunc". The result is cleared first so
     * that a value left from an earlier call is never returned. Only init and login put text into
     * it; an empty function name gets "No Func To Call", every other branch an empty string.
     */
    public static String callJava(String callJavaStr)
    {
        Log.d("callJava", callJavaStr);
        System.out.println("call:" + callJavaStr);

        returnCString = "";
        isEnd = false;
        try
        {
            // Malformed input, or a missing key in any getString or getInt below, throws
            // JSONException and skips to the catch.
            JSONObject json = new JSONObject(callJavaStr);
            String JavaInterfaceFunc = json.getString("JavaInterfaceFunc");
            if (JavaInterfaceFunc.equals("init"))
            {
                cpId = json.getString("cpId");
                gameId = json.getString("gameId");
                key = json.getString("key");
                serverLoadParamTypeNums = json.getInt("ServerLoadParamNums");
                // tvsdkInit replaces returnCString with the ReturnData JSON, which becomes this
                // call's result.
                tvsdkInit();
            }
            else if(JavaInterfaceFunc.equals("SaveGameData"))
            {
                saveGameDateType = -1;
                // If SaveDateType is missing, getInt throws and the reset -1 stays; an explicit -1
                // or an empty SaveDate also skips the save.
                saveGameDateType = json.getInt("SaveDateType");
                saveGameDate = json.getString("SaveDate");
                if(!saveGameDate.equals("") && saveGameDateType !=-1)
                {
                    // The thread gets this call's values; a later call may overwrite the statics.
                    final int type = saveGameDateType;
                    final String data = saveGameDate;
                    new Thread()
                    {
                        @Override
                        public void run() 
                        {                
                            TordedexInterface.SaveGameData("", type, data,"");           
                        }
                    }.start(); 
                }
                isEnd = true;
            }
            else if(JavaInterfaceFunc.equals("login"))
            {
                tvsdkLogin();
            }
            else if(JavaInterfaceFunc.equals("GetAndVersion"))
            {
                GetAndVersion();
            }
            else if(JavaInterfaceFunc.equals("getSystemMemorySize"))
            {
                getSystemMemorySize();
            }
            else if(JavaInterfaceFunc.equals("Pay"))
            {
                // Both keys are required; if either is missing it throws before the thread starts,
                // so no payment begins.
                productId = json.getString("ProductId");
                orderCode = json.getString("OrderCode");
                final String payProductId = productId;
                final String payOrderCode = orderCode;
         
                // The payment result is not returned here: tvsdkPay reports it to Unity when the
                // SDK call finishes, while this call returns an empty string at once.
                new Thread()
                {
                    @Override
                    public void run() 
                    {                
                        tvsdkPay(payProductId,payOrderCode );           
                    }
                }.start(); 
                isEnd = true;
            }
            else if(JavaInterfaceFunc.equals("SaveConsumeProp"))
            {
                saveConsumeProp = json.getString("Data");
                SaveConsumeProp();
            }
            else if(JavaInterfaceFunc.equals("Exit"))
            {
                tvsdkExit();
            }
            else
            {
                if( JavaInterfaceFunc == null || JavaInterfaceFunc.equals(""))
                {
                    return "No Func To Call";
                }
            }


        }
        catch (JSONException e)
        {
            e.printStackTrace();
            // No branch ran, so nothing else will end the wait.
            isEnd = true;
            // isEnd is already true, so returnC returns immediately and the call returns the empty
            // string set at the start.
            returnC();
        }
        return returnCString;

    }

    /**
     * Blocks the caller, polling every 50 ms, until isEnd turns true; an interrupt is printed and
     * the loop keeps waiting.
     */
    public static void returnC()
    {
        while(!isEnd)
        {					
            try
            {
                Thread.sleep(50);
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }		
        }
    }

    public static void tvsdkLogin()
    {
       
        // Requires init first, because tvsdk is created there; login fetches the third-party
        // configuration before unfinished orders are queried.
        tvsdk.login();
        // Appends the order-status text, which is empty when there are no unfinished orders; since
        // returnCString was cleared at the start of callJava, this text is the whole result.
        returnCString += tvsdk.getUnfinshOrders();
        Log.d("tvsdkLogin","tvsdkLogin:"+returnCString);
        isEnd = true;
    }

    public static void getSystemMemorySize()
    {

    }
    public static void GetAndVersion()
    {
        // Only logs the current result, which is empty at this point, and marks the call done.
        Log.d("GetAndVersion","GetAndVersion:"+returnCString);
        isEnd = true;
    }

     public static void SaveConsumeProp()
    {
        // An empty Data value skips the save but still marks the call done.
        if(!saveConsumeProp.equals(""))
        {
            // The worker thread gets this call's value even if a later call overwrites
            // saveConsumeProp.
            final String prop = saveConsumeProp;
            new Thread()
            {
                @Override
                public void run() 
                {                
                    TordedexInterface.SavePropConsume(prop);           
                }
            }.start(); 
        }
        isEnd = true;
    }
    
    // ------------------------------------------------------------
    // 再次封装生成不在同一账号下的订单号
    // ------------------------------------------------------------
    public static String getOnlyID()
    {
        // Concatenates account, milliseconds and a value in 0..999: account "u1", time 123456 and
        // random 497 give "u1123456497".
        long time = System.currentTimeMillis();
        return account + time + getRandom(1000);
    }
    
    public static int getRandom(int mult)
    {
        Random random = new Random();
        // nextInt can be negative and Java's % keeps the sign, so mult is added and the remainder
        // is taken again: -2503 % 1000 = -503, plus 1000 gives 497, and 497 % 1000 = 497.
        return (random.nextInt() % mult + mult) % mult;
    }

    public static void tvsdkPay(String productId,String orderCode )
    {
        HashMap<String, String> inparam = new HashMap<String, String>();
        inparam.put("productId",productId); //"600Coins"
        inparam.put("notifyUrl",""); // 计费接口的基地址
        inparam.put("gameExtend","");
        // The game's code is appended after a generated id, so OrderCode "A7" becomes something
        // like "u1123456497_A7" in the SDK order.
        inparam.put("orderCode", getOnlyID()+"_"+orderCode);
        inparam.put("userId", account);

        // Runs on the worker thread started by callJava; pay returns the SDK's own JSON, a
        // payResult "false" object, or an error text that is not JSON and that the parse below
        // rejects.
        String backInfo = tvsdk.pay(inparam);
        if (backInfo != null) {
            try {
                JSONObject jsonObject=new JSONObject(backInfo);
                String payResult=jsonObject.getString("payResult");
                if (payResult.equals("true")) {
                    System.out.println("pay success");
                } else {
                    System.out.println("pay fail");
                    jsonObject.getString("payResultInfo");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }else {
            System.out.println("pay fail");
        }
        // IapMgr.PayCallBack receives the raw string whatever the outcome, so the game side reads
        // payResult itself; the checks above only log.
        UnityPlayer.UnitySendMessage("IapMgr","PayCallBack",backInfo);
    }

	public static void tvsdkInit()
    {
        // A new client is created on each init, and login, Pay and Exit use this instance.
        tvsdk = new TVSDKClient();

        // 开始初始化
        // 返回的字符串：包括玩家基本信息,"userId:...,maxPrice:...,bossId:..."
        HashMap<String, String> inparam = new HashMap<String, String>();
        inparam.put("key", key);
        inparam.put("cpId", cpId);
        inparam.put("gameId", gameId);
        inparam.put("deviceId", "");
        inparam.put("userId", account);
        inparam.put("isNetGame", "false");
        //上下文参数
        String userInfo = tvsdk.init(inparam, activity);
        System.out.println("userInfo::::" + userInfo);
        try
        {
            // The reply carries userId, bossId and maxPrice as strings; a missing key throws and
            // leaves the remaining fields at their earlier values.
            JSONObject jsonObject = new JSONObject(userInfo);
            platformId = jsonObject.getString("bossId");
            account = jsonObject.getString("userId");
            String maxPriceStr = jsonObject.getString("maxPrice");
            // The "10000" sent by TVSDKClient.init parses to 10000, replacing the default 1000; an
            // empty string keeps the previous value.
            if(maxPriceStr != null && !maxPriceStr.equals(""))
                maxPrice = Integer.parseInt(maxPriceStr);
        } catch (JSONException e)
        {
            e.printStackTrace();
        }

        System.out.println("NetHander.account ::::" + account+"gameId"+gameId);
        // 初始化用户系统
        TordedexInterface.initSDK(platformId, gameId, account);

        //　获取服务器端数据

        m_szServeGameData = new String[serverLoadParamTypeNums];
        // 获取服务器数据
        JSONObject jObject = new JSONObject();
        // ReturnData order is fixed: account, maxPrice, platformId, then the loaded values.
        JSONArray jsonArray = new JSONArray();

        jsonArray.put(account);
        jsonArray.put(maxPrice);
        jsonArray.put(platformId);
        // Loads serverLoadParamTypeNums minus two slots: with 5 the loop reads indices 0, 1 and 2,
        // so ReturnData holds 6 entries; with 2 it loads nothing.
        for(int i=0;i<serverLoadParamTypeNums-2;i++)
        {
            m_szServeGameData[i] = ifNullReturnZero(TordedexInterface.LoadGameData(i));
            jsonArray.put(m_szServeGameData[i]);
        }
        try
        {
            jObject.put("ReturnData", jsonArray);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        returnCString = jObject.toString();
        isEnd = true;
        
       
    }
    private static String ifNullReturnZero(String param)
    {
        // Null or empty saved values become "0", so every loaded ReturnData slot holds text.
        return param == null || param.equals("") ? "0" : param;      
    }

    public static void tvsdkExit()
    {
        // 当前推出时，关闭TV SDK
        if (tvsdk != null) {
            // Logs the SDK user out before the process ends.
            tvsdk.close();
        }
        // 退出程序
        android.os.Process.killProcess(android.os.Process.myPid());
        isEnd = true;
    }
}
