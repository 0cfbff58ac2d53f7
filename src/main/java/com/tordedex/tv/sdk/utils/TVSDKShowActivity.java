/*
 * Shows R.drawable.begin stretched to fill the screen, then finishes itself 2000 ms after onCreate
 * through a Runnable posted on the logo view.
 */
package com.tordedex.tv.sdk.utils;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ImageView;

import com.tordedex.jqymq.game.R;

// 登录后显示的 logo 页，片刻后自行关闭
public class TVSDKShowActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		ImageView logo = new ImageView(this);
		logo.setScaleType(ImageView.ScaleType.FIT_XY);
		logo.setImageResource(R.drawable.begin);
		setContentView(logo);
		logo.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				finish();
			}
		}, 2000);
	}
}
