/*
 * Runs one payment attempt for the current order as a screen driven by repeated update and draw
 * calls. It first fetches a QR code image for the order and selected pay method, submits the
 * order, then polls the server for the result on a background thread. Once the server reports
 * payment, it counts down a success message before marking the client paid, deleting the order and
 * closing. The static stage, hasBack and isGetOrdering fields are shared between the update loop
 * and the polling thread. Pressing back returns to the pay-method selection screen, except while
 * success is shown or a poll request is in flight.
 */
package com.ixtevik.sdk;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

class PayScreen extends Screen
{

	/**
	 * Loaded in init and released in clear.
	 */
	Image	imgBg;
	/**
	 * Counts updates in STAGE_GET_IMAGE. The fetch runs only when it equals 4, so it runs once per
	 * init.
	 */
	int		getFrm	= 0;
	
	public static final int STAGE_GET_IMAGE = 0;
	public static final int STAGE_SHOW = 1;
	public static final int STAGE_GETRESULT = 2;
	public static final int STAGE_SHOWRESULT = 3;
	
	
	/**
	 * Static and written by both update and the polling thread, so init must reset it on each
	 * visit.
	 */
	public static int stage = STAGE_GET_IMAGE;
	
	Image imgTwoDimensionCode = null;
	
	/**
	 * Set once the fetch attempt finishes, whether it succeeded or not. This also starts the
	 * showGetResultFrm counter.
	 */
	boolean isTwoDimensionCodeEnd = false;
	boolean hasTwoDimensionCode = false;

	int showGetResultFrm = 0;
	
	/**
	 * Volatile because the polling thread reads it. Setting it ends that thread's loop.
	 */
	public static volatile boolean hasBack = false;
	public static int     selectPayIndex = 0;
	/**
	 * True while a result request is in flight. The back key is ignored during that time.
	 */
	public static boolean isGetOrdering = false;
	
	public PayScreen(int id)
	{
		super(id);
	}

	@Override
	public void init()
	{
		// Static fields outlive earlier PayScreen instances, so each visit clears them here.
		hasBack = false; 
		showResultFrm = 0;
		isTwoDimensionCodeEnd = false;
		hasTwoDimensionCode = false;
		stage = STAGE_GET_IMAGE;
		showGetResultFrm = 0;
		getFrm = 0;
		try
		{
			imgBg = Image.createImage("tordedexPay/bg.png");
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Counts updates in STAGE_SHOWRESULT, and the payment is finalised when it reaches 100. draw
	 * shows (100-n)/20 as a countdown, so n=30 shows 3.
	 */
	int showResultFrm;
	@Override
	public void update()
	{
		switch(stage)
		{
		case STAGE_GET_IMAGE:
			// showGetResultFrm counts updates after the fetch has finished, capped at 100. The
			// blinking hints in draw read it.
			if(isTwoDimensionCodeEnd && showGetResultFrm < 100)
			{
				showGetResultFrm++;
			}
			// Fifty updates after a code was fetched, the order is submitted and the next update
			// starts polling.
			if(isTwoDimensionCodeEnd&&hasTwoDimensionCode&&showGetResultFrm>=50)
			{
				stage= STAGE_SHOW;
				// 发送支付订单到计费环境 
				IxteVikClient.addOrder(IxteVikClient.orderCode_);
			}
			// After a failed fetch, this return skips getFrm. The screen goes back to pay-method
			// selection once 50 updates have passed.
			if(isTwoDimensionCodeEnd&&!hasTwoDimensionCode)
			{
				// 获取二维码失败，稍后返回支付方式选择
				if(showGetResultFrm>=50)
				{
					TordedexView.switchToScreen(new SelectPayScreen(0));
				}
				return;
			}
			getFrm++;
			if (getFrm == 4)
			{
				// Asks the server for the code image URL, using the order fields and the pay-way
				// string of the selected method.
				String imgUrl = TordedexView.netHander.getTwoDimensionCode(IxteVikClient.orderCode_, IxteVikClient.price_,IxteVikClient.bossId_,IxteVikClient.notifyUrl_,SelectPayScreen.paywayStr[selectPayIndex],IxteVikClient.productInfo_);
				// 下载
				byte[] data = null;
				Bitmap bm = null;
				try
				{
					System.out.println("url:" + imgUrl);
					// Reset so that getImage gets up to five attempts.
					getImageNum = 0;
					data = getImage(imgUrl);
					System.out.println("getdata:");
					if(data != null )System.out.println("data:" + data);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				isTwoDimensionCodeEnd = true;
				if(data!=null)
				{
					// hasTwoDimensionCode is set from the downloaded bytes, before the decode
					// result is checked.
					bm = BitmapFactory.decodeByteArray(data, 0, data.length);
					hasTwoDimensionCode = true;
				}else
				{
					hasTwoDimensionCode = false;
				}
				if(bm!=null)
				{
					imgTwoDimensionCode= Image.createImage(bm);
				}
			}
			break;
		case STAGE_SHOW:
			// STAGE_SHOW lasts a single update. Moving on at once means only one polling thread is
			// started.
			stage = STAGE_GETRESULT;
			showResultFrm = 0;
			new Thread(){
				@Override
				public void run()
				{
					// Poll every 2 s until payment ends, the user leaves this screen, or the
					// server reports the order paid.
					while(!IxteVikClient.isPayEnd&&!hasBack&&TordedexView.screen==PayScreen.this)
					{
						try
						{
							Thread.sleep(2000);
							isGetOrdering = true;
							boolean getPayRs = TordedexView.netHander.getOrderResult(IxteVikClient.orderCode_);
							isGetOrdering  = false;
							if(getPayRs)
							{
								// Written from the polling thread. The next update then starts
								// counting showResultFrm.
								stage = STAGE_SHOWRESULT;
								
								break;
							}
						}
						catch (InterruptedException e)
						{
							e.printStackTrace();
						}
					}
				}
			}.start();
			
			break;
		// Nothing to do here: the screen waits for the polling thread to change stage.
		case STAGE_GETRESULT:
			
			break;
		case STAGE_SHOWRESULT:
			showResultFrm++;
			if(showResultFrm==100)
			{
				IxteVikClient.isPayOk = true;
				IxteVikClient.resultInfo = "消费成功";
				//通知计费环境，订单支付成功，可以删除服务端的订单了
				IxteVikClient.delectedOrder(IxteVikClient.orderCode_);
				IxteVikClient.close();
			}
			break;
		}
		// hasBack is set after the switch so that the running poll loop sees it and stops.
		if(stage!=STAGE_SHOWRESULT&&TordedexView.iskeyPressed(TordedexView.KEY_BACK)&&!isGetOrdering)
		{
			TordedexView.switchToScreen(new SelectPayScreen(1));
			hasBack = true;
			TordedexView.keyReset();
		}
	}
		
	public int getImageNum = 0;
	/**
	 * Each call raises getImageNum and retries by recursion while no data came back. Starting from
	 * 0, calls 1 to 4 can recurse and call 5 cannot. Exceptions from the connection pass straight
	 * to the caller without a retry.
	 */
	public byte[] getImage(String imageUrl) throws Exception
	{
		getImageNum++;
		URL url = new URL(imageUrl);
		HttpURLConnection conn = (HttpURLConnection)url.openConnection();
		conn.setConnectTimeout(5000);
		conn.setReadTimeout(5000);
		conn.setRequestMethod("GET");
		InputStream inStream = conn.getInputStream();
		byte[] data = null;
		if (conn.getResponseCode() == 200)
		{
			data = readStream(inStream);
		}
		if(data == null&&getImageNum<5)
		{
			data = getImage(imageUrl);
		}
		return data;
	}
	
	/**
	 * Copies the stream in 1024-byte chunks until end of stream, then closes it. An empty body
	 * gives an empty array, not null.
	 */
	public static byte[] readStream(InputStream inStream) throws Exception
	{
		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int len = 0;
		while ((len = inStream.read(buffer)) != -1)
		{
			outStream.write(buffer, 0, len);
		}
		outStream.close();
		inStream.close();
		return outStream.toByteArray();
	}
	
	@Override
	public void draw(Graphics g)
	{
		g.drawImage(imgBg, SW / 2, SH / 2, 3);
		if(stage == STAGE_SHOWRESULT)
		{
			g.setColor(0xffffff);
			g.drawString("消费成功"+"("+(100-showResultFrm)/20+")", SW / 2, SH / 2, 17);
		}else
		{
			g.setColor(0xffffff);
			if(!isTwoDimensionCodeEnd)
			{
				g.drawString("正在获取二维码...", SW / 2-180, SH / 2, 17);
			}
			g.setFont(TordedexView.largeFont);
			g.drawString(SelectPayScreen.name[selectPayIndex], SW / 2, SH / 2 - 180, 17);
			g.setFont(TordedexView.currentFont);
			// price_ is in hundredths: 1250 gives 12.5. Unit price and total are equal because the
			// quantity is fixed at 1.
			float price = (float)IxteVikClient.price_/100;
			int startX = SW / 2;
			int startY = SH / 2 - 120;
			int offsetY = 35;
			g.drawString("商品：" + IxteVikClient.productInfo_, startX, startY, 20);
			g.drawString("数量：1", startX, startY + offsetY, 20);
			g.drawString("单价：" + price + "元", startX, startY + offsetY * 2, 20);
			g.drawString("总金额：" + price + "元", startX, startY + offsetY * 3, 20);
			// Codes longer than 25 characters wrap to a second line indented 80 px. A 30-character
			// code shows 25 characters, then 5.
			if(IxteVikClient.orderCode_.length()>25)
			{
				g.drawString("订单号：" + IxteVikClient.orderCode_.substring(0,25), startX, startY + offsetY *4, 20);
				g.drawString(IxteVikClient.orderCode_.substring(25,IxteVikClient.orderCode_.length()), startX+80, startY + offsetY *5, 20);
			}else
			{
				g.drawString("订单号：" + IxteVikClient.orderCode_, startX, startY + offsetY *4, 20);
			}
			g.drawString("该订单10分钟内有效,扫码以后请不要退出该页面!", SW / 2, SH / 2+175, 17);
			if(imgTwoDimensionCode!=null)
			{
				g.setColor(0xffffff);
				// White backing square whose centre (SW/2-180, SH/2+10) is the point the code
				// image is drawn at.
				g.fillRect(SW / 2-180-100,SH / 2-100 + 10,200,200);
				g.drawImage(imgTwoDimensionCode, SW / 2-180, SH / 2 + 10, 3);
				//显示支付提示语
				if(showGetResultFrm<50&&showGetResultFrm/3%2==0)
				{
					
				}else
				{
					// Indices 0 to 2 each have their own hint text, and any other index shows
					// none.
					switch(selectPayIndex)
					{
					case 0:
						g.setColor(0xfaf102);
						g.drawString("请用支付宝扫描左边的二维码!", startX, startY + offsetY *6, 20);
						break;
					case 1:
						g.setColor(0xfaf102);
						g.drawString("请用微信扫描左边的二维码!", startX, startY + offsetY *6, 20);
						break;
					case 2:
						g.setColor(0xfaf102);
						g.drawString("请扫描左边的二维码!", startX, startY + offsetY *6, 20);
						break;
					}
				}
			}else if(isTwoDimensionCodeEnd)
			{
				if(!hasTwoDimensionCode)
				{
					// The failure message blinks the same way, with a limit of 80.
					if(showGetResultFrm<80&&showGetResultFrm/3%2==0)
					{
						
					}else
					{
						g.setColor(0xfaf102);
						g.drawString("获取二维码失败，请重试!", startX, startY + offsetY *6, 20);
					}
				}
			}else
			{
				g.setColor(0xfaf102);
				g.drawString("请稍候!", startX, startY + offsetY *6, 20);
			}
		}
	}
	
	@Override
	public void clear()
	{
		imgBg = null;
	}
	
}
