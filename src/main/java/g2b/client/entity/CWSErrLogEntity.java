package g2b.client.entity;

import java.util.Vector;

/**
 * 웹서비스 오류 로그 엔티티 (WSErrLog.xml, 백업 경로의 WSErrLog_yyyyMMdd.xml)
 * 항목 경로(getRootElement)와 필드 경로(getPath(i) = 항목 경로 + "/gb:필드")를 준다.
 */
public class CWSErrLogEntity {

	/* 목록 항목 경로 */
	private static final String ITEM = "/gb:WSErrLog/WebServiceErrorLog/WSErrorLogList/WSErrorLogListItem";

	/* 필드명 (인덱스 순서) */
	private static final String[] FIELDS = {
		"Unikey.Identifier",	// 0
		"Error.Type.Indicator",	// 1
		"Error.Code",	// 2
		"ServiceKey.Identifier",	// 3
		"BindingKey.Identifier",	// 4
		"Message.Identifier",	// 5
		"Error.DateTime",	// 6
		"Error.Message.Text",	// 7
		"Error.Location.Text"	// 8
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
