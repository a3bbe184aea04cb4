/*
 * Uploads transfer-student data to a remote API, signed with a smart card. run() checks the first
 * card token: its signing certificate must be of type "XCA" and pass an OCSP check, and the PIN
 * must log in. The card number must then be registered with the SOAP exchange service. Only then
 * does init() run the key exchange and data post inherited from EncryptedContent, which leaves the
 * encrypted reply and the AES key in the superclass. run() decrypts that reply, compresses it,
 * signs a digest on the card and POSTs a JSON body. Each outcome is reported through the shared
 * message field.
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

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;
import org.json.JSONException;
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
 * 學生轉學直接上傳至真平台
 *
 */
public class StudMoveUpload extends EncryptedContent implements PrivilegedAction<MESSAGE> {

    private static final Logger logger = Logger.getLogger(StudMoveUpload.class);
    /**
     * Semester value sent twice: in the form post to the exchange server, and again in the signed
     * data list and the upload JSON.
     */
    private String currseme;
    private String submit_ip;
    private String upload_id;
    /**
     * Card PIN; it is used only by token.login in run().
     */
    private final String password;
    private String schoolid;
    private String schoolname;
    /**
     * Result returned by run(); each branch of run() assigns it before the return.
     */
    private MESSAGE message;
    /**
     * Set in run() from the signing certificate's serial number and sent in the upload JSON.
     */
    private String signserial;
    /**
     * Digest string from TCCertUtil.generateSignDataDigest; its UTF-8 bytes, not the raw data, are
     * what the card signs.
     */
    private String md5;
    private String signedmd5;
    /**
     * Captured once per run, so the digest and the JSON carry the same timestamp.
     */
    private String datetime;
    

    /**
     * Passes "DEFAULT" as the fourth superclass argument. schoolid and schoolname stay unset until
     * run() fills them from the registry lookup.
     */
    public StudMoveUpload(String url, String sessionid, String useragent,String currseme,String submit_ip,String upload_id,String password) {
        super(url,sessionid,useragent,"DEFAULT");
        this.currseme = currseme;
        this.submit_ip = submit_ip;
        this.upload_id = upload_id;
        this.password = password;
    }

    

    /**
     * run() overwrites signserial, schoolid, schoolname and message itself, so these setters only
     * matter to callers reading values afterwards.
     */
    public String getSignserial() {
        return signserial;
    }

    public void setSignserial(String signserial) {
        this.signserial = signserial;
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

    /*
     (1) 交換金鑰取得
     (2) POST 內容
     */
    @Override
    protected final void init() {
        
        // Order matters: the result of performKeyExchangePost is stored with setPhppk, and
        // performPostXML reads it back through getPhppk to derive the shared secret.
        getDHKey();

        setPhppk(performKeyExchangePost());

        performPostXML(currseme);
        
    }

    /**
     * Derives the shared secret, posts the semester form and stores the still-encrypted reply as
     * the content. It then turns the secret into the AES key that run() uses to decrypt that
     * content.
     */
    private void performPostXML(String curr_seme) {
        String output = null;
        try {

            // Combines the server's public key with this side's parameter spec and key pair. An
            // InvalidKeyException here or in the later key steps goes to the retry branch below.
            byte[] servSecret = ExchangeKey.generateShareKey(getPhppk(), getServParamSpec(), getServKP());

            ArrayList<NameValuePair> pair = new ArrayList<>();
            pair.add(new BasicNameValuePair("sid", getSessionid()));
            pair.add(new BasicNameValuePair("getkey", "false"));
            pair.add(new BasicNameValuePair("curr_seme", curr_seme));

            UrlEncodedFormEntity entity = new UrlEncodedFormEntity(pair, "UTF-8");
            HttpPost httpPost = getHttpPost();
            httpPost.setEntity(entity);

            CloseableHttpClient httpClient = getHttpClient();

            HttpResponse response = httpClient.execute(httpPost);

            String responseString = EntityUtils.toString(response.getEntity());

            // The reply is stored encrypted; run() reads it back through getContent() and decrypts
            // it with getAeskey().
            setContent(responseString);

            logger.info("PHP Response 2 :" + getContent());

            setAeskey(ExchangeKey.generateAESKey(servSecret));
            String aeskey = getAeskey();

            // Decrypting here only feeds the debug log; the result is discarded, and run()
            // decrypts again.
            if (logger.isDebugEnabled()) {
                output = ExchangeKey.generateDecryptedContent(responseString, aeskey.getBytes());
                logger.debug("解碼後 : " + output);
            }

        } catch (InvalidKeyException ex) {
            // An InvalidKeyException reruns the whole init sequence, at most three times, so a new
            // key pair, a new server key and a new post are used.
            logger.error(ex);
            if (retryKeyExchange()) {
                init();
            }
        } catch (Exception ex) {
            // Other exceptions are logged and not rethrown, so run() carries on once init()
            // returns.
            logger.info(ex);
        }
    }

    @Override
    public MESSAGE run() {

        // Holds the AES key and the encrypted reply under their ExchangeKeyTypes keys. It is read
        // straight back for decryption.
        Map<ExchangeKeyTypes, String> cypher = new EnumMap<>(ExchangeKeyTypes.class);

        // Declared outside the try so that finally can log out whenever a token was obtained, even
        // after an exception.
        Token token = null;

        try {

            // A false result ends as CERTERROR_READER_NOT_EXIST.
            boolean init = Module.initialize();

            if (init) {

                Module module = Module.getInstance();

                int[] tokIDs = module.getTokens();

                // An empty array ends as CERTERROR_CARD_NOT_EXIST. Otherwise only the first token
                // is used, even if more are present.
                if (tokIDs.length != 0) {

                    X509Certificate smartcard = null;

                    token = module.getToken(tokIDs[0]);                     //去第一個Reader抓取

                    String cardnumber = token.getSerialNumber();                    //卡號

                    logger.debug("卡號 : " + cardnumber);

                    smartcard = token.getCert(Token.ID_SIGN);                    //簽章憑證

                    String signpem = Base64.encodeBase64String(smartcard.getEncoded());

                    logger.debug("簽章憑證 :\n" + signpem);

                    String cardtype = CertUtil.getCertType(smartcard);      //憑證型式

                    logger.debug("卡片類型 : " + cardtype);

                    logger.debug("OCSP : " + CertUtil.getOCSP(smartcard));
                
                    signserial = TCCertUtil.getSerialNumberFromHex(smartcard.getSerialNumber().toByteArray());    //簽章憑證序號

                    logger.debug("簽章憑證序號 : " + signserial);
                    
                    // Only a certificate type of exactly "XCA" goes on; anything else ends as
                    // CERTERROR_NOT_XCA.
                    if (cardtype.equals("XCA")) {

                        int ocsp = OCSP.checkStatus(smartcard);

                        // A status of 14 gets a second check against the XCA2 certificate bundled
                        // under /utils/certificates. Only a GOOD result resets the status to 0;
                        // any value other than 0 afterwards ends as CERTERROR_OCSP_VERIFY_FAILED.
                        if (ocsp == 14) {
                            CertStatus ocspv2 = TCCertUtil.verifyXCA2FromOCSP(smartcard, TCCertUtil.getCertFromInputStream(this.getClass().getResourceAsStream("/utils/certificates/XCA2.cer")));
                            logger.debug("XCA2 OCSP Primitive : " + ocspv2);
                            if (ocspv2 == CertStatus.GOOD) {
                                logger.debug("XCA2 OCSP SUN OCSP Chech : " + ocspv2);
                                ocsp = 0;
                            }
                        }
                        
                        if (ocsp == 0) {
                        
                            // The registry lookup, key exchange and signing below run only after a
                            // successful login. A failed login gives CERTERROR_PINCODE_ERROR.
                            if (token.login(password)) {                            //登入

                                //呼叫交換平台查詢是否有註冊資料
                                List<String> schoolinfo = doQuerySchoolid(cardnumber);

                                // The list is read as the school id at index 0 and the school name
                                // at index 1, so it needs at least two entries. Null or empty
                                // means the card is unregistered and ends as
                                // CERTERROR_NOT_REG_XCA.
                                if ((schoolinfo != null) && (!schoolinfo.isEmpty())) {
                                    schoolid = schoolinfo.get(0);
                                    schoolname = schoolinfo.get(1);
                                    logger.debug("教育部代碼:" + schoolid + ";學校名稱:" + schoolname);

                                    // Runs only for a registered, logged-in card. It fills the
                                    // content and the AES key that are read just below.
                                    init();

                                    {
                                        /*
                                         (2) AES KEY，以及 Encr.Content
                                         */
                                        
                                        cypher.put(ExchangeKeyTypes.ShareAESKey, getAeskey());
                                        cypher.put(ExchangeKeyTypes.EncryptedContent, getContent());

                                        
                                        try {
                                            
                                            // Decrypts the server reply using the bytes of the AES
                                            // key string. The resulting plaintext is what gets
                                            // compressed, digested and uploaded.
                                            String ori = ExchangeKey.generateDecryptedContent(cypher.get(ExchangeKeyTypes.EncryptedContent), cypher.get(ExchangeKeyTypes.ShareAESKey).getBytes());
                                            logger.debug("解碼後內容:" + ori);
                                            
                                            // The compressed string, not the plaintext, goes into
                                            // the signed data list and into the JSON.
                                            String zipori = TCCertUtil.compress(ori);
                                            logger.debug("壓縮後資料:\n" + zipori);
                                            
                                            if (logger.isDebugEnabled()) {
                                                logger.debug("解壓縮後資料:\n" + TCCertUtil.decompress(zipori));
                                            }
                                            
                                            datetime = TCCertUtil.getCurrentDateTime();

                                            logger.debug("目前時間:\n" + datetime);
                                            
                                            // generateSignData, for the log, and
                                            // generateSignDataDigest receive this same list in the
                                            // same order, so the logged text matches what is
                                            // digested.
                                            ArrayList<String> datas = new ArrayList<>();
                                            datas.add(zipori);
                                            datas.add(currseme);
                                            datas.add(submit_ip);
                                            datas.add(upload_id);
                                            datas.add(schoolid);
                                            datas.add(schoolname);
                                            
                                            logger.debug(TCCertUtil.generateSignData(datetime, datas));

                                            md5 = TCCertUtil.generateSignDataDigest(datetime,datas);

                                            // The card signs these digest bytes with SHA256withRSA
                                            // using its signing key, so the signature covers the
                                            // digest text.
                                            byte[] bparams = md5.getBytes("UTF-8");

                                            //以卡片簽章金鑰簽署摘要
                                            byte[] sbparams = token.sign(Token.ID_SIGN, bparams, "SHA256withRSA");

                                            String b64 = Base64.encodeBase64String(sbparams);

                                            logger.debug("簽章過後字串BASE64:\n" + b64);
                                            
                                            //保存簽章內容
                                            signedmd5 = b64;
                                            
                                            //傳送轉學生資料
                                            JSONObject json = TCCertUtil.generateUploadStudMoveData(signserial,datetime,zipori,currseme,submit_ip,upload_id,md5,signedmd5,schoolid,schoolname);
                                            
                                            // A separate new client sends the upload, apart from
                                            // getHttpClient() used for the exchange. It is closed
                                            // after the response is handled.
                                            CloseableHttpClient httpClient = HttpClientBuilder.create().build();
                                            
                                            // The base URL comes from the system property
                                            // oidc.api, with a built-in default. The Authorization
                                            // header credentials come from oidc.api.user and
                                            // oidc.api.password.
                                            HttpPost postRequest = new HttpPost(System.getProperty("oidc.api", "https://oidc.tc.edu.tw/api") + "/stud-move-upload");
                                            
                                            postRequest.setHeader("Authorization", TCCertUtil.authorizationHeader(System.getProperty("oidc.api.user"), System.getProperty("oidc.api.password")));
                                            
                                            StringEntity input = new StringEntity(json.toString(),"UTF-8");
                                            input.setContentType("application/json");
                                            postRequest.setEntity(input);
 
                                            HttpResponse response = httpClient.execute(postRequest);
                                             
                                            // Any status other than 200 sets
                                            // STUDMOVE_UPLOAD_API_ERROR. With 200, the body is
                                            // read only when debug logging is on, and the result
                                            // is STUDMOVE_UPLOAD_COMPLETED.
                                            if (response.getStatusLine().getStatusCode() != 200) {
                                                logger.error("Failed : HTTP error code : "
                                                        + response.getStatusLine().getStatusCode());
                                                
                                                this.message = MESSAGE.STUDMOVE_UPLOAD_API_ERROR;
                                                
                                            } else {
                                                if (logger.isDebugEnabled()) {
                                                    BufferedReader br = new BufferedReader(
                                                    new InputStreamReader((response.getEntity().getContent()),"UTF-8"));

                                                    String output;
                                                    logger.debug("Output from Server .... \n");
                                                    while ((output = br.readLine()) != null) {
                                                        logger.debug(output);
                                                    }
                                                }
                                                
                                                this.message = MESSAGE.STUDMOVE_UPLOAD_COMPLETED;
                                                
                                            }
                                             
                                            httpClient.close();
                                        
                                        } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | IllegalBlockSizeException | BadPaddingException | UnsupportedEncodingException ex) {                                            
                                            // A reply that does not decrypt, or an encoding
                                            // error, ends as CERTERROR_EXCEPTION.
                                            logger.error(ex.getMessage());
                                            message = MESSAGE.CERTERROR_EXCEPTION;
                                        }   
                                    }
                                } else {
                                    logger.debug("交換平台未註冊此卡號:" + cardnumber);
                                    message = MESSAGE.CERTERROR_NOT_REG_XCA;
                                }
                            } else {
                                logger.debug("PIN ERROR!");
                                message = MESSAGE.CERTERROR_PINCODE_ERROR;
                            }
                        }
                        else {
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
            // Any other exception in the flow, whether from the card, the SOAP lookup or the
            // upload, ends as CERTERROR_EXCEPTION.
            logger.error(e.getMessage());
            message = MESSAGE.CERTERROR_EXCEPTION;
        } finally {
            // Logout runs whenever a token was fetched, even if login failed or an exception was
            // thrown.
            if (token != null)
                token.logout();
        }
        
        return message;
    }

    /**
     * Copies each map entry into a new JSONObject as a string field and logs each pair at debug
     * level.
     */
    private JSONObject setJsonObject(Map<String,String> result) throws JSONException {
        JSONObject json = new JSONObject();
        
        for (String key : result.keySet()) {
            json.put(key, result.get(key));
            logger.debug(key + " : " + result.get(key));
        }
        
        return json;
    }
    
    
    /**
     * Asks the SOAP exchange service which school is registered for the card serial. A new service
     * and port are created on every call.
     */
    private static List<String> doQuerySchoolid(String xcaSerial) {
        Xcaexchange_Service service = new Xcaexchange_Service();
        Xcaexchange port = service.getXcaexchangePort();
        return port.doQuerySchoolid(xcaSerial);
    }
}
