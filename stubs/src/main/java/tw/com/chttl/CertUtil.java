package tw.com.chttl;

import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.Extension;

/** STAND-IN for the card vendor library: reads what a card certificate says about itself. */
public class CertUtil {

    /** XCA, MOICA or GCA, from the issuer's name. */
    public static String getCertType(X509Certificate cert) {
        String issuer = cert.getIssuerX500Principal().getName();
        for (String type : new String[] {"MOICA", "GCA", "XCA"}) {
            if (issuer.contains(type)) {
                return type;
            }
        }
        return "UNKNOWN";
    }

    /** The OCSP address of the certificate's authority information access, or null. */
    public static String getOCSP(X509Certificate cert) {
        byte[] extension = cert.getExtensionValue(Extension.authorityInfoAccess.getId());
        if (extension == null) {
            return null;
        }
        AuthorityInformationAccess aia = AuthorityInformationAccess.getInstance(ASN1OctetString.getInstance(extension).getOctets());
        for (AccessDescription description : aia.getAccessDescriptions()) {
            if (description.getAccessMethod().equals(AccessDescription.id_ad_ocsp)) {
                return DERIA5String.getInstance(description.getAccessLocation().getName()).getString();
            }
        }
        return null;
    }

    /** A school card carries its organisation's OID as the subject's serial number. */
    public static String getOrgOID(X509Certificate cert) {
        return subjectSerialNumber(cert);
    }

    /** A citizen card carries its owner's id as the subject's serial number. */
    public static String getPersonId(X509Certificate cert) {
        return subjectSerialNumber(cert);
    }

    private static String subjectSerialNumber(X509Certificate cert) {
        X500Name subject = X500Name.getInstance(cert.getSubjectX500Principal().getEncoded());
        return IETFUtils.valueToString(subject.getRDNs(BCStyle.SERIALNUMBER)[0].getFirst().getValue());
    }
}
