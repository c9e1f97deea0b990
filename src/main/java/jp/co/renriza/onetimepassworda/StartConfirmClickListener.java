/*
 * For any button of the migration start dialog, disables tab switching and starts a
 * TsStartChangeTask for the holder's fragment.
 */
package jp.co.renriza.onetimepassworda;

import android.content.DialogInterface;

/**
 * 移行開始確認ダイアログのボタン押下
 */
class StartConfirmClickListener implements DialogInterface.OnClickListener {

	final TabDialogHolder holder;

	StartConfirmClickListener(TabDialogHolder holder) {
		this.holder = holder;
	}

	/**
	 * ボタン押下処理
	 * 
	 * @param dialog
	 *            ダイアログ
	 * @param which
	 *            ボタン
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// タブ切替無効(ダイアログの背面のタブ選択用)
		holder.fragment.tabActivity.setTabEnabled(false);
		// 非同期処理を開始
		holder.fragment.pendingTask = new TsStartChangeTask(holder.fragment);
		holder.fragment.pendingTask.execute();
	}
}
