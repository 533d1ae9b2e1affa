/*
 * Static helpers that connect the game to Android: store pages, sharing to chooser, Twitter and
 * Facebook targets, local notifications through AlarmManager, support mail, vibration, audio and
 * phone-call state. Events are passed to the game through VectorNative.invokeGameInMainLooper with
 * numeric codes. Several share paths use one scratch image, share.png under sdcardSharePath: asset
 * images are copied there first. From Android N they are handed out through the app's FileProvider
 * as content URIs. The phone listener is a single static object that registerPhoneCall and
 * unregisterPhoneCall attach to and detach from the TelephonyManager.
 */
package com.vector.plugin;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Parcelable;
import android.os.Vibrator;
import android.support.v4.content.FileProvider;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.vector.VectorNative;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class BasePlatform {
	/**
	 * Fixed at class load as the external storage root plus "/share/"; getCutScreenPath,
	 * shareInternal and twShare all write share.png here.
	 */
	private static String sdcardSharePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/share/";
	/**
	 * Maps the three call states to event 125 with "incoming", "connected" or "disconnected";
	 * other states send nothing.
	 */
	static PhoneStateListener phonecallListener = new PhoneStateListener()
	{
		@Override
		public void onCallStateChanged(int state, String incomingNumber)
		{
			switch(state){
			case TelephonyManager.CALL_STATE_RINGING:
				VectorNative.invokeGameInMainLooper(125, "incoming");
				break;
			case TelephonyManager.CALL_STATE_OFFHOOK:
				VectorNative.invokeGameInMainLooper(125, "connected");
				break;
			case TelephonyManager.CALL_STATE_IDLE:
				VectorNative.invokeGameInMainLooper(125, "disconnected");
				break;
			}
			super.onCallStateChanged(state, incomingNumber);
		}
	};
	
	/**
	 * Deletes any old share.png and makes sure the folder exists, so the caller can write a fresh
	 * screenshot to the returned path.
	 */
	public static String getCutScreenPath(){
		File file = new File(sdcardSharePath ,"share.png");
		if (file.exists())
		{
			file.delete();
		}
		new File(sdcardSharePath).mkdirs();
		
		return sdcardSharePath + "share.png";
	}
	
	/**
	 * Store links open in the Play Store app when it is installed; any other URL, or a device
	 * without the store, goes to whatever handles ACTION_VIEW. Any failure is printed and the call
	 * returns quietly.
	 */
	public static void rate(Activity act,String url)
	{
		try 
		{
			Uri uri = Uri.parse(url);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			// The store's launch component is copied onto the intent so the link opens inside the
			// store app instead of a browser chooser.
			if(url.contains("play.google.com") && isGooglePlayEnable(act))
				intent.setComponent(act.getPackageManager().getLaunchIntentForPackage("com.android.vending").getComponent());
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			act.startActivity(intent);
		}catch (Exception e) {  
			e.printStackTrace();  
		}
	}
	
	/**
	 * Opens a fixed developer page, in the store app when it is present.
	 */
	public static void moreGame(Activity act)
	{
		try 
		{
			Uri uri = Uri.parse("https://play.google.com/store/apps/developer?id=ExampleStudio");
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			if(isGooglePlayEnable(act))
				intent.setComponent(act.getPackageManager().getLaunchIntentForPackage("com.android.vending").getComponent());
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			act.startActivity(intent);
		}catch (Exception e) {  
			e.printStackTrace();  
		}
	}
	
	public static void otherGame(Activity act,String googleId)
	{
		try 
		{
			if(isGooglePlayEnable(act))
			{
				Uri uri = Uri.parse("market://details?id=" + googleId);  
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				intent.setComponent(act.getPackageManager().getLaunchIntentForPackage("com.android.vending").getComponent());
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				act.startActivity(intent);
			}
			else 
			{
				Uri uri = Uri.parse(String.format("https://play.google.com/store/apps/details?id=%s",googleId));
				Intent	intent = new Intent(Intent.ACTION_VIEW, uri);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				act.startActivity(intent);
			}
		}catch (Exception e) {  
			e.printStackTrace();  
		}
	}
	
	/**
	 * Installed means the package manager knows the store package; a missing package is printed
	 * and reported as false.
	 */
	public static boolean isGooglePlayEnable(Context mContext)  
	{  
		PackageInfo packageInfo = null;
		try {  
			packageInfo = mContext.getPackageManager().getPackageInfo("com.android.vending", 0);  
		} catch (PackageManager.NameNotFoundException e) {  
			e.printStackTrace();  
		}  
		return packageInfo!=null;  
	}
	
	/**
	 * Same test as isGooglePlayEnable, for the Facebook app package.
	 */
	public static boolean isFacebookEnable(Context context)
	{
		boolean retval = false;
		
		PackageInfo facebook = null;
		try{
			facebook = context.getPackageManager().getPackageInfo("com.facebook.katana", 0);
		}catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();  
		}
		
		if(facebook!=null)
		{
			retval = true;
		}
		
		return retval;
	}
	
	public static void share(Activity activity, final String content, final String imagePath) {
		shareInternal(activity, content, imagePath);
	}
	
    /**
     * Builds one ACTION_SEND for the system chooser. An image path starting with "assets" is first
     * copied out of the APK to share.png. If any image step throws, uri stays null and the share
     * falls back to plain text.
     */
    private static void shareInternal(final Context context, final String body, final String imagePath) {
        final Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        Uri uri = null;
        if (!TextUtils.isEmpty(imagePath)) {
            try {
            	File fileTmp = null;
            	String pathTmp = "";
            	String uriString;
            	if(imagePath.startsWith("assets"))
            	{
                    fileTmp = new File(sdcardSharePath ,"share.png");
                    pathTmp = sdcardSharePath + "share.png";
                    if (fileTmp.exists())
                    {
                    	fileTmp.delete();
                    }
                    new File(sdcardSharePath).mkdirs();
            		// substring(7) drops the "assets/" prefix, so "assets/img/a.png" opens
            		// "img/a.png" inside the APK.
            		try (InputStream in = context.getAssets().open(imagePath.substring(7, imagePath.length()));
                         OutputStream out = new FileOutputStream(fileTmp)) {
                        // Copies in 1024-byte chunks until read returns -1; try-with-resources
                        // closes both streams even when the copy fails.
                        byte buf[] = new byte[1024];
                        int len;
                        //Copy it
                        while((len = in.read(buf))!=-1)
                            out.write(buf, 0, len);
                        out.flush();
                    }
                    uriString = "file://" + sdcardSharePath + "share.png";
            	}
            	else
            	{
                    uriString = "file://" + imagePath;
                    pathTmp = imagePath;
            	}
            	// Android N and later need a content URI instead of a file URI
            	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            	{
            		// The authority is the package name plus ".provider", which must match the
            		// FileProvider declared in the manifest.
            		uri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", new File(pathTmp));
            		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            	}
            	else
            	{
            		uri = Uri.parse(uriString);
            	}
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (uri != null) {
            intent.setType("image/*");
            intent.putExtra(Intent.EXTRA_STREAM, uri);
        } else {
            intent.setType("text/plain");
        }
        // A null body leaves EXTRA_TEXT unset, so an image-only share is possible.
        if (body != null) {
            intent.putExtra(Intent.EXTRA_TEXT, body);
        }
        try{
            context.startActivity(Intent.createChooser(intent, "Share Funny Game via"));
        }catch(Exception e){
        	e.printStackTrace();
        }
    }
    
    /**
     * Resolves every handler of the link and points the intent at a Twitter activity if one
     * exists. The loop does not stop, so the last match wins; with none, the plain VIEW intent
     * goes to the default handler.
     */
    public static void twFollow(Context context,String link){
        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(intent, PackageManager.GET_RESOLVED_FILTER);
        for (ResolveInfo resInfo : list) {
            if(resInfo.activityInfo.packageName.startsWith("com.twitter.android")){
            	intent.setClassName(resInfo.activityInfo.packageName, resInfo.activityInfo.name);
            }
        }
        context.startActivity(intent);
    }
    
    /**
     * The optional image is prepared the same way as in shareInternal, and the link comes from the
     * app meta-data key VN_ShareLink. If the Twitter app cannot take the share, a web tweet page
     * is opened instead.
     */
    public static void twShare(final Context context, final String body, final String imagePath)
    {
        Uri uri = null;
        if (!TextUtils.isEmpty(imagePath)) {
            try {
            	if(imagePath.startsWith("assets"))
            	{
                    final File file = new File(sdcardSharePath ,"share.png");
                    if (file.exists())
                    {
                    	file.delete();
                    }
                    new File(sdcardSharePath).mkdirs();
                    
                    try (InputStream in = context.getAssets().open(imagePath.substring(7, imagePath.length()));
                         OutputStream out = new FileOutputStream(file)) {
                        byte buf[] = new byte[1024];
                        int len;
                        //Copy it
                        while((len = in.read(buf))!=-1)
                            out.write(buf, 0, len);
                        out.flush();
                    }
                    uri = shareUri(context, file);
            	}
            	else
            	{
            		uri = shareUri(context, new File(imagePath));
            	}
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    	
        try {
			// If the link cannot be built as a URL, the exception is printed and no activity
			// starts.
			URL urlParam = new URL(Utility.readAppMetaValue(context, "VN_ShareLink"));
			Intent intent = createTwitterIntent(context, body, uri, urlParam);
			if (intent == null) {
	            // Couldn't create twitter intent, so fallback to web.
				intent = createWebIntent(body, uri, urlParam);
			}      
			
	        context.startActivity(intent);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
        
    }
    
    // Android N and later need a content URI of the app's FileProvider instead of a file URI.
    private static Uri shareUri(Context context, File file) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            return FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", file);
        return Uri.fromFile(file);
    }
    
    private static Intent createTwitterIntent(Context context, String message, Uri uri, URL url) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        StringBuilder builder = new StringBuilder();
        
        if (!TextUtils.isEmpty(message)) {
            builder.append(message);
        }
        if (url != null) {
            if (builder.length() > 0) {
                builder.append(" ");
            }
            builder.append(url.toString());
        }
        intent.putExtra(Intent.EXTRA_TEXT, builder.toString());
       
        intent.setType("text/plain");
        // With an image the type switches to image/jpeg before the query, so only activities that
        // accept images are matched.
        if (uri != null) {
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setType("image/jpeg");
        }

        PackageManager manager = context.getPackageManager();
        List<ResolveInfo> list = manager.queryIntentActivities(intent, PackageManager.GET_RESOLVED_FILTER);
        for (ResolveInfo resInfo : list) {
            if(resInfo.activityInfo.packageName.startsWith("com.twitter.android")){
            	intent.setClassName(resInfo.activityInfo.packageName, resInfo.activityInfo.name);
                return intent;
            }
        }
        return null;
    }
    
    /**
     * Opens the page with the default VIEW handler in a new task.
     */
    public static void fbLike(Activity act,String url)
    {
		final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        act.startActivity(intent);
    }
    
    /**
     * Restricts the image share to activities whose package or class name contains "facebook".
     */
    public static void fbShare(Context context,String body,String imagePath)
    {
    	internalShareTarget(context, "facebook", imagePath, body); 
    }
    
    
    /**
     * Vibrates for ms milliseconds.
     */
    public static void Vibrate(Context context,long ms)
    {
    	Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(ms);
    }
    
    /**
     * Collects every image/jpeg sender whose lowercased package or activity name contains
     * packageName. The first becomes the chooser's main intent and the rest become initial extra
     * choices. With no match nothing is shown, and any exception is dropped silently.
     */
    private static void internalShareTarget(Context context,String packageName,String path,String extraText)
    {
    	boolean isFound=false;
    	try{
            List<Intent> targetShareIntents=new ArrayList<Intent>();
            Intent share = new Intent(android.content.Intent.ACTION_SEND);
            share.setType("image/jpeg");
            List<ResolveInfo> resInfos = context.getPackageManager().queryIntentActivities(share, PackageManager.GET_RESOLVED_FILTER);
            if(!resInfos.isEmpty()){
                for(ResolveInfo resInfo : resInfos)
                {
                    Intent targetedShare = new Intent(android.content.Intent.ACTION_SEND);
                    targetedShare.setType("image/jpeg");
                    if(resInfo.activityInfo.packageName.toLowerCase().contains(packageName) || resInfo.activityInfo.name.toLowerCase().contains(packageName) )
                    {
                    	targetedShare.setClassName(resInfo.activityInfo.packageName, resInfo.activityInfo.name);
                    	targetedShare.putExtra(Intent.EXTRA_SUBJECT, extraText);
                        targetedShare.putExtra(Intent.EXTRA_TEXT, extraText);
                        // path is used as given, with no asset copy, so it must name a real file
                        // for the stream to be readable.
                        targetedShare.putExtra(Intent.EXTRA_STREAM, shareUri(context, new File(path)) );
                        targetedShare.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        targetShareIntents.add(targetedShare);
                    	isFound=true;
                    }

                }
                if(isFound)
                {
                    Intent chooserIntent = Intent.createChooser(targetShareIntents.remove(0), "Select app to Share");
                    chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetShareIntents.toArray(new Parcelable[]{}));
                    context.startActivity(chooserIntent);
                }
            }
    	}catch(Exception e)
    	{
    	}
        
    }

    
    private static Intent createWebIntent(String message, Uri uri, URL url) {
        String urlString = url != null ? url.toString() : "";
        String tweetUrl = String.format("https://twitter.com/intent/tweet?text=%s&url=%s", urlEncode(message), urlEncode(urlString));
        
        return new Intent(Intent.ACTION_VIEW, Uri.parse(tweetUrl));
    }
    
    /**
     * Null becomes "", so a missing message still yields a valid query parameter.
     */
    private static String urlEncode(String value) {
        if (value == null) return "";
        try {
            return URLEncoder.encode(value, "UTF8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }
	
    /**
     * Returns the label shown for this app in the launcher.
     */
    public static String getApplicationName(Context context) 
    {  
        PackageManager pm = null;  
        ApplicationInfo info = null;  
        try 
        {  
            pm = context.getPackageManager();  
            info = pm.getApplicationInfo(
            		context.getPackageName(), 0);  
        }
        catch (PackageManager.NameNotFoundException e) {}  
        return (String) pm.getApplicationLabel(info);  
    }
    
    /**
     * Cancels any alarm for the same key first, then sets a wake-up alarm delta seconds from now,
     * so delta 3600 fires one hour later. The receiver gets the key and message as extras.
     */
    public static void scheduleNewNotification(Context context, String key,String message,int delta,int i )
	{
		
		removeSingleNotification(context, key);
		Intent intent = new Intent(context, NotificationReceiver.class);
        intent.setClass(context, NotificationReceiver.class);
        // The key as data makes each key's PendingIntent distinct, since extras don't count when
        // intents are matched. That lets all keys share request code 0 without replacing one
        // another.
        intent.setData(Uri.parse(key));
        intent.putExtra("key", key);
        intent.putExtra("content", message);
        PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.SECOND, delta);
        AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarm.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), sender);
        System.out.println("_invokeNative,notifica : send");
	}
	
    /**
     * Rebuilds an intent with the same receiver and data as the scheduled one, so cancel finds
     * that key's alarm.
     */
    public static void removeSingleNotification(Context context, String key)
	{
		Intent intent = new Intent(context, NotificationReceiver.class);
        intent.setClass(context, NotificationReceiver.class);
        intent.setData(Uri.parse(key));
        PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarm.cancel(sender);
        System.out.println("_invokeNative,notifica : cancel");
	}
    
    /**
     * Returns "versionName,model,release". If the version can't be read, it starts with an empty
     * field.
     */
    public static String getMailSubject(Activity activity)
    {
        String version, model, sdk;
        version = model = sdk = "";
        try {
            version = activity.getApplicationContext().getPackageManager().getPackageInfo(activity.getApplicationContext().getPackageName(), 0).versionName;
        } catch (Exception e) {
        }
        model = Build.MODEL;
        sdk = Build.VERSION.RELEASE;
        return version + "," + model + "," + sdk;
    }
    
    /**
     * ACTION_SENDTO with a mailto: URI lets only mail apps handle the message.
     */
    public static void mailUS(Activity activity, String to, String subject, String text)
    {
    	Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("mailto:" + to));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        activity.startActivity(intent);
    }
    
    /**
     * Starts delivering call-state changes to phonecallListener; unregisterPhoneCall detaches the
     * same object.
     */
    public static void registerPhoneCall(Context context)
	{
		TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		telephonyManager.listen(phonecallListener,PhoneStateListener.LISTEN_CALL_STATE);
	}
	
	public static void unregisterPhoneCall(Context context)
	{
		TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		telephonyManager.listen(phonecallListener,PhoneStateListener.LISTEN_NONE);
	}
	
	/**
	 * True when any app is currently playing audio through the music stream.
	 */
	public static boolean isOtherMusic(Context context)
	{
		AudioManager am = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		return am.isMusicActive();
	}
}
