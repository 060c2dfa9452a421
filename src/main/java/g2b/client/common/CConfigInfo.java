/*
 * Loads key=value settings from conf/Config.conf under the shared root folder and hands them out
 * either as trimmed strings or as folder paths. Folder getters resolve relative values against
 * CGetRootDir.rootDir, force a trailing slash and create the folder on every call.
 */
package g2b.client.common;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

/**
 * 설치 홈의 conf/Config.conf 설정값.
 * 폴더 값은 rootDir 기준의 절대경로로, "/" 로 끝난다.
 */
public class CConfigInfo {

	public static final String CRLF = "\r\n";

	private Properties prop = new Properties();

	public CConfigInfo() {
		load();
	}

	/**
	 * Replaces the process-wide root folder before loading, so every CConfigInfo created
	 * afterwards reads from the new root.
	 */
	public CConfigInfo(String rootPath) {
		CGetRootDir.rootDir = CGetRootDir.toDir(rootPath);
		load();
	}

	private void load() {
		try {
			FileInputStream in = new FileInputStream(CGetRootDir.rootDir + "conf/Config.conf");
			prop.load(in);
			in.close();
		} catch (Exception e) {
			// A failed load is only printed; the properties stay empty and every getter then
			// returns an empty value.
			System.out.println(new StringBuffer("[CConfigInfo] ").append(CGetRootDir.rootDir).append("conf/Config.conf : ").append(e.getMessage()).toString());
		}
	}

	private String get(String key) {
		// A missing key gives an empty string, never null.
		return prop.getProperty(key, "").trim();
	}

	/** 폴더 값: 상대경로는 rootDir 기준, 없으면 만든다. */
	private String getDir(String key) {
		// Backslashes become slashes first, so Windows-style values work with the slash checks
		// below.
		String dir = get(key).replace('\\', '/');
		if (!new File(dir).isAbsolute()) {
			// For example, LogPath=log with root /home/app/ becomes /home/app/log/; an empty value
			// resolves to the root folder itself.
			dir = CGetRootDir.rootDir + dir;
		}
		if (!dir.endsWith("/")) {
			dir += "/";
		}
		new File(dir).mkdirs();
		return dir;
	}

	public String getUserID() { return get("UserID"); }
	public String getBusinessKey() { return get("BusinessKey"); }
	public String getServerID() { return get("ServerID"); }
	public String getServerBusinessKey() { return get("ServerBusinessKey"); }
	public String getHost() { return get("Host"); }
	public String getRcvDocSigChkYN() { return get("RcvDocSigChkYN"); }
	public String getSchemaAddInfoReq() { return get("SchemaAddInfoReq"); }
	public String getSecuConfigFileSavePath() { return get("SecuConfigFileSavePath"); }

	/** 송신 데몬의 폴더(before, after, lock, append)도 만든다. */
	public String getSendRoot() {
		String dir = getDir("SendRoot");
		String[] sub = { "before/", "after/", "lock/", "append/" };
		for (int i = 0; i < sub.length; i++) {
			// The four working subfolders are created on every call so the send daemon can rely on
			// them existing.
			new File(dir + sub[i]).mkdirs();
		}
		return dir;
	}

	public String getRcvRoot() { return getDir("RcvRoot"); }
	public String getTempPath() { return getDir("TempPath"); }
	public String getEntityPath() { return getDir("EntityPath"); }
	public String getBackPath() { return getDir("BackPath"); }
	public String getSoapTempPath() { return getDir("SoapTempPath"); }
	public String getWsdlPath() { return getDir("WsdlPath"); }
	public String getLogPath() { return getDir("LogPath"); }
}
