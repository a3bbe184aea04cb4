/*
 * Reads the signing certificate from the first smart card in the reader and checks its revocation
 * status through OCSP, falling back to a bundled XCA2 certificate when the signature check fails.
 * It then logs in with the given PIN and builds a JSON answer shaped by the card type; XCA and
 * MOICA cards also sign a digest of the current time and identity data. Every step of run writes
 * into instance fields, which the response builders and the getters read afterwards, so one
 * instance holds the results of its last run. Each failure returns a fresh JSON object with
 * cardtype "NULL" and a MESSAGE code as its result.
 */
package utils.privileged;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivilegedAction;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.security.auth.x500.X500Principal;

import org.apache.commons.codec.binary.Base64;
import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

import sun.security.provider.certpath.OCSP.RevocationStatus.CertStatus;

import tw.com.chttl.CertUtil;
import tw.com.chttl.Module;
import tw.com.chttl.OCSP;
import tw.com.chttl.Token;
import tw.com.chttl.TokenException;

import utils.CertificateDN;
import utils.MESSAGE;
import utils.TCCertUtil;
import utils.X500PrincipalHelper;
import utils.exchange.soap.Xcaexchange;
import utils.exchange.soap.Xcaexchange_Service;

/**
 * 讀取憑證驗證邏輯
 *
 */
public class OpenIDLoginVerification implements PrivilegedAction<JSONObject> {

    /**
     * Shared by all instances; most steps log at debug level, including the certificate, the
     * digest and its signature.
     */
    private static final Logger logger = Logger.getLogger(OpenIDLoginVerification.class);

    //cardnumber
    private String cardnumber;
    //signserial
    private String signserial;
    //card pem
    private String signpem;
    /**
     * Not written by run; only set and read through its accessors.
     */
    private String signedSerial;
    //cardtype
    private String cardtype;
    //xcaID
    private String schoolid;
    private String schoolname;
    //orgoid
    private String orgoid;
    //moicaName
    private String ownername;
    //moicaID
    private String ownerpid;

    /**
     * Set by run just before login, to the current time from TCCertUtil; it is both a response
     * field and an input to the signed digest.
     */
    private String datetime;
    /**
     * Holds the digest string that the card signs, not the signature; it is null in a GCA response
     * because that branch never fills it.
     */
    private String md5;
    private String signedmd5;

    /**
     * Never written by run; a GCA response carries whatever a caller stored through setUid
     * beforehand, or null.
     */
    private String uid;

    /**
     * The card PIN, passed unchanged to token.login; it is final and has no getter.
     */
    private final String password;

    public OpenIDLoginVerification(final String password) {
        this.password = password;
    }

    /**
     * Values returned by these accessors are only meaningful after run has passed the matching
     * step, since run overwrites the fields as it goes.
     */
    public String getDatetime() {
        return datetime;
    }

    public void setDatetime(String datetime) {
        this.datetime = datetime;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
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

    public String getCardnumber() {
        return cardnumber;
    }

    public void setCardnumber(String cardnumber) {
        this.cardnumber = cardnumber;
    }

    public String getSignserial() {
        return signserial;
    }

    public String getSignpem() {
        return signpem;
    }

    public void setSignpem(String signpem) {
        this.signpem = signpem;
    }

    public String getSignedSerial() {
        return signedSerial;
    }

    public void setSignedSerial(String signedSerial) {
        this.signedSerial = signedSerial;
    }

    public String getOwnername() {
        return ownername;
    }

    public void setOwnername(String ownername) {
        this.ownername = ownername;
    }

    public String getOrgoid() {
        return orgoid;
    }

    public void setOrgoid(String orgoid) {
        this.orgoid = orgoid;
    }

    public String getOwnerpid() {
        return ownerpid;
    }

    public void setOwnerpid(String ownerpid) {
        this.ownerpid = ownerpid;
    }

    public void setSignserial(String signserial) {
        this.signserial = signserial;
    }

    public String getCardtype() {
        return cardtype;
    }

    public void setCardtype(String cardtype) {
        this.cardtype = cardtype;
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

    @Override
    public JSONObject run() {
        JSONObject json = new JSONObject();
        Token token = null;
        try {
            // A false result means no reader could be set up, which is reported as a missing
            // reader rather than as an exception.
            boolean init = Module.initialize();
            if (!init) {
                logger.debug("READER NOT EXIST");
                return setJsonError(MESSAGE.CERTERROR_READER_NOT_EXIST);
            }
            Module module = Module.getInstance();

            int[] tokIDs = module.getTokens();
            if (tokIDs.length == 0) {
                logger.debug("CARD NOT EXIST");
                return setJsonError(MESSAGE.CERTERROR_CARD_NOT_EXIST);
            }
            X509Certificate smartcard = null;

            // Only the first token is read, so with several cards inserted the others are ignored.
            token = module.getToken(tokIDs[0]);
            cardnumber = token.getSerialNumber();

            logger.debug("卡號 : " + cardnumber);

            smartcard = token.getCert(Token.ID_SIGN);
            signpem = Base64.encodeBase64String(smartcard.getEncoded());

            logger.debug("簽章憑證 :\n" + signpem);

            cardtype = CertUtil.getCertType(smartcard);

            logger.debug("卡片類型 : " + cardtype);
            logger.debug("OCSP : " + CertUtil.getOCSP(smartcard));
            logger.debug("TCCertUtil String : https://openid.example/api/stud-move-upload");
            // The serial is converted twice, once for this log line and once for the field below;
            // both calls give the same string.
            logger.debug("簽章:" + TCCertUtil.getSerialNumberFromHex(smartcard.getSerialNumber().toByteArray()));
            signserial = TCCertUtil.getSerialNumberFromHex(smartcard.getSerialNumber().toByteArray());
            logger.debug("簽章憑證序號 : " + signserial);

            // Starts at 15, which the log line below labels a connection failure, so an exception
            // from checkStatus ends in CERTERROR_OCSP_SERVER_CONNECT_FAILED: checkStatus throws,
            // ocsp stays 15, and the branch at the check for 15 or 16 returns.
            int ocsp = 15;
            try {
                ocsp = OCSP.checkStatus(smartcard);
            } catch (Exception e) {
                logger.error( e + "\n找不到OSCP主機");
            }
            logger.debug("OSCA驗證結果:" + ocsp);
            logger.debug("OCSP RESPONSE: NO_OCSP_URL -> 12 OCSP_CONNECTION_FAIL -> 15 OCSP_NOUNCE_CHANGED -> 13 OCSP_SERVER_ERROR -> 16 OCSP_SIGNATURE_VERIFY_FAIL -> 14");

            // signature verify failure: retry against the bundled XCA2 certificate
            if (ocsp == 14) {
                // The XCA2 certificate is loaded from the classpath on each retry; only a GOOD
                // status clears the failure, while any other status leaves ocsp at 14 and leads to
                // CERTERROR_OCSP_VERIFY_FAILED.
                CertStatus ocspv2 = TCCertUtil.verifyXCA2FromOCSP(smartcard,
                    TCCertUtil.getCertFromInputStream(getClass().getResourceAsStream("/utils/certificates/XCA2.cer"))
                );
                logger.debug("XCA2 OCSP Primitive : " + ocspv2);
                if (ocspv2 == CertStatus.GOOD) {
                    ocsp = 0;
                }
            }
            // Zero is the only passing value; 15 and 16 are reported as server connection problems
            // and every other nonzero code as a failed verification.
            if (ocsp != 0) {
                logger.debug("OCSP FAILED : " + ocsp);
                if (ocsp == 15 || ocsp == 16) {
                    return setJsonError(MESSAGE.CERTERROR_OCSP_SERVER_CONNECT_FAILED);
                }
                return setJsonError(MESSAGE.CERTERROR_OCSP_VERIFY_FAILED);
            }

            datetime = TCCertUtil.getCurrentDateTime();
            logger.debug("目前時間:\n" + datetime);

            // Login comes after the OCSP check, so a revoked or unchecked card is rejected before
            // the PIN is ever sent to it.
            if (!token.login(password)) {
                logger.debug("PIN ERROR!");
                return setJsonError(MESSAGE.CERTERROR_PINCODE_ERROR);
            }

            // A card type outside XCA, GCA and MOICA leaves json empty, and that empty object is
            // returned after the switch.
            switch (cardtype) {
                case "XCA":

                    // A non-empty answer is read as at least two entries, the school id at index 0
                    // and the school name at index 1.
                    List<String> schoolinfo = doQuerySchoolid(cardnumber);
                    if (schoolinfo.isEmpty()) {
                        // With no answer from the exchange service the id falls back to "000000"
                        // and the name is parsed from the certificate subject DN.
                        schoolid = "000000";
                        schoolname = TCCertUtil.parseDN(smartcard.getSubjectDN().getName(), CertificateDN.VERIFICATION);
                    } else {
                        schoolid = schoolinfo.get(0);
                        schoolname = schoolinfo.get(1);
                    }
                    logger.debug("教育部代碼:" + schoolid + ";學校名稱:" + schoolname);
                    orgoid = CertUtil.getOrgOID(smartcard);
                    logger.debug("組織OID : " + orgoid);
                    ArrayList<String> xcadatas = new ArrayList<String>();
                    xcadatas.add(schoolid);
                    xcadatas.add(schoolname);
                    xcadatas.add(orgoid);

                    logger.debug(TCCertUtil.generateSignData(datetime, xcadatas));

                    // The digest is built from the time and the list in the order school id, name,
                    // org OID; changing that order changes what is signed.
                    md5 = TCCertUtil.generateSignDataDigest(datetime, xcadatas);
                    byte[] bparams = md5.getBytes("UTF-8");
                    // The UTF-8 bytes of the digest string are signed with the card's signing key
                    // using SHA256withRSA, and the raw signature is stored as Base64.
                    byte[] sbparams = token.sign(Token.ID_SIGN, bparams, "SHA256withRSA");
                    String b64 = Base64.encodeBase64String(sbparams);
                    logger.debug("XCA簽章過後字串BASE64:\n" + b64);
                    signedmd5 = b64;
                    setJsonSuccess(json, setJsonResponseXCA());
                    break;
                case "GCA":
                    // A GCA card is neither signed nor given a digest, so its response holds null
                    // for md5 and signedmd5.
                    setJsonSuccess(json, setJsonResponseGCACard());
                    break;
                case "MOICA":
                    X500Principal pn = smartcard.getSubjectX500Principal();
                    X500PrincipalHelper pnhelper = new X500PrincipalHelper(pn);
                    ownername = pnhelper.getCN();
                    ownerpid = CertUtil.getPersonId(smartcard);
                    ArrayList<String> datas = new ArrayList<String>();
                    datas.add(ownername);
                    datas.add(ownerpid);

                    md5 = TCCertUtil.generateSignDataDigest(datetime, datas);
                    logger.debug("MOICA產生欲簽章字串 : " + md5);

                    // The variables declared in the XCA case are reused here, because both cases
                    // share one switch scope.
                    bparams = md5.getBytes("UTF-8");
                    sbparams = token.sign(Token.ID_SIGN, bparams, "SHA256withRSA");
                    b64 = Base64.encodeBase64String(sbparams);
                    logger.debug("MOICA簽章過後字串BASE64:\n" + b64);

                    // Only with debug logging on, the fresh signature is checked against a
                    // certificate rebuilt from signpem and against the card certificate itself, as
                    // a round-trip test of the PEM encoding.
                    if (logger.isDebugEnabled()) {
                        X509Certificate x509 = TCCertUtil.generateX509FromPEM(signpem);
                        TCCertUtil.checkMOICASignature(x509, b64, md5);
                        TCCertUtil.checkMOICASignature(smartcard, b64, md5);
                    }
                    signedmd5 = b64;
                    setJsonSuccess(json, setJsonResponseMOICACard());
                    break;
                default:
                    break;
            }
        } catch (CertificateException | TokenException | RuntimeException | NoSuchAlgorithmException | UnsupportedEncodingException e) {
            try {
                logger.error( e.getMessage());
                logger.debug("CERT EXCEPTION");
                return setJsonError(MESSAGE.CERTERROR_EXCEPTION);
            } catch (JSONException ex) {
                logger.error( ex);
            }
        } catch (IOException | CertPathValidatorException ex) {
            logger.error( ex);
            try {
                return setJsonError(MESSAGE.CERTERROR_EXCEPTION);
            } catch (JSONException exp) {
                logger.error( ex);
            }
        } finally {
            // The card is logged out on every path that reached getToken, including a failed PIN
            // or an exception after the login.
            if (token != null) {
                token.logout();
            }
        }
        TCCertUtil.listJson(json);
        return json;
    }

    /**
     * The XCA response carries the school and org OID fields; the key names here are the JSON keys
     * the caller receives.
     */
    private Map<String, String> setJsonResponseXCA() {
        Map<String, String> result = new HashMap<>();
        result.put("cardtype", cardtype);
        result.put("serial", signserial);
        result.put("orgoid", orgoid);
        result.put("time", datetime);
        result.put("md5", md5);
        result.put("signedmd5", signedmd5);
        result.put("schoolid", schoolid);
        result.put("schoolname", schoolname);
        return result;
    }

    private Map<String, String> setJsonResponseGCACard() {
        Map<String, String> result = new HashMap<>();
        result.put("cardtype", cardtype);
        result.put("serial", signserial);
        result.put("time", datetime);
        result.put("md5", md5);
        result.put("signedmd5", signedmd5);
        result.put("uid", uid);
        return result;
    }

    /**
     * Only the MOICA response includes signpem, so the receiver can check signedmd5 against the
     * certificate without reading the card.
     */
    private Map<String, String> setJsonResponseMOICACard() {
        Map<String, String> result = new HashMap<>();
        result.put("cardtype", cardtype);
        result.put("serial", signserial);
        result.put("time", datetime);
        result.put("md5", md5);
        result.put("signedmd5", signedmd5);
        result.put("ownername", ownername);
        result.put("ownerpid", ownerpid);
        result.put("signpem", signpem);
        return result;
    }

    /**
     * Writes the error fields into an existing object, unlike the overload below, which builds a
     * new one.
     */
    private void setJsonError(JSONObject json, final MESSAGE msg) throws JSONException {
        json.put("cardtype", "NULL");
        json.put("result", msg);
        TCCertUtil.listJson(json);
    }

    /**
     * Always starts from an empty object, so no partly filled success fields are mixed into an
     * error answer.
     */
    private JSONObject setJsonError(final MESSAGE msg) throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("cardtype", "NULL");
        obj.put("result", msg);
        TCCertUtil.listJson(obj);
        return obj;
    }

    /**
     * Each entry is copied into json and logged; a null value from the maps above is passed to
     * JSONObject.put unchanged.
     */
    private void setJsonSuccess(JSONObject json, Map<String, String> result) throws JSONException {
        for (String key : result.keySet()) {
            json.put(key, result.get(key));
            logger.debug(key + " : " + result.get(key));
        }
    }

    /**
     * Makes a fresh SOAP service and port on each call and returns the service list as is; run
     * treats an empty list as school not found.
     */
    private static List<String> doQuerySchoolid(String xcaSerial) {

        Xcaexchange_Service service = new Xcaexchange_Service();
        Xcaexchange port = service.getXcaexchangePort();
        return port.doQuerySchoolid(xcaSerial);
    }
}
