/*
 * Static helpers the card actions share: loading certificates and asking their OCSP responder,
 * reading a subject DN attribute, building and hashing the data to sign, checking SHA256withRSA
 * signatures, gzip-and-Base64 packing of upload payloads, and building the upload JSON and Basic
 * auth header. Each helper works only on its arguments; the logger is the only shared field.
 */
package utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.security.auth.x500.X500Principal;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.Hex;
import org.apache.log4j.Logger;
import org.json.JSONObject;

import sun.security.provider.certpath.OCSP;
import sun.security.provider.certpath.OCSP.RevocationStatus.CertStatus;

/**
 * Certificate, signing and upload helpers shared by the card actions.
 */
public class TCCertUtil {
	private static final Logger logger = Logger.getLogger(TCCertUtil.class);

	/** The certificate serial number's bytes as upper-case hex. */
	public static String getSerialNumberFromHex(byte[] serial) {
		// Hex.encodeHexString gives lower case, hence the upper-casing: bytes {0x0a, 0xff} become
		// "0AFF".
		return Hex.encodeHexString(serial).toUpperCase();
	}

	public static X509Certificate getCertFromInputStream(InputStream in) throws CertificateException {
		return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
	}

	/** Asks the certificate's OCSP responder with the JDK's own client, issuer given. */
	public static CertStatus verifyXCA2FromOCSP(X509Certificate cert, X509Certificate issuer)
			throws IOException, CertPathValidatorException {
		// The responder address comes from the certificate itself and the status is checked at the
		// current time; transport and response errors surface as the declared exceptions.
		return OCSP.check(cert, issuer, OCSP.getResponderURI(cert), null, new Date()).getCertStatus();
	}

	public static String getCurrentDateTime() {
		// A new formatter per call, since SimpleDateFormat is not thread-safe; the result has 19
		// characters in the JVM's default time zone.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	/** The value of the given attribute in a subject DN, or null. */
	public static String parseDN(String dn, CertificateDN attribute) {
		// The DN must parse as an X.500 name; the first attribute of that type is returned,
		// compared ignoring case, or null when absent.
		return new X500PrincipalHelper(new X500Principal(dn)).getAttribute(attribute.type);
	}

	/** What gets signed: the time, then each value in order. */
	public static String generateSignData(String datetime, List<String> datas) {
		// No separators: time "T" with values ["a", "bc"] gives "Tabc", the same as with ["ab",
		// "c"].
		return datetime + String.join("", datas);
	}

	/** The hex MD5 of generateSignData. */
	public static String generateSignDataDigest(String datetime, List<String> datas) throws NoSuchAlgorithmException {
		MessageDigest md5 = MessageDigest.getInstance("MD5");
		// The string is hashed as UTF-8, which matters for non-ASCII school names; the result is
		// 32 lower-case hex characters.
		return Hex.encodeHexString(md5.digest(generateSignData(datetime, datas).getBytes(StandardCharsets.UTF_8)));
	}

	/** A certificate from its Base64 DER, as signpem holds it. */
	public static X509Certificate generateX509FromPEM(String pem) throws CertificateException {
		return getCertFromInputStream(new ByteArrayInputStream(Base64.decodeBase64(pem)));
	}

	/** Checks a Base64 SHA256withRSA signature of data against the certificate and logs it. */
	public static boolean checkMOICASignature(X509Certificate cert, String signed, String data) {
		try {
			Signature signature = Signature.getInstance("SHA256withRSA");
			// Any GeneralSecurityException here or below is logged and reported as false, so a
			// caller cannot tell a bad signature from a failed check.
			signature.initVerify(cert);
			signature.update(data.getBytes(StandardCharsets.UTF_8));
			boolean verified = signature.verify(Base64.decodeBase64(signed));
			logger.debug("MOICA簽章驗證 : " + verified);
			return verified;
		} catch (GeneralSecurityException e) {
			logger.error(e);
			return false;
		}
	}

	public static void listJson(JSONObject json) {
		for (String key : json.keySet()) {
			// Logs only at debug level; nothing is returned.
			logger.debug(key + " : " + json.get(key));
		}
	}

	/** gzip, then Base64. */
	public static String compress(String data) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// The stream is closed before toByteArray so the gzip trailer is written; reading the
		// bytes inside the block would give a truncated archive.
		try (GZIPOutputStream gzip = new GZIPOutputStream(bytes)) {
			gzip.write(data.getBytes(StandardCharsets.UTF_8));
		}
		return Base64.encodeBase64String(bytes.toByteArray());
	}

	public static String decompress(String zipped) throws IOException {
		// Exact inverse of compress: Base64 decode, gunzip, then UTF-8.
		try (GZIPInputStream gzip = new GZIPInputStream(new ByteArrayInputStream(Base64.decodeBase64(zipped)))) {
			return new String(gzip.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** The upload API's JSON: each argument under its own name. */
	public static JSONObject generateUploadStudMoveData(String signserial, String datetime, String zipori, String currseme,
			String submit_ip, String upload_id, String md5, String signedmd5, String schoolid, String schoolname) {
		// The upload JSON object is built with its ten keys, each named exactly after the
		// parameter that supplies its value.
		JSONObject json = new JSONObject();
		json.put("signserial", signserial);
		json.put("datetime", datetime);
		json.put("zipori", zipori);
		json.put("currseme", currseme);
		json.put("submit_ip", submit_ip);
		json.put("upload_id", upload_id);
		json.put("md5", md5);
		json.put("signedmd5", signedmd5);
		json.put("schoolid", schoolid);
		json.put("schoolname", schoolname);
		return json;
	}

	public static JSONObject generateUploadStudGradeData(String signserial, String datetime, String zipori, String currseme,
			String submit_ip, String upload_id, String md5, String signedmd5, String schoolid, String schoolname) {
		// The grade upload sends exactly the same keys as the transfer upload.
		return generateUploadStudMoveData(signserial, datetime, zipori, currseme, submit_ip, upload_id, md5, signedmd5, schoolid, schoolname);
	}

	/** An HTTP Basic Authorization header value. */
	public static String authorizationHeader(String user, String password) {
		// User u and password p give "Basic " plus Base64 of "u:p"; a colon inside the user name
		// would make the split ambiguous.
		return "Basic " + Base64.encodeBase64String((user + ":" + password).getBytes(StandardCharsets.UTF_8));
	}
}
