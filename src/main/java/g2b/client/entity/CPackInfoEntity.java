package g2b.client.entity;

/**
 * 클라이언트 패키지 정보 엔티티 (PackInfo.xml)
 * 항목 경로(getRootElement)와 필드 경로(getPath(i) = 항목 경로 + "/gb:필드")를 준다.
 */
public class CPackInfoEntity extends CListEntity {

	public CPackInfoEntity() {
		super("/gb:PackInfo/PackageInfo/PackInfoList/PackInfoListItem", new String[] {
			"Package.Identifier",	// 0
			"Package.Name",	// 1
			"Package.Version.Text"	// 2
		});
	}
}
