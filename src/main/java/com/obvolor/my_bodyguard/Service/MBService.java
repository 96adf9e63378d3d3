/*
 * Runs the app's long-lived background work as a foreground service. On creation it loads settings
 * if needed, posts an ongoing notification, and starts java.util.Timer schedules for Wi-Fi
 * scanning, CP data checks, location polling, periodic data updates, a per-minute alive counter
 * and a 5-second main tick. Most state is shared through static fields of MBData, AppSettings,
 * DataManager, MBLocationManager and MBScanAccesspoints, and the timer tasks read
 * MBData.buttonRiscValue to decide whether to work or stay idle in standby. Headset plug
 * broadcasts switch a media-button receiver on or off. onDestroy cancels the tasks and timers and
 * unregisters the receivers registered here.
 */
package com.obvolor.my_bodyguard.Service;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.obvolor.my_bodyguard.HeadsetChooserActivity;
import com.obvolor.my_bodyguard.MainActivity;
import com.obvolor.my_bodyguard.MediaButtonReceiver;
import com.obvolor.my_bodyguard.R;
import com.obvolor.my_bodyguard.Service.Beacons.BeaconManager;
import com.obvolor.my_bodyguard.Service.Beacons.MBScanAccesspoints;
import com.obvolor.my_bodyguard.Service.Data.DataManager;

import java.lang.reflect.Method;
import java.util.Timer;
import java.util.TimerTask;

public class MBService extends Service {
	private static final String TAG = "MBService";
	private Intent serviceIntent;
	/**
	 * Set at the start of onCreate and read by the static SetCPUToHighPower, so that method needs
	 * onCreate to have run on some instance first.
	 */
	private static Context appContext;
	private Timer mUpdateLocationTimer;
	/**
	 * Shared wake lock: SetCPUToHighPower replaces it with a newly acquired lock, SetCPUToLowPower
	 * releases it and sets it to null, and onDestroy releases it.
	 */
	public static PowerManager.WakeLock mWakeLock;

	/**
	 * Assigned in onCreate only when AppSettings.settingsUpdated is false; GetButtonValues and
	 * SaveButtonValues both read it, and a null value there ends in their catch block.
	 */
	public static SharedPreferences sharedPref; // shared preferences

	/**
	 * Non-null while the component is registered with the AudioManager; shutdownMiKey sets it back
	 * to null so the next enableButtonReceiver registers it again.
	 */
	private ComponentName mMediaButtonComponent;
	private MediaButtonReceiver mMediaButtonReceiver;
	private AudioManager mAudioManager;

	private IntentFilter mFilter;
	private IntentFilter mPowerFilter;
	private Timer mDataManagerTimer;
	private Timer mAliveDataTimer;

	/**
	 * A no-argument Handler binds to the looper of the thread that builds the service, so
	 * runnables posted from the Timer threads run on that thread instead.
	 */
	private Handler dataHandler = new Handler();
	private Handler aliveHandler = new Handler();

	private Timer mTickTimer;

	/**
	 * The data timer's first run comes at delay 0; UpdateData uses this flag to skip that run and
	 * clears it afterwards.
	 */
	private boolean skipFirstTimer = true;

	private TimerTask updateDataManagerTask;
	private TimerTask updateAliveDataManagerTask;

	private Timer mWifiTimer;
	private Timer mUpdateCPTimer;

	/**
	 * Makes the CP timer ignore its immediate first run, so the first CheckCPDataToSend call comes
	 * one settingCPInterval after creation.
	 */
	boolean skipCPDataFirstTime = true;

	@Override
	public IBinder onBind(Intent intent) {
		// Returns the LocalBinder so a client in the same process can reach this instance through
		// getServerInstance.
		return mBinder;
	}

	@Override
	public void onDestroy() {

		super.onDestroy();
		// All teardown steps run in order inside one try block, so an exception in one step leaves
		// the later steps undone and is only logged.
		try {

			Toast.makeText(this, R.string.service_stopped, Toast.LENGTH_LONG)
					.show();
			FileManager.saveLogging("MBService - OnDestroy");

			// Cancels the data and alive TimerTasks before their timers are cancelled further
			// down.
			stopDataManagerTask();

			// Each of these static receivers is unregistered only when its field is non-null.
			if (MBScanAccesspoints.receiverWifi != null)
				unregisterReceiver(MBScanAccesspoints.receiverWifi);

			if (MBDeviceState.mDeviceBatteryInfoReceiver != null)
				unregisterReceiver(MBDeviceState.mDeviceBatteryInfoReceiver);

			if (MBDeviceState.mDevicePowerReceiver != null)
				unregisterReceiver(MBDeviceState.mDevicePowerReceiver);

			if (mMediaButtonReceiver != null)
				unregisterReceiver(mMediaButtonReceiver);

			if (mWakeLock != null) {
				mWakeLock.release();
			}

			if (updateWifiTask != null)
				updateWifiTask.cancel();

			// Timer.cancel discards scheduled tasks and ends the timer thread once any running
			// task returns; purge clears the cancelled tasks, and nulling the field lets a null
			// check create a new timer later.
			if (mWifiTimer != null) {
				mWifiTimer.cancel();
				mWifiTimer.purge();
				mWifiTimer = null;
			}

			if (mUpdateLocationTimer != null) {
				mUpdateLocationTimer.cancel();
				mUpdateLocationTimer.purge();
				mUpdateLocationTimer = null;
			}

			if (mDataManagerTimer != null) {
				mDataManagerTimer.cancel();
				mDataManagerTimer.purge();
				mDataManagerTimer = null;
			}

			if (mAliveDataTimer != null) {
				mAliveDataTimer.cancel();
				mAliveDataTimer.purge();
				mAliveDataTimer = null;
			}

			if (mTickTimer != null) {
				mTickTimer.cancel();
				mTickTimer.purge();
				mTickTimer = null;
			}

			if (mUpdateCPTimer != null) {
				mUpdateCPTimer.cancel();
				mUpdateCPTimer.purge();
				mUpdateCPTimer = null;
			}

			// Location updates stop before the DataManager state machine is shut down below.
			MBLocationManager.StopLocationManager();

			serviceIntent = null;

			// DataManager's state machine timer is static. Cancelling it, stopping the machine,
			// killing its data tasks and setting STATE_IDLE leaves DataManager idle;
			// onStartCommand relies on the null timer field to set idle as well.
			if (DataManager.statemachineTimer != null) {
				DataManager.statemachineTimer.cancel();
				DataManager.statemachineTimer.purge();
				DataManager.statemachineTimer = null;
			}
			DataManager.SM_Stop();
			DataManager.KillDataTasks(); // remove all data tasks
			DataManager.setStateDataManager(DataManager.StateDataManager.STATE_IDLE);

			// onCreate registers it last, so it is released last.
			unregisterReceiver(mHeadsetReceiver);

		} catch (Exception e) {
			FileManager.saveLogging("MBService - Destroy - Exception "
					+ e.toString());
			Log.e(TAG, "Exception OnDestroy()" + e.toString());
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Set before the try block, so the static wake-lock helper has a context even if the rest
		// of onCreate fails.
		appContext = getApplicationContext();
		try {

			// When AppSettings.settingsUpdated is already true, this whole block is skipped and
			// sharedPref keeps whatever value it already holds.
			if (!AppSettings.settingsUpdated) { // make sure all settings are
												// loaded

				FileManager
						.saveLogging("MBService- onCreate() - CRASH?? setingupdate = false => get settings");
				sharedPref = PreferenceManager
						.getDefaultSharedPreferences(MBService.this);

				// From API 23, READ_PHONE_STATE is a runtime permission, so the device id is read
				// only when it has been granted; otherwise "0" is stored. Older versions read it
				// directly.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					if (ContextCompat.checkSelfPermission(this,
							Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
						MBData.MBImeiNumber = GetImeiNumber();
					} else
						MBData.MBImeiNumber = "0";
				} else {
					MBData.MBImeiNumber = GetImeiNumber();
				}

				// If the package lookup fails, only the stack trace is printed and MBversionName
				// keeps its previous value.
				try {
					MBData.MBversionName = getPackageManager().getPackageInfo(
							getPackageName(), 0).versionName;
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}

				// Settings must be loaded before the timers below, because their periods and
				// on/off switches come from AppSettings fields.
				AppSettings.UpdateSettings(sharedPref); // read all settings
														// again, so data
														// settings too
				FileManager.LoadDataFromFile(); // load data
			}

			FileManager.saveLogging("MBService - OnCreate()");
			// set the button status for risc-settings or standby
			GetButtonValues();

			// run as foreground service with an ongoing notification
			Intent notificationIntent = new Intent(this, MainActivity.class);
			// Request code 0 and flags 0 give a PendingIntent that opens MainActivity when the
			// notification is tapped.
			PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
					notificationIntent, 0);
			Notification.Builder mNotificationBuilder = new Notification.Builder(
					this);
			mNotificationBuilder
					.setContentIntent(contentIntent)
					.setSmallIcon(R.drawable.obvolor_statusbar)
					.setContentTitle(getText(R.string.app_name))
					.setContentText(getText(R.string.app_name) + " Service")
					.setOngoing(true);
			Notification mNotification = mNotificationBuilder.build();
			// The flags are ORed onto the built notification so the user cannot clear it while the
			// service runs.
			mNotification.flags |= Notification.FLAG_NO_CLEAR
					| Notification.FLAG_ONGOING_EVENT
					| Notification.FLAG_FOREGROUND_SERVICE;

			// Binds the notification, with id 1, to this service and runs it in the foreground,
			// which makes the system less likely to kill it.
			startForeground(1, mNotification);
			// service are created but are not running
			if (!isMyServiceRunning()) {
				FileManager
						.saveLogging("MBService - Create - not running -> StartService");
				serviceIntent = new Intent(this, MBService.class);
				startService(serviceIntent);
			} else {
				FileManager.saveLogging("MBService - Create - already running");
			}

			// On API 23 and up the scan timer and Wi-Fi receiver start only with
			// ACCESS_FINE_LOCATION granted. Otherwise the timer field stays null, and the next
			// onCreate tries again.
			if (mWifiTimer == null) {
				FileManager
						.saveLogging("MBService - Create - Create new WifiTimer");
			
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					if (ContextCompat.checkSelfPermission(this,
							Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) { // permission
																				// already
																				// granted
						mWifiTimer = new Timer();
						// Each tick of updateWifiTask requests a scan; the results come back
						// through receiverWifi, registered just below for
						// SCAN_RESULTS_AVAILABLE_ACTION.
						mWifiTimer.schedule(updateWifiTask, 0,
								AppSettings.settingWifiScanInterval);
						MBScanAccesspoints.StartWifiManager((WifiManager) getApplicationContext()
								.getSystemService(Context.WIFI_SERVICE));

						registerReceiver(MBScanAccesspoints.receiverWifi,
								new IntentFilter(
										WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
					} else {
						FileManager
								.saveLogging("MBService - Create - Android 6 : No location permission");
					}

				} else {
					mWifiTimer = new Timer();
					mWifiTimer.schedule(updateWifiTask, 0,
							AppSettings.settingWifiScanInterval);

					MBScanAccesspoints.StartWifiManager((WifiManager) getApplicationContext()
							.getSystemService(Context.WIFI_SERVICE));

					registerReceiver(MBScanAccesspoints.receiverWifi,
							new IntentFilter(
									WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
				}
			}
			FileManager.saveLogging("MBService - Create - WifiTimer is running");
			// check if CP is needed
			if (AppSettings.settingUseCP) {
				// The CP timer is decided once, at creation; changing settingUseCP later neither
				// starts nor stops it here.
				if (mUpdateCPTimer == null) {
					FileManager
							.saveLogging("MBService - Create - create new CPTimer, interval  = "
									+ AppSettings.settingCPInterval);
					mUpdateCPTimer = new Timer(); // new timer
					mUpdateCPTimer.schedule(new TimerTask() {

						@Override
						public void run() {

							// The first run happens at delay 0 and only clears the flag; every
							// later run, one settingCPInterval apart, checks CP data.
							if (skipCPDataFirstTime)
								skipCPDataFirstTime = false;
							else
								BeaconManager.CheckCPDataToSend();
						}

					}, 0, AppSettings.settingCPInterval);
				}
				FileManager.saveLogging("MBService - Create - cpTimer is running");
			} else {
				FileManager.saveLogging("MBService - Create - cp not active");
			}

			// Location polling follows the same permission rule as Wi-Fi scanning: on API 23 and
			// up it needs ACCESS_FINE_LOCATION.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

				if (ContextCompat.checkSelfPermission(this,
						Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

					if (MBLocationManager.mLocationManager == null) {
						FileManager
								.saveLogging("MBService - Create - Create new LocationManager");

						MBLocationManager.mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
					}

					if (mUpdateLocationTimer == null) {
						FileManager
								.saveLogging("MBService - Create - create new LocTimer, interval  = "
										+ AppSettings.settingLocationScanInterval);
						mUpdateLocationTimer = new Timer(); // new timer

						// The Timer thread only posts LocationTask to locHandler, so the location
						// work runs on that handler's looper and not on the timer thread.
						mUpdateLocationTimer.schedule(new TimerTask() {
							@Override
							public void run() {
								MBLocationManager.locHandler.post(MBLocationManager.LocationTask);
							}

						}, 0, AppSettings.settingLocationScanInterval);
					}
					FileManager
							.saveLogging("MBService - Create - locTimer is running");
				} else { // permission not granted
					FileManager
							.saveLogging("MBService - Create - permission location not active");
				}

			} else { // oke lower version
				if (MBLocationManager.mLocationManager == null) {
					FileManager
							.saveLogging("MBService - Create - Create new LocationManager");
					MBLocationManager.mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
				}

				if (mUpdateLocationTimer == null) {
					FileManager
							.saveLogging("MBService - Create - create new LocTimer, interval  = "
									+ AppSettings.settingLocationScanInterval);
					mUpdateLocationTimer = new Timer(); // new timer

					mUpdateLocationTimer.schedule(new TimerTask() {
						@Override
						public void run() {
							MBLocationManager.locHandler.post(MBLocationManager.LocationTask);
						}

					}, 0, AppSettings.settingLocationScanInterval);
				}
				FileManager.saveLogging("MBService - Create - locTimer is running");
			}
			// The timer must exist before doTimerTask, which schedules onto mDataManagerTimer at
			// the settingUpdateInterval period.
			if (mDataManagerTimer == null) {
				FileManager
						.saveLogging("MBService - Create - create new updateLocationTimer, interval  = "
								+ AppSettings.settingLocationScanInterval);
				mDataManagerTimer = new Timer(); // new timer
				doTimerTask();

			}

			// RegisterReceivers sits inside this null check, so the battery and power receivers
			// are registered only when the alive timer is newly created.
			if (mAliveDataTimer == null) {
				FileManager
						.saveLogging("MBService - Create - create new alivedataTimer : interval = "
								+ AppSettings.settingAliveIntervalTime);
				mAliveDataTimer = new Timer(); // new timer
				doAliveTimerTask();

				RegisterReceivers();

			}
			// RunMainTimer runs directly on this timer's thread, first after 10 ms and then every
			// 5000 ms, with no handler in between.
			if (mTickTimer == null) {
				mTickTimer = new Timer();
				mTickTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						RunMainTimer();

					}
				}, 10, 5000);

			}
			FileManager.saveLogging("MBService - Create - updateLocationTimer is running");

			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(Intent.ACTION_HEADSET_PLUG);

			// ACTION_HEADSET_PLUG is a sticky broadcast, so registering delivers the last plug
			// state at once and mHeadsetReceiver runs right after creation.
			registerReceiver(mHeadsetReceiver, intentFilter);

		} catch (Exception e) {
			FileManager.saveLogging("MBService - Create - Exception "
					+ e.toString());
			Log.e(TAG, "Exception OnCreate()" + e.toString());

		}

	}

	/**
	 * Stops location updates and the polling timer, then builds a new timer. With fastresponse
	 * true, it polls every TIME_TEN_SECONDS; otherwise it polls at settingLocationScanInterval.
	 * RunMainTimer calls it with true to speed up after an alarm, and with false to return to
	 * normal once a fresh fix has been sent.
	 */
	public void resetLocationManager(boolean fastresponse) {

		MBLocationManager.StopLocationManager();
		if (mUpdateLocationTimer != null) {
			mUpdateLocationTimer.cancel();
			mUpdateLocationTimer.purge();
			mUpdateLocationTimer = null;
		}
		int intervalTime;
		// Because the timer was set to null just above, the null checks below always create a new
		// timer with this interval.
		if (fastresponse)
			intervalTime = MBConstants.TIME_TEN_SECONDS; // shorter interval for a quick location fix
		else intervalTime = AppSettings.settingLocationScanInterval;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

			if (ContextCompat.checkSelfPermission(this,
					Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

				if (MBLocationManager.mLocationManager == null) {
					FileManager
							.saveLogging("MBService - Create - Create new LocationManager");

					MBLocationManager.mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
				}

				if (mUpdateLocationTimer == null) {
					FileManager
							.saveLogging("MBService - Create - create new LocTimer, interval  = "
									+ AppSettings.settingLocationScanInterval);
					mUpdateLocationTimer = new Timer(); // new timer

					mUpdateLocationTimer.schedule(new TimerTask() {
						@Override
						public void run() {
							MBLocationManager.locHandler.post(MBLocationManager.LocationTask);
						}

					}, 0, intervalTime);
				}
				FileManager
						.saveLogging("MBService - Create - locTimer is running");
			} else { // permission not granted
				FileManager
						.saveLogging("MBService - Create - permission location not active");
			}

		} else { // oke lower version
			if (MBLocationManager.mLocationManager == null) {
				FileManager
						.saveLogging("MBService - Create - Create new LocationManager");
				MBLocationManager.mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			}

			if (mUpdateLocationTimer == null) {
				FileManager
						.saveLogging("MBService - Create - create new LocTimer, interval  = "
								+ AppSettings.settingLocationScanInterval);
				mUpdateLocationTimer = new Timer(); // new timer

				mUpdateLocationTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						MBLocationManager.locHandler.post(MBLocationManager.LocationTask);
					}

				}, 0, intervalTime);
			}
			FileManager.saveLogging("MBService - Create - locTimer is running");
		}

	}

	/**
	 * Any previous lock is released first, then a new PARTIAL_WAKE_LOCK is acquired with no
	 * timeout; it keeps the CPU awake until SetCPUToLowPower or onDestroy releases it.
	 */
	public static void SetCPUToHighPower() {
		
		PowerManager pm = (PowerManager) appContext
				.getSystemService(Context.POWER_SERVICE);
		FileManager.saveLogging("MBService - SetCPUToHighPower");

		try { // always release CPU to be sure we get a new one
			if (mWakeLock != null)
				mWakeLock.release();
		} catch (Exception e) {
			// A failed release sets the reference to null, so the code below still creates and
			// acquires a new lock.
			mWakeLock = null;
			FileManager.saveLogging("MBService - SetCPUToHighPower - Exception "
					+ e.toString());
		}

		try {
			if (pm == null)
				FileManager
						.saveLogging("MBService - SetCPUToHighPower powermanager == null");

			mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
					"MBWakelockTag");
			mWakeLock.acquire();

		} catch (Exception e) {
			FileManager.saveLogging("MBService - Set new wakelock - Exception "
					+ e.toString());
		}
	}

	/**
	 * Releases the lock only if it is held, because releasing an unheld reference-counted wake
	 * lock throws. The reference is set to null in every case, so the next SetCPUToHighPower
	 * creates a fresh lock.
	 */
	public static void SetCPUToLowPower() {
		FileManager.saveLogging("MBService - SetCPUToLowPower");
		try { // release the held wakelock before dropping the reference
			if (mWakeLock != null && mWakeLock.isHeld())
				mWakeLock.release();
		} catch (Exception e) {
			FileManager.saveLogging("MBService - SetCPUToLowPower - Exception "
					+ e.toString());
		}
		mWakeLock = null;
	}

	/**
	 * Called from onCreate only when the alive timer is created there; the receivers themselves
	 * are static fields of MBDeviceState and are unregistered in onDestroy.
	 */
	public void RegisterReceivers() { // register battery, power and screen receiver

		FileManager.saveLogging("MBService________>Register Receivers");

		/* register battery filter */

		mFilter = new IntentFilter();
		mFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
		mFilter.addAction(Intent.ACTION_BATTERY_LOW);
		mFilter.addAction(Intent.ACTION_BATTERY_OKAY);

		// ACTION_BATTERY_CHANGED is sticky, so this registration delivers the current battery
		// state straight away.
		registerReceiver(MBDeviceState.mDeviceBatteryInfoReceiver, mFilter);

		/* register screen ON and screen POWER */

		// register Power and screen on off , register
		mPowerFilter = new IntentFilter();

		// Screen on/off broadcasts reach only receivers registered at runtime, which is why these
		// actions go through registerReceiver here.
		mPowerFilter.addAction(Intent.ACTION_POWER_CONNECTED);
		mPowerFilter.addAction(Intent.ACTION_SCREEN_OFF);
		mPowerFilter.addAction(Intent.ACTION_SCREEN_ON);

		mPowerFilter.addAction(Intent.ACTION_SHUTDOWN);

		registerReceiver(MBDeviceState.mDevicePowerReceiver, mPowerFilter);

	}

	/**
	 * Returns TelephonyManager.getDeviceId(); onCreate calls it only after checking
	 * READ_PHONE_STATE on API 23 and up.
	 */
	public String GetImeiNumber() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		return tm.getDeviceId();

	}

	/**
	 * An IntentFilter holds one priority and one set of actions and categories. The repeated calls
	 * leave a single filter that matches any of the three actions at Integer.MAX_VALUE priority.
	 * A receiver from an earlier plug is unregistered first. The audio manager component is
	 * registered once, and again after an unplug has dropped it.
	 */
	private void enableButtonReceiver() {
		FileManager.saveLogging("MBService - enableButtonReceiver");
		// Unregistering the receiver from the previous plug event keeps repeated plug broadcasts
		// from piling up registrations of old instances.
		if (mMediaButtonReceiver != null)
			unregisterReceiver(mMediaButtonReceiver);
		mMediaButtonReceiver = new MediaButtonReceiver();
		IntentFilter intentfilterTime = new IntentFilter();
		intentfilterTime.addAction(Intent.ACTION_MEDIA_BUTTON);
		intentfilterTime.addCategory(Intent.CATEGORY_DEFAULT);
		intentfilterTime.setPriority(Integer.MAX_VALUE);

		intentfilterTime.addAction("android.intent.action.WEB_SEARCH");
		intentfilterTime.addCategory(Intent.CATEGORY_DEFAULT);
		intentfilterTime.setPriority(Integer.MAX_VALUE);

		intentfilterTime.addAction("android.intent.action.VOICE_SEARCH_HANDS_FREE");
		intentfilterTime.addCategory(Intent.CATEGORY_DEFAULT);
		intentfilterTime.setPriority(Integer.MAX_VALUE);

		registerReceiver(mMediaButtonReceiver, intentfilterTime);

		mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		if (mMediaButtonComponent == null) {
			mMediaButtonComponent = new ComponentName(getPackageName(),
					MediaButtonReceiver.class.getName());
			// Routes media button key events to the MediaButtonReceiver component through the
			// AudioManager, in addition to the runtime-registered instance above.
			mAudioManager.registerMediaButtonEventReceiver(mMediaButtonComponent);

		}
	}

	/**
	 * Undoes only the AudioManager registration and clears the component so enableButtonReceiver
	 * will register it again; the runtime-registered mMediaButtonReceiver stays registered until
	 * the next enableButtonReceiver or onDestroy.
	 */
	private void shutdownMiKey() {
		FileManager.saveLogging("MBService - shutdownMiKey");

		mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		mAudioManager.unregisterMediaButtonEventReceiver(mMediaButtonComponent);
		mMediaButtonComponent = null;

	}

	/**
	 * Decides per plug event: a button the user has confirmed, or a device named
	 * "emergency-button", enables the button receiver. Any other plug (state 1) opens
	 * HeadsetChooserActivity, and an unplug removes the AudioManager registration.
	 */
	private final BroadcastReceiver mHeadsetReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context ctx, Intent intent) {
			if (Intent.ACTION_HEADSET_PLUG.equals(intent.getAction())) {
				FileManager.saveLogging("MBService - Headset Plug action");
				// The extras default to 0 when missing, so a broadcast without "state" is handled
				// as an unplug.
				int state = intent.getIntExtra("state", 0);
				int microphone = intent.getIntExtra("microphone", 0);
				String name = intent.getStringExtra("name");
				// The confirmation flag is consumed here, so it enables the receiver for one plug
				// event only.
				if (MBData.MediaButtonConfirmed) { // button is confimred be
													// user
					MBData.MediaButtonConfirmed = false;
					enableButtonReceiver();
				} else { // button not confirmed, built in headset?
					if (name != null && name.equals("emergency-button")) {
						FileManager
								.saveLogging("MBService - Emergency button plugged");
						enableButtonReceiver();
					} else {
						if (state == 1) { // device plug, still discover on what
											// plug
							Intent mIntent = new Intent(
									getApplicationContext(),
									HeadsetChooserActivity.class);
							// FLAG_ACTIVITY_NEW_TASK is required to start an activity from a
							// service context, which has no task of its own.
							mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							if (mIntent != null) {
								try {
									FileManager
											.saveLogging("---->HeadsetStateBroadcastReceiver......Start headsetchooser");

									startActivity(mIntent);
								} catch (Exception e) {
									Log.e("AppTrackingService", e.getMessage(),
											e);
								}
							}
						}

						else {
							shutdownMiKey();
							FileManager
									.saveLogging("MBService - Headset unplugged");
						}
					}
				}

			}
		}
	};

	@Override
	public void onStart(Intent intent, int startId) { // deprecated
		FileManager.saveLogging("MBService - OnStart");
	

	}

	/**
	 * Runs for each startService call, including the one onCreate makes on itself.
	 */
	public int onStartCommand(Intent intent, int flags, int startId) {
		FileManager
				.saveLogging("MBService - onStartCommand : Received start id "
						+ startId + ": intent = " + intent);

		// Sets DataManager to idle only when no state machine timer exists, so a repeated start
		// does not reset a running state machine.
		if (DataManager.statemachineTimer == null)
			DataManager.setStateDataManager(DataManager.StateDataManager.STATE_IDLE);

		// START_STICKY makes the system recreate the service after killing it and call this method
		// again with a null intent, which the log line then prints as null.
		return START_STICKY;
	}

	/**
	 * Called from the Wi-Fi timer thread through CheckSMSConfig and from the 5-second tick thread
	 * through CheckandSetAppToFront.
	 */
	protected void launchAppOrBringToFront() {

		Intent mIntent = new Intent(getApplicationContext(), MainActivity.class);
		mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		if (mIntent != null) {
			try {
				FileManager
						.saveLogging("MBService---->launchAppOrBringToFront......Start My-App");

				startActivity(mIntent);
			} catch (Exception e) {
				Log.e("AppTrackingService", e.getMessage(), e);
			}
		}
	}

	/**
	 * Compares each running service's class name with this class; any exception gives false, which
	 * makes onCreate call startService.
	 */
	private boolean isMyServiceRunning() {
		try {
			ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
			for (ActivityManager.RunningServiceInfo service : manager
					.getRunningServices(Integer.MAX_VALUE)) {
				if (MBService.class.getName().equals(
						service.service.getClassName())) {
					return true;
				}
			}
			return false;

		} catch (Exception e) {
			Log.e(TAG, "Exception isMyServiceRunning");
		}
		return false;
	}

	/**
	 * Gives clients in the same process a direct reference to the service; no cross-process
	 * interface is defined.
	 */
	public class LocalBinder extends Binder {
		public MBService getServerInstance() {
			return MBService.this;
		}
	}

	private IBinder mBinder = new LocalBinder();

	/**
	 * A TimerTask instance can be scheduled only once; onCreate schedules this one on mWifiTimer,
	 * and onDestroy cancels it.
	 */
	private TimerTask updateWifiTask = new TimerTask() {

		@Override
		public void run() {

			// Runs on every tick, even in standby, so configuration received by SMS brings the app
			// forward whatever the risc mode.
			CheckSMSConfig(); // check for new data (config / ref)

			// Values above RISC_STATUS_STANDBY mean low or high risc; in standby the tick only
			// logs.
			if (MBData.buttonRiscValue > MBConstants.RISC_STATUS_STANDBY) {

				try {
					// The reflective mobile data switch is tried only below Lollipop.
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) // check
																				// actual
																				// activation
																				// of
																				// GPRS
																				// mobile
																				// connection
						CheckGprsConnection();

					MBScanAccesspoints.UpdateApList();

					if (AppSettings.settingUseCP) { // check if
															// static database
															// needs to be
															// updated

						BeaconManager.RefreshCPList(); // with current
																		// cp list

					}

					// UpdateApList above works on the previous scan's results; the list is cleared
					// only after that, so the scan started below fills it fresh.
					if (MBScanAccesspoints.mScanResultsApList.size() > 0)
						MBScanAccesspoints.mScanResultsApList.clear(); // start
																		// new
																		// scan

					FileManager
							.saveExtraLogging("MBService- updateWifiTask Result list AP cleared");

					boolean result;
					// Wi-Fi is switched on only when the setting allows it; with the setting off,
					// a scan still runs if Wi-Fi happens to be enabled.
					if (AppSettings.settingDataWifiOn) { // is wifi scan active
															// in settings
						if (!MBScanAccesspoints.MBWifiManager.isWifiEnabled()) {
							FileManager
									.saveExtraLogging("MBService - WifiTimer, Wifi is off, turning on");
							MBScanAccesspoints.MBWifiManager.setWifiEnabled(true);

						}

					} else { // wifi data scan switched off in settings
						FileManager
								.saveLogging("MBService- updateWifiTask, Data(Wifi) check turned off by user");
					}

					if (MBScanAccesspoints.MBWifiManager.isWifiEnabled()) { // scan
																			// if
																			// wifi
																			// is
																			// on
						FileManager
								.saveExtraLogging("MBService - WifiTimer Start Scan Wifi access points");
						// startScan returns false when the request is not accepted; the result is
						// only logged, and no retry is made before the next tick.
						result = MBScanAccesspoints.MBWifiManager.startScan();
						if (result)
							FileManager
									.saveExtraLogging("MBService, startScan() result OK ");
						else
							FileManager
									.saveExtraLogging("MBService, startScan() result Failed");
					} else
						FileManager
								.saveExtraLogging("MBService - WifiTimer, Could not scan Wifi, Wifi turned off");

				} catch (Exception e) {
					Log.e(TAG, "Exception updateWifiTask " + e.toString());
					FileManager
							.saveExtraLogging("MBService - Exception updateWifiTask : "
									+ e.toString());
				}
			} else
				// standby mode
				FileManager
						.saveExtraLogging("MBService - updateWifiTask not active(Standby modus)");

		}
	};

	/**
	 * Runs on the tick timer thread. After an alarm it waits for a fresh fix: a fix younger than
	 * TIME_UPDATE_LOCATION_AFTER_ALARM is sent and polling returns to normal. Otherwise, a pending
	 * reset switches polling to TIME_TEN_SECONDS once. UpdateLocationAfterAlarm stays true, so
	 * this check repeats every 5 s until a fresh fix arrives.
	 */
	private void RunMainTimer() { // every 5 seconds

		if (MBData.UpdateLocationAfterAlarm) { // trigger from motion or
												// keepawake

			MBLocationManager.LocationInfo mLastReceivedLocationInfo = MBLocationManager
					.GetLastLocationInfo(false); // not trigger new location
													// acquisation

			if (mLastReceivedLocationInfo != null) { // there is a received
														// location

				long diffTime = System.currentTimeMillis()
						- mLastReceivedLocationInfo.mLocation
								.getTime(); // time passed since new location

				if (diffTime < MBConstants.TIME_UPDATE_LOCATION_AFTER_ALARM) { // is
																				// setup
																				// after
																				// a
																				// new
																				// alarm/keep
																				// wake?

					MBData.UpdateLocationAfterAlarm = false;
					// send new location
					DataManager
							.SetupLocationData(mLastReceivedLocationInfo);
					FileManager
							.saveLogging("MBService - new location send after alarm in standby");
					resetLocationManager(false);
				} else if (MBData.LocationManagerResetAfterAlarm) {
					MBData.LocationManagerResetAfterAlarm = false;
					resetLocationManager(true); // reset location manager
				}

			} else if (MBData.LocationManagerResetAfterAlarm) {
				MBData.LocationManagerResetAfterAlarm = false;
				resetLocationManager(true); // reset location manager

			}
		}
		// Both conditions below can call CheckandSetAppToFront within one tick; each call decides
		// on its own whether to launch.
		if (DataManager.SendDataBySms)
			CheckandSetAppToFront();

		// The app is brought forward during an alarm or countdown, except while the motion manager
		// is waiting to check for movement.
		if (DataManager.getStateAlarmMessage() != DataManager.StateSendAlarmMessage.STATE_ALARM_IDLE
				&& MotionManager.mStateMotionManager != MotionManager.StateMotionManager.STATE_WAIT_CHECK_MOVEMENT) { // trigger
																										// from
																										// alarm
																										// or
																										// counting
																										// down
			CheckandSetAppToFront();

		}

	}

	/**
	 * checkScreenActive ends up meaning "no launch needed". A dark screen launches the app. With
	 * the screen on, there is no launch when our package is in front or a DTMF session is not
	 * idle. Any exception, including an empty task list at get(0), also launches the app.
	 */
	private void CheckandSetAppToFront() {
		boolean checkScreenActive = false;

		PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			checkScreenActive = powerManager.isInteractive();
		else
			checkScreenActive = powerManager.isScreenOn();

		if (checkScreenActive) {
			try {
				ActivityManager am = (ActivityManager) this
						.getSystemService(ACTIVITY_SERVICE);

				// The first in the list of RunningTasks is always the foreground
				// task.
				ActivityManager.RunningTaskInfo foregroundTaskInfo = am.getRunningTasks(
						Integer.MAX_VALUE).get(0);

				// Package names are compared without regard to case; any match counts as the app
				// already being in front.
				if (foregroundTaskInfo.topActivity.getPackageName()
						.equalsIgnoreCase(this.getPackageName())) {

					checkScreenActive = true;
				} else {
					if (MBDtmf.mStateDtmf != MBDtmf.StateDtmf.STATE_DTMF_IDLE)
						checkScreenActive = true;
					else
						checkScreenActive = false; // make sure pop up in front
				}

			} catch (Exception e) {
				checkScreenActive = false;
				FileManager
						.saveLogging("MBService - CheckandSetAppToFront, exception "
								+ e.toString());
				Log.e(TAG, "Exception CheckandSetAppToFront " + e.toString());
			}

		}

		if (!checkScreenActive) {
			// screen off or app not in front
			launchAppOrBringToFront();
		}

	}

	/**
	 * Runs only when settingDataGprsOn is set and mobile network info exists but is not connected.
	 * It then calls the hidden ConnectivityManager.setMobileDataEnabled by reflection; any failure
	 * is caught and logged.
	 */
	public void CheckGprsConnection() {

		if (AppSettings.settingDataGprsOn) {

			ConnectivityManager connectivityManager = (ConnectivityManager) getApplicationContext()
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo mobileInfo = connectivityManager
					.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			if ((mobileInfo != null) && !mobileInfo.isConnected()) {
				FileManager
						.saveLogging("MBService - CheckGprsConnection GPRS is not connected : switching on");
				// use reflection
				try {
					// getMethod finds only public methods, and setAccessible(true) lets invoke run
					// without access checks.
					Method dataMtd = ConnectivityManager.class.getMethod(
							"setMobileDataEnabled", boolean.class);
					dataMtd.setAccessible(true);
					dataMtd.invoke(connectivityManager, true); // switch on
					FileManager
							.saveLogging("MBService - CheckGprsConnection GPRS set to ON");
				} catch (Exception e) {
					FileManager
							.saveLogging("MBService - CheckGprsConnection exception : "
									+ e.toString());
					e.printStackTrace();
				}

			} else
				FileManager
						.saveLogging("MBService - CheckGprsConnection GPRS is Connected");
		} else
			FileManager
					.saveLogging("MBService GPRS not activated, Setting switched off");
	}

	/**
	 * These SMSConfig flags are not cleared here, so while any of them stays true the app is
	 * brought forward on every Wi-Fi timer tick.
	 */
	private void CheckSMSConfig() {

		if (SMSConfig.SMSConfigDataAppReceived || SMSConfig.SMSConfigDataServerReceived
				|| SMSConfig.SMSConfigDataPhoneReceived || SMSConfig.SMSConfigSubscriptionReceived) {
			// configuration received by SMS, show the app

			launchAppOrBringToFront();

		}

	}

	/**
	 * Cancels the repeating tasks; runnables already posted to dataHandler or aliveHandler stay
	 * queued and still run.
	 */
	private void stopDataManagerTask() {
		FileManager.saveLogging("MBService-stopDatamanagerTask called");
		if (updateDataManagerTask != null)
			updateDataManagerTask.cancel();

		if (updateAliveDataManagerTask != null)
			updateAliveDataManagerTask.cancel();

	}

	/**
	 * Needs mDataManagerTimer to be non-null. The timer thread only posts to dataHandler, so
	 * UpdateData runs on the thread that created the service. UpdateData is called only above
	 * standby, so skipFirstTimer stays true through standby, and the first update after leaving
	 * standby is skipped.
	 */
	private void doTimerTask() {

		updateDataManagerTask = new TimerTask() {

			@Override
			public void run() {

				dataHandler.post(new Runnable() {
					public void run() {

						try {
							if (MBData.buttonRiscValue > MBConstants.RISC_STATUS_STANDBY) { // only run
																										// in
																										// low
																										// or
																										// high
																										// risc
								FileManager
										.saveLogging("MBService - doTimerTask : UpdateData (low or high risc) ");
								UpdateData();
							} else {
								FileManager
										.saveLogging("MBService - doTimerTask : No data update (standby mode) ");
							}

						} catch (Exception e) {
							Log.e(TAG, " - doTimerTask Exception : "
									+ e.toString());
						}
					}
				});
			}

		};

		// The first run comes at delay 0; after that it repeats every settingUpdateInterval
		// milliseconds.
		mDataManagerTimer.schedule(updateDataManagerTask, 0,
				AppSettings.settingUpdateInterval);

	}

	/**
	 * Ticks once a minute on aliveHandler. Outside standby, each tick increments RunningTimer and
	 * AliveCounter, and a still-alive event is set up when the counter reaches the configured
	 * interval.
	 */
	private void doAliveTimerTask() {

		updateAliveDataManagerTask = new TimerTask() {

			@Override
			public void run() {

				aliveHandler.post(new Runnable() {
					public void run() {

						try {
							if (MBData.buttonRiscValue > MBConstants.RISC_STATUS_STANDBY) { // only run
																										// in
																										// low
																										// or
																										// high
																										// risc
								FileManager
										.saveLogging("MBService - doAliveTimerTask : Increase alive timer : "
												+ MBData.AliveCounter);
								MBData.RunningTimer++;

								// Post-increment compares the old value. Example: with
								// AliveCounter at 0 and settingAliveIntervalTime 60, ticks 1 to 59
								// see 0 to 58 and fail; tick 60 sees 59, sets up the event and
								// resets to 0. The next event comes 60 ticks later.
								if (MBData.AliveCounter++ >= AppSettings.settingAliveIntervalTime - 1) { // minus
																										// buffertime
																										// 1
																										// minute

									FileManager
											.saveLogging("MBService - doAliveTimerTask : Setup alive msg ");

									DataManager.SetupEventDataL(
											1,
											MBConstants.CAUSE_STILL_ALIVE);
									MBData.AliveCounter = 0;

								}
							} else
								FileManager
										.saveLogging("MBService - doAliveTimerTask : Not active(Standby modus) ");

						} catch (Exception e) {
							Log.e(TAG, "Exception updateAliveDataTimer");
							FileManager
									.saveLogging("MBService - doAliveTimerTask : exception "
											+ e.toString());
						}
					}
				});
			}

		};

		// The first tick comes at delay 0, so the count starts at creation.
		mAliveDataTimer.schedule(updateAliveDataManagerTask, 0,
				MBConstants.TIME_ONE_MINUTE);

	}

	/**
	 * Decides each update between sending beacon data and sending a new location. It uses the
	 * latest fix, the last saved location, and the distance and accuracy thresholds from
	 * AppSettings. Nothing is sent when the recent list is empty or the last saved location is
	 * null.
	 */
	private void UpdateData() {

		// Skips the whole decision on the first call and only sets the flags and time stamp at the
		// end.
		if (!skipFirstTimer) {
			FileManager.saveLogging("MBService - UpdateData() list size  = "
					+ MBLocationManager.mRecentLocationList.size());

			MBLocationManager.LocationInfo mLastReceivedLocationInfo = MBLocationManager
					.GetLastLocationInfo(false); // no new location request

			// Without a fix, or with both GPS and network location switched off, beacon data is
			// the only thing sent.
			if (mLastReceivedLocationInfo == null
					|| (!AppSettings.settingUseGPSLocation && !AppSettings.settingUseNetworkLocation)) {
				// no known location, or no location services active

				FileManager
						.saveLogging("MBService - UpdateData() : Last received Location = null ");

				DataManager.SetupBeaconData(); // use all available
												// data
												// to built send beacondata
			} else {
				// location available
				if (MBLocationManager.mRecentLocationList.size() >= 1) {

					// Both locations are needed for distanceTo; if either is missing, only an
					// error is logged and nothing is sent this round.
					if (MBLocationManager.mLastSavedLocation != null
							&& mLastReceivedLocationInfo.mLocation != null) { // there
																				// is
																				// a
																				// current
																				// fix
																				// and
																				// previous
																				// location

						float locAccuracy = mLastReceivedLocationInfo.mLocation
								.getAccuracy();

						float distance = mLastReceivedLocationInfo.mLocation
								.distanceTo(MBLocationManager.mLastSavedLocation);

						FileManager
								.saveLogging("MBService - UpdateData() : distance = "
										+ distance
										+ ", Accuracy = "
										+ locAccuracy
										+ "\r\n--------------------->Used rx Location lat = "
										+ String.valueOf(mLastReceivedLocationInfo.mLocation
												.getLatitude())
										+ ", long = "
										+ String.valueOf(mLastReceivedLocationInfo.mLocation
												.getLongitude())
										+ "\r\n--------------------->Last Saved Location lat = "
										+ String.valueOf(MBLocationManager.mLastSavedLocation
												.getLatitude())
										+ ", long = "
										+ String.valueOf(MBLocationManager.mLastSavedLocation
												.getLongitude()));

						// A move within settingCurrentLocationDistance metres counts as no move,
						// so beacons are sent instead of a location.
						if (distance <= AppSettings.settingCurrentLocationDistance) { // no
																						// significant
																						// move
							FileManager.saveLogging("MBService - UpdateData() : dist <= "
											+ AppSettings.settingCurrentLocationDistance);

							DataManager.SetupBeaconData(); // use only the
															// available
															// beacons
														
						} else { // distance >
									// smallest
									// location
									// bucket

							FileManager.saveLogging("MBService - UpdateData() : dist > "
											+ AppSettings.settingCurrentLocationDistance);

							// Example: distance 250, accuracy 80, settingMinAccuracyDistance 50
							// and settingNewLocationDistance 100. Accuracy fails, but 250 - 80 =
							// 170 > 100 passes, so the location is sent. With distance 120, 120 -
							// 80 = 40 fails and beacons are sent instead.
							if ((locAccuracy <= AppSettings.settingMinAccuracyDistance)
									|| (distance - locAccuracy > AppSettings.settingNewLocationDistance)) // current
																											// distance
																											// -
																											// accuracy
																											// >
																											// newlocationdistance
							{ // is location
								// accuracy
								// small enough //
								// this location
								// is probably
								// better
								MBLocationManager.mRecentLocationList.add(0, mLastReceivedLocationInfo);

								long dateInMills = System
										.currentTimeMillis(); // use
																// system
																// time,
																// reason
																// non
																// gps
																// fix
								// not the same
								// as gps time
								// !!

								MBLocationManager.mRecentLocationList
										.get(0).locDateTimeInMs = dateInMills;

								DataManager
										.SetupLocationData(mLastReceivedLocationInfo);

								FileManager
										.saveLogging("MBService - UpdateData() : Send new Location");
								// The sent fix becomes the reference point that later distances
								// are measured from.
								MBLocationManager.mLastSavedLocation = mLastReceivedLocationInfo.mLocation;
							} else {
								FileManager
										.saveLogging("MBService - UpdateData() : dist > curDist but not added Accuracy nok or distance-accuracy<=newlocation, so send AP");
								DataManager.SetupBeaconData(); // accuracy not
																// better
																// but we
																// do have a
																// fix
								
							}
						}
					} else {
						FileManager
								.saveLogging("MBService - UpdateData() : Error mLastLocation=null");
					}

				}
			}
		}

		// Cleared after every call, so only the very first call is skipped; StartAppTimeinMills is
		// refreshed on each call.
		skipFirstTimer = false;

		MBData.StartAppTimeinMills = System
				.currentTimeMillis();
	}

	/**
	 * Reads the risc mode and the motion switch from sharedPref into MBData and derives the motion
	 * pause state and Relais_Extern_Contact. onCreate calls it before the timers start, since they
	 * read buttonRiscValue.
	 */
	public static void GetButtonValues() {
		FileManager.saveLogging("MBServiceGetButtonValues()");
		try {
			// Stored as a string and parsed, with RISC_STATUS_LOW as the default; a non-numeric
			// value throws, and the catch leaves all later fields unchanged.
			MBData.buttonRiscValue = Integer.parseInt(sharedPref.getString(
					"pref_risc_value", String.valueOf(MBConstants.RISC_STATUS_LOW))); // low is the default
															// risc value

			MBData.buttonHighRiscMotionActive = sharedPref.getBoolean(
					"pref_activepause_button_value", true);

			// High risc with motion switched off sets the pause state; this method never moves the
			// motion manager out of it.
			if (!MBData.buttonHighRiscMotionActive
					&& MBData.buttonRiscValue == MBConstants.RISC_STATUS_HIGH) { // high risc with motion
														// paused
				MotionManager.mStateMotionManager = MotionManager.StateMotionManager.STATE_PAUSE;

			}

			// Relais_Extern_Contact is true only when risc is high and motion is active; every
			// other combination sets it to false.
			if (!MBData.buttonHighRiscMotionActive
					|| !(MBData.buttonRiscValue == MBConstants.RISC_STATUS_HIGH)) { // pauze mode or low
															// risc settings
				
				FileManager
						.saveLogging("MBServiceGetButtonValues() -> Standby or Low risc in use set to false");
				MBData.Relais_Extern_Contact = false;
			} else {
				FileManager
						.saveLogging("MBServiceGetButtonValues() -> High risc in use set to true");
				MBData.Relais_Extern_Contact = true;
			}

			FileManager.saveLogging("MBServiceGetButtonValues(), RISC_BTN = "
					+ MBData.buttonRiscValue + ", MOTION_PAUZE_BTN = "
					+ MBData.buttonHighRiscMotionActive);

		} catch (Exception e) {
			Log.e(TAG, "GetButtonValues, Exception = " + e.toString());
			FileManager.saveLogging("MBService - GetButtonValues, Exception = "
					+ e.toString());

		}

	}

	/**
	 * Writes the two button values back under the same keys and in the same string and boolean
	 * form that GetButtonValues parses, so the pair round-trips.
	 */
	public static void SaveButtonValues() {

		try {

			FileManager.saveLogging("MBService - SaveButtonValues(), RISC_BTN = "
					+ MBData.buttonRiscValue
					+ ", MOTION_PAUZE_BTN = "
					+ MBData.buttonHighRiscMotionActive);

			// Needs sharedPref to be set; commit writes synchronously before returning, and any
			// exception is only logged.
			SharedPreferences.Editor editor = sharedPref.edit();

			editor.putString("pref_risc_value",
					String.valueOf(MBData.buttonRiscValue));
			editor.putBoolean("pref_activepause_button_value",
					MBData.buttonHighRiscMotionActive);

			// Commit the edits!
			editor.commit();
		} catch (Exception e) {
			Log.e(TAG, "SaveButtonValues, Exception = " + e.toString());
			FileManager.saveLogging("MBService - SaveButtonValues, Exception = "
					+ e.toString());

		}

	}

}
