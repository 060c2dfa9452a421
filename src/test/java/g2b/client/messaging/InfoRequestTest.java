/*
 * Tests for information requests: mode "W" sends a request that names a service, the receiver runs
 * the matching service class and sends back a signed reply, and each test checks what that reply
 * contains. start() first runs the document-relay setup and relays one document, whose management
 * number later searches look up. request() builds the command-line form, while the other tests
 * call the doInfo* methods or post prepared SOAP. A local HttpServer relay fails a set number of
 * times before passing requests on, which lets the tests observe the resend count.
 */
package g2b.client.messaging;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import g2b.client.common.CCommonUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

/** 정보 요청 : CDocSend "W" -> CReqReceive -> 서비스 클래스 -> 서명된 응답 */
public class InfoRequestTest {

	/**
	 * A shared prefix; each service key is formed by appending a service name.
	 */
	static final String KEY = "uddi:g2bclient01:";
	/** 문서 중계로 받는 쪽에 기록된 메시지 */
	static String mgmt;

	@BeforeClass
	public static void start() throws Exception {
		DocRelayTest.start();
		// The date-time and the nanoTime remainder make this management number unique for the run.
		mgmt = "G2BCLIENT01." + CCommonUtils.getDateTime() + "." + System.nanoTime() % 100000 + ".";
		// Relays one document so the receiver's logs and stores have a row the search tests can
		// find.
		assertTrue(new CDocSend().doDocSend("GPURDG", DocRelayTest.doc(mgmt)).containsKey("0/KEY"));
	}

	static String request(String... args) throws Exception {
		// Three extra slots are added, so request("a", "b") becomes {home, "W", "a", "1", "b"},
		// five entries in total.
		String[] all = new String[args.length + 3];
		all[0] = TestHome.home();
		all[1] = "W";
		all[2] = args[0];
		all[3] = "1";
		System.arraycopy(args, 1, all, 4, args.length - 1);
		return TestHome.stdout(() -> CDocSend.main(all));
	}

	@Test
	public void versionSearchListsEachPackage() throws Exception {
		String out = request(KEY + "cverif", "G2BCLIENT01");
		assertTrue(out, out.contains("<gb:Message.Type.Identifier>CVERIF</gb:Message.Type.Identifier>"));
		String packs = TestHome.readUtf8("home/entity/PackInfo.xml");
		int n = 0;
		// Each Package.Identifier in the local PackInfo.xml must appear in the reply, and n counts
		// them; the offset 23 is the length of the opening tag.
		for (int at = packs.indexOf("<gb:Package.Identifier>"); at >= 0; at = packs.indexOf("<gb:Package.Identifier>", at + 1), n++) {
			String id = packs.substring(at + 23, packs.indexOf("<", at + 23));
			assertTrue(id, out.contains("<gb:Client.Identifier>" + id + "</gb:Client.Identifier>"));
		}
		// The reply must hold exactly one CVListItem per package, so nothing is added or repeated.
		assertEquals(n, out.split("<CVListItem>").length - 1);
	}

	@Test
	public void replyActionLongerThanTheCodeKeepsTheRequestKey() throws Exception {
		// 받는 쪽 WSDL 의 Action 이 "기능:코드:바인딩키" 꼴이면 응답의 Action 도 그렇다 : 코드는 앞 여섯 자다.
		String wsdl = TestHome.rcvHome() + "wsdl/uddi_g2bclient01_cverif.wsdl";
		byte[] orig = Files.readAllBytes(new File(wsdl).toPath());
		// The Action is stretched with a binding key after the code; the WSDL is restored in the
		// finally block before the asserts.
		Files.write(new File(wsdl).toPath(), new String(orig, "UTF-8").replace("<eb:Action>Request:CVERIF<", "<eb:Action>Request:CVERIF:" + KEY + "cverif:b<").getBytes("UTF-8"));
		Map result;
		try {
			result = new CDocSend().doInfoSend(KEY + "cverif", "G2BCLIENT01");
		} finally {
			Files.write(new File(wsdl).toPath(), orig);
		}
		String key = (String) result.get("0/KEY");
		// Even with the longer Action, the returned key starts with the six-letter code and is 25
		// characters long.
		assertTrue(result.toString(), key.startsWith("CVERIF") && key.length() == 25);
		assertTrue(TestHome.exists(CCommonUtils.getMimePath(key) + key));
	}

	@Test
	public void concurrentRequestsEachGetTheirOwnReply() throws Exception {
		// 여러 사용자가 동시에 CDocSend 로 정보 요청 : 하나의 CReqReceive 가 각자에게 자기 응답을 준다.
		String info = TestHome.rcvHome() + "log/INFO_" + CCommonUtils.getDate() + ".log";
		// Only text added after this offset is examined, so START lines from earlier requests are
		// not counted.
		int from = TestHome.readUtf8(info).length();
		String wslog = TestHome.rcvHome() + "back/" + CCommonUtils.getEntityPath() + "WSLog_" + CCommonUtils.getDate() + ".xml";
		int rows = TestHome.readUtf8(wslog).split("<WSLogListItem>").length;
		Process[] p = new Process[4];
		// Four separate JVMs send at the same time, each with its own CDocSend process.
		for (int i = 0; i < p.length; i++)
			p[i] = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Dfile.encoding=EUC-KR", "-Dg2b.root=" + TestHome.home(),
					"-cp", System.getProperty("java.class.path"), CDocSend.class.getName(), TestHome.home(), "W", KEY + "cverif", "1", "G2BCLIENT01")
					.redirectErrorStream(true).start();
		for (int i = 0; i < p.length; i++) {
			// Reading each output stream to the end also waits for that process to finish.
			String out = new String(p[i].getInputStream().readAllBytes());
			assertTrue(out, out.contains("<gb:Client.Identifier>g2b.common.soap</gb:Client.Identifier>"));
		}
		// 요청마다 자기 키로 시작과 끝이 기록되고, 받은 쪽 WSLog 에 한 행씩 남는다.
		assertEquals(rows + p.length, TestHome.readUtf8(wslog).split("<WSLogListItem>").length);
		String added = TestHome.readUtf8(info).substring(from);
		// The group captures each request's R-number key, and every START must have a matching 완료
		// line with the same key.
		java.util.regex.Matcher start = java.util.regex.Pattern.compile("\\[(R\\d+)\\] \\[CReqReceive\\]=+\\[START\\]").matcher(added);
		int n = 0;
		for (; start.find(); n++)
			assertTrue(added, added.contains("[" + start.group(1) + "] [CReqReceive] 완료="));
		assertEquals(p.length, n);
	}

	@Test
	public void webLogSearchReturnsTheRelayedMessagesRow() throws Exception {
		String debug = TestHome.rcvHome() + "log/DEBUG_" + CCommonUtils.getDate() + ".log";
		// Counts how often the service has logged this message ID so far; the lookup below must
		// raise it by one.
		int calls = TestHome.readUtf8(debug).split("메시지ID : " + mgmt).length;
		String out = request(KEY + "cwslog", KEY + "G2BTRP", KEY + "G2BTRP:B", mgmt, CCommonUtils.getDate());
		assertTrue(out, out.contains("<gb:Message.Identifier>" + mgmt + "</gb:Message.Identifier>"));
		assertTrue(out, out.contains("<gb:Status.Code>N</gb:Status.Code>"));
		// 서비스 메소드는 요청마다 한 번 실행된다.
		assertEquals(calls + 1, TestHome.readUtf8(debug).split("메시지ID : " + mgmt).length);
	}

	@Test
	public void webLogSearchErrors() throws Exception {
		String out = request(KEY + "cwslog", KEY + "G2BTRP", KEY + "G2BTRP:B", "NO.SUCH.MESSAGE", CCommonUtils.getDate());
		assertTrue(out, out.contains("eb:errorCode=\"121\""));
		// The first request looks up an unknown message, and this one sends an empty binding key;
		// each must return its own error code.
		out = request(KEY + "cwslog", KEY + "G2BTRP", "", mgmt, CCommonUtils.getDate());
		assertTrue(out, out.contains("eb:errorCode=\"122\""));
	}

	@Test
	public void errorLogSearchReturnsTheRowAndItsErrors() throws Exception {
		// 등록되지 않은 인증서로 보낸 문서 : 받는 쪽에 WSLog 행과 WSErrLog 행(105)이 남는다.
		String certs = TestHome.rcvHome() + "entity/CertInfo.xml";
		byte[] registered = Files.readAllBytes(new File(certs).toPath());
		Files.copy(new File("home/entity/CertInfo.xml").toPath(), new File(certs).toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		String bad = "G2BCLIENT01." + CCommonUtils.getDate() + ".E" + System.nanoTime();
		try {
			new CDocSend().doDocSend("GPURDG", DocRelayTest.doc(bad));
		} finally {
			Files.write(new File(certs).toPath(), registered);
		}
		String out = request(KEY + "cwserr", KEY + "G2BTRP", KEY + "G2BTRP:B", bad, CCommonUtils.getDate());
		assertTrue(out, out.contains("<gb:Message.Identifier>" + bad + "</gb:Message.Identifier>"));
		assertTrue(out, out.contains("<gb:Error.Code>105</gb:Error.Code>"));
	}

	@Test
	public void storedMessageDownloadForReceivedAndSent() throws Exception {
		// The stored message is requested once with "R" and once with "S", and both attachments
		// must contain the management number.
		for (String div : new String[] { "R", "S" }) {
			Map result = new CDocSend().doInfoSend(KEY + "g2btrp", new String[] { mgmt, div, "Y" });
			String part = null;
			for (Object k : result.keySet()) {
				// Attachments come back under keys beginning with "3/", followed by the part's
				// name.
				if (((String) k).startsWith("3/GPURDG")) part = (String) result.get(k);
			}
			assertTrue(result.toString(), part != null);
			String name = new File(part).getName();
			assertTrue(TestHome.read(part).contains(mgmt));
		}
	}

	@Test
	public void debugLogZipComesBackAsAttachment() throws Exception {
		Map result = new CDocSend().doInfoSend(KEY + "deblog", new String[] { CCommonUtils.getDate(), "INFO" });
		String zip = (String) result.get("3/info.zip");
		assertTrue(result.toString(), zip != null);
		java.util.zip.ZipFile z = new java.util.zip.ZipFile(zip);
		// The zip's first entry must be the INFO log file for the requested date.
		assertEquals("INFO_" + CCommonUtils.getDate() + ".log", z.entries().nextElement().getName());
		z.close();
	}

	@Test
	public void pingReportsTheThreeStatusRows() throws Exception {
		String out = request(KEY + "pingpo", "G2BCLIENT01");
		// The split counts how many of the three Process.Identifier values occur in total; exactly
		// three rows are expected.
		assertEquals(out, 3, out.split("Process.Identifier>SENDDEMON|Process.Identifier>RCVDOC|Process.Identifier>HOME").length - 1);
	}

	static String readySoap(String key, String[] params) throws Exception {
		// The middle argument is KEY without its trailing colon.
		java.util.HashMap hm = new CSndMsgPro().getebHeader("G2BCLIENT01", KEY.substring(0, KEY.length() - 1), "G2BSERVER", "uddi:g2bserver");
		// make() returns a list whose first element is the SOAP text for the input message.
		return (String) new g2b.common.soap.SWsdlToSoapMake().make("input", key, params, hm).get(0);
	}

	@Test
	public void readySoapAndXmlDocumentReachTheSameServices() throws Exception {
		Map result = new CDocSend().doInfoSoapSend(KEY + "cverif", readySoap(KEY + "cverif", new String[] { "G2BCLIENT01" }));
		assertTrue(result.toString(), ((String) result.get("2/XML")).contains("<gb:Client.Identifier>g2b.common.soap</gb:Client.Identifier>"));
		// Plain XML with no SOAP envelope must reach the same service and produce the same reply
		// content.
		result = new CDocSend().doInfoXmlSend(KEY + "cverif", "<?xml version=\"1.0\" encoding=\"euc-kr\"?><Org>G2BCLIENT01</Org>");
		assertTrue(result.toString(), ((String) result.get("2/XML")).contains("<gb:Client.Identifier>g2b.common.soap</gb:Client.Identifier>"));
	}

	@Test
	public void unknownOperationClassGetsAnErrorList() throws Exception {
		// Naming a class that the receiver cannot load must bring back a MessageError with code
		// 113.
		String soap = readySoap(KEY + "cverif", new String[] { "G2BCLIENT01" })
				.replace("g2b.client.messaging.webservice.CVersionSearchWS.getInfo", "g2b.client.messaging.webservice.CNoSuchWS.getInfo");
		Map result = new CDocSend().doInfoSoapSend(KEY + "cverif", soap);
		String reply = (String) result.get("1/SOAP");
		assertTrue(result.toString(), reply.contains("<eb:Action>MessageError</eb:Action>"));
		assertTrue(reply, reply.contains("eb:errorCode=\"113\""));
	}

	/** KeyInQuiry 회신 : 서명한 SOAP 으로 회신 MIME 의 SOAP 을 바꾼다 (envelope 네임스페이스가 마지막 선언이어도) */
	@Test(timeout = 30000)
	public void reMimeReplacesTheSoapWithItsSignedCopy() throws Exception {
		// The SOAP namespace is declared after the eb namespace, the order that makeReMime must
		// still handle.
		String soap = "<?xml version=\"1.0\" encoding=\"euc-kr\"?>\n<SOAP:Envelope xmlns:eb=\"http://www.oasis-open.org/committees/ebxml-msg/schema/msg-header-2_0.xsd\" "
				+ "xmlns:SOAP=\"http://schemas.xmlsoap.org/soap/envelope/\"><SOAP:Header/><SOAP:Body/></SOAP:Envelope>";
		String path = DocRelayTest.file("reply.s", soap.getBytes());
		java.util.HashMap info = new java.util.HashMap();
		info.put("요청문서", "RE" + System.nanoTime());
		String mime = new CMakeMime().makeReMime(info, "--b\r\nContent-Type:text/xml\r\n\r\n" + soap + "\r\n--b--\r\n", path);
		// The signed SOAP has to replace the original inside the same boundary, leaving the MIME
		// framing before and after it unchanged.
		assertTrue(mime, mime.startsWith("--b\r\nContent-Type:text/xml\r\n\r\n<?xml") && mime.endsWith("</SOAP:Envelope>\r\n--b--\r\n"));
		assertTrue(mime, mime.contains("<SignatureValue>"));
	}

	/** 127.0.0.1 의 빈 포트에서 처음 fails 번은 503 으로 답하고, 그 뒤로는 받는 서블릿에 넘겨 그 응답을 돌려준다. */
	static com.sun.net.httpserver.HttpServer relay(int fails, int[] hits) throws Exception {
		// Port 0 lets the system choose a free port, which viaRelay reads back from getAddress().
		com.sun.net.httpserver.HttpServer server = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", x -> {
			byte[] body = x.getRequestBody().readAllBytes();
			// hits[0] counts every request, so callers can see how many attempts the sender made.
			if (++hits[0] <= fails) {
				// The -1 length sends the 503 with no body.
				x.sendResponseHeaders(503, -1);
			} else {
				// The request is forwarded with the same path and Content-Type, and the servlet's
				// status, type and body are copied back.
				java.net.HttpURLConnection con = (java.net.HttpURLConnection) new java.net.URL("http://127.0.0.1:8082" + x.getRequestURI()).openConnection();
				con.setDoOutput(true);
				con.setRequestProperty("Content-Type", x.getRequestHeaders().getFirst("Content-Type"));
				con.getOutputStream().write(body);
				byte[] reply = con.getInputStream().readAllBytes();
				x.getResponseHeaders().set("Content-Type", con.getContentType());
				x.sendResponseHeaders(con.getResponseCode(), reply.length);
				x.getResponseBody().write(reply);
			}
			// The exchange is closed on both branches, which ends each response.
			x.close();
		});
		server.start();
		return server;
	}

	static Map viaRelay(int fails, int[] hits) throws Exception {
		com.sun.net.httpserver.HttpServer server = relay(fails, hits);
		try {
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/servlet/SRcvReq";
			return new CDocSend().doInfoSoapSend(readySoap(KEY + "cverif", new String[] { "G2BCLIENT01" }), url, KEY + "cverif", KEY + "cverif:b", 1);
		} finally {
			// The server is stopped whether the send succeeds or throws, so each call gets a fresh
			// port.
			server.stop(0);
		}
	}

	@Test
	public void errorStatusIsSentAgainAndAFailedRetryIsReported() throws Exception {
		int[] hits = { 0 };
		Map result = viaRelay(1, hits);
		assertTrue(result.toString(), ((String) result.get("2/XML")).contains("<gb:Client.Identifier>g2b.common.soap</gb:Client.Identifier>"));
		// One 503 followed by a success means the sender made exactly one resend.
		assertEquals(2, hits[0]);
		// 재송신이 모두 실패하면 그 응답코드를 알린다.
		hits[0] = 0;
		result = viaRelay(99, hits);
		// With every attempt failing, the sender stops after four requests in total and reports
		// the last status code.
		assertEquals(4, hits[0]);
		assertTrue(result.toString(), ((String) result.get("1/SOAP")).contains("httpCode:503"));
	}
}
