/*
 * Supplies the shared helpers the client uses for unique file names, date-time strings, dated
 * backup folders and whole-file reads, writes, copies and moves. File names join a code, the
 * current second and a sequence number from nextSeq. keyDate later reads the date back out of such
 * a name to choose its yyyy/MM/dd backup folder under BackPath. Config-driven paths come from a
 * fresh CConfigInfo on each call, and folders are created on demand.
 */
package g2b.client.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * 공통 유틸리티 : 파일명, 일시, 백업경로, 파일 입출력.
 */
public class CCommonUtils {

	/**
	 * One generator serves both the starting sequence value and getRandom.
	 */
	private static Random rnd = new Random();
	/** 한 프로세스 안에서 파일명이 겹치지 않도록 하는 일련번호 */
	private static int seq = rnd.nextInt(10000);

	/**
	 * Each call builds a new SimpleDateFormat, so no formatter instance is shared between threads.
	 */
	private static String format(String pattern, Date date) {
		return new SimpleDateFormat(pattern).format(date);
	}

	/**
	 * Synchronized so two threads never take the same number; seq starts at a random 0 to 9999 and
	 * wraps to 0 after 99999.
	 */
	private static synchronized String nextSeq(int width) {
		seq = (seq + 1) % 100000;
		// Padding with four zeros and then keeping the last width characters gives a fixed width:
		// seq 7 with width 5 gives 00007, and seq 12345 with width 4 keeps only 2345.
		String s = "0000" + seq;
		return s.substring(s.length() - width);
	}

	/** div + yyyyMMddHHmmss + 5자리 = 20자리 */
	public static String getFileName(String div) {
		// With a one-character div the result is 1 + 14 + 5 = 20 characters, which is one of the
		// two lengths keyDate recognises.
		return new StringBuffer(div).append(getDateTime()).append(nextSeq(5)).toString();
	}

	/** 문서코드(6) + yyyyMMddHHmmss + div + 4자리 = 25자리 */
	public static String getFileName(String code, String div) {
		// With a six-character code and a one-character div the result is 6 + 14 + 1 + 4 = 25
		// characters, the other length keyDate recognises.
		return new StringBuffer(code).append(getDateTime()).append(div).append(nextSeq(4)).toString();
	}

	public static String getDateTime() { return format("yyyyMMddHHmmss", new Date()); }

	public static String getDate() { return format("yyyyMMdd", new Date()); }

	public static String getFormalTime() { return format("yyyy-MM-dd HH:mm:ss", new Date()); }

	/** yyyyMMddHHmmss -> yyyy-MM-dd HH:mm:ss */
	public static String getFormalTime(String dateTime) {
		// Input shorter than the 14 digits of yyyyMMddHHmmss returns an empty string instead of
		// failing on substring; characters past 14 are ignored.
		if (dateTime == null || dateTime.length() < 14) {
			return "";
		}
		return new StringBuffer(dateTime.substring(0, 4)).append("-").append(dateTime.substring(4, 6)).append("-")
				.append(dateTime.substring(6, 8)).append(" ").append(dateTime.substring(8, 10)).append(":")
				.append(dateTime.substring(10, 12)).append(":").append(dateTime.substring(12, 14)).toString();
	}

	public static String getSoapTime() { return format("yyyy-MM-dd'T'HH:mm:ss'Z'", new Date()); }

	public static String getXmlDate() { return format("yyyy-MM-dd HH:mm:ss.SSS", new Date()); }

	/**
	 * nextInt(9000) is 0 to 8999, so adding 1000 always gives a four-digit value from 1000 to
	 * 9999.
	 */
	public static String getRandom() { return String.valueOf(rnd.nextInt(9000) + 1000); }

	/** 키 안의 일자(yyyyMMdd), 키가 없으면 오늘 */
	private static String keyDate(String key) {
		// A 25-character name from getFileName(code, div) has its yyyyMMdd right after the
		// six-character code, at characters 6 to 13.
		if (key != null && key.length() == 25) return key.substring(6, 14);
		// A 20-character name from getFileName(div) has the date right after the one-character
		// div, at characters 1 to 8; null or any other length falls back to today.
		if (key != null && key.length() == 20) return key.substring(1, 9);
		return getDate();
	}

	/** BackPath + yyyy/MM/dd/ : MIME, SOAP, 본문, 첨부 모두 한 폴더에 저장한다. */
	public static String getMimePath(String key) {
		String ymd = keyDate(key);
		// ymd is always eight digits here, so it splits into yyyy/, MM/ and dd/ under BackPath,
		// which already ends in a slash.
		String path = new StringBuffer(new CConfigInfo().getBackPath()).append(ymd.substring(0, 4)).append("/")
				.append(ymd.substring(4, 6)).append("/").append(ymd.substring(6, 8)).append("/").toString();
		// The folder is created before returning so callers can write into it at once.
		new File(path).mkdirs();
		return path;
	}

	public static String getMimePath() { return getMimePath(null); }
	public static String getSoapPath(String key) { return getMimePath(key); }
	public static String getSoapPath() { return getMimePath(null); }
	public static String getXmlPath(String key) { return getMimePath(key); }
	public static String getXmlPath() { return getMimePath(null); }
	public static String getAppendPath(String key) { return getMimePath(key); }
	public static String getAppendPath() { return getMimePath(null); }

	/** 일자별 로그 엔티티 경로 yyyy/MM/ */
	public static String getEntityPath() { return getEntityPath(getDate()); }

	/**
	 * Expects at least the six characters of yyyyMM; shorter input throws
	 * StringIndexOutOfBoundsException.
	 */
	public static String getEntityPath(String ymd) {
		return new StringBuffer(ymd.substring(0, 4)).append("/").append(ymd.substring(4, 6)).append("/").toString();
	}

	/** 파일을 플랫폼 문자셋으로 읽는다. 실패하면 "" */
	public static String getNormalString(String path) {
		try {
			return new String(readBytes(path));
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * Reads the whole file into memory; a missing or unreadable file throws to the caller.
	 */
	public static byte[] readBytes(String path) throws Exception {
		InputStream in = new FileInputStream(path);
		byte[] buf = in.readAllBytes();
		in.close();
		return buf;
	}

	private static boolean writeBytes(byte[] data, String path) {
		try {
			File f = new File(path);
			// Parent folders are created first so a new dated path can be written; any failure
			// returns false rather than throwing.
			if (f.getParentFile() != null) f.getParentFile().mkdirs();
			OutputStream out = new FileOutputStream(f);
			out.write(data);
			out.close();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public static boolean saveFile(String text, String path) {
		// Uses the platform default charset; the three-argument form takes a fixed encoding.
		return writeBytes(text.getBytes(), path);
	}

	public static boolean saveFile(String text, String path, String encoding) {
		try {
			// An unsupported encoding name is caught and returns false, the same as a write
			// failure.
			return writeBytes(text.getBytes(encoding), path);
		} catch (Exception e) {
			return false;
		}
	}

	public static boolean fileCopy(String src, String dest) {
		try {
			// A read failure thrown by readBytes is turned into false here.
			return writeBytes(readBytes(src), dest);
		} catch (Exception e) {
			return false;
		}
	}

	public static boolean fileMove(String src, String dest) {
		File from = new File(src);
		File to = new File(dest);
		// A missing source returns false without touching the destination.
		if (!from.exists()) return false;
		if (to.getParentFile() != null) to.getParentFile().mkdirs();
		// The existing destination is removed first so that renameTo can take its place.
		to.delete();
		// If rename fails, as it can across file systems, the file is copied and the source
		// deleted; the result is true only when both steps succeed.
		return from.renameTo(to) || (fileCopy(src, dest) && from.delete());
	}

	/** s 안의 from 을 모두 to 로 바꾼다. */
	public static String convertString(String s, String from, String to) {
		if (s == null) return null;
		// String.replace swaps every literal occurrence; from and to get no regular-expression
		// handling.
		return s.replace(from, to);
	}

	/**
	 * Null becomes an empty string; any other value comes back unchanged and untrimmed.
	 */
	public static String null2zero(String s) { return s == null ? "" : s; }

	public static String isNullTrim(String s) { return s == null ? "" : s.trim(); }

	/** 폴더의 파일 목록. 빈 폴더면 "" 하나를 돌려준다(CSendThread.getAttach). */
	public static String[] getfileList(String dir) {
		String[] list = new File(dir).list();
		// A missing folder and an empty one both give a one-element array holding an empty string,
		// never an empty array.
		if (list == null || list.length == 0) return new String[] { "" };
		// Sorting by name gives a stable order, because File.list does not promise one.
		java.util.Arrays.sort(list);
		return list;
	}

	/**
	 * An empty or missing folder counts as 1, because getfileList returns one empty entry.
	 */
	public static int getfileListCount(String dir) { return getfileList(dir).length; }

	/** 해당 일자의 type 레벨 로그 파일들을 TempPath + type.zip 으로 압축한다. */
	public static boolean compressFile(String ymd, String type) throws Exception {
		CConfigInfo config = new CConfigInfo();
		// The prefix matches the LEVEL_yyyyMMdd file names that CLogging writes; for example, type
		// debug selects DEBUG_ followed by the day.
		String prefix = new StringBuffer(type.toUpperCase()).append("_").append(ymd).toString();
		File[] logs = new File(config.getLogPath()).listFiles((dir, name) -> name.startsWith(prefix));
		// A missing log is reported as an exception, so a true return always means at least one
		// file was zipped.
		if (logs == null || logs.length == 0) {
			throw new Exception(new StringBuffer(prefix).append(" 로그 파일이 없습니다.").toString());
		}
		// An existing zip of the same type in TempPath is overwritten, and each log becomes one
		// entry under its own file name.
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(config.getTempPath() + type.toLowerCase() + ".zip"));
		for (int i = 0; i < logs.length; i++) {
			zip.putNextEntry(new ZipEntry(logs[i].getName()));
			zip.write(readBytes(logs[i].getPath()));
			zip.closeEntry();
		}
		zip.close();
		return true;
	}
}
