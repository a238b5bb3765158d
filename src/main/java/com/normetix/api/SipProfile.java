/*
 * Carries a SIP account between the accounts table and Java. The cursor constructor fills only the
 * columns that are present and not null, and leaves the field defaults for the rest.
 * getDbContentValues writes every field back and joins the proxy list into one "|"-separated
 * column. The registration URI supplies the domain and scheme that formatCalleeNumber adds to a
 * callee without a domain. getProfileFromDbId loads one account through its id URI.
 */
package com.normetix.api;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.normetix.db.DBProvider;

/**
 * A SIP account, one row of DBProvider's accounts table. The app has one: id 1.
 */
public class SipProfile {

    public static final Uri ACCOUNT_URI = Uri.parse("content://" + DBProvider.AUTHORITY + "/accounts");
    /**
     * Ends with "/", so appending an id gives ".../accounts/1"; getProfileFromDbId builds its
     * query URI this way.
     */
    public static final Uri ACCOUNT_ID_URI_BASE = Uri.parse("content://" + DBProvider.AUTHORITY + "/accounts/");
    public static final Uri ACCOUNT_STATUS_URI = Uri.parse("content://" + DBProvider.AUTHORITY + "/accounts_status");
    public static final Uri ACCOUNT_STATUS_ID_URI_BASE = Uri.parse("content://" + DBProvider.AUTHORITY + "/accounts_status/");

    public static final String FIELD_ID = "id";
    public static final String FIELD_PROXY = "proxy";
    public static final String FIELD_CONN_TYPE = "conn_type";

    /**
     * -1 marks a profile not stored yet; getDbContentValues then leaves the id out.
     */
    public long id = -1;
    public String wizard = "";
    public boolean active = true;
    public String display_name = "";
    public String acc_id = "";
    public String reg_uri;
    public String[] proxies;
    public String realm = "";
    public String scheme = "Digest";
    public String username = "";
    public int datatype = 0;
    public String data;
    public int transport = 0;
    public boolean mwi_enabled = true;
    public String vm_nbr = "";
    public int publish_enabled = 0;
    public int reg_timeout = 900;
    public int reg_delay_before_refresh = -1;
    public boolean allow_contact_rewrite = true;
    public int contact_rewrite_method = 2;
    public boolean use_rfc5626 = true;
    public int try_clean_registers = 1;
    public String connectionType = "";
    public boolean tango = false;

    public SipProfile() {
    }

    /**
     * Works with any projection. Unknown column names fall to the default case and are skipped,
     * and so are null values, so with a partial projection the other fields keep their defaults.
     */
    public SipProfile(Cursor c) {
        for (int i = 0; i < c.getColumnCount(); i++) {
            String column = c.getColumnName(i);
            if (c.isNull(i)) {
                continue;
            }
            switch (column) {
                case "id": id = c.getLong(i); break;
                case "wizard": wizard = c.getString(i); break;
                case "active": active = c.getInt(i) != 0; break;
                case "display_name": display_name = c.getString(i); break;
                case "acc_id": acc_id = c.getString(i); break;
                case "reg_uri": reg_uri = c.getString(i); break;
                case FIELD_PROXY:
                    String proxy = c.getString(i);
                    // "a|b" gives ["a", "b"]; an empty column gives null, not an empty array.
                    proxies = TextUtils.isEmpty(proxy) ? null : proxy.split("\\|");
                    break;
                case "realm": realm = c.getString(i); break;
                case "scheme": scheme = c.getString(i); break;
                case "username": username = c.getString(i); break;
                case "datatype": datatype = c.getInt(i); break;
                case "data": data = c.getString(i); break;
                case "transport": transport = c.getInt(i); break;
                case "mwi_enabled": mwi_enabled = c.getInt(i) != 0; break;
                case "vm_nbr": vm_nbr = c.getString(i); break;
                case "publish_enabled": publish_enabled = c.getInt(i); break;
                case "reg_timeout": reg_timeout = c.getInt(i); break;
                case "reg_delay_before_refresh": reg_delay_before_refresh = c.getInt(i); break;
                case "allow_contact_rewrite": allow_contact_rewrite = c.getInt(i) != 0; break;
                case "contact_rewrite_method": contact_rewrite_method = c.getInt(i); break;
                case "use_rfc5626": use_rfc5626 = c.getInt(i) != 0; break;
                case "try_clean_registers": try_clean_registers = c.getInt(i); break;
                case FIELD_CONN_TYPE: connectionType = c.getString(i); break;
                case "tango": tango = c.getInt(i) != 0; break;
                default: break;
            }
        }
    }

    /** The account with this id, or null when there is none. */
    public static SipProfile getProfileFromDbId(Context ctx, long accountId, String[] projection) {
        // The projection may name only some columns; the resulting profile keeps the defaults for
        // the rest.
        Cursor c = ctx.getContentResolver().query(Uri.withAppendedPath(ACCOUNT_ID_URI_BASE, String.valueOf(accountId)),
                projection, null, null, null);
        if (c == null) {
            return null;
        }
        try {
            // Only the first row is used; a query that matches nothing gives null, and the finally
            // closes the cursor on each path.
            return c.moveToFirst() ? new SipProfile(c) : null;
        } finally {
            c.close();
        }
    }

    public ContentValues getDbContentValues() {
        ContentValues cv = new ContentValues();
        // Leaving out a negative id lets an insert take its id from the table, while a loaded
        // profile keeps its id on update.
        if (id >= 0) {
            cv.put("id", id);
        }
        cv.put("wizard", wizard);
        cv.put("active", active);
        cv.put("display_name", display_name);
        cv.put("acc_id", acc_id);
        cv.put("reg_uri", reg_uri);
        // ["a", "b"] is stored as "a|b"; null proxies are stored as "", which the cursor
        // constructor reads back as null, so null survives the round trip.
        cv.put(FIELD_PROXY, proxies == null ? "" : TextUtils.join("|", proxies));
        cv.put("realm", realm);
        cv.put("scheme", scheme);
        cv.put("username", username);
        cv.put("datatype", datatype);
        cv.put("data", data);
        cv.put("transport", transport);
        cv.put("mwi_enabled", mwi_enabled);
        cv.put("vm_nbr", vm_nbr);
        cv.put("publish_enabled", publish_enabled);
        cv.put("reg_timeout", reg_timeout);
        cv.put("reg_delay_before_refresh", reg_delay_before_refresh);
        cv.put("allow_contact_rewrite", allow_contact_rewrite);
        cv.put("contact_rewrite_method", contact_rewrite_method);
        cv.put("use_rfc5626", use_rfc5626);
        cv.put("try_clean_registers", try_clean_registers);
        cv.put(FIELD_CONN_TYPE, connectionType);
        cv.put("tango", tango);
        return cv;
    }

    /** The first proxy, for example "sip:127.0.0.1:5060", or null. */
    public String getProxyAddress() {
        // Null also for an empty array, as well as for a profile stored without proxies.
        return proxies != null && proxies.length > 0 ? proxies[0] : null;
    }

    public String getConnectionType() {
        return connectionType;
    }

    /** The domain of the account's registration URI. */
    public String getDefaultDomain() {
        SipUri.ParsedSipUriInfos parsed = SipUri.parseSipUri(reg_uri);
        // An empty domain is returned as null, so callers test for one "no domain" value.
        return TextUtils.isEmpty(parsed.domain) ? null : parsed.domain;
    }

    /**
     * The callee as a SIP contact of this account: a number or user gets the account's domain and
     * scheme; a full SIP address is kept as it is.
     */
    public SipUri.ParsedSipContactInfos formatCalleeNumber(String fuzzyNumber) {
        SipUri.ParsedSipContactInfos callee = SipUri.parseSipContact(fuzzyNumber);
        // A callee parsed with its own domain keeps its domain and scheme. One without a domain
        // gets the account's domain, and the scheme "sips" when reg_uri begins with "sips:". Any
        // other reg_uri, or a null one, gives "sip".
        if (TextUtils.isEmpty(callee.domain)) {
            callee.domain = getDefaultDomain();
            callee.scheme = reg_uri != null && reg_uri.startsWith("sips:") ? "sips" : "sip";
        }
        return callee;
    }
}
