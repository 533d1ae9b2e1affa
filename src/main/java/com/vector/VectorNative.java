package com.vector;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * The Java side of the bridge to the native game: holds the game's activity and hands events to
 * the engine on the main looper.
 */
public class VectorNative
{
	private static Activity sActivity;
	
	public static void setActivity(Activity activity)
	{
		sActivity = activity;
	}
	
	public static Activity getActivity()
	{
		return sActivity;
	}
	
	public static void invokeGameInMainLooper(final int event, final String text)
	{
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				invokeGame(event, text);
			}
		});
	}
	
	/** The engine's native side, loaded by the game. */
	public static native void invokeGame(int event, String text);
}
