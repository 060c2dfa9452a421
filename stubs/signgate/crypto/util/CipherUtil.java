/*
 * Stand-in for the commercial toolkit class signgate.crypto.util.CipherUtil:
 * symmetric encryption of short secrets (the key password kept in conf/passwd) with AES through
 * the JDK (javax.crypto). The AES-256 key is the home's file keys/cipher.key (Base64 text, one
 * line), written by stubs/make-keys.sh or made here on the first encryption when missing.
 * envEncrypt/envDecrypt: AES/GCM, a fresh 12-byte IV before the cipher text, all in Base64.
 * encryptInit/encryptUpdate/encryptFinal: one AES/CTR session; the first update's output starts
 * with the 16-byte IV.
 */
package signgate.crypto.util;

import g2b.client.common.CGetRootDir;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CipherUtil {

	/** 홈 기준 대칭키 파일 */
	public static final String KEY_FILE = "keys/cipher.key";

	private Cipher session = null;
	private byte[] sessionIv = null;

	/** 문자열(UTF-8)을 암호화해 Base64(IV + 암호문)로 돌려준다. */
	public String envEncrypt(String text) throws Exception {
		byte[] iv = new byte[12];
		new SecureRandom().nextBytes(iv);
		Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
		c.init(Cipher.ENCRYPT_MODE, key(true), new GCMParameterSpec(128, iv));
		byte[] ct = c.doFinal(text.getBytes("UTF-8"));
		byte[] out = new byte[iv.length + ct.length];
		System.arraycopy(iv, 0, out, 0, iv.length);
		System.arraycopy(ct, 0, out, iv.length, ct.length);
		return Base64.getEncoder().encodeToString(out);
	}

	/** envEncrypt 의 역. 키가 다르거나 값이 변조되었으면 예외. */
	public String envDecrypt(String text) throws Exception {
		byte[] in = Base64.getDecoder().decode(text.trim());
		if (in.length < 12 + 16) throw new Exception("암호문이 너무 짧습니다.");
		Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
		c.init(Cipher.DECRYPT_MODE, key(false), new GCMParameterSpec(128, in, 0, 12));
		return new String(c.doFinal(in, 12, in.length - 12), "UTF-8");
	}

	/** 스트림 암호화 세션 시작 (AES/CTR, 새 IV). */
	public void encryptInit() throws Exception {
		sessionIv = new byte[16];
		new SecureRandom().nextBytes(sessionIv);
		session = Cipher.getInstance("AES/CTR/NoPadding");
		session.init(Cipher.ENCRYPT_MODE, key(true), new IvParameterSpec(sessionIv));
	}

	/** 세션에서 이어서 암호화한다. 첫 호출 결과 앞에는 IV 가 붙는다. */
	public byte[] encryptUpdate(byte[] data) throws Exception {
		if (session == null) throw new Exception("encryptInit 이 먼저 불려야 합니다.");
		byte[] ct = session.update(data);
		if (ct == null) ct = new byte[0];
		if (sessionIv == null) return ct;
		byte[] out = new byte[sessionIv.length + ct.length];
		System.arraycopy(sessionIv, 0, out, 0, sessionIv.length);
		System.arraycopy(ct, 0, out, sessionIv.length, ct.length);
		sessionIv = null;
		return out;
	}

	/** 세션을 끝낸다 (CTR 이므로 남는 바이트는 없다). */
	public byte[] encryptFinal() throws Exception {
		if (session == null) throw new Exception("encryptInit 이 먼저 불려야 합니다.");
		byte[] rest = session.doFinal();
		session = null;
		return rest == null ? new byte[0] : rest;
	}

	/** 홈의 keys/cipher.key 를 읽는다. create 이면 없을 때 새로 만든다. */
	private static synchronized SecretKey key(boolean create) throws Exception {
		File f = new File(CGetRootDir.rootDir + KEY_FILE);
		if (!f.exists()) {
			if (!create) throw new Exception("대칭키 파일이 없습니다: " + f.getPath());
			KeyGenerator kg = KeyGenerator.getInstance("AES");
			kg.init(256);
			f.getParentFile().mkdirs();
			Files.write(f.toPath(), (Base64.getEncoder().encodeToString(kg.generateKey().getEncoded()) + "\n").getBytes("US-ASCII"));
			try {
				Files.setPosixFilePermissions(f.toPath(), PosixFilePermissions.fromString("rw-------"));
			} catch (Exception e) {
				// POSIX 권한이 없는 파일시스템
			}
		}
		byte[] raw = Base64.getDecoder().decode(new String(Files.readAllBytes(f.toPath()), "US-ASCII").trim());
		if (raw.length != 16 && raw.length != 24 && raw.length != 32) throw new Exception("대칭키 길이가 잘못되었습니다: " + f.getPath());
		return new SecretKeySpec(raw, "AES");
	}
}
