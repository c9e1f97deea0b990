package jp.co.renriza.onetimepassworda;

import android.telephony.PhoneStateListener;

/**
 * 電話の使用状態（着信検知）を監視するリスナー
 * 通話状態をアプリケーションに保持し、着信中（状態1）はアプリを裏側として扱わせる。
 */
class CallStateListener extends PhoneStateListener {

	/** アプリケーション */
	final MyApplication application;

	/**
	 * Each callback overwrites the stored state, so the application holds the latest reported
	 * value; phoneNumber is not used.
	 */
	CallStateListener(MyApplication application) {
		this.application = application;
	}

	/**
	 * 通話状態変化時の処理
	 * @param state 通話状態（TelephonyManager.CALL_STATE_*）
	 * @param phoneNumber 電話番号
	 */
	@Override
	public void onCallStateChanged(int state, String phoneNumber) {
		// The state is stored as given: 0 idle, 1 ringing, 2 off-hook.
		application.setStateUsePhone(state);
	}
}
