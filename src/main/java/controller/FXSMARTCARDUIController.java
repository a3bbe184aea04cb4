package controller;

import java.security.AccessController;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;

import org.apache.log4j.Logger;
import org.json.JSONObject;

import app.FXSmartCardVerify;
import utils.MESSAGE;
import utils.privileged.OpenIDLoginVerification;

/**
 * The card login window: the button runs the card login check with the typed PIN, shows its
 * result and hands its JSON to the page.
 */
public class FXSMARTCARDUIController {
	private static final Logger logger = Logger.getLogger(FXSMARTCARDUIController.class);

	@FXML
	private PasswordField pincode;
	@FXML
	private Label message;

	private String webparams;

	public void setWebparams(String webparams) {
		this.webparams = webparams;
	}

	@FXML
	private void handleButton(ActionEvent event) {
		// doPrivileged checks the card and network access against this code's own permissions, not
		// those of the callers above it on the stack.
		JSONObject json = AccessController.doPrivileged(new OpenIDLoginVerification(pincode.getText()));
		logger.info("卡片驗證結果:" + json);
		// A successful check carries no "result" key, so the label then shows CERT_CHECK_SUCCESS.
		// A failure shows the MESSAGE stored under "result".
		message.setText(json.has("result") ? json.get("result").toString() : MESSAGE.CERT_CHECK_SUCCESS.name());
		// The JSON's text goes into the script as an object literal argument.
		FXSmartCardVerify.getInstance().testJS("smartcardResult(" + json + ")");
	}
}
