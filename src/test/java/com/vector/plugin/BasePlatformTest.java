/*
 * Exercises BasePlatform's device and sharing helpers against a VectorActivity started fresh for
 * each test. Other apps are simulated by registering activities and intent filters with the shadow
 * PackageManager. The intents that BasePlatform launches are read back from the shadow activity in
 * the order they started. The tests cover call-state events, the screenshot path, store, social
 * and mail links, image sharing through a content URI, notifications on AlarmManager, vibration,
 * the app label and music detection.
 */
package com.vector.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.os.Vibrator;
import android.telephony.TelephonyManager;

import com.vector.ShadowVectorNative;
import com.vector.VectorActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.vector", shadows = ShadowVectorNative.class)
public class BasePlatformTest
{
	/**
	 * The store package; installStore gives it a launcher activity so that store-aware helpers can
	 * pin intents to it.
	 */
	private static final String STORE = "com.android.vending";
	private static final String PLAY_LINK = "https://play.google.com/store/apps/details?id=com.vector";
	/**
	 * The single URI expected for every shared image, since assets and plain paths both end up as
	 * share.png in the share folder.
	 */
	private static final Uri SHARED_IMAGE = Uri.parse("content://com.vector.provider/share/share.png");
	
	private Application app;
	private ActivityController<VectorActivity> controller;
	private VectorActivity activity;
	
	@Before
	public void startTheGame()
	{
		// The recorded events are static and would otherwise carry over from earlier tests.
		ShadowVectorNative.events.clear();
		// Robolectric gives each test new external storage, while BasePlatform keeps the folder it
		// first saw: point the device back at that folder, as a device's storage stays put.
		ShadowEnvironment.setExternalStorageDirectory(new File(BasePlatform.getCutScreenPath()).getParentFile().getParentFile().toPath());
		app = RuntimeEnvironment.getApplication();
		// setup runs the activity to resume, so call registration and the silent sign-in are done
		// before each test body.
		controller = Robolectric.buildActivity(VectorActivity.class).setup();
		activity = controller.get();
	}
	
	private void installActivity(String packageName, String name, IntentFilter filter) throws Exception
	{
		ShadowPackageManager packages = shadowOf(app.getPackageManager());
		ComponentName component = new ComponentName(packageName, name);
		// Adding only if absent lets a test install the same component twice, each time with
		// another filter.
		packages.addActivityIfNotPresent(component);
		// Without a filter the activity would not resolve any intent, so helpers would treat the
		// app as missing.
		packages.addIntentFilterForActivity(component, filter);
	}
	
	private void installStore() throws Exception
	{
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		installActivity(STORE, STORE + ".AssetBrowserActivity", launcher);
	}
	
	private Intent started()
	{
		// Each call pops the next started intent, so calls consume launches in order and return
		// null once none is left.
		return shadowOf(activity).getNextStartedActivity();
	}
	
	/** The intent inside the chooser that was started last. */
	private Intent chosen()
	{
		// Intent.createChooser keeps the target intent in EXTRA_INTENT.
		return started().getParcelableExtra(Intent.EXTRA_INTENT);
	}
	
	@Test
	public void callStatesReachTheGameUntilUnregistered()
	{
		ShadowTelephonyManager phone = shadowOf(app.getSystemService(TelephonyManager.class));
		phone.setCallState(TelephonyManager.CALL_STATE_RINGING, "5550100");
		phone.setCallState(TelephonyManager.CALL_STATE_OFFHOOK, "5550100");
		phone.setCallState(TelephonyManager.CALL_STATE_IDLE, "5550100");
		// Destroy unregisters the listener, so the ringing after it must add no event.
		controller.destroy();
		phone.setCallState(TelephonyManager.CALL_STATE_RINGING, "5550100");
		// Events are posted to the main looper, so idling delivers them before the check.
		shadowOf(Looper.getMainLooper()).idle();
		// The first event is the one the start itself produces, as in VectorActivityTest; the
		// three state changes follow in order.
		assertEquals("[125 disconnected, 125 incoming, 125 connected, 125 disconnected]", ShadowVectorNative.events.toString());
	}
	
	@Test
	public void cutScreenPathRemovesTheStaleImage() throws Exception
	{
		File image = new File(BasePlatform.getCutScreenPath());
		assertEquals("share.png", image.getName());
		assertEquals("share", image.getParentFile().getName());
		// The file must really exist first, so that its absence afterwards shows the path call
		// deleted it while keeping the folder.
		assertTrue(image.createNewFile());
		BasePlatform.getCutScreenPath();
		assertFalse(image.exists());
		assertTrue(image.getParentFile().isDirectory());
	}
	
	@Test
	public void ratePinsOnlyStoreLinksToAnInstalledStore() throws Exception
	{
		BasePlatform.rate(activity, PLAY_LINK);
		// With no store installed, the link is left unpinned so the system picks a handler.
		assertNull(started().getComponent());
		installStore();
		// A link that isn't a store link is never pinned, even with the store present.
		BasePlatform.rate(activity, "https://example.com/rate");
		Intent other = started();
		assertEquals("https://example.com/rate", other.getDataString());
		assertNull(other.getComponent());
		BasePlatform.rate(activity, PLAY_LINK);
		Intent store = started();
		assertEquals(PLAY_LINK, store.getDataString());
		// A store link with the store installed is pinned to the store package.
		assertEquals(STORE, store.getComponent().getPackageName());
	}
	
	@Test
	public void moreGameOpensTheStudioPage() throws Exception
	{
		// moreGame follows rate: unpinned without the store and pinned to it once the store is
		// installed.
		BasePlatform.moreGame(activity);
		assertNull(started().getComponent());
		installStore();
		BasePlatform.moreGame(activity);
		Intent store = started();
		assertEquals("https://play.google.com/store/apps/developer?id=ExampleStudio", store.getDataString());
		assertEquals(STORE, store.getComponent().getPackageName());
	}
	
	@Test
	public void otherGameUsesTheMarketSchemeOnlyWithTheStore() throws Exception
	{
		BasePlatform.otherGame(activity, "com.example.other");
		// Without the store the web details page is used; with the store present, the market
		// scheme is sent straight to it.
		assertEquals("https://play.google.com/store/apps/details?id=com.example.other", started().getDataString());
		installStore();
		BasePlatform.otherGame(activity, "com.example.other");
		Intent store = started();
		assertEquals("market://details?id=com.example.other", store.getDataString());
		assertEquals(STORE, store.getComponent().getPackageName());
	}
	
	@Test
	public void storeAndFacebookAreEnabledWhenInstalled() throws Exception
	{
		// Both checks turn only on whether the packages are installed; Facebook needs just a main
		// activity, not a launcher category.
		assertFalse(BasePlatform.isGooglePlayEnable(app));
		assertFalse(BasePlatform.isFacebookEnable(app));
		installStore();
		installActivity("com.facebook.katana", "com.facebook.katana.LoginActivity", new IntentFilter(Intent.ACTION_MAIN));
		assertTrue(BasePlatform.isGooglePlayEnable(app));
		assertTrue(BasePlatform.isFacebookEnable(app));
	}
	
	// Assets are copied to share.png; images go out through the FileProvider.
	@Test
	public void shareSendsImagesAsContentUris() throws Exception
	{
		// The asset is copied to share.png and sent as a content URI, with read permission granted
		// to the receiver.
		BasePlatform.share(activity, "Play with me", "assets/picture.png");
		Intent chooser = started();
		assertEquals("Share Funny Game via", chooser.getStringExtra(Intent.EXTRA_TITLE));
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/*", send.getType());
		assertEquals("Play with me", send.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals(SHARED_IMAGE, send.getParcelableExtra(Intent.EXTRA_STREAM));
		assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		String path = BasePlatform.getCutScreenPath();
		
		// An empty file at the screenshot path is enough for it to be shared as an image.
		new FileOutputStream(path).close();
		BasePlatform.share(activity, "Play with me", path);
		assertEquals(SHARED_IMAGE, chosen().getParcelableExtra(Intent.EXTRA_STREAM));
	}
	
	// With no image, or one that cannot be read, only the text goes out.
	@Test
	public void shareFallsBackToText() throws Exception
	{
		// A missing asset and an empty path both fall back to a plain text send.
		BasePlatform.share(activity, "Play with me", "assets/missing.png");
		BasePlatform.share(activity, "Play with me", "");
		// chosen pops one chooser per pass, so the loop checks both shares in order.
		for (int i = 0; i < 2; i++)
		{
			Intent send = chosen();
			assertEquals("text/plain", send.getType());
			assertNull(send.getParcelableExtra(Intent.EXTRA_STREAM));
			assertEquals("Play with me", send.getStringExtra(Intent.EXTRA_TEXT));
		}
	}
	
	@Test
	public void twFollowUsesTheTwitterAppWhenItResolves() throws Exception
	{
		BasePlatform.twFollow(activity, "https://twitter.com/example");
		// With no app able to view the link, it opens unpinned.
		assertNull(started().getComponent());
		IntentFilter view = new IntentFilter(Intent.ACTION_VIEW);
		view.addDataScheme("https");
		installActivity("com.twitter.android", "com.twitter.android.UrlInterpreterActivity", view);
		BasePlatform.twFollow(activity, "https://twitter.com/example");
		Intent follow = started();
		assertEquals("https://twitter.com/example", follow.getDataString());
		// Once the app resolves the view, the link is pinned to that activity by class name.
		assertEquals("com.twitter.android.UrlInterpreterActivity", follow.getComponent().getClassName());
	}
	
	@Test
	public void twShareSendsTextAndLinkToTheAppElseToTheWeb() throws Exception
	{
		BasePlatform.twShare(activity, "Beat me", "");
		// With no app for text sends, the web intent is used, with the text and the store link
		// encoded as query parameters, so a space becomes +.
		assertEquals("https://twitter.com/intent/tweet?text=Beat+me&url=https%3A%2F%2Fplay.google.com%2Fstore%2Fapps%2Fdetails%3Fid%3Dcom.vector",
				started().getDataString());
		IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
		send.addDataType("text/plain");
		installActivity("com.twitter.android", "com.twitter.composer.ComposerActivity", send);
		BasePlatform.twShare(activity, "Beat me", "");
		Intent tweet = started();
		// The app gets the text and the store link joined by a space.
		assertEquals("Beat me " + PLAY_LINK, tweet.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals("com.twitter.composer.ComposerActivity", tweet.getComponent().getClassName());
		
		// An asset image and a plain path both go out as the FileProvider's content URI.
		send.addDataType("image/jpeg");
		BasePlatform.twShare(activity, "Beat me", "assets/picture.png");
		Intent image = started();
		assertEquals(SHARED_IMAGE, image.getParcelableExtra(Intent.EXTRA_STREAM));
		assertTrue((image.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		BasePlatform.twShare(activity, "Beat me", BasePlatform.getCutScreenPath());
		assertEquals(SHARED_IMAGE, started().getParcelableExtra(Intent.EXTRA_STREAM));
	}
	
	@Test
	public void fbLikeOpensThePage()
	{
		BasePlatform.fbLike(activity, "https://facebook.com/example");
		Intent page = started();
		assertEquals("https://facebook.com/example", page.getDataString());
		assertEquals(Intent.ACTION_VIEW, page.getAction());
	}
	
	@Test
	public void fbShareOffersOnlyFacebook() throws Exception
	{
		IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
		send.addDataType("image/jpeg");
		installActivity("com.example.gallery", "com.example.gallery.SendActivity", send);
		BasePlatform.fbShare(activity, "Beat me", BasePlatform.getCutScreenPath());
		// With only another app able to take the image, nothing starts, because fbShare targets
		// Facebook alone.
		assertNull(started());
		
		installActivity("com.facebook.katana", "com.facebook.composer.shareintent.ImplicitShareIntentHandler", send);
		BasePlatform.fbShare(activity, "Beat me", BasePlatform.getCutScreenPath());
		Intent chooser = started();
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		// Once Facebook's handler resolves, the chooser wraps an intent pinned to its package.
		assertEquals("com.facebook.katana", share.getComponent().getPackageName());
		assertEquals("Beat me", share.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals(SHARED_IMAGE, share.getParcelableExtra(Intent.EXTRA_STREAM));
		assertTrue((share.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		// No initial intents are added, so the chooser offers only the Facebook target.
		assertEquals(0, chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS).length);
	}
	
	@Test
	public void vibrateRunsTheVibrator()
	{
		BasePlatform.Vibrate(app, 300);
		// The duration is in milliseconds and is read back from the shadow vibrator.
		assertEquals(300, shadowOf(app.getSystemService(Vibrator.class)).getMilliseconds());
	}
	
	@Test
	public void applicationNameIsTheLabel()
	{
		assertEquals("Vector Game", BasePlatform.getApplicationName(app));
	}
	
	// One alarm a key, replaced on rescheduling, cancelled on removal; firing it notifies.
	@Test
	public void notificationsAreScheduledPerKeyAndShown() throws Exception
	{
		AlarmManager alarms = app.getSystemService(AlarmManager.class);
		long before = System.currentTimeMillis();
		BasePlatform.scheduleNewNotification(app, "daily", "Come back", 60, 0);
		BasePlatform.scheduleNewNotification(app, "daily", "Come back now", 3600, 0);
		BasePlatform.scheduleNewNotification(app, "weekly", "A week", 7200, 0);
		// Rescheduling daily replaces its alarm, and removing weekly cancels its own, so one alarm
		// is left.
		BasePlatform.removeSingleNotification(app, "weekly");
		List<ScheduledAlarm> scheduled = shadowOf(alarms).getScheduledAlarms();
		assertEquals(1, scheduled.size());
		ScheduledAlarm daily = scheduled.get(0);
		assertEquals(AlarmManager.RTC_WAKEUP, daily.getType());
		// The delay is in seconds: 3600 gives a trigger 3,600,000 ms after the call, bounded by
		// the clock before scheduling and at the check.
		assertTrue(daily.getTriggerAtMs() >= before + 3600000 && daily.getTriggerAtMs() <= System.currentTimeMillis() + 3600000);
		
		// Firing the PendingIntent broadcasts to NotificationReceiver; idling delivers it, and the
		// text shown is the replacing content.
		daily.operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		List<Notification> shown = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
		assertEquals(1, shown.size());
		assertEquals("Come back now", shown.get(0).extras.getString(Notification.EXTRA_TEXT));
		assertEquals("Vector Game", shown.get(0).extras.getString(Notification.EXTRA_TITLE));
	}
	
	@Test
	public void mailSubjectHoldsVersionModelAndRelease()
	{
		// The subject joins the app's version name, the device model and the OS release with
		// commas.
		assertEquals("1.0," + Build.MODEL + "," + Build.VERSION.RELEASE, BasePlatform.getMailSubject(activity));
	}
	
	@Test
	public void mailUsWritesToTheAddress()
	{
		BasePlatform.mailUS(activity, "support@example.com", "Help", "It broke");
		Intent mail = started();
		// ACTION_SENDTO with a mailto URI limits handlers to mail apps, while subject and body
		// travel as extras.
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:support@example.com", mail.getDataString());
		assertEquals("Help", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("It broke", mail.getStringExtra(Intent.EXTRA_TEXT));
	}
	
	@Test
	public void otherMusicFollowsTheAudioManager()
	{
		assertFalse(BasePlatform.isOtherMusic(app));
		shadowOf(app.getSystemService(AudioManager.class)).setIsMusicActive(true);
		// isOtherMusic follows AudioManager's music-active flag.
		assertTrue(BasePlatform.isOtherMusic(app));
	}
}
