/*
 * Sends business documents as multipart MIME over HTTP, stores each raw reply as a file, splits it
 * into parts, files the received XML and attachments, and records web-service log rows. There are
 * three entry paths. sndProcess posts a caller-built SOAP string. sndDocProcess builds the MIME
 * and endpoint from an XML file plus attachments. doSend re-posts a stored MIME file. All three
 * pass through httpSend and then getDocumentContent, in that order: httpSend stores the reply's
 * content type in a field that getDocumentContent writes as the stored file's header. fileName,
 * retries and mimeList are per-instance state changed by each call, while serviceKey, bindingKey,
 * soapStr and endPoint are static and shared by every instance.
 */
package g2b.client.messaging;

import g2b.client.common.CCommonUtils;
import g2b.client.common.CConfigInfo;
import g2b.client.common.CLogging;
import g2b.client.common.CXmlCommonUtils;
import g2b.client.entity.CWSLogEntity;
import g2b.client.messaging.security.SSecuPro;
import g2b.common.soap.SWsdlToSoapMake;

import java.io.BufferedWriter;
import java.io.CharArrayWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * 클라이언트 프로그램을 작성하여 호출하는 Class
 */
public class CSndMsgPro {

	/**
	 * Configuration source for directory roots, the server host, the user and server IDs and both
	 * business keys; each constructor creates a fresh one.
	 */
	private CConfigInfo CONFIG = null;
	private CLogging LOG = null;
	private CCreateDom cd = null;
	private CXmlCommUtil xcu = null;

	/**
	 * Either a document code or a command word ("SNDREQ", "SNDDOC"); passed to every helper
	 * constructor and the logger, so it decides how they label their work.
	 */
	private String schemaCODE = "";
	/**
	 * Request key. When it is 25 characters long, the code reads its first 6 characters as the
	 * document code and characters 6 to 20 as a timestamp. Shorter keys have their timestamp at
	 * characters 1 to 15. Several methods call substring(0, 6) on it and fail on shorter keys.
	 */
	private String ReqUnikey = "";
	/**
	 * Starts at 1 and is replaced by CDocRetry's count whenever a send gets a non-200 reply;
	 * toLogProcess and doSend copy it into the log.
	 */
	private int retries = 1;
	/**
	 * Name of the file that holds the current reply. Each send path sets it, changeUnikey may
	 * rewrite it, and toLogProcess reads its timestamp part, so it must be set before logging.
	 */
	private String fileName = "";
	/**
	 * Static, like bindingKey: a constructor or setter on any instance changes the value every
	 * other instance logs and uses to pick a WSDL.
	 */
	private static String serviceKey = "";
	private static String bindingKey = "";
	private String messageID = "";

	/**
	 * Static SOAP text that sndDocProcess hands to toLogProcess("I"); only setSoapStr assigns it,
	 * so it must be set before sndDocProcess runs.
	 */
	private static String soapStr = "";
	/**
	 * Static; the endPoint parameter of sndProcess and the local in sndDocProcess hide it, so
	 * those methods never read this value.
	 */
	private static String endPoint = "";
	private String destPath = "";
	/**
	 * Content type of the last HTTP reply, set by httpSend (or by CDocRetry after a retry) and
	 * written by getDocumentContent as the stored file's first header line.
	 */
	private String contentType = "";
	/**
	 * Charset for outgoing text and MIME parsing. It defaults to EUC-KR and is overwritten by
	 * getMemberEncodingType; it stays at whatever the last parsed declaration chose, for the life
	 * of the instance.
	 */
	private String inputEncoding = "EUC-KR";

	/**
	 * Result map returned by the send methods. Keys sort as strings, so a key such as "10/x" sorts
	 * before "2/XML". sndProcess adds to it without clearing it, so entries from an earlier call
	 * on the same instance remain; only the error branches of sndDocProcess clear it.
	 */
	Map mimeList = new TreeMap(); // 맵 생성
	HashMap xmlHead = null;
	
	private CCommonUtils cu = null;

	private HashMap soapInfor = null;

	/**
	 * Constructor of the object.
	 */
	public CSndMsgPro() {
		// The request key comes from getFileName("S"). The static serviceKey and bindingKey are
		// left as they are.
		cu = new CCommonUtils();
		ReqUnikey = cu.getFileName("S");
		schemaCODE = "SNDREQ";
		LOG = new CLogging(schemaCODE, ReqUnikey);
		soapInfor = new HashMap();
		CONFIG = new CConfigInfo();
	}

	/**
	 * Constructor of the object.
	 * 
	 * @param msgCode
	 *            문서코드
	 * @param svrKey
	 *            serviceKey
	 * @param bndKey
	 *            bindingKey
	 */
	public CSndMsgPro(String msgCode, String svrKey, String bndKey) {
		// Lowercases svrKey and stores both keys in the static fields, so every existing instance
		// sees the new values too; svrKey and bndKey must be non-null.
		cu = new CCommonUtils();
		ReqUnikey = cu.getFileName(msgCode, "S");
		schemaCODE="SNDREQ";
		serviceKey = svrKey.toLowerCase();
		bindingKey = bndKey;
		LOG = new CLogging(schemaCODE, ReqUnikey);
		soapInfor = new HashMap();
		CONFIG = new CConfigInfo();
	}
	/**
	 * Constructor of the object for sndDoc
	 * 
	 * @param schemaCODE
	 *            command or serviceKey
	 * @param ReqUnikey
	 *            ReqUnikey
	 */
	public CSndMsgPro(String schemaCODE, String ReqUnikey) {
		// A key that starts with "uddi:" in any case is taken as a service key. For example,
		// "UDDI:AB12" gives serviceKey "uddi:ab12" and schemaCODE "SNDDOC". Any other value is
		// used as the document code and clears the shared serviceKey.
		if (schemaCODE.toLowerCase().startsWith("uddi:")) {
			serviceKey = schemaCODE.toLowerCase();
			this.schemaCODE = "SNDDOC";
		} else {
			serviceKey = "";
			this.schemaCODE = schemaCODE;
		}

		this.ReqUnikey = ReqUnikey;
		CONFIG = new CConfigInfo();
		LOG = new CLogging(this.schemaCODE, this.ReqUnikey);
		cu = new CCommonUtils();
		soapInfor = new HashMap();
	}

	/**
	 * @return Returns the retries.
	 */
	public int getRetry() {
		// Reflects only the most recent httpSend on this instance; it stays 1 until a non-200
		// reply triggers CDocRetry.
		return retries;
	}

	/**
	 * Method EBMS Header information generate function
	 *
	 * @return HashMap
	 * @throws Exception
	 */
	public HashMap getebHeader(String fromID, String toID) throws Exception {
		// Builds ebXML header values. ConversationId and MessageId both take the same generated
		// management number, and RefToMessageId is empty. Any exception inside yields null rather
		// than a thrown error, so callers must check for null.
		LOG.debug(new StringBuffer("[CSndMsgPro] getebHeader() 메서드 진입 [").append(
				cu.getXmlDate()).append("]").toString());
		HashMap ebHeaderInfor = new HashMap();
		try {
			String tmpMsgId = CMakeRandomNum.getDocManagementNo(fromID, "");
			ebHeaderInfor.put("FromG2B", fromID);
			ebHeaderInfor.put("ToG2B", toID);
			ebHeaderInfor.put("CPAId",
					"http://exms.g2b.go.kr/cpaid/con-procurement.xml");
			ebHeaderInfor.put("ConversationId", tmpMsgId);
			ebHeaderInfor.put("MessageId", tmpMsgId);
			ebHeaderInfor.put("Timestamp", cu.getSoapTime());
			ebHeaderInfor.put("RefToMessageId", "");
		} catch (Exception e) {
			ebHeaderInfor = null;
		}
		return ebHeaderInfor;
	}

	/**
	 * Same header map as the two-argument form, keyed by the sender's and receiver's IDs; the
	 * number is generated from fromG2B.
	 */
	public HashMap getebHeader(String fromG2B, String fromBkey, String toG2B, String toBkey) throws Exception {
		LOG.debug(new StringBuffer("[CSndMsgPro] getebHeader() 메서드 진입 [").append(
				cu.getXmlDate()).append("]").toString());
		HashMap ebHeaderInfor = new HashMap();
		try {
			String tmpMsgId = CMakeRandomNum.getDocManagementNo(fromG2B, "");
			ebHeaderInfor.put("FromG2B", fromG2B);
			ebHeaderInfor.put("ToG2B", toG2B);
			ebHeaderInfor.put("CPAId","http://exms.g2b.go.kr/cpaid/con-procurement.xml");
			ebHeaderInfor.put("ConversationId", tmpMsgId);
			ebHeaderInfor.put("MessageId", tmpMsgId);
			ebHeaderInfor.put("Timestamp", cu.getSoapTime());
			ebHeaderInfor.put("RefToMessageId", "");
		} catch (Exception e) {
			ebHeaderInfor = null;
		}
		return ebHeaderInfor;
	}

	/**
	 * public Map sndProcess(String soapString, String endPoint) throws
	 * Exception
	 *
	 * @param soapString
	 * @param endPoint
	 * @return Map
	 * @throws Exception
	 */
	public Map sndProcess(String soapString, String endPoint) throws Exception {
		Vector mimes = new Vector();
		String secuafter[] = null;
		try {
		    // 인코딩타입 동적으로 추출  (xml<?xml version="1.0" encoding="euc-kr"?>)
		    int xmlTagIdx = soapString.indexOf("<?xml");
		    int encodingIdx = soapString.indexOf("encoding",xmlTagIdx);
			if (encodingIdx>=0){
				// The +2 steps over the '=' and the opening quote, and the tail runs to the end of
				// the string. For encoding="utf-8"?> the tail starts utf-8"?>, which maps to
				// UTF-8. Because the whole remainder is searched, any later UTF-8 text can also
				// match.
				String tmpEncoding = soapString.substring(encodingIdx+("encoding".length())+2);
				tmpEncoding = tmpEncoding.replaceAll("'", ""); 
				getMemberEncodingType(tmpEncoding,"inputEncoding(by xml encoding)");
			}
			
			// The same boundary must go into both the MIME body and the HTTP Content-Type header,
			// or the server cannot split the parts.
			String boundary = CMakeRandomNum.getBoundary();

			CMakeMime mm = new CMakeMime(schemaCODE, ReqUnikey, inputEncoding);
			String resultStr = mm.makeSimpleMime(soapString, boundary);
			// A valid MIME has its part headers before the XML declaration, so "<?xml" must appear
			// past index 1; null, a missing declaration, or one at index 0 or 1 all count as
			// failure.
			if (resultStr == null || resultStr.indexOf("<?xml")<=1) {
				throw new Exception("MIME파일생성중 오류가 생겼습니다.");
			}
			LOG.info(new StringBuffer("요청전====== [").append(cu.getFormalTime())
					.append("]").toString());
			LOG.info(new StringBuffer("Access Point : [").append(endPoint)
					.append("]").toString());
			// httpSend also sets contentType and, after a non-200 reply, retries;
			// getDocumentContent depends on the former, so this call must come first.
			InputStream in = httpSend(endPoint, resultStr, boundary);
			LOG.info(new StringBuffer("요청후====== [").append(cu.getFormalTime())
					.append("]").toString());

			// appserver에서 전송된 데이터를 받을 위치
			if (ReqUnikey.length() == 25) {
				fileName = cu.getFileName(ReqUnikey.substring(0, 6), "W");
			} else {
				fileName = cu.getFileName("W");
			}

			String RcvStorePath = new StringBuffer(cu.getMimePath()).append(
					fileName).toString();
			// Mime파일형태로 전송된 데이터를 받음
			int DocLength = getDocumentContent(in, RcvStorePath);
			if (DocLength == 0) {
				throw new CMsgException("연결은 정상적으로 종료됐지만 응답이 없습니다", 111,
						"");
			}

			LOG.debug(new StringBuffer("[CSndMsgPro] --------").append(
					schemaCODE).toString());
			LOG.debug(new StringBuffer("[CSndMsgPro] --------").append(
					RcvStorePath).toString());
			LOG.debug(new StringBuffer("[CSndMsgPro] --------").append(
					fileName).toString());
			LOG.debug(new StringBuffer("[CSndMsgPro] --------").append(
					cu.getSoapPath(fileName)).toString());

			// Element 0 of the returned vector is read as the SOAP part; the later code treats
			// element 1 as the business XML when its type is text/xml and everything else as
			// attachments.
			CParseMime pm = new CParseMime(schemaCODE, RcvStorePath, fileName,
					cu.getSoapPath(fileName),inputEncoding);
			mimes = pm.parseFile();

			HashMap logData = new HashMap();
			CParseSoap ps = new CParseSoap(schemaCODE, ReqUnikey);
			// The parse fills logData, including PREACTION, which drives the rename decision and
			// the log row.
			ps.parse(logData, cu.getNormalString(((CDAttInfo) mimes.get(0)).SavedPath));

			String action = (String) logData.get("PREACTION");
			// Takes the text after the first colon and cuts it to 6 characters. For example,
			// "9:ABCDEF:bind" gives "ABCDEF". With no colon, indexOf gives -1 and +1 gives 0, so
			// the whole action (for example "Acknowledgment") is kept and not truncated.
			String rcvDocCode = action.substring(action.indexOf(":") + 1);

			if (action.indexOf(":")>=0 && rcvDocCode.length()>6){
				rcvDocCode = rcvDocCode.substring(0,6);
			}
			
			// A reply for the same document code, or an ebXML signal, keeps the request-based
			// names. Any other code renames the stored files and rewrites each part's SavedPath,
			// so the copies below use the new names.
			if (rcvDocCode.equals(ReqUnikey.substring(0, 6)) || rcvDocCode.equals("MessageError") || rcvDocCode.equals("Acknowledgment")){
			} else {
				changeUnikey(rcvDocCode, mimes);
			}
			String xmlTmpPath = new StringBuffer(CONFIG.getRcvRoot()).append(
					"before/").append(fileName).append(".xml").toString();
			String appendTmpPath = new StringBuffer(CONFIG.getRcvRoot()).append(
					"append/").append(fileName).toString();
			String tmpPath1 = new StringBuffer(CONFIG.getTempPath()).append(fileName).append(".xml").toString();
			String tmpPath2 = new StringBuffer(CONFIG.getTempPath()).append(fileName).toString();
			// 수신 XML과 첨부파일을 임시경로를 거쳐 수신 디렉터리로 옮김
			if (mimes.size() >= 2) {
				int start = 1;
				String contentType = ((CDAttInfo) mimes.get(1)).ContentType;
				if (contentType.equals("text/xml")) {
					cu.fileCopy(((CDAttInfo) mimes.get(1)).SavedPath, tmpPath1);
					cu.fileMove(tmpPath1, xmlTmpPath);
					start = 2;
				}
				for (int i = start; i < mimes.size(); i++) {
					cu.fileCopy(((CDAttInfo) mimes.get(i)).SavedPath, new StringBuffer(tmpPath2).append(".").append(i - 1).toString());
					cu.fileMove(new StringBuffer(tmpPath2).append(".").append(i - 1).toString()
							, new StringBuffer(appendTmpPath).append(".").append(i - 1).toString());
				}
			}

			LOG.info(new StringBuffer("Mime파싱후====== [").append(
					cu.getFormalTime()).append("]").toString());
			// Signature checking is skipped for these two reply codes; for every other code,
			// SSecuPro.checkSecu runs over all parts.
			if (rcvDocCode.equals("CRNTLI") || rcvDocCode.equals("UNICON")) {// 서명검사
																		// 스킵함.
				LOG.debug("서명검사 Pass");
			} else {
				SSecuPro ssp = new SSecuPro();
				secuafter = ssp.checkSecu(mimes, true);
			}
			int secusize = mimes.size();
			// secuafter is rebuilt from each part's current SavedPath, so the map always points at
			// the files as they are after any rename.
			secuafter = new String[secusize];
			for (int i = 0; i < secusize; i++) {
				secuafter[i] = ((CDAttInfo) mimes.get(i)).SavedPath;

			}

			// "0/KEY" holds the reply key, and "1/SOAP" and "2/XML" hold file contents, while
			// attachment keys hold file paths.
			mimeList.put("0/KEY", fileName);
			mimeList.put("1/SOAP", cu.getNormalString(secuafter[0]));

			// isDouble shifts the numbering when part 1 is an attachment, so attachments always
			// start at key 3. For example, [soap, xml, a.pdf] gives "2/XML" and "3/a.pdf", while
			// [soap, a.pdf, b.pdf] gives "3/a.pdf" and "4/b.pdf".
			boolean isDouble = false;
			for (int i = 1; i < mimes.size(); i++) {
				LOG.debug(new StringBuffer("mime path[").append(
						((CDAttInfo) mimes.get(i)).SavedPath).append("]")
						.toString());
				LOG.debug(new StringBuffer("mime FileName[").append(
						((CDAttInfo) mimes.get(i)).FileName).append("]")
						.toString());

				String key = "";
				if (i == 1) {
					if (((CDAttInfo) mimes.get(1)).ContentType     .equals("text/xml")) {
						mimeList.put("2/XML", cu.getNormalString(secuafter[1]));
					} else {
						key = new StringBuffer(String.valueOf(i + 2)).append("/")
						.append(((CDAttInfo) mimes.get(i)).FileName).toString();
						LOG.debug(new StringBuffer("KEY[").append(key).append("]value[")
								.append(secuafter[i]).append("]").toString());
						mimeList.put(key, secuafter[i]);
						isDouble = true;
					}
				} else {
					if (isDouble) {
						key = new StringBuffer(String.valueOf(i + 2)).append("/")
								.append(((CDAttInfo) mimes.get(i)).FileName).toString();
					} else {
						key = new StringBuffer(String.valueOf(i + 1))
								.append("/").append(
										((CDAttInfo) mimes.get(i)).FileName)
								.toString();
					}
					LOG.debug(new StringBuffer("KEY[").append(key).append("]value[")
							.append(secuafter[i]).append("]").toString());
					mimeList.put(key, secuafter[i]);
				}
			}
			// 맵 entrIterator 생성
			Set entries = mimeList.entrySet();
			// entrIterator 얻기
			Iterator itr = entries.iterator();
			// entrIterator로 주르륵 이동하면서 맵 출력
			while (itr.hasNext()) {
				Map.Entry thisPair = (Map.Entry) itr.next();
				LOG.debug(new StringBuffer().append(thisPair.getKey()).append(
						": ").append(thisPair.getValue()).toString());
			}
			LOG.info(new StringBuffer("[CSndMsgPro] func:sndProcess() : 테이블에 저장[")
					.append(cu.getXmlDate()).append("]").toString());
			// "WI" writes the log row from the parsed reply and, for a MessageError, an error row
			// as well; a failed write throws, so the map is not returned.
			toLogProcess("WI", logData);
		} catch (Exception e) {
			// Every failure, including CMsgException code 111 for an empty reply, is logged and
			// rethrown unchanged.
			LOG.error(e, "");
			throw e;
		} finally {
		}
		return mimeList;
	}

	/**
	 * public Map sndProcess(String soapString, String endPoint, String destPath) throws
	 * Exception
	 *
	 * @param soapString
	 * @param endPoint
	 * @param destPath
	 * @return Map
	 * @throws Exception
	 */
	public Map sndProcess(String soapString, String endPoint, String destPath) throws Exception {
		// Same flow as the two-argument sndProcess, with three differences: the MIME builder gets
		// only the charset, the generated MIME is logged, and received files are copied straight
		// into the receive folders without going through the temp directory.
		Vector mimes = new Vector();

		String secuafter[] = null;

		try {

            this.destPath = destPath;
            
		    // 인코딩타입 동적으로 추출  (xml<?xml version="1.0" encoding="euc-kr"?>)
		    int xmlTagIdx = soapString.indexOf("<?xml");
		    int encodingIdx = soapString.indexOf("encoding",xmlTagIdx);
			if (encodingIdx>=0){
				// Same declaration scan as the other overload: two characters past "encoding" are
				// skipped, quotes are stripped, and the remaining text is matched by substring.
				String tmpEncoding = soapString.substring(encodingIdx+("encoding".length())+2);
				tmpEncoding = tmpEncoding.replaceAll("'", ""); 
				getMemberEncodingType(tmpEncoding,"inputEncoding(by xml encoding)");
			}

			// MIME 조립
			String boundary = CMakeRandomNum.getBoundary();
			LOG.info(new StringBuffer("요청문서 UNIKEY : ").append(ReqUnikey).toString());
			CMakeMime mm = new CMakeMime(inputEncoding);
			String resultStr = mm.makeSimpleMime(soapString, boundary);
			LOG.debug(new StringBuffer("생성한 MIME====== [").append(resultStr).append("]").toString());

			//MIME생성규칙중 오류가 있는 경우 종료 
			if (resultStr == null || resultStr.indexOf("<?xml")<=1) {
				throw new Exception("MIME파일생성중 오류가 생겼습니다.");
			}
			LOG.info(new StringBuffer("요청전====== [").append(cu.getFormalTime())
					.append("]").toString());
			LOG.info(new StringBuffer("Access Point : [").append(endPoint)
					.append("]").toString());

			// Sets contentType and possibly retries; it must run before getDocumentContent.
			InputStream in = httpSend(endPoint, resultStr, boundary);
			LOG.info(new StringBuffer("요청후====== [").append(cu.getFormalTime())
					.append("]").toString());
			// 응답문서 파일명 생성 (응답문서 구분자로 W 사용)
			if (ReqUnikey.length() == 25) {
				fileName = cu.getFileName(ReqUnikey.substring(0, 6), "W");
			} else {
				fileName = cu.getFileName("W");
			}

			String RcvStorePath = new StringBuffer(cu.getMimePath()).append(fileName).toString();
			// Mime파일형태로 전송된 데이터를 받음
			int DocLength = getDocumentContent(in, RcvStorePath);
			// Zero body bytes becomes CMsgException code 111 even though the HTTP exchange itself
			// succeeded.
			if (DocLength == 0) {
				throw new CMsgException("연결은 정상적으로 종료됐지만 응답이 없습니다", 111,	"");
			}

			LOG.info(new StringBuffer("Mime파싱전====== [").append(cu.getFormalTime())
					.append("]").toString());

			CParseMime pm = new CParseMime(schemaCODE, RcvStorePath, fileName, cu.getSoapPath(fileName),inputEncoding);
			mimes = pm.parseFile();
			HashMap logData = new HashMap();
			CParseSoap ps = new CParseSoap(schemaCODE, ReqUnikey);
			ps.parse(logData, cu.getNormalString(((CDAttInfo) mimes.get(0)).SavedPath));

			String action = (String) logData.get("PREACTION");

			// Same rule as elsewhere: the text after the first colon, cut to 6 characters only
			// when a colon exists.
			String rcvDocCode = action.substring(action.indexOf(":") + 1);

			if (action.indexOf(":")>=0 && rcvDocCode.length()>6){
				rcvDocCode = rcvDocCode.substring(0,6);
			}

            // A differing reply code renames every stored file before the copies below, so those
            // copies read the renamed paths.
            if (rcvDocCode.equals(ReqUnikey.substring(0, 6)) || rcvDocCode.equals("MessageError") || rcvDocCode.equals("Acknowledgment")){
            }else{
            	changeUnikey(rcvDocCode, mimes);
            }
			
			String xmlTmpPath = new StringBuffer(CONFIG.getRcvRoot()).append("before/").append(fileName).append(".xml").toString();
			String appendTmpPath = new StringBuffer(CONFIG.getRcvRoot()).append("append/").append(fileName).toString();
			// 수신 XML과 첨부파일을 수신 디렉터리로 복사
			if (mimes.size() >= 2) {
				int start = 1;
				String contentType = ((CDAttInfo) mimes.get(1)).ContentType;
				if (contentType.equals("text/xml")) {
					cu.fileCopy(((CDAttInfo) mimes.get(1)).SavedPath, xmlTmpPath);
					start = 2;
				}
				for (int i = start; i < mimes.size(); i++) {
					cu.fileCopy(((CDAttInfo) mimes.get(i)).SavedPath, new StringBuffer(appendTmpPath).append(".").append(i - 1).toString());
				}
			}

			LOG.info(new StringBuffer("Mime파싱후====== [").append(cu.getFormalTime())
					.append("]").toString());

			// These two reply codes skip the signature check; all others run SSecuPro.checkSecu
			// over the full part list.
			if (rcvDocCode.equals("CRNTLI") || rcvDocCode.equals("UNICON")) {// 서명검사
																		// 스킵함.
				LOG.debug("서명검사 Pass");
			} else {
				LOG.debug(new StringBuffer("서명검사전====== [").append(cu.getFormalTime()).append("]").toString());
				SSecuPro ssp = new SSecuPro();
				secuafter = ssp.checkSecu(mimes, true);
				LOG.debug(new StringBuffer("서명검사후====== [").append(cu.getFormalTime()).append("]").toString());
			}
			LOG.info(new StringBuffer("Map생성전====== [").append(cu.getFormalTime()).append("]").toString());
			int secusize = mimes.size();
			// The map is built from each part's SavedPath, not from checkSecu's return value, so
			// renamed paths are used.
			secuafter = new String[secusize];
			for (int i = 0; i < secusize; i++) {
				secuafter[i] = ((CDAttInfo) mimes.get(i)).SavedPath;
			}

			mimeList.put("0/KEY", fileName);
			mimeList.put("1/SOAP", cu.getNormalString(secuafter[0]));

			// When part 1 is not XML, isDouble makes attachment keys i+2 instead of i+1, so the
			// first attachment is always "3/...".
			boolean isDouble = false;
			for (int i = 1; i < mimes.size(); i++) {
				LOG.debug(new StringBuffer("mime path[").append(
						((CDAttInfo) mimes.get(i)).SavedPath).append("]")
						.toString());
				LOG.debug(new StringBuffer("mime FileName[").append(
						((CDAttInfo) mimes.get(i)).FileName).append("]")
						.toString());

				String key = "";
				if (i == 1) {
					if (((CDAttInfo) mimes.get(1)).ContentType
							.equals("text/xml")) {
						mimeList.put("2/XML", cu.getNormalString(secuafter[1]));
					} else {
						key = new StringBuffer(String.valueOf(i + 2)).append(
								"/").append(
								((CDAttInfo) mimes.get(i)).FileName).toString();
						LOG.debug(new StringBuffer("KEY[").append(key).append(
								"]value[").append(secuafter[i]).append("]")
								.toString());
						mimeList.put(key, secuafter[i]);
						isDouble = true;
					}
				} else {
					if (isDouble) {
						key = new StringBuffer(String.valueOf(i + 2)).append(
								"/").append(
								((CDAttInfo) mimes.get(i)).FileName).toString();
					} else {
						key = new StringBuffer(String.valueOf(i + 1))
								.append("/").append(
										((CDAttInfo) mimes.get(i)).FileName)
								.toString();
					}
					LOG.debug(new StringBuffer("KEY[").append(key).append(
							"]value[").append(secuafter[i]).append("]")
							.toString());
					mimeList.put(key, secuafter[i]);
				}
			}
			LOG.info(new StringBuffer("Map생성후====== [").append(cu.getFormalTime())
					.append("]").toString());
			// 맵 entrIterator 생성
			Set entries = mimeList.entrySet();

			// entrIterator 얻기
			Iterator itr = entries.iterator();

			// entrIterator로 주르륵 이동
			while (itr.hasNext()) {
				Map.Entry entry = (Map.Entry) itr.next();
			}
			LOG.info(new StringBuffer("Map생성....====== [")
					.append(cu.getFormalTime()).append("]").toString());
			LOG.info(new StringBuffer("[CSndMsgPro] func:sndProcess() : 테이블에 저장[")
					.append(cu.getXmlDate()).append("]").toString());
			// Writes the log row, and an error row for MessageError; a storage result without
			// "success" throws.
			toLogProcess("WI", logData);

		} catch (Exception e) {
			LOG.error(e, "");
			throw e;
		} finally {
		}
		return mimeList;
	}

	/**
	 * public void changeUnikey(String rcvDocCode, Vector mimes)
	 *
	 * @param rcvDocCode
	 * @param mimes
	 */
	public void changeUnikey(String rcvDocCode, Vector mimes) {
		// Requires at least two parts (it reads mimes.get(1)) and a fileName of at least 19
		// characters. The new name is the reply code plus the last 19 characters of the old one;
		// for example, "ABCDEF" + tail becomes "XYZ123" + the same tail.
		rcvDocCode.toUpperCase();
		String prevName = fileName;
		LOG.info(new StringBuffer("이전문서코드 : ").append(prevName).toString());
		fileName = new StringBuffer(rcvDocCode).append(fileName.substring(
				fileName.length() - 19)).toString();
		LOG.info(new StringBuffer("이후문서코드 : ").append(fileName).toString());
		
		// New paths are gathered by part index and then written into every part, so a slot left
		// unfilled becomes a null SavedPath.
		String[] newPaths = new String[mimes.size()];
		// The whole stored MIME file and the SOAP file (".s") are moved first; newPaths[0] always
		// points at the SOAP file.
		cu.fileMove(new StringBuffer(cu.getMimePath(prevName)).append(prevName)
				.toString(), new StringBuffer(cu.getMimePath(fileName)).append(
				fileName).toString());
		cu.fileMove(new StringBuffer(cu.getSoapPath(prevName)).append(prevName)
				.append(".s").toString(), new StringBuffer(cu.getSoapPath(
				fileName)).append(fileName).append(".s").toString());
		newPaths[0] = new StringBuffer(cu.getSoapPath(fileName)).append(
				fileName).append(".s").toString();
		String contentType = ((CDAttInfo) mimes.get(1)).ContentType;
		int start = 1;
		// An XML part 1 is stored as ".0" and fills newPaths[1]; attachment numbering then starts
		// at 1 instead of 0.
		if (contentType.equals("text/xml")) {
			start = 2;
			cu.fileMove(
					new StringBuffer(cu.getXmlPath(prevName)).append(prevName)
							.append(".0").toString(),
					new StringBuffer(cu.getXmlPath(fileName)).append(fileName)
							.append(".0").toString());
			newPaths[1] = new StringBuffer(cu.getXmlPath(fileName)).append(
					fileName).append(".0").toString();
		}
		// Moves attachment files in order and stops at the first one missing on disk. For example,
		// [soap, xml, a, b] moves .1 and .2 into slots 2 and 3, and [soap, a, b] moves .0 and .1
		// into slots 1 and 2.
		for (int i = start - 1; i < (mimes.size() - 1); i++) {
			if (!(new File(new StringBuffer(cu.getAppendPath(prevName)).append(
					prevName).append(".").append(i).toString()).exists())) {
				break;
			}
			newPaths[i + 1] = new StringBuffer(cu.getAppendPath(fileName))
					.append(fileName).append(".").append(i).toString();
			cu.fileMove(new StringBuffer(cu.getAppendPath(prevName)).append(
					prevName).append(".").append(i).toString(),
					new StringBuffer(cu.getAppendPath(fileName)).append(
							fileName).append(".").append(i).toString());
		}
		for (int i = 0; i < mimes.size(); i++) {
			((CDAttInfo) mimes.get(i)).SavedPath = newPaths[i];
		}
	}

	/**
	 * Stores the reply as a self-describing MIME file: a "Content-Type: <contentType>" line, a
	 * blank line, then the raw body. CParseMime reads this file, and doSend later recovers the
	 * boundary from that first line. It returns only the body byte count.
	 */
	public int getDocumentContent(InputStream in, String RcvStorePath)
			throws IOException {
		BufferedWriter out2 = null;
		FileOutputStream out = null; // You have to get File Path (Caution: MIME
										// Header)
		int ret = 0;
		int alength = 0;
		try {
			LOG.debug(new StringBuffer("저장경로 ===> ").append(RcvStorePath)
					.toString());
			// An existing file at this path is overwritten. The header is encoded with the
			// platform default charset, while the body bytes are copied untouched.
			out = new FileOutputStream(RcvStorePath);
			out.write(new StringBuffer("Content-Type: ").append(contentType)
					.append(CConfigInfo.CRLF).append(CConfigInfo.CRLF)
					.toString().getBytes());
			byte[] buf = new byte[1024];
			// Copies in 1024-byte chunks until the stream ends, counting bytes; a read error
			// closes the file and propagates, so no length is returned for a partial reply.
			while ((ret = in.read(buf, 0, 1024)) != -1) {
				out.write(buf, 0, ret);
				alength = alength + ret;
			}
			out2 = new BufferedWriter(new OutputStreamWriter(out,inputEncoding));
		} catch (Exception e) {
			// 응답을 끝까지 받지 못하면 잘린 응답을 넘기지 않고 오류로 알린다.
			if (out != null)
				out.close();
			throw e;
		} finally {
		}
		if (out != null) {
			out.flush();
			out.close();
		}
		if (out2 != null)
			out2.close();
		
		if (alength == 0) {
			try {
				File tmpFile = new File(RcvStorePath);
				tmpFile = null;
			} catch (Exception e) {
			}
		}
		return alength;
	}

	/**
	 * public Map sndDocProcess(String[] sendFilePath, int degree) throws Exception
	 *
	 * @param sendFilePath
	 * @param degree
	 * @return Map
	 * @throws Exception
	 */
	public Map sndDocProcess(String[] sendFilePath, int degree) throws Exception {
		Vector mimes = new Vector();
		String secuafter[] = null;

		// sendFilePath[0] is read as text both to detect its charset and to decide whether it is a
		// business XML document; the array must hold at least one path.
		String xmlStr = cu.getNormalString(sendFilePath[0]);
        int xmlTagIdx = xmlStr.indexOf("<?xml");
        int encodingIdx = xmlStr.indexOf("encoding",xmlTagIdx);
        if (encodingIdx>=0){
            String tmpEncoding = xmlStr.substring(encodingIdx+("encoding".length())+2);
            tmpEncoding = tmpEncoding.replaceAll("'", ""); 
            getMemberEncodingType(tmpEncoding,"inputEncoding(by xml encoding)");
        }

		LOG.debug(new StringBuffer("[CSndMsgPro] 전송할 XML문서의 크기 : ").append(
				xmlStr.length()).toString());

		boolean isXML = true;

		// sendFilePath[0] : XML문서.
		// sendFilePath[...] : 첨부파일들
		TreeMap reqMap = new TreeMap();
		reqMap.put("0/KEY", ReqUnikey);
		
		HashMap docInfor = new HashMap();
		HashMap xmlHead = new HashMap();

		// Built before the branch, because the XML branch also hands it the XML path through
		// setTmpXmlPath.
		CMakeMime mm = new CMakeMime(schemaCODE, ReqUnikey, serviceKey,inputEncoding);
		// Text without a Header.Details element is sent as plain files. Every path, including the
		// first, becomes an attachment keyed i+3 by the name after the last "/"; for example,
		// ["/d/a.txt", "/d/b.txt"] gives "3/a.txt" and "4/b.txt". The header values then come from
		// configuration.
		if(xmlStr.indexOf("Header.Details")==-1)
		{
			LOG.debug("[CSndMsgPro] : 송신문서가 xml 문서가 아님, 협회문서일듯 ~~");
			for (int i = 0; i < sendFilePath.length; i++) 
				reqMap.put(new StringBuffer(String.valueOf(i + 3)).append("/").append(sendFilePath[i].substring(sendFilePath[i].lastIndexOf("/")+1)).toString(),sendFilePath[i]);

			xmlHead.put("송신자ID",CONFIG.getUserID());
			xmlHead.put("수신자ID",CONFIG.getServerID());
			xmlHead.put("문서기능", "9");
			xmlHead.put("문서코드", schemaCODE);
			
			// The document name depends on schemaCODE; any code not listed gets the generic name.
			if(schemaCODE.equals("CRSC01"))xmlHead.put("문서명", "공통파일");
			else if(schemaCODE.equals("CRSC02"))xmlHead.put("문서명", "실적파일");
			else if(schemaCODE.equals("CRSC03"))xmlHead.put("문서명", "경영상태파일");
			else if(schemaCODE.equals("CRSC04"))xmlHead.put("문서명", "행정처분파일");
			else if(schemaCODE.equals("CRSC06"))xmlHead.put("문서명", "시설공사기술인정보");
			else xmlHead.put("문서명", "기타파일");
			
			// The management number is user ID, date-time and a random value, each followed by a
			// dot; the same value later serves as both conversation and message ID.
			xmlHead.put("문서관리번호",CONFIG.getUserID()+"."+ cu.getDateTime()+"."+cu.getRandom()+".");
			xmlHead.put("참조번호", "");
		}
		else
		{
			// xml 문서 MIME 추가
			reqMap.put("2/XML", xmlStr);
			
			// In the XML case the first path is the document itself, so attachments start at index
			// 1 and are keyed i+2, which again makes the first attachment "3/...".
			for (int i = 1; i < sendFilePath.length; i++) 
				reqMap.put(new StringBuffer(String.valueOf(i + 2)).append("/").append(sendFilePath[i].substring(sendFilePath[i].lastIndexOf("/")+1)).toString(),sendFilePath[i]);

			// XML헤더 정보 파싱
			try	{
				// The SAX handler fills xmlHead in place from the header elements; the file is
				// parsed with the detected charset, and external general and parameter entities
				// are not resolved.
				XMLReader xr = XMLReaderFactory.createXMLReader("org.apache.xerces.parsers.SAXParser");
				// 외부 엔티티는 해석하지 않음
				xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
				xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				saxXMLHeaderHandler xsh = new saxXMLHeaderHandler(this, xmlHead);
				xr.setContentHandler(xsh);
				
				InputSource fisContent2 = new InputSource(new FileInputStream(sendFilePath[0]));
				fisContent2.setEncoding(inputEncoding);
				xr.parse(fisContent2);
			}
			catch(Exception e){
				LOG.error(new StringBuffer("[CSndMsgPro]")
				.append("func:parse().")
				.append("saxParse Fail ")
				.append("**")
				.append(e.getMessage().trim()).toString());
				// Any parse failure, including an unreadable file, becomes one generic exception,
				// so the send stops before any MIME is built.
				throw new Exception("XML SAX 핸들러 처리실패[XML Header.details]");
			}
			
			mm.setTmpXmlPath(sendFilePath[0]);
		}

		String boundary = CMakeRandomNum.getBoundary();

		// Copies xmlHead into ebXML fields, resolves business keys and the binding key, and builds
		// ACTION; false means a key was missing or the WSDL lookup failed.
		if (!confDocInfor(docInfor,xmlHead)) {
			throw new Exception("송신문서 정보(비지니스키, 헤더) 설정에 실패했습니다.");
		}

		docInfor.put("BOUNDARY",boundary);
		docInfor.put("차수",String.valueOf(degree));
		
		// The builder must return exactly two strings: the MIME text, and the endpoint chosen for
		// the document.
		String[] resultStr = mm.sndMakeMime(docInfor, reqMap);

		if (resultStr != null && resultStr.length ==2) {
			
		} else {
			
			throw new Exception("MIME파일생성중 오류가 생겼습니다...1");
		}
		
		String resultMime = resultStr[0];
		String endPoint = resultStr[1];
		// As in sndProcess, the XML declaration must follow the MIME headers, past index 1.
		if (resultMime != null && resultMime.indexOf("<?xml")>1) {	
		} else {
			throw new Exception("MIME파일생성중 오류가 생겼습니다...2");
		}
		
		// Only an endpoint containing "http" is accepted; otherwise nothing is sent.
		if(endPoint != null && endPoint.indexOf("http")>=0){
		} else {
			throw new Exception("endPoint 생성중 오류가 생겼습니다.");
		}

		LOG.info(new StringBuffer("[CSndMsgPro] func:sndProcess() : 테이블에 저장[")
				.append(cu.getXmlDate()).append("]").toString());
		// Parses the static soapStr and caches its header fields for the "DI" log write below; no
		// row is written here.
		toLogProcess("I", soapStr);

		LOG.info(new StringBuffer("[CSndMsgPro] func:sndProcess() : connection전====== [")
				.append(cu.getFormalTime()).append("]").toString());
		
		// The "R" marker names the reply file; a 25-character request key contributes its
		// 6-character code.
		if (ReqUnikey.length() == 25) {
			fileName = cu.getFileName(ReqUnikey.substring(0, 6), "R");
		} else {
			fileName = cu.getFileName("R");
		}

		String RcvStorePath = new StringBuffer(cu.getMimePath()).append(fileName).toString();
		LOG.info(new StringBuffer("요청전====== [").append(cu.getFormalTime())
				.append("]").toString());

		// Exceptions from the send, the storage step and MIME parsing occur outside the try below,
		// so they propagate to the caller without an error reply being sent.
		InputStream in = httpSend(endPoint,resultMime, boundary);

		// Mime파일형태로 전송된 데이터를 받음(파일생성)
		int DocLength = getDocumentContent(in, RcvStorePath);
		LOG.info(new StringBuffer("요청후====== [").append(cu.getFormalTime()).append("]").toString());

		if (DocLength == 0) {
			throw new CMsgException("연결은 정상적으로 종료됐지만 응답이 없습니다", 111,	"");
		}

		LOG.info(new StringBuffer("Mime파싱전====== [").append(cu.getFormalTime())
				.append("]").toString());
		CParseMime pm = new CParseMime(schemaCODE, RcvStorePath, fileName,cu.getSoapPath(fileName),inputEncoding);
		mimes = pm.parseFile();
		
		HashMap logData = new HashMap();
		// The boundary is kept in logData so that an error reply built in the catch blocks can
		// reuse it.
		logData.put("BOUNDARY",boundary);		
		try{

			// SOAP를 파고들어가면서 파싱한다.
			CParseSoap ps = new CParseSoap(schemaCODE, ReqUnikey);
			ps.parse(logData, cu.getNormalString(((CDAttInfo) mimes.get(0)).SavedPath));

			String action = (String) logData.get("PREACTION");

			// Text after the first colon, cut to 6 characters when a colon is present; without one
			// the whole action is kept.
			String rcvDocCode = action.substring(action.indexOf(":") + 1);

			if (action.indexOf(":")>=0 && rcvDocCode.length()>6){
				rcvDocCode = rcvDocCode.substring(0,6);
			}
			
			// A reply code that differs from the request's renames the stored files and part paths
			// before they are copied below.
			if (rcvDocCode.equals(ReqUnikey.substring(0, 6)) || rcvDocCode.equals("MessageError") || rcvDocCode.equals("Acknowledgment")){
			} else {
				changeUnikey(rcvDocCode, mimes);
			}

			String xmlTmpPath = new StringBuffer(CONFIG.getRcvRoot()).append(	"before/").append(fileName).append(".xml").toString();
			String appendTmpPath = new StringBuffer(CONFIG.getRcvRoot()).append("append/").append(fileName).toString();
			// 수신 XML과 첨부파일을 수신 디렉터리로 복사
			if (mimes.size() >= 2) {
				int start = 1;
				String contentType = ((CDAttInfo) mimes.get(1)).ContentType;
				if (contentType.equals("text/xml")) {
					cu.fileCopy(((CDAttInfo) mimes.get(1)).SavedPath, xmlTmpPath);
					start = 2;
				}
				for (int i = start; i < mimes.size(); i++) {
					cu.fileCopy(((CDAttInfo) mimes.get(i)).SavedPath, new StringBuffer(appendTmpPath).append(".").append(i - 1).toString());
				}
			}
			// Here the signature check runs through CRcvMsgPro with the parts placed in logData,
			// and no reply code is exempt.
			CRcvMsgPro rmp = new CRcvMsgPro(schemaCODE, ReqUnikey);
			logData.put("MIMES",mimes);

			rmp.checkSecu(logData);

			LOG.debug(new StringBuffer("서명검사후====== [").append(
					cu.getFormalTime()).append("]").toString());
	
			int secusize = mimes.size();
			secuafter = new String[secusize];
			for (int i = 0; i < secusize; i++) {
				// The map reads SavedPath after any rename, so its paths match the files on disk.
				secuafter[i] = ((CDAttInfo) mimes.get(i)).SavedPath;
			}

			mimeList.put("0/KEY", fileName);
			mimeList.put("1/SOAP", cu.getNormalString(secuafter[0]));

			// Attachment keys start at 3 whether part 1 is XML or an attachment, as in sndProcess.
			boolean isDouble = false;
			for (int i = 1; i < mimes.size(); i++) {
				LOG.debug(new StringBuffer("mime path[").append(
						((CDAttInfo) mimes.get(i)).SavedPath).append("]")
						.toString());
				LOG.debug(new StringBuffer("mime FileName[").append(
						((CDAttInfo) mimes.get(i)).FileName).append("]")
						.toString());

				String key = "";
				if (i == 1) {
					if (((CDAttInfo) mimes.get(1)).ContentType
							.equals("text/xml")) {
						mimeList.put("2/XML", cu.getNormalString(secuafter[1]));
					} else {
						key = new StringBuffer(String.valueOf(i + 2)).append(
								"/").append(
								((CDAttInfo) mimes.get(i)).FileName).toString();
						LOG.debug(new StringBuffer("KEY[").append(key).append(
								"]value[").append(secuafter[i]).append("]")
								.toString());
						mimeList.put(key, secuafter[i]);
						isDouble = true;
					}
				} else {
					if (isDouble) {
						key = new StringBuffer(String.valueOf(i + 2)).append(
								"/").append(
								((CDAttInfo) mimes.get(i)).FileName).toString();
					} else {
						key = new StringBuffer(String.valueOf(i + 1))
								.append("/").append(
										((CDAttInfo) mimes.get(i)).FileName)
								.toString();
					}
					LOG.debug(new StringBuffer("KEY[").append(key).append(
							"]value[").append(secuafter[i]).append("]")
							.toString());
					mimeList.put(key, secuafter[i]);
				}
			}

			// 맵 entrIterator 생성
			Set entries = mimeList.entrySet();

			// entrIterator 얻기
			Iterator itr = entries.iterator();

			// entrIterator로 주르륵 이동
			while (itr.hasNext()) {
				Map.Entry entry = (Map.Entry) itr.next();
			}
			LOG.info(new StringBuffer("Map생성....====== [").append(
					cu.getFormalTime()).append("]").toString());
			// "DI" writes the log row from the fields cached by the earlier "I" call, so that call
			// must have run on this instance.
			toLogProcess("DI", logData);
		}catch(CMsgException me){
			// With fewer than two parts there is nothing to answer, so the error is rethrown with
			// only its message.
			if(mimes.size() < 2){
				LOG.error(me, "[CSndMsgPro] sndDocProcess() ");
				throw new Exception(me.getMessage());
			}
			
			// 수신한 문서에 대해 MessageError 문서를 응답함.
			logData.put("에러코드", Integer.toString(me.getSeq()));
			logData.put("ERRDESCRIPTION", me.getMessage());
			logData.put("에러위치", me.getLocation());
			logData.put("제공문서bk", logData.get("제공문서"));

			//응답문서의 코드.
			String action = (String) logData.get("PREACTION");
			String rcvDocCode = action.substring(action.indexOf(":") + 1);
			if (action.indexOf(":")>=0 && rcvDocCode.length()>6){
				rcvDocCode = rcvDocCode.substring(0,6);
			}
			
			// The error reply gets a new "S" key built from the reply's document code, and
			// fileName switches to it, so the "E" log row uses that key.
			String unikey = cu.getFileName(rcvDocCode, "S");
			logData.put("제공문서",unikey);
			fileName=unikey;
			
			String result = "";
			try{
				CRcvMsgPro rmp = new CRcvMsgPro(schemaCODE, ReqUnikey);
				// If building the reply fails, the failure is only logged and result stays empty,
				// yet the empty string is still posted below.
				result = rmp.responseMsg(20000, logData, 0);
			}catch(Exception e){
				LOG.error(new StringBuffer("[CSndMsgPro] sndDocProcess() Exception")
				.append(e.getMessage()).toString());
			}

			//만들어진 응답문서를 서버로 다시 전송함.
			//다시 응답을 받을 필요는 없음.
			httpSend("http://exms.g2b.go.kr:8082/servlet/SRcvDoc",result, boundary);
			
			//Map에 결과를 던져줌.
			mimeList.clear();
			// The map is cleared and holds only the new key and the reply message, with no XML or
			// attachment entries.
			mimeList.put("0/KEY", unikey);
			mimeList.put("1/SOAP", logData.get("resMsg"));

			//저장
			//CMsgException에 대한 처리는 Update임.
			toLogProcess("E", (String)logData.get("resMsg"));
		}catch(Exception e){
			// Any other failure is answered the same way as a CMsgException, but with fixed code
			// 114 and a generic description.
			if(mimes.size() < 2){
				LOG.error(e, "[CSndMsgPro] sndDocProcess() ");
				throw new Exception(e.getMessage());
			}
			//CMsgException이 아닌 경우의 처리는 '알수없는 오류' 로 처리.
			logData.put("에러코드", Integer.toString(114));
			logData.put("ERRDESCRIPTION", "알수 없는 오류입니다");
			logData.put("에러위치", "");
			logData.put("제공문서bk", logData.get("제공문서"));

			//응답문서의 코드.
			String action = (String) logData.get("PREACTION");
			String rcvDocCode = action.substring(action.indexOf(":") + 1);
			if (action.indexOf(":")>=0 && rcvDocCode.length()>6){
				rcvDocCode = rcvDocCode.substring(0,6);
			}
			
			// As in the CMsgException branch, a new "S" key from the reply's code replaces
			// fileName before the "E" log row.
			String unikey = cu.getFileName(rcvDocCode, "S");
			logData.put("제공문서",unikey);
			fileName=unikey;
			
			String result = "";
			try{
				CRcvMsgPro rmp = new CRcvMsgPro(schemaCODE, ReqUnikey);
				result = rmp.responseMsg(20000, logData, 0);
			}catch(Exception e2){
				LOG.error(new StringBuffer("[CSndMsgPro] sndDocProcess() Exception")
				.append(e2.getMessage()).toString());
			}

			//만들어진 응답문서를 서버로 다시 전송함.
			//다시 응답을 받을 필요는 없음.
			httpSend("http://exms.g2b.go.kr:8082/servlet/SRcvDoc",result, boundary);
			
			//Map에 결과를 던져줌.
			mimeList.clear();
			// The previous result map is discarded, and the caller receives only the key and the
			// error reply message.
			mimeList.put("0/KEY", unikey);
			mimeList.put("1/SOAP", logData.get("resMsg"));

			//저장
			//CMsgException에 대한 처리는 Update임.
			toLogProcess("E", (String)logData.get("resMsg"));
		}
		return mimeList;
	}

	/**
	 * Method getMemberEncodingType.
	 * @return String
	 */
	public String getMemberEncodingType(String tmpEncoding, String gubun) {
		// Matching is by substring, and UTF-8 is tested first. Only the exact uppercase or
		// lowercase spellings match, so "Utf-8" or "ISO-8859-1" both fall back to EUC-KR. The
		// result is stored in inputEncoding as well as returned.
		if (tmpEncoding.indexOf("UTF-8")>=0 ){
			inputEncoding = "UTF-8";	
		}else if (tmpEncoding.indexOf("utf-8")>=0){
			inputEncoding = "UTF-8";
		}else if (tmpEncoding.indexOf("EUC-KR")>=0){
			inputEncoding = "EUC-KR";
		}else if (tmpEncoding.indexOf("euc-kr")>=0){
			inputEncoding = "EUC-KR";
		}else {
			inputEncoding = "EUC-KR";
		}
		return inputEncoding;
	}

	/**
	 * private boolean confDocInfor(HashMap docInfor, HashMap xmlHead)
	 *
	 * @param docInfor
	 * @param xmlHead
	 * @return
	 * @throws Exception
	 */
	private boolean confDocInfor(HashMap docInfor, HashMap xmlHead)	throws Exception {

		try {
			// The document management number serves as both conversation ID and message ID.
			docInfor.put("송신자ID",(String) xmlHead.get("송신자ID"));
			docInfor.put("수신자ID",(String) xmlHead.get("수신자ID"));
			docInfor.put("CONVERSATION_ID",(String) xmlHead.get("문서관리번호"));
			docInfor.put("MESSAGE_ID",(String) xmlHead.get("문서관리번호"));
			docInfor.put("REF_MESSAGE_ID",(String) xmlHead.get("참조번호"));
			docInfor.put("DESCRIPTION",(String) xmlHead.get("문서명"));
			docInfor.put("문서코드",(String) xmlHead.get("문서코드"));
			docInfor.put("CPA_ID","http://exms.g2b.go.kr/cpaid/con-procurement.xml");
			
			LOG.debug(new StringBuffer("송신자ID").append((String) docInfor.get("송신자ID")).toString());
			LOG.debug(new StringBuffer("수신자ID").append((String) docInfor.get("수신자ID")).toString());
			LOG.debug(new StringBuffer("CONVERSATION_ID").append((String) docInfor.get("CONVERSATION_ID")).toString());
			LOG.debug(new StringBuffer("MESSAGE_ID").append((String) docInfor.get("MESSAGE_ID")).toString());
			LOG.debug(new StringBuffer("REF_MESSAGE_ID").append((String) docInfor.get("REF_MESSAGE_ID")).toString());
			LOG.debug(new StringBuffer("DESCRIPTION").append((String) docInfor.get("DESCRIPTION")).toString());
			LOG.debug(new StringBuffer("문서코드").append((String) docInfor.get("문서코드")).toString());
			LOG.debug(new StringBuffer("CPA_ID").append((String) docInfor.get("CPA_ID")).toString());

			// 송신자/수신자 ID가 사용자 ID이면 사용자 비즈니스키, 아니면 서버 비즈니스키를 사용
			if(((String)docInfor.get("송신자ID")).equals(this.CONFIG.getUserID())){
				docInfor.put("요청자비지니스키", this.CONFIG.getBusinessKey());
				docInfor.put("송신자명", "");
			}else{
				docInfor.put("요청자비지니스키", this.CONFIG.getServerBusinessKey());
				docInfor.put("송신자명", "");
			}

			LOG.debug(new StringBuffer("요청자비지니스키 : ").append((String) docInfor.get("요청자비지니스키")).toString());
			
			if(((String)docInfor.get("수신자ID")).equals(this.CONFIG.getUserID())){
				docInfor.put("제공자비지니스키", this.CONFIG.getBusinessKey());
				docInfor.put("수신자명", "");
			}else{
				docInfor.put("제공자비지니스키", this.CONFIG.getServerBusinessKey());
				docInfor.put("수신자명", "");
			}

			LOG.debug(new StringBuffer("제공자비지니스키 : ").append((String) docInfor.get("제공자비지니스키")).toString());
			// An empty key on either side throws; the catch below turns this into a false return
			// rather than an exception.
			if(((String)docInfor.get("요청자비지니스키")).equals("")){
				throw new Exception("요청자비지니스키 찾을수 없습니다.");
			}else if (((String)docInfor.get("제공자비지니스키")).equals("")){
				throw new Exception("제공자비지니스키 찾을수 없습니다.");
			}
			LOG.debug("SBindKSearch before");
			// 바인딩키 : CMakeMime 이 SOAP 을 만드는 WSDL(서비스키, 없으면 문서코드)의 바인딩
			docInfor.put("바인딩키", new SWsdlToSoapMake().getWSDLDocument(serviceKey.length() > 0 ? serviceKey : schemaCODE).get(3));
			// ACTION is "function:code:binding", for example "9:CRSC01:<binding>"; the reply
			// parser's rule of taking the text after the first colon, cut to 6 characters,
			// recovers the code from this shape.
			docInfor.put("ACTION",  new StringBuffer((String)xmlHead.get("문서기능")).append(":").append((String) xmlHead.get("문서코드")).append(":").append((String) docInfor.get("바인딩키")).toString());
		
			docInfor.put("TIMESTAMP", cu.getSoapTime());

		} catch (Exception e) {

			// Any failure, including a missing header value that makes equals throw, is logged and
			// reported as false.
			LOG.error(e.getMessage().trim());
			return false;
		}
		return true;
	}

	/**
	 * Maps confDocInfor's field names onto ebXML header names, with a fresh timestamp.
	 */
	private HashMap getHeader(HashMap tmp) throws Exception {
		HashMap hm = new HashMap();
		hm.put("FromG2B", tmp.get("송신자ID"));
		hm.put("FromBusinesskey",tmp.get("요청자비지니스키"));
		hm.put("ToG2B", tmp.get("수신자ID"));
		hm.put("ToBusinesskey",tmp.get("제공자비지니스키"));
		hm.put("CPAId","http://exms.g2b.go.kr/cpaid/con-procurement.xml");
		hm.put("ConversationId", tmp.get("CONVERSATION_ID"));
		hm.put("MessageId", tmp.get("MESSAGE_ID"));
		hm.put("Timestamp", cu.getSoapTime());
		hm.put("RefToMessageId", "REF_MESSAGE_ID");

		return hm;
	}

	/**
	 * public InputStream httpSend(String endpoint, String sendString) throws
	 * Exception
	 *
	 * @param endpoint
	 * @param sendString
	 * @return InputStream
	 * @throws Exception
	 */
	public InputStream httpSend(String endpoint, String sendString)
			throws Exception {
		// Posts with a fixed boundary token in the Content-Type header, so the body must already
		// use that same boundary.
		HttpURLConnection u = null;
		int responseCode = 0;

		try {
			
			// 설정된 서버 호스트가 기본 호스트가 아니면 endpoint의 호스트를 설정된 IP로 교체
			String ServerHostName = CONFIG.getHost();
			if (ServerHostName.indexOf("exms.g2b.go.kr")<0){
				String ppsServerIp = "";
				int bIdx = ServerHostName.indexOf("http://");
				int eIdx = ServerHostName.indexOf(":8082");
				if (bIdx>=0&&eIdx>=0){
					ppsServerIp = ServerHostName.substring(bIdx+("http://").length(),eIdx);
					if (!ppsServerIp.equals("")&&ppsServerIp.indexOf(".")>=0){
						endpoint = endpoint.replace("exms.g2b.go.kr",ppsServerIp);
						LOG.info(new StringBuffer("Access Point : ").append(endpoint).toString());
					}
				}	
			}

			URL targetURL = new URL(endpoint);
			u = (HttpURLConnection) targetURL.openConnection();
			u
					.setRequestProperty(
							"Content-Type",
							"multipart/related; boundary=\"MIME_BoundarY\"; type=\"text/xml\"; start=\"g2bsoapheader@g2b.go.kr\"");
			u.setDoOutput(true);
			u.setDoInput(true);

			// For EUC-KR the string is encoded to bytes directly; any other charset goes through a
			// writer in that charset.
			if (inputEncoding.toLowerCase().equals("euc-kr")){
				OutputStream out = u.getOutputStream();
				out.write(sendString.getBytes(inputEncoding));
				out.flush();
				out.close();				
			}else{
				PrintWriter out = new PrintWriter(new OutputStreamWriter( u.getOutputStream(), inputEncoding));
				out.print(sendString);
				out.flush();
				out.close();
			}
			
			// 응답코드를 먼저 본다 : 오류 코드면 getInputStream 이 예외를 던져 재송신하지 못한다.
			InputStream in = null;

			responseCode = u.getResponseCode();
			contentType = u.getContentType();

			LOG.debug(new StringBuffer("contenttype[").append(u.getContentType())
					.append("]").toString());

			// On a non-200 reply CDocRetry sends again and supplies the stream, the retry count
			// and the content type, so later steps never read an error stream from this
			// connection.
			if (responseCode != 200) {
				CDocRetry dr = new CDocRetry();
				in = dr.retry(endpoint, sendString);
				retries = dr.getRetry();
				contentType = dr.getContentType();
			} else {
				// 정상 응답.....
				in = u.getInputStream();
			}

			return in;
		} catch (Exception e) {

			LOG.error(e, cu.getXmlDate());
			// Every failure, including a retry failure, is rethrown as a plain Exception whose
			// message starts with a fixed send-failure prefix.
			throw new Exception(new StringBuffer("문서송신 실패").append(e.getMessage())
					.toString());
		}
	}

	/**
	 * public InputStream httpSend(String endpoint, String sendString, String boundary) throws
	 * Exception
	 *
	 * @param endpoint
	 * @param sendString
	 * @param boundary
	 * @return InputStream
	 * @throws Exception
	 */
	public InputStream httpSend(String endpoint, String sendString,	String boundary) throws Exception {
		// Same as the two-argument form, but the header declares the caller's boundary, which must
		// match the one used to build the MIME text.
		HttpURLConnection u = null;
		int responseCode = 0;

		try {
			// 설정된 서버 호스트가 기본 호스트가 아니면 endpoint의 호스트를 설정된 IP로 교체
			String ServerHostName = CONFIG.getHost();
			if (ServerHostName.indexOf("exms.g2b.go.kr")<0){
				String ppsServerIp = "";
				int bIdx = ServerHostName.indexOf("http://");
				int eIdx = ServerHostName.indexOf(":8082");
				if (bIdx>=0&&eIdx>=0){
					ppsServerIp = ServerHostName.substring(bIdx+("http://").length(),eIdx);
					if (!ppsServerIp.equals("")&&ppsServerIp.indexOf(".")>=0){
						endpoint = endpoint.replace("exms.g2b.go.kr",ppsServerIp);
						LOG.info(new StringBuffer("Access Point : ").append(endpoint).toString());
					}
				}
			}
			LOG.debug(new StringBuffer("Access Point : ").append(endpoint).toString());

			URL targetURL = new URL(endpoint);

			u = (HttpURLConnection) targetURL.openConnection();

			u.setRequestProperty(
					"Content-Type",
					new StringBuffer(
							"multipart/related; boundary=\"").append(boundary)
							.append(
									"\"; type=\"text/xml\"; start=\"g2bsoapheader@g2b.go.kr\"")
							.toString());
			u.setDoOutput(true);
			u.setDoInput(true);

			// EUC-KR text is written as encoded bytes; other charsets go through an
			// OutputStreamWriter in that charset.
			if (inputEncoding.toLowerCase().equals("euc-kr")){
				OutputStream out = u.getOutputStream();
				out.write(sendString.getBytes(inputEncoding));
				out.flush();
				out.close();				
			}else{
				PrintWriter out = new PrintWriter(new OutputStreamWriter( u.getOutputStream(), inputEncoding));
				out.print(sendString);
				out.flush();
				out.close();
			}
			
			// 응답코드를 먼저 본다 : 오류 코드면 getInputStream 이 예외를 던져 재송신하지 못한다.
			InputStream in = null;

			responseCode = u.getResponseCode();
			contentType = u.getContentType();

			LOG.debug(new StringBuffer("contenttype[").append(u.getContentType())
					.append("]").toString());

			// Only status 200 reads the connection's own stream; any other status hands the send
			// to CDocRetry, which also replaces retries and contentType.
			if (responseCode != 200) {
				CDocRetry dr = new CDocRetry();
				in = dr.retry(endpoint, sendString);
				retries = dr.getRetry();
				contentType = dr.getContentType();
			} else {
				// 정상 응답.....
				in = u.getInputStream();
			}

			return in;
		} catch (Exception e) {
			LOG.error(e, cu.getXmlDate());
			throw new Exception(new StringBuffer("문서송신 실패").append(e.getMessage().trim())
					.toString());
		}
	}

	/**
	 * public void parseResponse(HashMap docInfor)
	 *
	 * @param docInfor
	 * @throws CMsgException
	 */
	public void parseResponse(HashMap docInfor) throws CMsgException {
		// Parses the SOAP part of docInfor's MIMES vector and records the outcome. An
		// acknowledgment sets status N, and a MessageError sets status V and then throws code 113.
		// Any other action leaves docInfor untouched.
		try {
			HashMap soapInfor = new HashMap();
			soapInfor.put("MIMES", (Vector) docInfor.get("MIMES"));
			CParseSoap sps = new CParseSoap(schemaCODE, ReqUnikey);
			sps.parse(soapInfor);

			String caPreAction = (String) soapInfor.get("PREACTION");

			if (caPreAction.equals("Acknowledgment")) {
				// SOAP에서 얻은 시각을 가공하여 docInfor에 저장한다.
				String ack_date = (String) soapInfor.get("ACKTIMESTAMP");
				// Keeps only the time between 'T' and 'Z'; for example, <date>T10:20:30Z gives
				// 10:20:30. A timestamp missing either letter throws and becomes code 113.
				ack_date.substring(0, ack_date.indexOf("T"));
				String ack_datea = ack_date.substring(ack_date.indexOf("T") + 1,
						ack_date.indexOf("Z"));
				docInfor.put("ACK_DATE", ack_datea);
				docInfor.put("STATUS", "N");
			} else if (caPreAction.equals("MessageError")) {
				// SOAP에서 얻은 시각을 가공하여 docInfor에 저장한다.
				String err_date = (String) soapInfor.get("TIMESTAMP");
				err_date.substring(0, err_date.indexOf("T"));
				String err_datea = err_date.substring(err_date.indexOf("T") + 1,
						err_date.indexOf("Z"));
				docInfor.put("ERRLIST_DATE", err_datea);
				docInfor.put("STATUS", "V");
				docInfor.put("에러상세내역",(String) soapInfor.get("ERRDESCRIPTION"));

				// MessageError를 받았다.
				throw new CMsgException((String) soapInfor.get("ERRDESCRIPTION"),113, (String) soapInfor.get("에러위치"));
			}
		} catch (CMsgException me) {
			throw me;
		} catch (Exception e) {
			// Any other failure, including a missing PREACTION, becomes CMsgException code 113
			// with location "SOAP".
			throw new CMsgException(new StringBuffer("시스템오류").append(e.getMessage()
					.trim()).toString(), 113, "SOAP");
		}
	}

	/**
	 * public void doSend(HashMap docInfor, String mimeString)
	 *
	 * @param docInfor
	 * @param mimeString
	 * @throws CMsgException
	 */
	public void doSend(HashMap docInfor, String mimeString) throws CMsgException {
		// Re-posts a stored MIME file and checks the reply. The endpoint comes from docInfor's
		// ACCESSPOINT entry, the reply is saved under a new "R" key, and docInfor collects the
		// times, the stored path, the retry count and the parsed parts.
		try {
			String endPoint = (String) docInfor.get("ACCESSPOINT");
			String RcvUnikey = cu.getFileName("R");
			String RcvStorePath = new StringBuffer(cu.getMimePath(RcvUnikey))
					.append(RcvUnikey).toString();
			docInfor.put("요청일시", cu.getDateTime());

			// 보관된 MIME 은 첫 줄에 자신의 Content-type(boundary)을 담고 있다 : 그 boundary 로 본문만 보낸다.
			int bIdx = mimeString.indexOf("boundary=\"") + "boundary=\"".length();
			// The stored text starts with its own Content-Type line. The boundary is the quoted
			// value after boundary=, and the body is everything after the first doubled CRLF,
			// which the +4 steps over. For example, boundary="B1" followed by a blank line sends
			// boundary B1 and the text after the blank line.
			InputStream in = httpSend(endPoint, mimeString.substring(mimeString.indexOf(CConfigInfo.CRLF + CConfigInfo.CRLF) + 4),
					mimeString.substring(bIdx, mimeString.indexOf("\"", bIdx)));

			int DocLength = getDocumentContent(in, RcvStorePath);

			docInfor.put("제공일시", cu.getDateTime());

			// An empty reply marks status T before throwing code 111, so the caller sees the
			// status on the map it passed in.
			if (DocLength == 0) {
				docInfor.put("STATUS", "T");
				throw new CMsgException("연결은 정상적으로 종료됐지만 응답이 없습니다", 111,"");
			}

			docInfor.put("제공일시", cu.getDateTime());
			docInfor.put("제공문서", RcvStorePath);
			docInfor.put("RETRIES", String.valueOf(retries));

			Vector mimes = new Vector();
			try {
				CParseMime PM = null;
				PM = new CParseMime(schemaCODE, RcvStorePath, RcvUnikey, cu
						.getSoapPath(RcvUnikey));
				mimes = PM.parseFile();
				docInfor.put("MIMES", mimes);
				parseResponse(docInfor);
			} catch (Exception e) {
				// An exception raised while parsing or checking the stored reply is rethrown as
				// CMsgException code 110 with the original message.
				throw new CMsgException(e.getMessage().trim(), 110, "");
			}

		} catch (CMsgException me) {
			throw me;
		} catch (Exception e) {
			throw new CMsgException(e.getMessage().trim(), 113, "");
		}
	}


	// for make log=========================================================================
	String senderID = "";
	/**
	 * Header values cached by the "I" log call and reused by a later "DI" call on the same
	 * instance; "WI" and "E" neither read nor change them.
	 */
	String receiverID = "";
	String timestamp = "";
	String docCode = "";
	String cpaId = "";
	String convId = "";
	String refMsgId = "";
	String desc = "";

	public synchronized void toLogProcess(String deli, String soapString)
			throws Exception {
		// Parses SOAP text into a map and logs it; synchronized, like the map form, so calls on
		// one instance do not interleave their use of messageID and the cached fields.
		HashMap logData = new HashMap();
		CParseSoap ps = new CParseSoap(schemaCODE, ReqUnikey);
		ps.parse(logData, soapString);
		toLogProcess(deli, logData);
	}

	public synchronized void toLogProcess(String deli, HashMap logData)	throws Exception {

		// deli selects the action. "WI" inserts a row from a reply map, plus an error row for
		// MessageError. "E" updates the row with mostly nulls and inserts an error row. "I" only
		// caches header fields. "DI" inserts or updates from the cached fields. Any other value
		// matches none of these and writes nothing.
		LOG.info("[CSndMsgPro] toLogProcess 진입 ========***");
		LOG.info(new StringBuffer("[CSndMsgPro] 서비스키 : ").append(serviceKey).toString());
		LOG.info(new StringBuffer("[CSndMsgPro] 바인딩키 : ").append(bindingKey).toString());

		CWebLogSave weblog = new CWebLogSave();
		CWebErrLogSave errlog = new CWebErrLogSave();

		Vector logSet = new Vector();
		Vector errSet = new Vector();

		String result = "";
		String result2 = "";

		try {
			String sendBusi = "";
			String recvBusi = "";
			
			sendBusi = CONFIG.getBusinessKey();
			recvBusi = CONFIG.getServerBusinessKey();

			// The order of checks matters: "I" and "DI" are excluded first, so the remaining
			// branch handles "WI", "E" and any unknown code.
			if (!deli.equals("I") && !deli.equals("DI")) {
				if (deli.equals("WI")){
					// messageID is kept in the field so that a later "E" call can update the same
					// row; timestamp and docCode here are locals and leave the cached fields
					// untouched.
					messageID = (String) logData.get("MESSAGE_ID");
					String timestamp = (String) logData.get("TIMESTAMP");
					String action = (String) logData.get("PREACTION");
					String docCode = action.substring(action.indexOf(":") + 1);
					if (docCode.length()>6){
						docCode = docCode.substring(0,6);
					}
					// Log values are identified only by their position in the vector, so adding or
					// reordering an element shifts every later column.
					logSet.addElement(serviceKey);
					logSet.addElement(bindingKey);
					logSet.addElement(messageID);
					logSet.addElement(sendBusi);
					logSet.addElement(recvBusi);
					logSet.addElement(logData.get("송신자ID"));
					logSet.addElement(logData.get("수신자ID"));
					// Timestamps come from fixed positions in the key: 6 to 20 for a 25-character
					// key, otherwise 1 to 15. For example, "S" followed by 14 digits yields those
					// 14 digits.
					if (ReqUnikey.length()==25) {
						logSet.addElement(cu.getFormalTime(ReqUnikey.substring(6, 20)));
					} else {
						logSet.addElement(cu.getFormalTime(ReqUnikey.substring(1, 15)));
					}

					if (fileName.length()==25) {
						logSet.addElement(cu.getFormalTime(fileName .substring(6, 20)));
					} else {
						logSet.addElement(cu.getFormalTime(fileName .substring(1, 15)));
					}

					logSet.addElement(ReqUnikey);
					logSet.addElement(fileName);

					if (action.equals("MessageError")) {
						logSet.addElement("E");
						logSet.addElement(logData.get("CPA_ID"));
						logSet.addElement(logData.get("CONVERSATION_ID"));
						logSet.addElement(logData.get("REF_MESSAGE_ID"));
						logSet.addElement(timestamp);
						logSet.addElement(logData.get("DESCRIPTION"));
						logSet.addElement(docCode);
						if (fileName.length()==25) {
							logSet.addElement(cu.getFormalTime(fileName.substring(6, 20)));
						} else {
							logSet.addElement(cu.getFormalTime(fileName.substring(1, 15)));
						}
						logSet.addElement(""); //제공문서명

						logSet.addElement(String.valueOf(retries));

						//수신비지니스키가 송신비지니스키와 같을 때에는 말단기관끼리 웹서비스가 탈 이유가 없음.
						String busiKey = CONFIG.getBusinessKey();
						// The insert is skipped when the client business key is non-empty and
						// appears in the lowercased service key.
						if (busiKey.length()>0 && !(serviceKey.toLowerCase().indexOf(busiKey)<0)){
						} else {
							result = weblog.insert(logSet);
							LOG.info(new StringBuffer("[CSndMsgPro]")
									.append("func:toLogProcess()")
									.append("** 웹서비스로그Insert -> ")
									.append(result)
									.toString());
							// The storage call reports by text; anything without "success" is
							// raised as an error and ends the logging.
							if (result.indexOf("success") < 0) {
								throw new Exception(result);
							}
						}


						String severity = (String) logData.get("SEVERITY");
						String errCode = (String) logData.get("에러코드");
						String errMsg = (String) logData.get("ERRDESCRIPTION");
						String errLoca = (String) logData.get("에러위치");

						errSet.addElement(ReqUnikey);
						// Only the first character of SEVERITY is stored; an absent or empty
						// severity throws.
						errSet.addElement(severity.substring(0, 1));
						errSet.addElement(errCode);
						errSet.addElement(serviceKey);
						errSet.addElement(bindingKey);
						errSet.addElement(messageID);
						if (fileName.length()==25) {
							errSet.addElement(cu.getFormalTime(fileName.substring(6, 20)));
						} else {
							errSet.addElement(cu.getFormalTime(fileName.substring(1, 15)));
						}
						errSet.addElement(errMsg);
						errSet.addElement(errLoca);

						result2 = errlog.insert(errSet);
						LOG.info(new StringBuffer("[CSndMsgPro]")
								.append("func:toLogProcess()")
								.append("** 웹서비스오류로그 -> ")
								.append(result2)
								.toString());
						
						if (result2.indexOf("success") < 0) {
							throw new Exception(result2);
						}
					} else {
						logSet.addElement("N");
						logSet.addElement(logData.get("CPA_ID"));
						logSet.addElement(logData.get("CONVERSATION_ID"));
						logSet.addElement(logData.get("REF_MESSAGE_ID"));
						logSet.addElement(timestamp);
						logSet.addElement(logData.get("DESCRIPTION"));
						logSet.addElement(docCode);
						if (fileName.length()==25) {
							logSet.addElement(cu.getFormalTime(fileName.substring(6, 20)));
						} else {
							logSet.addElement(cu.getFormalTime(fileName.substring(1, 15)));
						}
						logSet.addElement(""); // 제공문서명
						logSet.addElement(String.valueOf(retries));

						//수신비지니스키가 송신비지니스키와 같을 때에는 말단기관끼리 웹서비스가 탈 이유가 없음.
						String busiKey = CONFIG.getBusinessKey();
						if (busiKey.length()>0 && !(serviceKey.toLowerCase().indexOf(busiKey)<0)){
						} else {
							result = weblog.insert(logSet);
							LOG.info(new StringBuffer("[CSndMsgPro]")
									.append("func:toLogProcess()")
									.append("** 웹서비스로그Insert -> ")
									.append(result)
									.toString());
							
							if (result.indexOf("success") < 0) {
								throw new Exception(result);
							}
						}
					}
				} else if (deli.equals("E")) {
					// The update keeps the service key, binding key and message ID to find the
					// row, marks status E, and passes null for columns left unchanged.
					logSet.addElement(serviceKey);
					logSet.addElement(bindingKey);
					logSet.addElement(messageID);
					logSet.addElement(null);
					logSet.addElement(null);
					logSet.addElement(null);
					logSet.addElement(null);
					logSet.addElement(null);
					if (fileName.length()==25) {
						logSet.addElement(cu.getFormalTime(fileName.substring(6, 20)));
					} else {
						logSet.addElement(cu.getFormalTime(fileName.substring(1, 15)));
					}
					logSet.addElement(null);
					logSet.addElement(fileName);
					logSet.addElement("E");
					logSet.addElement(null);
					logSet.addElement(null);
					logSet.addElement(null);
					logSet.addElement(null);
					logSet.addElement(null);
					logSet.addElement(null);
					if (fileName.length()==25) {
						logSet.addElement(cu.getFormalTime(fileName.substring(6, 20)));
					} else {
						logSet.addElement(cu.getFormalTime(fileName.substring(1, 15)));
					}
					logSet.addElement(null);
					logSet.addElement(null);
					result = weblog.update(logSet);
					LOG.info(new StringBuffer("[CSndMsgPro]")
							.append("func:toLogProcess()")
							.append("** 웹서비스로그 -> ")
							.append(result)
							.toString());
					if (result.indexOf("success") < 0) {
						throw new Exception(result);
					}

					// The error row uses the request key and the current fileName timestamp, so in
					// sndDocProcess it carries the error reply's new key.
					String severity = (String) logData.get("SEVERITY");
					String errCode = (String) logData.get("에러코드");
					String errMsg = (String) logData.get("ERRDESCRIPTION");
					String errLoca = (String) logData.get("에러위치");

					errSet.addElement(ReqUnikey);
					errSet.addElement(severity.substring(0, 1));
					errSet.addElement(errCode);
					errSet.addElement(serviceKey);
					errSet.addElement(bindingKey);
					errSet.addElement(messageID);
					if (fileName.length()==25) {
						errSet.addElement(cu.getFormalTime(fileName.substring(6, 20)));
					} else {
						errSet.addElement(cu.getFormalTime(fileName.substring(1, 15)));
					}
					errSet.addElement(errMsg);
					errSet.addElement(errLoca);

					result2 = errlog.insert(errSet);
					LOG.info(new StringBuffer("[CSndMsgPro]")
						.append("func:toLogProcess()")
						.append("** 웹서비스오류로그 -> ")
						.append(result2)
						.toString());
					
					if (result2.indexOf("success") < 0) {
						throw new Exception(result2);
					}
				}
			} else if (deli.equals("I")) {
				// Only caches values; nothing is stored until "DI" runs. The document code is cut
				// to 6 characters, like the reply codes.
				messageID = (String) logData.get("MESSAGE_ID");
				timestamp = (String) logData.get("TIMESTAMP");
				String action = (String) logData.get("PREACTION");
				docCode = action.substring(action.indexOf(":") + 1);
				if (docCode.length()>6){
					docCode = docCode.substring(0,6);
				}
				senderID = (String) logData.get("송신자ID");
				receiverID = (String) logData.get("수신자ID");
				cpaId = (String) logData.get("CPA_ID");
				convId = (String) logData.get("CONVERSATION_ID");
				refMsgId = (String) logData.get("REF_MESSAGE_ID");
				desc = (String) logData.get("DESCRIPTION");
			} else {	// DI : "I"에서 보관한 값으로 로그 저장
				logSet.addElement(serviceKey);
				logSet.addElement(bindingKey);
				logSet.addElement(messageID);
				logSet.addElement(sendBusi);
				logSet.addElement(recvBusi);
				logSet.addElement(senderID);
				logSet.addElement(receiverID);
				// Turns an ISO timestamp such as yyyy-MM-ddThh:mm:ss into "yyyy-MM-dd hh:mm:ss" by
				// taking characters 0 to 10 and 11 to 19; a timestamp shorter than 19 characters
				// throws.
				logSet.addElement(new StringBuffer(timestamp.substring(0, 10)).append(" ").append(timestamp.substring(11, 19)).toString());
				if (fileName.length()==25) {
					logSet.addElement(cu.getFormalTime(fileName.substring(6, 20)));
				} else {
					logSet.addElement(cu.getFormalTime(fileName.substring(1, 15)));
				}
				logSet.addElement(ReqUnikey);
				logSet.addElement(fileName);

				String action = (String) logData.get("PREACTION");
				if (action.equals("MessageError")) {
					logSet.addElement("E");
					logSet.addElement(cpaId); //CPAID
					logSet.addElement(convId); // 대화ID
					logSet.addElement(refMsgId);
					logSet.addElement(timestamp); //송신일시
					logSet.addElement(desc); //문서명임.
					logSet.addElement(docCode); //제공문서코드
					if (fileName.length()==25) {
						logSet.addElement(cu.getFormalTime(fileName.substring(6, 20)));    //제공일시
					} else {
						logSet.addElement(cu.getFormalTime(fileName.substring(1, 15)));    //제공일시
					}
					logSet.addElement(""); //제공문서명

					// 기존 로그가 있으면 재시도 횟수를 누적하여 Update
					if (weblog.isLogSaved(serviceKey, bindingKey, messageID)) {
						CWSLogEntity wle = new CWSLogEntity();
						String stt = CXmlCommonUtils.getValues(weblog.getEntityDoc(), wle.getPath(11), weblog.getUpdateIndex());
						if (stt.equals("N")) {
							throw new Exception("해당 Message ID에 대하여 정상 송신된 기록이 존재합니다. 다른 Message ID로 송신해 주십시오.");
						}

						String ret = CXmlCommonUtils.getValues(weblog.getEntityDoc(), wle.getPath(20), weblog.getUpdateIndex());
						logSet.addElement(String.valueOf(Integer.parseInt(ret) + retries));
						result = weblog.update(logSet);
						LOG.info(new StringBuffer("[CSndMsgPro]")
									.append("func:toLogProcess()")
									.append("** 웹서비스로그Update -> ")
									.append(result)
									.toString());
						if (result.indexOf("success") < 0) {
							throw new Exception(result);
						}
					} else {
						logSet.addElement(String.valueOf(retries));
						result = weblog.insert(logSet);
						LOG.info(new StringBuffer("[CSndMsgPro]")
									.append("func:toLogProcess()")
									.append("** 웹서비스로그Insert -> ")
									.append(result)
									.toString());
						if (result.indexOf("success") < 0) {
							throw new Exception(result);
						}
					}

					String severity = (String) logData.get("SEVERITY");
					String errCode = (String) logData.get("에러코드");
					String errMsg = (String) logData.get("ERRDESCRIPTION");
					String errLoca = (String) logData.get("에러위치");

					errSet.addElement(ReqUnikey);
					errSet.addElement(severity.substring(0, 1));
					errSet.addElement(errCode);
					errSet.addElement(serviceKey);
					errSet.addElement(bindingKey);
					errSet.addElement(messageID);

					if (fileName.length()==25) {
						errSet.addElement(cu.getFormalTime(fileName.substring(6, 20)));
					} else  {
						errSet.addElement(cu.getFormalTime( fileName.substring(	1,15)));
					}
					errSet.addElement(errMsg);
					errSet.addElement(errLoca);

					result2 = errlog.insert(errSet);
					LOG.info(new StringBuffer("[CSndMsgPro]")
							.append("func:toLogProcess()")
							.append("** 웹서비스오류로그 -> ")
							.append(result2)
							.toString());
					
					if (result2.indexOf("success") < 0) {
						throw new Exception(result2);
					}
				} else {
					// The success path accumulates retries onto an existing row in the same way,
					// but without the status-N refusal.
					logSet.addElement("N");
					logSet.addElement(cpaId);
					logSet.addElement(convId);
					logSet.addElement(refMsgId);
					logSet.addElement(timestamp);
					logSet.addElement(desc);
					logSet.addElement(docCode);

					if (fileName.length()==25) {
						logSet.addElement(cu.getFormalTime(fileName.substring(6, 20)));
					} else {
						logSet.addElement(cu.getFormalTime(fileName.substring(1, 15)));
					}

					logSet.addElement("");

					// 기존 로그가 있으면 재시도 횟수를 누적하여 Update
					if (weblog.isLogSaved(serviceKey, bindingKey, messageID)) {
						CWSLogEntity wle = new CWSLogEntity();
						String ret = CXmlCommonUtils.getValues(weblog.getEntityDoc(), wle.getPath(20), weblog.getUpdateIndex());
						logSet.addElement(String.valueOf(Integer.parseInt(ret) + retries));
						result = weblog.update(logSet);
						LOG.info(new StringBuffer("[CSndMsgPro]")
								.append("func:toLogProcess()")
								.append("** 웹서비스로그Update -> ")
								.append(result)
								.toString());
						
						if (result.indexOf("success") < 0) {
							throw new Exception(result);
						}
					} else {
						logSet.addElement(String.valueOf(retries));
						result = weblog.insert(logSet);
						LOG.info(new StringBuffer("[CSndMsgPro]")
							.append("func:toLogProcess()")
							.append("** 웹서비스로그Insert -> ")
							.append(result)
							.toString());
						
						if (result.indexOf("success") < 0) {
							throw new Exception(result);
						}
					}
				}
			}
		} catch (Exception e) {
			LOG.error(e, "");
			// Every logging failure is wrapped with a fixed prefix, so callers cannot tell a
			// storage failure from a parsing error by exception type.
			throw new Exception(new StringBuffer("웹서비스 로그/오류로그 저장중 에러 발생 => ").append(e.getMessage()).toString());
		}
	}

	/**
	 * Static accessors: each read or write applies to the value shared by every instance, unlike
	 * the instance state above.
	 */
	public static String getSoapStr() {
		return soapStr;
	}

	public static void setSoapStr(String string) {
		soapStr = string;
	}

	public static String getEndPoint() {
		return endPoint;
	}

	public static void setEndPoint(String string) {
		endPoint = string;
	}

	public static void setBindingKey(String string) {
		bindingKey = string;
	}

	/**
	 * Unlike the constructors, this setter stores the key without lowercasing it.
	 */
	public static void setServiceKey(String string) {
		serviceKey = string;
	}


	/**
	 * SAX handler that copies the text of known header elements into a map supplied by its caller.
	 * The buffer is reset at each element start, so at each end it holds that element's own text,
	 * trimmed before storing. Elements are matched by local name wherever they appear; inHeader is
	 * set and cleared, but matching does not check it.
	 */
	static class saxXMLHeaderHandler extends DefaultHandler {	
		final CSndMsgPro owner;
		/**
		 * Caller-owned map that is filled in place; sndDocProcess reads it after parsing to build
		 * the ebXML fields.
		 */
		HashMap xmlHead;
		private boolean inHeader;
		private CharArrayWriter contents;
		private String inputEncoding;
		public saxXMLHeaderHandler(CSndMsgPro pro)
		{
			owner = pro;
			inHeader = false;
			xmlHead = null;
			contents = new CharArrayWriter();
		}
		public saxXMLHeaderHandler(CSndMsgPro pro, HashMap xmlHead)
		{
			owner = pro;
			inHeader = false;
			contents = new CharArrayWriter();
			this.xmlHead = xmlHead;   
		}
	
		public void startElement(String namespaceURI
			             , String localName // local name
			             			,  String qName    // qualified name
			             			,  Attributes attr) throws SAXException
			{
				contents.reset();
				if (localName.equals("Header.Details")) {
					inHeader = true;
				}
			}

			public void endElement(String namespaceURI, String localName, String qName) throws SAXException
			{
				if (localName.equals("Message.Sender.Identifier")){
					xmlHead.put("송신자ID",contents.toString().trim());
				}else if (localName.equals("Message.Receiver.Identifier")){
					xmlHead.put("수신자ID",contents.toString().trim());
				}else if (localName.equals("Message.Function.Code")){
					xmlHead.put("문서기능",contents.toString().trim());
				}else if (localName.equals("Message.Type.Identifier")){
					xmlHead.put("문서코드",contents.toString().trim());
				}else if (localName.equals("Message.Name")){
					xmlHead.put("문서명",contents.toString().trim());
				}else if (localName.equals("Document.ManagementNumber.Text")){
					xmlHead.put("문서관리번호",contents.toString().trim());
				}else if (localName.equals("Document.ReferenceNumber.Text")){
					xmlHead.put("참조번호",contents.toString().trim());
				}
								
				if (localName.equals("Header.Details")) {
					inHeader = false;
				}
			}
			/**
			 * The parser may deliver one element's text in several calls, so each piece is
			 * appended instead of replacing the buffer.
			 */
			public void characters(char[] ch, int start, int length) throws SAXException
			{
				contents.write(ch, start, length);
			}	
	
	}	
}
