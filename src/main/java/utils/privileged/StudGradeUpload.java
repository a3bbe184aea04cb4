/*
 * Uploads a school's student grade data after the user proves possession of a smartcard signing
 * certificate. run() drives the whole flow: it opens the card module, reads and checks the signing
 * certificate, logs in with the PIN and looks up the school over a SOAP service. It then calls
 * init(), which performs the key exchange and fetches encrypted content from the server. Finally
 * it decrypts and compresses that content, digests it with the upload metadata, signs the digest
 * on the card and posts everything as JSON. The outcome is returned as a MESSAGE value, and the
 * intermediate values stay readable through the getters afterwards.
 */
package utils.privileged;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivilegedAction;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.nio.client.CloseableHttpAsyncClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;
import org.json.JSONObject;

import sun.security.provider.certpath.OCSP.RevocationStatus.CertStatus;

import tw.com.chttl.CertUtil;
import tw.com.chttl.Module;
import tw.com.chttl.OCSP;
import tw.com.chttl.Token;

import utils.EncryptedContent;
import utils.ExchangeKey;
import utils.ExchangeKeyTypes;
import utils.MESSAGE;
import utils.TCCertUtil;
import utils.exchange.soap.Xcaexchange;
import utils.exchange.soap.Xcaexchange_Service;

/**
 * Supplies the init() hook of EncryptedContent and is a PrivilegedAction, so run() can be handed
 * to AccessController.doPrivileged; one instance holds the state of one upload attempt.
 */
public class StudGradeUpload extends EncryptedContent implements PrivilegedAction<MESSAGE> {

    private static final Logger logger = Logger.getLogger(StudGradeUpload.class);

    /**
     * The semester, submit_ip and upload_id values are copied unchanged into both the signed
     * digest input and the uploaded JSON.
     */
    private String currseme;
    
    private String submit_ip;

    private String upload_id;
    
    /**
     * Used only as the PIN for token.login; it is final and has no getter or setter.
     */
    private final String password;
    
    /**
     * Stays null until run() gets a non-empty lookup result, whose element 0 becomes schoolid and
     * element 1 schoolname.
     */
    private String schoolid;

    private String schoolname;
    
    /**
     * Outcome of run(); it is null before run() and is overwritten by every branch that ends it.
     */
    private MESSAGE message;
    
    /**
     * Hex text from TCCertUtil of the signing certificate's serial number, sent in the JSON
     * alongside the signature.
     */
    private String signserial;
    
    /**
     * Holds the digest string returned by TCCertUtil.generateSignDataDigest over datetime and the
     * data list; its UTF-8 bytes are what the card signs.
     */
    private String md5;
    
    /**
     * Base64 text of the SHA256withRSA signature the card produces over md5's UTF-8 bytes.
     */
    private String signedmd5;
    
    /**
     * Timestamp taken once per upload and used in both the digest and the JSON, so the two always
     * carry the same value.
     */
    private String datetime;

    /**
     * Only stores the upload parameters; school data, the signature fields and message stay unset
     * until run() fills them.
     */
    public StudGradeUpload(String url, String sessionid, String useragent, String currseme, String submit_ip, String upload_id, String password) {
        super(url, sessionid, useragent, "DEFAULT");
        this.currseme = currseme;
        this.submit_ip = submit_ip;
        this.upload_id = upload_id;
        this.password = password;
    }

    public String getCurrseme() {
        return currseme;
    }

    public void setCurrseme(String currseme) {
        this.currseme = currseme;
    }

    public String getSubmit_ip() {
        return submit_ip;
    }

    public void setSubmit_ip(String submit_ip) {
        this.submit_ip = submit_ip;
    }

    public String getUpload_id() {
        return upload_id;
    }

    public void setUpload_id(String upload_id) {
        this.upload_id = upload_id;
    }

    public String getSchoolid() {
        return schoolid;
    }

    public void setSchoolid(String schoolid) {
        this.schoolid = schoolid;
    }

    public String getSchoolname() {
        return schoolname;
    }

    public void setSchoolname(String schoolname) {
        this.schoolname = schoolname;
    }

    public MESSAGE getMessage() {
        return message;
    }

    public void setMessage(MESSAGE message) {
        this.message = message;
    }
    
    public String getSignserial() {
        return signserial;
    }

    public void setSignserial(String signserial) {
        this.signserial = signserial;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public String getSignedmd5() {
        return signedmd5;
    }

    public void setSignedmd5(String signedmd5) {
        this.signedmd5 = signedmd5;
    }

    public String getDatetime() {
        return datetime;
    }

    public void setDatetime(String datetime) {
        this.datetime = datetime;
    }
    
     @Override
    protected final void init() {
        getDHKey();
        setPhppk(performKeyExchangePost());
        performPostXML();
    }

    /**
     * Derives the shared secret and posts the session id with getkey=false. It stores the raw
     * response with setContent, then turns the secret into the AES key with setAeskey. Exceptions
     * other than InvalidKeyException are only logged, so run() continues with whatever content and
     * key are set at that point.
     */
    private void performPostXML() {
        String output = null;
        try {
            byte[] servSecret = ExchangeKey.generateShareKey(getPhppk(), getServParamSpec(), getServKP());
            ArrayList<NameValuePair> pair = new ArrayList<>();
            pair.add(new BasicNameValuePair("sid", getSessionid()));
            pair.add(new BasicNameValuePair("getkey", "false"));

            UrlEncodedFormEntity entity = new UrlEncodedFormEntity(pair, "UTF-8");
            CloseableHttpAsyncClient client = getAsyncClient();
            HttpPost httpPost = getHttpPost();
            httpPost.setEntity(entity);
            HttpClientContext clientContext = HttpClientContext.create();
            clientContext.setAttribute("http.protocol.content-charset", "UTF-8");
            // Asks the server to close the connection once this single response is sent.
            httpPost.setHeader("Connection", "close");
            // An async client has to be started before execute accepts requests.
            client.start();
            Future<HttpResponse> future = client.execute(httpPost, null);
            // Blocking on the future makes the async request behave like a synchronous one, so the
            // response is available on the next line.
            HttpResponse response = future.get();
            String responseString = EntityUtils.toString(response.getEntity());
            setContent(responseString);
            logger.debug("SFS Response :" + getContent());
            setAeskey(ExchangeKey.generateAESKey(servSecret));
            String aeskey = getAeskey();
            // The decryption here happens only for the debug log; run() decrypts the stored
            // content again itself.
            if (logger.isDebugEnabled()) {
                output = ExchangeKey.generateDecryptedContent(responseString, aeskey.getBytes());
                logger.debug("解碼後 : " + output);
            }
        } catch (InvalidKeyException ex) {
            logger.error(ex);
            // On InvalidKeyException the whole key exchange runs again from getDHKey, so a fresh
            // key pair and peer public key are obtained before the shared secret is derived again;
            // it runs again at most three times.
            if (retryKeyExchange()) {
                init();
            }
        } catch (Exception ex) {
            logger.info(ex);
        }
    }
    
    @Override
    public MESSAGE run() {
        Map<ExchangeKeyTypes, String> cypher = new EnumMap<>(ExchangeKeyTypes.class);
        Token token = null;
        try {
            boolean init = Module.initialize();
            if (init) {
                Module module = Module.getInstance();
                int[] tokIDs = module.getTokens();
                if (tokIDs.length != 0) {
                    X509Certificate smartcard = null;
                    // When several tokens are present, only the first one reported by the module
                    // is used.
                    token = module.getToken(tokIDs[0]);
                    String cardnumber = token.getSerialNumber();
                    logger.info("卡號 : " + cardnumber);
                    smartcard = token.getCert(Token.ID_SIGN);
                    String signpem = Base64.encodeBase64String(smartcard.getEncoded());
                    logger.debug("簽章憑證 :\n" + signpem);
                    String cardtype = CertUtil.getCertType(smartcard);
                    logger.debug("卡片類型 : " + cardtype);
                    logger.debug("OCSP : " + CertUtil.getOCSP(smartcard));
                    signserial = TCCertUtil.getSerialNumberFromHex(smartcard.getSerialNumber().toByteArray());
                    logger.debug("簽章憑證序號 : "+signserial);
                    // Only certificates whose type string is exactly "XCA" go on to the revocation
                    // check.
                    if (cardtype.equals("XCA")) {
                        int ocsp = OCSP.checkStatus(smartcard);
                        // A status of 14 gets a second chance: the certificate is checked again
                        // against the bundled XCA2.cer resource. If that check reports GOOD, ocsp
                        // is reset to 0, so the flow goes on as if the first check had passed. Any
                        // other non-zero status ends in CERTERROR_OCSP_VERIFY_FAILED.
                        if (ocsp==14) {
                            CertStatus ocspv2 = TCCertUtil.verifyXCA2FromOCSP(smartcard, TCCertUtil.getCertFromInputStream(this.getClass().getResourceAsStream("/utils/certificates/XCA2.cer")));
                            logger.debug("XCA2 OCSP Primitive : "+ocspv2);
                            if (ocspv2==CertStatus.GOOD) {
                                logger.debug("XCA2 OCSP SUN OCSP Chech : "+ocspv2);
                                ocsp=0;
                            }
                        }
                        if (ocsp==0) {
                            if (token.login(password)) {
                                List<String> schoolinfo = doQuerySchoolid(cardnumber);
                                // A null or empty result means the card number is not registered.
                                // A non-empty list is read at indexes 0 and 1, so a list with one
                                // element throws, and the outer catch maps that to
                                // CERTERROR_EXCEPTION.
                                if (schoolinfo!=null && !schoolinfo.isEmpty()) {
                                    schoolid = schoolinfo.get(0);
                                    schoolname = schoolinfo.get(1);
                                    logger.debug("教育部代碼:" + schoolid + ";學校名稱:" + schoolname);
                                    // The key exchange runs only after login and school lookup
                                    // succeed. It is what sets the AES key and encrypted content
                                    // read on the next two lines.
                                    init();
                                    cypher.put(ExchangeKeyTypes.ShareAESKey, this.getAeskey());
                                    cypher.put(ExchangeKeyTypes.EncryptedContent, this.getContent());
                                    // This narrower catch maps crypto and encoding failures to
                                    // CERTERROR_EXCEPTION. Other failures, such as I/O errors from
                                    // the HTTP call, reach the outer catch, which stores the same
                                    // message.
                                    try {
                                        // 解密
                                        String ori = ExchangeKey.generateDecryptedContent(cypher.get(ExchangeKeyTypes.EncryptedContent), cypher.get(ExchangeKeyTypes.ShareAESKey).getBytes());
                                        logger.debug("解碼後內容:" + ori);
                                        // The compressed text, not the decrypted original, is what
                                        // gets digested, signed and uploaded; decompressing it
                                        // again is done only for debug logging.
                                        String zipori = TCCertUtil.compress(ori);
                                        logger.debug("壓縮後資料:\n" + zipori);
                                        if (logger.isDebugEnabled()) {
                                            logger.debug("解壓縮後資料:\n" + TCCertUtil.decompress(zipori));
                                        }
                                        datetime = TCCertUtil.getCurrentDateTime();
                                        logger.debug("目前時間:\n" + datetime);
                                        
                                        // The digest depends on the order of this list (compressed
                                        // data, semester, IP, upload id, school id, school name)
                                        // together with datetime. Reordering or changing any
                                        // element changes md5 and therefore the signature.
                                        ArrayList<String> datas = new ArrayList<>();
                                        datas.add(zipori);
                                        datas.add(currseme);
                                        datas.add(submit_ip);
                                        datas.add(upload_id);
                                        datas.add(schoolid);
                                        datas.add(schoolname);
                                        
                                        md5 = TCCertUtil.generateSignDataDigest(datetime, datas);
                                        byte[] bparams = md5.getBytes("UTF-8");
                                        // The card signs with its signing key under SHA256withRSA
                                        // over the UTF-8 bytes of the digest string; the PIN login
                                        // above is required before this call.
                                        byte[] sbparams = token.sign(Token.ID_SIGN, bparams, "SHA256withRSA");
                                        String b64 = Base64.encodeBase64String(sbparams);
                                        logger.info("數位簽署完成");
                                        logger.debug("簽章過後字串BASE64:\n" + b64);
                                        signedmd5 = b64;
                                        // The JSON carries the signed digest, its signature, the
                                        // certificate serial and every input to the digest, so the
                                        // signature can be checked against the same values.
                                        JSONObject json = TCCertUtil.generateUploadStudGradeData(signserial, datetime, zipori, currseme, submit_ip, upload_id, md5, signedmd5, schoolid, schoolname);
                                        CloseableHttpClient httpClient = HttpClientBuilder.create().build();
                                        // The base URL comes from the oidc.api system property,
                                        // with a built-in default when it is unset, and the upload
                                        // path is appended. The Authorization header is built from
                                        // the oidc.api.user and oidc.api.password properties.
                                        HttpPost postRequest = new HttpPost(System.getProperty("oidc.api", "https://oidc.school.example/api") + "/stud-grade-upload");
                                        postRequest.setHeader("Authorization", TCCertUtil.authorizationHeader(System.getProperty("oidc.api.user"), System.getProperty("oidc.api.password")));
                                        StringEntity input = new StringEntity(json.toString(), "UTF-8");
                                        input.setContentType("application/json");
                                        postRequest.setEntity(input);
                                        HttpResponse response = httpClient.execute(postRequest);
                                        // Only HTTP 200 counts as success; any other status,
                                        // including other 2xx codes, gives
                                        // STUDGRADE_UPLOAD_API_ERROR. The response body is read
                                        // only when debug logging is on.
                                        if (response.getStatusLine().getStatusCode() != 200) {
                                            logger.error("Failed : HTTP error code : " + response.getStatusLine().getStatusCode());
                                            message = MESSAGE.STUDGRADE_UPLOAD_API_ERROR;
                                        } else {
                                            if (logger.isDebugEnabled()) {
                                                BufferedReader br = new BufferedReader(
                                                        new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
                                                logger.debug("Output from Server .... \n");
                                                String output;
                                                while ((output = br.readLine()) != null) {
                                                    logger.debug(output);
                                                }
                                            }
                                            message = MESSAGE.STUDGRADE_UPLOAD_COMPLETED;
                                        }
                                        httpClient.close();
                                    } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | IllegalBlockSizeException | BadPaddingException | UnsupportedEncodingException ex) {
                                        logger.error(ex.getMessage());
                                        message = MESSAGE.CERTERROR_EXCEPTION;
                                    }
                                } else {
                                    logger.debug("交換平台未註冊此卡號:"+cardnumber);
                                    message = MESSAGE.CERTERROR_NOT_REG_XCA;
                                }
                            } else {
                                logger.debug("PIN ERROR!");
                                message = MESSAGE.CERTERROR_PINCODE_ERROR;
                            }
                        } else {
                            logger.debug("OCSP FAILED");
                            message = MESSAGE.CERTERROR_OCSP_VERIFY_FAILED;
                        }
                    } else {
                        logger.debug("NOT XCA CARD");
                        message = MESSAGE.CERTERROR_NOT_XCA;
                    }
                } else {
                    logger.debug("CARD NOT EXIST");
                    message = MESSAGE.CERTERROR_CARD_NOT_EXIST;
                }
            } else {
                logger.debug("READER NOT EXIST");
                message = MESSAGE.CERTERROR_READER_NOT_EXIST;
            }
        } catch (Exception e) {
            logger.error(e.getMessage());
            message = MESSAGE.CERTERROR_EXCEPTION;
        } finally {
            // Logout runs on every exit path once a token has been obtained, including after PIN
            // failure or an exception.
            if (token != null) {
                token.logout();
            }
            // Because the return sits in finally, any exception thrown above is swallowed and the
            // caller always receives whatever message holds at that point.
            return message;
        }
    }
    
    /**
     * Builds a new SOAP service and port on each call and returns the port's list unchanged. run()
     * treats element 0 as the school id and element 1 as the school name.
     */
    private static List<String> doQuerySchoolid(String xcaSerial) {
        Xcaexchange_Service service = new Xcaexchange_Service();
        Xcaexchange port = service.getXcaexchangePort();
        return port.doQuerySchoolid(xcaSerial);
    }

  

}
