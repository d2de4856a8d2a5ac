/*
 * STAND-IN for the licence activation library (com.ixdaro.activation), which cannot be had.
 * Only the members the project calls: it describes the local host, from the local JDK only.
 */
package com.ixdaro.activation.impl;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.util.Collections;

/**
 * Reads the addresses of the local host.
 */
public final class Platform {

	private Platform() {}

	/**
	 * @return the name of the local host
	 * @throws UnknownHostException if the local host name cannot be resolved
	 */
	public static String getLocalHostName() throws UnknownHostException {
		return InetAddress.getLocalHost().getHostName();
	}

	/**
	 * @return the IP address of the local host
	 * @throws UnknownHostException if the local host name cannot be resolved
	 */
	public static String getLocalHostAddress() throws UnknownHostException {
		return InetAddress.getLocalHost().getHostAddress();
	}

	/**
	 * @return the MAC address of the interface of the local host, or else of the first interface
	 *         that has one, written as dash-separated hexadecimal bytes; {@code null} if there is none
	 * @throws IOException if the interfaces cannot be read
	 */
	public static String getLocalHostMacAddress() throws IOException {
		final NetworkInterface local = NetworkInterface.getByInetAddress(InetAddress.getLocalHost());
		byte[] mac = local == null ? null : local.getHardwareAddress();
		if (mac == null) {
			for (final NetworkInterface network : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				if (!network.isLoopback() && network.getHardwareAddress() != null) {
					mac = network.getHardwareAddress();
					break;
				}
			}
		}
		if (mac == null) {
			return null;
		}
		final StringBuilder sb = new StringBuilder();
		for (int i = 0; i < mac.length; i++) {
			sb.append(i == 0 ? "" : "-").append(String.format("%02X", mac[i]));
		}
		return sb.toString();
	}

	/**
	 * Compares two MAC addresses, whatever their case and their byte separators.
	 *
	 * @param mac1 a MAC address
	 * @param mac2 another MAC address
	 * @return {@code true} if they are the same address
	 */
	public static boolean equals(final String mac1, final String mac2) {
		return normalize(mac1).equals(normalize(mac2));
	}

	private static String normalize(final String mac) {
		return mac.replaceAll("[-:.\\s]", "").toUpperCase();
	}
}
