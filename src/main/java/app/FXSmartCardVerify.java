/*
 * Starts a JavaFX window for the smart-card check. start() loads the FXML layout and its
 * controller, then reads the named launch parameters. It hands the JSON string under the key
 * webparams to the controller and shows a borderless, transparent 300x90 window. The constructor
 * records itself in a static field, so other code can reach the running application through
 * getInstance(), and testJS() runs a script string in the hosting page.
 */
package app;

import controller.FXSMARTCARDUIController;

import java.io.IOException;
import java.util.Map;
import java.util.ServiceLoader;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import netscape.javascript.JSObject;

import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

public class FXSmartCardVerify extends Application {
	private static final Logger logger = Logger.getLogger(FXSmartCardVerify.class);
	private JSObject jsWin;
	/**
	 * Set by the constructor, so getInstance() returns null until launch() has created the
	 * application object.
	 */
	private static FXSmartCardVerify instance;
	
	public static FXSmartCardVerify getInstance() {
		return instance;
	}
	
	public FXSmartCardVerify() {
		instance = this;
	}
	
	@Override
	public void start(Stage primaryStage) throws IOException, JSONException {
		logger.info("XCALogin Version: 0.9");
		logger.info("Release date: 2015-05-11");
		logger.info("本程式由台中市政府教育局王大明(dev@mail.example)老師開發，請依相關法令使用本程式。");
		
	    FXMLLoader fxmlloader = new FXMLLoader(getClass().getResource("/ui/FXSMARTCARDUI.fxml"));    //創建FXMLLoader物件
	    Parent root = fxmlloader.load();                              	//呼叫FXMLLoader.load取得階層式元件
	    FXSMARTCARDUIController smartcardcontroller =  fxmlloader.getController();        //呼叫FXMLLoader.getController()取得Controller的實例
	    			
	    logger.debug("是否有傳參數到FX:"+this.getParameters());
	    // Holds only arguments of the form --name=value. A launch with none gives an empty map,
	    // and then the controller is never given webparams.
	    Map<String,String> parameters = this.getParameters().getNamed();
	    logger.debug("是否有傳參數到FX:"+!parameters.isEmpty());
		if (logger.isDebugEnabled()) {
			for (String s : parameters.keySet())
				logger.debug("網頁參數["+s+"]:["+parameters.get(s)+"]");
		}
		String webparams = parameters.get("webparams");
		if (webparams!=null) {
			// Parsing here only checks the text. Malformed JSON throws JSONException out of
			// start() before the window shows, and the controller still receives the raw string
			// rather than this object.
			JSONObject json = new JSONObject(webparams);
			logger.debug("從網頁取得的參數是:\n"+webparams);
			logger.debug("轉換後的字串是:\n"+json.toString());
			smartcardcontroller.setWebparams(webparams);
	    }
		
        Scene scene = new Scene(root, 300, 90);							//根元件實體化Scene
        primaryStage.setTitle("FXML Welcome");                    		//呼叫primaryStage.setTitle設置視窗的標題
        // Must come before show(), because JavaFX rejects a style change on a stage that is
        // already visible.
        primaryStage.initStyle(StageStyle.TRANSPARENT);                   	//呼叫primaryStage.initStyle設置視窗要背透明
        primaryStage.setScene(scene);                              	//呼叫primaryStage.setScene方法設置Scene
        primaryStage.show(); 
	}
	
	public void testJS(String function) {
	    // The page that hosts the window is found as a JSObject service; with no page it is null,
	    // and eval() throws NullPointerException.
	    jsWin = ServiceLoader.load(JSObject.class).findFirst().orElse(null);
	    jsWin.eval(function);
	} 
	
	public static void main(String[] args) {
		launch(args);
	}
}
