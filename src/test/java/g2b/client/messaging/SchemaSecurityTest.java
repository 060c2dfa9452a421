/*
 * Turns SchemaAddInfoReq on in the sender's Config.conf for the whole class and restores the saved
 * text afterwards. sendInMode sets the mode in the receive home's GPURDG.properties and sends a
 * document plus a PDF through CDocSend. It then checks the delivered document, the attachment
 * bytes and the stored message for each of S, E and A. Other tests check four more cases. A code
 * with no schema data is refused before sending. makeSecu validates against an XSD before signing.
 * checkOldSecu rejects an altered document. An encrypted stored message can be downloaded.
 * fileInfo builds the SOAP-plus-document table that the signing calls take.
 */
package g2b.client.messaging;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import g2b.client.common.CCommonUtils;
import g2b.client.messaging.security.SSecuPro;
import g2b.client.messaging.security.SXdsigCreate;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.Random;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** SchemaAddInfoReq = Y : 스키마 부가정보에 따른 XML 서명(S), 암호화(E), 둘 다(A)와 첨부의 PKCS#7 */
public class SchemaSecurityTest {

	static String conf;
	static String confText;

	@BeforeClass
	public static void schemaInfoOn() throws Exception {
		DocRelayTest.start();
		conf = TestHome.home() + "conf/Config.conf";
		// confText keeps the unedited file so schemaInfoOff can write it back unchanged.
		confText = TestHome.read(conf);
		CCommonUtils.saveFile(confText.replace("SchemaAddInfoReq=N", "SchemaAddInfoReq=Y"), conf);
	}

	@AfterClass
	public static void schemaInfoOff() {
		CCommonUtils.saveFile(confText, conf);
	}

	/** 중앙 서버 스탠드인의 데이터 파일에서 GPURDG 의 모드를 바꾸고 문서와 첨부 하나를 보낸다. */
	static void sendInMode(String mode) throws Exception {
		String data = TestHome.rcvHome() + "schema/GPURDG.properties";
		String text = TestHome.read(data);
		// The pattern mode=. replaces mode= and exactly one following character, e.g. mode=S
		// becomes mode=E, so the file must hold a one-letter mode.
		CCommonUtils.saveFile(text.replaceAll("mode=.", "mode=" + mode), data);

		// nanoTime makes each management number unique, so sends from different tests or runs do
		// not collide.
		String mgmt = "G2BCLIENT01.SCHEMA" + mode + "." + System.nanoTime();
		String doc = DocRelayTest.doc(mgmt);
		byte[] pdf = new byte[3000];
		// Seed 7 gives the same 3000 bytes every run; the receiver's copy is compared byte for
		// byte.
		new Random(7).nextBytes(pdf);
		String att = DocRelayTest.file(mode + ".pdf", pdf);
		Map result = new CDocSend().doDocSend("GPURDG", new String[] { doc, att });
		assertTrue(result.toString(), ((String) result.get("1/SOAP")).contains("<eb:Action>Acknowledgment</eb:Action>"));

		String rkey = DocRelayTest.rcvKey(mgmt);
		// In all three modes the document handed to the receiving side must carry a Signature and
		// no EncryptedData.
		String before = new String(DocRelayTest.bytes(TestHome.rcvHome() + "rcv/before/" + rkey + ".xml"), "EUC-KR");
		assertTrue(before, before.contains("<Item>사무용 책상 2개</Item>") && before.contains(mgmt));
		assertTrue(before, before.contains("<Signature"));
		assertFalse(before, before.contains("EncryptedData"));
		assertArrayEquals(pdf, DocRelayTest.bytes(TestHome.rcvHome() + "rcv/append/" + rkey + ".1"));

		// Characters 6–9, 10–11 and 12–13 of the receive key become three nested folder names
		// under back/.
		String stored = TestHome.read(TestHome.rcvHome() + "back/" + rkey.substring(6, 10) + "/" + rkey.substring(10, 12) + "/" + rkey.substring(12, 14) + "/" + rkey);
		// Only mode S leaves the stored message without EncryptedData and without a PKCS#7 MIME
		// part; E and A must contain both.
		assertEquals(!mode.equals("S"), stored.contains("EncryptedData"));
		assertEquals(!mode.equals("S"), stored.contains("application/x-pkcs7-mime"));
	}

	@Test
	public void signedDocument() throws Exception {
		sendInMode("S");
	}

	@Test
	public void encryptedDocumentAndAttachment() throws Exception {
		sendInMode("E");
	}

	@Test
	public void signedAndEncryptedDocumentAndAttachment() throws Exception {
		sendInMode("A");
	}

	@Test
	public void documentCodeWithoutSchemaInformationIsNotSent() throws Exception {
		try {
			new CSchemaInfoReq("CRSC01", "1", "G2BCLIENT01", "E").getSchemaInfo("G2BCLIENT01", "G2BCLIENT01");
			// assertTrue(false) fails the test if no exception is thrown.
			assertTrue(false);
		} catch (Exception e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("스키마 부가정보를 얻어오는데 실패하였습니다"));
		}
		String mgmt = "G2BCLIENT01.NOSCHEMA." + System.nanoTime();
		String doc = DocRelayTest.doc(mgmt);
		// The code inside the document is rewritten from GPURDG to CRSC01 so that the body matches
		// the code passed to doDocSend.
		CCommonUtils.saveFile(TestHome.read(doc).replace(">GPURDG<", ">CRSC01<"), doc, "EUC-KR");
		Map result = new CDocSend().doDocSend("CRSC01", doc);
		// A refused send yields a single 1/SOAP entry starting with the failure text, and the
		// management number must not reach the web-service log.
		assertEquals(result.toString(), 1, result.size());
		assertTrue(((String) result.get("1/SOAP")).startsWith("송신 실패"));
		String log = TestHome.readUtf8(TestHome.rcvHome() + "back/" + CCommonUtils.getEntityPath() + "WSLog_" + CCommonUtils.getDate() + ".xml");
		assertFalse(log.contains(mgmt));
	}

	/** 서명할 SOAP 파일 하나와 문서 하나 */
	static String[][] fileInfo(String doc) throws Exception {
		// Each row holds path, content ID and type: row 0 is a SOAP envelope built from the gpurdg
		// WSDL input with the eb header, and row 1 is the document.
		java.util.HashMap hm = new CSndMsgPro().getebHeader("G2BCLIENT01", "G2BCLIENT01");
		String soap = DocRelayTest.file("soap" + System.nanoTime() + ".xml",
				((String) new g2b.common.soap.SWsdlToSoapMake().make("input", "gpurdg", new String[0], hm).get(0)).getBytes());
		return new String[][] { { soap, "", "SOAP" }, { doc, "g2bpayload00@g2b.go.kr", "XML" } };
	}

	@Test
	public void makeSecuRefusesAnInvalidDocumentAndSignsAValidOne() throws Exception {
		DocRelayTest.file("order.xsd", ("<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\"><xs:element name=\"Order\"><xs:complexType>"
				+ "<xs:sequence><xs:element name=\"Item\" type=\"xs:string\"/><xs:element name=\"Amount\" type=\"xs:decimal\"/>"
				+ "</xs:sequence></xs:complexType></xs:element></xs:schema>").getBytes());
		String head = "<?xml version=\"1.0\" encoding=\"euc-kr\"?><Order xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:noNamespaceSchemaLocation=\"order.xsd\">";
		String valid = DocRelayTest.file("valid.xml", (head + "<Item>책상</Item><Amount>2</Amount></Order>").getBytes("EUC-KR"));
		// 잘 짜인 문서이지만 스키마에 맞지 않는 것(숫자가 아닌 값, 빠진 요소)과 잘 짜이지 않은 문서는 서명 전에 거절된다.
		String[] invalids = { "<Item>책상</Item><Amount>두 개</Amount></Order>", "<Item>책상</Item></Order>", "<Item>책상</Order>" };
		for (int i = 0; i < invalids.length; i++) {
			// Every case reuses the name invalid.xml, overwriting the previous case.
			String invalid = DocRelayTest.file("invalid.xml", (head + invalids[i]).getBytes("EUC-KR"));
			try {
				new SSecuPro("GPURDG", "K").makeSecu(fileInfo(invalid), "GPURDG", "1", "G2BCLIENT01");
				assertTrue(invalids[i], false);
			} catch (Exception e) {
				assertTrue(e.getMessage(), e.getMessage().startsWith("스키마유효성검사실패"));
			}
		}
		// For the valid document, the first returned path is the .sig file, which SXdsigCheck then
		// verifies against the document list.
		String[] signed = new SSecuPro("GPURDG", "K").makeSecu(fileInfo(valid), "GPURDG", "1", "G2BCLIENT01");
		java.util.ArrayList parts = new java.util.ArrayList();
		parts.add(valid);
		assertTrue(signed[0].endsWith(".sig"));
		assertTrue(new g2b.client.messaging.security.SXdsigCheck(new SSecuPro().xmlsecu).vrfSoapSignFile(signed[0], parts));
	}

	@Test
	public void checkOldSecuVerifiesTheOldFormatAndRefusesAnAlteredFile() throws Exception {
		String doc = DocRelayTest.doc("G2BCLIENT01.OLD." + System.nanoTime());
		String[][] info = fileInfo(doc);
		SSecuPro ssp = new SSecuPro();
		new SXdsigCreate(ssp.xmlsecu).genoldSign(info, info[0][0] + ".sig");
		Vector mimes = new Vector();
		// checkOldSecu gets parts with only SavedPath set: the signature first, then the document.
		String[] paths = { info[0][0] + ".sig", doc };
		for (int i = 0; i < paths.length; i++) {
			CDAttInfo part = new CDAttInfo();
			part.SavedPath = paths[i];
			mimes.addElement(part);
		}
		ssp.checkOldSecu(mimes);
		// Changing one word after signing must make the second check throw 전자서명검증실패.
		CCommonUtils.saveFile(TestHome.read(doc).replace("책상 2개", "책상 3개"), doc);
		try {
			ssp.checkOldSecu(mimes);
			assertTrue(false);
		} catch (Exception e) {
			assertEquals("전자서명검증실패", e.getMessage());
		}
	}

	/** 암호화 모드로 보낸 메시지도 보관 MIME 내려받기(G2BTRP)로 받는다 : 응답의 첨부는 XML 문서가 아니다. */
	@Test
	public void storedMessageOfAnEncryptedDocumentDownloads() throws Exception {
		String data = TestHome.rcvHome() + "schema/GPURDG.properties";
		CCommonUtils.saveFile(TestHome.read(data).replaceAll("mode=.", "mode=E"), data);
		// The management number is the date-time plus at most five digits of nanoTime, ending in a
		// dot.
		String mgmt = "G2BCLIENT01." + CCommonUtils.getDateTime() + "." + System.nanoTime() % 100000 + ".";
		assertTrue(new CDocSend().doDocSend("GPURDG", DocRelayTest.doc(mgmt)).containsKey("0/KEY"));
		// The stored message is fetched by management number with R and Y; its attachment comes
		// back under 3/ plus the receive key.
		Map result = new CDocSend().doInfoSend("uddi:g2bclient01:g2btrp", new String[] { mgmt, "R", "Y" });
		String part = (String) result.get("3/" + DocRelayTest.rcvKey(mgmt));
		assertTrue(result.toString(), part != null && TestHome.read(part).contains("EncryptedData"));
	}
}
