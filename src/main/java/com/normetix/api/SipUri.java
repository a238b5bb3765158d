/*
 * Turns SIP addresses into their parts and back. parseSipContact strips an optional quoted name
 * and angle brackets, then a known scheme prefix, then splits user from host at the last '@' and
 * cuts ';' parameters off whichever part comes last. parseSipUri builds on that result to split a
 * trailing port off the host, and getDisplayedSimpleContact and getCanonicalSipContact build
 * display strings from it. ParsedSipContactInfos.toString goes the other way, percent-encoding the
 * user part with encodeUser. The only state is the static patterns, so every method can be called
 * from any thread.
 */
package com.normetix.api;

import android.net.Uri;
import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses and builds SIP addresses: "Name" &lt;sip:user@domain;params&gt;, sip: and sips: URIs, bare
 * numbers or user@domain, and the app's own "tango communicator:number" form.
 */
public class SipUri {

    private static final Pattern NAME_ADDR = Pattern.compile("^\\s*(?:\"?([^\"<]*?)\"?\\s*)?<([^>]*)>.*$");
    /**
     * Case is ignored here and parseSipContact lowercases the match. A string with another prefix,
     * such as "http:x@y", keeps that prefix inside the user part and keeps the default scheme
     * "sip".
     */
    private static final Pattern SCHEME = Pattern.compile("^(sips?|tel|tango communicator|csip):(.*)$",
            Pattern.CASE_INSENSITIVE);
    /**
     * Allows an optional leading '+', then digits, spaces, brackets, dashes, dots, '*' and '#'.
     * "+1 (555) 010-2*3" matches; "12a" does not.
     */
    private static final Pattern PHONE_NUMBER = Pattern.compile("^[+]?[0-9 ()\\-.*#]+$");

    /**
     * Every field starts non-null (empty, or "sip" for the scheme), so a partial parse leaves
     * empty strings rather than nulls. params holds the text after the first ';', and toString
     * does not write it back.
     */
    public static class ParsedSipContactInfos {
        public String displayName = "";
        public String userName = "";
        public String domain = "";
        public String scheme = "sip";
        public String params = "";

        /** &lt;scheme:user@domain&gt;, with "Name" in front when asked and known. */
        public String toString(boolean includeDisplayName) {
            StringBuilder sb = new StringBuilder();
            if (includeDisplayName && !TextUtils.isEmpty(displayName)) {
                sb.append('"').append(displayName).append("\" ");
            }
            // An empty scheme falls back to "sip", so the output always has a scheme.
            sb.append('<').append(TextUtils.isEmpty(scheme) ? "sip" : scheme).append(':');
            // '@' is written only when both user and domain are present: a user alone gives
            // <sip:alice>, a domain alone gives <sip:example.org>.
            if (!TextUtils.isEmpty(userName)) {
                sb.append(encodeUser(userName));
                if (!TextUtils.isEmpty(domain)) {
                    sb.append('@');
                }
            }
            if (!TextUtils.isEmpty(domain)) {
                sb.append(domain);
            }
            return sb.append('>').toString();
        }

        @Override
        public String toString() {
            return toString(true);
        }
    }

    /**
     * port keeps 5060 unless parseSipUri finds a numeric ":port" after the host.
     */
    public static class ParsedSipUriInfos {
        public String scheme = "sip";
        public String userName = "";
        public String domain = "";
        public int port = 5060;
        public String params = "";
    }

    /** Never null; an empty or null contact gives empty fields. */
    public static ParsedSipContactInfos parseSipContact(String sipContact) {
        ParsedSipContactInfos infos = new ParsedSipContactInfos();
        if (TextUtils.isEmpty(sipContact)) {
            return infos;
        }
        String uri = sipContact.trim();
        Matcher m = NAME_ADDR.matcher(uri);
        if (m.matches()) {
            // Group 1 is null when nothing precedes '<'.
            infos.displayName = m.group(1) == null ? "" : m.group(1).trim();
            uri = m.group(2).trim();
        }
        Matcher s = SCHEME.matcher(uri);
        if (s.matches()) {
            infos.scheme = s.group(1).toLowerCase();
            uri = s.group(2);
        }
        // The last '@' is used, so "a@b@host" gives user "a@b" and host "host".
        int at = uri.lastIndexOf('@');
        String host = at >= 0 ? uri.substring(at + 1) : "";
        String user = at >= 0 ? uri.substring(0, at) : uri;
        // Parameters are looked for only in the part after '@' when there is one, so a ';' in the
        // user part stays in the user name. "sip:alice@host;transport=tcp" gives host "host" and
        // params "transport=tcp"; "sip:host;lr" gives user "host" and params "lr".
        int semi = (at >= 0 ? host : user).indexOf(';');
        if (semi >= 0) {
            if (at >= 0) {
                infos.params = host.substring(semi + 1);
                host = host.substring(0, semi);
            } else {
                infos.params = user.substring(semi + 1);
                user = user.substring(0, semi);
            }
        }
        // Only the user part is percent-decoded; the domain is kept exactly as written.
        infos.userName = Uri.decode(user);
        infos.domain = host;
        return infos;
    }

    /** Never null; the port defaults to 5060 and the domain holds the host alone. */
    public static ParsedSipUriInfos parseSipUri(String sipUri) {
        ParsedSipUriInfos infos = new ParsedSipUriInfos();
        ParsedSipContactInfos contact = parseSipContact(sipUri);
        infos.scheme = contact.scheme;
        infos.params = contact.params;
        String host = contact.domain;
        // In this case userName stays empty and the bare host that was parsed as a user becomes
        // the domain.
        if (TextUtils.isEmpty(host)) {
            // sip:host[:port] has no user part
            host = contact.userName;
        } else {
            infos.userName = contact.userName;
        }
        int colon = host.lastIndexOf(':');
        if (colon > 0 && host.indexOf(':') == colon) {
            try {
                // On a non-numeric suffix, host is left unchanged and port stays 5060.
                infos.port = Integer.parseInt(host.substring(colon + 1));
                host = host.substring(0, colon);
            } catch (NumberFormatException e) {
                // not a port
            }
        }
        infos.domain = host;
        return infos;
    }

    /** The name to show for a contact: its display name, else its user part, else its domain. */
    public static String getDisplayedSimpleContact(CharSequence uri) {
        if (uri == null) {
            return "";
        }
        ParsedSipContactInfos infos = parseSipContact(uri.toString());
        if (!TextUtils.isEmpty(infos.displayName)) {
            return infos.displayName;
        }
        // "\"Ann\" <sip:100@pbx>" gives "Ann" and "sip:100@pbx" gives "100". "sip:pbx" gives "pbx"
        // because a host without '@' was parsed into userName.
        return !TextUtils.isEmpty(infos.userName) ? infos.userName : infos.domain;
    }

    /** user@domain, with the scheme in front when asked. */
    public static String getCanonicalSipContact(String sipContact, boolean includeScheme) {
        // The display name and params are dropped, and the decoded user is not re-encoded: "\"A\"
        // <sips:7@h;x=1>" with the scheme requested gives "sips:7@h".
        ParsedSipContactInfos infos = parseSipContact(sipContact);
        StringBuilder sb = new StringBuilder();
        if (includeScheme) {
            sb.append(infos.scheme).append(':');
        }
        sb.append(infos.userName);
        if (!TextUtils.isEmpty(infos.domain)) {
            sb.append('@').append(infos.domain);
        }
        return sb.toString();
    }

    public static Uri forgeSipUri(String scheme, String contact) {
        return Uri.fromParts(scheme, contact, null);
    }

    public static String encodeUser(String user) {
        // The second argument lists extra characters that Uri.encode leaves as they are. '@', ':'
        // and spaces are still escaped, so "a b@c" becomes "a%20b%40c".
        return Uri.encode(user, "+-_.!~*'()&=$,;?/");
    }

    public static boolean isPhoneNumber(String number) {
        // A null or empty string is not a number.
        return !TextUtils.isEmpty(number) && PHONE_NUMBER.matcher(number).matches();
    }
}
