package com.obvolor.my_bodyguard;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import com.obvolor.my_bodyguard.Service.AppSettings;
import com.obvolor.my_bodyguard.Service.Beacons.BeaconManager;
import com.obvolor.my_bodyguard.Service.Beacons.MBScanAccesspoints;
import com.obvolor.my_bodyguard.Service.Data.DataManager;
import com.obvolor.my_bodyguard.Service.Data.DataToSend;
import com.obvolor.my_bodyguard.Service.Data.QueuedFrames;
import com.obvolor.my_bodyguard.Service.FlicEventReceiver;
import com.obvolor.my_bodyguard.Service.MBData;
import com.obvolor.my_bodyguard.Service.MBDtmf;
import com.obvolor.my_bodyguard.Service.MBLocationManager;
import com.obvolor.my_bodyguard.Service.MBService;
import com.obvolor.my_bodyguard.Service.MotionManager;
import com.obvolor.my_bodyguard.Service.SMSConfig;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests share: the app's static state put back as a fresh start finds it, a phone's part
 * (permissions granted, started services created) and an alarm centre socket on 127.0.0.1.
 */
public class TestSupport {
    public static final String IMEI = "356938035643809";

    /**
     * The longest the data state machine works on one queued item: NR_OF_RETRYS connection attempts,
     * each of up to 14 one-second ticks (11 of them waiting for the connection), then the send.
     */
    public static final long ITEM_MS = 90000;

    private static final List<ServiceController<? extends Service>> services = new ArrayList<>();

    /** Static state as a new process has it, and the preferences (server on this machine) given. */
    public static SharedPreferences freshStart(Application app, int serverPort) {
        stopServices();
        MBService.mWakeLock = null;
        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(new ArrayList<>());
        DataManager.SM_Stop();
        DataManager.KillDataTasks();
        MBDtmf.SM_Dtmf_Stop();
        DataToSend.TxDataQueue.clear();
        DataManager.setStateSendAlarmMessage(DataManager.StateSendAlarmMessage.STATE_ALARM_IDLE);
        DataManager.SendDataBySms = false;
        DataManager.WaitForExit = false;
        MBDtmf.mStateDtmf = MBDtmf.StateDtmf.STATE_DTMF_IDLE;
        MotionManager.mStateMotionManager = MotionManager.StateMotionManager.STATE_IDLE;
        MotionManager.ResetTimers();
        FlicEventReceiver.setStateFlicButton(FlicEventReceiver.StateFlicButton.STATE_FLIC_BTN_IDLE);
        FlicEventReceiver.flicCancelMotionAlarm = false;
        MBData.PowerUpEventSendAfterStartup = false;
        MBData.MediaButtonConfirmed = false;
        MBData.PowerUpFromSOSbuttonReceived = false;
        MBData.PowerUpFromMediabuttonReceived = false;
        MBData.RedAlarmActive = MBData.OrangeAlarmActive = MBData.GreenAlarmActive = false;
        MBData.buttonHighRiscMotionActive = true;
        MBData.CP_Low_power_mode_active = false;
        MBData.MBImeiNumber = "0";
        SMSConfig.SMSConfigDataAppReceived = SMSConfig.SMSConfigDataPhoneReceived = false;
        SMSConfig.SMSConfigSubscriptionReceived = SMSConfig.SMSConfigDataServerReceived = false;
        BeaconManager.ClearAllBeaconLists();
        BeaconManager.Inhibit_Beacon_Received = false;
        MBScanAccesspoints.mScanResultsApList.clear();
        if (MBLocationManager.mLocationManager != null)
            MBLocationManager.StopLocationManager();
        MBLocationManager.mLocationManager = null;
        MBLocationManager.mRxGPSLocation = new MBLocationManager.LocationInfo();
        MBLocationManager.mRxNWKLocation = new MBLocationManager.LocationInfo();
        MBLocationManager.mRecentLocationList.clear();
        MBLocationManager.mLastSavedLocation = null;
        MBLocationManager.firstLocationSend = false;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        prefs.edit().clear().putString("pref_server_url", "127.0.0.1").putString("pref_server_port", String.valueOf(serverPort)).commit();
        AppSettings.UpdateSettings(prefs);
        AppSettings.settingsUpdated = false;
        MBData.buttonRiscValue = 1;
        return prefs;
    }

    /** The phone's part: the user grants the permissions, the phone has its IMEI. */
    public static void phone(Application app) {
        ShadowApplication shadowApp = shadowOf(app);
        shadowApp.grantPermissions(MainActivity.PERMISSIONS);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(IMEI);
    }

    /** Stores preferences as the settings screen does: "true" and "false" as booleans, others as text. */
    public static void prefs(Application app, String... keyValues) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(app).edit();
        for (int i = 0; i < keyValues.length; i += 2) {
            if (keyValues[i + 1].equals("true") || keyValues[i + 1].equals("false"))
                editor.putBoolean(keyValues[i], Boolean.parseBoolean(keyValues[i + 1]));
            else
                editor.putString(keyValues[i], keyValues[i + 1]);
        }
        editor.commit();
    }

    /** The next ACTION_CALL the app started, or null. */
    public static Intent nextCall(Application app) {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedActivity()) != null)
            if (Intent.ACTION_CALL.equals(intent.getAction()))
                return intent;
        return null;
    }

    /** Creates the services the app has started since the last call, as the phone would. */
    public static List<Class<?>> createStartedServices(Application app) {
        List<Class<?>> created = new ArrayList<>();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent() == null)
                continue;
            try {
                @SuppressWarnings("unchecked")
                Class<? extends Service> serviceClass = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                ServiceController<? extends Service> running = null;
                for (ServiceController<? extends Service> service : services)
                    if (service.get().getClass() == serviceClass)
                        running = service;
                if (running != null) {
                    running.withIntent(intent).startCommand(0, 1);
                } else {
                    services.add(Robolectric.buildService(serviceClass, intent).create().startCommand(0, 1));
                    created.add(serviceClass);
                }
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
        return created;
    }

    /** Launches MainActivity and creates the services it starts. */
    public static ActivityController<MainActivity> startApp(Application app) {
        ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class).setup();
        createStartedServices(app);
        runFor(300);
        return activity;
    }

    /** The created instance of a service class, or null. */
    public static <T extends Service> T service(Class<T> serviceClass) {
        for (ServiceController<? extends Service> service : services)
            if (service.get().getClass() == serviceClass)
                return serviceClass.cast(service.get());
        return null;
    }

    /** The text with its XOR checksum appended in two hex digits, as the centre and the app end an SMS. */
    public static String withChecksum(String text) {
        int checksum = 0;
        for (char c : text.toCharArray())
            checksum ^= c;
        return text + String.format("%02x", checksum);
    }

    /** An SMS_RECEIVED broadcast as the phone delivers it: one GSM deliver PDU, text in UCS2. */
    public static Intent smsReceived(String from, String body) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0x00);                         // no SMSC address
        pdu.write(0x04);                         // SMS-DELIVER
        pdu.write(from.length());                // address digits
        pdu.write(0x81);                         // unknown type, ISDN numbering
        String digits = from.length() % 2 == 0 ? from : from + "F";
        for (int i = 0; i < digits.length(); i += 2)
            pdu.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
        pdu.write(0x00);                         // protocol id
        pdu.write(0x08);                         // UCS2
        byte[] timestamp = {0x62, 0x21, 0x71, (byte) 0x80, 0x00, 0x00, 0x00};
        pdu.write(timestamp, 0, timestamp.length);
        byte[] text = body.getBytes(StandardCharsets.UTF_16BE);
        pdu.write(text.length);
        pdu.write(text, 0, text.length);
        return new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[]{pdu.toByteArray()})
                .putExtra("format", "3gpp");
    }

    public static void stopServices() {
        for (ServiceController<? extends Service> service : services)
            service.destroy();
        services.clear();
    }

    /** Runs the main looper in steps of 100 ms, clock and real time, until the condition holds. */
    public static void waitFor(String what, long timeoutMs, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            runFor(100);
        }
    }

    /**
     * Waits until an item holding all the texts is queued, then until done holds: ITEM_MS for that
     * item and for each item queued ahead of it.
     */
    public static void waitForItem(String what, BooleanSupplier done, String... item) {
        int[] index = {-1};
        waitFor(what + " queued", 60000, () -> (index[0] = QueuedFrames.indexOf(item)) >= 0);
        waitFor(what, (index[0] + 1) * ITEM_MS, done);
    }

    /** Waits for the queued frame that holds all the texts to reach the centre, behind the items ahead of it. */
    public static void waitForFrame(AlarmCentre centre, String what, String... texts) {
        waitForItem(what, () -> centre.frameWith(texts) != null, texts);
    }

    public static void runFor(long ms) {
        for (long t = 0; t < ms; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Base of the tests that run the app: a fresh start on a phone, the alarm centre on 127.0.0.1. */
    public abstract static class AppOnPhone {
        protected Application app;
        protected SharedPreferences prefs;
        protected AlarmCentre centre;

        @Before
        public void startPhone() throws IOException {
            app = RuntimeEnvironment.getApplication();
            centre = new AlarmCentre();
            prefs = freshStart(app, centre.port());
            phone(app);
        }

        @After
        public void stopPhone() throws IOException {
            stopServices();
            centre.close();
        }
    }

    /** The alarm centre: a socket on 127.0.0.1 that keeps what each connection sends. */
    public static class AlarmCentre implements AutoCloseable {
        private final ServerSocket serverSocket;
        private final List<ByteArrayOutputStream> connections = new ArrayList<>();
        private final List<Socket> sockets = new ArrayList<>();

        public AlarmCentre() throws IOException {
            serverSocket = new ServerSocket(0, 10, InetAddress.getByName("127.0.0.1"));
            Thread acceptThread = new Thread(() -> {
                try {
                    while (true) {
                        Socket socket = serverSocket.accept();
                        ByteArrayOutputStream received = new ByteArrayOutputStream();
                        synchronized (connections) {
                            connections.add(received);
                            sockets.add(socket);
                        }
                        new Thread(() -> read(socket, received)).start();
                    }
                } catch (IOException closed) {
                    // server closed
                }
            });
            acceptThread.setDaemon(true);
            acceptThread.start();
        }

        private static void read(Socket socket, ByteArrayOutputStream received) {
            try (InputStream in = socket.getInputStream()) {
                byte[] buffer = new byte[1024];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    synchronized (received) {
                        received.write(buffer, 0, count);
                    }
                }
            } catch (IOException closed) {
                // connection closed
            }
        }

        public int port() {
            return serverSocket.getLocalPort();
        }

        /** Everything received, one string (ISO-8859-1) a connection. */
        public List<String> received() {
            List<String> all = new ArrayList<>();
            synchronized (connections) {
                for (ByteArrayOutputStream connection : connections) {
                    synchronized (connection) {
                        all.add(new String(connection.toByteArray(), StandardCharsets.ISO_8859_1));
                    }
                }
            }
            return all;
        }

        /** The first received frame that contains all the texts, or null. */
        public String frameWith(String... texts) {
            for (String connection : received())
                for (String frame : connection.split("\n")) {
                    boolean all = true;
                    for (String text : texts)
                        all &= frame.contains(text);
                    if (all)
                        return frame;
                }
            return null;
        }

        /** Stops the server and ends its connections, as a server going away does. */
        @Override
        public void close() throws IOException {
            serverSocket.close();
            synchronized (connections) {
                for (Socket socket : sockets)
                    socket.close();
            }
        }
    }
}
