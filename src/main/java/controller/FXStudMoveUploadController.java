/*
 * Runs one of two card-signed uploads from the upload window, chosen by the JSON webparams the
 * page handed in, and reports the result. The button reads the school page address, session,
 * semester, submit_ip and upload_id from webparams, runs the chosen action under doPrivileged with
 * the typed PIN, then shows the MESSAGE in the label, logs it and passes its name to the page.
 */
package controller;

import java.security.AccessController;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;

import org.apache.log4j.Logger;
import org.json.JSONObject;

import app.FXStudMoveUpload;
import utils.MESSAGE;
import utils.privileged.StudGradeUpload;
import utils.privileged.StudMoveUpload;

/**
 * The upload window: the button runs the student transfer upload, or the grade upload when the
 * webparams carry "upload":"studgrade", shows the MESSAGE and hands it to the page. Without a
 * submit_ip nothing runs: ERROR_UPLOAD_IP.
 */
public class FXStudMoveUploadController {
	private static final Logger logger = Logger.getLogger(FXStudMoveUploadController.class);

	@FXML
	private PasswordField pincode;
	@FXML
	private Label message;

	/**
	 * Starts as "{}" so a press before setWebparams still parses; each optString then gives "" and
	 * the submit_ip check refuses.
	 */
	private String webparams = "{}";

	public void setWebparams(String webparams) {
		this.webparams = webparams;
	}

	@FXML
	private void handleButton(ActionEvent event) {
		JSONObject params = new JSONObject(webparams);
		String url = params.optString("url");
		String sessionid = params.optString("sessionid");
		String useragent = params.optString("useragent");
		String currseme = params.optString("currseme");
		String submit_ip = params.optString("submit_ip");
		String upload_id = params.optString("upload_id");
		MESSAGE result;
		// Checked before either upload is built, so without submit_ip no card action runs at all.
		if (submit_ip.isEmpty()) {
			result = MESSAGE.ERROR_UPLOAD_IP;
		} else if ("studgrade".equals(params.optString("upload"))) {
			result = AccessController.doPrivileged(new StudGradeUpload(url, sessionid, useragent, currseme, submit_ip, upload_id, pincode.getText()));
		} else {
			result = AccessController.doPrivileged(new StudMoveUpload(url, sessionid, useragent, currseme, submit_ip, upload_id, pincode.getText()));
		}
		logger.info("上傳結果:" + result);
		message.setText(String.valueOf(result));
		// The name goes in single quotes, e.g. studMoveUploadResult('STUDMOVE_UPLOAD_COMPLETED').
		FXStudMoveUpload.getInstance().testJS("studMoveUploadResult('" + result + "')");
	}
}
