/*
 * Starts a JavaFX test window for the exchange functions. The FXML layout and its controller are
 * loaded, the webparams launch value is checked as JSON and passed to the controller, and a
 * transparent 300x90 stage is shown. Unlike the other two launchers, it keeps no static instance
 * and offers no script call into the page.
 */
package app;

import controller.FXXCAExchangeTestSuitController;

import java.io.IOException;
import java.util.Map;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

public class FXXCAExchangeTestSuit extends Application {
	private static final Logger logger = Logger.getLogger(FXXCAExchangeTestSuit.class);
	
	@Override
	public void start(Stage primaryStage) throws IOException, JSONException {
		logger.info("XCAExchangeTestSuit Version: 0.01");
		logger.info("Release date: 2015-08-10");
		logger.info("本程式由台中市政府教育局王大明(dev@mail.example)老師開發，請依相關法令使用本程式。");
		
	    FXMLLoader fxmlloader = new FXMLLoader(getClass().getResource("/ui/FXXCAExchangeTestSuit.fxml"));    //創建FXMLLoader物件
	    Parent root = fxmlloader.load();                 
	    FXXCAExchangeTestSuitController exchangetestcontroller =  fxmlloader.getController();        //呼叫FXMLLoader.getController()取得Controller的實例
	    			
	    logger.debug("是否有傳參數到FX:"+this.getParameters());
	    Map<String,String> parameters = this.getParameters().getNamed();
	    logger.debug("是否有傳參數到FX:"+!parameters.isEmpty());
		if (logger.isDebugEnabled()) {
			for (String s : parameters.keySet())
				logger.debug("網頁參數["+s+"]:["+parameters.get(s)+"]");
		}
		String webparams = parameters.get("webparams");
		if (webparams!=null) {
			// Throws JSONException for malformed text, which ends start() with no window shown.
			JSONObject json = new JSONObject(webparams);
			// Logged at info rather than debug, so the raw page parameters are recorded even when
			// debug output is off.
			logger.info("從網頁取得的參數是:\n"+webparams);
			logger.debug("轉換後的字串是:\n"+json.toString());
			exchangetestcontroller.setWebparams(webparams);
	    }
		
        Scene scene = new Scene(root, 300, 90);							//根元件實體化Scene
        primaryStage.setTitle("FXML Welcome");                    		//呼叫primaryStage.setTitle設置視窗的標題
        primaryStage.initStyle(StageStyle.TRANSPARENT);                   	//呼叫primaryStage.initStyle設置視窗要背透明
        primaryStage.setScene(scene);                              	//呼叫primaryStage.setScene方法設置Scene
        primaryStage.show(); 
	}

	public static void main(String[] args) {
		// launch() creates this class, calls start() on the JavaFX thread and returns only after
		// the application exits.
		launch(args);
	}
}
