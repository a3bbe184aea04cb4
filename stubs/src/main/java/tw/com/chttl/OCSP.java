package tw.com.chttl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collection;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.ocsp.CertID;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPReqBuilder;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;

/**
 * STAND-IN for the card vendor library: asks the OCSP responder named in the certificate. The
 * answer counts only when its responder was issued by an authority that this library knows
 * (trust.pem: MOICA and GCA, not XCA2).
 */
public class OCSP {
    public static final int GOOD = 0;
    public static final int REVOKED = 1;
    public static final int NO_OCSP_URL = 12;
    public static final int OCSP_SIGNATURE_VERIFY_FAIL = 14;
    public static final int OCSP_CONNECTION_FAIL = 15;
    public static final int OCSP_SERVER_ERROR = 16;

    public static int checkStatus(X509Certificate cert) throws Exception {
        String url = CertUtil.getOCSP(cert);
        if (url == null) {
            return NO_OCSP_URL;
        }
        // The request names the issuer by the hashes of its name and key, as the certificate states them.
        byte[] issuerKeyHash = AuthorityKeyIdentifier.getInstance(
            ASN1OctetString.getInstance(cert.getExtensionValue(Extension.authorityKeyIdentifier.getId())).getOctets()).getKeyIdentifier();
        CertID id = new CertID(new AlgorithmIdentifier(OIWObjectIdentifiers.idSHA1),
            new DEROctetString(MessageDigest.getInstance("SHA-1").digest(cert.getIssuerX500Principal().getEncoded())),
            new DEROctetString(issuerKeyHash), new ASN1Integer(cert.getSerialNumber()));
        byte[] request = new OCSPReqBuilder().addRequest(new CertificateID(id)).build().getEncoded();

        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/ocsp-request");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(request);
        } catch (IOException e) {
            return OCSP_CONNECTION_FAIL;
        }
        OCSPResp response;
        try (InputStream in = connection.getInputStream()) {
            response = new OCSPResp(in);
        } catch (IOException e) {
            return OCSP_SERVER_ERROR;
        }
        if (response.getStatus() != OCSPResp.SUCCESSFUL) {
            return OCSP_SERVER_ERROR;
        }
        BasicOCSPResp basic = (BasicOCSPResp) response.getResponseObject();
        if (!signedByKnownResponder(basic)) {
            return OCSP_SIGNATURE_VERIFY_FAIL;
        }
        return basic.getResponses()[0].getCertStatus() == CertificateStatus.GOOD ? GOOD : REVOKED;
    }

    private static boolean signedByKnownResponder(BasicOCSPResp basic) throws Exception {
        JcaContentVerifierProviderBuilder verifiers = new JcaContentVerifierProviderBuilder();
        try (InputStream in = OCSP.class.getResourceAsStream("trust.pem")) {
            Collection<? extends java.security.cert.Certificate> known = CertificateFactory.getInstance("X.509").generateCertificates(in);
            for (X509CertificateHolder responder : basic.getCerts()) {
                for (java.security.cert.Certificate authority : known) {
                    if (responder.isSignatureValid(verifiers.build(authority.getPublicKey()))
                            && basic.isSignatureValid(verifiers.build(responder))) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
