/*
 * Builds the transfer-result query XML from a daily web-service log file. Callers set the four
 * keys, then call configure() and then xmlMake(); configure() must come first because xmlMake()
 * uses the logger, helper objects and paths it sets. xmlMake() loads the ClientWsInfo.xml
 * template, rejects any empty key, and finds the log file for the request date. If that log holds
 * a matching entry, it copies each entity field into the template's WebServiceLog node.
 */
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

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Namespace;

/**
 * <b>CWebLogSearchXml</b><br>
 * 전송결과 조회시 XML생성하는 부분<br>
 *
 */
public class CWebLogSearchXml {

  private String entityPath = ""; // Entity파일 경로
  private String xmlTempPath = ""; // 임시 레이아웃 경로
  private String backPath = ""; // 원본 XML파일 경로
  /**
   * The key fields start as "" so the length checks in xmlMake() fail with a message rather than a
   * NullPointerException, unless a setter was given null.
   */
  private String serviceKey = ""; // 서비스키
  private String bindingKey = ""; // 바인딩키
  private String messageId = ""; // 메시지 ID
  private String reqDate = ""; // 요청일시

  private CWebLogSave wls; // WebLogSave 객체
  private CWSLogEntity wle; // WS로그 Entity 객체

  private CLogging cl;

  /**
   * 생성자
   */
  public CWebLogSearchXml() {

  }

  /**
   * 여러가지 처리 인스턴스 및 환경설정을 초기화한다.<br>
   * 처리 인스턴스 생성 : CWebLogSave, CWSLogEntity<br>
   * 환경설정 : Entity파일, 임시 레이아웃, 백업파일 경로<br>
   */
  public void configure() {

    wls = new CWebLogSave();
    wle = new CWSLogEntity();
    CConfigInfo config = new CConfigInfo();

    entityPath = config.getEntityPath();
    xmlTempPath = config.getSoapTempPath();
    backPath = config.getBackPath();
    cl = new CLogging("MESSAGING", "CWebLogSearchXml");

  }

  /**
   * 완성된 XML를 반환한다.<BR>
   * 내부 헤더정보는 만들지 않음(나중에 CMakeHeaderDetail 클래스 사용)
   *
   * @return Document
   */
  public Document xmlMake() throws Exception {

    Document wsrDoc = CXmlCommonUtils.getDocument(xmlTempPath + "ClientWsInfo.xml"); // 완성될 문서

    // 필요한 정보 Check
    // 서비스키
    if (serviceKey.length() > 0){
      
    } else {
      throw new CMsgException("서비스키의 값이 없습니다." ,122, "");
    }
    
    // 바인딩키
    if (bindingKey.length() > 0){

    } else {
      throw new CMsgException("바인딩키의 값이 없습니다." ,122, "");
    }

    // MESAGE ID
    if (messageId.length() > 0){

    } else {
      throw new CMsgException("메시지ID의 값이 없습니다." ,122, "");
    }
    
    // 요청일시
    if (reqDate.length() > 0){

    } else {
      throw new CMsgException("요청일자 값이 없습니다." ,122, "");
    }

    cl.debug("서비스키 : " + serviceKey);
    cl.debug("바인딩키 : " + bindingKey);
    cl.debug("MESSAGE ID : " + messageId);
    cl.debug("요청일자 : " + reqDate);

    // Hyphens are removed before the first eight characters are kept, so a request date of the
    // form yyyy-MM-dd... becomes yyyyMMdd. A date with fewer than eight digits throws
    // StringIndexOutOfBoundsException.
    String logDate = CCommonUtils.convertString(reqDate, "-", "");
    logDate = logDate.substring(0, 8);
    
    // 로그저장일자의 로그파일을 찾는다.
    String entityFile = backPath + logDate.substring(0, 4) + "/" + logDate.substring(4, 6) + "/" + "WSLog_" + logDate + ".xml";
    // A log path that resolves outside backPath returns the unfilled template instead of raising
    // an error.
    if (!isUnderBase(backPath, entityFile)) {
      return wsrDoc;
    }
    Document entityDoc = CXmlCommonUtils.getDocument(entityFile);
    // A log file that could not be loaded also returns the template with no detail data.
    if (entityDoc==null) {
      return wsrDoc;
    }

    // 처리 데이터의 존재여부확인(wls의 isLogSaved()메소드 사용)
    if(wls.isLogSaved(serviceKey, bindingKey, messageId, entityDoc)) {

      Element parentElem = CXmlCommonUtils.selectNodes(wsrDoc, "/gb:ClientWsInfo/Client.WebServiceLog", 0);
      
      // Detail데이터 부분을 만든다.
      Namespace wsrName = wsrDoc.getRootElement().getNamespace("gb");
      Element wsrElem = null;
      Element wsrElemRes = null;

      CXmlCommonUtils.pruneChildren(wsrDoc, "/gb:ClientWsInfo/Client.WebServiceLog", 0);
      
      for (int i=0; i<wle.getChildNodes().size(); i++) {
        // Every path uses the same getUpdateIndex() position, so all copied fields come from one
        // log entry.
        wsrElem = CXmlCommonUtils.selectNodes(entityDoc, wle.getPath(i), wls.getUpdateIndex());
        // The element is cloned because a JDOM element already attached to entityDoc cannot also
        // be added under the template. The clone then takes the template's gb namespace.
        wsrElemRes = (Element)wsrElem.clone();
        wsrElemRes.setNamespace(wsrName);
        parentElem.addContent(wsrElemRes);
      }
      cl.info("Making XML document is finished.");

    }  else {
      throw new CMsgException("조회 결과가 없습니다.", 121, "");
    }

    return wsrDoc;
  }

  /**
   * Canonical paths resolve ".." segments before the prefix test. Adding the separator keeps a
   * sibling such as base "/back" from matching "/backup/x". Any IOException counts as outside the
   * base.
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

  public String getServiceKey() {
    return serviceKey;
  }

  public String getBindingKey() {
    return bindingKey;
  }


  public String getMessageId() {
    return messageId;
  }


  public String getReqDate() {
    return reqDate;
  }



  public void setServiceKey(String value) {
    serviceKey = value;
  }

  public void setBindingKey(String value) {
    bindingKey = value;
  }

  public void setMessageId(String value) {
    messageId = value;
  }

  public void setReqDate(String value) {
    reqDate = value;
  }


}
