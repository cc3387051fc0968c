/*
 * Builds request signatures as SHA-1 digests of fixed binary layouts that start or end with the
 * three-part terminal key, and renders bytes as hex text. Each signature method packs its fields
 * into an exactly sized buffer and hands it to SHA1, which returns 20 bytes. The byte order of the
 * salt and trailing fields differs between methods, so both sides must use the same variant.
 */
package com.branotec.android.protocol;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class LibSec {
	private static final byte[] HEX_CHAR = { '0', '1', '2', '3', '4', '5', '6',
			'7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

	public static byte[] CreateUserInfoSignature(long terminalKey0,
			long terminalKey1, long terminalKey2, int salt, long billingId,
			long userPin) throws NoSuchAlgorithmException {

		// Keys, salt, billing id and pin are all written big-endian here, unlike the salt in
		// CreateSignature.
		byte[] buffer = new byte[8 * 3 + 4 + 8 * 2]; 		// 44 byte SHA1

		java.nio.ByteBuffer recv = java.nio.ByteBuffer.wrap(buffer);
		recv.order(java.nio.ByteOrder.BIG_ENDIAN);

		recv.putLong(terminalKey0);
		recv.putLong(terminalKey1);
		recv.putLong(terminalKey2);
		recv.putInt(salt);
		recv.putLong(billingId);
		recv.putLong(userPin);

		byte[] sha_1_digest = SHA1(buffer);

		return sha_1_digest;
	}

	public static byte[] CreateSignature2(long terminalKey0, long terminalKey1,
			long terminalKey2, int salt, byte[] aliasExt) throws NoSuchAlgorithmException {
		// terminalKey + salt + aliasExt
		byte[] buffer = new byte[8 * 3 + 4 + aliasExt.length];	// 28 + aliasExt.length

		java.nio.ByteBuffer recv = java.nio.ByteBuffer.wrap(buffer);
		recv.order(java.nio.ByteOrder.BIG_ENDIAN);

		recv.putLong(terminalKey0);
		recv.putLong(terminalKey1);
		recv.putLong(terminalKey2);

		// Only the salt is switched to little-endian; put copies the alias bytes unchanged
		// whatever the order.
		recv.order(java.nio.ByteOrder.LITTLE_ENDIAN);

		recv.putInt(salt);
		recv.put(aliasExt);

		byte[] sha_1_digest = SHA1(buffer);

		return sha_1_digest;
	}

	public static byte[] CreateSignature(long terminalKey0, long terminalKey1,
			long terminalKey2, int salt, long cid) throws NoSuchAlgorithmException {
		// terminalKey + salt + cid
		byte[] buffer = new byte[8 * 3 + 4 + 8]; 		// 36 byte SHA1

		java.nio.ByteBuffer recv = java.nio.ByteBuffer.wrap(buffer);
		recv.order(java.nio.ByteOrder.BIG_ENDIAN);

		recv.putLong(terminalKey0);
		recv.putLong(terminalKey1);
		recv.putLong(terminalKey2);

		// From here the salt and the cid are written little-endian, while the keys stay
		// big-endian.
		recv.order(java.nio.ByteOrder.LITTLE_ENDIAN);

		recv.putInt(salt);
		recv.putLong(cid);

		byte[] sha_1_digest = SHA1(buffer);

		return sha_1_digest;
	}

	public static byte[] CreateSignature(String userPassword, long terminalKey0, long terminalKey1,
			long terminalKey2) throws NoSuchAlgorithmException {
		// Encoded with the platform default charset; the three key longs follow the password bytes
		// directly.
		byte[] dataBytes = userPassword.getBytes();
		
		// data + terminalKey
		byte[] buffer = new byte[dataBytes.length + 8 * 3];

		java.nio.ByteBuffer recv = java.nio.ByteBuffer.wrap(buffer);
		recv.order(java.nio.ByteOrder.BIG_ENDIAN);

		recv.put(dataBytes);
		recv.putLong(terminalKey0);
		recv.putLong(terminalKey1);
		recv.putLong(terminalKey2);

		byte[] sha_1_digest = SHA1(buffer);

		return sha_1_digest;
	}

	public static byte[] CreateTopUpSignature(long terminalKey0,
			long terminalKey1, long terminalKey2, int salt, long vSecKey0,
			long vSecKey1, long vSecKey2) throws NoSuchAlgorithmException {

		// All fields are big-endian: 24 terminal key bytes, the four-byte salt, then 24 bytes of
		// the second key.
		byte[] buffer = new byte[8 * 3 + 4 + 8 * 3]; 		// 52 byte SHA1

		java.nio.ByteBuffer recv = java.nio.ByteBuffer.wrap(buffer);
		recv.order(java.nio.ByteOrder.BIG_ENDIAN);

		recv.putLong(terminalKey0);
		recv.putLong(terminalKey1);
		recv.putLong(terminalKey2);
		recv.putInt(salt);
		recv.putLong(vSecKey0);
		recv.putLong(vSecKey1);
		recv.putLong(vSecKey2);

		byte[] sha_1_digest = SHA1(buffer);

		return sha_1_digest;
	}

	// ------ dumpBytes ----
	public static final String dumpBytes(byte[] buffer) {
		if (buffer != null) {
			StringBuffer stringBuffer = new StringBuffer();

			for (int i = 0; i < buffer.length; i++) {
				// Masking before the shift keeps negative bytes in range, e.g. (byte)0xA7 gives
				// index 10 and then 7, appending "A7 ".
				stringBuffer.append((char) HEX_CHAR[(buffer[i] & 0xF0) >> 4])
						.append((char) HEX_CHAR[buffer[i] & 0xF]).append(" ");
			}

			return stringBuffer.toString();
		} else {
			return "";
		}
	}

	// ------ SHA1 ----
	public static byte[] SHA1(byte[] bytes) throws NoSuchAlgorithmException {
		// getInstance throws NoSuchAlgorithmException if SHA-1 is unavailable, and every signature
		// method passes it on.
		MessageDigest messageDigest = MessageDigest.getInstance("SHA-1");

		messageDigest.update(bytes);

		return messageDigest.digest();
	}
}
