/*
 * Fills the ClientVerInfo template from the PackInfo entity file. configure reads the entity and
 * SOAP-template directories from the configuration and creates the logger, so it must run before
 * xmlMake. xmlMake loads both documents and writes one CVListItem for each package record found in
 * the entity file.
 */
package g2b.client.messaging.webservice;

import g2b.client.common.CConfigInfo;
import g2b.client.common.CLogging;
import g2b.client.common.CXmlCommonUtils;
import g2b.client.entity.CPackInfoEntity;

import org.jdom.Document;

public class CVersionSearchXml {

	private String entityPath = "";
	private String xmlTempPath = "";
	private CLogging log;

	public void configure() {
		CConfigInfo config = new CConfigInfo();
		entityPath = config.getEntityPath();
		xmlTempPath = config.getSoapTempPath();

		log = new CLogging("MESSAGING", "CVersionSearchXml");
	}

	public Document xmlMake() throws Exception {

		log.debug("entityPath : " + entityPath);
		log.debug("xmlTempPath : " + xmlTempPath);

		CPackInfoEntity pie = new CPackInfoEntity();
		Document entityDoc = CXmlCommonUtils.getDocument(entityPath + "PackInfo.xml");
		Document wsrDoc = CXmlCommonUtils.getDocument(xmlTempPath + "ClientVerInfo.xml");

		// This is the number of package records under the entity root, and it sets how many list
		// items are written. With zero records the loop does not run and the template is returned
		// unfilled.
		int nodeNo = CXmlCommonUtils.getNodeNo(entityDoc, pie.getRootElement()); 

		for (int i = 0; i < nodeNo; i++) {
			// The template holds one CVListItem, and each later record gets a copy. With three
			// packages, items 0 to 2 exist by the time the values at index i are set.
			if (i > 0) {
				CXmlCommonUtils.copyNode(wsrDoc, "/gb:ClientVerInfo/Client.Package/CVList/CVListItem");
			}
			// Every item is marked as a "package" version. The identifier comes from entity path 0
			// and the version text from path 2; path 1 is not read.
			CXmlCommonUtils.setValues(wsrDoc, "/gb:ClientVerInfo/Client.Package/CVList/CVListItem/gb:Version.Type.Indicator", "package", i);

			CXmlCommonUtils.setValues(wsrDoc, "/gb:ClientVerInfo/Client.Package/CVList/CVListItem/gb:Client.Identifier", CXmlCommonUtils.getValues(entityDoc, pie.getPath(0), i), i);
			CXmlCommonUtils.setValues(wsrDoc, "/gb:ClientVerInfo/Client.Package/CVList/CVListItem/gb:Client.Version.Text", CXmlCommonUtils.getValues(entityDoc, pie.getPath(2), i), i);
			
		}
		
		log.info("Making XML document is finished.");
		return wsrDoc;
	}
}
