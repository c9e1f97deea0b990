package jp.co.renriza.onetimepassworda;

import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;

/**
 * アプリロック設定画面 ロックコード欄（再度入力も）
 * コピペ対応：タッチしたとき現れるボタン（コピー・貼り付け）を表示しない。
 */
class LockCodeActionModeListener implements ActionMode.Callback {

	/**
	 * Returning false stops the selection action mode from starting, so no copy or paste buttons
	 * are shown.
	 */
	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		return false;
	}

	/**
	 * Since onCreateActionMode returns false, no mode exists; these callbacks report no
	 * preparation and no handled items.
	 */
	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		return false;
	}

	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		return false;
	}

	@Override
	public void onDestroyActionMode(ActionMode mode) {
	}
}
