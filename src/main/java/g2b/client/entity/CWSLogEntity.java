/*
 * Defines the web service log list: the item XPath plus 21 field names, where each name's array
 * index is the number callers pass to getPath.
 */
package g2b.client.entity;

/**
 * 웹서비스 로그 엔티티 (WSLog.xml, 백업 경로의 WSLog_yyyyMMdd.xml)
 * 항목 경로(getRootElement)와 필드 경로(getPath(i) = 항목 경로 + "/gb:필드")를 준다.
 */
public class CWSLogEntity extends CListEntity {

	/**
	 * Field order is fixed by the index comments; inserting or moving a name shifts every later
	 * getPath(i) to a different field.
	 */
	public CWSLogEntity() {
		super("/gb:WSLog/WebServiceLog/WSLogList/WSLogListItem", new String[] {
			"ServiceKey.Identifier",	// 0
			"BindingKey.Identifier",	// 1
			"Message.Identifier",	// 2
			"Requester.BusinessKey.Identifier",	// 3
			"Provider.BusinessKey.Identifier",	// 4
			"Sender.Identifier",	// 5
			"Receiver.Identifier",	// 6
			"Request.DateTime",	// 7
			"Response.DateTime",	// 8
			"Request.Document.Identifier",	// 9
			"Response.Document.Identifier",	// 10
			"Status.Code",	// 11
			"CPA.Identifier",	// 12
			"Conversation.Identifier",	// 13
			"RefToMessage.Identifier",	// 14
			"Soap.Timestamp.DateTime",	// 15
			"Description.Text",	// 16
			"Document.Code",	// 17
			"Provide.DateTime",	// 18
			"Provide.Document.Name",	// 19
			"Retry.Count"	// 20
		});
	}
}
