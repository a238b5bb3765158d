/*
 * Tests SipUri under Robolectric: parsing of contact strings and proxy URIs, building a URI from a
 * scheme and a number, picking a display name, the canonical contact form and phone-number
 * detection.
 */
package com.normetix.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SipUriTest {

    @Test
    public void parsesTheAddressFormsTheAppMeets() {
        SipUri.ParsedSipContactInfos named = SipUri.parseSipContact("\"Ann Lee\" <sips:5551001@corp.example;transport=tls>");
        assertEquals("Ann Lee", named.displayName);
        assertEquals("5551001", named.userName);
        assertEquals("corp.example", named.domain);
        assertEquals("sips", named.scheme);
        // With true the quoted display name is kept; in both forms URI parameters such as
        // transport are dropped.
        assertEquals("\"Ann Lee\" <sips:5551001@corp.example>", named.toString(true));
        assertEquals("<sips:5551001@corp.example>", named.toString(false));

        SipUri.ParsedSipContactInfos bare = SipUri.parseSipContact("5551001");
        assertEquals("5551001", bare.userName);
        // A bare number parses as a user name with an empty domain.
        assertEquals("", bare.domain);

        // A scheme that contains a space still yields the user part after the colon.
        assertEquals("5551002", SipUri.parseSipContact("tango communicator:5551002").userName);
        // A percent-encoded + in the user part is decoded.
        assertEquals("+15551003", SipUri.parseSipContact("sip:%2B15551003@corp.example").userName);
    }

    @Test
    public void parsesProxyUrisWithAndWithoutPort() {
        SipUri.ParsedSipUriInfos proxy = SipUri.parseSipUri("sip:127.0.0.1:5070;transport=tcp");
        assertEquals("127.0.0.1", proxy.domain);
        // An explicit port is read; without one 5060 is reported, as for the sips URI below.
        assertEquals(5070, proxy.port);
        assertEquals(5060, SipUri.parseSipUri("sips:pbx.corp.example").port);
        // Empty input gives an empty domain instead of an error.
        assertEquals("", SipUri.parseSipUri("").domain);
    }

    @Test
    public void forgesAndNamesContacts() {
        // The space in the scheme comes back as %20, so it is replaced before comparing.
        assertEquals("tango communicator:5551001", SipUri.forgeSipUri("tango communicator", "5551001").toString()
                .replace("%20", " "));
        assertEquals("Ann Lee", SipUri.getDisplayedSimpleContact("\"Ann Lee\" <sip:5551001@corp.example>"));
        assertEquals("5551001", SipUri.getDisplayedSimpleContact("sip:5551001@corp.example"));
        // With true, the display name and angle brackets are stripped.
        assertEquals("sip:5551001@corp.example", SipUri.getCanonicalSipContact("\"A\" <sip:5551001@corp.example>", true));
        // Spaces, parentheses, dashes and a leading + still count as a phone number; an address
        // with @ does not.
        assertTrue(SipUri.isPhoneNumber("+1 (555) 100-1000"));
        assertFalse(SipUri.isPhoneNumber("ann@corp.example"));
    }
}
