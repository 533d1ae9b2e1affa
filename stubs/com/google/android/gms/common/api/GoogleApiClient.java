// Stand-in for Play services' GoogleApiClient (the library is not served here): signs in the
// device's first Google account. With none, the failure's resolution is the system's account
// chooser, and a later connect finds the account that was added.
package com.google.android.gms.common.api;

import android.accounts.AccountManager;
import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;

public class GoogleApiClient
{
	public interface ConnectionCallbacks
	{
		void onConnected(Bundle connectionHint);
	}

	public interface OnConnectionFailedListener
	{
		void onConnectionFailed(ConnectionResult result);
	}

	public static class Builder
	{
		private final Context mContext;
		private final ConnectionCallbacks mCallbacks;
		private final OnConnectionFailedListener mFailedListener;

		public Builder(Context context, ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener)
		{
			mContext = context;
			mCallbacks = callbacks;
			mFailedListener = failedListener;
		}

		public GoogleApiClient build()
		{
			return new GoogleApiClient(this);
		}
	}

	private static final String ACCOUNT_TYPE = "com.google";
	private final Builder mBuilder;
	private boolean mConnected;

	private GoogleApiClient(Builder builder)
	{
		mBuilder = builder;
	}

	public Context getContext()
	{
		return mBuilder.mContext;
	}

	public void connect()
	{
		AccountManager accounts = AccountManager.get(mBuilder.mContext);
		mConnected = accounts.getAccountsByType(ACCOUNT_TYPE).length > 0;
		if (mConnected)
		{
			mBuilder.mCallbacks.onConnected(null);
		}
		else
		{
			mBuilder.mFailedListener.onConnectionFailed(new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED,
					AccountManager.newChooseAccountIntent(null, null, new String[] {ACCOUNT_TYPE}, null, null, null, null)));
		}
	}

	public void disconnect()
	{
		mConnected = false;
	}

	public boolean isConnected()
	{
		return mConnected;
	}
}
