/*
 * Drives the running app through its configuration routes end to end: configuration SMS
 * broadcasts, the password-protected settings and exit menu items, the debug screen and a scanned
 * NFC tag. Each test starts the app on the simulated phone provided by the base class. It then
 * checks AppSettings, the stored preferences, the SMS sent back, the queued frames or what reaches
 * an alarm centre socket. configSms builds the bodies and replyTo derives the answer the app must
 * send to a given SMS.
 */
package com.obvolor.my_bodyguard;

import android.app.AlertDialog;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.preference.EditTextPreference;
import android.telephony.SmsManager;
import android.widget.EditText;

import com.obvolor.my_bodyguard.Service.AppSettings;
import com.obvolor.my_bodyguard.Service.Data.QueuedFrames;
import com.obvolor.my_bodyguard.Service.MBService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;

import static com.obvolor.my_bodyguard.TestSupport.IMEI;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Configuration by SMS and the menu: settings, debug screen, exit; NFC tags. */
@RunWith(RobolectricTestRunner.class)
public class ConfigTest extends TestSupport.AppOnPhone {
    /**
     * Sender of every configuration SMS here; the reply must go back to this number.
     */
    static final String CENTRE_PHONE = "0612345678";

    /** A configuration SMS: "@&", type, IMEI, filler up to index 24, fields and checksum. */
    private static String configSms(String type, String imei, String fields) {
        // The five zeros bring the fields to index 24 after the 2 + 2 + 15 characters before them.
        // imei is a parameter so a body addressed to another phone can be built.
        return TestSupport.withChecksum("@&" + type + imei + "00000" + fields);
    }

    private static String replyTo(String sms) {
        // The reply is the same body with the character at index 2, the first digit of the type,
        // replaced by "5", so type "00" becomes "50". The old two checksum characters are cut off
        // and withChecksum appends new ones.
        return TestSupport.withChecksum(sms.substring(0, 2) + "5" + sms.substring(3, sms.length() - 2));
    }

    @Test
    public void appConfigSmsWithImeiIsStoredAndAnswered() {
        TestSupport.startApp(app);
        String sms = configSms("00", IMEI, "A3s1");
        app.sendBroadcast(TestSupport.smsReceived(CENTRE_PHONE, sms));
        // Gives the broadcast time to reach the receiver and the settings time to be applied,
        // saved and answered.
        TestSupport.runFor(300);

        assertEquals(185000, AppSettings.settingUpdateInterval);
        assertTrue(AppSettings.settingUseSMS);
        // The value is also written back to the preferences as text, so it is kept through a later
        // UpdateSettings.
        assertEquals("185000", prefs.getString("pref_updateInterval", ""));
        ShadowSmsManager.TextSmsParams reply = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals(CENTRE_PHONE, reply.getDestinationAddress());
        assertEquals(replyTo(sms), reply.getText());
    }

    @Test
    public void configSmsWithOtherImeiChangesNothing() {
        TestSupport.startApp(app);
        // This IMEI differs from the phone's only in its last digit, yet the interval keeps its
        // default of 30500 and no reply is sent.
        app.sendBroadcast(TestSupport.smsReceived(CENTRE_PHONE, configSms("00", "356938035643800", "A3s1")));
        TestSupport.runFor(300);

        assertEquals(30500, AppSettings.settingUpdateInterval);
        assertNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());
    }

    @Test
    public void serverConfigSmsPointsAppAtNewServer() throws Exception {
        // A second centre on its own free port. try-with-resources closes it even when an
        // assertion fails, while the base class closes the first centre.
        try (TestSupport.AlarmCentre newCentre = new TestSupport.AlarmCentre()) {
            MainActivity activity = TestSupport.startApp(app).get();
            String port = String.valueOf(newCentre.port());
            app.sendBroadcast(TestSupport.smsReceived(CENTRE_PHONE,
                    configSms("03", IMEI, "A009127.0.0.1B0" + String.format("%02d", port.length()) + port)));
            TestSupport.runFor(300);
            assertEquals(newCentre.port(), AppSettings.settingServerPort);

            // Waiting for the green button's frame at newCentre shows the new address and port are
            // used for sending, not just stored.
            activity.findViewById(R.id.btnGreen).performClick();
            TestSupport.waitForFrame(newCentre, "test alarm at the new server", "2" + IMEI + "000");
        }
    }

    /**
     * Picks a menu item, types the password into the dialog and confirms. The dialog's view is
     * cast to EditText, so this only works for items that show such a dialog. Returns the
     * activity's shadow so the caller can read what was started.
     */
    private ShadowActivity menu(MainActivity activity, int item, String password) {
        ShadowActivity shadowActivity = shadowOf(activity);
        shadowActivity.clickMenuItem(item);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(dialog).getView()).setText(password);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.runFor(100);
        return shadowActivity;
    }

    @Test
    public void settingsOpenWithPasswordAndAreReadOnReturn() {
        MainActivity activity = TestSupport.startApp(app).get();
        // A wrong password starts no activity for result.
        assertNull(menu(activity, R.id.action_settings, "11111").getNextStartedActivityForResult());

        // After freshStart, AppSettings.settingPassword holds the current password.
        ShadowActivity.IntentForResult settings = menu(activity, R.id.action_settings, AppSettings.settingPassword).getNextStartedActivityForResult();
        assertEquals(SettingsActivity.class.getName(), settings.intent.getComponent().getClassName());
        ActivityController<SettingsActivity> screen = Robolectric.buildActivity(SettingsActivity.class, settings.intent).setup();
        ((EditTextPreference) screen.get().findPreference("pref_updateInterval")).setText("60000");
        screen.pause().stop().destroy();
        shadowOf(activity).receiveResult(settings.intent, android.app.Activity.RESULT_CANCELED, null);

        assertEquals(60000, AppSettings.settingUpdateInterval);
    }

    @Test
    public void debugScreenOpensFromMenuAndSendsCentrePosition() {
        // Debug mode is switched on in the preferences before start.
        prefs.edit().putBoolean("pref_debug_on", true).commit();
        MainActivity activity = TestSupport.startApp(app).get();
        shadowOf(activity).clickMenuItem(R.id.action_debug);
        Intent debug = shadowOf(activity).getNextStartedActivity();
        assertEquals(DebugActivity.class.getName(), debug.getComponent().getClassName());

        ActivityController<DebugActivity> screen = Robolectric.buildActivity(DebugActivity.class, debug).setup();
        screen.get().findViewById(R.id.btnNoMotion).performClick();
        // Pressing the no-motion button must queue a frame with cause 013 at once, without any
        // looper time.
        assertTrue(QueuedFrames.contains("1" + IMEI + "013"));
        screen.pause().stop().destroy();
    }

    @Test
    public void exitWithPasswordSendsPowerDownThenStopsServices() {
        MainActivity activity = TestSupport.startApp(app).get();
        menu(activity, R.id.action_exit, AppSettings.settingExitPassword);
        // The frame with cause 004 is already queued when the dialog closes, before it is sent.
        assertTrue(QueuedFrames.contains("1" + IMEI + "004"));

        // The order is checked: first the frame reaches the centre, then the activity finishes
        // within 60 s, then MBService is the next service the app stopped.
        TestSupport.waitForFrame(centre, "power down frame", "1" + IMEI + "004");
        TestSupport.waitFor("app closed", 60000, activity::isFinishing);
        assertEquals(MBService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void scannedNfcTagGoesOutWithNextBeaconFrame() {
        // NFC tag use is switched on with the text "1" before start.
        prefs.edit().putString("pref_use_nfc_tags", "1").commit();
        ActivityController<MainActivity> activity = TestSupport.startApp(app);
        // The tag arrives as a new intent to the running activity, carrying a seven-byte id.
        activity.newIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED)
                .putExtra(NfcAdapter.EXTRA_ID, new byte[]{0x04, (byte) 0xA1, (byte) 0xB2, (byte) 0xC3, (byte) 0xD4, (byte) 0xE5, (byte) 0xF6}));

        // an ID tag block: type 05, then the tag id
        String tagBlock = "\005\004\241\262\303\324\345\366";
        // Both the cause prefix and the tag block must appear in the text received on one
        // connection. waitForItem first waits until the queue holds an item containing both, then
        // allows ITEM_MS for each item up to and including it.
        TestSupport.waitForItem("beacon frame with the tag", () -> {
            for (String connection : centre.received())
                if (connection.contains("1" + IMEI + "0162") && connection.contains(tagBlock))
                    return true;
            return false;
        }, "1" + IMEI + "0162", tagBlock);
    }
}
