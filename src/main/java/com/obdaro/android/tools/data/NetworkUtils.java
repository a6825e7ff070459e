/*
 * Device network helpers. getIPAddress walks every network interface and returns the first
 * non-loopback address of the requested family, formatted, or "" when none is found or the
 * interfaces cannot be read. onWifi checks the active network through the deprecated NetworkInfo
 * API.
 */
package com.obdaro.android.tools.data;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Locale;

import timber.log.Timber;

public final class NetworkUtils {
    private NetworkUtils() {
    }

    /** The first non-loopback address of this device (IPv4 or IPv6), or "" when there is none. */
    public static String getIPAddress(boolean useIPv4) {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // getNetworkInterfaces can return null when there are no interfaces, so an empty list
            // is used instead.
            for (NetworkInterface nif : interfaces == null ? new ArrayList<NetworkInterface>() : Collections.list(interfaces)) {
                for (InetAddress address : Collections.list(nif.getInetAddresses())) {
                    // Skips loopback addresses and addresses of the other family. With useIPv4
                    // false only non-IPv4 addresses, in practice IPv6, are kept.
                    if (address.isLoopbackAddress() || (address instanceof Inet4Address) != useIPv4) {
                        continue;
                    }
                    String host = address.getHostAddress();
                    if (useIPv4) {
                        // Returns on the first match, so the result depends on interface and
                        // address order.
                        return host;
                    }
                    int zone = host.indexOf('%');
                    // An IPv6 scope suffix is cut off and the rest upper-cased, so "fe80::1%wlan0"
                    // becomes "FE80::1".
                    return (zone < 0 ? host : host.substring(0, zone)).toUpperCase(Locale.US);
                }
            }
        } catch (SocketException e) {
            Timber.w(e, "Unable to read network interfaces");
        }
        return "";
    }

    /** Whether the active network is a connected Wi-Fi network. */
    @SuppressWarnings("deprecation")
    public static boolean onWifi(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // False when there is no connectivity service, no active network, a network not yet
        // connected, or a type other than Wi-Fi.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
