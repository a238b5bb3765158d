/*
 * Tests of the settings screens, run against AppServer after signing in as 5551001. The tests
 * check that the global settings action resolves to MainPrefs and builds four headers, the first
 * of which opens SettingsActivity. They check that a stored preference changes the orientation
 * MainPrefs requests, and that SettingsActivity edits and saves the stored account. A last test
 * checks that a rule added in PrefsFilters sets the auto-answer code for numbers matching its
 * pattern.
 */
package com.normetix.ui.prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.widget.EditText;

import androidx.preference.EditTextPreference;
import androidx.preference.PreferenceFragmentCompat;

import com.cydefen.App;
import com.cydefen.R;
import com.cydefen.TestPhone;
import com.normetix.api.SipProfile;
import com.normetix.models.Filter;
import com.normetix.ui.prefs.hc.MainPrefs;
import com.normetix.utils.PreferencesWrapper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import stubs.AppServer;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private AppServer server;

    @Before
    public void signIn() throws Exception {
        server = new AppServer(0, new File("stubs/server/users.json"));
        TestPhone.signIn(server, "5551001", "secret1");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void globalSettingsShowTheHeadersAndTheirValuesReachTheApp() {
        Intent global = new Intent("com.cydefen.ui.action.PREFS_GLOBAL").setPackage("com.cydefen");
        // The implicit action is limited to the app's package and resolves through the manifest to
        // MainPrefs.
        assertEquals(MainPrefs.class.getName(),
                App.context.getPackageManager().resolveActivity(global, 0).activityInfo.name);
        MainPrefs settings = Robolectric.buildActivity(MainPrefs.class, global).setup().get();
        List<MainPrefs.Header> headers = new ArrayList<>();
        settings.onBuildHeaders(headers);
        assertEquals(4, headers.size());
        assertEquals(SettingsActivity.class.getName(), headers.get(0).intent.getComponent().getClassName());

        // a setting changed on the calls screen is what the app then reads
        new PreferencesWrapper(App.context).setPreferenceBooleanValue("prevent_screen_rotation", false);
        MainPrefs again = Robolectric.buildActivity(MainPrefs.class, global).setup().get();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, again.getRequestedOrientation());
    }

    @Test
    public void theAccountSettingsEditTheStoredAccount() {
        // Account id 1 is the account the sign-in stored, as its password secret1 shows below.
        Intent account = new Intent(App.context, SettingsActivity.class).putExtra("wizard", "Tango Communicator")
                .putExtra("id", 1L);
        SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class, account).setup().get();
        PreferenceFragmentCompat fields = (PreferenceFragmentCompat) screen.getSupportFragmentManager()
                .findFragmentById(R.id.wizard_container);
        EditTextPreference password = fields.findPreference("password");
        assertEquals("secret1", password.getText());
        password.setText("secret9");
        // Saving finishes the screen and writes the new password into the data field of profile 1.
        screen.findViewById(R.id.save_bt).performClick();
        assertTrue(screen.isFinishing());
        assertEquals("secret9", SipProfile.getProfileFromDbId(App.context, 1, null).data);
    }

    @Test
    public void aFilterRuleDecidesTheAutoAnswerOfMatchingNumbers() {
        // With no rule, isAutoAnswerNumber gives 0 for 5553003.
        assertEquals(0, Filter.isAutoAnswerNumber(App.context, 1, "5553003", null));
        PrefsFilters screen = Robolectric.buildActivity(PrefsFilters.class).setup().get();
        ((EditText) screen.findViewById(R.id.filter_matches)).setText("5553.*");
        ((EditText) screen.findViewById(R.id.filter_code)).setText("486");
        // The pattern 5553.* with code 486 then gives 486 for 5553003. 5554003 does not match and
        // still gives 0.
        screen.findViewById(R.id.filter_add).performClick();
        assertEquals(486, Filter.isAutoAnswerNumber(App.context, 1, "5553003", null));
        assertFalse(Filter.isAutoAnswerNumber(App.context, 1, "5554003", null) != 0);
    }
}
