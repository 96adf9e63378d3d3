/*
 * Checks how SMSConfig parses configuration SMS bodies, and what AppSettings.UpdateSettings leaves
 * behind when a stored preference will not parse. Bodies are built as "@&", a two-digit type, the
 * IMEI, filler, letter-coded fields and an XOR checksum. They are handed straight to a new
 * SMSConfig receiver, so no services or looper are involved. Each test starts from freshStart with
 * port 9170, and MBData holds the IMEI so that it matches the one in the body.
 */
package com.obvolor.my_bodyguard;

import android.app.Application;
import android.content.SharedPreferences;

import com.obvolor.my_bodyguard.Service.AppSettings;
import com.obvolor.my_bodyguard.Service.MBData;
import com.obvolor.my_bodyguard.Service.SMSConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static com.obvolor.my_bodyguard.TestSupport.IMEI;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/** The rules under the configuration SMS jobs: SMSConfig's field parsing and UpdateSettings' failure. */
@RunWith(RobolectricTestRunner.class)
public class ConfigRulesTest {
    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = TestSupport.freshStart(app, 9170);
        // Set after freshStart, which resets the IMEI to "0".
        MBData.MBImeiNumber = IMEI;
    }

    /** Delivers "@&" type IMEI, filler to index 24 (field letters, which must not be parsed), the fields and a checksum. */
    private void receive(String type, String fields) {
        // Worked out: "@&" (2) + type (2) + IMEI (15) = 19 characters, and the five filler
        // characters bring the fields to index 24.
        receiveSms(TestSupport.withChecksum("@&" + type + IMEI + "A1A1A" + fields));
    }

    private void receiveSms(String body) {
        // The receiver is called directly with a single-PDU SMS_RECEIVED intent from a fixed
        // sender, so its results are visible as soon as the call returns.
        new SMSConfig().onReceive(app, TestSupport.smsReceived("0612345678", body));
    }

    @Test
    public void configWithWrongChecksumIsNotReadAndShortTextIsIgnored() {
        String sms = TestSupport.withChecksum("@&00" + IMEI + "A1A1AA3");
        // The last two characters are the hex checksum; here they are replaced with "00", and the
        // assertion requires this body to be rejected.
        receiveSms(sms.substring(0, sms.length() - 2) + "00");
        assertFalse(SMSConfig.SMSConfigDataAppReceived);

        // A one-character body comes between the rejected SMS and the valid one. The valid SMS
        // must still be read afterwards, so neither the short text nor the rejected SMS blocks it.
        receiveSms("K");
        receiveSms(sms);
        assertTrue(SMSConfig.SMSConfigDataAppReceived);
        assertEquals(185000, SMSConfig.settingUpdateInterval);
    }

    @Test
    public void settingsWithoutStoredUseSmsKeepAlarmSmsOn() {
        // No SMS is sent here. With the preferences just cleared by freshStart, UpdateSettings
        // alone must leave settingUseSMS true.
        assertTrue(AppSettings.settingUseSMS);
    }

    @Test
    public void appConfigFieldCodesMapToValues() {
        // One body sets several fields at once, and each assertion below checks one code's mapped
        // value; A3 gives 185000 ms, as in the checksum test.
        receive("00", "A3G05N1K0l1");
        assertTrue(SMSConfig.SMSConfigDataAppReceived);
        assertEquals(185000, SMSConfig.settingUpdateInterval);
        assertEquals(30000, SMSConfig.settingWifiScanInterval);
        assertEquals(0, SMSConfig.settingUserRightsRiscButton);
        assertFalse(SMSConfig.settingUseGPSLocation);
        assertTrue(SMSConfig.settingUseBtleBeacons);

        // unknown code keeps the phone's value (not the last SMS's); "1x" is 5 minutes; N's default is 1
        receive("00", "A9G17N9");
        assertEquals(AppSettings.settingUpdateInterval, SMSConfig.settingUpdateInterval);
        assertEquals(300000, SMSConfig.settingWifiScanInterval);
        assertEquals(1, SMSConfig.settingUserRightsRiscButton);
    }

    @Test
    public void appConfigKeepsPhoneValuesForMissingAndUnknownLetters() {
        AppSettings.settingUpdateInterval = 605000;
        AppSettings.settingUseDTMF = true;
        AppSettings.settingExtButton = 3;
        AppSettings.settingPassword = "24680";
        // The SMSConfig fields are primed with -1, false and null, all different from the
        // AppSettings values. Each assertion below can then pass only if the value came from
        // AppSettings.
        SMSConfig.settingUpdateInterval = SMSConfig.settingExtButton = -1;
        SMSConfig.settingUseDTMF = false;
        SMSConfig.settingPassword = null;

        // This body sets the pause time (checked as 900) but none of the four values primed above,
        // so those four must be taken from the phone.
        receive("00", "T5U2X7h1i3Y9a2");
        assertEquals(900, SMSConfig.settingPauzeTime);
        assertEquals(605000, SMSConfig.settingUpdateInterval);
        assertTrue(SMSConfig.settingUseDTMF);
        assertEquals(3, SMSConfig.settingExtButton);
        assertEquals("24680", SMSConfig.settingPassword);
    }

    @Test
    public void passwordSymbolsDecodeToDigitsAndOthersAreDropped() {
        // Each password field is the five characters after its letter: "!@#$%" after k and "&()*-"
        // after u. The assertions fix the symbol-to-digit mapping.
        receive("00", "k!@#$%u&()*-");
        assertEquals("81357", SMSConfig.settingPassword);
        assertEquals("04629", SMSConfig.settingExitPassword);

        // Here "1@+#?" keeps only @ and # as 1 and 3, and "^&&  " keeps only the two & as 0. So a
        // literal digit, other punctuation and spaces are all dropped.
        receive("00", "k1@+#?u^&&  ");
        assertEquals("13", SMSConfig.settingPassword);
        assertEquals("00", SMSConfig.settingExitPassword);
    }

    @Test
    public void phoneConfigReadsNumbersByTwoDigitLength() {
        // Cleared first so the last assertion shows that a number absent from this body is filled
        // in from AppSettings.
        SMSConfig.settingObvolorSmsNumber = null;
        // Each number is a letter, a two-digit length, then that many digits: A, 10, then
        // 0612345678; C, 03, then 112.
        receive("01", "A100612345678C03112");
        assertTrue(SMSConfig.SMSConfigDataPhoneReceived);
        // A phone config sets only its own received flag; the app flag, cleared by freshStart,
        // stays false.
        assertFalse(SMSConfig.SMSConfigDataAppReceived);
        assertEquals("0612345678", SMSConfig.settingDtmfNumber);
        assertEquals("112", SMSConfig.settingSmsNumber);
        assertEquals(AppSettings.settingObvolorSmsNumber, SMSConfig.settingObvolorSmsNumber);
    }

    @Test
    public void subscriptionTakesUpTo26Characters() {
        // Exactly 26 characters: 9 + 1 + 13 + 1 + 2.
        String name26 = "Meldkamer Noord-Holland 12";
        receive("02", "A026" + name26);
        assertTrue(SMSConfig.SMSConfigSubscriptionReceived);
        assertEquals(name26, SMSConfig.settingSubscription);

        // A declared length of 27 exceeds the limit, so the field is not taken and the
        // subscription keeps the value from AppSettings.
        receive("02", "A027" + name26 + "3");
        assertEquals(AppSettings.settingSubsctiption, SMSConfig.settingSubscription);
    }

    @Test
    public void updateSettingsStopsAtValueItCannotParse() {
        // Stored as text, as the settings screen stores them; the port "abc" cannot be parsed.
        prefs.edit().putString("pref_updateInterval", "65000").putString("pref_server_url", "127.0.0.2")
                .putString("pref_server_port", "abc").putString("pref_length_Beacon_List", "5")
                .putString("pref_password", "99999").commit();
        AppSettings.settingsUpdated = false;

        // The exception comes from the port. The assertions below show the values are read in
        // order: interval and server address come before the port and are applied. Beacon list
        // length and password come after it and keep freshStart's values 20 and "12345", and the
        // port keeps 9170.
        assertThrows(NumberFormatException.class, () -> AppSettings.UpdateSettings(prefs));
        assertEquals(65000, AppSettings.settingUpdateInterval);
        assertEquals("127.0.0.2", AppSettings.settingServerIP);
        assertEquals(9170, AppSettings.settingServerPort);
        assertEquals(20, AppSettings.settingLengthOfBeaconList);
        assertEquals("12345", AppSettings.settingPassword);
        // A failed read leaves settingsUpdated false, as it was reset just above.
        assertFalse(AppSettings.settingsUpdated);
    }
}
