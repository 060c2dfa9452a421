package g2b.client.common;

import java.io.File;

/**
 * 설치 홈 디렉토리.
 * 시스템 프로퍼티 g2b.root 가 있으면 그 값, 없으면 작업 디렉토리. 항상 "/" 로 끝난다.
 */
public class CGetRootDir {

	public static String rootDir = toDir(System.getProperty("g2b.root", System.getProperty("user.dir")));

	public static String toDir(String path) {
		String dir = new File(path).getAbsolutePath().replace('\\', '/');
		return dir.endsWith("/") ? dir : dir + "/";
	}
}
