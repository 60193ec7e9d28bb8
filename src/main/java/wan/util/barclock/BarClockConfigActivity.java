/*
 * Settings screen for the bar clock. It builds the preference list from XML, fills list summaries
 * from string arrays, and reacts to changes by starting or stopping BarClockService, recreating
 * the activity for a theme or language change, or running a network time sync. Each launch bumps a
 * stored run counter in onCreate, and onResume uses that counter to decide when to show the rating
 * and battery-optimization prompts; store launches and dialog choices also write to the same
 * counter. A sync is handed to NtpQueryThread, whose reply comes back through a Handler that
 * stores the rounded clock offset in preferences and in BarClockService.syncOffsetMillis. prefs is
 * assigned at the start of onCreate and is read or written by almost every other method, so they
 * rely on onCreate having run first.
 */
package wan.util.barclock;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.widget.Toast;

import java.util.Calendar;
import java.util.Date;

//////////////////////////////////////////////////
//// Class name : BarClockConfigActivity
//////////////////////////////////////////////////

@SuppressWarnings("deprecation")
public class BarClockConfigActivity extends PreferenceActivity implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener
{
	/**
	 * Static so the sync Handler can reach these checkboxes; clockOnPref is brought in line with
	 * the stored flag in onResume, and syncOnPref shows each sync result as its summary.
	 */
	static	CheckBoxPreference	clockOnPref;
	static	CheckBoxPreference	syncOnPref;

	/**
	 * Default shared preferences, assigned first thing in onCreate; besides the preference keys it
	 * holds RUN, NTP, RATING_DONE and the stored sync offset.
	 */
	SharedPreferences			prefs;
	CheckBoxPreference			autoSyncPref;
	CheckBoxPreference			textColorChangePref;
	CheckBoxPreference			backColorChangePref;
	CheckBoxPreference			shakeOnPref;
	CheckBoxPreference			switchOnPref;
	
	Preference					emailPref;
	Preference					sharePref;
	Preference					ratePref;
	Preference					otherPref;
	Preference					batteryOptPref;
	
	String[]					languageOptions;
	ListPreference				textColorPref;
	ListPreference				backColorPref;
	ListPreference				shakeLevelPref;
	ListPreference				themePref;
	ListPreference				languagePref;
	ListPreference				syncIntervalPref;
	
	/**
	 * Label arrays indexed by the parsed string value of the matching ListPreference, e.g. a
	 * stored value "2" shows element 2 as the summary.
	 */
	String[]					textColorOptions;
	String[]					backColorOptions;
	String[]					shakeOptions;
	String[]					themeOptions;
	String[]					syncIntervalOptions;
	
	/**
	 * Set to this in onCreate and used as the Context for the store and battery dialogs, so it
	 * points at the most recently created instance.
	 */
	public  static Context	activityContext;
	/**
	 * Kept so onDestroy can call destroyAd on it.
	 */
	private static WanAds	ads;
	
	static	int					rateCheckInterval = 10;	// Check how often to show the rating dialog
	static	int					rateSkipStep = 5;		// Run count step back when the network is not connected
	static	int					ratePenalty  = 5;		// Run count step back when the rating dialog is cancelled
	
	/**
	 * On Android 6.0 and up the battery-optimization dialog is offered when runCount is a multiple
	 * of this, e.g. on runs 7, 14 and 21.
	 */
	static int 				batteryCheckInterval = 7;
	
	/**
	 * Cycles from 0 to ntpMaxRetries-1 on each failed sync, is persisted under NTP, and is handed
	 * to NtpQueryThread on the next attempt.
	 */
	int						ntpFailCount = 0;
	int						ntpMaxRetries = 7;
	/**
	 * Loaded and bumped by incrementRunCount; onResume tests it against rateCheckInterval and
	 * batteryCheckInterval.
	 */
	int						runCount = 1;
	/**
	 * incrementRunCount wraps the count modulo this value, so a stored 16777214 becomes 0 on the
	 * next run.
	 */
	int						runLimit = 0x0FFFFFF;
	
	static BarClockProgressFloat adjustSecondPref;
	/**
	 * Time of the last lone Back press; it stays 0 until the first press.
	 */
	private long lastBackPressTime = 0;
	
	/**
	 * Cleared at the start of each sync and set only when the Handler receives a successful reply.
	 */
	Date serverTime = null;
	
	//////////////////////////////////////////////////
	//// sendEmail
	//////////////////////////////////////////////////
	
	private void sendEmail()
	{
		// Opens a mail chooser whose body ends in a diagnostic block listing the package, app
		// version, Android release, device model and screen size.
		Uri   uri = Uri.fromParts("mailto", "support@mail.example", null);
		Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
		
		String subject = getResources().getString(R.string.str_config_etc_email_subject);
		String message = getResources().getString(R.string.str_config_etc_email_message);
		String title = getResources().getString( R.string.str_config_etc_email );
				
		String packageName = "";
		String appVersion = "";
		String androidVersion = "";
		String device = "";
		String screenSize = "";

		// Screen size is reported as height x width in pixels of the default display.
		int width  = getWindowManager().getDefaultDisplay().getWidth();
		int height = getWindowManager().getDefaultDisplay().getHeight();
		screenSize = "Screen Size : " + height + " x " + width + "\n";
		
		// If the package lookup fails, the package and version lines stay empty and the mail is
		// still built from the remaining lines.
		try
		{
			PackageManager pm = getPackageManager();
			PackageInfo info;
			
			info = pm.getPackageInfo(getPackageName(), 0);
			packageName = "Package : " + info.packageName + "\n";
			appVersion = "App Version : " + info.versionName + "\n";
		} 
		catch (PackageManager.NameNotFoundException e)
		{
		}
		
		androidVersion = "Android Version : " + android.os.Build.VERSION.RELEASE + "\n";
		device = "Device : " + android.os.Build.MODEL + "\n";

		// Add content to be sent to the text body.
		message = "\n" + "************************" + "\n" 
						+ message 
						+ packageName 
						+ appVersion 
						+ androidVersion 
						+ device 
						+ screenSize 
						+ "************************" + "\n";
		
		intent.putExtra(Intent.EXTRA_SUBJECT, subject );
		intent.putExtra(Intent.EXTRA_TEXT, message);
		
		// Execute e-mail.
		try
		{
			// Any exception from starting the chooser is ignored and the user sees no message.
			startActivity(Intent.createChooser(intent, title));
		}
		catch(Exception e)
		{
		}
	}
	
	//////////////////////////////////////////////////
	//// isNetworkConnected
	//////////////////////////////////////////////////
	
	public static final boolean isNetworkConnected(Context ctx)
	{
		// Returns true when either the mobile or the Wi-Fi network reports connected. A missing
		// ConnectivityManager, a null NetworkInfo for both types, or any exception gives false,
		// and other network types are not consulted.
		try
		{
			boolean connected = false;
			ConnectivityManager cm = (ConnectivityManager)ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		   
			if (cm != null)
			{	
				NetworkInfo mobileInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
				NetworkInfo wifiInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				if ((mobileInfo != null && mobileInfo.isConnected()) || (wifiInfo != null && wifiInfo.isConnected()))
					connected = true;
			}
		
			return connected;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	//////////////////////////////////////////////////
	//// shareApp
	//////////////////////////////////////////////////
	
	private void shareApp()
	{
		// Shares a plain-text message made of the bracketed app name, a store URL and the share
		// text. BarClockService.screenOnFlag picks which of two store URL resources is inserted.
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
					
		String url = "";
		String appName = getResources().getString(R.string.str_app_name);
		String subject = getResources().getString(R.string.str_config_etc_share_subject);
		String message = getResources().getString(R.string.str_config_etc_share_message);
		String title = getResources().getString(R.string.str_config_etc_share);
		

		if (BarClockService.screenOnFlag)
		{
			url = getResources().getString(R.string.str_config_etc_tstore_url) + '\n';
		}
		else
		{
			url = getResources().getString(R.string.str_config_etc_google_url) + '\n';
		}
		
		subject = "[" + appName + "] " + subject; 
		message = "[" + appName + "]\n" + url + message;
		
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, message);

		try
		{
			startActivity(Intent.createChooser(intent, title));
		} 
		catch (Exception e)
		{
		}
	} // end of function
	
	//////////////////////////////////////////////////
	//// showRateDialog
	//////////////////////////////////////////////////

	public void showRateDialog()
	{
		// Three-button rating prompt. Later and Done both call cancel, which fires the cancel
		// listener below, so both of them push runCount back by ratePenalty.
		AlertDialog.Builder builder = new AlertDialog.Builder(BarClockConfigActivity.this);
		
		builder.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{  
				// E.g. runCount 20 becomes 15, so the next multiple of rateCheckInterval is
				// reached only after five more launches; saving it under RUN makes the step back
				// last across launches.
				runCount -= ratePenalty;
				
				// Prevent to ask rating until time of the specified times while cancelling currently.
				SharedPreferences.Editor editor = prefs.edit();
				editor.putInt("RUN", runCount);
				editor.commit();
			}
		});
		
		builder.setTitle(getResources().getString(R.string.str_rate_title));
		builder.setMessage(getResources().getString(R.string.str_rate_msg));
		
		builder.setNegativeButton(getResources().getString(R.string.str_rate_stars), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// Opens this app's store page through openStoreUrl, which tries the fallback URLs
				// in order.
				openStoreUrl( activityContext, 
								R.string.str_config_etc_market_url,
								R.string.str_config_etc_google_url,
								R.string.str_config_etc_tstore_url );
			}
		});

		builder.setPositiveButton(getResources().getString(R.string.str_rate_later), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.cancel();
			}
		});

		builder.setNeutralButton(getResources().getString(R.string.str_rate_done), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// This cancel also runs the cancel listener, so runCount is lowered here as well;
				// it is RATING_DONE that stops later prompts, because onResume checks it.
				dialog.cancel();
				
				// Prevent to ask rating while setting.
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("RATING_DONE", true);
				editor.commit();
			}
		});
		
		builder.show();
	} // end of function
	
	//////////////////////////////////////////////////
	//// incrementRunCount
	//////////////////////////////////////////////////

	public void incrementRunCount(Context ctx)
	{
		// Reads RUN (1 if absent), adds one, wraps the result at runLimit and writes it back with
		// commit, which saves synchronously. Each successful store launch also calls this, adding
		// a step on top of the one from onCreate.
		runCount = prefs.getInt("RUN", 1);
		runCount = (runCount + 1) % runLimit;
		
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt( "RUN", runCount );
		editor.commit();
	}
	
	//////////////////////////////////////////////////
	//// openStoreUrl
	//////////////////////////////////////////////////

	public void openStoreUrl( final Context ctx, final int marketUrlId, final int googleUrlId, final int tstoreUrlId )
	{
		Intent intent;
		String url;

		// When BarClockService.screenOnFlag is set, the user picks between two stores in a dialog;
		// otherwise the market URL is opened directly. Each chain moves to the next URL resource
		// only when startActivity throws, e.g. when no app handles the URL, and every launch that
		// succeeds bumps the run count.
		if (BarClockService.screenOnFlag)
		{
			AlertDialog.Builder alert = new AlertDialog.Builder(ctx);
			alert.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					dialog.cancel();
				}
			});

			alert.setTitle(ctx.getResources().getString(R.string.str_select));

			// Negative button: tries the market URL, then falls back to the web URL.
			alert.setNegativeButton( ctx.getResources().getString(R.string.str_google_play),
				new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						String url = "";
						Intent intent;

						url = getResources().getString(marketUrlId);
						intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						
						// Execute marketURL.
						try
						{
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(intent);
							dialog.cancel();
							
							incrementRunCount( getBaseContext() );
						}
						catch(Exception e1)
						{
							// Execute googleURL If the first go wrong in the market.
							url = getResources().getString(googleUrlId);
							intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

							try
							{
								intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								startActivity(intent);
								dialog.cancel();
								
								incrementRunCount( getBaseContext() );
							}
							catch(Exception e2)
							{
							}
						}
						
						// Dismiss runs even when both launches failed, so the dialog closes either
						// way.
						dialog.dismiss();
					}
				});

			// Positive button: tries the third URL resource first, then the market URL, then the
			// web URL.
			alert.setPositiveButton(ctx.getResources().getString(R.string.str_one_store),
				new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						String url = "";
						Intent intent;
							
						// Execute T store.
						url = getResources().getString(tstoreUrlId);
						intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						
						try
						{
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(intent);
							dialog.cancel();
							
							incrementRunCount( getBaseContext() );
						}
						catch(Exception e1)
						{
							// Execute market URL if the first go wrong in the T store.
							url = getResources().getString(marketUrlId);
							intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
							
							try
							{
								intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								startActivity(intent);
								dialog.cancel();
								
								incrementRunCount( getBaseContext() );
							}
							catch(Exception e2)
							{
								// Execute googleURL if the second go wrong in the market.
								url = getResources().getString(googleUrlId);
								intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

								try
								{
									intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									startActivity(intent);
									dialog.cancel();
									
									incrementRunCount( getBaseContext() );
								}
								catch(Exception e3)
								{
								}
							}
						}
					
						dialog.dismiss();
					}
				});

			alert.show();
		}// end of if
		else
		{
			// No dialog here: the market URL is tried first and the web URL is the fallback.
			url = getResources().getString(marketUrlId);
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

			// Execute marketURL.
			try
			{
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
				
				incrementRunCount( getBaseContext() );
			}
			catch(Exception e1)
			{
				// Execute googleURL If the first go wrong in the market.
				url = getResources().getString(googleUrlId);
				intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

				try 
				{
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
					
					incrementRunCount( getBaseContext() );
				} 
				catch (Exception e2)
				{
				}
			}
		}
	} // end of function
	
	//////////////////////////////////////////////////
	//// syncNetworkTime
	//////////////////////////////////////////////////
	
	public void syncNetworkTime()
	{
		// Starts one NtpQueryThread with a 5000 ms value and the current fail count, and the
		// result comes back as a Message to the Handler below. The Handler is created without a
		// Looper argument, so it is bound to the calling thread's looper; onCreate and
		// onPreferenceChange call this on the UI thread, which lets handleMessage update
		// preferences and show a Toast.
		serverTime = null;
		Handler servertime_handler = new Handler()
		{
			@Override
			public void handleMessage(Message stime_msg)
			{
				// Local time is read when the reply is handled; both the offset and the System
				// line of the summary use this moment.
				Calendar nowTime = Calendar.getInstance();
				long appTime = nowTime.getTimeInMillis();
				Date appDate = nowTime.getTime();
				
				String strBarClockNetwork			= getResources().getString(R.string.str_barclock_network); 
				String strBarClockSystem			= getResources().getString(R.string.str_barclock_system);
				String strBarClockSynchronization	= getResources().getString(R.string.str_barclock_synchronization); 
				String strBarClockConnctionFail		= getResources().getString(R.string.str_barclock_connction_fail); 
				
				// A what of 0 means success with a Date in obj; any other value is treated as a
				// failed query.
				if (stime_msg.what == 0)
				{
					serverTime = (Date) stime_msg.obj;
					
					// Offset in ms is server time minus local time, positive when the local clock
					// is behind.
					long syncTimeInMillis = serverTime.getTime() - appTime;
				
					// These steps drop the remainder modulo 500 and then add 500. For example,
					// 1730 ms gives 1730 % 1000 = 730, then 730 - 1*500 = 230, then 1730 - 230 +
					// 500 = 2000, and 1230 ms gives 1500. A positive offset therefore lands on a
					// multiple of 500 that is more than 0 and at most 500 ms above the measured
					// value.
					long syncMillis = syncTimeInMillis % 1000;
					syncMillis = syncMillis - (syncMillis / 500) * 500;
					syncTimeInMillis = syncTimeInMillis - syncMillis + 500;
					
					// The offset is saved under key_barclock_sync_sec and copied to
					// BarClockService. The manual second adjustment is reset to 0 both in the
					// stored key and in the on-screen slider, so a new sync starts with no manual
					// correction.
					SharedPreferences.Editor editor = prefs.edit();
					editor.putLong( "key_barclock_sync_sec", syncTimeInMillis );
					
					BarClockService.syncOffsetMillis = syncTimeInMillis;
					
					// Initialize AdjustSecondPref.
					editor.putInt( "key_barclock_adjust_second", 0 );
					editor.commit();
					adjustSecondPref.setValue( 0 );
					
					// The summary shows server time, local time and the synced time; the first and
					// third lines both come from serverTime.
					String summary = strBarClockNetwork + ":" + serverTime.toLocaleString() + "\n" + 
									  strBarClockSystem + ":" + appDate.toLocaleString() + "\n" +
									  strBarClockSynchronization + ":" + serverTime.toLocaleString();
					
					syncOnPref.setSummary( summary );
					Toast.makeText(getApplicationContext(), strBarClockSynchronization+":"+serverTime.toLocaleString(), Toast.LENGTH_LONG).show();
				}
				else
				{
					String summary = strBarClockNetwork + ":" + strBarClockConnctionFail + "\n" + 
									 strBarClockSystem + ":" + appDate.toLocaleString();
					
					syncOnPref.setSummary( summary );
					// E.g. a count of 6 that fails again becomes 0, so the value passed to
					// NtpQueryThread runs from 0 to 6 and then starts over.
					ntpFailCount = ( ntpFailCount + 1 ) % ntpMaxRetries;
					
					SharedPreferences.Editor editor = prefs.edit();
					editor.putInt( "NTP", ntpFailCount );
					editor.commit();
				}
			} 
		};
		
		NtpQueryThread timeThread = new NtpQueryThread(servertime_handler, 5000 /* ms */, ntpFailCount );
		timeThread.start();
	} // end of function
	
	//////////////////////////////////////////////////
	//// showBatteryOptimizationDialog
	//////////////////////////////////////////////////
	
	@SuppressLint("NewApi")
	public void showBatteryOptimizationDialog( Context ctx )
	{	
		AlertDialog.Builder builder = null;
		
		// On Android 6.0 and up the dialog uses activityContext with the Holo light theme, and
		// below that it uses the caller's Context with its default theme; both callers pass
		// activityContext.
		if( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M )
		{
			builder = new AlertDialog.Builder(activityContext,android.app.AlertDialog.THEME_HOLO_LIGHT);
		}
		else
		{
			builder = new AlertDialog.Builder(ctx);
		}
		
		builder.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog) {}
		});
		
		builder.setTitle(getString(R.string.str_battery_optimization_title));
		builder.setMessage(getString(R.string.str_battery_optimization_message));
		
		builder.setNegativeButton(getString(R.string.str_battery_optimization_setting), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// Opens the system battery-optimization settings list; nothing is stored, so the
				// prompt can return on a later qualifying run.
				Intent intent = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
				startActivity(intent);
			}
		});

		builder.setPositiveButton(getString(R.string.str_rate_later), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.cancel();
			}
		});

		builder.setNeutralButton(getString(R.string.str_rate_done), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// Done cancels the dialog and stores battery_optimization_done, which onResume
				// checks before prompting again.
				dialog.cancel();
				
				// Prevent to ask battery optimization dialog while setting.
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( getBaseContext() );	
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("battery_optimization_done", true);
				editor.commit();
			}
		});
		
		builder.show();
	} // end of function
	
	//////////////////////////////////////////////////
	//// onBackPressed
	//////////////////////////////////////////////////
	
	public void onBackPressed() 
	{	
		// Closes the screen only on a second Back press within 2000 ms of the first; otherwise it
		// records the time and shows a hint. A negative interval, e.g. after the system clock was
		// set back, counts as a first press.
		long currentPressTime = System.currentTimeMillis();
		long pressInterval = currentPressTime - lastBackPressTime;
		
		if ( 0 <= pressInterval && 2000 >= pressInterval )
		{
			super.onBackPressed();
		}
		else 
		{
			lastBackPressTime = currentPressTime;
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.str_press_back_to_close), Toast.LENGTH_SHORT).show();
		}
		
	}
	
	//////////////////////////////////////////////////
	//// onCreate
	//////////////////////////////////////////////////
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		int theme;
		// Theme and locale are read from preferences and applied before super.onCreate, because
		// setTheme has to come before any views are created.
		prefs = PreferenceManager.getDefaultSharedPreferences( getApplicationContext() );	
		// A theme value of 0 picks the white style and 1 picks the black style; any other value
		// leaves the default theme in place.
		theme = Integer.parseInt(prefs.getString("key_barclock_theme", "0"));
		BarClockApplication.setAppLocale( getApplicationContext(), Integer.parseInt(prefs.getString("config_language_type", "0")) );
		
		if(theme == 0 )
		{
			theme = R.style.MyWhiteTheme;
			setTheme( theme );
		}
		else if(theme == 1 )
		{
			theme = R.style.MyBlackTheme;
			setTheme( theme );
		}
		
		super.onCreate(savedInstanceState);
		activityContext = this;
		
		setContentView(R.layout.barclock_config);
		addPreferencesFromResource(R.xml.config);
		
		ads = new WanAds(this);	

		// Count this run and load the saved NTP state.
		incrementRunCount( this );
		ntpFailCount = prefs.getInt( "NTP", 0 ); 
		
		// Each preference that has a behaviour is looked up by key and routed to this activity's
		// change or click listener.
		clockOnPref = (CheckBoxPreference)findPreference("key_barclock_on");	
		clockOnPref.setOnPreferenceChangeListener(this);
		
		shakeOnPref = (CheckBoxPreference) findPreference("key_barclock_shake_on");
		shakeOnPref.setOnPreferenceChangeListener(this);
				
		switchOnPref = (CheckBoxPreference) findPreference("key_barclock_switch_on");
		switchOnPref.setOnPreferenceChangeListener(this);
		
		emailPref = findPreference("config_etc_email");
		emailPref.setOnPreferenceClickListener(this);
		
		sharePref = findPreference("config_etc_share");
		sharePref.setOnPreferenceClickListener(this);

		ratePref = findPreference("config_etc_rate");
		ratePref.setOnPreferenceClickListener(this);
				
		otherPref = findPreference("config_etc_other");
		otherPref.setOnPreferenceClickListener(this);
		
		autoSyncPref = (CheckBoxPreference) findPreference("key_auto_sync_on");	
		autoSyncPref.setOnPreferenceChangeListener(this);
		
		textColorPref = (ListPreference) findPreference("key_barclock_text_color");
		backColorPref = (ListPreference) findPreference("key_barclock_back_color");
		shakeLevelPref = (ListPreference) findPreference("key_barclock_shake_level");
		themePref = (ListPreference) findPreference("key_barclock_theme");
	    languagePref = (ListPreference) findPreference("config_language_type");
	    syncIntervalPref = (ListPreference) findPreference("key_auto_sync_interval");
	    
		textColorPref.setOnPreferenceChangeListener(this);
		backColorPref.setOnPreferenceChangeListener(this);
		shakeLevelPref.setOnPreferenceChangeListener(this);
		themePref.setOnPreferenceChangeListener(this);
		languagePref.setOnPreferenceChangeListener(this);
		syncIntervalPref.setOnPreferenceChangeListener(this);
		
		textColorOptions = getResources().getStringArray(R.array.str_array_text_color_options);
		backColorOptions = getResources().getStringArray(R.array.str_array_back_color_options);
		shakeOptions = getResources().getStringArray(R.array.str_array_shake_options);
		themeOptions = getResources().getStringArray(R.array.str_array_theme_options);
		languageOptions = getResources().getStringArray(R.array.str_language_type_options);
		syncIntervalOptions = getResources().getStringArray(R.array.str_array_auto_sync_interval_options);
		
		// Each stored string value must be a valid index into its label array, e.g. a text color
		// of "1" shows textColorOptions[1]. Only the language summary is wrapped in try, so a bad
		// value there just leaves it without a summary.
		textColorPref.setSummary(textColorOptions[Integer.parseInt(textColorPref.getValue())]);
		backColorPref.setSummary(backColorOptions[Integer.parseInt(backColorPref.getValue())]);
		shakeLevelPref.setSummary(shakeOptions[Integer.parseInt(shakeLevelPref.getValue())]);
		themePref.setSummary(themeOptions[Integer.parseInt(themePref.getValue())]);
		syncIntervalPref.setSummary(syncIntervalOptions[Integer.parseInt(syncIntervalPref.getValue())]);
		
		 try
		{
			languagePref.setSummary(languageOptions[Integer.parseInt(languagePref.getValue())]);							
		} 
		catch (Exception e)
		{
		}
		
		textColorChangePref = (CheckBoxPreference) findPreference("key_barclock_text_color_change");	
		textColorChangePref.setOnPreferenceChangeListener(this);
		// A checked auto-change box greys out the fixed color list, matching what
		// onPreferenceChange does when the box is toggled.
		if (textColorChangePref.isChecked())
		{
			textColorPref.setEnabled(false);
		}
		
		backColorChangePref = (CheckBoxPreference) findPreference("key_barclock_back_color_change");	
		backColorChangePref.setOnPreferenceChangeListener(this);
		if (backColorChangePref.isChecked())
		{
			backColorPref.setEnabled(false);
		}
		
		syncOnPref = (CheckBoxPreference) findPreference("key_barclock_sync_on");
		syncOnPref.setOnPreferenceChangeListener(this);
		// While sync is on, a network time sync runs every time this screen is created.
		if(syncOnPref.isChecked()) syncNetworkTime();
		
		// Held statically so the sync Handler can reset it to 0.
		adjustSecondPref = (BarClockProgressFloat) findPreference("key_barclock_adjust_second");
		
		// Below Jelly Bean the switch option is removed from the screen. The field still refers to
		// it, so the service check at the end of onCreate still reads its checked state.
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN)
		{
			PreferenceScreen topScreen = (PreferenceScreen) findPreference("config_top_screen");
			CheckBoxPreference switchOnPref = (CheckBoxPreference) findPreference("key_barclock_switch_on");
			topScreen.removePreference(switchOnPref);
		}
		
		// Without an accelerometer the shake options are removed. These locals shadow the fields,
		// which keep referring to the removed preferences and are still read below.
		if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER) == false)
		{
			PreferenceCategory conf_category = (PreferenceCategory) findPreference("config_background_service");
			CheckBoxPreference shakeOnPref = (CheckBoxPreference) findPreference("key_barclock_shake_on");
			ListPreference shakeLevelPref = (ListPreference) findPreference("key_barclock_shake_level");
			conf_category.removePreference(shakeOnPref);
			conf_category.removePreference(shakeLevelPref);
		}
		
		//// If it is Android 6.0 or more 
		if( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M )
		{
			// Only this branch gives the battery preference a click listener; below 6.0 the
			// preference is removed instead.
			batteryOptPref = findPreference("key_battery_optimization");
			batteryOptPref.setOnPreferenceClickListener( this );
		}
		else
		{
			PreferenceScreen topScreen = (PreferenceScreen) findPreference("config_top_screen");
			Preference batteryOpPref = findPreference("key_battery_optimization");
			topScreen.removePreference(batteryOpPref);
		}
		//// end of if
		
		if (clockOnPref.isChecked() || shakeOnPref.isChecked() || switchOnPref.isChecked() )
		{
			// The service is started if any of the three features is checked; stopping it is left
			// to onPreferenceChange.
			startService(new Intent(this, BarClockService.class));
		}
	}
	
	//////////////////////////////////////////////////
	//// onDestroy
	//////////////////////////////////////////////////
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		
		// Releases the ad, and any exception from that call is ignored so onDestroy finishes
		// normally.
		try
		{
			if (ads != null)
			{
				ads.destroyAd();
			}
		}
		catch (Exception e)
		{
		}
	}
	
	//////////////////////////////////////////////////
	//// onPreferenceChange
	//////////////////////////////////////////////////
	
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue)
	{
		int oldTheme;
		int newTheme;
		// Called before the new value is saved: returning true lets it be stored, and the false
		// returned for an unknown key rejects it. For the three service toggles, turning one on
		// starts BarClockService only when its appContext is null, and turning one off stops it
		// only if the other two stored flags are both false. Those other flags are read from
		// prefs, which already hold their current values.
		if (preference.getKey().equals("key_barclock_on"))
		{
			if ((Boolean) newValue)
			{
				if( BarClockService.appContext == null) 
				{
					startService(new Intent(this, BarClockService.class));
					// Only the clock toggle also refreshes the widget when it starts the service.
					BarClockService.updateWidget( this, true );
				}
				
			}
			else
			{
				// This branch is empty because the service must keep running for the shake or
				// switch feature.
				if (prefs.getBoolean("key_barclock_shake_on",false) || prefs.getBoolean("key_barclock_switch_on",false) )
				{
				}
				else
				{
					stopService(new Intent(this, BarClockService.class));
				}
			}
			
			return true;
		}
		else if (preference.getKey().equals("key_barclock_switch_on"))
		{
			if ((Boolean) newValue)
			{
				if (BarClockService.appContext == null)
				{
					startService(new Intent(this, BarClockService.class));
				}
			}
			else
			{
				if (prefs.getBoolean("key_barclock_on",false) || prefs.getBoolean("key_barclock_shake_on",false) )
				{
					
				}
				else
				{
					stopService(new Intent(this, BarClockService.class));
				}
			}
			
			return true;
		}
		else if (preference.getKey().equals("key_barclock_shake_on"))
		{
			if ((Boolean) newValue)
			{
				if (BarClockService.appContext == null)
				{
					startService(new Intent(this, BarClockService.class));
				}
			}
			else
			{
				if (prefs.getBoolean("key_barclock_on",false) || prefs.getBoolean("key_barclock_switch_on",false) )
				{
					
				}
				else
				{
					stopService(new Intent(this, BarClockService.class));
				}
			}
			
			return true;
		}
		else if(preference.getKey().equals("key_barclock_sync_on"))
		{
			// Turning sync on runs a fresh sync; turning it off sets the stored offset to zero and
			// clears the summary.
			if ((Boolean) newValue)
			{
				syncNetworkTime();
			}
			else
			{
				SharedPreferences.Editor editor = prefs.edit();
				editor.putLong( "key_barclock_sync_sec", 0 );
				editor.commit();
				
				syncOnPref.setSummary( "" );
			}
		
			return true;
		}
		else if(preference.getKey().equals("key_barclock_text_color"))
		{
			// newValue is the list entry's string value, parsed as an index into the label array.
			int key = Integer.parseInt( newValue.toString() );
			textColorPref.setSummary( textColorOptions[key] );
			
			return true;
		}
		else if(preference.getKey().equals("key_barclock_back_color"))
		{
			int key = Integer.parseInt( newValue.toString() );
			backColorPref.setSummary( backColorOptions[key] );

			return true;
		}
		else if(preference.getKey().equals("key_barclock_shake_level"))
		{
			int key = Integer.parseInt( newValue.toString() );
			shakeLevelPref.setSummary( shakeOptions[key] );
			
			return true;			
		}
		else if(preference.getKey().equals("key_barclock_theme"))
		{
			oldTheme = Integer.parseInt( themePref.getValue() );
			newTheme = Integer.parseInt( newValue.toString() );

			// recreate() reruns onCreate, which applies the new theme; picking the same theme
			// again skips the restart.
			if(oldTheme != newTheme)
			{
				themePref.setSummary( themeOptions[newTheme] );
				recreate();
			}
			
			return true;	
		}
		else if(preference.getKey().equals("key_barclock_text_color_change"))
		{
			if ((Boolean) newValue)
			{
				textColorPref.setEnabled(false);
			}
			else
			{
				textColorPref.setEnabled(true);
			}
			
			return true;
		}
		else if(preference.getKey().equals("key_barclock_back_color_change"))
		{		
			if ((Boolean) newValue)
			{
				backColorPref.setEnabled(false);
			}
			else
			{
				backColorPref.setEnabled(true);
			}
			
			return true;
		}
		else if(preference.getKey().equals("config_language_type"))
		{
			// A language change stops and restarts the service, and recreates the activity so
			// onCreate applies the new locale through setAppLocale.
			int key = Integer.parseInt( newValue.toString() );
			languagePref.setSummary( languageOptions[key] );
			
		    stopService(new Intent(this, BarClockService.class));
		    startService(new Intent(this, BarClockService.class));
		    
		    recreate();
			
			return true;
		}
		else if(preference.getKey().equals("key_auto_sync_on"))
		{
			// Accepted as it is, with no side effect here.
			return true;
		}
		else if(preference.getKey().equals("key_auto_sync_interval"))
		{
			int key = Integer.parseInt( newValue.toString() );
			syncIntervalPref.setSummary( syncIntervalOptions[key] );
			
			return true;
		}
		else
		{
			return false;
		}
	} // end of function
	
	//////////////////////////////////////////////////
	//// onPrefrenceClick
	//////////////////////////////////////////////////
	
	@Override
	public boolean onPreferenceClick(Preference preference)
	{
		// Routes clicks on the extra entries. The rating and other-apps entries share openStoreUrl
		// with different triples of URL resources, and returning true marks the click as handled.
		if (preference.getKey().equals("config_etc_email"))
		{
			sendEmail();
			return true;
		}
		else if(preference.getKey().equals("config_etc_share"))
		{
			shareApp();
			return true;
		}
		else if(preference.getKey().equals("config_etc_rate"))
		{
			openStoreUrl( activityContext, 
							R.string.str_config_etc_market_url,
							R.string.str_config_etc_google_url,
							R.string.str_config_etc_tstore_url );
			
			return true;
		}
		else if(preference.getKey().equals("config_etc_other"))
		{
			openStoreUrl( activityContext, 
							R.string.str_config_etc_market_other_url,
							R.string.str_config_etc_google_other_url,
							R.string.str_config_etc_tstore_other_url );

			return true;
		}
		else if(preference.getKey().equals("key_battery_optimization"))
		{
			// Any exception while building or showing the dialog is ignored.
			try
			{
				//// Show battery-optimization dialog
				showBatteryOptimizationDialog(activityContext);
			}
			catch(Exception e)
			{
			}
			
			return true;
		}	
		else
			return false;
	} // end of function
	
	//////////////////////////////////////////////////
	//// onPrefrenceTreeClick
	//////////////////////////////////////////////////
	
	@Override
	public boolean onPreferenceTreeClick( PreferenceScreen preferenceScreen, Preference preference )
	{
		// After the default handling has opened a nested PreferenceScreen dialog, this copies the
		// activity window's background onto that dialog so nested screens follow the chosen theme.
		// It returns false no matter what the default handling returned.
		super.onPreferenceTreeClick(preferenceScreen, preference);
		
		if( preference!=null && (preference instanceof PreferenceScreen) )
		{
			PreferenceScreen innerScreen = (PreferenceScreen) preference;
	
			if( innerScreen.getDialog() != null )
			{
				// newDrawable() gives the dialog its own Drawable built from the shared constant
				// state instead of sharing one object between two windows.
				innerScreen.getDialog().getWindow().getDecorView().setBackgroundDrawable( this.getWindow().getDecorView().getBackground().getConstantState().newDrawable());
			}
		}
		
		return false;
	}
	
	//////////////////////////////////////////////////
	//// onResume
	//////////////////////////////////////////////////
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		// Brings the clock checkbox in line with the stored key_barclock_on flag whenever the two
		// differ.
		if (prefs.getBoolean("key_barclock_on", false))
		{
			if (!clockOnPref.isChecked() ) 
			{
				clockOnPref.setChecked(true);
			}
		}
		else
		{
			if (clockOnPref.isChecked() ) 
			{
				clockOnPref.setChecked(false);
			}
		}
		
		// runCount comes from the increment in onCreate. E.g. at run 30, with a network connection
		// and no RATING_DONE, the rating dialog is shown; offline the count drops to 25 and is
		// saved, so the next check comes five runs later instead of ten.
		if ( runCount % rateCheckInterval == 0 )
		{
			if ( isNetworkConnected(this) )
			{
				if ( !prefs.getBoolean( "RATING_DONE", false ) )
				{
					showRateDialog();
				}
			}
			else
			{
				runCount = runCount - rateSkipStep;
			
				// Prevent to ask rating until time of the specified times while cancelling currently.
				SharedPreferences.Editor editor = prefs.edit();
				editor.putInt( "RUN", runCount );
				editor.commit();
			}
		}
		
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
		{
			// This check is independent of the rating check, so at run 70 both prompts can appear.
			if ( runCount % batteryCheckInterval == 0 )
			{
				if ( !prefs.getBoolean( "battery_optimization_done", false ) )
				{
					try
					{
						//// If running Android 6.0 or higher / show battery-optimization dialog
						showBatteryOptimizationDialog(activityContext);
					}
					catch(Exception e)
					{
					}
				}
			}
		}
		
	}
}
