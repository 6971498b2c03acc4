/*
 * Thin wrapper over android.util.Log that writes under one fixed tag and only when
 * BuildConfig.DEBUG is true; with DEBUG false every call does nothing.
 */
package com.ixvavik.factory;

import android.util.Log;

public class ELog
{
	private static final String LOG_TAG = "factory";

	public static void v(
			final String inMessage)
	{
		if(BuildConfig.DEBUG)
			Log.v(LOG_TAG, inMessage);
	}

	public static void i(
			final String inMessage)
	{
		if(BuildConfig.DEBUG)
			Log.i(LOG_TAG, inMessage);
	}

	public static void v(
			final String inMessage,
			final Exception inException)
	{
		if(BuildConfig.DEBUG)
			Log.v(LOG_TAG, inMessage,
					inException);
	}
}
