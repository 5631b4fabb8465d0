/*
 * Converts between ints or longs and fixed-length byte arrays in either byte order, chosen by
 * IsBigEnd. The encoders keep the low len bytes of the value, and the decoders rebuild a value
 * from every byte of the array.
 */
package com.talbevel.mtoken;

/**
 * 整型数字与字节数组互相转换
 */

public class Int2Bytes {
	public static byte[] int2byte(int Value, int len, boolean IsBigEnd) {
		byte[] result = new byte[len];
		if (IsBigEnd) {
			for (int i = 0; i < len; i++) {
				// Byte i of the value lands at the far end: 0x1234 with len 2 gives {0x12, 0x34},
				// and the little-endian branch gives {0x34, 0x12}.
				result[len - i - 1] = (byte) ((Value >> i * 8) & 0xFF);
			}
			return result;
		} else {
			for (int i = 0; i < len; i++) {
				result[i] = (byte) ((Value >> i * 8) & 0xFF);
			}
			return result;
		}
	}

	public static byte[] long2byte(long Value, int len, boolean IsBigEnd) {
		byte[] result = new byte[len];
		if (IsBigEnd) {
			for (int i = 0; i < len; i++) {
				result[len - i - 1] = (byte) ((Value >> i * 8) & 0xFF);
			}
			return result;
		} else {
			for (int i = 0; i < len; i++) {
				result[i] = (byte) ((Value >> i * 8) & 0xFF);
			}
			return result;
		}
	}

	public static int bytes2int(byte[] bytes, boolean IsBigEnd) {
		// An empty array throws ArrayIndexOutOfBoundsException here.
		int result = (bytes[0] & 0xFF);
		if (IsBigEnd) {
			for (int i = 1; i < bytes.length; i++) {
				result = result << 8 | (bytes[i] & 0xFF);
			}
			return result;
		} else {
			for (int i = 1; i < bytes.length; i++) {
				result |= (bytes[i] & 0xFF) << (i * 8);
			}
			return result;
		}
	}

	public static long bytes2long(byte[] bytes, boolean IsBigEnd) {
		long result = (bytes[0] & 0xFF);
		if (IsBigEnd) {
			for (int i = 1; i < bytes.length; i++) {
				result = result << 8 | (bytes[i] & 0xFF);
			}
			return result;
		} else {
			for (int i = 1; i < bytes.length; i++) {
				result |= ((long) (bytes[i] & 0xFF)) << (i * 8);
			}
			return result;
		}
	}
}
