/*
 * Keeps the sign-in state for one GoogleApiClient built in setup, which must run before onStart or
 * any other call that touches the client. onStart connects silently: a failure is stored and
 * reported to the listener without any UI, unless the user started the sign-in, in which case the
 * failure's resolution is launched with RC_RESOLVE. beginUserInitiatedSignIn either reports
 * success at once, launches a stored resolution or connects again. onActivityResult reconnects on
 * RESULT_OK and reports failure otherwise, and onConnected clears all failure state.
 */
package com.vector.gms;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Keeps the GoogleApiClient of one activity and runs its sign-in: silent on start, and through the
 * failure's resolution when the user asks for it.
 */
public class GameHelper implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener
{
	public interface GameHelperListener
	{
		void onSignInSucceeded();
		
		void onSignInFailed();
	}
	
	/** Why the last sign-in failed: the service's error code. */
	public static class SignInFailureReason
	{
		public final int serviceErrorCode;
		
		SignInFailureReason(int serviceErrorCode)
		{
			this.serviceErrorCode = serviceErrorCode;
		}
	}
	
	// GmsHelper's own screens use request code 1, so the resolution uses a code of its own.
	static final int RC_RESOLVE = 9001;
	private static final String TAG = "GameHelper";
	private static final String EXTRA_INVITATION_ID = "invitation_id";
	
	private Activity mActivity;
	private GameHelperListener mListener;
	private GoogleApiClient mClient;
	private ConnectionResult mConnectionResult;
	private SignInFailureReason mSignInFailureReason;
	/**
	 * True only while a sign-in the user asked for is running; only then does a failure launch its
	 * resolution. It is cleared on success and on a cancelled resolution.
	 */
	private boolean mUserInitiated;
	private boolean mDebugLog;
	private String mInvitationId;
	
	// The stand-in client serves the games API alone, so the requested clients need no setting.
	public GameHelper(Activity activity, int clients)
	{
		mActivity = activity;
	}
	
	public void enableDebugLog(boolean enabled)
	{
		mDebugLog = enabled;
	}
	
	private void debugLog(String message)
	{
		if (mDebugLog)
			Log.d(TAG, message);
	}
	
	public void setup(GameHelperListener listener)
	{
		mListener = listener;
		// The helper is both callback receivers, so every connect ends in onConnected or
		// onConnectionFailed here.
		mClient = new GoogleApiClient.Builder(mActivity, this, this).build();
	}
	
	public GoogleApiClient getApiClient()
	{
		return mClient;
	}
	
	public void onStart(Activity activity)
	{
		// The activity is taken again because resolutions and dialogs are started from it.
		mActivity = activity;
		debugLog("onStart: connecting");
		mClient.connect();
	}
	
	public void onStop()
	{
		debugLog("onStop: disconnecting");
		mClient.disconnect();
	}
	
	public boolean isSignedIn()
	{
		return mClient.isConnected();
	}
	
	public void beginUserInitiatedSignIn()
	{
		if (mClient.isConnected())
		{
			mListener.onSignInSucceeded();
			return;
		}
		mUserInitiated = true;
		// A failure kept from an earlier connect is resolved directly instead of connecting again;
		// after a silent start with no account, for example, the stored result carries a
		// resolution, so the chooser opens.
		if (mConnectionResult != null && mConnectionResult.hasResolution())
			mConnectionResult.startResolutionForResult(mActivity, RC_RESOLVE);
		else
			mClient.connect();
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Other request codes, such as those of GmsHelper's screens, are ignored.
		if (requestCode != RC_RESOLVE)
			return;
		debugLog("onActivityResult: resolution returned " + resultCode);
		if (resultCode == Activity.RESULT_OK)
		{
			mClient.connect();
		}
		else
		{
			// A cancelled resolution ends the user's attempt, so a later silent failure won't
			// reopen it; the stored result is reported as the failure.
			mUserInitiated = false;
			signInFailed(mConnectionResult);
		}
	}
	
	@Override
	public void onConnected(Bundle connectionHint)
	{
		debugLog("onConnected");
		mUserInitiated = false;
		mConnectionResult = null;
		mSignInFailureReason = null;
		// A null hint leaves no invitation id.
		mInvitationId = connectionHint != null ? connectionHint.getString(EXTRA_INVITATION_ID) : null;
		mListener.onSignInSucceeded();
	}
	
	@Override
	public void onConnectionFailed(ConnectionResult result)
	{
		debugLog("onConnectionFailed: " + result.getErrorCode());
		mConnectionResult = result;
		// A silent failure is only reported, and the stored result waits for a later
		// beginUserInitiatedSignIn.
		if (mUserInitiated && result.hasResolution())
			result.startResolutionForResult(mActivity, RC_RESOLVE);
		else
			signInFailed(result);
	}
	
	private void signInFailed(ConnectionResult result)
	{
		mSignInFailureReason = new SignInFailureReason(result.getErrorCode());
		mListener.onSignInFailed();
	}
	
	public void signOut()
	{
		mClient.disconnect();
	}
	
	/**
	 * Disconnecting first forces a fresh connect, which again ends in one of the two callbacks.
	 */
	public void reconnectClient()
	{
		mClient.disconnect();
		mClient.connect();
	}
	
	public String getInvitationId()
	{
		return mInvitationId;
	}
	
	public boolean hasSignInError()
	{
		return mSignInFailureReason != null;
	}
	
	public SignInFailureReason getSignInError()
	{
		return mSignInFailureReason;
	}
	
	public Dialog makeSimpleDialog(String message)
	{
		return makeSimpleDialog(null, message);
	}
	
	public Dialog makeSimpleDialog(String title, String message)
	{
		return new AlertDialog.Builder(mActivity).setTitle(title).setMessage(message).setNeutralButton(android.R.string.ok, null).create();
	}
}
