package g2b.client.messaging;

import g2b.client.common.CCommonUtils;
import g2b.client.common.CConfigInfo;
import g2b.client.common.CLogging;
import g2b.client.common.CXmlCommonUtils;
import g2b.client.entity.CWSLogEntity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Namespace;
import org.jdom.input.SAXBuilder;

// webservice의 로그를 저장하는 부분이다.
public class CWebLogSave {

    private String entityPath = "";
    private String entityFile = "";
    private String entityTemplateFile = "";
    private String backPath	= "";
    private Document entityDoc;

    private int updateIndex = -1;

    private CWSLogEntity wle = new CWSLogEntity();
    private CLogging log;

    public CWebLogSave()
    {
        configure();
    }

    private void configure()
    {

        CConfigInfo config = new CConfigInfo();
        entityPath = config.getEntityPath();
		backPath = config.getBackPath();

		String today = CCommonUtils.getDate();
        entityFile = backPath + CCommonUtils.getEntityPath() + "WSLog_" + today + ".xml";
        entityTemplateFile = entityPath + "WSLog.xml";

        log = new CLogging("MESSAGING", "CWebLogSave");

		// set doc
		entityDoc = readEntity(entityFile, entityTemplateFile);
    }

    public static void main(String[] args) {

        CWebLogSave weblog = new CWebLogSave();
        Vector dataSet = new Vector();
        dataSet.addElement("service00");
        dataSet.addElement("binding00");
        dataSet.addElement("messageid00");
        dataSet.addElement("reqbusi00");
        dataSet.addElement("resbusi00");
        dataSet.addElement("send00");
        dataSet.addElement("rcv00");
        dataSet.addElement("2004-06-29 09:45:27");
        dataSet.addElement("2004-06-29 09:46:33");
        dataSet.addElement("reqdoc00");
        dataSet.addElement("resdoc00");
        dataSet.addElement("N");
        dataSet.addElement("cpaid00");
        dataSet.addElement("conversationid00");
        dataSet.addElement("refmessageid00");
        dataSet.addElement("2004-06-29T09:45:27");
        dataSet.addElement("테스트서비스00");
        dataSet.addElement("TEST00");
        dataSet.addElement("2004-06-29 09:46:33");
        dataSet.addElement("");
        dataSet.addElement("1");

		String result = weblog.insert(dataSet);
        System.out.println("결과 : " + result);
    
	
	}



	/**
	 * 1. 로그를 파일에 저장하기 전에 이 함수를 호출해서 이미 해당 로그가 저장되어 있는지를 검사할 필요가 있다.
	 *    인자 : 로그를 저장할 때 입력할 정보 (ServiceKey.Identifier, BindingKey.Identifier, Message.Identifier)
     *    전달 타입 : string
     *    리턴 타입 : boolean
     *    결과 : 존재하면 true, 존재하지 않으면 false 반환
     *
	 */
	public boolean isLogSaved(String serviceKey, String bindingKey, String messageid) {

        return isLogSaved(serviceKey, bindingKey, messageid, entityDoc);
	}

	/**
	 * 2. 로그를 파일에 저장하기 전에 이 함수를 호출해서 이미 해당 로그가 저장되어 있는지를 검사할 필요가 있다.
	 *    인자 : 로그를 저장할 때 입력할 정보 (ServiceKey.Identifier, BindingKey.Identifier, Message.Identifier)
     *    전달 타입 : string
     *    리턴 타입 : boolean
     *    결과 : 존재하면 true, 존재하지 않으면 false 반환. 업데이트를 위한 업데이트 인덱스를 설정한다.
     *
	 */
	public boolean isLogSaved(String serviceKey, String bindingKey, String messageid, Document entityDoc) {

        Element rootElem = CXmlCommonUtils.selectNodes(entityDoc, "/gb:WSLog/WebServiceLog/WSLogList", 0);
        List entityData = rootElem.getChildren("WSLogListItem");
        Iterator itr = entityData.iterator();

        Element elem;
        String contents = "";
        boolean serviceMatch = false;
        boolean bindingMatch = false;
        boolean messageMatch = false;

        try {
			Namespace gbNamespace = entityDoc.getRootElement().getNamespace("gb");

            int i = 0;
            while(itr.hasNext()) {
                elem = (Element)itr.next();
                contents = elem.getChild("ServiceKey.Identifier", gbNamespace).getText();
                // 주어진 ServiceKey.Identifier 의 값이 없으면 무조건 matching 된 것으로 처리한다.
				if(serviceKey.length() > 0 && !contents.equals(serviceKey)) {
                    serviceMatch = false;
                }
                else {
                    serviceMatch = true;
                }

                contents = elem.getChild("BindingKey.Identifier", gbNamespace).getText();
                if(bindingKey.length() > 0 && !contents.equals(bindingKey)) {
                    bindingMatch = false;
                }
                else {
                    bindingMatch = true;
                }

                contents = elem.getChild("Message.Identifier", gbNamespace).getText();
                if(messageid.length() > 0 && !contents.equals(messageid)) {
                    messageMatch = false;
                }
                else {
                    messageMatch = true;
                }

                // 만약 모두 일치하다면 update index를 설정하고 빠져나간다.
				if(serviceMatch && bindingMatch && messageMatch) {
                    updateIndex = i;
                    break;
                }
                i++;
            }
        }
        catch (Exception e) {
            log.error(e, "");
            return false;
        }

        if(serviceMatch && bindingMatch && messageMatch) return true;
        else return false;
	}

	/**
	 * 3. 로그를 파일에 저장하는 함수이다.
	 *    인자 : 로그 정보, 즉 web service의 input, output등의 정보이다.
     *    전달 타입 : Vector
     *    리턴 타입 : String
     *    결과 : 성공시 insert success, 실패시 insert failure
	 */
	public String insert(Vector data) {

        try {
            // primary key는 무조건 있어야 한다. null 허용 안함.
            String serviceKey = (String)data.get(0);
            String bindingKey = (String)data.get(1);
            String messageid = (String)data.get(2);

			if(serviceKey == null) {
                log.error("primary key ServiceKey.Identifier is not allowed to be null");
                return "insert failure";
            }

            if(bindingKey == null) {
                log.error("primary key BindingKey.Identifier is not allowed to be null");
                return "insert failure";
            }

            if(messageid == null) {
                log.error("primary key Message.Identifier is not allowed to be null");
                return "insert failure";
            }

            Vector childNodes = wle.getChildNodes();

            // 입력한 데이터를 저장하기 위해서 tag를 추출한다.
            for(int i=0; i < childNodes.size(); i++) {
                String xpath = (String)childNodes.get(i);
				// 경로의 마지막 요소(태그명)만 남긴다.
				xpath = xpath.substring(xpath.lastIndexOf("/") + 1);
                childNodes.set(i, xpath);
            }

            // entityDOc에 데이터를 추가한다. (primary key 유효성 검사 금지, 별도로 check 함수를 이용해야 한다.)
			CXmlCommonUtils.makeNode(entityDoc, wle.getRootElement(), childNodes, data);

            // 업데이트 된 것을 파일에 저장한다.
			CXmlCommonUtils.saveFile(entityDoc, entityFile);

			return "insert success";
        }
        catch (Exception e) {
            log.error(e, "");
            return "insert failure";
        }
	}

	/**
	 * 4. 기존에 로그가 존재하는 경우 이 함수를 호출해서 로그를 업데이트 한다.
	 * 결과 : 성공시 update success, 실패시 update failure
	 */
	// 기존에 로그가 존재하는 경우 이 함수를 호출해서 로그를 업데이트 한다.
	public String update(Vector data) {

        try {
            String serviceKey = (String)data.get(0);
            String bindingKey = (String)data.get(1);
            String messageid = (String)data.get(2);

            // 로그가 파일에 존재하는지를 검사한다. 존재할 경우 updateIndex에 인덱스를 설정한다.
			if(isLogSaved(serviceKey, bindingKey, messageid)) {

                // update할 데이터가 없는 경우 실패를 리턴한다.
				if(updateIndex < 0) {
                    log.error("An error occurs when searching a row which is updated");
                    return "update failure";
                }

                // entityDOc에 데이터를 추가한다. (primary key 유효성 검사 금지, 별도로 check 함수를 이용해야 한다.)
				for(int i=0; i < data.size(); i++) {
                    // null 값이면 패스
					if(data.get(i) != null) {
                        CXmlCommonUtils.setValues(entityDoc, wle.getPath(i), (String)data.get(i), updateIndex);
                    }
                }

                // 업데이트 된 것을 파일에 저장한다.
				CXmlCommonUtils.saveFile(entityDoc, entityFile);

				return "update success";
            }
            else {
                log.error("no matching rows");
                return "update failure";
            }
        }
        catch (Exception e) {
            log.error(e, "");
            return "update failure";
        }

	}

	/**
	 * 5. 기존에 로그가 존재하는 경우 이 함수를 호출해서 로그를 삭제한다.
	 * 결과 : 성공시 delete success, 실패시 delete failure
	 */
	// 기존에 로그가 존재하는 경우 이 함수를 호출해서 로그를 삭제한다.
	public String delete(Vector data) {

        try {
            String serviceKey = (String)data.get(0);
            String bindingKey = (String)data.get(1);
            String messageid = (String)data.get(2);

			// 로그가 파일에 존재하는지를 검사한다. 존재할 경우 updateIndex에 인덱스를 설정한다.
			if(isLogSaved(serviceKey, bindingKey, messageid)) {
                // 삭제한다.
				CXmlCommonUtils.removeNode(entityDoc, wle.getRootElement(), updateIndex);
                // 업데이트 된 것을 파일에 저장한다.
				CXmlCommonUtils.saveFile(entityDoc, entityFile);
				return "delete success";
            }
            else return "delete failure";
        }
        catch (Exception e) {
            log.error(e, "");
            return "delete failure";
        }
	}

	public Document readEntity(String entityPath, String entityTemplate)
	{
		try (FileInputStream fis = new FileInputStream(entityPath)) {
			// build document object
			SAXBuilder builder = new SAXBuilder(false);
			return builder.build(fis);
		}
		catch (FileNotFoundException fe) {
			// entity 파일이 없는 경우 템플릿 파일을 읽어온다.
			try (FileInputStream fis = new FileInputStream(entityTemplate)) {
				// build document object
				SAXBuilder builder = new SAXBuilder(false);
				return builder.build(fis);
			}
			catch (FileNotFoundException fse) {
				log.error("entity 템플릿 파일이 지정한 경로에 존재하지 않습니다.");
				return null;
			}
			catch (Exception se) {
				log.error("entity 템플릿 파일을 읽어오는 과정에서 " + se.getMessage() + " 오류 발생");
				return null;
			}

		}
		catch (Exception e) {
			log.error("알수 없는 오류 발생, 신규 로그파일을 생성");
			log.error(e, "");

			log.debug("엔티티 파일에 문제 발생. 찌꺼기 제거 시작");
			// 닫는 루트 태그 뒤에 붙은 찌꺼기를 제거한다. 뒤에 찌꺼기가 없으면(루트 안쪽이 깨진 경우) 템플릿으로 새로 만든다.
			String xmlString = CCommonUtils.getNormalString(entityPath);
			if(xmlString.indexOf("</gb:WSLog>") > 0 && xmlString.indexOf("</gb:WSLog>")+11 < xmlString.length()) { // "</gb:WSLog>".length() = 11
				xmlString = xmlString.substring(0, xmlString.indexOf("</gb:WSLog>")+11);
			}
			else {
				xmlString = "";
			}

			log.debug("Test : " + xmlString);
			log.error("Size of modified log file : " + xmlString.length());
			// 기존에 있던 파일을 삭제한다.
			File fm = new File(entityPath);
			fm.delete();
			// 새롭게 파일을 만든다.
			if(xmlString.length() > 0)
				CCommonUtils.saveFile(xmlString, entityPath);

			log.debug("찌꺼기 제거 완료");

			return readEntity(entityPath, entityTemplate);
		}
	}

	public int getUpdateIndex() {
        return updateIndex;
    }

    public Document getEntityDoc() {
        return this.entityDoc;
    }
}
