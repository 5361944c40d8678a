package tw.ralvaza.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class Crypto {

	/**
	 * The AES key is the MD5 digest of this text, so the same input always encrypts to the same
	 * text and the server, which knows the text, can decrypt it.
	 */
	private static final String KEY_SOURCE = "tw.ralvaza.util.Crypto";

	/**
	 * @return the MD5 digest of the UTF-8 bytes as 32 lower-case hex digits
	 */
	public static String encryptMD5(String text) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (byte b : md5(text)) {
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}

	/**
	 * AES (ECB, PKCS5 padding) over the UTF-8 bytes, as Base64 without line breaks.
	 */
	public static String encrypt(String text) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(md5(KEY_SOURCE), "AES"));
		byte[] encrypted = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
		return Base64.encodeToString(encrypted, Base64.NO_WRAP);
	}

	/**
	 * A fresh random seed of 16 hex digits, for ids made on a device that has no other id.
	 */
	public static String getGuestSeed() {
		return String.format("%016x", new SecureRandom().nextLong());
	}

	private static byte[] md5(String text) throws Exception {
		return MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
	}
}
