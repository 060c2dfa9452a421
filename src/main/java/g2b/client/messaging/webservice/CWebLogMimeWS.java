package g2b.client.messaging.webservice;

import g2b.client.common.CCommonUtils;
import g2b.client.common.CConfigInfo;
import g2b.client.common.CLogging;
import g2b.client.common.CXmlCommonUtils;
import g2b.client.entity.CWSLogEntity;
import g2b.client.messaging.CMsgException;
import g2b.client.messaging.CWebLogSave;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.jdom.Document;

/**
 * <b>CWebLogMimeWS</b><br>
 * Web service를 통해 호출되는 WebLogSearch&MimeDownload의 기능을 수행한다.
 *
 */
public class CWebLogMimeWS {

  private HashMap soapInfor;
  private CLogging cl;

  public CWebLogMimeWS() {
  }

  public void init(HashMap soapInfor){
    this.soapInfor = soapInfor;
    cl = new CLogging("MESSAGING", "CWebLogMimeWS");
  }

  /**
   * 요청받은 파라미터를 이용하여 네트워크상의 실제 파일경로정보를 mapping하여
   * TreeMap 형태로 넘겨준다.
   * 여기서 TreeMap의 Key값은 File의 구분자와 실제 파일의 이름을 갖는다.
   * 반환된 값을 이용하여 mime파일을 만들어서 반환하는 부분에서 활용된다.<br>
   * <code>Map : 파일구분자/실제파일명 키값;파일경로...</code><br>
   * 파일구분자/실제파일명 폼은 나중에 다시사용될때 파일구분자만 분리하면...<br>
   * 파일 구분자와 실제파일이름을 분리해서 가질 필요 없이 사용될 수 있다는 잇점이 있음.<br>
   * TreeMap을 정렬하여 화면에 처리 순서를 일치시킬 수 있도록함.(Title 이용하기 위해)
   */
  public Map getInfo(String msgID, String docDiv, String attachDiv) throws Exception{

    TreeMap resultMap = new TreeMap(); // 처리결과가 담길 Map

    cl.info("getInfo시작 : " + CCommonUtils.getXmlDate());
    cl.debug("메시지ID : " + msgID);
    cl.debug("파일구분 : " + docDiv);
    cl.debug("첨부구분 : " + attachDiv);

    String year = "";
    String month = "";
    String day = "";
    String docName = getUnikey(msgID, docDiv);

    // 문서번호 길이에 따라 날짜 위치가 다르다. (25자리 / 20자리)
    if (docName.length()==25) {
      year  = docName.substring(6, 10);
      month = docName.substring(10, 12);
      day = docName.substring(12, 14);
    } else if (docName.length()==20) {
      year  = docName.substring(1, 5);
      month = docName.substring(5, 7);
      day = docName.substring(7, 9);
    } else {
      throw new CMsgException("유효한 문서번호가 아닙니다." ,121, "");
    }

    CConfigInfo ci = new CConfigInfo();
    // The value takes the form backPath + yyyy/MM/dd/ + docName. Only the key carries the "3/"
    // prefix.
    resultMap.put("3/"+docName, ci.getBackPath() + year + "/" + month + "/" + day + "/" + docName);

    return resultMap;
  }

  /**
   * 정보를 조회하여 uniKey값을 받아온다.
   * @param msgID : String : 메시지ID
   * @param docDiv : String : 파일구분 (R: 수신, S: 발송)
   * @return String : UNIKEY, 조회되지 않으면 빈 문자열
   */
  public String getUnikey(String msgID, String docDiv){
    CConfigInfo ci = new CConfigInfo();
    // The date is the text between the first '.' and the next '.' at or after index 15. If either
    // is missing, substring throws StringIndexOutOfBoundsException.
    String refDate = msgID.substring(msgID.indexOf(".") + 1, msgID.indexOf(".", 15));
    cl.debug("조회일자 : " + refDate);
    // WSLog_yyyyMMdd.xml : 메시지ID 의 일시(yyyyMMddHHmmss)에서 일자만 쓴다.
    String entityFile = ci.getBackPath() + CCommonUtils.getEntityPath(refDate) + "WSLog_" + refDate.substring(0, 8) + ".xml";
    // The file name is built from caller text, so the resolved path must stay inside the back
    // path. Otherwise the method returns "", as if nothing was found.
    if (!isUnderBase(ci.getBackPath(), entityFile)) {
      return "";
    }
    Document entityDoc = CXmlCommonUtils.getDocument(entityFile);
    CWebLogSave wls = new CWebLogSave();
    CWSLogEntity wle = new CWSLogEntity();
    // The service and binding keys are passed empty, so only msgID is matched. getUpdateIndex is
    // read on the same wls instance, and only after isLogSaved returns true.
    if (wls.isLogSaved("", "", msgID, entityDoc)) {
      // A docDiv other than "R" or "S" falls through and returns "".
      if (docDiv.equals("R")) { // 수신파일 요청시
        return CXmlCommonUtils.getValues(entityDoc, wle.getPath(9), wls.getUpdateIndex());
      } else if (docDiv.equals("S")) { // 발송파일 요청시
        return CXmlCommonUtils.getValues(entityDoc, wle.getPath(10), wls.getUpdateIndex());
      }
    }
    return "";
  }

  /**
   * Canonical paths resolve ".." and links before comparing. The trailing separator stops a
   * sibling such as base + "2" from matching. An IOException counts as outside.
   */
  private static boolean isUnderBase(String base, String path) {
    try {
      String basePath = new File(base).getCanonicalPath();
      String target = new File(path).getCanonicalPath();
      String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
      return target.startsWith(prefix);
    } catch (IOException e) {
      return false;
    }
  }

}
