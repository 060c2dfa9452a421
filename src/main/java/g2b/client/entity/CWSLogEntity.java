package g2b.client.entity;

import java.util.Vector;

/**
 * 웹서비스 로그 엔티티 (WSLog.xml, 백업 경로의 WSLog_yyyyMMdd.xml)
 * 항목 경로(getRootElement)와 필드 경로(getPath(i) = 항목 경로 + "/gb:필드")를 준다.
 */
public class CWSLogEntity {

	/* 목록 항목 경로 */
	private static final String ITEM = "/gb:WSLog/WebServiceLog/WSLogList/WSLogListItem";

	/* 필드명 (인덱스 순서) */
	private static final String[] FIELDS = {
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
	};

	/** 목록 항목 하나의 XPath */
	public String getRootElement() {
		return ITEM;
	}

	/** i 번째 필드의 XPath */
	public String getPath(int i) {
		return new StringBuffer(ITEM).append("/gb:").append(FIELDS[i]).toString();
	}

	/** 모든 필드의 XPath. 호출자가 원소를 바꾸어 쓰므로 부를 때마다 새 Vector */
	public Vector getChildNodes() {
		Vector nodes = new Vector();
		for (int i = 0; i < FIELDS.length; i++) {
			nodes.addElement(getPath(i));
		}
		return nodes;
	}
}
