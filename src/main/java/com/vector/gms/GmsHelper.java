/*
 * Wraps a GameHelper for Play Games sign-in and offers static calls for leaderboards,
 * achievements, score lookup and the player's name. initGms must run first, because every static
 * call checks the single instance and its helper and otherwise does nothing or returns an empty
 * name. Calls that need a connection check isConnected and skip silently when offline. The
 * exceptions are gotoRank and gotoAchievement, which store the request in static fields and start
 * sign-in, and onSignInSucceeded then replays whichever request is pending. The Activity's
 * onStart, onStop and onActivityResult are forwarded to the helper through the static methods of
 * the same names.
 */
package com.vector.gms;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.leaderboard.Leaderboards;
import com.vector.VectorNative;

public class GmsHelper implements GameHelper.GameHelperListener
{
	/**
	 * Leaderboard id of a request waiting for sign-in; non-null only while such a request is
	 * pending, and "" there means all leaderboards.
	 */
	private static String mIdentify;
	/**
	 * Time span that goes with the pending leaderboard request and is passed on unchanged when it
	 * is replayed.
	 */
	private static int mCountDateRange;
	/**
	 * Activity that will start the pending screen; cleared once the screen opens or a new request
	 * begins.
	 */
	private static Activity mActivity;
	
    /**
     * Passed to GameHelper as the requested clients and reused as the request code for every Games
     * screen started here.
     */
    public static final int CLIENT_GAMES = 1;
    protected GameHelper mHelper;
    protected int mRequestedClients = CLIENT_GAMES;
    protected boolean mDebugLog = false;
    
    /**
     * Replaced on each initGms call, so the latest call decides which helper every static method
     * uses.
     */
    private static GmsHelper instance;
    /**
     * gotoRank and gotoAchievement both reset all pending fields before storing their own, so at
     * most one request, leaderboard or achievements, waits at a time.
     */
    private static boolean needShowAchievement;
    private static final String TAG = "GmsHelper";
    
    private GmsHelper() {}
    
    /**
     * A fresh instance never has a helper, so the helper is always built from this activity. setup
     * receives the instance as the listener whose onSignInSucceeded replays pending requests.
     */
    public static void initGms(Activity activity)
    {
    	instance = new GmsHelper();
    	
        if (instance.mHelper == null)
        	instance.getGameHelper(activity);
        
        instance.mHelper.setup(instance);
    }
    
    /**
     * Fire-and-forget: when the client is not connected, the score is dropped, not queued for
     * later.
     */
    public static void updateScore(long score, String idf)
    {
    	if(instance!=null && instance.mHelper!=null && instance.getGameHelper(null).getApiClient().isConnected())
    	{
    		Games.Leaderboards.submitScore(instance.getGameHelper(null).getApiClient(), idf, score);
    	}
    }
    
    /**
     * Like updateScore, an unlock made while offline is lost.
     */
    public static void updateArchive(String idf)
    {
    	if(instance!=null && instance.mHelper!=null && instance.getGameHelper(null).getApiClient().isConnected())
    	{
            Games.Achievements.unlock(instance.getGameHelper(null).getApiClient(), idf);
    	}
    }
    
    /**
     * An empty idf opens the list of all leaderboards; any other id opens that board with
     * countDateRange as its time span. Clearing the pending fields first means a newer request
     * always replaces an older one.
     */
    public static void gotoRank(Activity activity, String idf, int countDateRange)
    {
		mActivity = null;
		mIdentify = null;
		needShowAchievement = false;
    	
    	if(instance!=null && instance.mHelper!=null)
    	{
    		if(instance.getGameHelper(null).getApiClient().isConnected())
    		{
        		if(idf.equals(""))
        		{
        			Intent allLeaderboardsIntent = Games.Leaderboards.getAllLeaderboardsIntent(instance.getGameHelper(null).getApiClient());
                    activity.startActivityForResult(allLeaderboardsIntent, CLIENT_GAMES);
        		}
        		else
        		{
        			Intent singleLeaderboardIntent = Games.Leaderboards.getLeaderboardIntent(instance.getGameHelper(null).getApiClient(), idf, countDateRange);
                    activity.startActivityForResult(singleLeaderboardIntent, CLIENT_GAMES);
        		}
    		}
    		else
    		{
    			// Remember the request so it can be shown once sign-in succeeds
        		mActivity = activity;
        		mIdentify = idf;
        		mCountDateRange = countDateRange;
        		instance.beginUserInitiatedSignIn();
    		}
    	}
    }
    
    public static void gotoAchievement(Activity activity)
    {
		mActivity = null;
		mIdentify = null;
		needShowAchievement = false;
    	
    	if(instance!=null && instance.mHelper!=null)
    	{
    		if(instance.getGameHelper(null).getApiClient().isConnected())
    		{
                Intent allAchievements = Games.Achievements.getAchievementsIntent(instance.getGameHelper(null).getApiClient());
                activity.startActivityForResult(allAchievements, CLIENT_GAMES);
    		}
    		else
    		{
        		mActivity = activity;
        		needShowAchievement = true;
        		instance.beginUserInitiatedSignIn();
    		}
    	}
    }
    
    public static String getUserName()
    {
    	String result = "";
    	
    	if(instance!=null && instance.mHelper!=null)
    	{
    		if(instance.getGameHelper(null).getApiClient().isConnected())
    		{
            	Account[] list = AccountManager.get(VectorNative.getActivity()).getAccountsByType("com.google");
            	Account account = null;
            	if (list.length > 0)
            		account = list[0];
            	
            	if (account != null)
            	{
            		String str = account.name;
            		result = str.substring(0, str.lastIndexOf("@"));
            	}
    		}
    	}
    	
    	return result;
    }
    
    /**
     * Starts sign-in only when not already connected; no screen request is stored, so success
     * replays only something left pending earlier.
     */
    public static void gameSignIn()
    {
    	if(instance!=null && instance.mHelper!=null)
    	{
    		if(!instance.getGameHelper(null).getApiClient().isConnected())
    			instance.beginUserInitiatedSignIn();
    	}
    }
    
    /**
     * Asynchronous: nothing is returned here. The callback sends event 126 to the game with JSON,
     * so id "board1" and raw score 1500 become {"leaderboardID": "board1", "score": "1500"}, with
     * the score quoted as a string.
     */
    public static void getScore(final String idf)
    {
    	if(instance!=null && instance.mHelper!=null && instance.getGameHelper(null).getApiClient().isConnected())
    	{
            PendingResult<Leaderboards.LoadPlayerScoreResult> result = Games.Leaderboards.loadCurrentPlayerLeaderboardScore(instance.getGameHelper(null).getApiClient(), idf, 2, 0);
                    
            ResultCallback<Leaderboards.LoadPlayerScoreResult> callback = new ResultCallback<Leaderboards.LoadPlayerScoreResult>()
            {
    			@Override
    			public void onResult(Leaderboards.LoadPlayerScoreResult playerScore)
    			{
                    // A player with no score on the board, or a failed load, has nothing to hand on.
                    if (playerScore.getScore() == null)
                        return;
                    long score = playerScore.getScore().getRawScore();
                    VectorNative.invokeGameInMainLooper(126, String.format("{\"leaderboardID\": \"%s\", \"score\": \"%d\"}", idf, score));
    			}
            };
            
            result.setResultCallback(callback);
    	}
    }
    
    /**
     * The stored values are read as arguments before gotoRank clears the statics, so gotoRank
     * still receives the request that was waiting.
     */
    private static void gotoRankAfterSign()
    {
    	if(instance!=null && instance.mHelper!=null && mActivity!=null && mIdentify!=null)
    	{
    		if(instance.getGameHelper(null).getApiClient().isConnected())
    		{
    			// Signed in now, so gotoRank opens the screen at once: all leaderboards for an empty
    			// id, else that board for the span.
    			gotoRank(mActivity, mIdentify, mCountDateRange);
                
                // The pending request is cleared only once the screen opens. If the client is still not
                // connected, the request waits for the next sign-in success.
                mActivity = null;
                mIdentify = null;
    		}
    	}
    }
    
    /**
     * Opens the screen directly instead of calling gotoAchievement, then clears the pending flag
     * itself.
     */
    private static void gotoAchievementAfterSign()
    {
    	if(instance!=null && instance.mHelper!=null && mActivity!=null && needShowAchievement)
    	{
    		if(instance.getGameHelper(null).getApiClient().isConnected())
    		{
                Intent allAchievements = Games.Achievements.getAchievementsIntent(instance.getGameHelper(null).getApiClient());
                mActivity.startActivityForResult(allAchievements, CLIENT_GAMES);
                
                mActivity = null;
                needShowAchievement = false;
    		}
    	}
    }
    
    /**
     * Lazily builds the helper once. The activity is used only on that first call, which is why
     * later callers pass null after checking mHelper.
     */
    public GameHelper getGameHelper(Activity activity)
    {
        if (mHelper == null)
        {
            mHelper = new GameHelper(activity, mRequestedClients);
            mHelper.enableDebugLog(mDebugLog);
        }
        
        return mHelper;
    }
    
    public static void onStart(Activity activity)
    {
    	if(instance!=null && instance.mHelper!=null)
    	{
    		instance.mHelper.onStart(activity);
    	}
    }
    
    public static void onStop()
    {
    	if(instance!=null && instance.mHelper!=null)
    	{
    		instance.mHelper.onStop();
    	}
    }
    
    public static void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    	if(instance!=null && instance.mHelper!=null)
    	{
    		instance.mHelper.onActivityResult(requestCode, resultCode, data);
    	}
    }
 
    /**
     * The protected methods below forward to mHelper and assume initGms has already built it.
     */
    protected GoogleApiClient getApiClient()
    {
        return mHelper.getApiClient();
    }
 
    protected boolean isSignedIn()
    {
        return mHelper.isSignedIn();
    }
    
    protected void beginUserInitiatedSignIn()
    {
    	mHelper.beginUserInitiatedSignIn();
    }
    
    protected void signOut()
    {
    	mHelper.signOut();
    }
    
    protected void showAlert(String message)
    {
    	mHelper.makeSimpleDialog(message).show();
    }
    
    protected void showAlert(String title, String message)
    {
    	mHelper.makeSimpleDialog(title, message).show();
    }
    
    /**
     * The flag is remembered so a helper created later starts with it, and it is also applied at
     * once to an existing helper.
     */
    protected void enableDebugLog(boolean enable)
    {
    	mDebugLog = enable;
        if (mHelper != null)
            mHelper.enableDebugLog(enable);
    }
    
    /**
     * The tag is ignored; only the flag is applied.
     */
    @Deprecated
    protected void enableDebugLog(boolean enabled, String tag)
    {
    	Log.w(TAG, "BaseGameActivity.enabledDebugLog(bool,String) is deprecated." + " Use enableDebugLog(boolean)");
    	enableDebugLog(enabled);
    }
    
    protected String getInvitationId()
    {
    	return mHelper.getInvitationId();
    }
    
    protected void reconnectClient()
    {
    	mHelper.reconnectClient();
    }
    
    protected boolean hasSignInError() 
    {
    	return mHelper.hasSignInError();
    }
    
    protected GameHelper.SignInFailureReason getSignInError()
    {
    	return mHelper.getSignInError();
    }
    
    @Override
    public void onSignInSucceeded()
    {
    	gotoRankAfterSign();
    	gotoAchievementAfterSign();
    }
    
    @Override
    public void onSignInFailed() {}
}
