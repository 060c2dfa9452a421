/*
 * Stand-in for the commercial toolkit class signgate.crypto.util.Base64Util:
 * Base64 text of bytes, through java.util.Base64 of the JDK.
 */
package signgate.crypto.util;

import java.util.Base64;

public class Base64Util {

	/** 바이트 배열을 Base64 문자열(줄바꿈 없음)로 바꾼다. */
	public static String encode(byte[] data) {
		return Base64.getEncoder().encodeToString(data);
	}
}
