package g2b.client.messaging;

import g2b.client.common.CConfigInfo;
import g2b.client.common.CLogging;
import g2b.client.common.CXmlCommonUtils;
import g2b.client.entity.CCertInfoEntity;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Namespace;

/** 
 * 전자입찰서명서 등록 정보 저장
 * <br>1) 설명 : 전자입찰서명서 등록정보를 엔티티파일(CertInfo.xml)에 <br>
 *    삽입, 수정, 삭제한다.<br>
 */

public class CCertInfoSave {	
	
	/* 엔티티파일 경로 */
	private String entityPath = "";
	
	/* 등록정보 엔티티파일 */
	private String entityFile = "";

	/* 등록정보 엔티티 doc */
	private Document entityDoc;
	
	/* 엔트리 수정 인덱스 */
	private int updateIndex = -1;
	
	/* CCertInfoEntity객체 생성 */
	private CCertInfoEntity cie = new CCertInfoEntity();

	/* 로그객체 */
	private CLogging log;
	
	/**
	 * <br>1) 설명 : 전자입찰서명서등록정보를 저장하는 클레스 프로퍼티설정
	 */
	public CCertInfoSave() {
		// Reads CertInfo.xml once, so entityDoc is the in-memory copy that every lookup and save
		// on this instance works on.
		this.configure();
	}	
	
	/**
	 * 클래스 환경설정
 	 * <br>1) 설명 : entity경로, 엔티티파일 등 환경설정.<br>
	 */
	private void configure() {
		CConfigInfo config = new CConfigInfo();
		entityPath = config.getEntityPath();
		// entityPath is joined with no separator, so it must already end in one, e.g. "conf/"
		// gives "conf/CertInfo.xml".
		entityFile = new StringBuffer(entityPath).append("CertInfo.xml").toString();
		entityDoc = CXmlCommonUtils.getDocument(entityFile);	
		log = new CLogging("MESSAGING", "CCertInfoSave");
	}

	/**
	 * 저장된 공고정보에 있는지 확인한다.
	 * @param businessKey - businessKey
	 * @return boolean
	 * <br>1) return : boolean 리턴(true or false)<br>
	 */
	public boolean isLogSaved(String businessKey) {
		return isLogSaved(businessKey, this.entityDoc);
	}
	
	/**
	 * 저장된 공고정보에 있는지 확인한다.
	 * @param businessKey - businessKey
	 * @param entityDoc - entityDoc
	 * @return boolean
	 * <br>1) return : boolean 리턴(true or false)<br>
	 */
	public boolean isLogSaved(String businessKey, Document entityDoc) {
		return isLogSaved(businessKey, "businessKey", entityDoc);
	}
	
	/**
	 * 저장된 공고정보에 있는지 확인한다.
	 * @param key - 검색값
	 * @param column - 필드명
	 * @return boolean
	 * <br>1) return : boolean 리턴(true or false)<br>
	 */
	public boolean isLogSaved(String key, String column) {
		return isLogSaved(key, column, this.entityDoc);
	}
	
	/**
	 * 저장된 공고정보에 있는지 확인한다.
	 * @param key - 검색값
	 * @param column - 필드명
	 * @param entityDoc - entityDoc
	 * @return boolean
	 * <br>1) return : boolean 리턴(true or false)<br>
	 */
	public boolean isLogSaved(String key, String column, Document entityDoc) {
		// These three lines run outside the try, so a document without the CertifInfoList node
		// throws instead of returning false. Only the first matching node is searched.
		Element rootElem = CXmlCommonUtils.selectNodes(entityDoc, "/gb:CertInfo/CertifInfo/CertifInfoList", 0);
		List entityData = rootElem.getChildren("CertInfoListItem");
		Iterator itr = entityData.iterator();
		String contents = "";
		boolean result = false;
		
		try {
			Namespace gbNamespace = entityDoc.getRootElement().getNamespace("gb");
			
			int i = 0;
			while(itr.hasNext()) {
				Element elem = (Element)itr.next();
				// column must be one of the four names below, each mapped to one child element in
				// the gb namespace.
				if(column.equals("businessKey")) {
					contents = elem.getChild("BusinessKey.Identifier", gbNamespace).getText();
				}
				else if(column.equals("certificationDN")) {
					contents = elem.getChild("CertificationDN.Text", gbNamespace).getText();
				}
				else if(column.equals("signCertification")) {
					contents = elem.getChild("SignCertification.Text", gbNamespace).getText();
				}
				else if(column.equals("registration")) {
					contents = elem.getChild("Registration.DateTime", gbNamespace).getText();
				}
					
				if (!contents.equals(key)) {
					result = false;	
				}
				else {
					result = true;
				}
				// The first matching item wins. updateIndex is its zero-based position among the
				// CertInfoListItem children. It is not reset on a miss, so it keeps the position
				// from the last successful lookup.
				if (result) {
					this.updateIndex = i; 
					return result;
				}
				i++;
			}
		} catch (Exception e) {
			log.error(e, "");
			return false;
		}
		return result;
	}
	
	/**
	 * <br>1) 설명 : 해당 키항목들이 저장된 엔티티파일에 있는지 없는지 여부 조사<br>
	 * @param keys Vector
	 * @param columns Vector
	 * @return boolean
	 * <br>1) return : boolean<br>
	 */	
	public boolean isLogSaved(Vector keys, Vector columns) {
		return isLogSaved(keys, columns, this.entityDoc);
	}
	
	/**
	 * <br>1) 설명 : 해당 키항목들이 저장된 엔티티파일에 있는지 없는지 여부 조사<br>
	 * @param keys Vector
	 * @param columns Vector
	 * @param entityDoc Document
	 * @return boolean
	 * <br>1) return : boolean<br>
	 */	
	public boolean isLogSaved(Vector keys, Vector columns, Document entityDoc) {
		Element rootElem = CXmlCommonUtils.selectNodes(entityDoc, "/gb:CertInfo/CertifInfo/CertifInfoList", 0);
		List entityData = rootElem.getChildren("CertInfoListItem");
		Iterator itr = entityData.iterator();
		boolean result = false;

		try {
			Namespace gbNamespace = entityDoc.getRootElement().getNamespace("gb");
			HashMap contents = new HashMap();
			int i = 0;
			while(itr.hasNext()) {
				Element elem = (Element)itr.next();
				contents.put("businessKey", elem.getChild("BusinessKey.Identifier", gbNamespace).getText());
				contents.put("certificationDN", elem.getChild("CertificationDN.Text", gbNamespace).getText());
				contents.put("signCertification", elem.getChild("SignCertification.Text", gbNamespace).getText());
				contents.put("registration", elem.getChild("Registration.DateTime", gbNamespace).getText());
				// keys and columns are paired by position, so keys.get(j) is compared with column
				// j. keys may be longer than columns, and extra elements are ignored. With an
				// empty columns vector, no item ever matches.
				for(int j = 0; j < columns.size(); j++) {
					String content = (String)contents.get(columns.get(j));
					if (!content.equals(keys.get(j))) {
						result = false;	
						break;
					}
					else {
						result = true;
					}
				}

				// Every listed column must match within the same item. One mismatch breaks to the
				// next item with result false.
				if (result) {
					this.updateIndex = i; 
					return result;
				}
				i++;
			}
		} catch (Exception e) {
			log.error(e, "");
			return false;
		}
		return result;		
	}
	
	/**
	 * <br>1) 설명 : 전자입찰서명서등록정보 중 필요한 정보들을 저장한다.<br>
	 * @param data Vector
	 * @return String
	 * <br>1) return : String<br>
	 */
	public String insert(Vector data) {
		try {
			String DN = (String)data.get(1);
			Vector columns = new Vector();
			columns.addElement("businessKey");
			columns.addElement("certificationDN");
			// Only the first two elements of data are compared, as businessKey and
			// certificationDN.
			boolean saved = isLogSaved(data, columns);
			
			if (!saved) {
				// A null DN never equals stored text, so the lookup above reports no match and the
				// insert is refused here.
				if (DN == null) {
					return "insert failure";
				}
				else {
					Vector childNodes = this.cie.getChildNodes();
					
					/* entityNode생성에 쓰이는 childNode는 nodename만 있어야한다. ex)gb:Test */
					for (int i = 0; i < childNodes.size(); i++) {
						String xpath = (String)childNodes.get(i);
						// Keeps only the last path step, e.g. "/gb:CertInfo/x/gb:Test" becomes
						// "gb:Test".
						xpath = xpath.substring(xpath.lastIndexOf("/") + 1);
						childNodes.set(i, xpath);
					}
					CXmlCommonUtils.makeNode(this.entityDoc, this.cie.getRootElement(), childNodes, data);
					// Each insert, update or delete writes the whole document back to the file.
					CXmlCommonUtils.saveFile(this.entityDoc, entityFile);
					return "insert success";
				}
			}
			else {
				return "insert failure";
			}
		} catch (Exception e) {
			log.error(e, "");
			return "insert failure";
		}
	}
	
	/**
	 * <br>1) 설명 : 전자입찰서명서등록정보 중 필요한 정보들을 수정한다.<br>
	 * @param data Vector
	 * @return String
	 * <br>1) return : String<br>
	 */
	public String update(Vector data) {
		try {
			Vector columns = new Vector();
			columns.addElement("businessKey");
			columns.addElement("certificationDN");
			boolean saved = isLogSaved(data, columns);
			
			if (saved) {
				if (this.updateIndex < 0) {
					return "update failure";
				}
				else {
					for (int i = 0; i < data.size(); i++) {
						// Element i of data is written to the entity's i-th path. A null element
						// leaves that stored field unchanged.
						if (data.get(i) != null) {
							CXmlCommonUtils.setValues(this.entityDoc, cie.getPath(i), (String)data.get(i), this.updateIndex);
						}
					}
					CXmlCommonUtils.saveFile(this.entityDoc, entityFile);
					return "update success";
				}
			}
			else {
				return "update failure";
			}
		} catch (Exception e) {
			log.error(e, "");
			return "update failure";
		}
	}
	
	/**
	 * <br>1) 설명 : 전자입찰서명서등록정보를 삭제한다.<br>
	 * @param data Vector
	 * @return String
	 * <br>1) return : String<br>
	 */	
	public String delete(Vector data) {
		try {
			Vector columns = new Vector();
			columns.addElement("businessKey");
			columns.addElement("certificationDN");
			boolean saved = isLogSaved(data, columns);
			
			if (!saved) {
				return "delete failure";
			}
			else {
				// Removes the item found by the lookup just above; this relies on the updateIndex
				// it set.
				CXmlCommonUtils.removeNode(this.entityDoc, this.cie.getRootElement(), this.updateIndex);
				CXmlCommonUtils.saveFile(this.entityDoc, entityFile);
				return "delete success";
			}
		} catch (Exception e) {
			log.error(e, "");
			return "delete failure";
		}		
	}
	
	/**
	 * 매개변수 전자입찰서명서등록정보를 <br>
	 * 엔티티파일에 삽입(없을 경우), 수정(있을 경우)한다.<br>
 	 * <br>1) 설명 : 엔티티파일에 전자입찰서명서등록정보가 있는지 여부에 따라 INSERT 또는 UPDATE를 판별한다.<br>
	 * @param data - 전자입찰서명서등록항목들.
	 * @return String
	 * <br>1) return : String<br>
	 */
	public String manage(Vector data) {
		try {
			String result = "";
			Vector columns = new Vector();
			columns.addElement("businessKey");
			columns.addElement("certificationDN");
			// update and insert repeat this lookup themselves against the same entityDoc, so both
			// make the same decision.
			boolean saved = isLogSaved(data, columns);
	
			if (saved) {
				System.out.println("The entity file(CertInfo) already has a data set which you're trying to save. Method update() will be called.");
				result = update(data);
			}
			else {
				System.out.println("The entity file(CertInfo) doesn't have a data set which you're trying to save. Method insert() will be called.");
				result = insert(data);
			}
	
			return result;
		} catch (Exception e) {
			log.error(e, "");
			return "insert/update failure";
		}
	}
	
	/**
	 * @return int
	 * <br>1) return : int<br>
	 */	
	public int getUpdateIndex() {
		return this.updateIndex;
	}
	
	/**
	 * @return Document
	 * <br>1) return : Document<br>
	 */	
	public Document getEntityDoc() {
		return this.entityDoc;
	}
}
