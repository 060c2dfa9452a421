/*
 * Runs CSendThread inside the test JVM against SendRoot, with the receive servlets up, and drops
 * files into before/ to see where the daemon moves them. drop writes under a .tmp name and
 * renames, so before/ never shows a half-written file. It then polls until the file has left
 * before/, its lock is gone and it sits in after/ or error/. Each test starts a fresh thread with
 * demonStatus set to running and stops it by writing stop. After each test, CDaemonMoniter must
 * report stopped.
 */
package g2b.client.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import g2b.client.common.CCommonUtils;
import g2b.client.common.CConfigInfo;
import g2b.client.common.CDaemonMoniter;
import g2b.client.common.CXmlCommonUtils;
import g2b.client.entity.CSysLogEntity;

import java.io.File;
import java.nio.file.Files;

import org.jdom.Document;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** 송신 데몬 : SendRoot/before/ 에 놓인 파일을 CDocSend 로 보낸다. */
public class SendDaemonTest {

	/**
	 * SendRoot is read once when the class loads.
	 */
	static String send = new CConfigInfo().getSendRoot();

	/** before/ 에 파일을 놓고 데몬이 after/ 또는 error/ 로 옮길 때까지 기다린다. */
	static String drop(String name, byte[] data) throws Exception {
		File tmp = new File(send + name + ".tmp");
		Files.write(tmp.toPath(), data);
		new File(send + "before/").mkdirs();
		assertTrue(tmp.renameTo(new File(send + "before/" + name)));
		// 300 polls 100 ms apart give about 30 seconds before timeout is returned.
		for (int i = 0; i < 300; i++) {
			if (!new File(send + "lock/lock_" + name).exists() && !new File(send + "before/" + name).exists()
					&& (new File(send + "after/" + name).exists() || new File(send + "error/" + name).exists())) {
				// 실패하면 데몬은 lock 을 지운 다음에 after/ 에서 error/ 로 옮긴다.
				Thread.sleep(500);
				// error/ is checked first, because a failed file passes through after/ before it
				// reaches error/.
				return new File(send + "error/" + name).exists() ? "error" : "after";
			}
			Thread.sleep(100);
		}
		return "timeout";
	}

	static String daemonStatus() {
		Document doc = new CDaemonMoniter().setDemonStatus();
		// The status is read from the XML built by CDaemonMoniter, at the path CSysLogEntity gives
		// for index 1.
		return CXmlCommonUtils.getValues(doc, new CSysLogEntity().getPath(1), 0);
	}

	Thread daemon;

	@Before
	public void startDaemon() throws Exception {
		TestHome.servlets();
		DocRelayTest.start();
		CCommonUtils.saveFile("running\n", send + "demonStatus");
		daemon = new Thread(new CSendThread());
		daemon.start();
	}

	/** demonStatus 에 running 이 아닌 값을 쓰면 데몬이 끝난다. */
	@After
	public void stopDaemon() throws Exception {
		CCommonUtils.saveFile("stop\n", send + "demonStatus");
		daemon.join(10000);
		assertFalse(daemon.isAlive());
		assertEquals("stopped", daemonStatus());
	}

	@Test
	public void daemonSendsWhatIsPutInItsFolder() throws Exception {
		assertEquals("running", daemonStatus());
		String n = String.valueOf(System.nanoTime());
		// Files in append/ go with the next document sent: the test expects them as .1 and .2 on
		// the receive side and append/ empty afterwards.
		CCommonUtils.saveFile("첨부 하나 " + n, send + "append/one.txt");
		CCommonUtils.saveFile("첨부 둘 " + n, send + "append/two.txt");
		String mgmt = "G2BCLIENT01.DAEMON." + n;
		assertEquals("after", drop("GPURDG_" + n + ".xml", Files.readAllBytes(new File(DocRelayTest.doc(mgmt)).toPath())));
		String rkey = DocRelayTest.rcvKey(mgmt);
		assertEquals("첨부 하나 " + n, TestHome.read(TestHome.rcvHome() + "rcv/append/" + rkey + ".1"));
		assertEquals("첨부 둘 " + n, TestHome.read(TestHome.rcvHome() + "rcv/append/" + rkey + ".2"));
		assertEquals(0, new File(send + "append/").list().length);

		String debug = new CConfigInfo().getLogPath() + "DEBUG_" + CCommonUtils.getDate() + ".log";
		// split gives one more piece than the number of logged results with a 0/KEY entry, so
		// comparing the counts before and after shows exactly one new send.
		int sent = TestHome.readUtf8(debug).split("요청결과 : \\{0/KEY=").length;
		// A .txt drop holds a quoted, comma-separated service key and ID instead of a document.
		assertEquals("after", drop("WWWWWW_" + n + ".txt", "\"uddi:g2bclient01:cverif\",\"G2BCLIENT01\"".getBytes()));
		assertEquals(sent + 1, TestHome.readUtf8(debug).split("요청결과 : \\{0/KEY=").length);
	}

	@Test
	public void fileThatFailsGoesToErrorAndTheDaemonGoesOn() throws Exception {
		String n = String.valueOf(System.nanoTime());
		// A document the daemon cannot send must land in error/; the next drop shows the thread
		// carried on.
		assertEquals("error", drop("NOWSDL_" + n + ".xml", "<?xml version=\"1.0\"?><x/>".getBytes()));
		String mgmt = "G2BCLIENT01.DAEMON2." + n;
		assertEquals("after", drop("GPURDG_" + n + ".xml", Files.readAllBytes(new File(DocRelayTest.doc(mgmt)).toPath())));
		DocRelayTest.rcvKey(mgmt);
	}
}
