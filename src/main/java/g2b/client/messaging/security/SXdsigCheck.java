/*
 * Verifies XML signatures held in files. vrfSoapSignFile tries the Reference-based check first and
 * falls back to the Id-based check using signatureId. vrfSignFile checks a plain XML file.
 * vrfOldSoapSignFile uses the older MakeSoap API with a Secu context built from the security
 * configuration path. The XmlSignature-based methods create a new object in the sign field for
 * each call and null it in finally.
 */
package g2b.client.messaging.security;

import g2b.client.common.CConfigInfo;
import g2b.client.common.CGetRootDir;

import java.util.ArrayList;

import secu.lib.Secu;

import signgate.xml.util.XmlSecu;
import signgate.xml.util.XmlSignature;

import soap.lib.MakeSoap;

public class SXdsigCheck {
	private XmlSecu xmlsecu = null;
	private XmlSignature sign = null;
	private CConfigInfo cci = new CConfigInfo();
	
	/**
	 * Field initializers run in textual order before the constructor body, so cci already exists
	 * when the path is built.
	 */
	String secuconfig = CGetRootDir.rootDir + cci.getSecuConfigFileSavePath();
	String signatureId =  "NPKI";   // xml서명 Id
	
	public SXdsigCheck() {
		
		// The no-argument constructor makes its own XmlSecu; the other constructor uses the
		// caller's instance.
		xmlsecu = new XmlSecu();
	}

	/**
	 * xml서명
	 * @param xmlsecu
	 */
	public SXdsigCheck(XmlSecu xmlsecu) {
		this.xmlsecu = xmlsecu;
	}
	
	


	/**
	 * 서명검증(Soap처리용)
	 */
	public boolean vrfSoapSignFile(String soapFilePath, ArrayList al) throws Exception {
		// The fallback check runs only when the first check returns false. If the first check
		// throws, control goes straight to the catch.
		try {
			sign = new XmlSignature(xmlsecu);

			/**
			 * 1. 먼저 서명객체에 G2B형식에 맞는 Reference element가 존재하는지 판단한다.
			 * true이면 G2B형식, false이면 NPKI형식임.
			 */
			boolean chkBoolean = sign.vrfG2BSoapSignFile(soapFilePath, al);

			/**
			 * <NPKI>
			 * G2B형식 검증에 실패하면 Id(NPKI)형식으로 다시 검증한다.
			 */
			if (!chkBoolean) {
				chkBoolean = sign.vrfG2BSoapSignIdFile(soapFilePath,signatureId, al);
			}

			return chkBoolean;

		} catch (Exception ex) {
			// The message combines XmlSignature's own error text with the cause of the caught
			// exception.
			throw new Exception("서명검증오류 "+ sign.getErrorMsg() +  "[" + ex.getCause() + "]");
		} finally {
			sign = null;
		}
	}
	
	/**
	 * 서명검증
	 */
	public boolean vrfSignFile(String xmlFilePath) throws Exception {
		sign = new XmlSignature(xmlsecu);
		try {
			return sign.vrfSignFile(xmlFilePath);
		} catch (Exception ex) {
			throw new Exception("서명검증오류" + ex.getMessage());
		} finally {
			sign = null;
		}
	}
	
	/**
	 * 전자서명 검증기능(예전 버전)
	 * @param AttachInDoc
	 */
	public void vrfOldSoapSignFile(String [] AttachInDoc) throws Exception{
		
		/**
		 * 예전 서명클래스 생성과 검증 부분
		 */
		Secu secu = new Secu(secuconfig);
        // A false result from MakeSoap becomes an exception, so this method either returns
        // normally or throws.
        MakeSoap MSoap = new MakeSoap(secu);
        boolean isRet = MSoap.VrfG2BSoap( "A001", AttachInDoc, 1, 0);
        
        if(!isRet){
        	throw new Exception("전자서명검증실패");
        }
	}
	

}
