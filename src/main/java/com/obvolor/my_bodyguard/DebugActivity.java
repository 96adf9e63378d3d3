/*
 * Shows a debug screen that, while visible, redraws itself every
 * AppSettings.settingDebugScreenRefreshTime milliseconds from static state held by other classes.
 * That state covers the latest GPS and network fixes and the recent-location list in
 * MBLocationManager, scanned Wi-Fi access points, BLE beacons, the running time in MBData and the
 * battery level. A Timer started in onCreate posts updateData to the UI thread, and updateData
 * first resets each list view to "Pending" through clearText before overwriting the ones it has
 * data for. onStop cancels the timer and finishes the activity, so each visit builds a fresh
 * screen and timer. One button sends a center-position event through DataManager.
 */
package com.obvolor.my_bodyguard;

import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.obvolor.my_bodyguard.Service.AppSettings;
import com.obvolor.my_bodyguard.Service.Beacons.BeaconManager;
import com.obvolor.my_bodyguard.Service.Beacons.BleManager;
import com.obvolor.my_bodyguard.Service.Beacons.BtleManager;
import com.obvolor.my_bodyguard.Service.Beacons.MBScanAccesspoints;
import com.obvolor.my_bodyguard.Service.Data.DataManager;
import com.obvolor.my_bodyguard.Service.FileManager;
import com.obvolor.my_bodyguard.Service.MBConstants;
import com.obvolor.my_bodyguard.Service.MBData;
import com.obvolor.my_bodyguard.Service.MBLocationManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Timer;
import java.util.TimerTask;

public class DebugActivity extends AppCompatActivity {
	private static final String TAG = "DebugActivity";

	private TextView tvRunningTimeValue;
	private TextView tvApBeacons;
	private TextView tvBtleBeacons;
	private TextView tvLocations;
	private TextView tvlocGps;
	private TextView tvlocNwk;

	/**
	 * Scratch holder for the most recently formatted timestamp; updateData overwrites it for every
	 * line it builds, so between refreshes it just holds the last line's time.
	 */
	private String locDateTime = "testTime";
	private TextView tvBatterylevelValue;

	/**
	 * Created in onCreate and cancelled in onStop; a cancelled Timer cannot be scheduled again,
	 * and onStop also finishes the activity, so no live instance is left without refreshes.
	 */
	private Timer refreshTimer;
	private Button btnCenterPosition;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
			
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_debug);
		// Show the Up button in the action bar.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setIcon(R.drawable.xguardapp);
		actionBar.setLogo(R.drawable.xguardapp);
		actionBar.setDisplayUseLogoEnabled(true);
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setElevation(2.0f);


		tvBatterylevelValue = (TextView) findViewById(R.id.tvBatterylevelValue);
		tvRunningTimeValue = (TextView) findViewById(R.id.tvRunningTime);

		tvLocations = (TextView) findViewById(R.id.tvLocations);
		// Caps the visible height at ten lines, matching the ten recent locations updateData
		// writes here.
		tvLocations.setMaxLines(10);

		tvApBeacons = (TextView) findViewById(R.id.tvApBeacons);
		tvApBeacons.setMaxLines(10);

		tvBtleBeacons = (TextView) findViewById(R.id.tvBtleBeacons);
		tvBtleBeacons.setMaxLines(10);

		tvlocGps = (TextView) findViewById(R.id.tvLocGPS);
		tvlocNwk = (TextView) findViewById(R.id.tvLocNWK);



		// The first tick comes after 10 ms and later ones every settingDebugScreenRefreshTime ms;
		// with a setting of 1000 the screen refreshes at about 10 ms, 1010 ms, 2010 ms and so on.
		refreshTimer = new Timer();
		//	                 Delay  ,  Repeat Time
		refreshTimer.schedule(new TimerTask() {

			@Override

			public void run()
			{
				// TimerTask.run executes on the Timer's own background thread, and views may only
				// be changed on the main thread, so each tick is handed over with runOnUiThread.
				runOnUiThread(new Runnable() {

					@Override
					public void run() {

						updateData();

					}
				});
			}
		},
				10, AppSettings.settingDebugScreenRefreshTime);


		// Clicks go to btnNoMotionListener, which raises a center-position event.
		btnCenterPosition = (Button) findViewById(R.id.btnNoMotion);
		btnCenterPosition.setOnClickListener(btnNoMotionListener);

	    // Both section titles are forced visible here whatever the layout sets.
	    View viewTitleList = findViewById(R.id.title_Recent_List);
	    viewTitleList.setVisibility(View.VISIBLE);
	    View viewTitleLocation = findViewById(R.id.title_Locations);
	    viewTitleLocation.setVisibility(View.VISIBLE);

		
	}

	/**
	 * Only the Up arrow is handled here, by navigating to the parent activity declared for this
	 * screen; every other item goes to the superclass and its result is returned.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = false;
		
		switch (item.getItemId()) {
		
		case android.R.id.home:
			NavUtils.navigateUpFromSameTask(this);
			ret = true;
			break;

		default:
			ret = super.onOptionsItemSelected(item);
			break;
		}
		
		return ret;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Paired with the "closed" line written in onStop, these give open and close markers in
		// the app log.
		FileManager.saveLogging("DEBUG - Activity Started ");
  
	}


	@Override
	public void onStop() {
		super.onStop();
		// Stops future ticks; a refresh already posted to the UI thread may still run once.
		refreshTimer.cancel();
		FileManager.saveLogging("DEBUG - Activity closed ");
		// The screen is closed whenever it leaves the foreground, since the cancelled timer could
		// not restart on return.
		finish();
	}



	/**
	 * Runs at the start of every refresh so that a section with no data shows "Pending" rather
	 * than values from an earlier tick. The BLE view shows "Not in use" when BLE beacons are off,
	 * and updateData handles the GPS and network views the same way.
	 */
	@SuppressWarnings("deprecation")
	private void clearText() {

		String Listtext = "Pending";

		tvApBeacons.setText(Listtext);

		if (AppSettings.settingUseBtleBeacons){
			tvBtleBeacons.setText(Listtext);
		}
		else {
			tvBtleBeacons.setText("Not in use");
		}


		tvlocGps.setText(Listtext);
		tvlocNwk.setText(Listtext);
		tvLocations.setText(Listtext);
		return;
	}



	/**
	 * The whole body is wrapped in one try, so an exception in any section is logged and leaves
	 * that section and every later one as clearText left them until the next tick.
	 */
	private void updateData() {
		String Listtext;

		// A new formatter on each call, giving two-digit day, month and year followed by 24-hour
		// time with seconds.
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
				"dd/MM/yy HH:mm:ss");

		try {
			clearText();

			// Both fixes are read once up front, and the GPS and network branches below use these
			// local references.
			Location mGpsLocation = MBLocationManager.mRxGPSLocation.mLocation;
			Location mNwkLocation =  MBLocationManager.mRxNWKLocation.mLocation;

			//update Running Time Information
			tvRunningTimeValue.setText(MBData.RunningTimer + " min");

			//Update last GPS location from snapshot
			if (AppSettings.settingUseGPSLocation){

				// With GPS enabled but no fix yet, the view keeps the "Pending" text from
				// clearText.
				if (mGpsLocation != null ){
					long dateInMills = mGpsLocation.getTime();
					locDateTime = simpleDateFormat.format(new java.sql.Date(dateInMills));
					// Each line reads "GPS : <time> -> <lat> <lon>,<accuracy>", where the accuracy
					// is Location's value in metres.
					Listtext = "GPS : " + locDateTime + " -> " + locationStringFromLocation( mGpsLocation) + "," + mGpsLocation.getAccuracy();
					tvlocGps.setText(Listtext);
				}

			}
			else {
				tvlocGps.setText("Not in use");
			}

			//Update last Network location from snapshot
			if (AppSettings.settingUseNetworkLocation) {

				if (mNwkLocation != null ){
					long dateInMills = mNwkLocation.getTime();
					locDateTime = simpleDateFormat.format(new java.sql.Date(dateInMills));
					Listtext = "NWK : " + locDateTime + " -> " + locationStringFromLocation( mNwkLocation) + "," + mNwkLocation.getAccuracy();
					tvlocNwk.setText(Listtext);
				}
			}
			else {
				tvlocNwk.setText("Not in use");
			}

            /*
             * Update APBeaconList view
             */
			ArrayList <MBScanAccesspoints.ApInfo> copyApBeaconList = new ArrayList();
			ArrayList <BeaconManager.btleInfo> copyBtleBeaconList = new ArrayList();


			// The clone is sorted and printed so the shared scanner list itself is not reordered
			// here.
			copyApBeaconList = (ArrayList<MBScanAccesspoints.ApInfo>) MBScanAccesspoints.mApBeaconList.clone();

			if ( (copyApBeaconList.size() ) > 0) {

				try {
					if (copyApBeaconList.size() > 1) {
						// Sorts by the natural order of stRssiValue, ascending; if sorting throws,
						// the error is logged and the unsorted copy is still printed.
						Collections.sort(copyApBeaconList, new Comparator<MBScanAccesspoints.ApInfo>() {
							@Override
							public int compare(MBScanAccesspoints.ApInfo o1, MBScanAccesspoints.ApInfo o2) {
								return o1.stRssiValue
										.compareTo(o2.stRssiValue);
							}
						});
					}

				} catch (Exception e) {
					Log.e(TAG, "Exception sort Wifi Accesspoints " + e.toString());
				}

				int listSize = copyApBeaconList.size();
				// Only the first MAX_NUMBER_OF_ITEMS_IN_LIST entries of the sorted copy are shown;
				// with 25 access points and a limit of 10, only the first 10 appear.
				if (listSize > AppSettings.MAX_NUMBER_OF_ITEMS_IN_LIST) {listSize = AppSettings.MAX_NUMBER_OF_ITEMS_IN_LIST;}

				Listtext = "";
				for (int i = 0; i < listSize ; i++) {

					long dateInMills = copyApBeaconList.get(i).apDateTimeInMs;
					locDateTime = simpleDateFormat.format( new java.sql.Date(dateInMills));
					Listtext = Listtext + locDateTime + " -> " + copyApBeaconList.get(i).SSID + ", "
							+ copyApBeaconList.get(i).MacAddress + ", "
							+
							copyApBeaconList.get(i).RssiValue + "\n";

				}
				//Update view
				tvApBeacons.setText(Listtext);
			}



            /*
             * Update BLE-BeaconList view
             */
			if (AppSettings.settingUseBtleBeacons){
				// On Lollipop and later the beacon list comes from BleManager, otherwise from
				// BtleManager; both hold BeaconManager.btleInfo items.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					copyBtleBeaconList = (ArrayList<BeaconManager.btleInfo>) BleManager.mBtleBeaconList.clone();
				}
				else {
					copyBtleBeaconList = (ArrayList<BeaconManager.btleInfo>) BtleManager.mBtleBeaconList.clone();
				}

				if ( (copyBtleBeaconList.size() ) > 0) {

					try {
						if (copyBtleBeaconList.size() > 1) {
							Collections.sort(copyBtleBeaconList, new Comparator<BeaconManager.btleInfo>() {
								@Override
								public int compare(BeaconManager.btleInfo o1, BeaconManager.btleInfo o2) {
									return o1.stRSSIValue
											.compareTo(o2.stRSSIValue);
								}
							});
						}

					} catch (Exception e) {
						Log.e(TAG, "Exception sort btle Beacon list " + e.toString());
					}

					int listSize = copyBtleBeaconList.size();
					if (listSize > AppSettings.MAX_NUMBER_OF_ITEMS_IN_LIST) {listSize = AppSettings.MAX_NUMBER_OF_ITEMS_IN_LIST;}

					Listtext = "";
					for (int i = 0; i < listSize ; i++) {

						long dateInMills = copyBtleBeaconList.get(i).DateTimeInMs;
						locDateTime = simpleDateFormat.format( new java.sql.Date(dateInMills));
						// Each line shows the time, then the MAC address, RSSI, battery percentage
						// and inhibit value.
						Listtext = Listtext + locDateTime + " -> " + copyBtleBeaconList.get(i).MacAddress + ", "
								+ copyBtleBeaconList.get(i).rssiValue + ", "
								+ copyBtleBeaconList.get(i).battValue
								+ "%, "
								+ copyBtleBeaconList.get(i).inhibitValue
								+ "\n";
					}
					//Update view
					tvBtleBeacons.setText(Listtext);
				}
			}



			//Update Locations List from last 10 records

			if (MBLocationManager.mRecentLocationList.size() > 0){
				long dateInMills;
				Listtext = "";
				// Unlike the beacon lists, this list is read in place rather than cloned, and it
				// is capped at a fixed ten entries taken from its start.
				int listSize = MBLocationManager.mRecentLocationList.size();
				if (listSize > 10 ) {listSize = 10;}
				for (int i=0; i < listSize; i++){

					// A record without a timestamp is printed with time 0, the start of the epoch
					// formatted in the local time zone.
					if (MBLocationManager.mRecentLocationList.get(i).locDateTimeInMs != null ) {
						dateInMills = MBLocationManager.mRecentLocationList.get(i).locDateTimeInMs;
					}

					else {dateInMills = 0; }

					locDateTime = simpleDateFormat.format( new java.sql.Date(dateInMills));

					Listtext= Listtext +
							locDateTime + " -> " +
							DebugActivity.locationStringFromLocation(MBLocationManager.mRecentLocationList.get(i).mLocation) + "," +
							MBLocationManager.mRecentLocationList.get(i).mLocation.getAccuracy() + "," +
							MBLocationManager.mRecentLocationList.get(i).mLocation.getProvider()
							+ "\n";
				}
				tvLocations.setText(Listtext);
			}

			//Battery State
			tvBatterylevelValue.setText( String.valueOf( getBatteryLevel() ) + "%"   );


		} catch (Exception e) {
			Log.e(TAG, "Exception UpdateData " + e.toString());
		}

		return;
	}

	/**
	 * Formats latitude then longitude in decimal degrees, separated by one space; used both for
	 * single fixes and for list lines.
	 */
	public static String locationStringFromLocation(Location location) {
		return Location.convert(location.getLatitude(), Location.FORMAT_DEGREES) + " " + Location.convert(location.getLongitude(), Location.FORMAT_DEGREES);
	}
	
	/**
	 * Calling registerReceiver with a null receiver registers nothing and just returns the last
	 * sticky ACTION_BATTERY_CHANGED intent. The percentage is level/scale*100, so level 90 with
	 * scale 200 gives 45.0.
	 */
	public float getBatteryLevel() {
		Intent batteryIntent = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		int level = batteryIntent.getIntExtra("level", -1);
		int scale = batteryIntent.getIntExtra("scale", -1);

		// Fall back to 50% when the battery values are not available
		if(level == -1 || scale == -1) {
		    return 50.0f;
		}

		return ((float)level / (float)scale) * 100.0f;
	}
	
	/**
	 * Passes 1 and CAUSE_CENTER_POSITION to DataManager.SetupEventDataL and then logs the press;
	 * nothing on the screen changes.
	 */
	private View.OnClickListener btnNoMotionListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			DataManager.SetupEventDataL(1, MBConstants.CAUSE_CENTER_POSITION);

			FileManager.saveLogging("DEBUG - Button Send Center position ");

		}
	};
}
