package g2b.client.messaging;

import g2b.client.common.CCommonUtils;
import g2b.client.common.CConfigInfo;
import g2b.client.common.CGetRootDir;
import g2b.client.messaging.security.SEncPasswd;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.Vector;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

import signgate.crypto.util.CertUtil;

/**
 * 테스트 홈(target/test-home): 키와 passwd 를 만들고 자기 인증서를 등록한 뒤, 수신 서블릿을 127.0.0.1:8082 에 띄운다.
 */
public class TestHome {

	public static final String PASS = "secret123";
	private static boolean keys = false;
	private static Server server = null;

	public static String home() {
		return CGetRootDir.rootDir;
	}

	/** make-keys.sh, SEncPasswd, CCertInfoSave.manage : README 의 순서 그대로 */
	public static synchronized void keys() throws Exception {
		if (keys) return;
		Process p = new ProcessBuilder("sh", "stubs/make-keys.sh", home(), PASS).inheritIO().start();
		if (p.waitFor() != 0) throw new Exception("make-keys.sh failed");
		new SEncPasswd(PASS, home() + "conf");
		String pem = CCommonUtils.getNormalString(home() + "keys/sign.pem");
		Vector data = new Vector();
		data.addElement(new CConfigInfo().getBusinessKey());
		data.addElement(new CertUtil(pem.getBytes()).getSubjectDN());
		data.addElement(pem);
		data.addElement(CCommonUtils.getFormalTime());
		new CCertInfoSave().manage(data);
		keys = true;
	}

	/** web.xml 그대로 수신 서블릿을 띄운다. */
	public static synchronized void servlets() throws Exception {
		keys();
		if (server != null) return;
		server = new Server();
		ServerConnector connector = new ServerConnector(server);
		connector.setHost("127.0.0.1");
		connector.setPort(8082);
		server.addConnector(connector);
		WebAppContext webapp = new WebAppContext("src/main/webapp", "/");
		webapp.setParentLoaderPriority(true);
		server.setHandler(webapp);
		server.start();
	}

	/** 표준출력을 잡아 실행하고 그 내용을 돌려준다. */
	public static String stdout(Runnable run) throws Exception {
		PrintStream old = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true));
		try {
			run.run();
		} finally {
			System.setOut(old);
		}
		return buf.toString();
	}

	public static String read(String path) {
		return CCommonUtils.getNormalString(path);
	}

	public static String readUtf8(String path) throws Exception {
		return new String(java.nio.file.Files.readAllBytes(new File(path).toPath()), "UTF-8");
	}

	public static boolean exists(String path) {
		return new File(path).exists();
	}
}
