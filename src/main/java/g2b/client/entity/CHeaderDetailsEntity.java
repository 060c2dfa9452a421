package g2b.client.entity;

/**
 * 문서 헤더(Header.Details) 항목 정의
 * 각 행 : {키, 설명, 필수여부(Y/N), XPath}
 * XPath 는 local-name() 으로 찾으므로 문서의 루트나 네임스페이스와 상관없이 맞는다.
 */
public class CHeaderDetailsEntity {

	/* Header.Details 아래의 필드 하나를 찾는 XPath */
	private static String head(String field) {
		return new StringBuffer("//*[local-name()='Header.Details']//*[local-name()='")
			.append(field).append("']").toString();
	}

	public static final String[][] HeaderInforv2 = {
		{"송신자ID",		"송신자 식별자",		"Y", head("Message.Sender.Identifier")},	// 0
		{"수신자ID",		"수신자 식별자",		"Y", head("Message.Receiver.Identifier")},	// 1
		{"문서기능",		"문서 기능코드",		"Y", head("Message.Function.Code")},		// 2
		{"문서코드",		"문서 종류코드",		"Y", head("Message.Type.Identifier")},		// 3
		{"문서명",		"문서 이름",		"Y", head("Message.Name")},				// 4
		{"문서버전",		"문서 버전",		"N", head("Message.Version.Identifier")},	// 5
		{"비고",		"메시지 비고",		"N", head("Message.Remark.Text")},			// 6
		{"문서관리번호",	"문서 관리번호",		"Y", head("Document.ManagementNumber.Text")},	// 7
		{"참조번호",		"참조 문서번호",		"N", head("Document.ReferenceNumber.Text")},	// 8
		{"문서비고",		"문서 비고",		"N", head("Document.Remark.Text")}			// 9
	};
}
