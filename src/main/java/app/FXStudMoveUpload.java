/*
 * Starts the JavaFX window for uploading student transfer data, following the same steps as the
 * smart-card launcher. It loads the FXML layout, takes its controller, passes it the webparams
 * launch value once that value parses as JSON, and shows a transparent 300x90 stage. The static
 * instance set in the constructor lets other classes call testJS() on the running application to
 * evaluate script in the hosting page.
 */
package app;

import controller.FXStudMoveUploadController;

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

public class FXStudMoveUpload extends Application {
	private static final Logger logger = Logger.getLogger(FXStudMoveUpload.class);
	private JSObject jsWin;
	/**
	 * Written by the constructor and stays null until launch() creates the application.
	 */
	private static FXStudMoveUpload instance;
	
	public static FXStudMoveUpload getInstance() {
		return instance;
	}
	
	public FXStudMoveUpload() {
		instance = this;
	}
	
	@Override
	public void start(Stage primaryStage) throws IOException, JSONException {
		logger.info("StudMoveUpload Version: 0.4");
		logger.info("Release date: 2015-05-11");
		logger.info("本程式由台中市政府教育局王大明(dev@mail.example)老師開發，請依相關法令使用本程式。");
		
	    FXMLLoader fxmlloader = new FXMLLoader(getClass().getResource("/ui/FXStudMoveUpload.fxml"));    //創建FXMLLoader物件
	    Parent root = fxmlloader.load();                              	//呼叫FXMLLoader.load取得階層式元件
	    FXStudMoveUploadController studmovecontroller =  fxmlloader.getController();        //呼叫FXMLLoader.getController()取得Controller的實例
	    			
	    logger.debug("是否有傳參數到FX:"+this.getParameters());
	    Map<String,String> parameters = this.getParameters().getNamed();
	    logger.debug("是否有傳參數到FX:"+!parameters.isEmpty());
		// The loop runs only with debug logging on, listing every named parameter so a page's
		// launch values can be checked.
		if (logger.isDebugEnabled()) {
			for (String s : parameters.keySet())
				logger.debug("網頁參數["+s+"]:["+parameters.get(s)+"]");
		}
		
		String webparams = parameters.get("webparams");
		if (webparams!=null) {
			// A malformed webparams value throws JSONException here and aborts start() before the
			// stage is set up. A missing key skips the block and leaves the controller without
			// webparams.
			JSONObject json = new JSONObject(webparams);
			logger.debug("從網頁取得的參數是:\n"+webparams);
			logger.debug("轉換後的字串是:\n"+json.toString());
			studmovecontroller.setWebparams(webparams);
	    }
		
        Scene scene = new Scene(root, 300, 90);							//根元件實體化Scene
        primaryStage.setTitle("FXML Welcome");                    		//呼叫primaryStage.setTitle設置視窗的標題
        // The transparent style has to be set before show(), since a stage's style cannot change
        // once it is visible.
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
