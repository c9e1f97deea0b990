/*
 * Handles the manual button on the PIN change screen. Guarded by the activity-wide backKeyHandled
 * flag, it disables tabs, hides the keyboard, moves focus to the given layout and opens the manual
 * URL in a browser. If the browser cannot be opened, it shows the error activity with a detail
 * code.
 */
package jp.co.renriza.onetimepassworda;

import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;

import support.text.format.util.MessageUtils;
import jp.co.renriza.onetimepassworda.common.OtpException;

/**
 * < PIN変更画面 > PIN番号変更手順画面( マニュアル画面 )クリックリスナクラス
 */
class ChangePinManualClickListener implements View.OnClickListener{
	/*
	 * PIN変更画面
	 */
	final ChangePinFragment fragment;
	final LinearLayout layout;
	
	ChangePinManualClickListener(ChangePinFragment fragment, LinearLayout layout) {
		this.fragment = fragment;
		this.layout = layout;
	}
	
	/**
	 * マニュアルボタンをクリック制御時の処理
	 * @param v viewオブジェクト
	 */
	@Override
	public void onClick(View v) {
		// フッタータブ切り替え操作による既にフラグメント置き換え済の場合は何もしない
        if (fragment.tabActivity.backKeyHandled) {
            // backKeyHandled is shared by the tab activity's screens, so a repeated click or a tab
            // switch already under way makes this a no-op; the flag is set before any other work.
            return;
        }
        // クリックしたらフラグ変更
        fragment.tabActivity.backKeyHandled = true;
        
        // タブ制御
        fragment.tabActivity.setTabEnabled(false);
		// ソフトキーボード非表示にする
		fragment.tabActivity.closeSoftKeyboad();
		
		// フォーカスを移動
		layout.requestFocus();
		
		// PIN番号変更のマニュアルを表示する
		String manualUrl = fragment.getString(R.string.MANUAL_URL_S12);
		try{
			fragment.openBrowser(manualUrl);
		} catch (OtpException oe) {
			//ブラウザを起動できない場合はエラーとして保持
			ArrayList errorData = MessageUtils.newArrayList();
			// The detail code parts are A999, 99 and 17. On this path the flag stays set and the
			// tabs stay disabled.
			errorData.add(fragment.getErrorDetailCode("A999", "99", "17"));
		
			fragment.showErrorActivity(R.string.SEH_ET6_A999, errorData, false, false, true, true);
		}
	}
}
