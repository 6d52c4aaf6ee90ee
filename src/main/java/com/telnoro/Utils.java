/*
 * Static helpers for a CRC-16 checksum, an MD5 hex digest and number/hex conversions; the parse
 * helpers return 0 instead of throwing on null, empty or malformed input.
 */
package com.telnoro;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Utils {

	/**
	 * Right-shifting CRC-16, so the polynomial is taken in bit-reversed form: each byte is XORed
	 * into the low bits, then shifted out eight times, XORing in the polynomial when the dropped
	 * bit was 1. With length 0 the result is just the masked initial value.
	 */
	public static synchronized int crc16(byte[] bytes, int offset, int length, int polynomial, int initial) {
		int reg = initial & 0xFFFF;
		int poly = polynomial & 0xFFFF;

		for (int j = 0; j < length; j++) {
			int current = bytes[offset+j] & 0xFF;
			reg = reg ^ current;
			for (int k = 0; k < 8; k++) {
				if ((reg & 1) != 0)
					reg = (reg >> 1) ^ poly;
				else
					reg = reg >> 1;
			}
		}
		return reg & 0xFFFF;
	}
	
	public static int hex2int(String hex) {
		if (hex == null || hex.length() <= 0) return 0;
		try {
			return Integer.parseInt(hex, 16);
		} catch (NumberFormatException e) {
			return 0;
		}
	}
	
	public static String int2hex(int i) {
		return Integer.toHexString(i);
	}
	
	/**
	 * Left-pads with zeros to at least cnt digits but never truncates; int2hex(10, 4) gives 000a.
	 */
	public static String int2hex(int i, int cnt) {
		String res = int2hex(i);
		while (res.length() < cnt) res="0"+res;
		return res;
	}
	
	public static int str2int(String s) {
		if (s == null || s.length() <= 0) return 0;
		try {
			return Integer.parseInt(s);
		} catch (NumberFormatException e) {
			return 0;
		}
	}
	
	public static double str2double(String s) {
		if (s == null || s.length() <= 0) return 0;
		try {
			return Double.parseDouble(s);
		} catch (NumberFormatException e) {
			return 0;
		}
	}
	
	public static String int2str(int i) {
		return Integer.toString(i);
	}
	
	public static String md5(String s) {
		MessageDigest digest;
		String result = "";
		try {
			digest = MessageDigest.getInstance("MD5");
			digest.update(s.getBytes(StandardCharsets.UTF_8));
			// BigInteger drops leading zeros, so the result can be shorter than 32 hex digits; it
			// stays empty if MD5 is unavailable.
			result = new BigInteger(1, digest.digest()).toString(16);
		} catch (NoSuchAlgorithmException e) {
		}
		return result;
	}
}
