/*
 * Static helpers for connectivity checks, domain-name validation, DNS lookup and finding a local
 * IPv4 address. The connectivity methods query the system ConnectivityManager through the given
 * Context. isValidDomain combines length and colon checks with a label regex. The lookup and
 * address methods return null on failure instead of throwing.
 */
package com.cydefen.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.normetix.utils.Log;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UtilNetwork {

    public static final String colonSign = ":" ;

    /**
     * There is no active network when getActiveNetworkInfo returns null, and that case reports
     * false.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Each leading label is one alphanumeric, then up to 62 alphanumerics or hyphens, then a dot.
     * The last label is either 3 to 63 characters that start and end alphanumeric, or 1 to 2
     * alphanumerics. So example.com matches the first alternative and a.b matches the second.
     */
    private static final String DOMAIN_RE =
            "([0-9A-Za-z]{1}[0-9A-Za-z\\-]{0,62}\\.)*" +
                    "(([0-9A-Za-z]{1}[0-9A-Za-z\\-]{1,61}[0-9A-Za-z]{1})|([0-9A-Za-z]{1,2}))"
            ; // no anchors; matches() checks the whole input
    private static final Pattern DOMAIN_PATTERN = Pattern.compile(DOMAIN_RE);

    public static boolean isValidDomain(String input){
        // Inputs shorter than 3 or longer than 255 characters, or containing any colon, are
        // rejected before the regex runs, so example.com:8080 returns false.
        if(input == null || input.isEmpty() ||
                (input.length() > 255 || input.length() < 3) ||
                UtilNetwork.getColonCount(input) > 0){
            return false;
        }
        Matcher m = DOMAIN_PATTERN.matcher(input);
        return m.matches();
    }

    public static int getColonCount(String input){
        int total = 0;
        for (int i = 0; i < input.length(); i++) {
            if (input.charAt(i) == colonSign.charAt(0)){
                total++;
            }
        }
        return total;
    }

    /**
     * A null domain returns null without a lookup, and any resolution failure also returns null,
     * so callers cannot tell the two apart.
     */
    public static InetAddress ipLookupFromDomain(String domain) {
        InetAddress inetAddress = null;
        if(domain != null) {
            try {
                inetAddress = InetAddress.getByName(domain);
            } catch (Exception e) {
                return null;
            }
        }
        return inetAddress;
    }

    /**
     * If no Wi-Fi NetworkInfo is returned, isConnected throws; the exception is logged and false
     * is returned. The mobile-data check below follows the same path.
     */
    public static boolean isWifiConnected(Context ctx) {
        try {
            ConnectivityManager connManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo infoWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            return infoWifi.isConnected();
        } catch (Exception e) {
            Log.e("UtilNetwork", "isWifiConnected caught exception: ", e);
        }
        return false;
    }

    public static boolean isMobileDataConnected(Context ctx) {
        try {
            ConnectivityManager connManager = (ConnectivityManager)
                    ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo infoMobile = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            return infoMobile.isConnected();
        } catch (Exception e) {
           Log.e("UtilNetwork", "isMobileDataConnected caught exception: ", e);
        }
        return false;
    }

    /**
     * Walks every interface and its addresses in enumeration order and returns the text form of
     * the first IPv4 address that is not wildcard, link-local, loopback or multicast. It returns
     * null when none qualifies or the interface listing throws a SocketException.
     */
    public static String getIpV4NetworkIpAddress() {
        try {
            Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
            while (networkInterfaces.hasMoreElements()) {
                NetworkInterface networkInterface = networkInterfaces.nextElement();
                Enumeration<InetAddress> addresses = networkInterface.getInetAddresses();
                while (addresses.hasMoreElements()) {
                    InetAddress address = addresses.nextElement();
                    if (!address.isAnyLocalAddress() && !address.isLinkLocalAddress() &&
                            !address.isLoopbackAddress() && !address.isMulticastAddress() &&
                            address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (SocketException e) {
           Log.e("UtilNetwork", "getNetworkIpAddress caught exception " + e);
        }
        return null;
    }

}
