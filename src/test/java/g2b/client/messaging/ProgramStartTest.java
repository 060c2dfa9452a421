/*
 * Runs each program entry point once against the test home and checks what it visibly does.
 * CDocSend with no arguments must print usage. SEncPasswd must write passwd from piped standard
 * input. CWebLogSave must add a row to today's web-service log. CSendThread must keep running
 * while demonStatus reads running. The two receive servlets must answer a POST. TestHome.stdout
 * captures printed output, and tests that replace System.in or a log file put the old one back in
 * finally blocks.
 */
package g2b.client.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import g2b.client.common.CCommonUtils;
import g2b.client.common.CConfigInfo;
import g2b.client.messaging.security.SEncPasswd;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;

import signgate.xml.util.XmlSecu;

/** README 의 각 시작 명령 하나씩 */
public class ProgramStartTest {

	@Test
	public void docSendWithoutArgumentsPrintsUsage() throws Exception {
		// stdout swaps System.out only while the call runs, so the usage text comes back as a
		// string.
		String out = TestHome.stdout(() -> CDocSend.main(new String[0]));
		assertTrue(out, out.startsWith("[사용법] : java g2b.client.messaging.CDocSend"));
	}

	@Test
	public void encPasswdWritesPasswdThatXmlSecuReads() throws Exception {
		TestHome.keys();
		// Deleting passwd first makes the later asserts check a file written by this run, not one
		// left over from TestHome.keys().
		new java.io.File(TestHome.home() + "conf/passwd").delete();
		InputStream old = System.in;
		// The piped input supplies two lines: the password, then the conf directory where passwd
		// is to be written.
		System.setIn(new ByteArrayInputStream((TestHome.PASS + "\n" + TestHome.home() + "conf\n").getBytes()));
		try {
			TestHome.stdout(() -> SEncPasswd.main(new String[0]));
		} finally {
			// Restoring System.in keeps later tests from reading this exhausted stream.
			System.setIn(old);
		}
		String passwd = TestHome.read(TestHome.home() + "conf/passwd");
		assertFalse(passwd.isEmpty());
		// The stored passwd must not hold the password in plain text.
		assertFalse(passwd.contains(TestHome.PASS));
		// A non-null certificate lookup through XmlSecu, built from the security config path,
		// shows that XmlSecu can use the passwd just written.
		assertNotNull(new XmlSecu(TestHome.home() + new CConfigInfo().getSecuConfigFileSavePath()).getDerCertInfo(1, 0));
	}

	@Test
	public void webLogSaveMainInsertsTodaysRow() throws Exception {
		String out = TestHome.stdout(() -> CWebLogSave.main(new String[0]));
		assertTrue(out, out.contains("결과 : insert success"));
		// Today's log path is the back path, then the entity path, then WSLog_ plus the current
		// date and .xml.
		String log = TestHome.readUtf8(new CConfigInfo().getBackPath() + CCommonUtils.getEntityPath() + "WSLog_" + CCommonUtils.getDate() + ".xml");
		assertTrue(log.contains("<gb:Message.Identifier>messageid00</gb:Message.Identifier>"));
		assertTrue(log.contains("테스트서비스00"));
	}

	@Test
	public void webLogSaveStartsANewDayLogWhenTheFileIsBrokenInside() throws Exception {
		String path = new CConfigInfo().getBackPath() + CCommonUtils.getEntityPath() + "WSLog_" + CCommonUtils.getDate() + ".xml";
		TestHome.stdout(() -> CWebLogSave.main(new String[0]));
		String kept = TestHome.readUtf8(path);
		// 닫는 루트 태그는 있지만 그 안쪽이 깨진 일자 로그
		CCommonUtils.saveFile(kept.replaceFirst("<WSLogList>", "<WSLogList><broken>"), path, "UTF-8");
		try {
			String out = TestHome.stdout(() -> CWebLogSave.main(new String[0]));
			assertTrue(out, out.contains("결과 : insert success"));
		} finally {
			// Putting the good log back keeps later tests from meeting the broken file.
			CCommonUtils.saveFile(kept, path, "UTF-8");
		}
	}

	@Test
	public void sendDaemonRunsWhileStatusReadsRunning() throws Exception {
		// The thread keeps looping while this file reads running; writing stop ends it.
		String status = new CConfigInfo().getSendRoot() + "demonStatus";
		CCommonUtils.saveFile("running\n", status);
		Thread daemon = new Thread(new CSendThread());
		daemon.start();
		// Waiting 2.5 s before isAlive shows that the thread did not return straight away.
		Thread.sleep(2500);
		assertTrue(daemon.isAlive());
		CCommonUtils.saveFile("stop\n", status);
		// join waits up to 5 s for the thread to see stop and return.
		daemon.join(5000);
		assertFalse(daemon.isAlive());
	}

	@Test
	public void servletsAnswerPost() throws Exception {
		TestHome.servlets();
		for (String path : new String[] { "/servlet/SRcvDoc", "/servlet/SRcvReq" }) {
			HttpURLConnection con = (HttpURLConnection) new URL("http://127.0.0.1:8082" + path).openConnection();
			con.setDoOutput(true);
			OutputStream out = con.getOutputStream();
			// The body is not MIME, so each servlet must still answer 200 with a multipart ebXML
			// MessageError rather than fail.
			out.write("not a MIME message".getBytes());
			out.close();
			assertEquals(200, con.getResponseCode());
			assertTrue(con.getContentType().startsWith("multipart/related"));
			String reply = new String(con.getInputStream().readAllBytes());
			assertTrue(reply, reply.contains("<eb:Action>MessageError</eb:Action>"));
			// Only the first digit of errorCode is checked, so any code starting with 1 passes.
			assertTrue(reply, reply.contains("eb:errorCode=\"1"));
		}
	}
}
