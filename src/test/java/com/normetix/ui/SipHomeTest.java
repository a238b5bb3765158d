package com.normetix.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.preference.EditTextPreference;
import androidx.preference.PreferenceFragmentCompat;

import com.cydefen.App;
import com.cydefen.R;
import com.normetix.api.SipProfile;
import com.normetix.utils.PreferencesWrapper;
import com.normetix.wizards.BasePrefsWizard;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.Arrays;

import stubs.AppServer;
import stubs.ContactsStandIn;
import stubs.Host;

@RunWith(RobolectricTestRunner.class)
public class SipHomeTest {

    private AppServer server;

    @Before
    public void startServer() throws Exception {
        // Port 0 here, while AppStart passes a fixed port, so the tests read the address back from
        // getAddress() and never assume one.
        server = new AppServer(0, new File("stubs/server/users.json"));
        Host.reset();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** The account wizard that the first start opens. */
    private static Intent wizardIntent(SipHome home) {
        Intent wizardIntent;
        do { // the permission request starts beside the wizard
            wizardIntent = shadowOf(home).getNextStartedActivityForResult().intent;
        } while (wizardIntent.getComponent() == null);
        assertEquals(BasePrefsWizard.class.getName(), wizardIntent.getComponent().getClassName());
        return wizardIntent;
    }

    private static PreferenceFragmentCompat fields(BasePrefsWizard wizard) {
        return (PreferenceFragmentCompat) wizard.getSupportFragmentManager().findFragmentById(R.id.wizard_container);
    }

    /** Fills the wizard as a user would and saves: the server field shows once the login is not an e-mail. */
    private SipHome firstStart(String login, String password) {
        ActivityController<SipHome> home = Robolectric.buildActivity(SipHome.class).setup();
        Intent wizardIntent = wizardIntent(home.get());
        ActivityController<BasePrefsWizard> wizard = Robolectric.buildActivity(BasePrefsWizard.class, wizardIntent).setup();
        PreferenceFragmentCompat fields = fields(wizard.get());
        ((EditTextPreference) fields.findPreference("username")).setText(login);
        ((EditTextPreference) fields.findPreference("password")).setText(password);
        // A plain number is not an e-mail, so the server field is absent until the first save.
        assertNull(fields.findPreference("server"));
        wizard.get().findViewById(R.id.save_bt).performClick();
        // The first save must not finish the wizard; it stays open to ask for the server.
        assertFalse(wizard.get().isFinishing());
        ((EditTextPreference) fields.findPreference("server")).setText(server.getAddress());
        wizard.get().findViewById(R.id.save_bt).performClick();
        assertTrue(wizard.get().isFinishing());

        // receiveResult finds the request by the intent the wizard was started with, so the same
        // wizardIntent is passed back as the system would on finish.
        shadowOf(home.get()).receiveResult(wizardIntent, Activity.RESULT_OK, shadowOf(wizard.get()).getResultIntent());
        return home.get();
    }

    @Test
    public void firstStartGoesThroughTheWizardAndStoresTheServersConfiguration() throws Exception {
        firstStart("5551001", "secret1");
        final PreferencesWrapper prefs = new PreferencesWrapper(App.context);
        // The display name comes from the server asynchronously; the other preferences are
        // asserted only after it arrives.
        Host.waitFor(() -> "Ann Lee".equals(prefs.getPreferenceStringValue("tango_display_name")));

        // The password typed in the wizard is stored in the profile's data field.
        SipProfile account = SipProfile.getProfileFromDbId(App.context, 1, null);
        assertEquals("secret1", account.data);
        assertTrue(prefs.getPreferenceBooleanValue("has_already_setup"));
        // The login 5551001 is stored in the server's form, +15551001.
        assertEquals("+15551001", prefs.getPreferenceStringValue("tango_enterprise_number"));
        assertEquals(server.getAddress(), prefs.getPreferenceStringValue("pref_tango_mobileAssistant_key"));
        assertTrue(prefs.getPreferenceBooleanValue("tango_call_center_supported"));
        assertEquals("9.3.0.0", prefs.getPreferenceStringValue("tango_server_version"));
        // Waits for the configuration request to end so the second start does not overlap one
        // still running.
        Host.waitFor(() -> !SipHome.getConfigRequestStatus());

        // started again, the main screen shows at once and asks for the configuration again
        while (shadowOf((Application) App.context).getNextStartedActivity() != null) {
            // what the first start opened
        }
        // Cleared so the wait below proves the second start fetched the configuration again.
        prefs.setPreferenceStringValue("tango_display_name", "");
        // With these granted there is no permission request, and with setup done no wizard, so the
        // second start opens nothing.
        shadowOf((Application) App.context).grantPermissions(Manifest.permission.READ_CONTACTS,
                Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE);
        SipHome again = Robolectric.buildActivity(SipHome.class).setup().get();
        assertNull(shadowOf(again).getNextStartedActivity());
        Host.waitFor(() -> "Ann Lee".equals(prefs.getPreferenceStringValue("tango_display_name")));
    }

    @Test
    public void anEmailLoginWhoseDomainNamesNoServerWaitsForTheServer() {
        SipHome home = Robolectric.buildActivity(SipHome.class).setup().get();
        BasePrefsWizard wizard = Robolectric.buildActivity(BasePrefsWizard.class, wizardIntent(home)).setup().get();
        ((EditTextPreference) fields(wizard).findPreference("username")).setText("ann@corp_1.example");
        ((EditTextPreference) fields(wizard).findPreference("password")).setText("secret1");
        wizard.findViewById(R.id.save_bt).performClick();
        assertFalse(wizard.isFinishing());
        assertNotNull(fields(wizard).findPreference("server"));
    }

    @Test
    public void aFreshInstallAsksForThePermissionsAndListsTheContactsOnceGranted() throws Exception {
        ContactsStandIn.install();
        ContactsStandIn.add("Bo Chan", "5552002", Phone.TYPE_MOBILE);
        SipHome home = firstStart("5551001", "secret1");
        Host.waitFor(() -> !SipHome.getConfigRequestStatus());
        String[] asked = shadowOf(home).getLastRequestedPermission().requestedPermissions;
        assertTrue(Arrays.asList(asked).containsAll(Arrays.asList(Manifest.permission.READ_CONTACTS,
                Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE)));
        ListView list = home.findViewById(android.R.id.list);
        // Before the grant the list stays empty although a contact exists.
        assertEquals(0, list.getCount());

        shadowOf((Application) App.context).grantPermissions(asked);
        // The result is delivered by hand; new int[n] is all zeros, which is PERMISSION_GRANTED
        // for each permission.
        home.onRequestPermissionsResult(shadowOf(home).getLastRequestedPermission().requestCode, asked, new int[asked.length]);
        // One row, for the single contact added above.
        Host.waitFor(() -> ((ListView) home.findViewById(android.R.id.list)).getCount() == 1);
    }

    @Test
    public void aRejectedLoginShowsTheServersRefusalAndTheWarningUntilARetrySucceeds() throws Exception {
        SipHome home = firstStart("5551001", "wrong");
        // The refusal shows in a Snackbar on the static coordinatorLayout, so the lookup goes
        // through SipHome and not the activity.
        Host.waitFor(() -> SipHome.coordinatorLayout.findViewById(com.google.android.material.R.id.snackbar_text) != null);

        // A rejected login stores no display name.
        assertEquals("", new PreferencesWrapper(App.context).getPreferenceStringValue("tango_display_name"));
        TextView text = SipHome.coordinatorLayout.findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals("Not Authorized", text.getText().toString());
        ViewGroup warnings = home.findViewById(R.id.warning_container);
        // The warning row appears asynchronously after the refusal.
        Host.waitFor(() -> warnings.getChildCount() == 1);

        // the password mended in the account's settings, then Retry
        ContentValues password = new ContentValues();
        password.put("data", "secret1");
        // A null selection updates every account row; here that is the one account the wizard
        // created.
        App.context.getContentResolver().update(SipProfile.ACCOUNT_URI, password, null, null);
        warnings.findViewById(R.id.retry).performClick();
        // The warning goes away only once the retried login succeeds.
        Host.waitFor(() -> warnings.getChildCount() == 0);
        assertEquals("Ann Lee", new PreferencesWrapper(App.context).getPreferenceStringValue("tango_display_name"));
    }
}
