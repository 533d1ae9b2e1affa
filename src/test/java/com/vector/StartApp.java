package com.vector;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.vector.gms.GmsHelper;
import com.vector.plugin.BasePlatform;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The app's start under Robolectric, kept out of the default test run: mvn test -Dtest=StartApp.
 * Starts VectorActivity and prints what it set going.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.vector", shadows = ShadowVectorNative.class)
public class StartApp
{
	@Test
	public void start()
	{
		VectorActivity activity = Robolectric.setupActivity(VectorActivity.class);
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("App: " + BasePlatform.getApplicationName(activity));
		System.out.println("VectorNative holds: " + VectorNative.getActivity());
		System.out.println("Play Games player after the silent sign-in (empty when signed out): '" + GmsHelper.getUserName() + "'");
		System.out.println("Events handed to the game: " + ShadowVectorNative.events);
	}
}
