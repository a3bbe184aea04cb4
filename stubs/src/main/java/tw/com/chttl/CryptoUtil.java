package tw.com.chttl;

import java.security.GeneralSecurityException;
import java.security.Signature;
import java.security.cert.X509Certificate;

import javax.crypto.Cipher;

/** STAND-IN for the card vendor library: RSA wrapping and signature checks with a certificate. */
public class CryptoUtil {

    public static byte[] wrap(X509Certificate cert, byte[] key) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, cert.getPublicKey());
        return cipher.doFinal(key);
    }

    public static boolean verifySHA256(X509Certificate cert, byte[] data, byte[] signed) throws GeneralSecurityException {
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initVerify(cert);
        signature.update(data);
        return signature.verify(signed);
    }
}
