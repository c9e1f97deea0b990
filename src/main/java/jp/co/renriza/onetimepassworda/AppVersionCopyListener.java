/*
 * Copies the web site URL from the token's inquiry info to the system clipboard when the user
 * long-presses, after showing a short toast from a string resource. It reads the fragment's
 * tabActivity and tokenInfo, so both must be set before a long press arrives.
 */
package jp.co.renriza.onetimepassworda;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.Toast;

/**
 * アプリバージョン情報画面のWebサイトURLコピー用
 * 長押しリスナ
 */
class AppVersionCopyListener implements View.OnLongClickListener {
	/*
	 * アプリバージョン情報フラグメント
	 */
    final AppVersionInfoFragment fragment;
    
    /**
     * コンストラクタ
     * @param fragment アプリバージョン情報フラグメント
     */
	AppVersionCopyListener(AppVersionInfoFragment fragment) {
		this.fragment = fragment;
	}
	
	/**
	 * 長押しクリック時の処理
	 * @param v 関連するView
	 * @return true:処理終了
	 */
	@Override
    public boolean onLongClick(View v) {
        Toast.makeText(fragment.tabActivity, fragment.getString(R.string.FORMS22_COPY_MSG),
            Toast.LENGTH_SHORT).show();
        ClipboardManager cliboardMang;
        cliboardMang = (ClipboardManager)fragment.tabActivity.getApplication().getSystemService(
            Context.CLIPBOARD_SERVICE);
        // The clip label is empty; only the URL text is placed on the clipboard.
        ClipData clip = ClipData.newPlainText("", fragment.tokenInfo.getInquiryInfo().getWebSiteUrl());
        cliboardMang.setPrimaryClip(clip);
        // Returning true consumes the long press, so no normal click follows it.
        return true;
    }
}
