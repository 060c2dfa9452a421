/*
 * Resends a batch of stored MIME documents one row at a time. For each row it looks up an access
 * point from the service key, reads the saved MIME text from disk, and hands it with a header map
 * to CSndMsgPro.doSend. Each row holds {message id, service key, binding key, file name}. The
 * method returns a summary string rather than throwing for the failures it catches.
 */
package g2b.client.messaging;

import g2b.client.common.CCommonUtils;
import g2b.client.common.CConfigInfo;
import g2b.client.common.CLogging;
import g2b.common.soap.SWsdlToSoapMake;

import java.util.HashMap;

public class CMultiDocSend {
	private CConfigInfo CONFIG = null;
	private CLogging log = null;
	private CCommonUtils cu = null;
	private String logCODE = "MRETRY";
	private String ReqUnikey = "";
	private boolean isCon = false;
	public CMultiDocSend(){
		this.CONFIG = new CConfigInfo();
		this.cu = new CCommonUtils();
		this.log = new CLogging(this.logCODE, this.ReqUnikey);
	}	
	
	/**
	 * 클라이언트 전송모듈 재전송모듈
	 * 배열로 한꺼번에 보낸다.
	 * @param retryList String{문서번호, 서비스키, 바인딩키, 문서전송대기경로}
	 * @return 처리 결과 메시지
	 */
	public String multiretry(String[][] retryList) throws Exception{	
		String result = null;
		String mimeString = null;
		int sent = 0;
		try{
			try{
				for(int i = 0; i < retryList.length; i++){
					HashMap docInfor = new HashMap();
					SWsdlToSoapMake wtsm = new SWsdlToSoapMake();
					
					String accessPoint = (String)wtsm.getWSDLDocument(retryList[i][1]).get(1);
					// A missing access point throws out of the loop, so the remaining rows are
					// skipped and the result becomes the error message instead of the success
					// count.
					if(accessPoint == null || accessPoint.length() <= 0){
						throw new Exception("["+i+"]번째 문서에 대한 accesspoint 를 얻을수 없습니다.");
					}
					
					docInfor.put("MESSAGE_ID", retryList[i][0]); //메세지아이디
					docInfor.put("서비스키", retryList[i][1]);
					docInfor.put("바인딩키", retryList[i][2]);
					docInfor.put("ACCESSPOINT", accessPoint);
					

					// Index 3 both chooses the directory through getMimePath and is appended to
					// that directory as the file name.
					String mimeFpath = CCommonUtils.getMimePath(retryList[i][3]) + retryList[i][3];
					this.log.debug("[CMultiDocSend] 문서번호[" + retryList[i][0] + "] 문서경로["+mimeFpath+"]");
					mimeString = this.cu.getNormalString(mimeFpath); 
					
					//전송
					CSndMsgPro smp = new CSndMsgPro(this.logCODE, retryList[i][3]);
					// Only CMsgException is handled per row; the loop moves on to the next row and
					// sent is not incremented.
					try{
						smp.doSend(docInfor, mimeString);
						this.log.info("[CMultiDocSend] AccessPoint["+accessPoint+"]로전송완료");
						sent++;
					}catch(CMsgException me){
						this.log.error("[CMultiDocSend] 문서번호["+retryList[i][0]+"]에러["+String.valueOf(me.getMessage()).trim());
					}finally{		
						smp = null;
					}
					docInfor = null;	
				}
				// 전송이 완료된 문서만 센다 : CMsgException 으로 실패한 문서는 빠진다.
				result = "["+sent+"]개 문서 재전송 성공";				
			}catch(Exception e){
				e.printStackTrace();
				result = "문서전송시에러발생:"+String.valueOf(e.getMessage()).trim();
			}
		}catch(Throwable t){
			// 그 밖의 오류도 오류 메시지로 반환한다
			result = "문서전송시에러발생:"+t.getMessage();
		}
		return result;
	}
	
	
}
