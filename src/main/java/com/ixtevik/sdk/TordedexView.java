/*
 * A full-screen view runs its own thread and holds shared static state. Each pass of that thread
 * calls the current Screen's update about every 33 ms under the TordedexView.class lock, then asks
 * for a redraw. onDraw draws the same Screen on the UI thread under that lock, so update, draw and
 * switchToScreen never overlap. onKeyDown turns four keys into bits in the static keys; a Screen
 * reads them with iskeyPressed and clears them with keyReset.
 */
package com.ixtevik.sdk;

import android.content.Context;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.View;

import com.tordedex.tv.sdk.utils.NetHander;

/**
 * 支付界面：在自己的线程里每秒约 30 次 update 当前 Screen 并重绘。
 * 按键按下记为位，由 Screen 处理后 keyReset 清除。
 */
public class TordedexView extends View implements Runnable
{
	public static final int KEY_LEFT = 4;
	public static final int KEY_RIGHT = 8;
	public static final int KEY_OK = 16;
	/**
	 * 524288 is bit 19, so it never overlaps the other three bits.
	 */
	public static final int KEY_BACK = 524288;

	public static NetHander netHander;
	public static float largeFont = 48;
	public static float currentFont = 28;

	static volatile Screen screen;
	/**
	 * Set from the UI thread in onKeyDown and cleared from the view thread in keyReset.
	 */
	static volatile int keys;
	volatile boolean running;

	public TordedexView(Context context)
	{
		super(context);
		// Copies the shared NetHander into a static; it is null if NetHander.netHander has not
		// been set.
		netHander = NetHander.netHander;
		setFocusable(true);
		setFocusableInTouchMode(true);
	}

	// update 与 draw 都持有 TordedexView.class 锁
	public static void switchToScreen(Screen s)
	{
		// The lock makes the old screen's clear and the new one's init happen with no update or
		// draw in between.
		synchronized (TordedexView.class)
		{
			if (screen != null)
			{
				screen.clear();
			}
			s.init();
			screen = s;
		}
	}

	public static boolean iskeyPressed(int key)
	{
		return (keys & key) != 0;
	}

	public static void keyReset()
	{
		keys = 0;
	}

	public void start()
	{
		running = true;
		// Each call starts a new thread; it runs until running is cleared, which close does.
		new Thread(this).start();
	}

	@Override
	public void run()
	{
		while (running)
		{
			synchronized (TordedexView.class)
			{
				screen.update();
			}
			// postInvalidate is the call that works off the UI thread; onDraw then runs later on
			// the UI thread.
			postInvalidate();
			// A 33 ms sleep gives about 30 passes a second.
			NetHander.sleep(33);
		}
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		synchronized (TordedexView.class)
		{
			if (screen != null)
			{
				// A new Graphics each frame resets the text size to currentFont; screens set any
				// other size again in every draw.
				screen.draw(new Graphics(canvas));
			}
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		// SW and SH are static, so every screen lays out with the latest size of this view.
		Screen.SW = w;
		Screen.SH = h;
	}

	private static int keyBit(int keyCode)
	{
		switch (keyCode)
		{
		case KeyEvent.KEYCODE_DPAD_LEFT:
			return KEY_LEFT;
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			return KEY_RIGHT;
		case KeyEvent.KEYCODE_DPAD_CENTER:
		case KeyEvent.KEYCODE_ENTER:
			return KEY_OK;
		case KeyEvent.KEYCODE_BACK:
			return KEY_BACK;
		}
		return 0;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		int bit = keyBit(keyCode);
		if (bit == 0)
		{
			// Keys with no bit go to the default handling, so other keys keep working.
			return super.onKeyDown(keyCode, event);
		}
		keys |= bit;
		return true;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		// Up events of mapped keys are consumed to match their consumed down events; all other
		// keys go to super.
		return keyBit(keyCode) != 0 || super.onKeyUp(keyCode, event);
	}
}
