// Stand-in for Play Games' achievements (the library is not served here): keeps the unlocked ids
// in the app's preferences; the screen is an intent.
package com.google.android.gms.games.achievement;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

public class Achievements
{
	public static final String ACTION_SHOW = "com.google.android.gms.games.SHOW_ACHIEVEMENTS";

	public void unlock(GoogleApiClient client, String achievementId)
	{
		client.getContext().getSharedPreferences("games_achievements", Context.MODE_PRIVATE).edit().putBoolean(achievementId, true).apply();
	}

	public Intent getAchievementsIntent(GoogleApiClient client)
	{
		return new Intent(ACTION_SHOW);
	}
}
