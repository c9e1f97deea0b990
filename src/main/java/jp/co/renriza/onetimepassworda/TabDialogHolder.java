package jp.co.renriza.onetimepassworda;

import android.app.AlertDialog;

/**
 * TS開始画面 移行開始確認ダイアログを表示する処理（メインスレッドで実行する）
 * 「はい」で切替処理を開始し、「いいえ」で直前のタブに戻る。
 */
class TabDialogHolder implements Runnable {

	/**
	 * TS開始画面フラグメント
	 */
	final TsStartFragment fragment;

	TabDialogHolder(TsStartFragment fragment) {
		this.fragment = fragment;
	}

	/**
	 * The activity check must come before the tabs are locked. Otherwise the tabs could stay
	 * disabled with no dialog shown to re-enable them.
	 */
	@Override
	public void run() {
		// The fragment may have left its activity before the posted dialog runs.
		if (fragment.getActivity() == null) {
			return;
		}
		// The buttons behind the dialog stay locked until one of its buttons is pressed.
		fragment.tabActivity.backKeyHandled = true;
		fragment.tabActivity.setTabEnabled(false);

		AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity());
		builder.setTitle(fragment.getString(R.string.S60_TS_CHANGE_NAME));
		builder.setMessage(fragment.getString(R.string.TS_CHANGE_CONFIRM));
		// ダイアログのボタン外クリック/バックキー押下を無効化
		builder.setCancelable(false);
		builder.setPositiveButton(fragment.getString(R.string.YES_BUTTON), new StartConfirmClickListener(this));
		builder.setNegativeButton(fragment.getString(R.string.NO_BUTTON), new TabDialogClickListener(this));
		builder.create().show();
	}
}
