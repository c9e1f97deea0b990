/*
 * Turns a tap on a row of the token deletion list into a move to the delete confirmation screen.
 * The tapped TokenInfo goes into the app object, and the current intent's extras are copied into a
 * new intent marked as coming from the deletion screen. That intent then replaces the app object's
 * intent before the tab activity finishes.
 */
package jp.co.renriza.onetimepassworda;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import jp.co.renriza.onetimepassworda.bean.TokenInfo;

class TokenItemClickListener implements AdapterView.OnItemClickListener {

	final DeleteTokenFragment fragment;

	TokenItemClickListener(DeleteTokenFragment fragment) {
		this.fragment = fragment;
	}

	/**
	 * 選択したトークン情報を設定して確認画面に遷移する。
	 * 
	 * @param parent
	 *            選択したリストオブジェクト
	 * @param view
	 *            選択した行オブジェクト
	 * @param position
	 *            選択位置
	 * @param id
	 *            選択行ID
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// 2度押し防止
		if (fragment.tabActivity.backKeyHandled) {
			return;
		}
		fragment.tabActivity.backKeyHandled = true;

		// タブ切替無効(背面のタブ選択用)
		fragment.tabActivity.setTabEnabled(false);

		// The cast requires the listener to be registered on a ListView, and the adapter item at
		// the position must be a TokenInfo.
		ListView delList = (ListView) parent;
		// -- アプリケーション変数.選択したトークン情報を格納 --
		fragment.tabActivity.getAppObj().setDeleteTokenInfo(
						(TokenInfo) delList.getItemAtPosition(position));

		// OTP削除(確認)画面に遷移する
		Intent intent = new Intent(fragment.tabActivity,
						DeleteTokenConfActivity.class);
		// インテント情報引き継ぎ
		if (fragment.tabActivity.getAppObj().getIntent().getExtras() != null) {
			intent.putExtras(fragment.tabActivity.getAppObj().getIntent().getExtras());
		}
		// 遷移元がOTP削除画面であることを伝える
		intent.putExtra("type", DeleteTokenConfType.DeleteTokenConfTypeFromDeleteToken);
		// OTP削除(確認)画面に遷移
		fragment.startActivity(intent);
		// The app object now holds the intent that was just started, replacing the one whose
		// extras were copied.
		fragment.tabActivity.getAppObj()
						.setIntent(intent);
		// 現在の画面を終了
		fragment.tabActivity.finish();
	}
}
