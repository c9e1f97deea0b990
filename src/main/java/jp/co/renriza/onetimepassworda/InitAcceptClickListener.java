/*
 * Handles the accept button on the init screen: at most once while backKeyHandled is clear, it
 * hides the soft keyboard, moves focus to the activity's layout and calls acceptInit.
 */
package jp.co.renriza.onetimepassworda;

import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * < INIT画面 > 承諾ボタン押下時の処理
 */
class InitAcceptClickListener implements View.OnClickListener {

	final InitActivity activity;
	
	InitAcceptClickListener(InitActivity activity) {
		this.activity = activity;
	}
	/**
	 * 承諾ボタン押下時処理
     * @param v View オブジェクト
	 */
	@Override
    public void onClick(View v) {
        if (activity.backKeyHandled){
            return;
        }
        // Setting the flag before acceptInit keeps repeated taps from running the initialization
        // again; nothing here resets it.
        activity.backKeyHandled = true;
        // ソフトキーボード非表示にし、フォーカスを移動
        activity.inputMethodManager.hideSoftInputFromWindow(activity.linearLayout.getWindowToken(),
    			InputMethodManager.HIDE_NOT_ALWAYS);
    	activity.linearLayout.requestFocus();
    	// 承諾時の初期化処理を行う
        activity.acceptInit(); 
    }
}
