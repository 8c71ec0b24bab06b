package com.melvovan.client.update;

import android.util.Base64;

import java.nio.charset.Charset;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Encrypts the "data" field of the support server protocol.
 * The algorithm is DES/CBC/PKCS5Padding. The key is the first 8 UTF-8 bytes of the given key,
 * the IV is the same 8 bytes, and the cipher text is returned as standard Base64 without line
 * breaks (UTF-8 plain text). The support server stand-in decrypts it the same way.
 */
public class DES {
	private static final Charset UTF8 = Charset.forName("UTF-8");

	public static String encrypt(String data, String key) throws Exception {
		byte[] keyBytes = Arrays.copyOf(key.getBytes(UTF8), 8);
		Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE,
				SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(keyBytes)),
				new IvParameterSpec(keyBytes));
		return Base64.encodeToString(cipher.doFinal(data.getBytes(UTF8)), Base64.NO_WRAP);
	}
}
