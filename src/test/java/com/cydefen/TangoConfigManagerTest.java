/*
 * Tests how TangoConfigManager applies a server configuration. Each test starts from
 * initTangoPreferences defaults and turns a JSON string into CommunicatorConfiguration with Gson.
 * It passes that to updateTangoPreferences and reads the results back through PreferencesWrapper,
 * PreferencesProviderWrapper or the manager's static getters. The tests cover where fields land,
 * the one-time seeding of the data-dial choice, and the values in force before any configuration.
 */
package com.cydefen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cydefen.autoconfiguration.CommunicatorConfiguration;
import com.google.gson.Gson;
import com.normetix.utils.PreferencesProviderWrapper;
import com.normetix.utils.PreferencesWrapper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TangoConfigManagerTest {

    private PreferencesWrapper prefs;

    @Before
    public void setUp() {
        prefs = new PreferencesWrapper(App.context);
        // The reset runs before every test, so the last test sees only the defaults and not values
        // written by an earlier one.
        TangoConfigManager.initTangoPreferences(prefs);
    }

    private static CommunicatorConfiguration config(String json) {
        return new Gson().fromJson(json, CommunicatorConfiguration.class);
    }

    @Test
    public void serverConfigurationLandsInThePreferencesTheAppReads() {
        TangoConfigManager.updateTangoPreferences(prefs, config("{\"statusMsg\":\"Success\","
                + "\"abrazoServerSipAddress\":\"127.0.0.1:5070\",\"corpDirServer\":\"127.0.0.1:8443\","
                + "\"domain\":\"corp.example\",\"mobileNumber\":\"5551001\",\"displayName\":\"Ann Lee\","
                + "\"accountType\":\"CORPORATE\",\"serverVersion\":\"8.2.0.1\",\"callCenterSupported\":true,"
                + "\"canVoIP\":true,\"allowQuit\":true,\"licenseDomain\":\"corp+1\",\"enableOpus\":true}"));

        // The SIP server address is read through the provider wrapper rather than prefs, checking
        // that it reaches the store the SIP side reads.
        PreferencesProviderWrapper provider = new PreferencesProviderWrapper(App.context);
        assertEquals("127.0.0.1:5070", provider.getPreferenceStringValue("pref_sipServerAddress_key"));
        assertEquals("127.0.0.1:8443", prefs.getPreferenceStringValue("pref_tango_corpDir_key"));
        assertEquals("corp.example", prefs.getPreferenceStringValue("pref_tango_domain_key"));
        // The login name is taken from mobileNumber. The manager's domain comes from licenseDomain
        // ("corp+1"), while "domain" goes to its own preference.
        assertEquals("5551001", TangoConfigManager.getLoginName());
        assertEquals("corp+1", TangoConfigManager.getDomain());
        assertTrue(TangoConfigManager.isCallCenterSupported());
        assertTrue(TangoConfigManager.allowQuit());
        assertTrue(prefs.getPreferenceBooleanValue("pref_tango_allowVoip_key"));
        // With accountType CORPORATE and canVoIP true, the account is expected not to be
        // corporate-only.
        assertFalse(TangoConfigManager.isAccountCorpOnly());
        assertTrue(TangoConfigManager.isVoIPTermPushSupported());
        assertTrue(TangoConfigManager.isSyncVmailHttpServerVersion());
        assertFalse(TangoConfigManager.isMessagingHttpServerVersion());
        // written in the same batch as the flag it follows
        assertEquals("240", prefs.getPreferenceStringValue("codec_opus_priority"));
    }

    @Test
    public void firstConfigurationAloneSeedsTheUsersDataDialChoice() {
        TangoConfigManager.updateTangoPreferences(prefs, config("{\"statusMsg\":\"Success\",\"dataDial\":true}"));
        assertTrue(prefs.getPreferenceBooleanValue("pref_tango_use_dataDial_key"));

        // Once the user turns data dial off, an identical second configuration leaves it off, so
        // only the first configuration writes this choice.
        prefs.setPreferenceBooleanValue("pref_tango_use_dataDial_key", false);
        TangoConfigManager.updateTangoPreferences(prefs, config("{\"statusMsg\":\"Success\",\"dataDial\":true}"));
        assertFalse(prefs.getPreferenceBooleanValue("pref_tango_use_dataDial_key"));
    }

    @Test
    public void beforeAnyConfigurationTheAccountIsCorporateOnlyAndGatesAreClosed() {
        // With no update run, the defaults are corporate-only, the calling prompt and VoIP push
        // gates are off, and the domain reads "Not_licensed".
        assertTrue(TangoConfigManager.isAccountCorpOnly());
        assertFalse(TangoConfigManager.showCallingPrompt());
        assertFalse(TangoConfigManager.isVoIPTermPushSupported());
        assertEquals("Not_licensed", TangoConfigManager.getDomain());
    }
}
