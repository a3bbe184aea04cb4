package utils;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyAgreement;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPublicKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.DigestUtils;

/**
 * The key steps of the exchange with the school server: the DH shared secret, the AES key made
 * from it, and the decryption of the server's answer.
 */
public class ExchangeKey {

	/** The DH secret shared with the server whose public value phppk (Base64) was received. */
	public static byte[] generateShareKey(String phppk, DHParameterSpec spec, KeyPair keyPair)
			throws NoSuchAlgorithmException, InvalidKeySpecException, InvalidKeyException {
		// Signum 1 reads the bytes as unsigned, so a value with or without a leading 00 byte
		// decodes to the same number.
		BigInteger y = new BigInteger(1, Base64.decodeBase64(phppk));
		KeyAgreement agreement = KeyAgreement.getInstance("DH");
		agreement.init(keyPair.getPrivate());
		// The server's value is built on this side's p and g. Two-party DH has this single, last
		// phase.
		agreement.doPhase(KeyFactory.getInstance("DH").generatePublic(new DHPublicKeySpec(y, spec.getP(), spec.getG())), true);
		// The JDK returns the secret padded to the byte length of p: 256 bytes for a 2048-bit
		// group.
		return agreement.generateSecret();
	}

	/** The hex MD5 of the shared secret: 32 ASCII characters, used as an AES-256 key. */
	public static String generateAESKey(byte[] secret) {
		// The 16-byte digest gives 32 lower-case hex characters, which as ASCII bytes make a
		// 32-byte key.
		return DigestUtils.md5Hex(secret);
	}

	/** Decrypts the server's Base64 AES/ECB/PKCS5Padding answer. */
	public static String generateDecryptedContent(String content, byte[] aeskey) throws NoSuchAlgorithmException,
			NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		// AES accepts only 16-, 24- or 32-byte keys. Any other length fails here with
		// InvalidKeyException.
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(aeskey, "AES"));
		// A wrong key or damaged data usually fails in doFinal with BadPaddingException.
		return new String(cipher.doFinal(Base64.decodeBase64(content)), StandardCharsets.UTF_8);
	}
}
