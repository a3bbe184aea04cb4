/*
 * Runs an end-to-end exchange test with the first smart card. run() checks the card in the same
 * order as the upload flow: XCA type, OCSP, PIN login, then registry lookup. It then calls init(),
 * which posts a timestamped message through the inherited key exchange and stores the encrypted
 * reply and the AES key. run() wraps that AES key with the card's encryption certificate and signs
 * the encrypted reply with its signing key, logging each result. A non-null content then sets
 * XCA_EXCHANGE_TEST_OK.
 */
package utils.privileged;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivilegedAction;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Future;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.impl.nio.client.CloseableHttpAsyncClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;

import sun.security.provider.certpath.OCSP.RevocationStatus.CertStatus;

import tw.com.chttl.CertUtil;
import tw.com.chttl.CryptoUtil;
import tw.com.chttl.Module;
import tw.com.chttl.OCSP;
import tw.com.chttl.Token;

import utils.EncryptedContent;
import utils.ExchangeKey;
import utils.MESSAGE;
import utils.TCCertUtil;
import utils.exchange.soap.Xcaexchange;
import utils.exchange.soap.Xcaexchange_Service;

/**
 * 自動交換驗證
 *
 */
public class XCAExchangeTest extends EncryptedContent implements PrivilegedAction<MESSAGE> {

    /**
     * Card PIN, used only by token.login in run().
     */
    private final String password;
    
    private String cookie_sch_id;
    
    /**
     * Set in run() from the signing certificate's serial number; it is only logged here.
     */
    private String signserial;
    private MESSAGE message;
    private String schoolid;
    private String schoolname;
    
    private static final Logger logger = Logger.getLogger(XCAExchangeTest.class);
    
    /**
     * cookie_sch_id is handed to the superclass as its fourth argument.
     */
    public XCAExchangeTest(String url,String sessionid,String useragent,String password,String cookie_sch_id) {
        super(url,sessionid,useragent,cookie_sch_id);
        this.password = password;
    }

    /*
    (1) 交換金鑰取得
    (2) POST 內容
    */
    @Override
    protected void init() {
        
        // Order matters: setPhppk must store the key-exchange result before performPostXML reads
        // it through getPhppk.
        getDHKey();
        
        setPhppk(performKeyExchangePost());
        
        performPostXML();
    }
    
    /**
     * Posts a timestamped test message through the async client and waits for the reply. It then
     * stores the encrypted reply, derives the AES key and always decrypts and logs the reply.
     */
    private void performPostXML() {
        String output = null;
        try {
            
            byte[] servSecret = ExchangeKey.generateShareKey(getPhppk(), getServParamSpec(), getServKP());
            
            // The message is the current time, as day/month/two-digit year and 24-hour time,
            // followed by a fixed test sentence.
            DateFormat df = new SimpleDateFormat("dd/MM/yy HH:mm:ss");        
            Calendar calobj = Calendar.getInstance();        //向系統抓取時間
            String postmsg = df.format(calobj.getTime()).concat("進行全自動交換測試！");
            logger.info("送出至SFS3的訊息 : " + postmsg);
            
            ArrayList<NameValuePair> pair = new ArrayList<>();
            pair.add(new BasicNameValuePair("sid", getSessionid()));
            pair.add(new BasicNameValuePair("getkey", "false"));
            pair.add(new BasicNameValuePair("xcaexchangemsg", postmsg));
            
            UrlEncodedFormEntity entity = new UrlEncodedFormEntity(pair,"UTF-8");
            CloseableHttpAsyncClient client = getAsyncClient();

            HttpPost httpPost = getHttpPost();
            httpPost.setEntity(entity);
            
            HttpClientContext clientContext = HttpClientContext.create();
            clientContext.setAttribute("http.protocol.content-charset", "UTF-8");
            
            // The client is started before execute; future.get() blocks until the reply arrives,
            // so the call behaves synchronously.
            client.start();
            Future<HttpResponse> future = client.execute(httpPost, null);
            HttpResponse response = future.get();
            String responseString = EntityUtils.toString(response.getEntity());
            setContent(responseString);
            
            logger.info("SFS3回應加密後的值 :" + getContent());
                
            setAeskey(ExchangeKey.generateAESKey(servSecret));
            String aeskey = getAeskey();

            // Decryption runs every time, not only in debug mode, so a reply that does not decrypt
            // lands in the generic catch below.
            output = ExchangeKey.generateDecryptedContent(responseString, aeskey.getBytes());
            logger.info("解密後的值 : " + output);

        } catch (InvalidKeyException ex) {                            
            logger.error(ex);
            // An InvalidKeyException reruns key generation, the exchange and the post, at most
            // three times.
            if (retryKeyExchange()) {
                init();
            }
        } catch (Exception ex) {
            // Other failures, such as a reply that does not decrypt, clear the content, so run()
            // cannot report the test as passed.
            logger.info(ex);
            setContent(null);
        }
    }
    
    @Override
    public MESSAGE run(){
        
        Token token = null;
        
        // Preset so that a run ending without another result reports XCA_EXCHANGE_TEST_ERROR, for
        // example after NoSuchAlgorithmException.
        this.message = MESSAGE.XCA_EXCHANGE_TEST_ERROR;
        
        try {
            
            boolean init = Module.initialize();
            
            if (init) {
                
                Module module = Module.getInstance();
                
                int[] tokIDs = module.getTokens();

                if (tokIDs.length != 0) {
                    
                    X509Certificate smartcard = null;
                    // The encryption certificate is used only to wrap the AES key; the signing
                    // certificate is used for the OCSP and signature checks.
                    X509Certificate encryptcert = null;
                    
                    token = module.getToken(tokIDs[0]);     //去第一個Reader抓取
                    
                    String cardnumber = token.getSerialNumber();
                    
                    logger.info("憑證卡號 :\n" + cardnumber);
                    
                    smartcard = token.getCert(Token.ID_SIGN);
                    
                    encryptcert = token.getCert(Token.ID_ENCRYPT);
                    
                    String signpem = Base64.encodeBase64String(smartcard.getEncoded());
                    
                    logger.info("簽章憑證 :\n" + signpem);
                    
                    logger.info("加密憑證 :\n" + Base64.encodeBase64String(encryptcert.getEncoded()));
                                        
                    String cardtype = CertUtil.getCertType(smartcard);      //憑證型式
                    
                    logger.info("卡片類型 :\n" + cardtype);
                    
                    logger.info("OCSP : " + CertUtil.getOCSP(smartcard));
                    
                    signserial = TCCertUtil.getSerialNumberFromHex(smartcard.getSerialNumber().toByteArray());
                    
                    logger.info("簽章憑證序號 :\n" + signserial);
                    
                    logger.info("加密憑證序號 :\n" + TCCertUtil.getSerialNumberFromHex(encryptcert.getSerialNumber().toByteArray()));

                    // Only the type "XCA" goes on. A status of 14 is re-checked against the
                    // bundled XCA2 certificate, and only GOOD turns it into 0.
                    if (cardtype.equals("XCA")) {

                        int ocsp = OCSP.checkStatus(smartcard);

                        if (ocsp == 14) {
                            CertStatus ocspv2 = TCCertUtil.verifyXCA2FromOCSP(smartcard, TCCertUtil.getCertFromInputStream(this.getClass().getResourceAsStream("/utils/certificates/XCA2.cer")));
                            logger.debug("XCA2 OCSP Primitive : " + ocspv2);
                            if (ocspv2 == CertStatus.GOOD) {
                                logger.debug("XCA2 OCSP SUN OCSP Chech : " + ocspv2);
                                ocsp = 0;
                            }
                        }
                        
                        if (ocsp == 0) {
                        
                            // A failed login gives CERTERROR_PINCODE_ERROR and skips the lookup
                            // and the exchange.
                            if (token.login(password)) {                            //登入

                                //呼叫交換平台查詢是否有註冊資料
                                List<String> schoolinfo = doQuerySchoolid(cardnumber);

                                // The school id is read from index 0 and the name from index 1; a
                                // null or empty list ends as CERTERROR_NOT_REG_XCA.
                                if ((schoolinfo != null) && (!schoolinfo.isEmpty())) {
                                    schoolid = schoolinfo.get(0);
                                    schoolname = schoolinfo.get(1);
                                    logger.info("貴校教育部代碼:" + schoolid + ";學校名稱:" + schoolname);

                                    // Fills the content and the AES key that are read just below.
                                    init();

                                        /*
                                         (2) AES KEY，以及 Encr.Content
                                         */
                                        
                                        try {

                                            String aeskey = this.getAeskey();

                                            //以加密憑證包裝AES金鑰
                                            byte[] baeskey = CryptoUtil.wrap(encryptcert, aeskey.getBytes());

                                            String b64aeskey = Base64.encodeBase64String(baeskey);

                                            logger.info("AES KEY加密後內容:\n" + b64aeskey);

                                            //進行簽署

                                            String content = this.getContent();
                                            
                                            // Signs the encrypted reply bytes exactly as received
                                            // with SHA256withRSA, then verifies the signature
                                            // against the signing certificate. The verification
                                            // outcome is only written to the log.
                                            byte[] sbparams = token.sign(Token.ID_SIGN, content.getBytes(), "SHA256withRSA");
                                            
                                            String b64content = Base64.encodeBase64String(sbparams);

                                            logger.info("原始加密後內容:\n" + content);
                                            logger.info("加簽後內容:\n" + b64content);

                                            logger.info("資料驗簽結果:\n" + CryptoUtil.verifySHA256(smartcard, content.getBytes(), sbparams));
                                            
                                            // Only a non-null content turns the result into
                                            // XCA_EXCHANGE_TEST_OK.
                                            if (this.getContent() != null)
                                                message = MESSAGE.XCA_EXCHANGE_TEST_OK;

                                        } catch (NoSuchAlgorithmException ex) {
                                            logger.error(ex.getMessage());
                                        }

                                } else {
                                    logger.info("交換平台未註冊此卡號:" + cardnumber);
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
            // Any other exception anywhere in the flow ends as CERTERROR_EXCEPTION.
            logger.error(e.getMessage());
            message = MESSAGE.CERTERROR_EXCEPTION;
        } finally {
            // Logout runs whenever a token was fetched, including after a failed login or an
            // exception.
            if (token != null)
                token.logout();
        }
        
        return message;
    }
    
    /**
     * Asks the SOAP exchange service which school is registered for the card serial, creating a
     * new service and port on each call.
     */
    private static List<String> doQuerySchoolid(String xcaSerial) {
        Xcaexchange_Service service = new Xcaexchange_Service();
        Xcaexchange port = service.getXcaexchangePort();
        return port.doQuerySchoolid(xcaSerial);
    }
}
