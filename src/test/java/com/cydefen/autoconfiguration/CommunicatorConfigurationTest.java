/*
 * Checks the Gson mapping of CommunicatorConfiguration: a partial server reply sets the fields it
 * names, and every omitted field keeps the class's own default.
 */
package com.cydefen.autoconfiguration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CommunicatorConfigurationTest {

    @Test
    public void serverJsonFillsGivenFieldsAndKeepsDefaults() {
        CommunicatorConfiguration config = new Gson().fromJson(
                "{\"statusMsg\":\"Success\",\"canVoIP\":true,\"enableCorpDir\":false,"
                        + "\"serverVersion\":\"9.3.0.0\",\"defaultCallClassification\":\"PERSONAL\"}",
                CommunicatorConfiguration.class);
        assertEquals("Success", config.getStatusMsg());
        assertTrue(config.isCanVoIP());
        assertFalse(config.isEnableCorpDir());
        assertEquals("9.3.0.0", config.getServerVersion());
        // The server's "PERSONAL" is expected to read back as the code "1", not as the name that
        // was sent.
        assertEquals("1", config.getDefaultCallClassification());
        // fields the server left out keep their defaults
        assertTrue(config.isAllowClassification());
        assertEquals("5061", config.getTlsPort());
        assertEquals("", config.getDomain());
    }
}
