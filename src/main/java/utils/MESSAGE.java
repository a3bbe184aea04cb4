package utils;

/**
 * Result codes for the card check, upload and test flows. The constants hold no text of their own,
 * so the Javadoc above each one is their only description.
 */
public enum MESSAGE {
	/** 找不到讀卡機 **/
	CERTERROR_READER_NOT_EXIST,		
	
	/** 找不到卡片 **/
	CERTERROR_CARD_NOT_EXIST,
	
	/** 教育卡片驗證檢測成功 **/
	CERT_CHECK_SUCCESS,
	
	/** 卡片在傳輸過程中發現Exception **/
	CERTERROR_EXCEPTION,

	/** 不是教網中心配發之教育卡片 **/
	CERTERROR_NOT_XCA,

	/** 卡片未註冊 **/
	CERTERROR_NOT_REG_XCA,
	
	/** OCSP驗證失敗 **/
	CERTERROR_OCSP_VERIFY_FAILED,

	/** 無法取得Ocsp伺服器連結 **/
	CERTERROR_OCSP_SERVER_CONNECT_FAILED,
	
	/** PinCode錯誤 **/
	CERTERROR_PINCODE_ERROR,

	/** 學生轉入資料已處理完成 **/
	STUDMOVE_UPLOAD_COMPLETED,

	/** 學生轉入資料上傳API錯誤 **/
	STUDMOVE_UPLOAD_API_ERROR,
	
	/** IP錯誤，無法取得client端IP,請檢查CMD連線 **/
	ERROR_UPLOAD_IP,
	
	/** STUDGRADE資料上傳已完成 **/
	STUDGRADE_UPLOAD_COMPLETED,

	/** STUDGRADE資料上傳API錯誤 **/
	STUDGRADE_UPLOAD_API_ERROR,
	
	/** 功能測試通過 **/
	XCA_EXCHANGE_TEST_OK,

	/** 功能測試失敗 **/
	XCA_EXCHANGE_TEST_ERROR
}
