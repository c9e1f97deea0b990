package app.errors;

/**
 * CallbackInterface：生体認証
 */
public interface BiometricsCallback {
	
	/**
	 * 生体認証成功
	 */
	public void biometricsSuccess();
	/**
	 * 生体認証エラー
	 * 
	 * @param error
	 *            エラーコード
	 */
	public void biometricsFailure(int error);
	
	/**
	 * ダイアログ非表示フラグを更新
	 */
	public void updateNoDialogFlag();
}
