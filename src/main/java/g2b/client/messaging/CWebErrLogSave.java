package g2b.client.messaging;

import g2b.client.common.CCommonUtils;
import g2b.client.common.CConfigInfo;
import g2b.client.common.CLogging;
import g2b.client.common.CXmlCommonUtils;
import g2b.client.entity.CWSErrLogEntity;

import java.io.FileInputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * 웹서비스 에러 로그 정보를 메시지 처리방에 따라 처리하는 클래스
 *
 */

public class CWebErrLogSave {

    private String entityPath = "";
    private String entityFile = "";
    private String entityTemplateFile = "";
    private String backPath = "";

    private org.jdom.Document entityDoc;

    private int updateIndex = -1;
    private CWSErrLogEntity wele = new CWSErrLogEntity();

    private CLogging log;

    public CWebErrLogSave() {
        configure();
    }

    private void configure() {
        CConfigInfo config = new CConfigInfo();

        entityPath = config.getEntityPath();
        backPath = config.getBackPath();

        String today = CCommonUtils.getDate();
        // One log file per day, named WSErrLog_<date>.xml. The date is fixed when the object is
        // built, so every later save goes to that day's file.
        entityFile = backPath + CCommonUtils.getEntityPath() + "WSErrLog_" + today + ".xml";
        entityTemplateFile = entityPath + "WSErrLog.xml";
        log = new CLogging("MESSAGING", "CWebErrLogSave");
        // Stays null if neither the day file nor the template can be read.
        entityDoc = readEntity(entityFile, entityTemplateFile);
    }

    /**
     * 매개변수부터 넘어온 데이터가 엔티티에 저장된 내용인지(Primary Key가 같은 내용인가) 알아본다.
     *
     * @param unikey - Unikey.Identifier 값
     * @param errorType - Error.Type.Indicator 값
     * @param errorCode - Error.Code 값
     * @return boolean 해당 데이터 묶음이 엔티티에 존재하면 true, 존재하지 않으면 false
     */
    public boolean isLogSaved(String unikey, String errorType, String errorCode) {
        return isLogSaved(unikey, errorType, errorCode, entityDoc);
    }

    /**
     * 매개변수부터 넘어온 데이터가 해당 엔티티에 저장된 내용인지(Primary Key가 같은 내용인가) 알아본다.
     *
     * @param unikey - Unikey.Identifier 값
     * @param errorType - Error.Type.Indicator 값
     * @param errorCode - Error.Code 값
     * @param entityDoc - 검사할 엔티티 문서
     * @return boolean 해당 데이터 묶음이 엔티티에 존재하면 true, 존재하지 않으면 false
     */
    public boolean isLogSaved(String unikey, String errorType, String errorCode, org.jdom.Document entityDoc) {
        // Entries are compared on three keys, Unikey.Identifier, Error.Type.Indicator and
        // Error.Code, all looked up in the gb namespace.
        org.jdom.Element rootElem = CXmlCommonUtils.selectNodes(entityDoc, "/gb:WSErrLog/WebServiceErrorLog/WSErrorLogList", 0);
        List entityData = rootElem.getChildren("WSErrorLogListItem");
        Iterator itr = entityData.iterator();

        String contents = "";
        boolean unikeyMatch = false;
        boolean typeMatch = false;
        boolean codeMatch = false;

        try {
            org.jdom.Namespace gbNamespace = entityDoc.getRootElement().getNamespace("gb");

            int i = 0;
            while (itr.hasNext()) {
                org.jdom.Element elem = (org.jdom.Element) itr.next();

                // 각 항목의 Unikey.Identifier, Error.Type.Indicator, Error.Code를 파라미터와 비교한다.
                contents = elem.getChild("Unikey.Identifier", gbNamespace).getText();
                if (contents.equals(unikey) == false) {
                    unikeyMatch = false;
                } else {
                    unikeyMatch = true;
                }

                contents = elem.getChild("Error.Type.Indicator", gbNamespace).getText();
                if (contents.equals(errorType) == false) {
                    typeMatch = false;
                } else {
                    typeMatch = true;
                }

                contents = elem.getChild("Error.Code", gbNamespace).getText();
                if (contents.equals(errorCode) == false) {
                    codeMatch = false;
                } else {
                    codeMatch = true;
                }

                // 하나라도 틀린게 있으면 해당정보가 엔티티에 없다고 판단하므로 저장한다.

                if (unikeyMatch && typeMatch && codeMatch) {
                    // 업데이트에서 사용하기 위한 부분
                    updateIndex = i;
                    break;
                }

                i++;
            }
        } catch (Exception e) {
            log.error(e, "");
            // A missing child element or any other error counts as "not saved", so insert goes
            // ahead.
            return false; // 에러가나면 무조건 저장
        }

        // The flags still hold true only when the loop broke on a match. An empty list or the last
        // entry not matching leaves at least one false.
        if (unikeyMatch && typeMatch && codeMatch) {
            return true;
        }

        return false;
    }

    /**
     * 매개변수부터 넘어온 데이터를 해당 엔티티 파일에 저장한다(추가한다).
     *
     * @param Vector
     *            data - 하나의 데이터 묶음.
     * @return String 저장이 실패한 경우 'insert failure'를 반환한다. 저장이 성공한 경우 'insert success'를 반환한다.
     */
    public String insert(Vector data) {
        try {
            String unikey = (String) data.get(0); // primary키 지정
            String errorType = (String) data.get(1); // primary키 지정
            String errorCode = (String) data.get(2); // primary키 지정

            // The duplicate check runs before the null checks. A null key never equals stored
            // text, so it reaches those checks.
            if (isLogSaved(unikey, errorType, errorCode) == false) {

                if (unikey == null) {
                    log.error("primary key Unikey.Identifier is not allowed to be null");
                    return "insert failure";
                }

                if (errorType == null) {
                    log.error("primary key Error.Type.Indicator is not allowed to be null");
                    return "insert failure";
                }

                if (errorCode == null) {
                    log.error("primary key Error.Code is not allowed to be null");
                    return "insert failure";
                }

                Vector childNodes = wele.getChildNodes();
                for (int i = 0; i < childNodes.size(); i++) {
                    String xpath = (String) childNodes.get(i);
                    // makeNode gets bare element names, so ".../Error.Code" becomes "Error.Code".
                    xpath = xpath.substring(xpath.lastIndexOf("/") + 1);
                    childNodes.set(i, xpath);
                }

                CXmlCommonUtils.makeNode(entityDoc, wele.getRootElement(), childNodes, data);
                // The first save after the template was loaded creates the day file.
                CXmlCommonUtils.saveFile(entityDoc, entityFile);

                return "insert success";

            } else {
                log.error("primary key unique constraint violence");
                return "insert failure";
            }
        } catch (Exception e) {
            log.error(e, "");
            return "insert failure";
        }
    }

    /**
     * 매개변수부터 넘어온 데이터를 해당 엔티티 파일에 저장한다(업데이트한다.).
     *
     * @param Vector
     *            data - 하나의 데이터 묶음.
     * @return String 저장이 실패한 경우 'update failure'를 반환한다. 저장이 성공한 경우 'update success'를 반환한다.
     */
    public String update(Vector data) {
        try {
            String unikey = (String) data.get(0); // primary키 지정
            String errorType = (String) data.get(1); // primary키 지정
            String errorCode = (String) data.get(2); // primary키 지정

            if (isLogSaved(unikey, errorType, errorCode) == true) {
                if (updateIndex < 0) {
                    return "update failure";
                }

                // Position i in data maps to wele.getPath(i). Null entries are skipped and keep
                // their stored value.
                for (int i = 0; i < data.size(); i++) {
                    if (data.get(i) != null) {
                        CXmlCommonUtils.setValues(entityDoc, wele.getPath(i), (String) data.get(i), updateIndex);
                    }
                }

                CXmlCommonUtils.saveFile(entityDoc, entityFile);

                return "update success";
            } else {
                return "update failure";
            }
        } catch (Exception e) {
            log.error(e, "");
            return "update failure";
        }
    }

    /**
     * 매개변수부터 넘어온 데이터를 해당 엔티티 파일에 저장한다(삭제한다).
     *
     * @param Vector
     *            data - 하나의 데이터 묶음.
     * @return String 저장이 실패한 경우 'delete failure'를 반환한다. 저장이 성공한 경우 'delete success'를 반환한다.
     */
    public String delete(Vector data) {
        try {
            String unikey = (String) data.get(0); // primary키 지정
            String errorType = (String) data.get(1); // primary키 지정
            String errorCode = (String) data.get(2); // primary키 지정

            if (isLogSaved(unikey, errorType, errorCode) == false) {
                return "delete failure";
            }

            // Removes the entry found by the isLogSaved call just above.
            CXmlCommonUtils.removeNode(entityDoc, wele.getRootElement(), updateIndex);
            CXmlCommonUtils.saveFile(entityDoc, entityFile);

            return "delete success";
        } catch (Exception e) {
            log.error(e, "");
            return "delete failure";
        }
    }

    /**
     * 엔티티 정보를 읽어와서 JDOM Object로 저장한다.
     *
     * @param String
     *            entityPath - 엔티티 파일 경로
     * @param String
     *            entityTemplate - 엔티티를 처음 생성할 때 사용할 템플릿 파일
     * @return org.jdom.Document
     */
    public org.jdom.Document readEntity(String entityPath, String entityTemplate) {
        try (FileInputStream fis = new FileInputStream(entityPath)) {

            org.jdom.input.SAXBuilder builder = new org.jdom.input.SAXBuilder(false);
            return builder.build(fis);
        } catch (java.io.FileNotFoundException fe) {
            // 엔티티 파일이 없는 경우 템플릿 파일을 읽는다.
            try (FileInputStream fis = new FileInputStream(entityTemplate)) {
                org.jdom.input.SAXBuilder builder = new org.jdom.input.SAXBuilder(false);
                return builder.build(fis);
            } catch (java.io.FileNotFoundException fse) {
                log.error("entity 템플릿 파일이 지정한 경로에 존재하지 않습니다.");
                return null;
            } catch (Exception se) {
                log.error(new StringBuffer("entity 템플릿 파일을 읽어오는 과정에서 ").append(se.getMessage()).append(" 오류 발생").toString());
                return null;
            }
        } catch (Exception e) {
            // 파싱 오류 등
            log.error(new StringBuffer("entity파일을 읽어오는 과정에서 ").append(e.getMessage()).append(" 오류 발생").toString());
            return null;
        }
    }

    /**
     *
     * @return org.jdom.Document
     */
    public org.jdom.Document getEntityDoc() {
        return entityDoc;
    }

}
