/*
 * Decrypts UIAS result text only when decrypto is "1": it reads the app's key through PropsUtil,
 * Base64-decodes the text, AES-decrypts it and returns it as UTF-8. Any other flag, null included,
 * returns the text unchanged.
 */
package com.talvevo.common;

import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 解析UIAS返回的密文：Base64解码后，用应用配置文件中的key进行AES解密
 */
public abstract class Decrypto {

	/**
	 * @param text - UIAS返回的文本
	 * @param appCode - 应用代码，用以读取应用配置文件
	 * @param UIASFilePath - 应用配置文件存放的路径
	 * @param decrypto - "1"时解密，否则原样返回
	 * @return JSON文本
	 */
	public static String parseUIAS(String text, String appCode, String UIASFilePath, String decrypto) throws Exception {
		if (!"1".equals(decrypto)) {
			return text;
		}
		String key = PropsUtil.parseProps(UIASFilePath, appCode).get("key");
		Cipher cipher = Cipher.getInstance("AES");
		// The key's UTF-8 bytes are used directly as the AES key, so their length must be 16, 24
		// or 32.
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes("UTF-8"), "AES"));
		return new String(cipher.doFinal(Base64.getDecoder().decode(text)), "UTF-8");
	}

	private Decrypto() {
	}
}
