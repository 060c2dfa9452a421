package g2b.client.entity;

/**
 * 클라이언트 상태 엔티티 (CDaemonMoniter.setDemonStatus() 가 만드는 문서)
 * 항목 경로(getRootElement)와 필드 경로(getPath(i) = 항목 경로 + "/gb:필드")를 준다.
 */
public class CSysLogEntity extends CListEntity {

	public CSysLogEntity() {
		super("/gb:SysLog/SystemLog/SysLogList/SysLogListItem", new String[] {
			"Process.Identifier",	// 0
			"Process.Status.Code",	// 1
			"Check.DateTime",	// 2
			"Description.Text"	// 3
		});
	}
}
