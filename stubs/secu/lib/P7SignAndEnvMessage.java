/*
 * Stand-in for the commercial toolkit class secu.lib.P7SignAndEnvMessage:
 * PKCS#7 (CMS) signed-and-enveloped files through Bouncy Castle (bcpkix) over the JDK's JCA.
 * create signs the file with the own key (SignedData, content and signer certificate included)
 * and envelopes the result for the recipient certificate (EnvelopedData, AES-256-CBC, RSA key
 * transport), written as DER. verify decrypts with the own key, checks every signature against
 * the certificate carried in the SignedData and writes the signed content.
 */
package secu.lib;

import java.io.File;
import java.nio.file.Files;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientId;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

import signgate.crypto.util.CertUtil;

public class P7SignAndEnvMessage {

	private Secu secu = null;

	public P7SignAndEnvMessage(Secu secu) {
		this.secu = secu;
	}

	/** inPath 를 서명하고 recipientCert(PEM)의 주인에게 봉투화해 outPath 에 쓴다. 두 번호는 쓰지 않는다. */
	public boolean create(int certIndex, int certType, String recipientCert, String inPath, String outPath, boolean isFile) throws Exception {
		byte[] content = Files.readAllBytes(new File(inPath).toPath());
		X509Certificate own = secu.getCertificate();

		CMSSignedDataGenerator sg = new CMSSignedDataGenerator();
		sg.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
			.build(new JcaContentSignerBuilder(own.getSigAlgName()).build(secu.getPrivateKey()), own));
		sg.addCertificates(new JcaCertStore(Collections.singletonList(own)));
		CMSSignedData signed = sg.generate(new CMSProcessableByteArray(content), true);

		X509Certificate recipient = new CertUtil(recipientCert.getBytes("ISO-8859-1")).getX509Certificate();
		CMSEnvelopedDataGenerator eg = new CMSEnvelopedDataGenerator();
		eg.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(recipient));
		CMSEnvelopedData env = eg.generate(new CMSProcessableByteArray(signed.getEncoded()),
			new JceCMSContentEncryptorBuilder(CMSAlgorithm.AES256_CBC).build());

		Files.write(new File(outPath).toPath(), env.getEncoded());
		return true;
	}

	/** inPath 를 자기 키로 풀고 서명을 검증해, 서명된 원문을 outPath 에 쓴다. 서명이 틀리면 false. */
	public boolean verify(int certIndex, int certType, String inPath, String outPath, boolean isFile) throws Exception {
		CMSEnvelopedData env = new CMSEnvelopedData(Files.readAllBytes(new File(inPath).toPath()));
		RecipientInformation ri = env.getRecipientInfos().get(new JceKeyTransRecipientId(secu.getCertificate()));
		if (ri == null) throw new Exception("이 인증서 앞으로 봉투화된 메시지가 아닙니다.");
		byte[] inner = ri.getContent(new JceKeyTransEnvelopedRecipient(secu.getPrivateKey()));

		CMSSignedData signed = new CMSSignedData(inner);
		Collection signers = signed.getSignerInfos().getSigners();
		if (signers.isEmpty()) return false;
		for (Iterator it = signers.iterator(); it.hasNext();) {
			SignerInformation si = (SignerInformation) it.next();
			Collection certs = signed.getCertificates().getMatches(si.getSID());
			if (certs.isEmpty()) return false;
			X509CertificateHolder holder = (X509CertificateHolder) certs.iterator().next();
			try {
				if (!si.verify(new JcaSimpleSignerInfoVerifierBuilder().build(holder))) return false;
			} catch (CMSException e) {
				return false; // 다이제스트 불일치 등
			}
		}
		Files.write(new File(outPath).toPath(), (byte[]) signed.getSignedContent().getContent());
		return true;
	}
}
