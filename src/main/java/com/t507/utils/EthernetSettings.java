package com.t507.utils;

import android.content.Context;

/**
 * Ethernet settings, applied through the root shell.
 */
public class EthernetSettings {

    /**
     * The given interface either asks DHCP for its address or takes the static address, gateway
     * and DNS servers.
     */
    public static void setIp(Context context, String ethName, boolean isDhcp, String ip, int netMaskPrefixLen,
                             String gateway, String dns1, String dns2) {
        if (isDhcp) {
            RootCmd.execRootCmd("ip addr flush dev " + ethName + "; dhcpcd " + ethName);
        } else {
            RootCmd.execRootCmd(staticAddress(ethName, ip, netMaskPrefixLen)
                    + "; ip route replace default via " + gateway + " dev " + ethName
                    + "; setprop net.dns1 " + dns1 + "; setprop net.dns2 " + dns2);
        }
    }

    /**
     * The second Ethernet port, eth1, takes a static address without gateway or DNS.
     */
    public static void setEth1Ip(String ip, int netMaskPrefixLen) {
        RootCmd.execRootCmd(staticAddress("eth1", ip, netMaskPrefixLen));
    }

    private static String staticAddress(String ethName, String ip, int netMaskPrefixLen) {
        return "ip addr flush dev " + ethName + "; ip addr add " + ip + "/" + netMaskPrefixLen + " dev " + ethName
                + "; ip link set " + ethName + " up";
    }
}
