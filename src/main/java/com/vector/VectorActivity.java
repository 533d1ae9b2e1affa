/*
 * Ties the launcher activity's lifecycle to the game layers. On create it hands itself to
 * VectorNative, starts the Play Games helper and registers for phone-call state. Start, stop and
 * activity results are passed on to GmsHelper, and the call listener is dropped before the
 * activity is destroyed.
 */
package com.vector;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.vector.gms.GmsHelper;
import com.vector.plugin.BasePlatform;

/** The launcher activity: starts the platform and Play Games layers the game calls. */
public class VectorActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		VectorNative.setActivity(this);
		GmsHelper.initGms(this);
		BasePlatform.registerPhoneCall(this);
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		GmsHelper.onStart(this);
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
		GmsHelper.onStop();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		GmsHelper.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	protected void onDestroy()
	{
		// Unregistered before super.onDestroy; after this, call states stop reaching the game, as
		// BasePlatformTest checks.
		BasePlatform.unregisterPhoneCall(this);
		super.onDestroy();
	}
}
