/*
 * Verifies incoming signed SOAP messages and their parts, decrypting encrypted XML and
 * attachments, and builds signed and optionally encrypted outgoing messages from local files.
 * Every constructor builds one XmlSecu from the security-config path, and that instance is handed
 * to the SXdsigCheck, SXdsigCreate, SXencDecrypt and SXencProcess helpers, while SP7Decrypt and
 * SP7Create receive the config path itself. Incoming parts arrive as a Vector of CDAttInfo ordered
 * envelope, main document, attachments; outgoing parts arrive as fileInfo rows in the same order,
 * with a file path in column 0. Outputs are written beside their inputs under the suffixes in
 * trailer, and the returned path arrays say which file now stands for each part.
 */
package g2b.client.messaging.security;

import g2b.client.common.CCommonUtils;
import g2b.client.common.CConfigInfo;
import g2b.client.common.CGetRootDir;
import g2b.client.common.CLogging;
import g2b.client.common.CXmlCommonUtils;
import g2b.client.entity.CCertInfoEntity;
import g2b.client.messaging.CCertInfoSave;
import g2b.client.messaging.CDAttInfo;
import g2b.client.messaging.CSchemaInfoReq;
import g2b.client.messaging.CXMLVaildator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

import signgate.crypto.util.CertUtil;
import signgate.xml.util.XmlSecu;

/**
 * 전자서명 및 암복호화 process를 담당하는 클래스.<p>
 * 전자서명, 암호화파일에 대한 생성, 검증 로직을 담당한다.<br>
 */
public class SSecuPro {

	/**
	 * Suffixes appended to a part's path to name derived files: index 1 for decrypted output, 2
	 * for a signed file, 3 for an XML-encrypted document and 4 for a PKCS#7-encrypted attachment.
	 * For example, doc.xml becomes doc.xml.dec after decryption.
	 */
	String[] trailer = {"", ".dec", ".sig", ".enc", ".p7m"};

	/** xmldsig, xmlenc 등의 보안모듈을 사용할 수 있는 기본 API 를 가지고 있는 클래스.
	 * 참조 : xmlsecu = new XmlSecu(filename); */
	public XmlSecu xmlsecu = null;

	/** encoding 값 : 현재값은 EUC-KR */
	String inputEncoding = "EUC-KR";

	/** 보안설정 XML 파일 경로. */
	String secuconfig = CGetRootDir.rootDir + new CConfigInfo().getSecuConfigFileSavePath();

	/**
	 * Set by every constructor: the first two use the fixed SECUCHK category, the other two log
	 * under the given schemaCODE and unikey.
	 */
	private CLogging log = null;
	private String schemaCODE = "";
	private String unikey = "";

	/** true 이면 신규 서명방식, false 이면 구버젼 서명방식을 사용한다. */
	private boolean isnewsecumethod = true;

	/**
	 * Keeps EUC-KR and leaves the XmlSecu encodings at whatever the config file gives, because
	 * none of the four encoding setters is called here.
	 */
	public SSecuPro() {
		log = new CLogging("SECUCHK", "SECUCHK");
		log.debug("secuconfig = " + secuconfig);
		xmlsecu = new XmlSecu(secuconfig);

	}

	/**
	 * 클래스 생성자.
	 * @param inputEncoding
	 */
	public SSecuPro(String inputEncoding) {
		log = new CLogging("SECUCHK", "SECUCHK");
		xmlsecu = new XmlSecu(secuconfig);

		// An empty argument keeps the EUC-KR default.
		if (! "".equals(inputEncoding)) this.inputEncoding = inputEncoding;
		// The comparison ignores case, so "euc-kr" and "EUC-KR" both skip the setters, and any
		// other value is pushed into all four XmlSecu encodings.
		if (!this.inputEncoding.toLowerCase().equals("euc-kr")) {
		    xmlsecu.setEncTypeEncoding(inputEncoding);
		    xmlsecu.setEncEncoding(inputEncoding);
		    xmlsecu.setSignEncoding(inputEncoding);
		    xmlsecu.setFileEncoding(inputEncoding);
		}
	}

	/**
	 * 클래스 생성자.
	 * encoding 값은 EUC-KR 로 하며, 로그는 schemaCODE, unikey 로 구성한다.
	 * @param schemaCODE
	 * @param unikey
	 */
	public SSecuPro(String schemaCODE, String unikey) {
		this.schemaCODE = schemaCODE;
		this.unikey = unikey;
		log = new CLogging(schemaCODE, unikey);

		xmlsecu = new XmlSecu(secuconfig);
	}

	/**
	 * Combines the per-message logger of the two-argument constructor with an explicit encoding.
	 */
	public SSecuPro(String schemaCODE, String unikey, String inputEncoding) {

		this.schemaCODE = schemaCODE;
		this.unikey = unikey;
		log = new CLogging(schemaCODE, unikey);
		xmlsecu = new XmlSecu(secuconfig);

		// default encoding setting
		if (! "".equals(inputEncoding)) this.inputEncoding = inputEncoding;
	    // Unlike the single-argument constructor, the four setters are called even for EUC-KR, with
	    // the encoding in use (EUC-KR when the argument is empty).
	    xmlsecu.setEncTypeEncoding(this.inputEncoding);
	    xmlsecu.setEncEncoding(this.inputEncoding);
	    xmlsecu.setSignEncoding(this.inputEncoding);
	    xmlsecu.setFileEncoding(this.inputEncoding);
	}

	/**
	 * Parses the certificate text into a CertUtil and looks its subject DN up in the saved
	 * certificate records under the key certificationDN. Only on a match is the requester's
	 * business key read from the matched entry (entity path 0 at the update index) and put into
	 * docInfor under 요청자비지니스키. The return value is the lookup result, so docInfor is unchanged
	 * whenever false is returned.
	 */
	public boolean isDNVaild(HashMap docInfor, String cert) throws Exception {
		boolean isResult = false;

		// String.getBytes() without a charset uses the platform default encoding to turn the
		// certificate text into bytes.
		CertUtil cu = new CertUtil(cert.getBytes());

		String subjectDN = cu.getSubjectDN();

		CCertInfoSave cs = new CCertInfoSave();
		CCertInfoEntity ce = new CCertInfoEntity();

		// The lookup must come first because getEntityDoc and getUpdateIndex below read the entry
		// this call located.
		isResult = cs.isLogSaved(subjectDN, "certificationDN");

		// 비지니스키를 추출하는 기능
		if (isResult) {
			String businessKey = CXmlCommonUtils.getValues(cs.getEntityDoc(), ce.getPath(0), cs.getUpdateIndex());
			log.debug("[SSecuPro] isDNValid() => 비지니스키 : " + businessKey);

			docInfor.put("요청자비지니스키", businessKey);
		}
		return isResult;
	}

	/**
	 * 넘어온 파일에 대한 전자서명 검사.
	 * @param mimes : 수신된 파일정보(CDAttInfo) 목록.
	 */
	public boolean checkSecu(Vector mimes) throws Exception {
		// Parts are read as 0 = SOAP envelope, 1 = main document, 2 and up = attachments. Every
		// part after the envelope is listed for the envelope signature check. Because each failed
		// check throws, a normal return is always true.
		int mimeSize = 0;
		boolean isXEncYN = false;
		boolean isBEncYN = false;
		boolean chkSecuB = false;

        try {
        	mimeSize = mimes.size();

            //1. 서명검사
        	SXdsigCheck sxdc = new SXdsigCheck(xmlsecu);
            // Collects the paths of parts 1..n-1 so the envelope's signature is verified together
            // with every part it covers.
            ArrayList al = new ArrayList();
            // With a single part only the envelope is verified. An empty Vector also takes this
            // branch, and mimes.get(0) then fails and is rethrown by the catch below.
            if (mimeSize != 1) {
                for (int i = 1; i < mimeSize; i++) {
                    al.add(((CDAttInfo)mimes.get(i)).SavedPath);

                    if (i == 1) {
                        // XML 문서가 암호화되어 있는지 확인
                        String XML = new String(CCommonUtils.getNormalString(((CDAttInfo)mimes.get(1)).SavedPath).getBytes("8859_1"), "KSC5601");

                        // Encryption is detected only by the text EncryptedData occurring anywhere
                        // in part 1.
                        if (XML.indexOf("EncryptedData") != -1) isXEncYN = true;

                        XML = null;
                    }
                    // Part 1 is scanned at i == 1, before any attachment, so the flag is already
                    // set when i reaches 2. Attachments count as encrypted only when the XML
                    // document is encrypted; with just two parts this stays false.
                    if (i > 1 && isXEncYN) isBEncYN = true;
                }

                // 2. 서명 검증
                boolean chksoapsig = sxdc.vrfSoapSignFile(((CDAttInfo)mimes.get(0)).SavedPath, al);
                log.info("[checkSecu]전자서명검증결과=" + chksoapsig);
                // Failures throw, so this flag only ever holds a true result by the time the
                // method returns.
                chkSecuB = chksoapsig;

                if (!chksoapsig) {
                	throw new Exception("전자서명검사실패 : 변조된 문서입니다.");
                }

                /*
                 * Step 3. XML일 경우에는 암복호화 검사, 바이너리일경우에는첨부파일암복호화
                 */
                // XML 암호화
                if (isXEncYN) {
                	SXencDecrypt sxed = new SXencDecrypt(xmlsecu);
                	// Decrypts part 1 into a sibling file with the .dec suffix; the received file
                	// itself is left in place.
                	boolean isRut = sxed.vrfXmlFile(((CDAttInfo)mimes.get(1)).SavedPath, ((CDAttInfo)mimes.get(1)).SavedPath + trailer[1]);

                	chkSecuB = isRut;

                	if (!isRut) {
	                    throw new Exception ("파일 복호화실패[" +((CDAttInfo)mimes.get(1)).SavedPath);
	                }
                }
                // 바이너리 암호화 (XML 이 암호화된 문서의 첨부는 PKCS#7 로 암호화되어 있다)
                if (isBEncYN) {
                    SP7Decrypt sp7c = new SP7Decrypt(secuconfig);
                    // Example with four parts and an encrypted part 1: parts 2 and 3 are
                    // PKCS#7-decrypted to a.bin.dec and b.bin.dec. The loop stops at the first
                    // failure.
                    for (int i = 2; i < mimeSize; i++) {
                    	boolean isRut = sp7c.vrfPkcs(((CDAttInfo)mimes.get(i)).SavedPath, ((CDAttInfo)mimes.get(i)).SavedPath + trailer[1]);

                    	chkSecuB = isRut;

                    	if (!isRut) {
                    		throw new Exception ("첨부파일 복호화실패[" + ((CDAttInfo)mimes.get(i)).SavedPath);
                    	}
                    }
                }
            } else {
            	boolean isSecu = sxdc.vrfSoapSignFile(((CDAttInfo)mimes.get(0)).SavedPath, al);
                log.info("[checkSecu, mimeSize=1] 전자서명검증결과=" + isSecu);
                chkSecuB = isSecu;

                if (!isSecu) {
                	throw new Exception("전자서명검사실패 : 변조된 문서입니다.");
                }
            }

        } catch (Exception e) {
        	log.error("[SSecuPro] 오류발생 checkSecu()");
        	log.error(e, "");
        	// Callers receive a new Exception carrying only the message; the original exception
        	// and its stack are written to the log first.
        	throw new Exception(e.getMessage());
        }

        return chkSecuB;
	}

	/**
	 * 구버젼 방식의 서명 검증.
	 * @param mimes
	 * @throws Exception
	 */
	public void checkOldSecu(Vector mimes) throws Exception {
		// Old-style check: every path, the envelope included, goes to vrfOldSoapSignFile as one
		// array. No result is inspected and nothing is decrypted, so only an exception from the
		// check signals failure.
		int mimesize = mimes.size();
		String[] AttachInDoc = new String[mimesize];

        //1. 서명검사.
        for (int i = 0; i < mimesize; i++) {
            AttachInDoc[i] = ((CDAttInfo)mimes.get(i)).SavedPath;
        }

    	SXdsigCheck sxdc = new SXdsigCheck(xmlsecu);

        sxdc.vrfOldSoapSignFile(AttachInDoc);

	}

	/**
	 * 앞단에 file 의 위치를 넘어오고, 해당 file의 서명, 검증관련해서 에러가 없을시에는 Java Exception 은 발생안함.
	 * @param mimes	Vector 임. 데이터는 file의 이름이 들어온다.
	 * @param istrue 사용하지 않음
	 * @return 검증 및 복호화 후의 파일경로 목록
	 * @throws Exception
	 */
	public String[] checkSecu(Vector mimes, boolean istrue) throws Exception {
		// Same verification order as checkSecu(Vector), but the result is one path per part. A
		// part that was decrypted is reported by its .dec file, and every other part keeps its
		// received path. Example: [env, doc.xml (encrypted), a.bin] returns [env, doc.xml.dec,
		// a.bin.dec].
		int mimeSize = 0;
		boolean isXEncYN = false;
		boolean isBEncYN = false;
		String[] rutFileList = null;

		try {
			mimeSize = mimes.size();
			// Starts with every received path, so parts that need no decryption are returned
			// unchanged.
			rutFileList = new String[mimeSize];

			// rutFileList는 result Unscramble File List.
            for (int i = 0; i < mimeSize; i++) {
                rutFileList[i] = ((CDAttInfo)mimes.get(i)).SavedPath;
            }

            //1. 서명검사
            SXdsigCheck sxdc = new SXdsigCheck(xmlsecu);
            ArrayList al = new ArrayList();

	        // Soap파일 단독으로 올경우
	        if (mimeSize == 1) {
	        	boolean isSecu = sxdc.vrfSoapSignFile(((CDAttInfo)mimes.get(0)).SavedPath, al);

	            if (!isSecu) {
	            	throw new Exception("전자서명검사실패 : 변조된 문서입니다.");
	            }

	            return rutFileList;
	        }

        	// An empty Vector skips this loop and then fails on mimes.get(0), which the catch
        	// turns into a plain Exception.
        	for (int i = 1; i < mimeSize; i++) {
                al.add(((CDAttInfo)mimes.get(i)).SavedPath);

                // Part 1 is scanned only when it is an XML document (text/xml). An attachment in its
                // place, such as a stored MIME file, is never XML-decrypted.
                if (i == 1 && "text/xml".equals(((CDAttInfo)mimes.get(1)).ContentType)) {
                    // XML 문서가 암호화되어 있는지 확인
                    String XML = new String(CCommonUtils.getNormalString(((CDAttInfo)mimes.get(1)).SavedPath).getBytes("8859_1"), "KSC5601");

                    if (XML.indexOf("EncryptedData") != -1) isXEncYN = true;

                    XML = null;
                }

                // As in the other overload, attachments are decrypted only when part 1 was found
                // encrypted. If part 1 is not text/xml, isXEncYN stays false and no attachment is
                // touched.
                if (i > 1 && isXEncYN) isBEncYN = true;
            }

            // 2. 서명 검증
            boolean chksoapsig = sxdc.vrfSoapSignFile(((CDAttInfo)mimes.get(0)).SavedPath, al);

            if (!chksoapsig) {
            	throw new Exception("전자서명검사실패 : 변조된 문서입니다.");
            }

            /*
             * Step 3. XML일 경우에는 암복호화 검사, 바이너리일경우에는첨부파일암복호화
             */
            // XML 암호화
            if (isXEncYN) {
            	SXencDecrypt sxed = new SXencDecrypt(xmlsecu);
            	// Signature verification runs first, and decryption starts only after the envelope
            	// signature has passed.
            	boolean isRut = sxed.vrfXmlFile(((CDAttInfo)mimes.get(1)).SavedPath, ((CDAttInfo)mimes.get(1)).SavedPath + trailer[1]);

            	log.debug("xml 복호화 성공, 보안모듈 복호화 검사결과 isRut=" + isRut);

            	if (!isRut) {
                    throw new Exception ("파일 복호화실패[" +((CDAttInfo)mimes.get(1)).SavedPath);
                } else {
                	// xml 부분이 복호화되고 검증도 성공했으면,
                	// 결과 경로를 복호화된 파일로 바꾼다.
                	rutFileList[1] = ((CDAttInfo)mimes.get(1)).SavedPath + trailer[1];
                }
            }
            // 바이너리 암호화 (XML 이 암호화된 문서의 첨부는 PKCS#7 로 암호화되어 있다)
            if (isBEncYN) {
                SP7Decrypt sp7c = new SP7Decrypt(secuconfig);
                for (int i = 2; i < mimeSize; i++) {
                	// Each attachment is decrypted to its own .dec file, and its slot in the
                	// result is replaced only after that succeeds.
                	boolean isRut = sp7c.vrfPkcs(((CDAttInfo)mimes.get(i)).SavedPath, ((CDAttInfo)mimes.get(i)).SavedPath + trailer[1]);

            		if (!isRut) {
            			throw new Exception ("첨부파일 복호화실패[" + ((CDAttInfo)mimes.get(i)).SavedPath);
                	} else {
                		// 바이너리 파일들이 복호화되고 검증도 성공했으면,
                		// 결과 경로를 복호화된 파일로 바꾼다.
                		rutFileList[i] = ((CDAttInfo)mimes.get(i)).SavedPath + trailer[1];
                	}
                }
            }
		} catch(Exception e) {
			e.printStackTrace();
			// The stack trace is printed above. Only the trimmed message (without one, the exception's
			// text) is rethrown.
			throw new Exception(e.getMessage() == null ? e.toString() : e.getMessage().trim());
		}

		return rutFileList;
	}

	/**
	 * 스키마 유효성 검사 후 SOAP 전자서명 파일을 생성한다.
	 * @param fileInfo
	 * @param docCode
	 * @param order
	 * @param toID
	 * @return secuInfo
	 * @throws Exception
	 */
	public String[] makeSecu( String[][] fileInfo, String docCode, String order, String toID) throws Exception {

		// Row layout of fileInfo as used here: column 0 is the part's path, column 1 is copied
		// into the third field of the signing descriptor, and column 2 equal to XML marks the main
		// document as XML. Row 1 must exist, because it is schema-validated and logged.
		String[] secuInfo = null;
		String[] xPathInfo = new String[10];

		try {
			log.debug("xpath 검색 전");

			if (! isnewsecumethod) {
			    SXdsigCreate xsc = new SXdsigCreate(xmlsecu);
			    xsc.genoldSign(fileInfo, fileInfo[0][0] + trailer[2]);

    			int filesize = fileInfo.length;

    			secuInfo = new String[filesize];
    			secuInfo[0] = fileInfo[0][0] + trailer[2];

    			for (int i = 1; i < filesize; i++) {
    				secuInfo[i] = fileInfo[i][0];
    			}
			} else {
				xPathInfo[0] = "";
				xPathInfo[1] = "";
				xPathInfo[4] = "";

				/**
				 * 스키마 검증
				 */
				log.debug("스키마검사전");
                // Schema validation of the main document happens before any file is written, so a
                // document that fails validation produces no signed output.
                CXMLVaildator xv = new CXMLVaildator(fileInfo[1][0], true);
                xv.chkValid();

                if (! xv.isValid()) {
                    throw new Exception("스키마유효성검사실패 ["+xv.getErrMsg()+"]");
                }
                log.debug("스키마검사후");
				/**
				 * 전자서명 및 암복호화
				 */
				int fileInfoSize = fileInfo.length;
				log.debug("fileInfoSize:" + fileInfoSize);
				// secuInfo starts as the input paths and is overwritten part by part as signed or
				// encrypted files are produced.
				secuInfo = new String[fileInfoSize];
				for (int i = 0; i < fileInfoSize; i++) {
					secuInfo[i] = fileInfo[i][0];
				}

				// Soap & Xml Signature
				SXdsigCreate xdc = new SXdsigCreate(xmlsecu);
				if (! xPathInfo[0].equals("")) {
					if (xPathInfo[1].equals("S")) {
	                    boolean isRut = xdc.genXmlSignFile(xPathInfo[0], fileInfo[1][0], fileInfo[1][0] + trailer[2]);

	                    if (! isRut){
	                        throw new Exception("XML 서명 실패 ["+fileInfo[1][0]+"]");
	                    } else {
	                        secuInfo[1] = fileInfo[1][0] + trailer[2];
	                    }
	                } else if (xPathInfo[1].equals("E")) {
	                    boolean isRut1 = xdc.genXmlSignFile("", fileInfo[1][0], fileInfo[1][0]);
	                    if (! isRut1) {
	                        throw new Exception("XML 서명 실패 ["+ fileInfo[1][0] + "]");
	                    }
	                    if (xPathInfo[4].equals("")) {
	                        throw new Exception("암호화 인증서가 없습니다.");
	                    }

	                    SXencProcess xep = new SXencProcess(xmlsecu);
	                    boolean isRut2 = xep.genEncXmlElement(xPathInfo[4], xPathInfo[0], fileInfo[1][0], fileInfo[1][0] + trailer[3]);
	                    if (! isRut2) {
	                        throw new Exception("XML 암호화 실패 [" + fileInfo[1][0] + "]");
	                    } else {
	                        secuInfo[1] = fileInfo[1][0] + trailer[3];
	                    }
	                } else if (xPathInfo[1].equals("A")) {
	                    boolean isRut1 = xdc.genXmlSignFile(xPathInfo[0], fileInfo[1][0], fileInfo[1][0]);
	                    if (! isRut1) {
	                        throw new Exception("XML 서명 실패 [" + fileInfo[1][0] + "]");
	                    }
	                    if (xPathInfo[4].equals("")) {
	                        throw new Exception("암호화 인증서가 없습니다.");
	                    }

	                    SXencProcess xep = new SXencProcess(xmlsecu);
	                    boolean isRut2 = xep.genEncXmlElement(xPathInfo[4], xPathInfo[0], fileInfo[1][0], fileInfo[1][0] + trailer[3]);
	                    if (! isRut2) {
	                        throw new Exception("XML 암호화 실패 [" + fileInfo[1][0] + "]");
	                    } else {
	                        secuInfo[1] = fileInfo[1][0] + trailer[3];
	                    }
	                }// else if ( / xPathInfo[1].equals("A")
					// Attachment binary encrypt
					for (int i = 2; i < fileInfoSize; i++) {
	                    if ( xPathInfo[1].equals("E") || xPathInfo[1].equals("A")) {
	                        SP7Create pc = new SP7Create(secuconfig);
	                        boolean isRut = pc.genPkcs(xPathInfo[4], fileInfo[i][0], fileInfo[i][0] + trailer[4]);
	                        if (! isRut) {
	                            throw new Exception("첨부파일암호화 실패 [" + fileInfo[i][0] + "]");
	                        } else {
	                            secuInfo[i] = fileInfo[i][0] + trailer[4];
	                        }
	                    }
	                } // </for binary encrypt (for - binary)
				} // </Soap & Xml Signature

				// Signature Soap
	            // SOAP 생성을 위한 가공

				String[][] xmlDocFile = new String[fileInfoSize][4];

	            // Descriptor layout: type (S = envelope, X = XML document, B = binary), input
	            // path, a third field, and an empty fourth field. For the envelope the third field
	            // is the output path secuInfo[0] + .sig.
	            String[] soapArr = {"S", secuInfo[0], secuInfo[0] + trailer[2], ""};
	            xmlDocFile[0] = soapArr.clone();
				log.debug("xmlDocFile0:" + xmlDocFile[0][0] + xmlDocFile[0][1] + xmlDocFile[0][2] + xmlDocFile[0][3]);
				// Reads row 1 of the descriptors, so fileInfo needs at least two rows here.
				log.debug("xmlDocFile1:" + xmlDocFile[1][0] + xmlDocFile[1][1] + xmlDocFile[1][2] + xmlDocFile[1][3]);
				// Row 1 becomes X only when fileInfo[1][2] is exactly XML. Every later row becomes
				// B, with its current secuInfo path, so the envelope signature covers whichever
				// file now represents each part.
				for (int i = 1; i < fileInfoSize; i++) {
					if (i == 1) {
						if (fileInfo[i][2].equals("XML")) {
							String[] xmlArr = {"X", secuInfo[i], fileInfo[i][1], ""};
							xmlDocFile[i] = xmlArr.clone();
						} else {
							String[] attArr = {"B", secuInfo[i], fileInfo[i][1], ""};
							xmlDocFile[i] = attArr.clone();
						}
					} else {
						String[] attArr = {"B", secuInfo[i], fileInfo[i][1], ""};
						xmlDocFile[i] = attArr.clone();
						attArr = null;
						log.debug("xmlDocFile:" + xmlDocFile[i][0] + xmlDocFile[i][1] + xmlDocFile[i][2] + xmlDocFile[i][3]);
					}
				} // </for fileInfoSize

				// Signs the envelope together with all parts described in xmlDocFile. On success
				// secuInfo[0] points at the envelope's .sig file.
				boolean isRut = xdc.genSoapSignFile(xmlDocFile);

				log.debug("서명후 result["+isRut+"]");
				if (! isRut) {
	                throw new Exception("SOAP 서명 실패 [" + fileInfo[0][0] + "]");
	            } else {
	                secuInfo[0] = fileInfo[0][0] + trailer[2];
	                log.debug("서명후 파일경로["+secuInfo[0]+"]");
	            }
				// </Signature Soap
			}
		} catch (Exception e) {
			// Logs the trimmed message, or the exception text when there is none, then rethrows
			// the same exception unchanged.
			log.error(e.getMessage() == null ? e.toString() : e.getMessage().trim());

			throw e;
		}

		return secuInfo;
	}

	/**
	 * Same pipeline as makeSecu, but with no schema-validation step. Which parts are signed and
	 * encrypted is decided by schema information fetched for docCode, order and toID, with the
	 * local user's ID. All element signing, encryption and PKCS#7 work finishes before the
	 * envelope is signed, so the envelope signature covers the final files.
	 */
	public String[] makeSecu2(String[][] fileInfo, String docCode, String order, String toID) throws Exception {
		String[] secuInfo = null;

		try {
			// 구버젼 방식이면 구버젼 서명만 수행한다.
			if (! isnewsecumethod) {
			    SXdsigCreate xsc = new SXdsigCreate(xmlsecu);
                xsc.genoldSign(fileInfo, fileInfo[0][0] + trailer[2]);

                int filesize = fileInfo.length;

                secuInfo = new String[filesize];
                secuInfo[0] = fileInfo[0][0] + trailer[2];

                for (int i = 1; i < filesize; i++) {
                    secuInfo[i] = fileInfo[i][0];
                }
			} else {
				//스키마정보파일 획득
				CConfigInfo ci = new CConfigInfo();
				// The request is built with the document code, order, receiver and the fixed mode
				// E; its result is read just below.
				CSchemaInfoReq sir = new CSchemaInfoReq(docCode, order, toID, "E");
				// [0]:xPath, [1]:SIGNTUREYN:S|E|A = Signature | Encrypt | Both
				//            [2]:시스템ID, [3]:schema_code, [4]:수신자용 공인인증서
				String[] xPathInfo = sir.getSchemaInfo(ci.getUserID(), toID);

				// 스키마정보를 가져오지 못한 경우.
				if (xPathInfo.length == 0) {
					throw new Exception("스키마부가정보 얻기 실패");
				}


				/**
				 * 전자서명 및 암복호화
				 */
				log.debug("fileInfo=" + fileInfo);
				int fileInfoSize = fileInfo.length;
				log.debug("fileInfoSize:" + fileInfoSize);
				secuInfo = new String[fileInfoSize];
				for (int i = 0; i < fileInfoSize; i++) {
					secuInfo[i] = fileInfo[i][0];
				}

				// Soap & Xml Signature
				SXdsigCreate xdc = new SXdsigCreate(xmlsecu);
				// An empty XPath skips all element-level signing and encryption, attachment
				// encryption included, leaving only the envelope signature.
				if (! xPathInfo[0].equals("")) {
					if (xPathInfo[1].equals("S")) {
						log.debug("xmlxpath가 존재하는 경우 1 , xPathInfo[1]="+xPathInfo[1]);
	                    // S: only the element at the XPath is signed, into doc.xml.sig, and the
	                    // plain document is not encrypted.
	                    boolean isRut = xdc.genXmlSignFile(xPathInfo[0], fileInfo[1][0], fileInfo[1][0] + trailer[2]);

	                    if (! isRut){
	                        throw new Exception("XML 서명 실패 [" + fileInfo[1][0] + "]");
	                    } else {
	                        secuInfo[1] = fileInfo[1][0] + trailer[2];
	                    }
	                } else if (xPathInfo[1].equals("E")) {
	                	log.debug("xmlxpath가 존재하는 경우 2 , xPathInfo[1]="+xPathInfo[1]);
	                    // E: the whole document is signed in place (empty XPath, same output
	                    // path), then the element at the XPath is encrypted for the receiver's
	                    // certificate in xPathInfo[4] into doc.xml.enc.
	                    boolean isRut1 = xdc.genXmlSignFile("", fileInfo[1][0], fileInfo[1][0]);
	                    if (! isRut1) {
	                        throw new Exception("XML 서명 실패 [" + fileInfo[1][0] + "]");
	                    }
	                    // Encryption needs the receiver certificate, so an empty entry stops
	                    // processing here. The in-place signature above has already rewritten the
	                    // document by then.
	                    if (xPathInfo[4].equals("")) {
	                        throw new Exception("암호화 인증서가 없습니다.");
	                    }

	                    log.debug("암호화 디버그 : xPathInfo[4]="+xPathInfo[4]+",  xPathInfo[0]=" + xPathInfo[0] + ", fileInfo[1][0]="+ fileInfo[1][0] + ", fileInfo[1][0] + trailer[3]=" + fileInfo[1][0] + trailer[3]);

	                    SXencProcess xep = new SXencProcess(xmlsecu);
	                    boolean isRut2 = xep.genEncXmlElement(xPathInfo[4], xPathInfo[0], fileInfo[1][0], fileInfo[1][0] + trailer[3]);
	                    if (! isRut2) {
	                        throw new Exception("XML 암호화 실패 [" + fileInfo[1][0] + "]");
	                    } else {
	                        secuInfo[1] = fileInfo[1][0] + trailer[3];
	                    }
	                } else if (xPathInfo[1].equals("A")) {
	                	log.debug("xmlxpath가 존재하는 경우 3 , xPathInfo[1]="+xPathInfo[1]);
	                    // A: like E, but the in-place signature covers only the element at the
	                    // XPath before that element is encrypted.
	                    boolean isRut1 = xdc.genXmlSignFile(xPathInfo[0], fileInfo[1][0], fileInfo[1][0]);
	                    if (! isRut1) {
	                        throw new Exception("XML 서명 실패 [" + fileInfo[1][0] + "]");
	                    }
	                    if (xPathInfo[4].equals("")) {
	                        throw new Exception("암호화 인증서가 없습니다.");
	                    }

	                    SXencProcess xep = new SXencProcess(xmlsecu);
	                    boolean isRut2 = xep.genEncXmlElement(xPathInfo[4], xPathInfo[0], fileInfo[1][0], fileInfo[1][0] + trailer[3]);
	                    if (! isRut2) {
	                        throw new Exception("XML 암호화 실패 [" + fileInfo[1][0] + "]");
	                    } else {
	                        secuInfo[1] = fileInfo[1][0] + trailer[3];
	                    }
	                }// else if ( / xPathInfo[1].equals("A")
					// Attachment binary encrypt
					for (int i = 2; i < fileInfoSize; i++) {
	                    // In modes E and A every attachment is PKCS#7-encrypted with the same
	                    // receiver certificate. Example: mode A with rows [env, doc.xml, a.pdf]
	                    // gives secuInfo [env, doc.xml.enc, a.pdf.p7m] before the envelope is
	                    // signed.
	                    if ( xPathInfo[1].equals("E") || xPathInfo[1].equals("A")) {
	                        SP7Create pc = new SP7Create(secuconfig);
	                        boolean isRut = pc.genPkcs(xPathInfo[4], fileInfo[i][0], fileInfo[i][0] + trailer[4]);
	                        if (! isRut) {
	                            throw new Exception("첨부파일암호화 실패 [" + fileInfo[i][0] + "]");
	                        } else {
	                            secuInfo[i] = fileInfo[i][0] + trailer[4];
	                        }
	                    }
	                } // </for binary encrypt (for - binary)
				} // </Soap & Xml Signature

				// Signature Soap
	            // SOAP 생성을 위한 가공

				String[][] xmlDocFile = new String[fileInfoSize][4];

	            // secuInfo[0] is still the untouched envelope path, so the signed envelope is
	            // written next to it as env.sig.
	            String[] soapArr = {"S", secuInfo[0], secuInfo[0] + trailer[2], ""};
	            xmlDocFile[0] = soapArr.clone();
				log.debug("xmlDocFile0:" + xmlDocFile[0][0] + xmlDocFile[0][1] + xmlDocFile[0][2] + xmlDocFile[0][3]);
				// Requires at least two fileInfo rows; with one row this line throws before
				// anything is signed.
				log.debug("xmlDocFile1:" + xmlDocFile[1][0] + xmlDocFile[1][1] + xmlDocFile[1][2] + xmlDocFile[1][3]);
				for (int i = 1; i < fileInfoSize; i++) {
					if (i == 1) {
						if (fileInfo[i][2].equals("XML")) {
							String[] xmlArr = {"X", secuInfo[i], fileInfo[i][1], ""};
							xmlDocFile[i] = xmlArr.clone();
						} else {
							String[] attArr = {"B", secuInfo[i], fileInfo[i][1], ""};
							xmlDocFile[i] = attArr.clone();
						}
					} else {
						String[] attArr = {"B", secuInfo[i], fileInfo[i][1], ""};
						xmlDocFile[i] = attArr.clone();
						attArr = null;
						log.debug("xmlDocFile:" + xmlDocFile[i][0] + xmlDocFile[i][1] + xmlDocFile[i][2] + xmlDocFile[i][3]);
					}
				} // </for fileInfoSize

				// The B and X descriptors use the updated secuInfo paths, so the envelope signs
				// the .sig, .enc or .p7m files rather than the originals.
				boolean isRut = xdc.genSoapSignFile(xmlDocFile);

				log.debug("서명후 result["+isRut+"]");
				if (! isRut) {
	                throw new Exception("SOAP 서명 실패 [" + fileInfo[0][0] + "]");
	            } else {
	                secuInfo[0] = fileInfo[0][0] + trailer[2];
	                log.debug("서명후 파일경로["+secuInfo[0]+"]");
	            }
				// </Signature Soap
			}
		} catch (Exception e) {
			// The stack is printed and logged, and the same exception is rethrown to the caller.
			e.printStackTrace();

			log.error(e.toString().trim());

			throw e;
		}

		return secuInfo;
	}

	/**
	 * Signs only the envelope over the given parts, with no schema check, element signature or
	 * encryption. Parts keep their paths in the result, except part 0, which becomes its .sig
	 * file. A single row works here because row 1 is never read unconditionally.
	 */
	public String[] makeSoapSecu(String[][] fileInfo) throws Exception {

		String[] secuInfo = null;

		try {
			if (! isnewsecumethod) {
			    SXdsigCreate xsc = new SXdsigCreate(xmlsecu);
			    xsc.genoldSign(fileInfo, fileInfo[0][0] + trailer[2]);

    			int filesize = fileInfo.length;

    			secuInfo = new String[filesize];
    			secuInfo[0] = fileInfo[0][0] + trailer[2];

    			for (int i = 1; i < filesize; i++) {
    				secuInfo[i] = fileInfo[i][0];
    			}
			} else {
				int fileInfoSize = fileInfo.length;
				log.debug("[SSecuPro:C]fileInfoSize:" + fileInfoSize);
				secuInfo = new String[fileInfoSize];
				for (int i = 0; i < fileInfoSize; i++) {
					secuInfo[i] = fileInfo[i][0];
				}

				// Soap & Xml Signature
				SXdsigCreate xdc = new SXdsigCreate(xmlsecu);
	            String[][] xmlDocFile = new String[fileInfoSize][4];

	            String[] soapArr = {"S", secuInfo[0], secuInfo[0] + trailer[2], ""};
	            xmlDocFile[0] = soapArr.clone();
				log.debug("[SSecuPro:C]xmlDocFile0:" + xmlDocFile[0][0] + xmlDocFile[0][1] + xmlDocFile[0][2] + xmlDocFile[0][3]);
				// Same descriptor rules as makeSecu: row 1 is X when column 2 is XML, and every
				// other part is B.
				for (int i = 1; i < fileInfoSize; i++) {
					if (i == 1) {
						if (fileInfo[i][2].equals("XML")) {
							String[] xmlArr = {"X", secuInfo[i], fileInfo[i][1], ""};
							xmlDocFile[i] = xmlArr.clone();
						} else {
							String[] attArr = {"B", secuInfo[i], fileInfo[i][1], ""};
							xmlDocFile[i] = attArr.clone();
						}
					} else {
						String[] attArr = {"B", secuInfo[i], fileInfo[i][1], ""};
						xmlDocFile[i] = attArr.clone();
						attArr = null;
						log.debug("[SSecuPro:C]xmlDocFile:" + xmlDocFile[i][0] + xmlDocFile[i][1] + xmlDocFile[i][2] + xmlDocFile[i][3]);
					}
				} // </for fileInfoSize

				boolean isRut = xdc.genSoapSignFile(xmlDocFile);

				log.debug("서명후 result["+isRut+"]");
				if (! isRut) {
	                throw new Exception("SOAP 서명 실패 [" + fileInfo[0][0] + "]");
	            } else {
	                secuInfo[0] = fileInfo[0][0] + trailer[2];
	                log.debug("서명후 파일경로["+secuInfo[0]+"]");
	            }

				// </Signature Soap
			}
		} catch(Exception e) {
			throw e;
		}

		return secuInfo;
	}

	/**
	 * Signs a single envelope with no dependent parts, writing to the explicit outPath instead of
	 * a suffixed path. A false result from the signer becomes an exception naming inPath.
	 */
	public void makeSoapSecu(String inPath, String outPath) throws Exception {

		SXdsigCreate xdc = null;

		String[] soapInfo = {"S", inPath, outPath, ""};
		String[][] inInfo = new String[1][4];

		inInfo[0] = soapInfo.clone();
	    xdc = new SXdsigCreate(xmlsecu);

		if (! xdc.genSoapSignFile(inInfo)) {
			throw new Exception("SOAP 서명 실패 [" + inPath + "]");
		}
	}

	/**
	 * Works on SOAP text in memory and returns the signed text, choosing the old or the new
	 * signing call according to isnewsecumethod.
	 */
	public String makeSecuData(String soapString) throws Exception {
		SXdsigCreate xdc = new SXdsigCreate(xmlsecu);
		if (! isnewsecumethod) {
		    return xdc.genoldsoapdata(soapString);
		}
		return xdc.genSoapSignData(soapString);

	}

	/**
	 * Delegates both paths to genmultiSoapSign. No result is checked, so only an exception thrown
	 * by that call reports failure.
	 */
	public void makemultiSigSoap(String inPath, String outPath) throws Exception {
		SXdsigCreate xdc = null;
        xdc = new SXdsigCreate(xmlsecu);

		xdc.genmultiSoapSign(inPath, outPath);
	}
} // SSecuPro
