/*
 * Runs the exchange test from its window: the button takes the page address, session, user agent
 * and sch_id cookie from the JSON webparams, runs the test under doPrivileged with the typed PIN,
 * and shows and logs the MESSAGE; nothing is handed back to the page.
 */
package controller;

import java.security.AccessController;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;

import org.apache.log4j.Logger;
import org.json.JSONObject;

import utils.MESSAGE;
import utils.privileged.XCAExchangeTest;

/**
 * The exchange test window: the button runs the exchange test with the typed PIN and shows its
 * MESSAGE.
 */
public class FXXCAExchangeTestSuitController {
	private static final Logger logger = Logger.getLogger(FXXCAExchangeTestSuitController.class);

	@FXML
	private PasswordField pincode;
	@FXML
	private Label message;

	private String webparams = "{}";

	public void setWebparams(String webparams) {
		this.webparams = webparams;
	}

	@FXML
	private void handleButton(ActionEvent event) {
		// With the default "{}", each optString below yields "", so missing keys reach the test as
		// empty strings.
		JSONObject params = new JSONObject(webparams);
		MESSAGE result = AccessController.doPrivileged(new XCAExchangeTest(params.optString("url"), params.optString("sessionid"),
				params.optString("useragent"), pincode.getText(), params.optString("cookie_sch_id")));
		logger.info("交換測試結果:" + result);
		message.setText(String.valueOf(result));
	}
}
