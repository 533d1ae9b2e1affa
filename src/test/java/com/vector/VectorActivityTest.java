/*
 * Checks under Robolectric, with the native call recorded by ShadowVectorNative, that starting
 * VectorActivity wires up the game layers. With one Google account present before start, the
 * silent sign-in succeeds and the user name is the account's part before the @.
 */
package com.vector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.os.Looper;

import com.vector.gms.GmsHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.vector", shadows = ShadowVectorNative.class)
public class VectorActivityTest
{
	// The start hands itself to VectorNative, signs in silently and listens for calls.
	@Test
	public void startSetsUpTheGameLayers()
	{
		// The events list is static, so it is cleared to drop what earlier tests left in it.
		ShadowVectorNative.events.clear();
		shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account("player@example.com", "com.google"));
		VectorActivity activity = Robolectric.setupActivity(VectorActivity.class);
		// Idling runs the events posted to the main looper, so the single expected event is
		// recorded before the asserts.
		shadowOf(Looper.getMainLooper()).idle();
		
		assertSame(activity, VectorNative.getActivity());
		assertEquals("player", GmsHelper.getUserName());
		assertEquals("[125 disconnected]", ShadowVectorNative.events.toString());
	}
}
