/*
 * Encrypts text with AES and returns Base64, and decrypts such Base64 back to text. The key is the
 * first 16 bytes (AES-128) of the SHA-256 digest of the UTF-8 key string, so encrypt and decrypt
 * only pair up under the same key string. Crypto library failures are rethrown as
 * IllegalStateException.
 */
package com.altalix.framework.core.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 对称加解密工具：AES，密钥取自key的SHA-256摘要前16字节，密文为Base64文本
 */
public class EnDeUtil {

	private static final String DEFAULT_KEY = "ALTALIX_FRAMEWORK_KEY";

	private SecretKeySpec secretKey;

	public EnDeUtil() {
		this(DEFAULT_KEY);
	}

	public EnDeUtil(String key) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
			secretKey = new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * 加密
	 */
	public String encrypt(String source) {
		// PKCS5 padding fills whole 16-byte blocks, so 5 bytes of UTF-8 become 16 bytes (24 Base64
		// chars) and 16 bytes become 32 bytes.
		return Base64.getEncoder().encodeToString(doFinal(Cipher.ENCRYPT_MODE, source.getBytes(StandardCharsets.UTF_8)));
	}

	/**
	 * 解密
	 */
	public String decrypt(String source) {
		return new String(doFinal(Cipher.DECRYPT_MODE, Base64.getDecoder().decode(source)), StandardCharsets.UTF_8);
	}

	private byte[] doFinal(int mode, byte[] input) {
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(mode, secretKey);
			return cipher.doFinal(input);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}
}
