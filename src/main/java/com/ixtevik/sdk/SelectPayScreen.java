/*
 * The first pay screen. Each frame update reads the key bits set by TordedexView. LEFT and RIGHT
 * move the shared PayScreen.selectPayIndex around three options, OK switches to PayScreen, and
 * BACK ends the payment as cancelled. draw paints the background, a title, the three options with
 * the chosen one highlighted, and a hint line.
 */
package com.ixtevik.sdk;

import java.io.IOException;

// 选择支付方式：左右选择，确定进入二维码页，返回取消支付
public class SelectPayScreen extends Screen
{
	public static String[] name = { "支付宝支付", "微信支付", "扫码支付" };
	public static String[] paywayStr = { "alipay", "wechat", "qrcode" };

	Image imgBg;

	public SelectPayScreen(int id)
	{
		super(id);
	}

	@Override
	public void init()
	{
		try
		{
			imgBg = Image.createImage("tordedexPay/bg.png");
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public void update()
	{
		if (TordedexView.iskeyPressed(TordedexView.KEY_LEFT))
		{
			// Adding length - 1 in place of subtracting 1 keeps the result non-negative: from 0 it
			// gives (0 + 2) % 3 = 2.
			PayScreen.selectPayIndex = (PayScreen.selectPayIndex + name.length - 1) % name.length;
		}
		else if (TordedexView.iskeyPressed(TordedexView.KEY_RIGHT))
		{
			PayScreen.selectPayIndex = (PayScreen.selectPayIndex + 1) % name.length;
		}
		else if (TordedexView.iskeyPressed(TordedexView.KEY_OK))
		{
			// Runs inside run's synchronized block; Java locks are reentrant, so switchToScreen's
			// own lock on the same class does not block. It calls this screen's clear, then the
			// new screen's init.
			TordedexView.switchToScreen(new PayScreen(0));
		}
		else if (TordedexView.iskeyPressed(TordedexView.KEY_BACK))
		{
			IxteVikClient.resultInfo = "取消支付";
			// resultInfo is set before close so startPay reads it once isPayEnd flips; isPayOk
			// stays false from startPay.
			IxteVikClient.close();
		}
		else
		{
			// With no handled bit set the bits are left as they are; if several are set, the first
			// branch wins and all are cleared.
			return;
		}
		// Bits stay set until cleared, so clearing after handling makes each press act once.
		TordedexView.keyReset();
	}

	@Override
	public void draw(Graphics g)
	{
		g.drawImage(imgBg, SW / 2, SH / 2, 3);
		g.setColor(0xffffff);
		g.setFont(TordedexView.largeFont);
		g.drawString("请选择支付方式", SW / 2, SH / 2 - 180, 17);
		g.setFont(TordedexView.currentFont);
		for (int i = 0; i < name.length; i++)
		{
			// Options are centred 260 apart around the middle; with SW 1280 they sit at x 380, 640
			// and 900.
			int x = SW / 2 + (i - 1) * 260;
			if (i == PayScreen.selectPayIndex)
			{
				g.setColor(0xfaf102);
				// The chosen option gets a 220x80 yellow box centred on it, and its text switches
				// to black to stand out.
				g.fillRect(x - 110, SH / 2 - 40, 220, 80);
				g.setColor(0x000000);
			}
			else
			{
				g.setColor(0xffffff);
			}
			g.drawString(name[i], x, SH / 2 - 15, 17);
		}
		g.setColor(0xffffff);
		g.drawString("左右键选择，确定键支付，返回键取消", SW / 2, SH / 2 + 175, 17);
	}

	@Override
	public void clear()
	{
		imgBg = null;
	}
}
