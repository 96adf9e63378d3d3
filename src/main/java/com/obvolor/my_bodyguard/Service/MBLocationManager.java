/*
 * Gathers position fixes from the network and GPS providers and picks the most useful one on
 * request, with all state held in static fields. LocationTask runs on locHandler, decides from the
 * risk value and low-power settings whether GPS may be used, and calls UpdateLocations.
 * UpdateLocations asks for a single network fix and a stream of GPS fixes, and guards each request
 * with a timeout runnable posted on a handler for the calling thread's looper. A non-null handler
 * field marks a request still in flight. The listeners store each fix and clear their handler.
 * GetLastLocationInfo compares the stored fixes and can push the chosen one onto a bounded recent
 * list; mLocationManager must be assigned before any of this runs.
 */
package com.obvolor.my_bodyguard.Service;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.obvolor.my_bodyguard.Service.Data.DataManager;

import java.util.ArrayList;

/**
 * Location class for tracking Location (GPS or network).
 */
public class MBLocationManager 
{
    private static final String TAG = "MBLocationManager";

    /**
     * Set to true after the first saved location is handed to DataManager.SetupLocationData;
     * nothing in this class clears it again.
     */
    public static boolean firstLocationSend = false;
    /**
     * Newest entry at index 0, capped at AppSettings.MAX_NUMBER_OF_ITEMS_IN_LIST by
     * GetLastLocationInfo.
     */
    public static ArrayList<LocationInfo> mRecentLocationList = new ArrayList<LocationInfo>();
    /**
     * Starts as a holder with a null mLocation, so readers test mLocation rather than the holder;
     * the listeners replace the whole object on each fix.
     */
    public static LocationInfo mRxGPSLocation = new LocationInfo();
    public static LocationInfo mRxNWKLocation = new LocationInfo();
    
    public static LocationManager mLocationManager;

    /**
     * Non-null while a GPS request and its timeout are pending; UpdateLocations starts a new
     * request only when this is null.
     */
    private static Handler myHandler;
    private static Handler myNwkHandler;
    public static Location mLastSavedLocation;

    /**
     * internal storage class for location data
     */
    public static class LocationInfo
    {
        public Location mLocation;
        /**
         * Wall-clock time when the entry was put in the recent list, not the fix time; null until
         * then.
         */
        public Long locDateTimeInMs;
    }
    
    /**
     * Fires after settingGpsTimeOut if no accurate fix has arrived. It stops GPS updates and nulls
     * myHandler so the next cycle can start, keeping whatever fix was last stored.
     */
    static Runnable GPS_Timeout_Task = new Runnable() {
        public void run() {
            mLocationManager.removeUpdates(mGPSLocationListener);
            FileManager.saveLogging("MBLocationManager, GPS TimeOut");
            if ( myHandler != null ) {
                myHandler.removeCallbacks(GPS_Timeout_Task);
                myHandler = null;
            }
        }
    };
    /**
     * Stops GPS updates and logs, but leaves myHandler as it is.
     */
    static Runnable GPS_Timeout_Task_New = new Runnable() {
        public void run() {
            mLocationManager.removeUpdates(mGPSLocationListener);
            FileManager.saveLogging("MBLocationManager, GPS TimeOut");
        }
    };
    /**
     * Network counterpart of GPS_Timeout_Task; it frees myNwkHandler for the next request.
     */
    static Runnable NWK_Timeout_Task = new Runnable() {
        public void run() {
            mLocationManager.removeUpdates(mNWKLocationListener);
            FileManager.saveLogging("MBLocationManager, NWK TimeOut");
            if ( myNwkHandler != null ) {
                myNwkHandler.removeCallbacks(NWK_Timeout_Task);
                myNwkHandler = null;
            }
        }
    };

    /**
     * Accepts every network fix whatever its accuracy; the request is a single update, so no
     * removeUpdates call is needed here.
     */
    private static final LocationListener mNWKLocationListener = new LocationListener() {
        public void onLocationChanged(Location location) 
        {
            LocationInfo mLocationInfo = new LocationInfo();
            mLocationInfo.mLocation   = location;
            mRxNWKLocation = mLocationInfo;
            FileManager.saveLogging("MBLocationManager, NWK Postion Added Time="+ String.valueOf(location.getTime())+" lat = " +String.valueOf(location.getLatitude())  + ", long = " + String.valueOf(location.getLongitude() +
                    ", accur = "+ mLocationInfo.mLocation.getAccuracy()));
            // Cancelling the timeout and nulling the handler lets the next UpdateLocations issue a
            // fresh network request.
            if ( myNwkHandler != null ) {
                myNwkHandler.removeCallbacks(NWK_Timeout_Task);
                myNwkHandler = null;
            }
        }

        public void onProviderDisabled(String provider) 
        {
        }

        public void onProviderEnabled(String provider) 
        {
        }

        public void onStatusChanged(String provider, int status, Bundle extras) 
        {
        }
    };

    /**
     * GPS LocationListener for listening to location updates.
     */
    private static final LocationListener mGPSLocationListener = new LocationListener() 
    {

        // Both branches store the fix, so a coarse fix still replaces the previous one. Only an
        // accurate fix ends the request early. With settingMinAccuracyDistance 20, a 35 m fix is
        // stored and updates continue; a 12 m fix is stored, the timeout is cancelled and updates
        // stop.
        public void onLocationChanged(Location gpsLocation) 
        {
            try
            {
                // An accuracy of 0 is handled like a poor fix, so updates keep running until
                // timeout.
                if ((gpsLocation.getAccuracy() > AppSettings.settingMinAccuracyDistance) || (gpsLocation.getAccuracy()==0) )
                {
                    LocationInfo mLocationInfo = new LocationInfo();
                    mLocationInfo.mLocation   = gpsLocation;
                    mRxGPSLocation = mLocationInfo;
                    FileManager.saveLogging("MBLocationManager- onLocationChanged, Accuracy > minAccuracy or NUL, GPS Postion Added Time="+ String.valueOf(gpsLocation.getTime())+" lat = " +String.valueOf(gpsLocation.getLatitude())  +
                            "long = " + String.valueOf(gpsLocation.getLongitude()) + ", accur = "+ mLocationInfo.mLocation.getAccuracy());
                }
                else
                {
                    LocationInfo mLocationInfo = new LocationInfo();
                    mLocationInfo.mLocation   = gpsLocation;
                    mRxGPSLocation = mLocationInfo;
                    FileManager.saveLogging("MBLocationManager- onLocationChanged Accuracy OK within timeout, GPS Postion Added Time="+ String.valueOf(gpsLocation.getTime())+" lat = " +String.valueOf(gpsLocation.getLatitude())  +
                            "long = " + String.valueOf(gpsLocation.getLongitude()) + ", accur = "+ mLocationInfo.mLocation.getAccuracy());
                    // The timeout is cancelled before updates are removed, so GPS_Timeout_Task
                    // cannot later fire against a finished request.
                    if ( myHandler != null ) {
                        myHandler.removeCallbacks(GPS_Timeout_Task);
                        myHandler = null;
                    }
                    mLocationManager.removeUpdates(mGPSLocationListener); // stop updates once an accurate position arrived in time
                }
            }
            catch (Exception e)
            {
                // The exception is only logged; mRxGPSLocation may already hold the new fix.
                Log.e(TAG, "onLocationChanged, exception : " + e.toString() );
                FileManager.saveLogging("MBLocationManager- onLocationChanged, exception : " + e.toString());
            }
        }
        public void onProviderDisabled(String provider) 
        {
        }
        public void onProviderEnabled(String provider) 
        {
        }
        public void onStatusChanged(String provider, int status, Bundle extras) 
        {
        }
    };

    /**
     * Cancels the periodic task, both listeners and both timeouts, and nulls the handlers so the
     * next UpdateLocations starts both requests fresh.
     */
    public static void StopLocationManager()
    {
        locHandler.removeCallbacks(LocationTask);
        mLocationManager.removeUpdates(mGPSLocationListener);
        mLocationManager.removeUpdates(mNWKLocationListener);
        if ( myHandler != null ) {
            myHandler.removeCallbacks(GPS_Timeout_Task);
            myHandler = null;
        }
        if ( myNwkHandler != null ) {
            myNwkHandler.removeCallbacks(NWK_Timeout_Task);
            myNwkHandler = null;
        }
    }

    public static void ResetLocationManager()
    {
        StopLocationManager();
    }

    /**
     * Needs a Looper on the calling thread, because the handlers and listener callbacks are bound
     * to Looper.myLooper().
     */
    private static void UpdateLocations()
    {
        // When DataManager has no state-machine timer, its state is forced to STATE_IDLE before
        // new fixes are requested.
        if( DataManager.statemachineTimer==null) {
            DataManager.setStateDataManager(DataManager.StateDataManager.STATE_IDLE);
        }
        if ( AppSettings.settingUseNetworkLocation ) {
            // If the previous network request is still pending, no second one is issued; the skip
            // is only logged.
            if ( myNwkHandler == null ) {
                Looper myNwkLooper = Looper.myLooper();
                myNwkHandler = new Handler(myNwkLooper);
                mLocationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER,mNWKLocationListener, myNwkLooper);
                // The network timeout reuses the GPS timeout setting.
                myNwkHandler.postDelayed(NWK_Timeout_Task, AppSettings.settingGpsTimeOut);
            }
            else
                FileManager.saveLogging("MBService - NWK Handler still in progress without timeout");
        }
        if ( AppSettings.settingUseGPSLocation ) {
            // This flag is set by LocationTask in low-power mode and blocks only GPS; the network
            // request above still runs.
            if ( MBData.CP_Low_power_SkipGpsLocation ) {
                FileManager.saveExtraLogging("MBLocationManager- GPS Location skipped cause of LOW POWER");
            }
            else {
                if ( myHandler == null ) {
                    Looper myLooper = Looper.myLooper();
                    myHandler = new Handler(myLooper);
                    // Asks for GPS updates at most once a second with no distance filter, until an
                    // accurate fix or the timeout stops them.
                    mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MBConstants.TIME_ONE_SECOND, 0, mGPSLocationListener, myLooper);
                    myHandler.postDelayed(GPS_Timeout_Task, AppSettings.settingGpsTimeOut);
                }
                else
                    FileManager.saveLogging("MBLocationManager- GPS Handler still in progress without timeout");
            }
        }
    }

    /**
     * look for recent position
     *
     * @return recent position LocationInfo
     */
    public static LocationInfo GetLastLocationInfo(boolean saveLocation)
    {
        LocationInfo LastLocationInfo;
        long GPSLocationTime;
        long NetLocationTime;
        long locDateTimeInMs;
        FileManager.saveLogging("MBLocationManagerGetLastLocation : Get recent location");
        if (mRxGPSLocation.mLocation != null && mRxNWKLocation.mLocation != null) {
            GPSLocationTime = mRxGPSLocation.mLocation.getTime();
            NetLocationTime = mRxNWKLocation.mLocation.getTime();
            // GPS wins unless it is older than the network fix by more than twice
            // settingUpdateInterval. With an interval of 60000 the limit is -120000. A GPS fix
            // 100000 older gives -100000, so GPS is used; 150000 older gives -150000, so network
            // is used.
            if ((-(AppSettings.settingUpdateInterval * 2) <= (GPSLocationTime - NetLocationTime))) {
                FileManager.saveLogging("MBLocationManager-GetLastLocation : Used Location = GPS");
                LastLocationInfo = mRxGPSLocation;
            } else {
                FileManager.saveLogging("MBLocationManager-GetLastLocation : Used Location = NWK");
                LastLocationInfo = mRxNWKLocation;
            }

        } else {
            // With no fix from either provider, null is returned and the recent list is left
            // untouched.
            if (mRxGPSLocation.mLocation == null && mRxNWKLocation.mLocation == null) {
                LastLocationInfo = null;
                FileManager.saveLogging("MBLocationManager-GetLastLocation : NWK & GPS location = null");
                return LastLocationInfo;
            } else if (mRxGPSLocation.mLocation == null) {
                LastLocationInfo = mRxNWKLocation;
                FileManager.saveLogging("MBLocationManager-GetLastLocation : Used Location = NWK (GPS=null)");
            } else {
                LastLocationInfo = mRxGPSLocation;
                FileManager.saveLogging("MBLocationManager-GetLastLocation : Used Location = GPS(NWK=null)");
            }
        }

        // LastLocationInfo is never null at this point; only saveLocation decides whether the list
        // is updated.
        if ( LastLocationInfo != null && saveLocation) {
            // Insert items on the top of the list.
            if (mRecentLocationList.size() == 0) {
                mRecentLocationList.add(0, LastLocationInfo);
                locDateTimeInMs = System.currentTimeMillis();
                // The stamp is written on the shared holder. If the same stored fix is saved
                // twice, both list entries are one object and show the later stamp.
                mRecentLocationList.get(0).locDateTimeInMs = locDateTimeInMs;
                if (!firstLocationSend) {
                    DataManager.SetupLocationData(LastLocationInfo);
                    FileManager.saveLogging("MBLocationManager-GetLastLocation : UpdateLocationTimer : Send first Location");
                    firstLocationSend = true;
                }
            } else {
                mRecentLocationList.add(0, LastLocationInfo);
                locDateTimeInMs = System.currentTimeMillis();
                mRecentLocationList.get(0).locDateTimeInMs = locDateTimeInMs;
                // Each call adds one entry, so removing one when the size exceeds the maximum
                // keeps the list at that maximum.
                if (mRecentLocationList.size() > AppSettings.MAX_NUMBER_OF_ITEMS_IN_LIST) {
                    // drop the oldest item at the end of the list
                    mRecentLocationList.remove(mRecentLocationList.size() - 1);
                }
            }

            // save last location
            mLastSavedLocation = LastLocationInfo.mLocation;
            // mLastSavedLocation now points at the fix itself, not its holder.
            FileManager.saveLogging("MBLocationManagerLastLocation Saved");
        } else {
            FileManager.saveLogging("MBLocationManagerLastLocationinfo not available");
        }

        // Returns the holder object itself, not a copy, so changes to it affect mRxGPSLocation or
        // mRxNWKLocation.
        return LastLocationInfo;
    } /* End of GetLastLocationInfo() */

    /**
     * The no-argument Handler binds to the looper of the thread that initializes this class.
     */
    public static final Handler locHandler = new Handler();
    /**
     * Counts LocationTask runs while low-power mode is active, and resets to 0 when GPS is allowed
     * or low power ends.
     */
    private static int cpLowPowerTimer  = 0;
    /**
     * Does nothing while the risk value is at or below standby. This runnable does not post itself
     * again; StopLocationManager removes it from locHandler.
     */
    public static Runnable LocationTask = new Runnable() {
        @Override
        public void run() {
            if ( MBData.buttonRiscValue > MBConstants.RISC_STATUS_STANDBY ) {
                FileManager.saveExtraLogging("MBLocationManager - Update LocationTask");
                if ( MBData.CP_Low_power_mode_active ) {
                    cpLowPowerTimer++;
                    // GPS is allowed once every (low-power interval in minutes × one minute) /
                    // scan interval runs. For example, 5 minutes with TIME_ONE_MINUTE 60000 and a
                    // 60000 scan interval gives 5, so every fifth run uses GPS.
                    if (cpLowPowerTimer >= ((AppSettings.settingCPLowPowerInterval * MBConstants.TIME_ONE_MINUTE) / AppSettings.settingLocationScanInterval)) {
                        FileManager.saveExtraLogging("MBLocationManager - Update LocationTask -> LOW_POWER MODE ACTIVE, updateLocation");
                        cpLowPowerTimer = 0;
                        MBData.CP_Low_power_SkipGpsLocation = false;
                    }
                    else {
                        MBData.CP_Low_power_SkipGpsLocation = true;
                        FileManager.saveExtraLogging("MBLocationManager - Update LocationTask -> LOW_POWER MODE ACTIVE, SKIP updateLocation");
                    }
                } else {
                    MBData.CP_Low_power_SkipGpsLocation = false;
                    FileManager.saveExtraLogging("MBLocationManager - Update LocationTask -> HIGH_POWER MODE ACTIVE");
                    cpLowPowerTimer = 0;
                }
                // Reached in both power modes; low power only sets the flag that makes
                // UpdateLocations skip GPS.
                UpdateLocations();
            }
            else  {
                FileManager.saveExtraLogging("MBLocationManager - Update LocationTask skipped (standby mode)");
            }
        }
    };

}
