package g2b.client.messaging;

import g2b.client.common.CCommonUtils;
import g2b.client.common.CConfigInfo;
import g2b.client.common.CLogging;
import g2b.client.common.CXmlCommonUtils;
import g2b.client.messaging.security.SSecuPro;
import g2b.common.soap.SWsdlToSoapMake;

import java.io.CharArrayWriter;
import java.io.FileOutputStream;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.Vector;

import org.jdom.Document;
import org.jdom.input.SAXBuilder;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

public class CMakeMime extends CXmlCommUtil {

	CCreateDom cd = null;

	CLogging log = null;
	private SSecuPro ssp = null;
	private static String SoapTempl = "";
	private String xmlFileName = "";
	private String docCode = "";
	private String serviceKey = "";
	private String bindingKey = "";
	private String fromBKey = "";
	private String toBKey = "";
	private String isSigRule = "M";

	private String xpathDoccode = "";
	private CConfigInfo config = null;

	private String tmpXmlPath = "";
	private String inputEncoding = "EUC-KR";

	HashMap xmlHead = null;

	HashMap soapInfor = null;

	public CMakeMime() {
		config = new CConfigInfo();
		xmlFileName = CCommonUtils.getFileName("D");
		log = new CLogging("DOC", xmlFileName);
	}

	public CMakeMime(String inputEncoding) {
		config = new CConfigInfo();
		xmlFileName = CCommonUtils.getFileName("D");
		if (!"".equals(inputEncoding)) {
			this.inputEncoding = inputEncoding;
		}
		log = new CLogging("DOC", xmlFileName);
	}

	public CMakeMime(String schemaCODE, String unikey) {
		config = new CConfigInfo();
		docCode = schemaCODE;
		xmlFileName = unikey;
		log = new CLogging(docCode, xmlFileName);
	}

	public CMakeMime(String schemaCODE, String unikey, String inputEncoding) {
		config = new CConfigInfo();
		docCode = schemaCODE;
		xmlFileName = unikey;

		if (!"".equals(inputEncoding)) {
			this.inputEncoding = inputEncoding;
		}
		log = new CLogging(docCode, xmlFileName);
	}

	public CMakeMime(String schemaCODE, String unikey,
			String serviceKey, String inputEncoding) {
		config = new CConfigInfo();
		docCode = schemaCODE;
		xmlFileName = unikey;
		this.serviceKey = serviceKey;

		if (!"".equals(inputEncoding)) {
			this.inputEncoding = inputEncoding;
		}
		log = new CLogging(docCode, xmlFileName);
	}

	/**
	 * 생 성 자 : - xmlFileName : 문서 유니크키 - schemaCODE :문서코드:차수
	 * -Templ :경로+"soap_template.xml"
	 */
	public CMakeMime(String xmlFileName, String schemaCODE, String Templ,
			String isSigRule, String serviceKey,
			String bindingKey, String fromBKey, String toBKey) {
		config = new CConfigInfo();
		SoapTempl = Templ + "soap_template.xml";
		this.xmlFileName = xmlFileName;
		this.docCode = schemaCODE;
		this.isSigRule = isSigRule;
		this.serviceKey = serviceKey;
		this.bindingKey = bindingKey;
		this.fromBKey = fromBKey;
		this.toBKey = toBKey;
		log = new CLogging(docCode, xmlFileName);
	}

	/**
	 * @개 요:XML 헤더 정보로 SOAP 헤더 정보를 설정한다.
	 */
	private boolean setXMLtoSoapHeader(HashMap docInfor, HashMap xmlHead) throws Exception {
		try {
			String[] idList = null;
			// 사용자(요청/수신)와 ebXML(협정사용자,기관)간 연계
			idList = setID((String) xmlHead.get("\uc1a1\uc2e0\uc790ID"));
			soapInfor.put("\uc1a1\uc2e0\uc790ID", idList[0]);
			soapInfor.put("\uc1a1\uc2e0\uc790Type", idList[1]);

			idList = setID((String) xmlHead.get("\uc218\uc2e0\uc790ID"));
			soapInfor.put("\uc218\uc2e0\uc790ID", idList[0]);
			soapInfor.put("\uc218\uc2e0\uc790TYPE", idList[1]);

			soapInfor.put("CONVERSATION_ID", (String) xmlHead.get("\ubb38\uc11c\uad00\ub9ac\ubc88\ud638"));
			soapInfor.put("MESSAGE_ID", (String) xmlHead.get("\ubb38\uc11c\uad00\ub9ac\ubc88\ud638"));
			soapInfor.put("REF_MESSAGE_ID",(String) xmlHead.get("\ucc38\uc870\ubc88\ud638"));
			soapInfor.put("DESCRIPTION", (String) xmlHead.get("\ubb38\uc11c\uba85"));

			soapInfor.put("\ubb38\uc11c\ucf54\ub4dc", (String) xmlHead.get("\ubb38\uc11c\ucf54\ub4dc"));

			soapInfor.put("CPA_ID","http://exms.g2b.go.kr/cpaid/con-procurement.xml");

			log.debug("[CMakeMime] setXMLtoSoapHeader() => \uc1a1\uc2e0\uc790ID"+ (String) soapInfor.get("\uc1a1\uc2e0\uc790ID"));
			log.debug("[CMakeMime] setXMLtoSoapHeader() => \uc218\uc2e0\uc790ID"+ (String) soapInfor.get("\uc218\uc2e0\uc790ID"));
			log.debug("[CMakeMime] setXMLtoSoapHeader() => CONVERSATION_ID"+ (String) soapInfor.get("CONVERSATION_ID"));
			log.debug("[CMakeMime] setXMLtoSoapHeader() => MESSAGE_ID"+ (String) soapInfor.get("MESSAGE_ID"));
			log.debug("[CMakeMime] setXMLtoSoapHeader() => REF_MESSAGE_ID"+ (String) soapInfor.get("REF_MESSAGE_ID"));
			log.debug("[CMakeMime] setXMLtoSoapHeader() => DESCRIPTION"+ (String) soapInfor.get("DESCRIPTION"));
			log.debug("[CMakeMime] setXMLtoSoapHeader() => \ubb38\uc11c\ucf54\ub4dc"+ (String) soapInfor.get("\ubb38\uc11c\ucf54\ub4dc"));
			log.debug("[CMakeMime] setXMLtoSoapHeader() => CPA_ID"+ (String) soapInfor.get("CPA_ID"));
			// 요청자업무는 수신자업무로,
			// 수신자업무는 요청자업무로_ 사용자와 ebXML(협정사용자,기관)간 연계
			soapInfor.put("\uc694\uccad\uc790\ube44\uc9c0\ub2c8\uc2a4\ud0a4",(String) docInfor.get("\uc81c\uacf5\uc790\ube44\uc9c0\ub2c8\uc2a4\ud0a4"));
			soapInfor.put("\uc81c\uacf5\uc790\ube44\uc9c0\ub2c8\uc2a4\ud0a4",(String) docInfor.get("\uc694\uccad\uc790\ube44\uc9c0\ub2c8\uc2a4\ud0a4"));
			soapInfor.put("\uc11c\ube44\uc2a4\ud0a4", (String) docInfor.get("\uc11c\ube44\uc2a4\ud0a4"));
			soapInfor.put("ACTION", (String) xmlHead.get("\ubb38\uc11c\uae30\ub2a5")+ ":"
					+ (String) xmlHead.get("\ubb38\uc11c\ucf54\ub4dc") + ":"
					+ (String) docInfor.get("\ubc14\uc778\ub529\ud0a4"));
			soapInfor.put("TIMESTAMP", CCommonUtils.getSoapTime());

			return true;
		} catch (Exception e) {
			log.error(e.getMessage().trim());
			return false;
		}
	}

	/**
	 * @개 요:문서정보로 SOAP 헤더 정보를 설정한다.
	 */
	private boolean setSoapHeader(HashMap docInfor) throws Exception {
		try {
			String tmpMsgId = ""; // 공급자생성ID

			// 코드송수신(CRSC)이면 송수신자를 그대로, 아니면 송수신자를 바꿔 입력
			String action = (String) docInfor.get("ACTION");
			if (action.indexOf("CRSC") > -1) { // 코드송수신일 경우
				soapInfor.put("\uc1a1\uc2e0\uc790ID", (String) docInfor.get("\uc1a1\uc2e0\uc790ID"));
				soapInfor.put("\uc1a1\uc2e0\uc790Type", "g2b");

				soapInfor.put("\uc218\uc2e0\uc790ID", (String) docInfor.get("\uc218\uc2e0\uc790ID"));
				soapInfor.put("\uc218\uc2e0\uc790TYPE", "g2b");

				soapInfor.put("CONVERSATION_ID", (String) docInfor.get("CONVERSATION_ID"));
				soapInfor.put("MESSAGE_ID", (String) docInfor.get("MESSAGE_ID"));
				soapInfor.put("REF_MESSAGE_ID", (String) docInfor.get("REF_MESSAGE_ID"));
			} else {
				tmpMsgId = CMakeRandomNum.getDocManagementNo((String) docInfor.get("\uc218\uc2e0\uc790ID"), "");
				soapInfor.put("\uc1a1\uc2e0\uc790ID", (String) docInfor.get("\uc218\uc2e0\uc790ID"));
				soapInfor.put("\uc1a1\uc2e0\uc790Type", "g2b");

				soapInfor.put("\uc218\uc2e0\uc790ID", (String) docInfor.get("\uc1a1\uc2e0\uc790ID"));
				soapInfor.put("\uc218\uc2e0\uc790TYPE", "g2b");

				soapInfor.put("CONVERSATION_ID", tmpMsgId);
				soapInfor.put("MESSAGE_ID", tmpMsgId);
				soapInfor.put("REF_MESSAGE_ID", (String) docInfor.get("MESSAGE_ID"));
			}

			soapInfor.put("DESCRIPTION", (String) docInfor.get("DESCRIPTION"));
			soapInfor.put("CPA_ID","http://exms.g2b.go.kr/cpaid/con-procurement.xml");


			log.debug("[CMakeMime] setSoapHeader() => \uc1a1\uc2e0\uc790ID"+ (String) soapInfor.get("\uc1a1\uc2e0\uc790ID"));
			log.debug("[CMakeMime] setSoapHeader() => \uc218\uc2e0\uc790ID"+ (String) soapInfor.get("\uc218\uc2e0\uc790ID"));
			log.debug("[CMakeMime] setSoapHeader() => CONVERSATION_ID"+ (String) soapInfor.get("CONVERSATION_ID"));
			log.debug("[CMakeMime] setSoapHeader() => MESSAGE_ID"+ (String) soapInfor.get("MESSAGE_ID"));
			log.debug("[CMakeMime] setSoapHeader() => REF_MESSAGE_ID"+ (String) soapInfor.get("REF_MESSAGE_ID"));
			log.debug("[CMakeMime] setSoapHeader() => DESCRIPTION"+ (String) soapInfor.get("DESCRIPTION"));
			log.debug("[CMakeMime] setSoapHeader() => CPA_ID"+ (String) soapInfor.get("CPA_ID"));

			soapInfor.put("\uc11c\ube44\uc2a4\ud0a4", (String) docInfor.get("\uc11c\ube44\uc2a4\ud0a4"));
			soapInfor.put("ACTION", (String) docInfor.get("PREACTION"));
			soapInfor.put("TIMESTAMP", CCommonUtils.getSoapTime());

			return true;
		} catch (Exception e) {
			log.error(e.getMessage().trim());
			return false;
		}
	}

	/**
	 * @개 요:사용자 ID를 ID와 Type으로 분리 ("ID:Type" 형식, Type이 없으면 g2b)
	 * @매개변수:수신자ID
	 * @리턴값:[0]:수신자ID,[1]:수신자Type
	 */
	public String[] setID(String rcvid) {
		String idList[] = new String[2]; // 리턴값 셋팅변수

		if (rcvid.indexOf(":") != -1) {
			idList[0] = rcvid.substring(0, rcvid.indexOf(":"));
			idList[1] = rcvid.substring(rcvid.indexOf(":") + 1);
		} else {
			idList[0] = rcvid;
			idList[1] = "g2b";
		}
		return idList;
	}

	/**
	 * @개 요:SOAP Header 정보 가져오는 메소드
	 * @매개변수:infor
	 * @리턴값:HashMap(Header정보)
	 */
	private HashMap getHeader(HashMap infor) throws Exception {
		HashMap hm = new HashMap();

		hm.put("FromG2B", infor.get("\uc1a1\uc2e0\uc790ID"));
		hm.put("FromType", infor.get("\uc1a1\uc2e0\uc790Type"));
		hm.put("ToG2B", infor.get("\uc218\uc2e0\uc790ID"));
		hm.put("ToType", infor.get("\uc218\uc2e0\uc790TYPE"));
		hm.put("CPAId","http://exms.g2b.go.kr/cpaid/con-procurement.xml");
		hm.put("ConversationId", infor.get("CONVERSATION_ID"));
		hm.put("MessageId", infor.get("MESSAGE_ID"));
		hm.put("Timestamp", infor.get("TIMESTAMP"));
		hm.put("RefToMessageId", infor.get("REF_MESSAGE_ID"));

		return hm;
	}

	public synchronized String makeMime(HashMap docInfor, Map resMimeList)
			throws Exception {
		return makeMime(docInfor, resMimeList, "input");
	}

	public synchronized String[] sndMakeMime(HashMap docInfor, Map resMimeList)
			throws Exception {
		return sndMakeMime(docInfor, resMimeList, "input");
	}

	/**
	 * @기 능:MIME생성
	 * @매개체:docInfor 문서처리에 필요한 문서정보를 담고 있는 해쉬맵 resMimeList mime string
	 *   , soap string, xml string, 첨부파일 list
	 */
	public synchronized String makeMime(HashMap docInfor, Map resMimeList,
			String type) throws Exception {
		String sResult = ""; // MIME Result
		String soapString_bf = ""; // SOAP String
		String soapString = ""; // SOAP String

		String svrKey = "";
		String bndKey = "";

		boolean isXML, isSOAP = false;

		try {
			soapInfor = new HashMap();

			isXML = resMimeList.containsKey("2/XML");

			if (!isXML) // SOAP+ATTACH
			{
				boolean isConf = setSoapHeader(docInfor);
				if (!isConf)
					throw new Exception("SOAP \uc0dd\uc131\uc5d0 \ud544\uc694\ud55c \uc815\ubcf4 \uc5bb\uae30 \uc2e4\ud328");
			}
			else // SOAP+XML(+ATTACH) or XML(+ATTACH)
			{
				// xml temp에 원본 xml파일 저장.
				CCommonUtils.saveFile((String) resMimeList.get("2/XML"),
						CCommonUtils.getXmlPath()+ resMimeList.get("0/KEY") + ".0");

				// xml parser helper.
				HashMap xmlHead = new HashMap();
				try {
					XMLReader xr = XMLReaderFactory.createXMLReader("org.apache.xerces.parsers.SAXParser");
					// 외부 엔티티 차단
					xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
					xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					saxXMLHeaderHandler xsh = new saxXMLHeaderHandler(this,xmlHead);
					xr.setContentHandler(xsh); // registers the specified
												// ContentHandler.

					StringReader XSource = new StringReader((String)resMimeList.get("2/XML"));
					InputSource fisContent2 = new InputSource(XSource);

					fisContent2.setEncoding(inputEncoding);

					xr.parse(fisContent2);
				} catch (Exception e) {
					log.error("[CMakeMime]func:parse().saxParse Fail **"+ e.getMessage());
					throw new Exception("XML SAX \ud578\ub4e4\ub7ec \ucc98\ub9ac\uc2e4\ud328[XML Header.details]");
				}

				boolean isConf = setXMLtoSoapHeader(docInfor, xmlHead);
				if (!isConf)
					throw new Exception("SOAP \uc0dd\uc131\uc5d0 \ud544\uc694\ud55c \uc815\ubcf4 \uc5bb\uae30 \uc2e4\ud328");
			}

			// SOAP 헤더정보와 첨부파일정보 얻기
			Vector referEntry = new Vector();

			// XML 파일 추가 - 전송용 / 암호용
			if (isXML) {
				referEntry.addElement((String) resMimeList.get("0/KEY"));
			}

			// hm 정렬하기.
			SortedMap tail = new TreeMap(resMimeList).tailMap("2/XML" + '\u0000');

			// Get a set of the entries
			Set entries = tail.entrySet();
			// Get an iterator
			Iterator itr = entries.iterator();
			// Display elements
			while (itr.hasNext()) {
				Map.Entry thisPair = (Map.Entry) itr.next();
				referEntry.addElement(((String) thisPair.getKey()).substring(2));
				log.debug("Map" + thisPair.getKey() + ": "+ thisPair.getValue());
			}

			// SOAP String이 있다면 그대로 사용. SOAP + ATTACH
			isSOAP = resMimeList.containsKey("1/SOAP");

			if (!isSOAP) {
				// SOAP 생성 by wsdl
				HashMap headInfo = getHeader(soapInfor);

				SWsdlToSoapMake swtmk = new SWsdlToSoapMake();

				try {
					String[] param = {};
					Vector soap_contents = new Vector();

					// 1. serviceKey로 soap make
					if (serviceKey.length() > 0) {
						soap_contents = swtmk.make(type, serviceKey, param,
								headInfo, referEntry);
					}
					// 2. docInfor에 담긴 서비스키로 soap make
					else {
						String serviceKey = (String) docInfor.get("\uc11c\ube44\uc2a4\ud0a4");
						if (serviceKey != null && (serviceKey.length() > 0))
							soap_contents = swtmk.make(type, serviceKey, param,
									headInfo, referEntry);
						else
							// 3. docCode로 soap make
							soap_contents = swtmk.make(type, docCode, param,
									headInfo, referEntry);
					}

					// description set
					String desXpath = "/SOAP:Envelope/SOAP:Header/eb:MessageHeader/eb:Description";
					String xmlDesValue = (String) docInfor.get("DESCRIPTION");

					soapString_bf = (String) soap_contents.get(0);

					if (soapString_bf.length() > 0) {
						SAXBuilder builder = new SAXBuilder(false);
						Document soapDoc = builder.build(new StringReader(soapString_bf));
						CXmlCommonUtils.setNodeValues(soapDoc, desXpath,xmlDesValue, 0);
						soapString = CXmlCommonUtils.readXmlDoc(soapDoc);
					}

					CSndMsgPro.setEndPoint((String) soap_contents.get(1));

					svrKey = (String) soap_contents.get(2);
					bndKey = (String) soap_contents.get(3);

				} catch (Exception e) {
					log.error(e, "");
					throw new Exception("SOAP \uc0dd\uc131\uc624\ub958");
				}
			} else {
				soapString = (String) resMimeList.get("1/SOAP");
			}

			// ebXML 전송을 위한 soapString 저장
			CSndMsgPro.setSoapStr(soapString);

			// soap 임시저장.
			CCommonUtils.saveFile(soapString, CCommonUtils.getSoapPath()
					+ (String)(resMimeList.get("0/KEY")) + ".s");

			log.debug("[CMakeMime]send soapString:" + soapString);

			try {
				// soap/xml 임시저장.
				String[] tailer = { "", ".s", ".sig", ".enc" };
				String[] soapandxmlPath = new String[2];
				// 1.1. soap string( send multiSecu용 )
				soapandxmlPath[0] = config.getTempPath()+ (String) resMimeList.get("0/KEY")+ tailer[1];

				// 1.2. xml string( send multiSecu용 )
				if (isXML) {
					soapandxmlPath[1] = config.getTempPath()+ (String) resMimeList.get("0/KEY");
				}

				log.debug("soapfile:" + soapandxmlPath[0] + " xmlfile:"	+ soapandxmlPath[1]);

				// soap
				FileOutputStream soapOut = new FileOutputStream(soapandxmlPath[0]);
				soapOut.write(soapString.getBytes());
				soapOut.flush();
				soapOut.close();
				resMimeList.put("1/SOAP", soapandxmlPath[0]);
				// xml
				if (isXML) {
					if (tmpXmlPath.length() <= 0) {
						FileOutputStream xmlOut = new FileOutputStream(soapandxmlPath[1]);
						xmlOut.write(((String) resMimeList.get("2/XML")).getBytes());
						xmlOut.flush();
						xmlOut.close();
						resMimeList.put("2/XML", soapandxmlPath[1]);
					} else {
						resMimeList.put("2/XML", tmpXmlPath);
					}
				}

				// 2. transaction 처리를 위한 file 저장.
				// resMimeList 의 내용 중 key가 1/SOAP를 제외한
				// soapandxmlPath부터 저장.
				CMakeMimeComm mc = null;
				String[] rutFileList = null;
				String[][] fileInfo = null;

				try {
					// 2.2. resMimeList 의 내용 fileInfo 저장
					int resListSize = resMimeList.size();
					fileInfo = new String[resListSize - 1][3];
					log.debug("resMimeList.size[" + resMimeList.size() + "]");

					// 2.2.1 SOAP 의 내용 fileInfo 저장

					fileInfo[0][0] = (String) resMimeList.get("1/SOAP");
					fileInfo[0][1] = ""; // Content-Id 요소 본문에는 넣지 않는다.
					fileInfo[0][2] = "1/SOAP".substring(2);

					log.debug("SOAP[" + fileInfo[0][0] + "-" + fileInfo[0][1]
							+ "-" + fileInfo[0][2] + "]");

					// 2.2.2 첨부파일 저장
					int cnt = 1;

					// hm 정렬하기.
					SortedMap filelist = new TreeMap(resMimeList).tailMap("1/SOAP" + '\u0000');

					// Get a set of the entries
					Set entFile = filelist.entrySet();
					// Get an iterator
					Iterator itrFile = entFile.iterator();
					// Display elements
					String snum = "";
					while (itrFile.hasNext()) {
						snum = cnt - 1 + "";
						if (snum.length() == 1)
							snum = "0" + snum;

						Map.Entry thisPair = (Map.Entry) itrFile.next();
						fileInfo[cnt][0] = (String)(thisPair.getValue());
						fileInfo[cnt][1] = "g2bpayload" + snum + "@g2b.go.kr";
						fileInfo[cnt][2] = ((String) thisPair.getKey()).substring(2);
						log.debug("fileInfo[" + cnt + "][0]="+ fileInfo[cnt][0]+ " fileInfo[" + cnt + "][1]="+ fileInfo[cnt][1]+ "fileInfo[" + cnt + "][2]="+ fileInfo[cnt][2]);
						cnt = cnt + 1;
					}

					log.debug(docCode+ "-"+ xmlFileName+ "-"+ (String) docInfor.get("\ubb38\uc11c\ucf54\ub4dc:")+ "-"+ (String) docInfor.get("\ucc28\uc218:")+ "-"+ (String) docInfor.get("\uc218\uc2e0\uc790ID"));

					// 2.3 대칭키생성및 File 서명(순차적 처리)
					ssp = new SSecuPro(docCode,xmlFileName);


					// 스키마 부가정보 요청 설정에 따라 서명 방식 선택
					if (config.getSchemaAddInfoReq().equals("N")) {
						rutFileList = ssp.makeSoapSecu(fileInfo);
					} else if (config.getSchemaAddInfoReq().equals("Y")) {
						rutFileList = ssp.makeSecu2(fileInfo, (String) docInfor.get("\ubb38\uc11c\ucf54\ub4dc"),
												(String) docInfor.get("\ucc28\uc218"),(String) docInfor.get("\uc218\uc2e0\uc790ID"));
					}

				} catch (Throwable e) {
					e.printStackTrace();
					log.error("[SMakeMime]func:makeMime()**\uc804\uc790\uc11c\uba85(File)\uc0dd\uc131 FAIL"	+ e.getMessage());
					throw new Exception("\uc804\uc790\uc11c\uba85\uc0dd\uc131\uc2e4\ud328\ud588\uc2b5\ub2c8\ub2e4.");
				}

				// 3. MIME 생성
				try {
					log.debug("MakeMimeComm before");
					mc = new CMakeMimeComm(docCode, xmlFileName,(String) docInfor.get("BOUNDARY"));
					sResult = mc.makeMime(fileInfo, rutFileList);
					if (!sResult.equals("true")) throw new Exception(sResult);
					log.debug("MakeMimeComm after");

				} catch (Exception e) {
					log.error("[SMakeMime]func:makeMime().MakeMimeComm"	+ e.getMessage());
					return "**MIME \uc0dd\uc131\uc911 \uc5d0\ub7ec\uac00 \ubc1c\uc0dd\ud588\uc2b5\ub2c8\ub2e4.";
				}

				CSndMsgPro.setServiceKey(svrKey);
				CSndMsgPro.setBindingKey(bndKey);

				return mc.getMimeString();

			} catch (Exception e) {
				log.error("[SMakeMime]func:makeMime()1"	+ e.getMessage());
				return "**MIME \uc0dd\uc131\uc911 \uc5d0\ub7ec\uac00 \ubc1c\uc0dd\ud588\uc2b5\ub2c8\ub2e4.";
			}

		} catch (Exception e) {
			log.error("[SMakeMime]func:makeMime()2");
			log.error(e, "");
			return "**MIME \uc0dd\uc131\uc911 \uc5d0\ub7ec\uac00 \ubc1c\uc0dd\ud588\uc2b5\ub2c8\ub2e4.";
		} finally {
			soapString = null;
			ssp = null;
		}
	}

	// MIME 생성 후 [0]:MIME, [1]:EndPoint 반환
	public synchronized String[] sndMakeMime(HashMap docInfor, Map resMimeList,
			String type) throws Exception {
		String sMime = ""; // MIME Result
		String soapString_bf = ""; // SOAP String
		String soapString = ""; // SOAP String

		String[] sResult = { "", "" };

		String svrKey = "";
		String bndKey = "";

		boolean isXML, isSOAP = false;

		try {
			soapInfor = new HashMap();

			isXML = resMimeList.containsKey("2/XML");

			if (!isXML) // SOAP+ATTACH
			{
				boolean isConf = setSoapHeader(docInfor);
				if (!isConf)
					throw new Exception("SOAP \uc0dd\uc131\uc5d0 \ud544\uc694\ud55c \uc815\ubcf4 \uc5bb\uae30 \uc2e4\ud328");
			}
			else // SOAP+XML(+ATTACH) or XML(+ATTACH)
			{
				// xml temp에 원본 xml파일 저장.
				CCommonUtils.saveFile((String) resMimeList.get("2/XML"),
						CCommonUtils.getXmlPath()+ resMimeList.get("0/KEY") + ".0");

				// xml parser helper.
				HashMap xmlHead = new HashMap();
				try {
					XMLReader xr = XMLReaderFactory.createXMLReader("org.apache.xerces.parsers.SAXParser");
					// 외부 엔티티 차단
					xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
					xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					saxXMLHeaderHandler xsh = new saxXMLHeaderHandler(this,xmlHead);
					xr.setContentHandler(xsh); // registers the specified
												// ContentHandler.

					StringReader XSource = new StringReader((String)resMimeList.get("2/XML"));
					InputSource fisContent2 = new InputSource(XSource);

					fisContent2.setEncoding(inputEncoding);

					xr.parse(fisContent2);
				} catch (Exception e) {
					log.error("[CMakeMime]func:parse().saxParse Fail **"+ e.getMessage());
					throw new Exception("XML SAX \ud578\ub4e4\ub7ec \ucc98\ub9ac\uc2e4\ud328[XML Header.details]");
				}

				boolean isConf = setXMLtoSoapHeader(docInfor, xmlHead);
				if (!isConf)
					throw new Exception("SOAP \uc0dd\uc131\uc5d0 \ud544\uc694\ud55c \uc815\ubcf4 \uc5bb\uae30 \uc2e4\ud328");
			}

			log.info("[CMakeMime]SndMakeMime=========[makesoap \uc804]["
					+ CCommonUtils.getXmlDate() + "]");


			// SOAP 헤더정보와 첨부파일정보 얻기
			Vector referEntry = new Vector();

			// XML 파일 추가 - 전송용 / 암호용
			if (isXML) {
				referEntry.addElement((String) resMimeList.get("0/KEY"));
			}

			// hm 정렬하기.
			SortedMap tail = new TreeMap(resMimeList).tailMap("2/XML" + '\u0000');

			// Get a set of the entries
			Set entries = tail.entrySet();
			// Get an iterator
			Iterator itr = entries.iterator();
			// Display elements
			while (itr.hasNext()) {
				Map.Entry thisPair = (Map.Entry) itr.next();
				referEntry.addElement(((String) thisPair.getKey()).substring(2));
				log.debug("Map" + thisPair.getKey() + ": "+ thisPair.getValue());
			}

			// SOAP String이 있다면 그대로 사용. SOAP + ATTACH
			isSOAP = resMimeList.containsKey("1/SOAP");

			if (!isSOAP) {
				// SOAP 생성 by wsdl
				HashMap headInfo = getHeader(soapInfor);

				SWsdlToSoapMake swtmk = new SWsdlToSoapMake();

				try {
					String[] param = {};
					Vector soap_contents = new Vector();

					// 1. serviceKey로 soap make
					if (serviceKey.length() > 0) {
						soap_contents = swtmk.make(type, serviceKey, param,
								headInfo, referEntry);
					}
					// 2. docInfor에 담긴 서비스키로 soap make
					else {
						String serviceKey = (String) docInfor.get("\uc11c\ube44\uc2a4\ud0a4");
						if (serviceKey != null && (serviceKey.length() > 0))
							soap_contents = swtmk.make(type, serviceKey, param,
									headInfo, referEntry);
						else
							// 3. docCode로 soap make
							soap_contents = swtmk.make(type, docCode, param,
									headInfo, referEntry);
					}

					String desXpath = "/SOAP:Envelope/SOAP:Header/eb:MessageHeader/eb:Description";
					String xmlDesValue = (String) docInfor.get("DESCRIPTION");

					soapString_bf = (String) soap_contents.get(0);

					if (soapString_bf.length() > 0) {
						SAXBuilder builder = new SAXBuilder(false);
						Document soapDoc = builder.build(new StringReader(soapString_bf));
						CXmlCommonUtils.setNodeValues(soapDoc, desXpath,xmlDesValue, 0);
						soapString = CXmlCommonUtils.readXmlDoc(soapDoc);
					}

					sResult[1] = (String) soap_contents.get(1);

					svrKey = (String) soap_contents.get(2);
					bndKey = (String) soap_contents.get(3);

				} catch (Exception e) {
					log.error(e, "");
					throw new Exception("SOAP \uc0dd\uc131\uc624\ub958");
				}
			} else {
				soapString = (String) resMimeList.get("1/SOAP");
			}

			// ebXML 전송을 위한 soapString 저장
			CSndMsgPro.setSoapStr(soapString);

			// soap 임시저장.
			CCommonUtils.saveFile(soapString, CCommonUtils.getSoapPath()
					+ (String)(resMimeList.get("0/KEY")) + ".s");

			log.debug("[CMakeMime]send soapString:" + soapString);

			try {
				// soap/xml 임시저장.
				String[] tailer = { "", ".s", ".sig", ".enc" };
				String[] soapandxmlPath = new String[2];
				// 1.1. soap string( send multiSecu용 )
				soapandxmlPath[0] = config.getTempPath()+ (String) resMimeList.get("0/KEY")+ tailer[1];

				// 1.2. xml string( send multiSecu용 )
				if (isXML) {
					soapandxmlPath[1] = config.getTempPath()+ (String) resMimeList.get("0/KEY");
				}

				log.debug("soapfile:" + soapandxmlPath[0] + " xmlfile:"	+ soapandxmlPath[1]);

				// soap
				FileOutputStream soapOut = new FileOutputStream(soapandxmlPath[0]);
				soapOut.write(soapString.getBytes());
				soapOut.flush();
				soapOut.close();
				resMimeList.put("1/SOAP", soapandxmlPath[0]);
				// xml
				if (isXML) {
					if (tmpXmlPath.length() <= 0) {
						FileOutputStream xmlOut = new FileOutputStream(soapandxmlPath[1]);
						xmlOut.write(((String) resMimeList.get("2/XML")).getBytes());
						xmlOut.flush();
						xmlOut.close();
						resMimeList.put("2/XML", soapandxmlPath[1]);
					} else {
						resMimeList.put("2/XML", tmpXmlPath);
					}
				}

				// 2. transaction 처리를 위한 file 저장.
				// resMimeList 의 내용 중 key가 1/SOAP를 제외한
				// soapandxmlPath부터 저장.
				CMakeMimeComm mc = null;
				String[] rutFileList = null;
				String[][] fileInfo = null;
				try {
					// 2.2. resMimeList 의 내용 fileInfo 저장
					int resListSize = resMimeList.size();
					fileInfo = new String[resListSize - 1][3];
					log.debug("resMimeList.size[" + resMimeList.size() + "]");

					// 2.2.1 SOAP 의 내용 fileInfo 저장

					fileInfo[0][0] = (String) resMimeList.get("1/SOAP");
					fileInfo[0][1] = ""; // Content-Id 요소 본문에는 넣지 않는다.
					fileInfo[0][2] = "1/SOAP".substring(2);

					log.debug("SOAP[" + fileInfo[0][0] + "-" + fileInfo[0][1]
							+ "-" + fileInfo[0][2] + "]");

					// 2.2.2 첨부파일 저장
					int cnt = 1;

					// hm 정렬하기.
					SortedMap filelist = new TreeMap(resMimeList).tailMap("1/SOAP" + '\u0000');

					// Get a set of the entries
					Set entFile = filelist.entrySet();
					// Get an iterator
					Iterator itrFile = entFile.iterator();
					// Display elements
					String snum = "";
					while (itrFile.hasNext()) {
						snum = cnt - 1 + "";
						if (snum.length() == 1)
							snum = "0" + snum;

						Map.Entry thisPair = (Map.Entry) itrFile.next();
						fileInfo[cnt][0] = (String)(thisPair.getValue());
						fileInfo[cnt][1] = "g2bpayload" + snum + "@g2b.go.kr";
						fileInfo[cnt][2] = ((String) thisPair.getKey()).substring(2);
						log.debug("fileInfo[" + cnt + "][0]="+ fileInfo[cnt][0]+ " fileInfo[" + cnt + "][1]="+ fileInfo[cnt][1]+ "fileInfo[" + cnt + "][2]="+ fileInfo[cnt][2]);
						cnt = cnt + 1;
					}

					log.debug(docCode+ "-"+ xmlFileName+ "-"+ (String) docInfor.get("\ubb38\uc11c\ucf54\ub4dc:")+ "-"+ (String) docInfor.get("\ucc28\uc218:")+ "-"+ (String) docInfor.get("\uc218\uc2e0\uc790ID"));

					// 2.3 대칭키생성및 File 서명(순차적 처리)
					ssp = new SSecuPro(docCode,xmlFileName);

					// 스키마 부가정보 요청 설정에 따라 서명 방식 선택
					if (config.getSchemaAddInfoReq().equals("N")) {
						rutFileList = ssp.makeSoapSecu(fileInfo);
					} else if (config.getSchemaAddInfoReq().equals("Y")) {
						rutFileList = ssp.makeSecu2(fileInfo, (String) docInfor.get("\ubb38\uc11c\ucf54\ub4dc"),
										(String) docInfor.get("\ucc28\uc218"),(String) docInfor.get("\uc218\uc2e0\uc790ID"));
					}

				} catch (Throwable e) {
					e.printStackTrace();
					log.error("[SMakeMime]func:makeMime()**\uc804\uc790\uc11c\uba85(File)\uc0dd\uc131 FAIL"	+ e.getMessage());
					throw new Exception("\uc804\uc790\uc11c\uba85\uc0dd\uc131\uc2e4\ud328\ud588\uc2b5\ub2c8\ub2e4.");
				}

				// 3. MIME 생성
				try {
					log.debug("MakeMimeComm before");
					mc = new CMakeMimeComm(docCode, xmlFileName,(String) docInfor.get("BOUNDARY"));
					sMime = mc.makeMime(fileInfo, rutFileList);
					if (!sMime.equals("true")) throw new Exception(sMime);
					log.debug("MakeMimeComm after");

				} catch (Exception e) {
					log.error("[SMakeMime]func:makeMime().MakeMimeComm"	+ e.getMessage());
					sResult[0] = "**MIME \uc0dd\uc131\uc911 \uc5d0\ub7ec\uac00 \ubc1c\uc0dd\ud588\uc2b5\ub2c8\ub2e4.";
					return sResult;
				}

				CSndMsgPro.setServiceKey(svrKey);
				CSndMsgPro.setBindingKey(bndKey);

				sResult[0] = mc.getMimeString();
				return sResult;

			} catch (Exception e) {
				log.error("[SMakeMime]func:makeMime()1"	+ e.getMessage());
				sResult[0] = "**MIME \uc0dd\uc131\uc911 \uc5d0\ub7ec\uac00 \ubc1c\uc0dd\ud588\uc2b5\ub2c8\ub2e4.";
				return sResult;
			}

		} catch (Exception e) {
			log.error("[SMakeMime]func:makeMime()2");
			log.error(e, "");
			sResult[0] = "**MIME \uc0dd\uc131\uc911 \uc5d0\ub7ec\uac00 \ubc1c\uc0dd\ud588\uc2b5\ub2c8\ub2e4.";
			return sResult;
		} finally {
			soapString = null;
			ssp = null;
		}
	}

	// 말아톰 생성함수-단순전달시
	// 오류가 나면 로그만 남기고 그때까지 만든 결과를 반환한다.
	public String makeSimpleMime(String content, String boundary)
			throws Exception {
		String returnString = "";
		String SoapHeader = "";
		String MimeTrailer = "";

		String CRLF = "\r\n";

		String rcvDocSigChkYN = config.getRcvDocSigChkYN();

		try {
			try {
				log.info("[CMakeMime] \ubc14\uc6b4\ub354\ub9ac : " + boundary);
				log.info("[CMakeMime] File\uba85 : " + xmlFileName);

				if (xmlFileName.length() <= 0)
					throw new Exception("\uc800\uc7a5 \ud30c\uc77c\uba85\uc774 \uc0dd\uc131\ub418\uc9c0 \uc54a\uc558\uc2b5\ub2c8\ub2e4.");

				// 2. soap 서명수신일시 저장
				CCommonUtils.saveFile(content, CCommonUtils.getSoapPath()+ xmlFileName + ".s");

				// 3. soap 서명처리
				ssp = new SSecuPro(inputEncoding);
				String sigSoapString = ssp.makeSecuData(content);

				// 4. 서명체크
				if (rcvDocSigChkYN.equals("Y")) {
					if (sigSoapString == null)
						throw new Exception("\uc804\uc790\uc11c\uba85\uc0dd\uc131\uc2e4\ud328\ud588\uc2b5\ub2c8\ub2e4.");
				}

				// 5. MIME 생성 부분//////////////////
				// SoapHeader부분 생성
				SoapHeader = "--" + boundary + CRLF
						+ "Content-ID:g2bsoapheader@g2b.go.kr" + CRLF
						+ "Content-Type:text/xml" + CRLF
						+ "Content-Transfer-Encoding: 8bit" + CRLF + CRLF;

				// MimeTrailer 부분 생성
				MimeTrailer = "--" + boundary + "--" + CRLF + CRLF;

				// 6. 실제 리턴 부분.
				returnString = SoapHeader + sigSoapString + CRLF + MimeTrailer;

				// 8.mime:저장 mime
				CCommonUtils.saveFile(returnString,CCommonUtils.getMimePath() + xmlFileName,inputEncoding);

			} catch (Exception e) {
				log.error("[CMakeMime:makeSimpleMime()]");
				log.error(e, "");
				throw e;
			}
		} catch (Throwable e) {
		}
		ssp = null;
		return returnString;
	}

	// 말아톰 재생성함수-KeyInQuiry시 회신아톰 생성.
	public String makeReMime(HashMap docInfor, String mimeString, String soapPath)
			throws Exception {
		ssp = new SSecuPro();
		try {
			// 회신문서 종합서명
			String sigsoaptmppath = config.getTempPath()+ (String)docInfor.get("\uc694\uccad\ubb38\uc11c") + ".sig";
			log.debug("\uc11c\uba85\ub300\uc0c1SOAP:" + soapPath + " \uc11c\uba85\ud6c4SOAP:"+ sigsoaptmppath);

			ssp.makemultiSigSoap(soapPath, sigsoaptmppath);

			String signedSoap = CCommonUtils.getNormalString(sigsoaptmppath);
			// 회신문서 replace START
			return replaceSoap(mimeString, signedSoap);

		} catch (Exception e) {
			throw e;
		} finally {
			ssp = null;
		}
	}

	private String replaceSoap(String mimeString, String soapString)
			throws Exception {
		StringBuffer sb = null;
		int Sopstart2 = 0;
		int Sopend = mimeString.indexOf("http://schemas.xmlsoap.org/soap/envelope/");
		int Sopstart = mimeString.indexOf("xmlns:");
		// SOAP envelope 네임스페이스 앞의 마지막 xmlns: 위치를 찾는다 (뒤에 xmlns: 가 더 없으면 -1 에서 멈춘다)
		while (Sopstart != -1 && Sopstart <= Sopend) {
			Sopstart2 = Sopstart;
			Sopstart = mimeString.indexOf("xmlns:", Sopstart2 + 1);
		}

		String SoapName = mimeString.substring(Sopstart2 + 6, Sopend - 2);
		SoapName = "</" + SoapName + ":Envelope>";

		int start = mimeString.indexOf("<?xml");
		int end = mimeString.indexOf(SoapName);
		int endlength = SoapName.length();

		// 회신 전자서명 replace
		sb = new StringBuffer(mimeString);
		sb.replace(start, end + endlength, soapString);

		return sb.toString();
		// 회신문서 replace END
	}

	// 수신문서에서 Head부분 객체화..
	static class saxXMLHeaderHandler extends DefaultHandler {
		final CMakeMime owner;
		private boolean inHeader = false;
		HashMap xmlHead = null;

		// 2. any characters we encounter
		private CharArrayWriter contents = new CharArrayWriter();

		public saxXMLHeaderHandler(CMakeMime mime) {
			owner = mime;
		}

		public saxXMLHeaderHandler(CMakeMime mime, HashMap xmlHead) {
			owner = mime;
			this.xmlHead = xmlHead;
		}

		public void startElement(String namespaceURI, String localName,	// startElement method
				String qName, Attributes attr) throws SAXException {
			contents.reset();

			if (localName.equals("Header.Details")) {
				inHeader = true;
			}
		}

		public void endElement(String namespaceURI, String localName,String qName) throws SAXException {
			if (localName.equals("Message.Sender.Identifier")) {
				xmlHead.put("\uc1a1\uc2e0\uc790ID", contents.toString().trim());
			} else if (localName.equals("Message.Receiver.Identifier")) {
				xmlHead.put("\uc218\uc2e0\uc790ID", contents.toString().trim());
			} else if (localName.equals("Message.Function.Code")) {
				xmlHead.put("\ubb38\uc11c\uae30\ub2a5", contents.toString().trim());
			} else if (localName.equals("Message.Type.Identifier")) {
				xmlHead.put("\ubb38\uc11c\ucf54\ub4dc", contents.toString().trim());
			} else if (localName.equals("Message.Name")) {
				xmlHead.put("\ubb38\uc11c\uba85", contents.toString().trim());
			} else if (localName.equals("Document.ManagementNumber.Text")) {
				xmlHead.put("\ubb38\uc11c\uad00\ub9ac\ubc88\ud638", contents.toString().trim());
			} else if (localName.equals("Document.ReferenceNumber.Text")) {
				xmlHead.put("\ucc38\uc870\ubc88\ud638", contents.toString().trim());
			}

			if (localName.equals("Header.Details")) {
				inHeader = false;
			}
		}

		public void characters(char[] ch, int start, int length) throws SAXException {
			contents.write(ch, start, length);
		}
	}

	// TMP Path
	public String getTmpXmlPath() {
		return tmpXmlPath;
	}

	public void setTmpXmlPath(String string) {
		tmpXmlPath = string;
	}

}
