/*
 * Reads the app's netconfig.properties asset into a new Properties object.
 */
package com.tordedex.tv.sdk.utils;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class Utils
{
	// 读取 assets/netconfig.properties (platformId, paywayId, serverUrl)
	public static Properties getNetConfigProperties(Context context)
	{
		Properties properties = new Properties();
		try
		{
			InputStream in = context.getAssets().open("netconfig.properties");
			properties.load(in);
			in.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		// On an IOException the trace is printed and the properties loaded so far, possibly none,
		// are returned.
		return properties;
	}
}
