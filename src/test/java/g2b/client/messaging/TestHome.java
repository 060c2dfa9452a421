/*
 * Builds the shared test home once per JVM. keys() runs make-keys.sh, writes passwd with
 * SEncPasswd and registers the own signing certificate through CCertInfoSave, in that order.
 * servlets() copies the sender's config folders into a sibling receive home and launches
 * TestServer in a child JVM with g2b.root pointing there. The static keys flag and server field
 * make both steps run once, and synchronized stops two callers from starting them together. The
 * other helpers capture standard output and read files.
 */
package g2b.client.messaging;

import g2b.client.common.CCommonUtils;
import g2b.client.common.CConfigInfo;
import g2b.client.common.CGetRootDir;
import g2b.client.messaging.security.SEncPasswd;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Vector;


import signgate.crypto.util.CertUtil;

/**
 * 테스트 홈(target/test-home): 키와 passwd 를 만들고 자기 인증서를 등록한 뒤, 수신 서블릿을 127.0.0.1:8082 에 띄운다.
 */
public class TestHome {

	public static final String PASS = "secret123";
	private static boolean keys = false;
	private static Process server = null;

	public static String home() {
		return CGetRootDir.rootDir;
	}

	/** make-keys.sh, SEncPasswd, CCertInfoSave.manage : README 의 순서 그대로 */
	public static synchronized void keys() throws Exception {
		// keys is set only after every step succeeds, so a failed attempt is retried on the next
		// call.
		if (keys) return;
		Process p = new ProcessBuilder("sh", "stubs/make-keys.sh", home(), PASS).inheritIO().start();
		if (p.waitFor() != 0) throw new Exception("make-keys.sh failed");
		new SEncPasswd(PASS, home() + "conf");
		String pem = CCommonUtils.getNormalString(home() + "keys/sign.pem");
		Vector data = new Vector();
		// The registration vector holds, in order, the business key, subject DN, PEM text and
		// formal time.
		data.addElement(new CConfigInfo().getBusinessKey());
		data.addElement(new CertUtil(pem.getBytes()).getSubjectDN());
		data.addElement(pem);
		data.addElement(CCommonUtils.getFormalTime());
		new CCertInfoSave().manage(data);
		keys = true;
	}

	/** 수신측 홈 : 송신측 홈의 설정, 키, 인증서 등록을 복사한 target/test-rcv-home */
	public static String rcvHome() {
		// The receive home is a sibling of the home folder, named test-rcv-home.
		return new File(home()).getParent() + "/test-rcv-home/";
	}

	/** web.xml 그대로 수신 서블릿을 별도 JVM(수신측 홈)으로 127.0.0.1:8082 에 띄운다. */
	public static synchronized void servlets() throws Exception {
		// keys() must run first, since the copied conf and keys folders come from its output.
		keys();
		if (server != null) return;
		String[] dirs = { "conf", "entity", "soap", "wsdl", "keys", "schema" };
		for (int i = 0; i < dirs.length; i++) {
			copyDir(new File(home() + dirs[i]), new File(rcvHome() + dirs[i]));
		}
		// The child JVM uses the same classpath with g2b.root set to the receive home, and all its
		// output goes to server.out.
		server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Dfile.encoding=EUC-KR",
				"-Dg2b.root=" + rcvHome(), "-cp", System.getProperty("java.class.path"), TestServer.class.getName())
				.redirectErrorStream(true).redirectOutput(new File(rcvHome() + "server.out")).start();
		// The shutdown hook kills the child JVM when the test JVM exits.
		Runtime.getRuntime().addShutdownHook(new Thread(() -> server.destroy()));
		// The port is polled up to 600 times 100 ms apart, about 60 seconds, before giving up.
		for (int i = 0; i < 600; i++) {
			try {
				new Socket("127.0.0.1", 8082).close();
				return;
			} catch (Exception e) {
				Thread.sleep(100);
			}
		}
		throw new Exception("servlets did not start");
	}

	private static void copyDir(File from, File to) throws Exception {
		to.mkdirs();
		File[] files = from.listFiles();
		for (int i = 0; i < files.length; i++) {
			if (files[i].isDirectory()) copyDir(files[i], new File(to, files[i].getName()));
			else Files.copy(files[i].toPath(), new File(to, files[i].getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}

	/** 표준출력을 잡아 실행하고 그 내용을 돌려준다. */
	public static String stdout(Runnable run) throws Exception {
		PrintStream old = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// autoflush makes each println reach the buffer before it is read.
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
