/*
 * End-to-end runs of the three windows with the "xca" reader folder, through press() so the FXML,
 * the controller and the page call are all exercised. Upload tests then read back what UploadApi
 * recorded, unpack its zipori and check the card's signature over the md5.
 */
package controller;

import static controller.Fixture.SCHOOL;
import static controller.Fixture.press;
import static controller.Fixture.signedBy;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.apache.commons.codec.digest.DigestUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standins.UploadApi;
import utils.TCCertUtil;

/** Each window's job, from its FXML and controller, with a registered XCA2 card in the reader. */
class JobsTest {
    /**
     * Left without its closing brace so tests can append keys such as "upload" before closing it.
     */
    private static final String UPLOAD = "{" + SCHOOL + ",\"currseme\":\"1141\",\"submit_ip\":\"127.0.0.1\",\"upload_id\":\"U1\"";

    @BeforeAll
    static void up() throws Exception {
        Fixture.up();
        Fixture.reader("xca");
    }

    @Test
    void cardLoginCheckHandsTheSignedSchoolToThePage() throws Exception {
        Fixture.Shown shown = press("FXSMARTCARDUI", "{}", "123456");
        assertEquals("CERT_CHECK_SUCCESS", shown.label());
        String page = shown.page().trim();
        assertTrue(page.startsWith("page eval: smartcardResult({"), page);
        // The JSON is taken between the first '(' and the last ')' of the page line.
        JSONObject json = new JSONObject(page.substring(page.indexOf('(') + 1, page.lastIndexOf(')')));
        assertEquals("XCA", json.getString("cardtype"));
        assertEquals("193601", json.getString("schoolid"));
        assertEquals("臺中市立示範國民中學", json.getString("schoolname"));
        // The md5 must be the MD5 of time, school id, school name and orgoid joined with no
        // separators, in that order.
        assertEquals(DigestUtils.md5Hex(json.getString("time") + "193601臺中市立示範國民中學" + json.getString("orgoid")), json.getString("md5"));
        // The signature covers the md5 hex string itself, checked with the reader card's sign
        // certificate.
        assertTrue(signedBy("xca", json.getString("md5"), json.getString("signedmd5")));
    }

    @Test
    void transferUploadSendsTheSemestersSignedRecords() throws Exception {
        Fixture.Shown shown = press("FXStudMoveUpload", UPLOAD + "}", "123456");
        assertEquals("STUDMOVE_UPLOAD_COMPLETED", shown.label());
        assertEquals("page eval: studMoveUploadResult('STUDMOVE_UPLOAD_COMPLETED')", shown.page().trim());
        JSONObject upload = lastUpload("/api/stud-move-upload");
        // zipori must unpack to a JSON array of records.
        JSONArray records = new JSONArray(TCCertUtil.decompress(upload.getString("zipori")));
        assertEquals(2, records.length());
        for (int i = 0; i < records.length(); i++) {
            assertEquals("1141", records.getJSONObject(i).getString("curr_seme"));
        }
        assertTrue(signedBy("xca", upload.getString("md5"), upload.getString("signedmd5")));
    }

    @Test
    void gradeUploadSendsTheSignedGrades() throws Exception {
        Fixture.Shown shown = press("FXStudMoveUpload", UPLOAD + ",\"upload\":\"studgrade\"}", "123456");
        assertEquals("STUDGRADE_UPLOAD_COMPLETED", shown.label());
        JSONObject upload = lastUpload("/api/stud-grade-upload");
        assertEquals(3, new JSONArray(TCCertUtil.decompress(upload.getString("zipori"))).length());
        assertTrue(signedBy("xca", upload.getString("md5"), upload.getString("signedmd5")));
    }

    @Test
    void exchangeTestPasses() throws Exception {
        // This window hands nothing to the page, so only its label is checked.
        assertEquals("XCA_EXCHANGE_TEST_OK", press("FXXCAExchangeTestSuit", "{" + SCHOOL + ",\"cookie_sch_id\":\"193601\"}", "123456").label());
    }

    private static JSONObject lastUpload(String path) {
        // Reads the most recent upload, so it relies on the press just before it; the path tells
        // transfer from grade uploads.
        JSONObject upload = UploadApi.received.get(UploadApi.received.size() - 1);
        assertEquals(path, upload.getString("path"));
        return upload;
    }
}
