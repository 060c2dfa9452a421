/*
 * End-to-end tests for relaying documents: files written under a scratch folder are sent through
 * CDocSend, and each test checks what the receiving servlet stored or logged and what came back.
 * start() must run first, because it brings up the servlets and creates the scratch folder that
 * doc(), file() and the stored-MIME lookups depend on. Some tests swap the receiver's certificate
 * list or the sender's Config.conf and restore the saved bytes in a finally block, so later tests
 * see the original files. Other tests rebuild the MIME the sender archived, then change it by hand
 * and post it straight to SRcvDoc to exercise the receiver's parser.
 */
package g2b.client.messaging;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import g2b.client.common.CCommonUtils;
import g2b.client.common.CConfigInfo;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Map;
import java.util.Random;

import org.junit.BeforeClass;
import org.junit.Test;

/** 문서 중계 : CDocSend "D" -> CDocReceive -> Acknowledgment (수신 서블릿은 web.xml 그대로, 별도 JVM) */
public class DocRelayTest {

	/**
	 * Scratch folder for generated documents and attachments, set once in start() and shared by
	 * every static helper.
	 */
	static String dir;

	@BeforeClass
	public static void start() throws Exception {
		TestHome.servlets();
		// The trailing slash matters, because the helpers append file names directly to this
		// string.
		dir = TestHome.home() + "try/";
		new File(dir).mkdirs();
	}

	/** Header.Details 와 한글이 있는 EUC-KR 문서 */
	static String doc(String mgmtNo) throws Exception {
		// The management number is inserted into the header, so every log row and stored file can
		// later be found by searching for that unique string.
		String xml = "<?xml version=\"1.0\" encoding=\"euc-kr\"?>\n<Order xmlns=\"urn:g2b:doc\">\n<Header.Details>\n"
				+ "<Message.Sender.Identifier>G2BCLIENT01</Message.Sender.Identifier>\n"
				+ "<Message.Receiver.Identifier>G2BCLIENT01</Message.Receiver.Identifier>\n"
				+ "<Message.Function.Code>9</Message.Function.Code>\n<Message.Type.Identifier>GPURDG</Message.Type.Identifier>\n"
				+ "<Message.Name>구매요청서</Message.Name>\n<Document.ManagementNumber.Text>" + mgmtNo + "</Document.ManagementNumber.Text>\n"
				+ "<Document.ReferenceNumber.Text>REF-1</Document.ReferenceNumber.Text>\n</Header.Details>\n"
				+ "<Body><Item>사무용 책상 2개</Item></Body>\n</Order>\n";
		String path = dir + mgmtNo + ".xml";
		// The bytes are written in EUC-KR to match the declared encoding, so byte-for-byte
		// comparisons with the receiver's copy stay valid.
		Files.write(new File(path).toPath(), xml.getBytes("EUC-KR"));
		return path;
	}

	static String file(String name, byte[] data) throws Exception {
		Files.write(new File(dir + name).toPath(), data);
		return dir + name;
	}

	static byte[] bytes(String path) throws Exception {
		return Files.readAllBytes(new File(path).toPath());
	}

	/** 받은 쪽에서 이 관리번호로 기록된 WSLog 행의 요청문서 키 */
	static String rcvKey(String mgmtNo) throws Exception {
		// The receiver keeps one WSLog file per day, so the lookup only works while the test and
		// the relay fall on the same getDate() value.
		String log = TestHome.readUtf8(TestHome.rcvHome() + "back/" + CCommonUtils.getEntityPath() + "WSLog_" + CCommonUtils.getDate() + ".xml");
		int at = log.indexOf("<gb:Message.Identifier>" + mgmtNo + "<");
		assertTrue("no receiver log row for " + mgmtNo, at > 0);
		// The search is limited to this one list item, so the status check below cannot match a
		// neighbouring row.
		String item = log.substring(at, log.indexOf("</WSLogListItem>", at));
		assertTrue(item, item.contains("<gb:Status.Code>N</gb:Status.Code>"));
		// The offset 32 is the length of the opening tag "<gb:Request.Document.Identifier>", so
		// the substring is just the key between the two tags.
		return item.substring(item.indexOf("<gb:Request.Document.Identifier>") + 32, item.indexOf("</gb:Request.Document.Identifier>"));
	}

	@Test
	public void documentWithAttachmentsIsStoredAndAcknowledged() throws Exception {
		// System.nanoTime() makes the management number unique on each run, so rows left by
		// earlier runs in the same daily log are not matched.
		String mgmt = "G2BCLIENT01.D1." + System.nanoTime();
		String xml = doc(mgmt);
		byte[] pdf = new byte[5000];
		// The fixed seed gives the same 5000 pseudo-random bytes each run, which makes a binary
		// attachment that text handling would corrupt.
		new Random(1).nextBytes(pdf);
		String a = file("a.pdf", pdf);
		String b = file("b.txt", "첨부 텍스트\r\nline 2\n".getBytes("EUC-KR"));

		// The arguments are the home folder, mode "D", the document code, a literal "1", the
		// document and then the attachments in order; stdout is captured so the reply can be
		// inspected.
		String out = TestHome.stdout(() -> CDocSend.main(new String[] { TestHome.home(), "D", "GPURDG", "1", xml, a, b }));
		assertTrue(out, out.contains("<eb:Action>Acknowledgment</eb:Action>"));
		assertTrue(out, out.contains("<eb:RefToMessageId>" + mgmt + "</eb:RefToMessageId>"));
		// The sender's key is taken as the last line of the trimmed output.
		String key = out.trim().substring(out.trim().lastIndexOf("\n") + 1);
		assertEquals(25, key.length());
		assertTrue(TestHome.exists(CCommonUtils.getMimePath(key) + key));

		String rkey = rcvKey(mgmt);
		String rcv = TestHome.rcvHome() + "rcv/";
		// The document is stored unchanged under "before", and the attachments go under "append"
		// with suffixes .1 and .2 in the order they were passed.
		assertArrayEquals(bytes(xml), bytes(rcv + "before/" + rkey + ".xml"));
		assertArrayEquals(pdf, bytes(rcv + "append/" + rkey + ".1"));
		assertArrayEquals(bytes(b), bytes(rcv + "append/" + rkey + ".2"));
		// Characters 6-9, 10-11 and 12-13 of the receiver key become three nested folder names
		// under back/.
		String stored = TestHome.rcvHome() + "back/" + rkey.substring(6, 10) + "/" + rkey.substring(10, 12) + "/" + rkey.substring(12, 14) + "/" + rkey;
		assertTrue(TestHome.exists(stored) && TestHome.exists(stored + ".s") && TestHome.exists(stored + ".0") && TestHome.exists(stored + ".2"));

		// The sender logs to its own WSLog under getBackPath(), and its row for the same
		// management number must also show status N.
		String sndLog = TestHome.readUtf8(new CConfigInfo().getBackPath() + CCommonUtils.getEntityPath() + "WSLog_" + CCommonUtils.getDate() + ".xml");
		int at = sndLog.indexOf("<gb:Message.Identifier>" + mgmt + "<");
		assertTrue(at > 0);
		assertTrue(sndLog.substring(at, sndLog.indexOf("</WSLogListItem>", at)).contains("<gb:Status.Code>N</gb:Status.Code>"));
	}

	@Test
	public void nonXmlFileWithCrscCodeIsRelayed() throws Exception {
		// A file whose name starts with a code instead of an XML document is relayed; the nanoTime
		// in its content makes it unique among earlier copies.
		String f = file("CRSC01_common.dat", ("공통파일 내용|" + System.nanoTime() + "\n").getBytes("EUC-KR"));
		Map result = new CDocSend().doDocSend("CRSC01", new String[] { f });
		String soap = (String) result.get("1/SOAP");
		assertTrue(soap, soap.contains("<eb:Action>Acknowledgment</eb:Action>"));
		String sent = new String(bytes(f));
		// Only one file in the receiver's append folder should start with CRSC01 and hold exactly
		// these bytes, which shows it arrived once and unchanged.
		File[] got = new File(TestHome.rcvHome() + "rcv/append/").listFiles((d, n) -> n.startsWith("CRSC01") && sent.equals(TestHome.read(d + "/" + n)));
		assertEquals(1, got.length);
	}

	@Test
	public void xmlTextIsSentFromATemporaryFileThatIsRemoved() throws Exception {
		String mgmt = "G2BCLIENT01.X1." + System.nanoTime();
		String text = new String(bytes(doc(mgmt)), "EUC-KR");
		String temp = new CConfigInfo().getTempPath();
		// The temp folder entries are counted before and after the send, so any temporary file
		// that is left behind changes the count.
		int before = new File(temp).list().length;
		// Mode "X" treats the second argument as XML text and writes it to a temporary file before
		// sending.
		Map result = new CDocSend().doDocSend("GPURDG", text, "X");
		assertTrue((String) result.get("1/SOAP"), ((String) result.get("1/SOAP")).contains("Acknowledgment"));
		assertEquals(text, new String(bytes(TestHome.rcvHome() + "rcv/before/" + rcvKey(mgmt) + ".xml"), "EUC-KR"));
		assertEquals(before, new File(temp).list().length);

		String path = doc("G2BCLIENT01.F1." + System.nanoTime());
		// Mode "F" treats the argument as a path to an existing file, and that file must still
		// exist after the send.
		assertTrue(new CDocSend().doDocSend("GPURDG", path, "F").containsKey("0/KEY"));
		assertTrue(TestHome.exists(path));
	}

	@Test
	public void emptyFileListReturnsOnlyTheFailure() {
		// With no file, the result map holds just one entry, the failure text under "1/SOAP", and
		// no "0/KEY".
		Map result = new CDocSend().doDocSend("GPURDG", new String[0]);
		assertEquals(1, result.size());
		assertTrue(((String) result.get("1/SOAP")).startsWith("송신 실패"));
	}

	@Test
	public void unregisteredCertificateGetsErrorList105() throws Exception {
		String certs = TestHome.rcvHome() + "entity/CertInfo.xml";
		byte[] registered = bytes(certs);
		// The receiver's certificate list is overwritten with the copy under home/entity; the
		// registered bytes are saved first and written back in the finally block.
		Files.copy(new File("home/entity/CertInfo.xml").toPath(), new File(certs).toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		// This is the lower bound for the error timestamp that the receiver records.
		String before = CCommonUtils.getFormalTime();
		try {
			Map result = new CDocSend().doDocSend("GPURDG", doc("G2BCLIENT01.E1." + System.nanoTime()));
			String soap = (String) result.get("1/SOAP");
			assertTrue(soap, soap.contains("<eb:Action>MessageError</eb:Action>"));
			assertTrue(soap, soap.contains("eb:errorCode=\"105\""));
		} finally {
			Files.write(new File(certs).toPath(), registered);
		}
		String errLog = TestHome.readUtf8(TestHome.rcvHome() + "back/" + CCommonUtils.getEntityPath() + "WSErrLog_" + CCommonUtils.getDate() + ".xml");
		assertTrue(errLog.contains("<gb:Error.Code>105</gb:Error.Code>"));
		// 받는 쪽 오류로그 행에는 오류가 난 시각이 남는다.
		java.util.regex.Matcher time = java.util.regex.Pattern.compile("<gb:Error.DateTime>([^<]+)</gb:Error.DateTime>").matcher(errLog);
		boolean stamped = false;
		while (time.find())
			stamped |= time.group(1).compareTo(before) >= 0 && time.group(1).compareTo(CCommonUtils.getFormalTime()) <= 0;
		assertTrue(errLog, stamped);
	}

	@Test
	public void missingBusinessKeyStopsTheSend() throws Exception {
		String conf = TestHome.home() + "conf/Config.conf";
		byte[] orig = bytes(conf);
		// The value after BusinessKey= is blanked in the sender's Config.conf, and the original
		// bytes are restored in the finally block before any assertion runs.
		Files.write(new File(conf).toPath(), new String(orig, "UTF-8").replace("BusinessKey=uddi:g2bclient01", "BusinessKey=").getBytes("UTF-8"));
		Map result;
		try {
			result = new CDocSend().doDocSend("GPURDG", doc("G2BCLIENT01.K1." + System.nanoTime()));
		} finally {
			Files.write(new File(conf).toPath(), orig);
		}
		// A send stopped by the configuration returns only the failure entry.
		assertEquals(result.toString(), 1, result.size());
		assertTrue(result.toString(), ((String) result.get("1/SOAP")).startsWith("송신 실패"));
	}

	@Test
	public void attachmentAlteredAfterSigningFailsTheSignatureCheck() throws Exception {
		String mgmt = "G2BCLIENT01.T1." + System.nanoTime();
		String xml = doc(mgmt);
		String b = file("t.txt", "ORIGINAL attachment".getBytes());
		String key = (String) new CDocSend().doDocSend("GPURDG", new String[] { xml, b }).get("0/KEY");
		// 보낸 MIME 은 보관 경로에 송신키로 남는다 : 첨부의 Base64 를 바꿔 다시 보낸다.
		File[] sent = new File(CCommonUtils.getMimePath(key)).listFiles((d, n) -> n.length() == 25 && n.charAt(20) == 'D');
		String mime = null;
		for (int i = 0; i < sent.length; i++) {
			String m = CCommonUtils.getNormalString(sent[i].getPath());
			if (m.contains(mgmt)) mime = m;
		}
		// "ORIGINAL attachment" and "ALTERED! attachment" are both 19 bytes long, so both encode
		// to Base64 strings of the same length and the MIME layout is not shifted.
		String orig = java.util.Base64.getMimeEncoder().encodeToString("ORIGINAL attachment".getBytes());
		String altered = mime.replace(orig, java.util.Base64.getMimeEncoder().encodeToString("ALTERED! attachment".getBytes()));
		assertFalse(altered.equals(mime));
		// The first line of the archived MIME is the Content-Type header; everything after the
		// first blank line is posted as the body.
		String head = altered.substring(0, altered.indexOf("\r\n"));
		HttpURLConnection con = (HttpURLConnection) new URL("http://127.0.0.1:8082/servlet/SRcvDoc").openConnection();
		con.setDoOutput(true);
		con.setRequestProperty("Content-Type", head.substring(head.indexOf(":") + 1).trim());
		OutputStream out = con.getOutputStream();
		out.write(altered.substring(altered.indexOf("\r\n\r\n") + 4).getBytes());
		out.close();
		String reply = new String(con.getInputStream().readAllBytes());
		assertTrue(reply, reply.contains("<eb:Action>MessageError</eb:Action>"));
		// The receiver must reject the changed attachment during signature checking and not store
		// it.
		assertTrue(reply, reply.contains("서명검사중"));
	}

	/** 보낸 쪽 보관 경로에 남은 이 관리번호의 MIME (바이트를 그대로 담은 ISO-8859-1 문자열) */
	static String sentMime(String key, String mgmt) throws Exception {
		// Reading each candidate through getNormalString picks the archived file that mentions
		// this management number.
		File[] sent = new File(CCommonUtils.getMimePath(key)).listFiles((d, n) -> n.length() == 25 && n.charAt(20) == 'D' && CCommonUtils.getNormalString(d + "/" + n).contains(mgmt));
		// ISO-8859-1 maps each byte to one char, so the string can be edited and turned back into
		// identical bytes by post().
		return new String(bytes(sent[0].getPath()), "ISO-8859-1");
	}

	/** MIME 을 그대로 SRcvDoc 에 보내고 응답을 돌려준다. */
	static String post(String mime, String charset) throws Exception {
		String head = mime.substring(0, mime.indexOf("\r\n"));
		HttpURLConnection con = (HttpURLConnection) new URL("http://127.0.0.1:8082/servlet/SRcvDoc").openConnection();
		con.setDoOutput(true);
		// The charset is appended to the header as given, so callers pass either "" or a parameter
		// such as "; charset=UTF-8".
		con.setRequestProperty("Content-Type", head.substring(head.indexOf(":") + 1).trim() + charset);
		OutputStream out = con.getOutputStream();
		out.write(mime.substring(mime.indexOf("\r\n\r\n") + 4).getBytes("ISO-8859-1"));
		out.close();
		return new String(con.getInputStream().readAllBytes(), "ISO-8859-1");
	}

	@Test
	public void utf8MessageIsAcknowledged() throws Exception {
		// SOAP 부분을 UTF-8 로 보낸다 : 긴 한글 문서명이 2048 바이트씩 읽는 경계에 걸친다. 문서 부분은 같은 바이트를 base64 로.
		String mgmt = "G2BCLIENT01.U1." + System.nanoTime();
		// The name repeated 300 times is 3000 bytes in EUC-KR and 4500 bytes in UTF-8, well past
		// one 2048-byte read.
		String path = file(mgmt + ".xml", new String(bytes(doc(mgmt)), "EUC-KR").replace("구매요청서", "구매요청서".repeat(300)).getBytes("EUC-KR"));
		String key = (String) new CDocSend().doDocSend("GPURDG", path).get("0/KEY");
		String mime = sentMime(key, mgmt);
		// doc marks the payload part header, from the start of its body after the blank line, and
		// to the CRLF before the next boundary.
		int doc = mime.indexOf("Content-ID:g2bpayload00");
		int from = mime.indexOf("\r\n\r\n", doc) + 4, to = mime.indexOf("\r\n--", from);
		// Everything before the payload part is decoded from EUC-KR, and its XML declaration is
		// relabelled as UTF-8.
		String soap = new String(mime.substring(0, doc).getBytes("ISO-8859-1"), "EUC-KR").replaceFirst("encoding=\"EUC-KR\"", "encoding=\"UTF-8\"");
		// The part header is switched from 8bit to base64, and the body is encoded from the same
		// raw bytes.
		String part = mime.substring(doc, from).replace("8bit", "base64") + java.util.Base64.getMimeEncoder().encodeToString(mime.substring(from, to).getBytes("ISO-8859-1"));
		// The SOAP is turned into UTF-8 bytes and then held as an ISO-8859-1 string, so post()
		// writes exactly those bytes.
		String reply = post(new String(soap.getBytes("UTF-8"), "ISO-8859-1") + part + mime.substring(to), "");
		assertTrue(reply, reply.contains("<eb:Action>Acknowledgment</eb:Action>"));
	}

	@Test
	public void charsetOfTheContentTypeChoosesTheReplyEncoding() throws Exception {
		// SOAP 에 XML 선언이 없으면 Content-Type 의 charset 이 인코딩을 정한다.
		String mgmt = "G2BCLIENT01.C1." + System.nanoTime();
		String path = file(mgmt + ".xml", new String(bytes(doc(mgmt)), "EUC-KR").replace("구매요청서", "order").replace("사무용 책상 2개", "desk 2").getBytes("EUC-KR"));
		String key = (String) new CDocSend().doDocSend("GPURDG", path).get("0/KEY");
		// Without the XML declaration the SOAP declares no encoding, so the receiver can only use
		// the header's UTF-8 charset, and the reply should declare UTF-8.
		String reply = post(sentMime(key, mgmt).replaceFirst("<\\?xml version=\"1.0\" encoding=\"EUC-KR\"\\?>\r?\n", ""), "; charset=UTF-8");
		assertTrue(reply, reply.contains("<eb:Action>Acknowledgment</eb:Action>"));
		assertTrue(reply, reply.contains("encoding=\"UTF-8\""));
	}

	@Test
	public void partWithoutTransferEncodingHeaderIsParsedAndAcknowledged() throws Exception {
		String mgmt = "G2BCLIENT01.P1." + System.nanoTime();
		String key = (String) new CDocSend().doDocSend("GPURDG", doc(mgmt)).get("0/KEY");
		String mime = sentMime(key, mgmt);
		// 문서 파트의 Content-Transfer-Encoding 헤더를 빼고(기본 7bit) 다시 보낸다.
		String bare = mime.replace("Content-Type:text/xml\r\nContent-Transfer-Encoding:8bit\r\n", "Content-Type:text/xml\r\n");
		assertFalse(bare.equals(mime));
		String reply = post(bare, "");
		assertTrue(reply, reply.contains("<eb:Action>Acknowledgment</eb:Action>"));
	}

	@Test
	public void multiretryResendsTheStoredMessageAndReadsTheAcknowledgment() throws Exception {
		String mgmt = "G2BCLIENT01.M1." + System.nanoTime();
		Map result = new CDocSend().doDocSend("GPURDG", doc(mgmt));
		// The first 20 characters of the returned key are kept and 'D' is appended, which gives
		// the form used by the archived file names.
		String key = ((String) result.get("0/KEY")).substring(0, 20) + "D";
		File[] sent = new File(CCommonUtils.getMimePath(key)).listFiles((d, n) -> n.length() == 25 && n.charAt(20) == 'D' && CCommonUtils.getNormalString(d + "/" + n).contains(mgmt));
		assertEquals(1, sent.length);
		String infoLog = new CConfigInfo().getLogPath() + "INFO_" + CCommonUtils.getDate() + ".log";
		// The number of pieces split on "]로전송완료" is recorded so the assertion below can show
		// exactly one new completion line.
		int done = TestHome.readUtf8(infoLog).split("\\]로전송완료").length;
		// Each row gives the management number, the document code in lower case, a binding key and
		// the name of the archived MIME file to resend.
		String ret = new CMultiDocSend().multiretry(new String[][] { { mgmt, "gpurdg", "gpurdg:b", sent[0].getName() } });
		assertEquals("[1]개 문서 재전송 성공", ret);
		// doSend -> parseResponse 가 Acknowledgment 를 읽어야 전송완료가 기록된다.
		assertEquals(done + 1, TestHome.readUtf8(infoLog).split("\\]로전송완료").length);
	}

	@Test
	public void multiretryLogsTheDescriptionOfTheErrorList() throws Exception {
		String mgmt = "G2BCLIENT01.M2." + System.nanoTime();
		String key = ((String) new CDocSend().doDocSend("GPURDG", doc(mgmt)).get("0/KEY")).substring(0, 20) + "D";
		File[] sent = new File(CCommonUtils.getMimePath(key)).listFiles((d, n) -> n.length() == 25 && n.charAt(20) == 'D' && CCommonUtils.getNormalString(d + "/" + n).contains(mgmt));
		String certs = TestHome.rcvHome() + "entity/CertInfo.xml";
		byte[] registered = bytes(certs);
		// The swap makes the resend draw a MessageError, which multiretry has to log.
		Files.copy(new File("home/entity/CertInfo.xml").toPath(), new File(certs).toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		try {
			new CMultiDocSend().multiretry(new String[][] { { mgmt, "gpurdg", "gpurdg:b", sent[0].getName() } });
		} finally {
			Files.write(new File(certs).toPath(), registered);
		}
		// doSend -> parseResponse 가 MessageError 의 오류내용을 읽는다.
		String errLog = TestHome.readUtf8(new CConfigInfo().getLogPath() + "ERROR_" + CCommonUtils.getDate() + ".log");
		// The search starts at this management number's error entry, and only that line up to the
		// newline is checked for the error description.
		String line = errLog.substring(errLog.indexOf("문서번호[" + mgmt + "]에러["));
		assertTrue(line, line.substring(0, line.indexOf("\n")).contains("클라이언트 시스템에 등록되지 않은 인증서입니다."));
	}

	@Test
	public void certInfoInsertUpdateDeleteChangeCertInfoXml() throws Exception {
		String file = new CConfigInfo().getEntityPath() + "CertInfo.xml";
		java.util.Vector data = new java.util.Vector();
		data.addElement("uddi:other01");
		data.addElement("CN=OTHER01, C=KR");
		data.addElement("PEM-1");
		data.addElement("2026-01-01 00:00:00");
		// manage() inserts when the entry is absent, so a direct insert() of the same data
		// afterwards fails.
		assertEquals("insert success", new CCertInfoSave().manage(data));
		assertTrue(TestHome.readUtf8(file).contains("<gb:SignCertification.Text>PEM-1</gb:SignCertification.Text>"));
		assertEquals("insert failure", new CCertInfoSave().insert(data));

		// With the same subject and a new certificate text, manage() now takes the update path.
		data.set(2, "PEM-2");
		assertEquals("update success", new CCertInfoSave().manage(data));
		String xml = TestHome.readUtf8(file);
		assertTrue(xml.contains("PEM-2") && !xml.contains("PEM-1"));
		// The subject appears exactly once, so the update replaced the entry and did not add a
		// second one.
		assertEquals(1, xml.split("CN=OTHER01, C=KR").length - 1);

		assertEquals("delete success", new CCertInfoSave().delete(data));
		assertFalse(TestHome.readUtf8(file).contains("CN=OTHER01"));
		// Once the entry is gone, both delete and update report failure.
		assertEquals("delete failure", new CCertInfoSave().delete(data));
		assertEquals("update failure", new CCertInfoSave().update(data));
	}
}
