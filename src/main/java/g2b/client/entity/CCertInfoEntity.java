package g2b.client.entity;

import java.util.Vector;

/**
 * 전자서명 인증서 등록정보 엔티티 (CertInfo.xml)
 * 항목 경로(getRootElement)와 필드 경로(getPath(i) = 항목 경로 + "/gb:필드")를 준다.
 */
public class CCertInfoEntity {

	/* 목록 항목 경로 */
	private static final String ITEM = "/gb:CertInfo/CertifInfo/CertifInfoList/CertInfoListItem";

	/* 필드명 (인덱스 순서) */
	private static final String[] FIELDS = {
		"BusinessKey.Identifier",	// 0
		"CertificationDN.Text",	// 1
		"SignCertification.Text",	// 2
		"Registration.DateTime"	// 3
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
