/*
 * Creates XML digital signatures for SOAP files and strings, for plain XML files and strings, and,
 * through the older MakeSoap API, for a SOAP file with attachments and for a SOAP string. Each
 * XmlSignature-based method follows the same order. It sets canonicalization, reads the
 * certificate from getDerCertInfo(1, 0) to choose the signature algorithm, and adds a
 * whole-document Reference that excludes Signature. It may switch that Reference's digest to
 * SHA-256, closes it with setTransformElementFinal, and then signs. The sign field is replaced at
 * the start of each call and nulled in finally, so concurrent calls on one instance would
 * overwrite each other's signer.
 */
package g2b.client.messaging.security;

import g2b.client.common.CConfigInfo;
import g2b.client.common.CGetRootDir;
import g2b.client.common.CLogging;

import secu.lib.Secu;

import signgate.crypto.util.CertUtil;
import signgate.xml.util.XmlSecu;
import signgate.xml.util.XmlSignature;
import signgate.xml.util.XmlUtil;

import soap.lib.MakeSoap;

public class SXdsigCreate {
	private XmlSecu xmlsecu = null;
	private XmlSignature sign = null;
	private CConfigInfo cci = new CConfigInfo();

	/**
	 * Declared after cci, so the configuration object exists when this path is built. The path is
	 * only used by the two MakeSoap-based methods.
	 */
	String secuconfig = CGetRootDir.rootDir + cci.getSecuConfigFileSavePath();

	private CLogging log = null;


	/**
	 * xml서명
	 */
	public SXdsigCreate() {
		xmlsecu = new XmlSecu();
		log = new CLogging("SECUCHK", "SECUCHK");
	}

	/**
	 * xml서명
	 * 
	 * @param xmlsecu
	 */
	public SXdsigCreate(XmlSecu xmlsecu) {
		log = new CLogging("SECUCHK", "SECUCHK");
		this.xmlsecu = xmlsecu;
	}

	/**
	 * G2B용: soap문서 전체와 첨부파일들에 대한 서명값을 생성해 서명된 soap파일을 만든다.
	 * sigConfInfo[0]: soap파일 정보, 그 이후: 첨부파일 정보
	 */

	public boolean genSoapSignFile(String[][] sigConfInfo) throws Exception {
		// Row 0 describes the SOAP document: [0] is its type, [1] the input file, and [2] the
		// signed output file. Each later row is an attachment: [0] is its type, [1] its file path,
		// [2] its content-id, and, for "X" rows, [3] an XPath. For example, the row
		// {"X","/tmp/a.xml","a.xml",""} adds Reference "cid:a.xml" with a c14n-with-comments
		// transform and no XPath transform. The result is whatever soapSignFile returns;
		// exceptions are printed and rethrown unchanged.
		String[][] sinfo = sigConfInfo;
		String soapFile = "";
		String soapSFile = "";

		sign = new XmlSignature(xmlsecu);

		try {
			sign.setCanonicalAlgo("http://www.w3.org/TR/2001/REC-xml-c14n-20010315");

			/**
			 * 인증서의 공개키 알고리즘에 따라 서명 알고리즘을 설정한다.
			 */
			int cert_index = 1;
			// The public-key algorithm of this certificate drives the choice below; it is
			// lowercased so that the substring test is case-insensitive.
			CertUtil certutil = new CertUtil(xmlsecu.getDerCertInfo(cert_index, 0));

			String signAlgo = certutil.getPublicKey().getAlgorithm().toLowerCase();

			// kcdsa or kcdsa1 둘다 대응(서명알고리즘)
			if (signAlgo.indexOf("kcdsa") > -1) {
				// Any other key algorithm takes the certificate's signature algorithm name and
				// maps it through XmlUtil.replAlgo.
				sign.setSignatureAlgo("http://www.w3.org/2000/09/xmldsig#kcdsa-sha1");
			} else {
				String xmlsignAlgo = XmlUtil.replAlgo(certutil.getSigAlgName());
				sign.setSignatureAlgo(xmlsignAlgo);
			}
			
			
			/**************************************************************
			 * 전체문서 Reference 항목 추가
			 *************************************************************/
			sign.addReference("\"\"");
			// The XPath not(ancestor-or-self::Signature) removes the Signature element and its
			// descendants from the digested content. Inserting the signature into the document
			// therefore leaves this Reference's digest unchanged.
			sign.addTransformElement("http://www.w3.org/TR/1999/REC-xpath-19991116", "not(ancestor-or-self::Signature)");
			sign.addTransformElement("http://www.w3.org/TR/2001/REC-xml-c14n-20010315", null);

			// The SHA-256 digest is added only when the uppercased signature algorithm name
			// contains "SHA2". For example, "SHA256withRSA" becomes "SHA256WITHRSA" and matches,
			// while "SHA1withRSA" does not and keeps the library's default digest.
			if (certutil.getSigAlgName().toUpperCase().indexOf("SHA2") > -1) {
				sign.addDigestMethod("http://www.w3.org/2001/04/xmlenc#sha256");
			}

			// Closes the current Reference. Throughout this class, every addReference is paired
			// with this call before the next Reference is opened.
			sign.setTransformElementFinal();
			
			
			int sinfoLength = sinfo.length;
			
			
			/**************************************************************
			 * File별 Reference 항목 추가
			 * sinfo[?][0]의 값 S:soap.xml문서, X:G2B xml문서, 그 외:binary파일로 처리
			 *************************************************************/
			for (int i = 0; i < sinfoLength; i++) {

				// Row 0 sets the file names only when its type is "S". Otherwise soapFile and
				// soapSFile stay empty strings and are passed as such to soapSignFile.
				if (i == 0) {
					if (sinfo[0][0].equals("S")) {
						soapFile = sinfo[0][1];
						soapSFile = sinfo[0][2];
					}
				} else {
					/*
					 * sinfo[i][3] 값이 비어있지 않으면 xpath Transform을 추가한다.
					 */
					if (sinfo[i][0].equals("X")) {
						sign.addReference(new StringBuffer("cid:").append(sinfo[i][2]).toString());
						sign.addTransformElement("http://www.w3.org/TR/2001/REC-xml-c14n-20010315#WithComments", null);
						
						if(!sinfo[i][3].equals("")) sign.addTransformElement("http://www.w3.org/TR/1999/REC-xpath-19991116", sinfo[i][3]);
						sign.addCidFilePath(sinfo[i][1]);
						// sha256withrsa인 경우 sha256 다이제스트 사용
						if (signAlgo.equals("sha256withrsa")) {
							// For attachments, the SHA-256 digest depends on the lowercased
							// public-key algorithm name equalling "sha256withrsa". It does not use
							// the "SHA2" test applied to the document Reference.
							sign.addDigestMethod("http://www.w3.org/2001/04/xmlenc#sha256");
						}
						sign.setTransformElementFinal();
					} else {
						// Any row type other than "X" is referenced by content-id and file path
						// only, with no transforms. Column [3] is not read for these rows.
						sign.addReference(new StringBuffer("cid:").append(sinfo[i][2]).toString());
						sign.addCidFilePath(sinfo[i][1]);
						// sha256withrsa인 경우 sha256 다이제스트 사용
						if (signAlgo.equals("sha256withrsa")) {
							sign.addDigestMethod("http://www.w3.org/2001/04/xmlenc#sha256");
						}
						sign.setTransformElementFinal();
					}
				}
			}

			// Signs soapFile into soapSFile, covering the document Reference and every attachment
			// Reference added above in row order.
			return sign.soapSignFile(soapFile, soapSFile, 1, 0);

		} catch (Exception ex) {
			ex.printStackTrace();
			throw ex;
		} finally {
			sign = null;
		}
	}
	
	/**
	 * Soap 서명에 대한 문자열 생성(String)
	 */
	public String genSoapSignData(String soapString) throws Exception{
		// Builds the same whole-document Reference as the file variant, with no attachments, and
		// signs the SOAP text in memory. A null result is turned into an exception, so a returned
		// value is never null.
		String signSoap = "";
		sign = new XmlSignature(xmlsecu);
		try{
			sign.setCanonicalAlgo("http://www.w3.org/TR/2001/REC-xml-c14n-20010315");

			/** 
			 * 인증서의 공개키 알고리즘에 따라 서명 알고리즘을 설정한다.
			 */

			int cert_index = 1;
			CertUtil certutil = new CertUtil(xmlsecu.getDerCertInfo(cert_index, 0));
            
            String signAlgo = certutil.getPublicKey().getAlgorithm().toLowerCase();
            log.info("signAlgo="+signAlgo);
            
			/** 
			 * kcdsa or kcdsa1 둘다 대응(서명알고리즘)
			 */
			if( signAlgo.indexOf("kcdsa") > -1 ){
				sign.setSignatureAlgo("http://www.w3.org/2000/09/xmldsig#kcdsa-sha1");
			}
			else
			{
	            log.info("certutil.getSigAlgName()="+certutil.getSigAlgName());
				String xmlsignAlgo = XmlUtil.replAlgo(certutil.getSigAlgName());
	            log.info("xmlsignAlgo="+xmlsignAlgo);
				sign.setSignatureAlgo(xmlsignAlgo);
	            log.info("123455555");
			}
			
		
			/**************************************************************
			 * soap문서 Reference 항목 추가 
			 *************************************************************/

			sign.addReference("\"\"");
			
			sign.addTransformElement("http://www.w3.org/TR/1999/REC-xpath-19991116", "not(ancestor-or-self::Signature)");
			sign.addTransformElement("http://www.w3.org/TR/2001/REC-xml-c14n-20010315",null);

			if (certutil.getSigAlgName().toUpperCase().indexOf("SHA2") > -1) {
				sign.addDigestMethod("http://www.w3.org/2001/04/xmlenc#sha256");
			}

			sign.setTransformElementFinal();


			signSoap = sign.soapSignData(soapString, 1, 0);

			
			if(signSoap==null)
				throw new Exception("XML 전자서명 생성 실패");
			
			return signSoap;
		}catch (Exception ex){
			throw ex;
		}finally{
			sign = null;
		}
	}
	
	
	/**
	 * 전자서명함수(2): xml파일 서명
	 * 
	 * @param FullXPath
	 * @param xmlFile
	 * @param xmlSFile
	 * @return boolean
	 */
	public boolean genXmlSignFile(String FullXPath, String xmlFile,
			String xmlSFile) throws Exception {
		// Signs xmlFile into xmlSFile with one whole-document Reference. Unlike genmultiSoapSign,
		// a false result from signFile is returned rather than thrown.
		sign = new XmlSignature(xmlsecu);
		try {
			sign.setCanonicalAlgo("http://www.w3.org/TR/2001/REC-xml-c14n-20010315");

			/**
			 * 인증서의 공개키 알고리즘에 따라 서명 알고리즘을 설정한다.
			 */

			int cert_index = 1;
			CertUtil certutil = new CertUtil(xmlsecu.getDerCertInfo(cert_index, 0));

			String signAlgo = certutil.getPublicKey().getAlgorithm().toLowerCase();

			/** 
			 * kcdsa or kcdsa1 둘다 대응(서명알고리즘)
			 */
			if( signAlgo.indexOf("kcdsa") > -1 ){
				sign.setSignatureAlgo("http://www.w3.org/2000/09/xmldsig#kcdsa-sha1");
			}
			else
			{
				String xmlsignAlgo = XmlUtil.replAlgo(certutil.getSigAlgName());
				sign.setSignatureAlgo(xmlsignAlgo);
			}
			
			/**************************************************************
			 * 전체문서 Reference 항목 추가
			 *************************************************************/

			sign.addReference("\"\"");
			sign.addTransformElement("http://www.w3.org/TR/1999/REC-xpath-19991116", "not(ancestor-or-self::Signature)");
			sign.addTransformElement("http://www.w3.org/TR/2001/REC-xml-c14n-20010315", null);

			if (certutil.getSigAlgName().toUpperCase().indexOf("SHA2") > -1) {
				sign.addDigestMethod("http://www.w3.org/2001/04/xmlenc#sha256");
			}

			sign.setTransformElementFinal();
		
			return sign.signFile(xmlFile, xmlSFile, 1, 0);

		} catch (Exception ex) {
			throw ex;
		} finally {
			sign = null;
		}
	}

	/**
	 * Xml서명에 대한 문자열 생성(String)
	 */
	public String genXmlSign(String FullXPath, String xmlString) throws Exception {
		// The string counterpart of genXmlSignFile: it uses the same Reference setup, signs
		// through signData, and throws when the result is null instead of returning it.
		String signXml = "";
		sign = new XmlSignature(xmlsecu);
		try {
			sign.setCanonicalAlgo("http://www.w3.org/TR/2001/REC-xml-c14n-20010315");

			/**
			 * 인증서의 공개키 알고리즘에 따라 서명 알고리즘을 설정한다.
			 */

			int cert_index = 1;
			CertUtil certutil = new CertUtil(xmlsecu.getDerCertInfo(cert_index, 0));
			 
            String signAlgo = certutil.getPublicKey().getAlgorithm().toLowerCase();
            log.info("signAlgo="+signAlgo);
            

			/** 
			 * kcdsa or kcdsa1 둘다 대응(서명알고리즘)
			 */
			if( signAlgo.indexOf("kcdsa") > -1 ){
				sign.setSignatureAlgo("http://www.w3.org/2000/09/xmldsig#kcdsa-sha1");
			}
			else
			{
				String xmlsignAlgo = XmlUtil.replAlgo(certutil.getSigAlgName());
				sign.setSignatureAlgo(xmlsignAlgo);
			}
			/**************************************************************
			 * 전체문서 Reference 항목 추가
			 *************************************************************/

			sign.addReference("\"\"");
			sign.addTransformElement("http://www.w3.org/TR/1999/REC-xpath-19991116", "not(ancestor-or-self::Signature)");
			
			sign.addTransformElement("http://www.w3.org/TR/2001/REC-xml-c14n-20010315",null);

			if (certutil.getSigAlgName().toUpperCase().indexOf("SHA2") > -1) {
				sign.addDigestMethod("http://www.w3.org/2001/04/xmlenc#sha256");
			}

			sign.setTransformElementFinal();

			signXml = sign.signData(xmlString, 1, 0);

			if(signXml==null)
				throw new Exception("전자서명 생성 실패");
			
			return signXml;
		} catch (Exception ex) {
			throw ex;
		} finally {
			sign = null;
		}
	}

	/**
	 * Soap파일 서명함수
	 * 
	 * @param inPath
	 * @param outPath
	 */

	public void genmultiSoapSign(String inPath, String outPath)
			throws Exception {
		// Uses the five-argument soapSignFile overload with "01" as its first argument. A false
		// result becomes an exception naming inPath, so a normal return means the output file was
		// signed.
		boolean isRet = false;

		sign = new XmlSignature(xmlsecu);
		try {
			sign.setCanonicalAlgo("http://www.w3.org/TR/2001/REC-xml-c14n-20010315");
			
			/**
			 * 인증서의 공개키 알고리즘에 따라 서명 알고리즘을 설정한다.
			 */

			int cert_index = 1;
			CertUtil certutil = new CertUtil(xmlsecu.getDerCertInfo(cert_index, 0));

			String signAlgo = certutil.getPublicKey().getAlgorithm().toLowerCase();

			/** 
			 * kcdsa or kcdsa1 둘다 대응(서명알고리즘)
			 */
			if( signAlgo.indexOf("kcdsa") > -1 ){
				sign.setSignatureAlgo("http://www.w3.org/2000/09/xmldsig#kcdsa-sha1");
			}
			else
			{
				String xmlsignAlgo = XmlUtil.replAlgo(certutil.getSigAlgName());
				sign.setSignatureAlgo(xmlsignAlgo);
			}
			
			/**************************************************************
			 * 전체문서 Reference 항목 추가
			 *************************************************************/

			sign.addReference("\"\"");
			sign.addTransformElement("http://www.w3.org/TR/1999/REC-xpath-19991116", "not(ancestor-or-self::Signature)");
			sign.addTransformElement("http://www.w3.org/TR/2001/REC-xml-c14n-20010315", null);

			if (certutil.getSigAlgName().toUpperCase().indexOf("SHA2") > -1) {
				sign.addDigestMethod("http://www.w3.org/2001/04/xmlenc#sha256");
			}

			sign.setTransformElementFinal();
			
			isRet = sign.soapSignFile("01", inPath, outPath, 1, 0);

			if (!isRet) {
				throw new Exception("[" + inPath + "]문서에 대한 서명중 오류가 났습니다.");
			}
		} catch (Exception ex) {
			throw ex;
		} finally {
			sign = null;
		}
	}


	/**
	 * 전자서명함수
	 */
	public void genoldSign(String[][] sigConfInfo, String sigSoapPath)
			throws Exception {
		/**
		 * 예전 서명클래스로 서명 생성
		 */

		Secu secu = new Secu(secuconfig);
		
		// Only column [0] of each row is copied into AttachInDoc, keeping row order. An empty
		// sigConfInfo gives an empty array. GenG2BSoap writes to sigSoapPath, and a false result
		// is thrown as a failure.
		MakeSoap MSoap = new MakeSoap(secu);
		String[] AttachInDoc = new String[sigConfInfo.length];
		for (int i = 0; i < sigConfInfo.length; i++) {
			AttachInDoc[i] = sigConfInfo[i][0];
			System.out.println("old 서명생성:"+AttachInDoc[i]+"===="+sigSoapPath);
		}

		boolean isRet = MSoap.GenG2BSoap("A001", AttachInDoc, sigSoapPath, 1, 0);
		

		if (!isRet) {
			throw new Exception("전자서명 생성 실패");
		}
	}
	
	/**
	 * 구규격 Soap서명 문자열 생성
	 */
	public String genoldsoapdata(String soapString) throws Exception {
		/*
		 * 예전 서명클래스 생성 부분
		 */
		Secu secu = new Secu(secuconfig);
		// Returns whatever GenG2BSoap produces for the string, with no null check, unlike
		// genSoapSignData.
		MakeSoap MSoap = new MakeSoap(secu);
		
		return MSoap.GenG2BSoap("ohm", soapString, "", "", 1, 0);
	}

}
