package g2b.client.entity;

/**
 * 전자서명 인증서 등록정보 엔티티 (CertInfo.xml)
 * 항목 경로(getRootElement)와 필드 경로(getPath(i) = 항목 경로 + "/gb:필드")를 준다.
 */
public class CCertInfoEntity extends CListEntity {

	public CCertInfoEntity() {
		super("/gb:CertInfo/CertifInfo/CertifInfoList/CertInfoListItem", new String[] {
			"BusinessKey.Identifier",	// 0
			"CertificationDN.Text",	// 1
			"SignCertification.Text",	// 2
			"Registration.DateTime"	// 3
		});
	}
}
