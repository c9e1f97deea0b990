/*
 * Handles OK on the TS confirmation dialog: it clears backKeyHandled and enables tabs again,
 * closes the dialog, and removes the dialog's trigger extra from the held intent.
 */
package jp.co.renriza.onetimepassworda;

import android.content.DialogInterface;
import android.content.Intent;

/**
 * < TOP > TS確認画面OKボタン押下時の処理
 */
class OkDialogBackListener implements DialogInterface.OnClickListener {
	
	final TsFragment fragment;
	final Intent intent;
	
	OkDialogBackListener(TsFragment fragment, Intent intent) {
		this.fragment = fragment;
		this.intent = intent;
	}
	
	/**
	 * OKボタン押下時の処理
	 */
	@Override
    public void onClick(DialogInterface dialog, int which) {
		// タブ操作を許可
		fragment.tabActivity.backKeyHandled = false;
        // タブ制御
        fragment.tabActivity.setTabEnabled(true);
        // ダイアログを閉じる
        dialog.dismiss();
		
		// 再度このフラグメントに戻ってきた場合は、ダイアログを表示させない
		intent.removeExtra("showTsOkConfDialog");
	}
}
