/*
 * Keeps a clock in the status bar as a foreground-service notification. The small icon is a
 * per-second drawable picked by name from colour, size and second, and the text is a formatted
 * time. Preference values are copied into fields by the load methods, and every preference change
 * re-reads the matching field and then rebuilds the foreground state through updateForeground. An
 * NTP query thread reports back to a handler, which stores a millisecond offset that later builds
 * add to the system clock. Screen and unlock broadcasts pause or resume the shared ticker thread
 * and track the keyguard, and an accelerometer shake flips the clock-on preference.
 */
package wan.util.barclock;

import android.annotation.TargetApi;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.text.format.DateFormat;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/*==============================================================================================*/
public class BarClockService extends Service 
	implements SharedPreferences.OnSharedPreferenceChangeListener, SensorEventListener {

	/**
	 * Set to the service in onCreate and cleared in onDestroy; buildNotification falls back to the
	 * application context when it is null.
	 */
	static Context appContext;
	
/*	 ============================================================================================ */
/*	 Constants                                                                                    */
/*	 ============================================================================================ */

	int ntpIndex = 0;			// NTP 주소 인덱스
	/**
	 * Number of NTP server indexes the failure path cycles through; ntpIndex wraps back to 0 after
	 * reaching this count.
	 */
	int ntpMaxRetries = 7; 		// 동기화 실패시 순환할 NTP 주소 개수
	
	/**
	 * Seconds field (0-59) of the last time built in buildNotification, used as the last part of
	 * the icon drawable name.
	 */
	int seconds;				// 초

	boolean syncEnabled;		// 동기화 여부
	/**
	 * Manual correction in half-second steps: buildNotification adds 500 ms per unit, so 3 shifts
	 * the clock by 1500 ms and -2 by -1000 ms.
	 */
	static int adjustSecond;	// 초 단위 보정
	String appName;				// 앱 이름
	String timeText;			// 시간 문자열
	/**
	 * Re-read from preferences in loadWidgetOn and again on every buildNotification call.
	 */
	boolean widgetOn = true;	// 위젯 표시 상태
	boolean shakeOn = false;	// 흔들어서 켜고 끄기
	boolean switchOn = false;	// 위젯 표시 동시에 표시
	/**
	 * Index into the text colour letters in buildNotification (0-7).
	 */
	int textColor = 5;			// 숫자 이미지 색상
	/**
	 * Index into the background colour letters in buildNotification (0-8, where 0 is the extra
	 * leading letter).
	 */
	int backColor = 0;			// 배경 이미지 색상
	static boolean screenOnFlag;	// 화면 켜짐 상태 표시
	int shakeLevel = 2;			// 흔들기 형도
	int backColorIndex = 0;		// 배경 이미지 번호(순환)
	boolean lockOn = false;		// 잠금 화면에서 시간 표시
	/**
	 * Starts as true, so until a screen, unlock or start event reads the keyguard the service
	 * treats the device as locked.
	 */
	boolean keyguardLocked = true;		// 키 잠금 상태
	int theme = 0;				// 테마 선택
	boolean autoSyncOn = false;
	/**
	 * Stored as 4 minus the preference value, so the default preference 2 gives 2 and preference 0
	 * gives 4.
	 */
	int fontSize;
	/**
	 * Period in seconds of the 12-hour clock; updateForeground starts a sync when the seconds
	 * count divides evenly by it.
	 */
	int autoSyncInterval = 6;
	/**
	 * Starts at -1 so the first matching second is never mistaken for one already synced.
	 */
	int lastSyncSecond = -1;

/*	 ============================================================================================ */
/*	 SharedPreferences                                                                            */
/*	 ============================================================================================ */
	int formatIndex = 0;		// 출력 형식 인덱스
	boolean textColorChange;	// 숫자 이미지 색상 변경
	/**
	 * Position in the text colour cycle, advanced by one on each buildNotification call while
	 * colour cycling is on.
	 */
	int textColorIndex;			// 숫자 이미지 번호(순환)
	boolean backColorChange;	// 배경 이미지 색깔 변경
	SharedPreferences prefs;
	
/*	 ============================================================================================ */
/*	 Date Format                                                                                  */
/*	 ============================================================================================ */
	static String fullDate12h = "dd E h:mm:ss aa";
	/**
	 * Patterns picked by formatTime; the Korean set puts the am/pm marker before the hour, the
	 * other set after it.
	 */
	static String fullDate24h = "dd E kk:mm:ss";
	static String shortDate12h = "M/d(E) aa h:mm:ss";
	static String shortDate24h = "M/d(E) kk:mm:ss";
	static String dayTime12h = "E h:mm:ss aa";
	static String dayTime24h = "E kk:mm:ss";
	static String weekTime12h = "(E) aa h:mm:ss";
	static String weekTime24h = "(E) kk:mm:ss";
	static String time12h = "h:mm:ss aa";
	static String time24h = "kk:mm:ss";
	static String timeAmPm12h = "aa h:mm:ss";
	static String timeAmPm24h = "kk:mm:ss";
	static String timeNoAmPm12h = "h:mm:ss";
	static String timeNoAmPm24h = "kk:mm:ss";
	static String timeSimple12h = "h:mm:ss";
	static String timeSimple24h = "kk:mm:ss";
	

/*	 ============================================================================================ */
/*	 Variables                                                                                    */
/*	 ============================================================================================ */
	static Date currentTime = new Date();
	/**
	 * Static so it outlives service instances; loadSyncOn restores it from the saved preference
	 * and a successful sync overwrites it.
	 */
	static long syncOffsetMillis;//조정한 시간의 오차를 ms단위로 저장
	NotificationManager notificationManager;
	/**
	 * Static and shared across service instances; onCreate only builds a new thread when this is
	 * null, and onDestroy quits it and nulls it.
	 */
	static TickerThread tickTimer;
	static TickHandler tickHandler;
	
/*	 ============================================================================================ */
/*	 Sensor & KeyGuard                                                                            */
/*	 ============================================================================================ */
	private long                    lastShakeTime;
	/**
	 * Accelerometer values from the previous event; onSensorChanged compares the new sum against
	 * their sum to detect a shake.
	 */
	private float                   shakeForce;
	private float                   prevX = 0, prevY = 0, prevZ = 0;
	private float                   sensorX = 0, sensorY = 0, sensorZ = 0;
	static KeyguardManager keyguardManager;
	
/*	 ============================================================================================ */
/*	 Public Methods                                                                               */
/*	 ============================================================================================ */

	/*----------------------------------------------------------------------------------------------*/    
	public static String formatTime(Context ctx, int index) {
		// Formats the static currentTime, not the live clock, so the result shows whatever time
		// buildNotification last stored.
		Calendar date = Calendar.getInstance();
		date.setTime(currentTime);
		String pattern = null;
		
		// Korean locale gets its own pattern set; an index outside 0-3 leaves pattern null in
		// either branch.
		if(Locale.getDefault().getLanguage().equals("ko")){
			switch (index) {
				case 0: pattern = DateFormat.is24HourFormat(ctx) ? shortDate24h : shortDate12h; break;
				case 1: pattern = DateFormat.is24HourFormat(ctx) ? weekTime24h : weekTime12h; break;
				case 2: pattern = DateFormat.is24HourFormat(ctx) ? timeAmPm24h : timeAmPm12h; break;
				case 3: pattern = DateFormat.is24HourFormat(ctx) ? timeSimple24h : timeSimple12h; break;
			}
		}else{
			switch (index) {
				case 0: pattern = DateFormat.is24HourFormat(ctx) ? fullDate24h : fullDate12h; break;
				case 1: pattern = DateFormat.is24HourFormat(ctx) ? dayTime24h : dayTime12h; break;
				case 2: pattern = DateFormat.is24HourFormat(ctx) ? time24h : time12h; break;
				case 3: pattern = DateFormat.is24HourFormat(ctx) ? timeNoAmPm24h : timeNoAmPm12h; break;
			}
		}
		// Example: non-Korean locale, index 2, 12-hour setting, 14:05:09 gives pattern "h:mm:ss
		// aa" and text like "2:05:09 PM".
		return (String) DateFormat.format(pattern, date);
	}

	/*----------------------------------------------------------------------------------------------*/    
	public static void updateWidget(Context ctx, boolean force) {
		// Widget taps are sent as an ACTION_CLICK broadcast to the widget provider, the same
		// action the notification toggle in buildNotification uses.
		final Intent clickIntent = new Intent(ctx, BarClockWidget1x1.class);
		clickIntent.setAction("wan.util.barclock.ACTION_CLICK");
		PendingIntent clickPendingIntent = PendingIntent.getBroadcast(ctx, 0, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		AppWidgetManager widgetManager = AppWidgetManager.getInstance(ctx);
		RemoteViews remoteViews = new RemoteViews( ctx.getPackageName(), R.layout.barclock_widget1x1);
		remoteViews.setOnClickPendingIntent(R.id.icon, clickPendingIntent);
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
		// force shows the on icon even when the stored preference is off.
		if (sp.getBoolean("key_barclock_on", true) || force)
			remoteViews.setImageViewResource(R.id.icon, R.drawable.icon_on);
		else
			remoteViews.setImageViewResource(R.id.icon, R.drawable.icon_off);
		// Updates every placed instance of the 1x1 widget at once, since the update is addressed
		// by provider component and not by widget id.
		widgetManager.updateAppWidget(new ComponentName(ctx, BarClockWidget1x1.class), remoteViews);
	}

	/*----------------------------------------------------------------------------------------------*/    
	/*	app initialization function																					*/
	/*----------------------------------------------------------------------------------------------*/    
	public void loadPreferences() {
		// loadWidgetOn and loadShakeOn also act on the ticker and the sensor; the other loaders
		// only copy values into fields.
		loadWidgetOn();
		loadSyncOn();
		loadFontSize();
		loadTextColor();
		loadBackColor();
		loadTextColorChange();
		loadBackColorChange();
		loadRestartOn();
		loadLockOn();
		loadShakeOn();
		loadSwitchOn();
		loadShakeLevel();
		loadAdjustSecond();
		loadAutoSyncOn();
		loadAutoSyncInterval();
	    
	}

	/*----------------------------------------------------------------------------------------------*/    
	/*	 support xiaomi miui																	    */
	/*----------------------------------------------------------------------------------------------*/
	void applyMiuiFlag(final Notification notification) {
		// Reflection on a vendor class; when the class or either field is missing, the exception
		// is swallowed and the notification is left unchanged.
		try {
			final Object miuiNotification = Class.forName("android.app.MiuiNotification").newInstance();
			final Field customizedIcon = miuiNotification.getClass().getDeclaredField("customizedIcon");
			customizedIcon.setAccessible(true);
			customizedIcon.set(miuiNotification, true);
			final Field extraNotification = notification.getClass().getField("extraNotification");
			extraNotification.setAccessible(true);
			extraNotification.set(notification, miuiNotification);
		} catch (final Exception e) {
		}
	}

	/*----------------------------------------------------------------------------------------------*/    

	void registerScreenReceiver(Context context) {
		// Same receiver for both actions; one unregisterReceiver call in onDestroy removes both
		// registrations.
		context.getApplicationContext().registerReceiver(screenReceiver, new IntentFilter(Intent.ACTION_SCREEN_ON));
		context.getApplicationContext().registerReceiver(screenReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
	}

	/*----------------------------------------------------------------------------------------------*/    
	/*	Switch Mode
	 * 	위젯 ON 과 잠금화면 표시를 조합하여 위젯 강제 표시 기능을 제어함.
	 */    
	/*----------------------------------------------------------------------------------------------*/    
	public void updateForeground(){		
		
		// A locked keyguard hides the clock unless lock-screen display is on; otherwise it is
		// shown when either the switch mode or the clock itself is on.
		if(keyguardLocked && !lockOn){
			stopForeground(true);
		}else{
			if(switchOn || widgetOn) {
				startForeground(10, buildNotification());
			}else{
				stopForeground(true);
			}
		}

		// With switch mode on and the clock off, re-reads the preference so the ticker is paused
		// or resumed to match it.
		if(switchOn && !widgetOn) //DETACHED && SWITCHON
			loadWidgetOn();
		
		if(autoSyncOn == true && syncEnabled == true){ // 자동 시간동기화 기능이 활성화되고 동기화가 되어있을때
			final Calendar now = Calendar.getInstance();
			// Calendar.HOUR is 0-11, so this counts seconds into the current half day; for example
			// 3:00:12 gives 3*3600+0+12 = 10812.
			int currentSeconds = (now.get(Calendar.HOUR)*3600) + (now.get(Calendar.MINUTE) * 60) + now.get(Calendar.SECOND); // 현재 초 값 계산
			// With interval 6, 10812 % 6 == 0, so a sync starts at that second.
			if(currentSeconds % autoSyncInterval == 0){//현재시간이 동기화시간 값으로 나누어 떨어진다면
				// updateForeground can run several times within one second, so this stops a second
				// sync for the same second.
				if(lastSyncSecond != currentSeconds){//마지막 동기화 시간과 다를때
					startNtpSync();//동기화 시작
					lastSyncSecond = currentSeconds;//초 값 저장
				}
			}
		}
	}

	/*----------------------------------------------------------------------------------------------*/    
	void registerUserPresentReceiver(Context context) {
		context.getApplicationContext().registerReceiver(userPresentReceiver, new IntentFilter(Intent.ACTION_USER_PRESENT));
	}
	
	/*----------------------------------------------------------------------------------------------*/    
	/*	load preference value functions
	*/    
	/*----------------------------------------------------------------------------------------------*/    
	public void loadAdjustSecond(){
		adjustSecond = prefs.getInt("key_barclock_adjust_second", 0);
	}
	public void loadAutoSyncInterval(){
		String[] str = getResources().getStringArray(R.array.str_array_auto_sync_interval_options_times);
		// The preference stores a position in the interval array, not the interval; the default
		// "6" reads element 6 and parses it as the number of seconds.
		autoSyncInterval = Integer.parseInt(str[Integer.parseInt(prefs.getString("key_auto_sync_interval", "6"))]);
	}
	public void loadAutoSyncOn(){
		autoSyncOn = prefs.getBoolean("key_auto_sync_on", false);
	}
	public void loadBackColor() {
		backColor = Integer.parseInt(prefs.getString("key_barclock_back_color", "0"));
	}

	public void loadBackColorChange() {
		backColorChange = prefs.getBoolean("key_barclock_back_color_change", false);
	}

	public void loadWidgetOn() {
		widgetOn = prefs.getBoolean("key_barclock_on", true);
		// Turning the clock off pauses the ticker and turning it on resumes it; before onCreate
		// creates the ticker, only the field is set.
		if (!widgetOn){
			if(null != tickTimer) 	tickTimer.pause(); 
		}else {
			if(null != tickTimer) 	tickTimer.unpause(); 
		}
	}

	public void loadFontSize(){
		// Result becomes the size digit in the icon drawable name.
		fontSize = 4 - prefs.getInt("key_barclock_font_size", 2);
	}
	public void loadLockOn() {
		lockOn = prefs.getBoolean("key_barclock_lock_on", true);
	}

	public void startNtpSync() {
		// Cleared so the success handler is the only place that sets a new network time.
		syncTime = null;
		// The handler is bound to the looper of the calling thread, so results from the query
		// thread are handled there.
		Handler updateHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				Calendar c = Calendar.getInstance();
				Date time = c.getTime();
				String ntpString = getResources().getString(R.string.str_barclock_network);
				String sysString = getResources().getString(R.string.str_barclock_system);
				String syncString = getResources().getString(R.string.str_barclock_synchronization);
				String failString = getResources().getString(R.string.str_barclock_connction_fail);
				// what 0 means success, with the network Date in obj; any other value is handled
				// as a failure.
				if (msg.what == 0) {
					BarClockService.this.syncTime = (Date) msg.obj;
					long now = c.getTimeInMillis();
					long syncSec = BarClockService.this.syncTime.getTime() - now;
					// Rounds the offset down to a multiple of 500 ms and then adds 500; for
					// example 12345 becomes 12000+500 = 12500 and 12700 becomes 12500+500 = 13000.
					syncSec = syncSec - (syncSec % 1000 - syncSec % 1000 / 500 * 500)+500; 
					SharedPreferences.Editor edit = prefs.edit();
					edit.putLong("key_barclock_sync_sec", syncSec);
					// The static copy takes effect on the next buildNotification, while the
					// preference copy is reloaded by loadSyncOn on a later start.
					BarClockService.syncOffsetMillis = syncSec;
					// A new sync replaces any manual correction, and the settings slider, if open,
					// is reset to match.
					edit.putInt("key_barclock_adjust_second", 0);
					edit.commit();
					BarClockProgressFloat adjustSecondPref = BarClockConfigActivity.adjustSecondPref;
					if(null != adjustSecondPref )	adjustSecondPref.setValue(0);
					if(null != BarClockConfigActivity.syncOnPref){
						BarClockConfigActivity.syncOnPref.setSummary(
								ntpString +":"+syncTime.toLocaleString()+"\n"+
								sysString +":"+time.toLocaleString()+"\n"+
								syncString +":"+syncTime.toLocaleString());
					}
					boolean on = prefs.getBoolean("key_barclock_sync_toast", true);
					if(on) 
						Toast.makeText(getApplicationContext(), syncString +":"+syncTime.toLocaleString(), Toast.LENGTH_LONG).show();
				} else {
					if(null != BarClockConfigActivity.syncOnPref){
						BarClockConfigActivity.syncOnPref.setSummary(
								ntpString +":"+failString+"\n"+
								sysString +":"+time.toLocaleString());

					}
					// On failure the next server index is chosen and saved under "NTP", so the
					// next attempt and the next onCreate use it; with 7 servers, index 6 wraps to
					// 0.
					ntpIndex=(ntpIndex + 1) % ntpMaxRetries;
					SharedPreferences.Editor edit = prefs.edit();
					edit.putInt("NTP", ntpIndex);
					edit.commit();
				}
			}
		};
		// The query runs off the calling thread and reports only through updateHandler, using the
		// server index current at the time of the call.
		NtpQueryThread ntpSyncThread = new NtpQueryThread(updateHandler, 5000, ntpIndex);
		ntpSyncThread.start();
	}

	public void loadRestartOn() {
		prefs.getBoolean("key_barclock_restart_on", true);
	}

	public void loadShakeLevel(){
		shakeLevel = Integer.parseInt(prefs.getString("key_barclock_shake_level", "2"));
	}
	public void loadShakeOn() {
		shakeOn = prefs.getBoolean("key_barclock_shake_on", false);

		if(shakeOn){
			registerSensor();
		}else{
			unregisterSensor();
		}
	}

	public void loadSwitchOn() {
		switchOn = prefs.getBoolean("key_barclock_switch_on", false);
	}

	public void loadSyncOn() {
		syncEnabled = prefs.getBoolean("key_barclock_sync_on", false);
		// Restores the last saved offset, so a synced clock shows corrected time before any new
		// sync has finished.
		syncOffsetMillis = prefs.getLong("key_barclock_sync_sec", 0);
	}

	public void loadTextColor() {
		textColor = Integer.parseInt(prefs.getString("key_barclock_text_color", "5"));
	}

	public void loadTextColorChange() {
		textColorChange = prefs.getBoolean("key_barclock_text_color_change", false);
	}
    
	/*----------------------------------------------------------------------------------------------*/    
	/*	
		API 16 이상에서 전용으로 구성됨.
		테마의 구성요소는 표준테마와 custom클래스 버전이 구성되어 위젯 ON OFF에 따라 적용될 부분이 다름.
		이미지 교체와 문자열 변경, 또한 위젯의 동작 특성에 따라 클릭동작은 처리가 다름.
	*/ 
	/*----------------------------------------------------------------------------------------------*/    

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public Notification buildNotification() {
		// appContext can be null after onDestroy, so the application context is used in its place.
		if(null == appContext)
			appContext = getApplicationContext();
		
		// Both branches add 500 ms per adjustSecond unit and, when sync is on, the saved offset;
		// for example adjustSecond 2 with offset 12500 gives now + 13500 ms.
		if(adjustSecond == 0){
			if(syncEnabled == false)
				currentTime.setTime(System.currentTimeMillis());
			else
				currentTime.setTime(System.currentTimeMillis()+syncOffsetMillis);
		}else{
			if(syncEnabled == false)
				currentTime.setTime(System.currentTimeMillis() + (500 * adjustSecond));
			else
				currentTime.setTime(System.currentTimeMillis() + (500 * adjustSecond) + syncOffsetMillis);
		}
    	// Date.getSeconds uses the default time zone and returns 0-59, which fits the two-digit
    	// %02d slot in the icon name.
    	seconds = currentTime.getSeconds();
		appName = getResources().getString(R.string.str_app_name);
		timeText = formatTime(getApplicationContext(), formatIndex);
			
		String iconName;
		// Text colour letters, indexed by textColor or, when cycling is on, by colorChangeList.
		char[] color = { 'k', 'w', 'r', 'g', 'b', 'c', 'y', 'm' };
		// Each call takes the next entry, so the text colour changes on every rebuild: index 2
		// 'r', then 6 'y', 3 'g', 5 'c', 4 'b', 7 'm', then it repeats.
		int[] colorChangeList = { 2, 6, 3, 5, 4, 7 };
		char[] backColorCode = { 't', 'k', 'w', 'r', 'g', 'b', 'c', 'y', 'm' };
		// Each entry is one higher than in colorChangeList because backColorCode has an extra
		// letter at index 0, so the background cycles through the same letter order.
		int[] backColorChangeList = { 3, 7, 4, 6, 5, 8 };
		int textColorValue = textColor;
		int backColorValue = backColor;
		// The index wraps modulo the list length (6), so it stays in bounds however many ticks
		// pass.
		if (textColorChange){
			textColorValue = colorChangeList[textColorIndex];
			textColorIndex = (textColorIndex+1) % colorChangeList.length;
		}
		if (backColorChange){
			backColorValue = backColorChangeList[backColorIndex];
			backColorIndex = (backColorIndex+1) % backColorChangeList.length;
		}
		// Example: background 0 't', text 5 'c', fontSize 2, second 7 gives "sec_t_c_2_07", which
		// getIdentifier resolves to a drawable id below.
		iconName = String.format("sec_%c_%c_%d_%02d", backColorCode[backColorValue], color[textColorValue], fontSize, seconds);
		Notification notification = null;
		Intent climonSettingIntent = new Intent(appContext, BarClockConfigActivity.class);
		PendingIntent climonSettingPendingIntent = PendingIntent.getActivity( appContext, 0, climonSettingIntent, 0);
		// widgetOn is read directly here without loadWidgetOn, so building a notification never
		// pauses or resumes the ticker.
		widgetOn = prefs.getBoolean("key_barclock_on", true);
		theme = Integer.parseInt(prefs.getString("key_barclock_theme", "0"));

		// From API 26 the builder needs the low channel; in every branch, with the clock off, the
		// small icon is the fixed noti drawable instead of the per-second one.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
				if( widgetOn ) {
					notification= 
					new NotificationCompat.Builder(appContext, BarClockApplication.lowChannelName)
						.setSmallIcon(getResources().getIdentifier(iconName, "drawable", appContext.getPackageName()))
						.setContentIntent(climonSettingPendingIntent)
						.setContentTitle(appName)
						.setContentText(timeText)
						.setWhen(0)
						.setPriority(Notification.PRIORITY_MAX)
						.build();
				}else{
					notification= 
							new NotificationCompat.Builder(appContext, BarClockApplication.lowChannelName)
							.setSmallIcon(R.drawable.noti)
							.setContentIntent(climonSettingPendingIntent)
							.setContentTitle(appName)
							.setContentText(timeText)
							.setWhen(0)
							.setPriority(Notification.PRIORITY_MAX)
							.build();					
				}
			}else {
				if( widgetOn ) {
					notification = 
					new NotificationCompat.Builder(appContext)
						.setSmallIcon(getResources().getIdentifier(iconName, "drawable", appContext.getPackageName()))
						.setContentIntent(climonSettingPendingIntent)
						.setContentTitle(appName)
						.setContentText(timeText)
						.setWhen(0)
						.setPriority(Notification.PRIORITY_MAX)
						.build();

				}else{
					notification = 
					new NotificationCompat.Builder(appContext)
						.setSmallIcon(R.drawable.noti)
						.setContentIntent(climonSettingPendingIntent)
						.setContentTitle(appName)
						.setContentText(timeText)
						.setWhen(0)
						.setPriority(Notification.PRIORITY_MAX)
						.build();
				}
			}
		} else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
			if( widgetOn ) {
				notification= 
						new NotificationCompat.Builder(appContext, BarClockApplication.lowChannelName)
						.setSmallIcon(getResources().getIdentifier(iconName, "drawable", appContext.getPackageName()))
						.setContentIntent(climonSettingPendingIntent)
						.setContentTitle(appName)
						.setContentText(timeText)
						.setWhen(0)
						.setPriority(Notification.PRIORITY_MAX)
						.build();
			}
		}else {
			if( widgetOn ) {
				notification = 
				new NotificationCompat.Builder(appContext)
						.setSmallIcon(getResources().getIdentifier(iconName, "drawable", appContext.getPackageName()))
						.setContentIntent(climonSettingPendingIntent)
						.setContentTitle(appName)
						.setContentText(timeText)
						.setWhen(0)
						.setPriority(Notification.PRIORITY_MAX)
						.build();
			} else {
				// Below API 18 with the clock off, an empty Notification is used.
				notification = new Notification();
			}
		}
		// Switch mode replaces the standard layout with a custom view that has its own on/off
		// toggle.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && switchOn) {
			final Intent switchIntent = new Intent(appContext, BarClockWidget1x1.class);
			switchIntent.setAction("wan.util.barclock.ACTION_CLICK");
			// The toggle sends the same ACTION_CLICK broadcast as a widget tap, so both controls
			// go through the widget provider.
			PendingIntent switchPendingIntent = PendingIntent.getBroadcast(appContext, 0, switchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			RemoteViews contentView = new RemoteViews( appContext.getPackageName(), R.layout.barclock_notibar);
			contentView.setOnClickPendingIntent(R.id.imageToggle, switchPendingIntent);
			// Theme 0 gives a white background and any other theme gives black.
			contentView.setInt(R.id.custom_noti_back, "setBackgroundColor", theme==0 ? Color.WHITE : Color.BLACK);
			if (widgetOn) {

				contentView.setImageViewResource(R.id.custom_noti_icon, getResources().getIdentifier(iconName, "drawable", appContext.getPackageName()));
				contentView.setImageViewResource(R.id.imageToggle, R.drawable.toggle_on);
				contentView.setTextViewText(R.id.textTitle, appName);
				contentView.setTextViewText(R.id.textContent, timeText);
				
			} else {
				
				// With the clock off, the custom view shows the static app icon, the off toggle
				// and empty content text.
				contentView.setImageViewResource(R.id.custom_noti_icon, R.drawable.icon);
				contentView.setImageViewResource(R.id.imageToggle, R.drawable.toggle_off);
				contentView.setTextViewText(R.id.textTitle, appName);
				contentView.setTextViewText(R.id.textContent, "");
			}
			notification.contentView = contentView;
		}
		
		// Applied last so the vendor flag is set on whichever notification the branches above
		// produced.
		applyMiuiFlag(notification);
		return notification;
	}

	/*----------------------------------------------------------------------------------------------*/    
	/*	sensor control functions
		register or upregister sensor as shakeOn status
	*/    
	/*----------------------------------------------------------------------------------------------*/    
	void registerSensor(){
		// The manager is stored so unregisterSensor can detach the listener later.
		sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		if( null != sensorManager ){
			List<Sensor> sensors = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
			if (!sensors.isEmpty()) {
				// Only the first accelerometer in the list is used; with none, no listener is
				// registered.
				sensorManager.registerListener(this, sensors.get(0), SensorManager.SENSOR_DELAY_NORMAL);
				sensorManager.registerListener(this, sensors.get(0), SensorManager.SENSOR_DELAY_NORMAL);
			}
		}
	}
	
	/*----------------------------------------------------------------------------------------------*/    
	void unregisterSensor(){
		if( null != sensorManager  ) {
			sensorManager.unregisterListener(this);	
			// Nulled so a second unregister does nothing and the next registerSensor fetches the
			// manager again.
			sensorManager = null;	
		}
	}

	/*----------------------------------------------------------------------------------------------*/    
	/*	Lifecycle function
	 */    
	/*----------------------------------------------------------------------------------------------*/    
	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported; the service runs only through start commands.
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Set before anything else so the foreground notification, preferences and ticker handler
		// all use this instance.
		appContext = this;
		//안드로이드 8.0(api 26) 이상에서는 채널을 지정하여 포그라운드 시작
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
			// On API 26 and later a placeholder notification goes to the foreground at once;
			// onStartCommand later replaces it under the same id 10.
			Notification notification = new NotificationCompat.Builder(appContext, BarClockApplication.lowChannelName) //lowChannelName 동일한 채널 이름으로
                    .setContentTitle(getResources().getString(R.string.str_app_name))
                    .setSmallIcon(R.drawable.noti)
                    .build();
	        startForeground(10, notification);
		}
		// The listener is registered before loadPreferences, so writes made while loading, such as
		// a sync result, route through onSharedPreferenceChanged.
		prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
		prefs.registerOnSharedPreferenceChangeListener(this);
		// Language type is stored as a numeric string and applied before any resource strings are
		// read.
		BarClockApplication.setAppLocale(appContext, Integer.parseInt(prefs.getString("config_language_type", "0"))) ;
		// Resumes the NTP server rotation where the last failure left it.
		ntpIndex = prefs.getInt("NTP", 0);
		loadPreferences();
		if(syncEnabled == true){
			startNtpSync();
		}
		// A ticker left over from an earlier instance is resumed instead of starting a second
		// thread.
		if( null == tickTimer	){
			tickHandler = new TickHandler(appContext);
			tickTimer =  new TickerThread(tickHandler, 1000);
			tickTimer.start();
		}else { 
			tickTimer.unpause();
		}
		// Needed before the receivers run, since both read the keyguard state through this
		// manager.
		keyguardManager = (KeyguardManager) appContext.getApplicationContext().getSystemService(KEYGUARD_SERVICE);
		registerScreenReceiver(appContext);
		registerUserPresentReceiver(appContext);
		registerSensor();
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// With the clock off, the placeholder from above (API 26+) stays in place until
		// onStartCommand runs.
		if(widgetOn == true) updateForeground();
	}

	@Override
	public void onDestroy()
	{
		// The restart broadcast is sent only while the clock is meant to be shown.
		if( widgetOn )
			sendBroadcast(new Intent("BarClockRestartEvent"));
		super.onDestroy();

		// An exception in any step skips the remaining steps in this block and is discarded.
		try {
			prefs.unregisterOnSharedPreferenceChangeListener(this);
			getApplicationContext().unregisterReceiver(screenReceiver);
			getApplicationContext().unregisterReceiver(userPresentReceiver);
			unregisterSensor();
		} catch ( Exception e ) {
		}

		// Quitting and nulling the static references lets the next onCreate build a fresh ticker
		// and handler.
		if( tickTimer != null  ) {
			try {
				tickTimer.quit();
				tickTimer = null;
				tickHandler = null;
			} catch ( Exception e ) {
			
			}
		}

		// Cleared so the stale service is not reused as a context.
		appContext = null;
		stopForeground(true);
		notificationManager.cancelAll();

	}
	
	/*----------------------------------------------------------------------------------------------*/    
	/*	Variables for Sync
	 *	동기화 상태와 동기화 처리 동작의 변수(지역변수를 포함)
	 */    
	/*----------------------------------------------------------------------------------------------*/    
	Date syncTime = null;
	
	/*----------------------------------------------------------------------------------------------*/    
	/*	For sensor handling
	 */    
	/*----------------------------------------------------------------------------------------------*/    
	SensorManager sensorManager = null;
	/**
	 * Indexed by shakeLevel, so the stored level must be 0-4; the default level 2 needs a force
	 * above 1000.
	 */
	private final int[] SHAKE_THRESHOLDS = { 500, 700, 1000, 1500, 2500 };

	/*----------------------------------------------------------------------------------------------*/    
	/*	Receiver for screen and user comming
	*/    
	/*----------------------------------------------------------------------------------------------*/    
	BroadcastReceiver userPresentReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Unlocking may change whether the lock-screen rule hides the clock, so the foreground
			// state is rebuilt.
			if( intent.getAction().equals(Intent.ACTION_USER_PRESENT) ) {
				keyguardLocked = keyguardManager.inKeyguardRestrictedInputMode();
				updateForeground();
			}
		}
	};

	BroadcastReceiver screenReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Screen on resumes ticking and refreshes the keyguard state but does not rebuild the
			// notification itself.
			if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
				screenOnFlag = true;
				keyguardLocked = keyguardManager.inKeyguardRestrictedInputMode();
				if( null != tickTimer) 	tickTimer.unpause();
			}
			
			if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
				// Screen off removes the notification and pauses the ticker, so no per-second
				// rebuilds happen while the screen is dark.
				notificationManager.cancelAll();
				stopForeground(true);
				screenOnFlag = false;
				keyguardLocked = keyguardManager.inKeyguardRestrictedInputMode();
				if( null != tickTimer) 	tickTimer.pause();
			}
		}
	};

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	/*----------------------------------------------------------------------------------------------*/    
	@Override
	public void onSensorChanged(SensorEvent event) {
		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) { 
			synchronized (this) {
				// Guarded by the service lock so the previous values and the last shake time are
				// read and written together.
				long curTime = System.currentTimeMillis();
				long gap = curTime - lastShakeTime;
				sensorX = event.values[SensorManager.DATA_X];
				sensorY = event.values[SensorManager.DATA_Y];
				sensorZ = event.values[SensorManager.DATA_Z];
				// Uses the change in the sum of the three axes, scaled by 50; for example a sum
				// going from 9.8 to 30.0 gives 20.2*50 = 1010, over the level-2 threshold of 1000.
				shakeForce = Math.abs(sensorX + sensorY + sensorZ - prevX- prevY - prevZ)*  50;
				// A second shake within 700 ms of the last accepted one is ignored.
				if (shakeForce > SHAKE_THRESHOLDS[shakeLevel]
						&& gap > 700) {
					lastShakeTime = curTime;
					if (shakeOn) {
						SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
				    	SharedPreferences.Editor edit = sp.edit();
						if (widgetOn){
							// Only the preference is written here; the change listener then calls
							// loadWidgetOn and updateWidget and rebuilds the notification.
							edit.putBoolean("key_barclock_on", false);
							if(null != BarClockConfigActivity.clockOnPref )	BarClockConfigActivity.clockOnPref.setChecked(false);
						}else{
				    			edit .putBoolean("key_barclock_on", true);
				    			if(null != BarClockConfigActivity.clockOnPref )	BarClockConfigActivity.clockOnPref.setChecked(true);
							}
				    		edit.commit();	
					}
				}
				// Updated on every event, shake or not, so each comparison is against the event
				// just before it.
				prevX = event.values[SensorManager.DATA_X];
				prevY = event.values[SensorManager.DATA_Y];
				prevZ = event.values[SensorManager.DATA_Z];
			}
		}
	}

	/*----------------------------------------------------------------------------------------------*/    
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// The on/off key also refreshes the home-screen widget icon; each other key reloads only
		// its own field.
		if (key.equals("key_barclock_on")) {
			loadWidgetOn();
			updateWidget(this, false);	
		} else {
			if (key.equals("key_barclock_font_size")) {
				loadFontSize();
			} else if (key.equals("key_barclock_text_color")) {
				loadTextColor();
			} else if (key.equals("key_barclock_back_color")) {
				loadBackColor();
			} else if (key.equals("key_barclock_text_color_change")) {
				loadTextColorChange();
			} else if (key.equals("key_barclock_back_color_change")) {
				loadBackColorChange();
			} else if (key.equals("key_barclock_restart_on")) {
				loadRestartOn();
			} else if (key.equals("key_barclock_lock_on")) {
				loadLockOn();
			} else if (key.equals("key_barclock_shake_on")) {
				loadShakeOn();
			} else if (key.equals("key_barclock_shake_level")) {
				loadShakeLevel();
			} else if (key.equals("key_barclock_switch_on")) {
				loadSwitchOn();
			} else if (key.equals("key_barclock_sync_on")) {
				loadSyncOn();
			} else if (key.equals("key_barclock_adjust_second")) {
				loadAdjustSecond();
			} else if (key.equals("key_auto_sync_on")) {
				loadAutoSyncOn();
			} else if (key.equals("key_auto_sync_interval")) {
				loadAutoSyncInterval();
			}
		}
		// Runs for every key, including ones with no branch such as the saved sync offset.
		updateForeground();
	}
	/*----------------------------------------------------------------------------------------------*/    
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
	   	// keyguardManager is set in onCreate, which always runs before the first start command.
	   	keyguardLocked = keyguardManager.inKeyguardRestrictedInputMode();
	   	
		// Replaces any earlier foreground notification under the same id 10 with a fully built
		// clock.
		startForeground(10, buildNotification());
		// START_STICKY asks the system to recreate the service after it is killed.
		return START_STICKY;
	}

}
