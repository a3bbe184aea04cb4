/*
 * Calls the privileged actions' run() directly, without a window, to pin down the result each
 * failure case gives: reader and card missing, card types, revoked or unreachable OCSP, wrong PIN,
 * unregistered or non-XCA cards, refused upload API, bad school page, unreachable exchange service
 * and missing submit_ip. Each helper first points chttl.reader at a reader folder; tests that
 * change a JVM-wide property or stop the responders restore them in finally, since later tests
 * share them.
 */
package controller;

import static controller.Fixture.reader;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standins.StandIns;
import utils.MESSAGE;
import utils.privileged.OpenIDLoginVerification;
import utils.privileged.StudGradeUpload;
import utils.privileged.StudMoveUpload;
import utils.privileged.XCAExchangeTest;

/** The checks the card actions rest on: reader, card type, OCSP, PIN, registration, upload API. */
class RulesTest {
    private static final String PIN = "123456";

    @BeforeAll
    static void up() throws Exception {
        Fixture.up();
    }

    private static JSONObject login(String folder, String pin) {
        reader(folder);
        // run() is called directly here, not through AccessController.doPrivileged as the
        // controllers do.
        return new OpenIDLoginVerification(pin).run();
    }

    private static MESSAGE transfer(String folder, String pin) {
        reader(folder);
        return new StudMoveUpload(StandIns.SCHOOL_URL, "s1", "JUnit", "1141", "127.0.0.1", "U1", pin).run();
    }

    private static MESSAGE exchangeTest(String folder) {
        reader(folder);
        return new XCAExchangeTest(StandIns.SCHOOL_URL, "s1", "JUnit", PIN, "193601").run();
    }

    @Test
    void readerAndCardMustBePresent() {
        // With the property cleared the check fails on the reader; with an empty folder name it
        // fails on the card instead.
        System.clearProperty("chttl.reader");
        assertEquals(MESSAGE.CERTERROR_READER_NOT_EXIST, new OpenIDLoginVerification(PIN).run().get("result"));
        assertEquals(MESSAGE.CERTERROR_CARD_NOT_EXIST, login("", PIN).get("result"));
    }

    @Test
    void loginCheckAnswersEachCardTypeInItsShape() throws Exception {
        // A MOICA answer carries the owner's name and id, its certificate as signpem, and a
        // signature over md5.
        JSONObject moica = login("moica", PIN);
        assertEquals("MOICA", moica.getString("cardtype"));
        assertEquals("王小明", moica.getString("ownername"));
        assertEquals("A123456789", moica.getString("ownerpid"));
        assertTrue(moica.has("signpem"));
        assertTrue(Fixture.signedBy("moica", moica.getString("md5"), moica.getString("signedmd5")));

        JSONObject gca = login("gca", PIN);
        assertEquals("GCA", gca.getString("cardtype"));
        // A GCA answer has a serial and time but neither a signature nor a result key.
        assertTrue(gca.has("serial") && gca.has("time"));
        assertFalse(gca.has("signedmd5") || gca.has("result"));

        // An XCA card the exchange service does not know: code 000000, the school from the DN.
        JSONObject unregistered = login("xca-unregistered", PIN);
        assertEquals("000000", unregistered.getString("schoolid"));
        assertEquals("臺中市立未註冊國民小學", unregistered.getString("schoolname"));
    }

    @Test
    void revokedCardFailsOcsp() {
        assertEquals(MESSAGE.CERTERROR_OCSP_VERIFY_FAILED, login("xca-revoked", PIN).get("result"));
    }

    @Test
    void respondersDownIsAConnectionFailureForLoginAndAVerifyFailureForUpload() throws Exception {
        // The shared responders are stopped for this test and started again in finally, which
        // waits for their ports before later tests run.
        Fixture.stopResponders();
        try {
            assertEquals(MESSAGE.CERTERROR_OCSP_SERVER_CONNECT_FAILED, login("xca", PIN).get("result"));
            assertEquals(MESSAGE.CERTERROR_OCSP_VERIFY_FAILED, transfer("xca", PIN));
        } finally {
            Fixture.startResponders();
        }
    }

    @Test
    void wrongPinIsRefused() {
        // "000000" differs from the "123456" the card folders accept.
        assertEquals(MESSAGE.CERTERROR_PINCODE_ERROR, login("xca", "000000").get("result"));
        assertEquals(MESSAGE.CERTERROR_PINCODE_ERROR, transfer("xca", "000000"));
    }

    @Test
    void uploadAndTestNeedARegisteredXcaCard() {
        // Both uploads and the exchange test refuse an XCA card the exchange service does not
        // know, and refuse a MOICA card with a different message.
        assertEquals(MESSAGE.CERTERROR_NOT_REG_XCA, transfer("xca-unregistered", PIN));
        assertEquals(MESSAGE.CERTERROR_NOT_REG_XCA, exchangeTest("xca-unregistered"));
        assertEquals(MESSAGE.CERTERROR_NOT_XCA, transfer("moica", PIN));
        assertEquals(MESSAGE.CERTERROR_NOT_XCA, exchangeTest("moica"));
    }

    @Test
    void uploadApiRefusalIsReported() {
        // Port 9892 with path /nope stands where the upload API should be; the property is
        // JVM-wide, so it is put back in finally.
        System.setProperty("oidc.api", "http://localhost:9892/nope");
        try {
            assertEquals(MESSAGE.STUDMOVE_UPLOAD_API_ERROR, transfer("xca", PIN));
            assertEquals(MESSAGE.STUDGRADE_UPLOAD_API_ERROR,
                new StudGradeUpload(StandIns.SCHOOL_URL, "s1", "JUnit", "1141", "127.0.0.1", "U1", PIN).run());
        } finally {
            System.setProperty("oidc.api", StandIns.OIDC_API);
        }
    }

    @Test
    void aWrongSchoolPageIsAnErrorNotASuccess() {
        reader("xca");
        // In place of the school server: a page answering text (a 404) and one answering nothing.
        for (String page : new String[] {"http://localhost:9891/nope", StandIns.OIDC_API + "/stud-move-upload"}) {
            // The page URL is the assertion message, so a failure names which of the two pages
            // broke.
            assertEquals(MESSAGE.CERTERROR_EXCEPTION, new StudMoveUpload(page, "s1", "JUnit", "1141", "127.0.0.1", "U1", PIN).run(), page);
            assertEquals(MESSAGE.CERTERROR_EXCEPTION, new StudGradeUpload(page, "s1", "JUnit", "1141", "127.0.0.1", "U1", PIN).run(), page);
            assertEquals(MESSAGE.CERTERROR_EXCEPTION, new XCAExchangeTest(page, "s1", "JUnit", PIN, "193601").run(), page);
        }
    }

    @Test
    void anUnreachableExchangeServiceIsAnErrorForTheLoginCheck() {
        // Nothing listens on 9899; the login check must report CERTERROR_EXCEPTION rather than
        // treat the card as unregistered.
        System.setProperty("xcaexchange.url", "http://localhost:9899/xcaexchange");
        try {
            assertEquals(MESSAGE.CERTERROR_EXCEPTION, login("xca", PIN).get("result"));
        } finally {
            System.setProperty("xcaexchange.url", StandIns.EXCHANGE_URL);
        }
    }

    @Test
    void missingSubmitIpIsRefusedBeforeTheCardIsTouched() throws Exception {
        // With no reader set, any card action would fail on the reader, so seeing ERROR_UPLOAD_IP
        // shows the submit_ip check ran first.
        System.clearProperty("chttl.reader");
        // These webparams omit submit_ip, sessionid and upload_id.
        Fixture.Shown shown = Fixture.press("FXStudMoveUpload", "{\"url\":\"" + StandIns.SCHOOL_URL + "\",\"currseme\":\"1141\"}", PIN);
        assertEquals("ERROR_UPLOAD_IP", shown.label());
        assertEquals("page eval: studMoveUploadResult('ERROR_UPLOAD_IP')", shown.page().trim());
    }
}
