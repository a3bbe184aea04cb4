package utils;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.nio.client.CloseableHttpAsyncClient;
import org.apache.http.impl.nio.client.HttpAsyncClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;

/**
 * Content exchanged with the school server page at url: a DH key exchange first, then form
 * posts whose answers come AES-encrypted under a key made from the shared secret. Subclasses
 * run both in init().
 */
public abstract class EncryptedContent {
	private static final Logger logger = Logger.getLogger(EncryptedContent.class);

	private final String url;
	private final String sessionid;
	private final String useragent;
	private final String cookie_sch_id;

	private DHParameterSpec servParamSpec;
	private KeyPair servKP;
	private String phppk;
	private String content;
	private String aeskey;
	/**
	 * A counter per instance. With 3, retryKeyExchange answers true three times and false from
	 * then on.
	 */
	private int keyExchangeRetries = 3;

	public EncryptedContent(String url, String sessionid, String useragent, String cookie_sch_id) {
		this.url = url;
		this.sessionid = sessionid;
		this.useragent = useragent;
		this.cookie_sch_id = cookie_sch_id;
	}

	/**
	 * Runs getDHKey before performKeyExchangePost, since the post reads servParamSpec and servKP.
	 */
	protected abstract void init();

	/** Whether a failed key exchange may run init() again: at most three times per action. */
	protected boolean retryKeyExchange() {
		// The post-decrement compares before lowering: 3, 2 and 1 pass, 0 fails. The counter keeps
		// falling below zero after that.
		return keyExchangeRetries-- > 0;
	}

	/** Makes this side's DH key pair (the JDK's 2048-bit group). */
	public void getDHKey() {
		try {
			// Without explicit parameters, the provider picks its own 2048-bit p and g.
			KeyPairGenerator generator = KeyPairGenerator.getInstance("DH");
			generator.initialize(2048);
			servKP = generator.generateKeyPair();
			// p and g are read back from the generated key, so the values sent to the server match
			// the ones generateShareKey uses.
			servParamSpec = ((DHPublicKey) servKP.getPublic()).getParams();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Sends p, g and this side's public value; returns the server's public value (Base64). */
	public String performKeyExchangePost() {
		ArrayList<NameValuePair> pair = new ArrayList<>();
		pair.add(new BasicNameValuePair("sid", sessionid));
		pair.add(new BasicNameValuePair("getkey", "true"));
		// p and g travel as decimal strings. The public value travels as Base64 of
		// BigInteger.toByteArray, which may begin with a 00 sign byte.
		pair.add(new BasicNameValuePair("serverp", servParamSpec.getP().toString()));
		pair.add(new BasicNameValuePair("serverg", servParamSpec.getG().toString()));
		pair.add(new BasicNameValuePair("serverpk", Base64.encodeBase64String(((DHPublicKey) servKP.getPublic()).getY().toByteArray())));
		HttpPost httpPost = getHttpPost();
		httpPost.setEntity(new UrlEncodedFormEntity(pair, StandardCharsets.UTF_8));
		// A new client for each post, closed together with the response.
		try (CloseableHttpClient client = getHttpClient(); CloseableHttpResponse response = client.execute(httpPost)) {
			// The body comes back whatever the HTTP status is.
			String serverpk = EntityUtils.toString(response.getEntity());
			logger.debug("PHP Response 1 :" + serverpk);
			return serverpk;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** A POST to the school server page, as the browser session that opened the window. */
	public HttpPost getHttpPost() {
		HttpPost httpPost = new HttpPost(url);
		httpPost.setHeader("User-Agent", useragent);
		// This replaces any other cookie. A null cookie_sch_id is sent as "sch_id=null".
		httpPost.setHeader("Cookie", "sch_id=" + cookie_sch_id);
		return httpPost;
	}

	public CloseableHttpClient getHttpClient() {
		// The caller owns the client and must close it.
		return HttpClients.createDefault();
	}

	public CloseableHttpAsyncClient getAsyncClient() {
		// The caller must call start() before requests and close() afterwards.
		return HttpAsyncClients.createDefault();
	}

	public String getSessionid() {
		return sessionid;
	}

	public DHParameterSpec getServParamSpec() {
		return servParamSpec;
	}

	public KeyPair getServKP() {
		return servKP;
	}

	public String getPhppk() {
		return phppk;
	}

	public void setPhppk(String phppk) {
		this.phppk = phppk;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getAeskey() {
		return aeskey;
	}

	public void setAeskey(String aeskey) {
		this.aeskey = aeskey;
	}
}
