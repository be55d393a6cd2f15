/*
 * Reads the Wi-Fi DHCP address from WifiManager and either formats it as a dotted IPv4 string or
 * tests whether another dotted address shares its subnet under the DHCP netmask. Both methods
 * return their failure value (null or false) when the manager is null, Wi-Fi is off, DHCP info is
 * absent, or the address is 0 or -1.
 */
package com.britenia.zanplayer.utils;

import android.net.DhcpInfo;
import android.net.wifi.WifiManager;

public class WifiManagerHelper {
	/**
	 * 获取WIFI模块的IP地址
	 * 
	 * @return null代表没有连接，非null代表有连接
	 */
	public static String getWifiIpAddress(WifiManager wm) {
		String strIp = null;
		if (wm == null) {
			return null;
		}

		if (!wm.isWifiEnabled()) {
			return null;
		}

		// 获取本机DHCP
		DhcpInfo info = wm.getDhcpInfo();
		if (info == null) {
			return null;
		}

		int localIP = info.ipAddress;
		if (localIP == 0 || localIP == -1) {
			return null;
		}

		strIp = new String();
		// 从最低字节开始逐字节取出
		for (int k = 0; k < 4; k++) {
			// Shifting left then right by 24 keeps only the low byte, sign-extended; adding 256
			// brings it back into 0–255, e.g. 0xC0 becomes -64, then 192.
			int local = localIP << 24 >> 24;
			if (local < 0) {
				local += 256;
			}
			strIp += local;
			if (k < 3) {
				strIp += ".";
			} else {
				break;
			}
			localIP >>= 8;
		}
		return strIp;
	}

	/**
	 * 判断给定的IP是否处于与本机相同的网段
	 * 
	 * @param strIP
	 *            给定的IP
	 */
	public static boolean isIpInWifiSubnet(String strIP, WifiManager wm) {
		if (wm == null) {
			return false;
		}

		if (!wm.isWifiEnabled()) {
			return false;
		}

		// 获取本机DHCP
		DhcpInfo info = wm.getDhcpInfo();
		if (info == null) {
			return false;
		}

		// 在wifi域内测试IP地址是否正确
		int netmask = info.netmask;
		int localIP = info.ipAddress;
		if (localIP == 0 || localIP == -1) {
			return false;
		}

		String strsplit[] = strIP.split("\\.");
		if (strsplit.length != 4) {
			return false;
		}

		for (int k = 0; k < 4; k++) {
			int netmaskEntry = netmask << 24 >> 24;
			if (netmaskEntry < 0) {
				netmaskEntry += 256;
			}

			int localIPEntry = localIP << 24 >> 24;
			if (localIPEntry < 0) {
				localIPEntry += 256;
			}

			// A part that is not a decimal integer makes Integer.valueOf throw
			// NumberFormatException to the caller.
			int curIPEntry = Integer.valueOf(strsplit[k]).intValue();
			if ((curIPEntry & netmaskEntry) != (localIPEntry & netmaskEntry)) {
				return false;
			}

			localIP >>= 8;
			netmask >>= 8;
		}
		return true;
	}
}
