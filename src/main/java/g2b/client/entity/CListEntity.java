package g2b.client.entity;

import java.util.Vector;

/**
 * 목록형 엔티티 파일의 공통 부분.
 * 항목 경로(getRootElement)와 필드 경로(getPath(i) = 항목 경로 + "/gb:필드")를 준다.
 */
public class CListEntity {

	/* 목록 항목 경로 */
	private String item;

	/* 필드명 (인덱스 순서) */
	private String[] fields;

	protected CListEntity(String item, String[] fields) {
		this.item = item;
		this.fields = fields;
	}

	/** 목록 항목 하나의 XPath */
	public String getRootElement() {
		return item;
	}

	/** i 번째 필드의 XPath */
	public String getPath(int i) {
		return new StringBuffer(item).append("/gb:").append(fields[i]).toString();
	}

	/** 모든 필드의 XPath. 호출자가 원소를 바꾸어 쓰므로 부를 때마다 새 Vector */
	public Vector getChildNodes() {
		Vector nodes = new Vector();
		for (int i = 0; i < fields.length; i++) {
			nodes.addElement(getPath(i));
		}
		return nodes;
	}
}
