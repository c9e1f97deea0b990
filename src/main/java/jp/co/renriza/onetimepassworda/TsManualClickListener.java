/*
 * Opens the TS procedure manual URL in a browser from the TS wait screen after setting the shared
 * backKeyHandled flag, disabling tabs and hiding the keyboard. If the browser cannot start, it
 * reports error A999 through the fragment's error activity.
 */
package jp.co.renriza.onetimepassworda;

import android.view.View;

import java.util.ArrayList;

import support.text.format.util.MessageUtils;
import jp.co.renriza.onetimepassworda.common.OtpException;

/**
 * < TS確認画面 > TS確認手順詳細画面( マニュアル画面 )クリックリスナクラス
 */
class TsManualClickListener implements View.OnClickListener {
	
	/*
	 * TS待機フラグメント
	 */
	final TsWaitFragment fragment;
	
	TsManualClickListener(TsWaitFragment fragment){
		this.fragment = fragment;
	}
	
	/**
	 * マニュアルボタンをクリック制御時の処理
	 * @param v viewオブジェクト
	 */
	@Override
	public void onClick(View v) {
		// フッタータブ切り替え操作による既にフラグメント置き換え済の場合は何もしない
        if (fragment.tabActivity.backKeyHandled) {
            // Returning here leaves the tab state as another handler set it.
            return;
        }
        // クリックしたらフラグ変更
        fragment.tabActivity.backKeyHandled = true;
        
        // タブ制御
        fragment.tabActivity.setTabEnabled(false);
		// ソフトキーボード非表示にする
		fragment.tabActivity.closeSoftKeyboad();

		try{
			fragment.openBrowser(fragment.getString(R.string.MANUAL_URL_S63));
		} catch (OtpException oe) {
			//ブラウザを起動できない場合はエラーとして保持
			ArrayList errorData = MessageUtils.newArrayList();
			// The detail parts are A999, 99 and 70; they differ from the PIN manual listener's
			// code only in the last part.
			errorData.add(fragment.getErrorDetailCode("A999", "99", "70"));
			
			fragment.showErrorActivity(R.string.SEH_ET6_A999, errorData, false, false, true, true);
		}
	}
}
