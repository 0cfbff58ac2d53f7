/*
 * Holds one Bitmap for Graphics.drawImage, decoded from an asset path through
 * IxteVikClient.rmsActivity or wrapped from a Bitmap already in hand.
 */
package com.ixtevik.sdk;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

public class Image
{
	Bitmap bitmap;

	private Image(Bitmap bitmap)
	{
		this.bitmap = bitmap;
	}

	// 从 assets 读取图片
	public static Image createImage(String path) throws IOException
	{
		// rmsActivity must already be set; startPay and getUnfinshOrders set it.
		InputStream in = IxteVikClient.rmsActivity.getAssets().open(path);
		try
		{
			return new Image(BitmapFactory.decodeStream(in));
		}
		finally
		{
			// The stream is closed in finally, so it is closed even when decoding throws.
			in.close();
		}
	}

	public static Image createImage(Bitmap bitmap)
	{
		return new Image(bitmap);
	}
}
