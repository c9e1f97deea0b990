/*
 * Wraps the platform BiometricManager and BiometricPrompt in one shared instance. getAvailability
 * maps canAuthenticate for weak biometrics to three status codes, authenticate shows the system
 * prompt and reports the outcome to a BiometricsCallback, and showDialog offers the way to the
 * settings screen when nothing is enrolled. The only shared state is the CancellationSignal of the
 * running prompt. authenticate first cancels any earlier prompt, and success, the negative button
 * and errors each clear the signal, so cancelAuthentication only acts on a prompt that is still
 * open.
 */
package app.errors.biometrics;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.os.CancellationSignal;

import androidx.fragment.app.FragmentManager;

import app.errors.BiometricsCallback;
import jp.co.renriza.onetimepassworda.R;

/**
 * 生体認証（種別"01"）の利用可否判定・認証・未登録ダイアログ表示を行うクラス
 * 端末の生体認証はフレームワークの BiometricManager / BiometricPrompt を用いる。
 */
public class BiometricsManager {

	/** 利用不可（ハードウェアなし・利用できない状態） */
	public static final int STATUS_UNAVAILABLE = 0;

	/** ハードウェアはあるが生体情報が未登録 */
	public static final int STATUS_NOT_ENROLLED = 1;

	/** 利用可能 */
	public static final int STATUS_AVAILABLE = 2;

	/** 認証エラー（キャンセル・ロックアウト等、認証を終了した場合） */
	public static final int FAILURE_ERROR = 1;

	/** 生体情報が一致しなかった場合（認証は継続） */
	public static final int FAILURE_NOT_RECOGNIZED = 2;

	/**
	 * Created eagerly, so the cancellation signal below is shared by every caller: an authenticate
	 * call from one screen cancels a prompt another screen started.
	 */
	private static final BiometricsManager INSTANCE = new BiometricsManager();

	/** 実行中の認証のキャンセル用シグナル */
	private CancellationSignal cancellationSignal;

	private BiometricsManager() {
	}

	/**
	 * インスタンス取得
	 * 
	 * @return BiometricsManager
	 */
	public static BiometricsManager getInstance() {
		return INSTANCE;
	}

	/**
	 * 本端末での生体認証の利用可否を返す
	 * 
	 * @param context
	 *            コンテキスト
	 * @return 2:利用可能 1:未登録 0:利用不可
	 */
	public int getAvailability(Context context) {
		// A null service is treated as "unavailable" instead of failing, so callers only ever see
		// the three status codes.
		BiometricManager manager = context.getSystemService(BiometricManager.class);
		if (manager == null) {
			return STATUS_UNAVAILABLE;
		}
		// Only NONE_ENROLLED maps to 1; missing hardware, a sensor that is temporarily unavailable
		// and every other code fall to 0. For example, a device with a sensor but no enrolled
		// fingerprint returns 1, which is the case showDialog is meant for.
		switch (manager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK)) {
		case BiometricManager.BIOMETRIC_SUCCESS:
			return STATUS_AVAILABLE;
		case BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED:
			return STATUS_NOT_ENROLLED;
		default:
			return STATUS_UNAVAILABLE;
		}
	}

	/**
	 * 認証を開始できる状態かを返す
	 * 
	 * @param context
	 *            コンテキスト
	 * @return 2:認証可能 1:未登録 0:利用不可
	 */
	public int getBiometricsStatus(Context context) {
		// Gives the same answer as getAvailability and does not look at whether a prompt is
		// already running.
		return getAvailability(context);
	}

	/**
	 * 生体認証を開始する。結果はcallbackに通知する。
	 * 
	 * @param activity
	 *            表示元Activity
	 * @param callback
	 *            結果通知先
	 * @param fragmentManager
	 *            表示元のFragmentManager（フレームワークのプロンプトは使用しない）
	 */
	public void authenticate(Activity activity, final BiometricsCallback callback, FragmentManager fragmentManager) {
		// An earlier prompt still on screen is cancelled first; its error callback then finds its
		// own signal cancelled and reports nothing.
		cancelAuthentication(activity, fragmentManager);
		BiometricPrompt prompt = new BiometricPrompt.Builder(activity)
				.setTitle(activity.getString(R.string.S09_NAME))
				.setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_WEAK)
				.setNegativeButton(activity.getString(R.string.PIN_BUTTON), activity.getMainExecutor(),
						new DialogInterface.OnClickListener() {
							// The negative (PIN) button ends the prompt, so the signal is dropped
							// and the caller gets FAILURE_ERROR, the same code as a system error.
							@Override
							public void onClick(DialogInterface dialog, int which) {
								cancellationSignal = null;
								callback.biometricsFailure(FAILURE_ERROR);
							}
						})
				.build();
		// A new signal is made for each call, and the callbacks hold this local copy, so they test
		// their own prompt even after the field points to a newer one.
		final CancellationSignal signal = new CancellationSignal();
		cancellationSignal = signal;
		prompt.authenticate(signal, activity.getMainExecutor(), new BiometricPrompt.AuthenticationCallback() {
			@Override
			public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
				// The field is cleared before notifying, so a cancelAuthentication called from
				// inside the callback finds nothing left to cancel.
				cancellationSignal = null;
				callback.biometricsSuccess();
			}

			@Override
			public void onAuthenticationFailed() {
				// The prompt stays open after an unrecognised biometric; only a message is shown.
				callback.biometricsFailure(FAILURE_NOT_RECOGNIZED);
			}

			@Override
			public void onAuthenticationError(int errorCode, CharSequence errString) {
				// A cancel made by cancelAuthentication is not reported back.
				if (signal.isCanceled()) {
					return;
				}
				// Only errors this class did not cause reach this point, such as a lockout or the
				// user dismissing the prompt.
				cancellationSignal = null;
				callback.biometricsFailure(FAILURE_ERROR);
			}
		});
	}

	/**
	 * 実行中の生体認証をキャンセルする
	 * 
	 * @param activity
	 *            表示元Activity
	 * @param fragmentManager
	 *            表示元のFragmentManager（フレームワークのプロンプトは使用しない）
	 */
	public void cancelAuthentication(Activity activity, FragmentManager fragmentManager) {
		// The field is taken and cleared first, so a second call finds null and does nothing; the
		// isCanceled check avoids cancelling the same signal twice.
		CancellationSignal signal = cancellationSignal;
		cancellationSignal = null;
		if (signal != null && !signal.isCanceled()) {
			signal.cancel();
		}
	}

	/**
	 * 生体情報未登録ダイアログを表示する
	 * 
	 * @param activity
	 *            表示元Activity
	 * @param okListener
	 *            端末の設定画面を開くボタンのリスナー
	 * @param ngListener
	 *            閉じるボタンのリスナー
	 * @return 表示したダイアログ
	 */
	public AlertDialog showDialog(Activity activity, DialogInterface.OnClickListener okListener,
			DialogInterface.OnClickListener ngListener) {
		// Because the dialog is not cancelable, Back and outside touches do not close it; it ends
		// through one of its two buttons or through code that holds the returned dialog.
		AlertDialog dialog = new AlertDialog.Builder(activity)
				.setMessage(activity.getString(R.string.BIOMETRICS_NOT_ENROLLED))
				.setCancelable(false)
				.setPositiveButton(activity.getString(R.string.OK_BUTTON), okListener)
				.setNegativeButton(activity.getString(R.string.BACK_BUTTON), ngListener)
				.create();
		dialog.show();
		return dialog;
	}
}
