/*
 * Compresses the log files of one kind for a requested period and reports where the archive lies.
 * init must run before getInfo, because getInfo logs through the CLogging created there. getInfo
 * does not read the stored soapInfor map.
 */
package g2b.client.messaging.webservice;

import g2b.client.common.CCommonUtils;
import g2b.client.common.CConfigInfo;
import g2b.client.common.CLogging;
import g2b.client.messaging.CMsgException;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class CDebugLogWS {

	private HashMap soapInfor;
	private CLogging log;
	

	public void init(HashMap soapInfor) {
		
		this.soapInfor = soapInfor;
		this.log		  = new CLogging("MESSAGING", "CDebugLogWS");
	}

	/////////////////////////////////////////////////////////////////////////////
	// 조회할 기간과 파일 종류를 입력받아 해당 로그 파일을 압축한다.
	// 압축에 성공하면 압축 파일의 경로를 돌려준다.
	/////////////////////////////////////////////////////////////////////////////
	public Map getInfo(String ymd, String type) throws Exception {

		log.debug("조회기간 : " + ymd);
		log.debug("조회할 파일 종류 : " + type);
		
		TreeMap resultMap = new TreeMap();
		
		CConfigInfo ci			= new CConfigInfo();

		String errMsg	= "";
		boolean res		= false;

		try{
			// A compression exception is caught so its message can be added to the CMsgException
			// raised below. The same exception is raised when compressFile simply returns false.
			res = CCommonUtils.compressFile(ymd, type); 	
		}catch(Exception e){
			errMsg = e.getMessage();
		}
			
		String filePath		= ci.getTempPath(); 	
		// For type "Error" the archive is named "error.zip", and the map entry is "3/error.zip"
		// mapped to the temp path followed by that name.
		String fileName		= type.toLowerCase() + ".zip";

		if(res) {
			resultMap.put("3/"+fileName , filePath+fileName);
		} else{
			throw new CMsgException("요청한 로그 파일에 대한 압축 실패 " + errMsg, 123, "");
		}

		return resultMap;				
	}
}
