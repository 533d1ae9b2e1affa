/*
 * Drives GmsHelper through VectorActivity's lifecycle; whether a connect succeeds depends on the
 * accounts added to the shadow AccountManager. start runs the activity up to resume, which signs
 * in silently, and answerSignIn plays the user in the account chooser. Screen requests are checked
 * as intents started for result, and scores and achievements through the shared preferences and
 * the events handed to the game.
 */
package com.vector.gms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.games.leaderboard.Leaderboards;
import com.vector.ShadowVectorNative;
import com.vector.VectorActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.vector", shadows = ShadowVectorNative.class)
public class GmsHelperTest
{
	private ActivityController<VectorActivity> controller;
	private Activity activity;
	
	private void addAccount(String name)
	{
		shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account(name, "com.google"));
	}
	
	private ShadowActivity start()
	{
		ShadowVectorNative.events.clear();
		// setup runs create, start and resume, so the silent connect has already happened when
		// this returns.
		controller = Robolectric.buildActivity(VectorActivity.class).setup();
		activity = controller.get();
		return shadowOf(activity);
	}
	
	/** Checks that the account chooser was started for the sign-in, then answers it. */
	private void answerSignIn(ShadowActivity screen, int resultCode)
	{
		// The chooser is the resolution started by the helper, so it carries RC_RESOLVE rather
		// than the screens' code.
		ShadowActivity.IntentForResult chooser = screen.getNextStartedActivityForResult();
		assertEquals(GameHelper.RC_RESOLVE, chooser.requestCode);
		if (resultCode == Activity.RESULT_OK)
			addAccount("player@example.com");
		screen.receiveResult(chooser.intent, resultCode, null);
	}
	
	private static void assertOpened(ShadowActivity screen, String action)
	{
		ShadowActivity.IntentForResult opened = screen.getNextStartedActivityForResult();
		assertEquals(action, opened.intent.getAction());
		assertEquals(GmsHelper.CLIENT_GAMES, opened.requestCode);
	}
	
	// Signed in on start with an account, so the name shows; out again on stop.
	@Test
	public void signsInOnStartAndOutOnStop()
	{
		addAccount("first@example.com");
		addAccount("second@example.com");
		ShadowActivity screen = start();
		// With two accounts, the first one is signed in.
		assertEquals("first", GmsHelper.getUserName());
		
		GmsHelper.gameSignIn();
		// Already signed in, a sign-in request starts no chooser.
		assertNull(screen.getNextStartedActivityForResult());
		
		controller.stop();
		// Stopping disconnects, so the name falls back to empty.
		assertEquals("", GmsHelper.getUserName());
	}
	
	// Without an account the silent sign-in fails quietly; the user's sign-in runs the chooser.
	@Test
	public void userSignInGoesThroughTheAccountChooser()
	{
		ShadowActivity screen = start();
		// A silent failure opens nothing.
		assertNull(screen.getNextStartedActivityForResult());
		assertEquals("", GmsHelper.getUserName());
		
		GmsHelper.gameSignIn();
		answerSignIn(screen, Activity.RESULT_OK);
		assertEquals("player", GmsHelper.getUserName());
	}
	
	// Signed in: each screen opens at once for result with request code 1.
	@Test
	public void screensOpenWhenSignedIn()
	{
		addAccount("player@example.com");
		ShadowActivity screen = start();
		
		GmsHelper.gotoRank(activity, "", 0);
		assertOpened(screen, Leaderboards.ACTION_SHOW_ALL);
		GmsHelper.gotoRank(activity, "board", 2);
		Intent board = screen.peekNextStartedActivityForResult().intent;
		assertOpened(screen, Leaderboards.ACTION_SHOW);
		assertEquals("board", board.getStringExtra(Leaderboards.EXTRA_LEADERBOARD_ID));
		assertEquals(2, board.getIntExtra(Leaderboards.EXTRA_TIME_SPAN, -1));
		GmsHelper.gotoAchievement(activity);
		assertOpened(screen, Achievements.ACTION_SHOW);
	}
	
	// Signed out: the request waits for sign-in, a later one replaces it, a cancel drops it.
	@Test
	public void screensWaitForSignIn()
	{
		ShadowActivity screen = start();
		GmsHelper.gotoAchievement(activity);
		// The screen request first opens the chooser; cancelling it drops the request, so nothing
		// opens after.
		answerSignIn(screen, Activity.RESULT_CANCELED);
		assertNull(screen.getNextStartedActivityForResult());
		
		GmsHelper.gotoRank(activity, "board", 2);
		answerSignIn(screen, Activity.RESULT_CANCELED);
		// This later request replaces the waiting rank request, so only the achievements screen
		// opens after OK, and nothing follows it.
		GmsHelper.gotoAchievement(activity);
		answerSignIn(screen, Activity.RESULT_OK);
		assertOpened(screen, Achievements.ACTION_SHOW);
		assertNull(screen.getNextStartedActivityForResult());
		
		// After stop, and again after a second onStop, the test expects the rank screens to open
		// at once with no chooser.
		controller.stop();
		GmsHelper.gotoRank(activity, "board", 2);
		assertEquals(2, screen.peekNextStartedActivityForResult().intent.getIntExtra(Leaderboards.EXTRA_TIME_SPAN, -1));
		assertOpened(screen, Leaderboards.ACTION_SHOW);
		GmsHelper.onStop();
		GmsHelper.gotoRank(activity, "", 0);
		assertOpened(screen, Leaderboards.ACTION_SHOW_ALL);
	}
	
	// Nothing is kept signed out; signed in, the best score goes back to the game, and
	// nothing before there is one.
	@Test
	public void scoresAndAchievementsNeedSignIn()
	{
		ShadowActivity screen = start();
		// Signed out, none of these calls writes to either preferences file.
		GmsHelper.updateScore(100, "board");
		GmsHelper.updateArchive("first_win");
		GmsHelper.getScore("board");
		assertTrue(activity.getSharedPreferences("games_leaderboards", Context.MODE_PRIVATE).getAll().isEmpty());
		assertTrue(activity.getSharedPreferences("games_achievements", Context.MODE_PRIVATE).getAll().isEmpty());
		
		GmsHelper.gameSignIn();
		answerSignIn(screen, Activity.RESULT_OK);
		// Before any score is kept, getScore hands nothing to the game.
		GmsHelper.getScore("board");
		GmsHelper.updateScore(100, "board");
		// A lower score after 100 leaves 100 as the best, which the second getScore reports.
		GmsHelper.updateScore(50, "board");
		GmsHelper.updateArchive("first_win");
		GmsHelper.getScore("board");
		// Idling delivers the posted events: the one from start, then a single score event.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.getSharedPreferences("games_achievements", Context.MODE_PRIVATE).getBoolean("first_win", false));
		assertEquals("[125 disconnected, 126 {\"leaderboardID\": \"board\", \"score\": \"100\"}]", ShadowVectorNative.events.toString());
	}
}
