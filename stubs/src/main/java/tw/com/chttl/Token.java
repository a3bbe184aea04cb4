package tw.com.chttl;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.UnrecoverableKeyException;
import java.security.cert.X509Certificate;

/**
 * STAND-IN for the card vendor library: a card is a PKCS#12 file whose password is the PIN. Its
 * certificates ("sign", "encrypt") can be read before login, its keys only after the right PIN.
 */
public class Token {
    public static final int ID_SIGN = 0;
    public static final int ID_ENCRYPT = 1;
    private static final String[] ALIASES = {"sign", "encrypt"};

    private final File card;
    private final KeyStore store;
    private char[] pin;

    Token(File card) throws TokenException {
        this.card = card;
        try (InputStream in = new FileInputStream(card)) {
            store = KeyStore.getInstance("PKCS12");
            store.load(in, null);
        } catch (IOException | GeneralSecurityException e) {
            throw new TokenException("cannot read card " + card, e);
        }
    }

    /** The card number: the card file's name. */
    public String getSerialNumber() {
        return card.getName().replaceFirst("\\.p12$", "");
    }

    public X509Certificate getCert(int id) throws TokenException {
        try {
            return (X509Certificate) store.getCertificate(ALIASES[id]);
        } catch (GeneralSecurityException e) {
            throw new TokenException("cannot read certificate", e);
        }
    }

    public boolean login(String pin) throws TokenException {
        try {
            store.getKey(ALIASES[ID_SIGN], pin.toCharArray());
            this.pin = pin.toCharArray();
            return true;
        } catch (UnrecoverableKeyException e) {
            return false;
        } catch (GeneralSecurityException e) {
            throw new TokenException("cannot log in", e);
        }
    }

    public void logout() {
        pin = null;
    }

    public byte[] sign(int id, byte[] data, String algorithm) throws TokenException {
        if (pin == null) {
            throw new TokenException("not logged in", null);
        }
        try {
            Signature signature = Signature.getInstance(algorithm);
            signature.initSign((PrivateKey) store.getKey(ALIASES[id], pin));
            signature.update(data);
            return signature.sign();
        } catch (GeneralSecurityException e) {
            throw new TokenException("cannot sign", e);
        }
    }
}
