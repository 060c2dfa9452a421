package g2b.client.entity;

/**
 * 웹서비스 오류 로그 엔티티 (WSErrLog.xml, 백업 경로의 WSErrLog_yyyyMMdd.xml)
 * 항목 경로(getRootElement)와 필드 경로(getPath(i) = 항목 경로 + "/gb:필드")를 준다.
 */
public class CWSErrLogEntity extends CListEntity {

	public CWSErrLogEntity() {
		super("/gb:WSErrLog/WebServiceErrorLog/WSErrorLogList/WSErrorLogListItem", new String[] {
			"Unikey.Identifier",	// 0
			"Error.Type.Indicator",	// 1
			"Error.Code",	// 2
			"ServiceKey.Identifier",	// 3
			"BindingKey.Identifier",	// 4
			"Message.Identifier",	// 5
			"Error.DateTime",	// 6
			"Error.Message.Text",	// 7
			"Error.Location.Text"	// 8
		});
	}
}
