// Stand-in for Play Games' leaderboards (the library is not served here): keeps each board's best
// submitted score in the app's preferences, and its screens are intents that carry the board id
// and time span.
package com.google.android.gms.games.leaderboard;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;

public class Leaderboards
{
	public static final String ACTION_SHOW_ALL = "com.google.android.gms.games.SHOW_LEADERBOARDS";
	public static final String ACTION_SHOW = "com.google.android.gms.games.SHOW_LEADERBOARD";
	public static final String EXTRA_LEADERBOARD_ID = "leaderboardId";
	public static final String EXTRA_TIME_SPAN = "timeSpan";

	public static class LoadPlayerScoreResult
	{
		private final LeaderboardScore mScore;

		LoadPlayerScoreResult(LeaderboardScore score)
		{
			mScore = score;
		}

		/** The player's score, or null when the player has none on the board. */
		public LeaderboardScore getScore()
		{
			return mScore;
		}
	}

	private static SharedPreferences scores(GoogleApiClient client)
	{
		return client.getContext().getSharedPreferences("games_leaderboards", Context.MODE_PRIVATE);
	}

	public void submitScore(GoogleApiClient client, String leaderboardId, long score)
	{
		SharedPreferences prefs = scores(client);
		if (!prefs.contains(leaderboardId) || prefs.getLong(leaderboardId, 0) < score)
			prefs.edit().putLong(leaderboardId, score).apply();
	}

	public PendingResult<LoadPlayerScoreResult> loadCurrentPlayerLeaderboardScore(GoogleApiClient client, String leaderboardId, int span, int leaderboardCollection)
	{
		SharedPreferences prefs = scores(client);
		LeaderboardScore score = prefs.contains(leaderboardId) ? new LeaderboardScore(prefs.getLong(leaderboardId, 0)) : null;
		return new PendingResult<LoadPlayerScoreResult>(new LoadPlayerScoreResult(score));
	}

	public Intent getAllLeaderboardsIntent(GoogleApiClient client)
	{
		return new Intent(ACTION_SHOW_ALL);
	}

	public Intent getLeaderboardIntent(GoogleApiClient client, String leaderboardId, int timeSpan)
	{
		return new Intent(ACTION_SHOW).putExtra(EXTRA_LEADERBOARD_ID, leaderboardId).putExtra(EXTRA_TIME_SPAN, timeSpan);
	}
}
