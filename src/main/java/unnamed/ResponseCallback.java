package unnamed;

/**
 * レスポンスを受け取る Delegate クラスです。<br>
 * 結果を受け取るメソッドが 2つあります。<br>
 * <ul>
 * <li>成功時<br>
 * 【onSuccess】</li>
 * <li>エラー時<br>
 * 【onFailure】
 * </ul>
 */
public interface ResponseCallback {
	/**
	 * 成功時のコールバック<br>
	 * <br>
	 * <p>
	 * 
	 * @param httpStatusCode
	 *            HTTPステータスコード
	 * @param responseHeaders
	 *            HTTPレスポンスヘッダ
	 * @param body
	 *            HTTPレスポンスボディ
	 */
	public void onSuccess(int httpStatusCode, HttpHeader[] responseHeaders, byte[] body);

	/**
	 * エラー時のコールバック<br>
	 * <br>
	 * <p>
	 * 
	 * @param httpStatusCode
	 *            HTTPステータスコード
	 * @param errorCode
	 *            エラーコード
	 * @param body
	 *            HTTPレスポンスボディ
	 */
	public void onFailure(int httpStatusCode, String errorCode, byte[] body);
	
	/**
	 * The wrapping callbacks in this package return their wrapped callback's value, so the
	 * innermost callback's value is the one reported.
	 */
	public int getResponseCode();
}
