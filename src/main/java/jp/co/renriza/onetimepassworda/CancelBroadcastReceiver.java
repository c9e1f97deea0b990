/*
 * Receives an intent with error code and serial extras and stores them on the TS fragment. On an
 * error it takes the fragment's cancel-error path; otherwise it clears the fragment's response
 * data, input and extras and starts a new TsUpdateTask as the cancel task.
 */
package jp.co.renriza.onetimepassworda;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.errors.OtpUtils;

/**
 * < TOP > エラーコードを含むIntentを受け取る BroadcastReceiverクラス
 */
class CancelBroadcastReceiver extends BroadcastReceiver {
	/**
	 * TS画面フラグメント
	 */
	final TsFragment fragment;
	
	/**
	 * コンストラクタ
	 * @param fragment TS画面フラグメント
	 */
	CancelBroadcastReceiver(TsFragment fragment){
		super();
		this.fragment = fragment;
	}
	/**
	 * Intent受信時の処理
	 * @param context コンテキスト
	 * @param intent インテント
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		// Intentから受け取ったエラー情報をフィールドに保持しておく
		fragment.errorCode = intent.getStringExtra("ChangeFragmentIntentErrorCode");
		fragment.errorSubCode = intent.getStringExtra("ChangeFragmentIntentErrorSerial");
		
		// Clearing updateTask before the branch means the error path also sees no update task.
		fragment.updateTask = null;
		// エラーが発生した場合エラー処理を行う
		if (!OtpUtils.isEmpty(fragment.errorCode)) {
			// A non-empty error code ends handling here, so nothing is cleared and no cancel task
			// starts.
			fragment.settingCancelTaskError();
			return;
		}

		fragment.clearResponseData();
		fragment.clearInput();
		fragment.clearExtras();

		fragment.updateTask = null;

		fragment.inTsWaitFragment = true;
		// キャンセルタスクを実行する
		fragment.cancelTask = new TsUpdateTask(fragment);
		fragment.cancelTask.execute();
	}

}
