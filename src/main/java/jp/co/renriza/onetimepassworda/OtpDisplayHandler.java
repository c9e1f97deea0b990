/*
 * A Handler tied to the OTP screen activity, with a fixed serial number and PIN. showOtp generates
 * a one-time password with the SecurID library and writes it into the screen's OTP text view, and
 * a static helper updates the time text view. Each library failure maps to its own two-digit code,
 * which buildErrorCode formats as "A999-G03" plus that code. showErrorActivity then starts the
 * error screen and finishes the current activity.
 */
package jp.co.renriza.onetimepassworda;

import android.content.Intent;
import android.os.Handler;
import android.widget.TextView;

import com.rsa.securidlib.android.AndroidSecurIDLib;
import com.rsa.securidlib.exceptions.ExpiredTokenException;
import com.rsa.securidlib.exceptions.InvalidParameterException;
import com.rsa.securidlib.exceptions.InvalidPinException;
import com.rsa.securidlib.exceptions.InvalidPinLengthException;
import com.rsa.securidlib.exceptions.SecurIDLibException;
import com.rsa.securidlib.exceptions.TokenNotFoundException;

import java.util.ArrayList;

import app.errors.OtpUtils;
import support.text.format.util.MessageUtils;
import jp.co.renriza.onetimepassworda.common.ErrorActivity;
import jp.co.renriza.onetimepassworda.common.ErrorMessageList;
import jp.co.renriza.onetimepassworda.common.TabActivity;
import jp.co.renriza.onetimepassworda.utils.AppSessionUtils;

/**
 * 
 * ワンタイムパスワードを発行し、画面に表示する。
 * 
 * [Activity]
 * 	S10画面(Activity)
 *
 */
public class OtpDisplayHandler extends Handler{
	
	/**
	 * S10画面Activity
	 */
	TabActivity activity = null;
	
	/**
	 *シリアル番号 
	 */
	private String serialNumber;
	
	/**
	 *暗証番号
	 */
	private byte[] pin;

	/**
	 * 時刻表示を更新する。
	 * 
	 * @param handler
	 *            対象のハンドラ
	 * @param time
	 *            表示する時刻
	 */
	static void showTime(OtpDisplayHandler handler, String time) {
		// If the current layout has no time view, nothing is updated; handler.activity must
		// already be set.
		TextView timeTextView = (TextView) handler.activity
				.findViewById(R.id.S10_tv_time);
		if (timeTextView != null) {
			timeTextView.setText(time);
		}
	}

	/**
	 * コンストラクタ
	 * 
	 * @param activity
	 *            OTPを表示するActivity
	 * @param serialNumber
	 *            シリアルナンバー
	 * @param pin
	 *            暗証番号
	 */
	public OtpDisplayHandler(TabActivity activity, String serialNumber, byte[] pin){
		 // The PIN array is kept as passed; showOtp reads it again on every call.
		 super();
		 this.activity = activity;
		 this.serialNumber = serialNumber;
		 this.pin = pin;
	}
	
	/**
	 * OTPを生成して画面に表示する。
	 */
	final void showOtp(){
		String code = null;
		ArrayList<String> messageArgument = null;
		AndroidSecurIDLib androidSecurIDLib;
		// Failures creating the library map to codes 24 and 25 and stop before any OTP is
		// generated.
		try {
			// AndroidSecurIDLibクラスのインスタンス取得
			androidSecurIDLib = new AndroidSecurIDLib(activity);
		// InvalidParameterExceptionの場合
		} catch (InvalidParameterException e1) {
			// メッセージ引数設定(エラーコード(固定値A999),検知場所(03),コード(24))
			messageArgument = MessageUtils.newList();
			code = "24";
			// With these arguments buildErrorCode returns "A999-G0324"; the 25 case below gives
			// "A999-G0325".
			messageArgument.add(buildErrorCode("A999", "03",
									code));
			showErrorActivity(R.string.SEH_ET6_A999, messageArgument, false,
							false, true, true);
			return;
		// SecurIDLibExceptionの場合
		} catch (SecurIDLibException e1) {
			// メッセージ引数設定(エラーコード(固定値A999),検知場所(03),コード(25))
			messageArgument = MessageUtils.newList();
			code = "25";
			messageArgument.add(buildErrorCode("A999", "03",
									code));
			showErrorActivity(R.string.SEH_ET6_A999, messageArgument, false,
							false, true, true);
			return;
		}
		String otpCode = null; // OTP
		// getOtp failures map to codes 26 through 31 in catch order; each case shows the error
		// screen and returns, so the OTP view keeps its previous text.
		try {
			// PINコピー
			byte[] pin1 = AppSessionUtils.copyBytes(this.pin);
			// OTP生成
			otpCode = androidSecurIDLib.getOtp(serialNumber, pin1)
					.getOtp();
		// InvalidPinLengthExceptionの場合
		} catch (InvalidPinLengthException e) {
			messageArgument = MessageUtils.newList();
			code = "26";
			messageArgument.add(buildErrorCode("A999", "03",
									code));
			showErrorActivity(R.string.SEH_ET6_A999, messageArgument, false,
							false, true, true);
			return;
		// InvalidPinExceptionの場合
		} catch (InvalidPinException e) {
			messageArgument = MessageUtils.newList();
			code = "27";
			messageArgument.add(buildErrorCode("A999", "03",
									code));
			showErrorActivity(R.string.SEH_ET6_A999, messageArgument, false,
							false, true, true);
			return;
		// ExpiredTokenExceptionの場合
		} catch (ExpiredTokenException e) {
			messageArgument = MessageUtils.newList();
			code = "28";
			messageArgument.add(buildErrorCode("A999", "03",
									code));
			showErrorActivity(R.string.SEH_ET6_A999, messageArgument, false,
							false, true, true);
			return;
		// TokenNotFoundExceptionの場合
		} catch (TokenNotFoundException e) {
			messageArgument = MessageUtils.newList();
			code = "29";
			messageArgument.add(buildErrorCode("A999", "03",
									code));
			showErrorActivity(R.string.SEH_ET6_A999, messageArgument, false,
							false, true, true);
			return;
		// InvalidParameterExceptionの場合
		} catch (InvalidParameterException e) {
			messageArgument = MessageUtils.newList();
			code = "30";
			messageArgument.add(buildErrorCode("A999", "03",
									code));
			showErrorActivity(R.string.SEH_ET6_A999, messageArgument, false,
							false, true, true);
			return;
		// SecurIDLibExceptionの場合
		} catch (SecurIDLibException e) {
			messageArgument = MessageUtils.newList();
			code = "31";
			messageArgument.add(buildErrorCode("A999", "03",
									code));
			showErrorActivity(R.string.SEH_ET6_A999, messageArgument, false,
							false, true, true);
			return;
		}

		// OTPの表示
		TextView otpCodeTextView = (TextView) activity
				.findViewById(R.id.S10_tv_otp_code);
		// OTPの表示を更新
		if(otpCodeTextView != null){
			otpCodeTextView.setText(otpCode);
		}
		
		
	}

	/**
	 * 受け取った引数(エラーコード(固定値A999)、検知場所、コード)をもとに エラーコードを組み立てる。
	 * 
	 * @param errorCode
	 *            エラーコード(A999)
	 * @param process
	 *            検知場所
	 * @param code
	 *            コード
	 * @return エラーコードを組み立て
	 */
	private String buildErrorCode(String errorCode, String process, String code) {
		// When OtpUtils.isEmpty reports the error code empty, the result is "" whatever process
		// and code are; otherwise the three parts are joined with only "-G" between the first two.
		if (OtpUtils.isEmpty(errorCode)) {
			return "";
		}
		return new StringBuilder().append(errorCode).append("-G")
						.append(process).append(code).toString();
	}

	/**
	 * エラー画面を表示する。
	 * 
	 * @param errorMessage
	 *            エラーメッセージ
	 * @param messageArgument
	 *            エラーメッセージのパラメータ
	 * @param nextButtonFlg
	 *            次へボタンの表示有無
	 * @param updateButtonFlg
	 *            更新はボタン表示有無
	 * @param exitButtonFlg
	 *            閉じるボタン表示有無
	 * @param memoryClearFlg
	 *            メモリクリアの有無
	 */
	public void showErrorActivity(int errorMessage, ArrayList<String> messageArgument,
					boolean nextButtonFlg, boolean updateButtonFlg,
					boolean exitButtonFlg, boolean memoryClearFlg) {
		// The intent carries the message resource id, the arguments wrapped in an ErrorMessageList
		// (an empty list when null), and the four button and memory flags.
		Intent intent = new Intent(activity, ErrorActivity.class);
		intent.putExtra("errorMessage", errorMessage);
		if (messageArgument != null) {
			ErrorMessageList messageArgumentList = new ErrorMessageList();
			messageArgumentList.items = messageArgument;
			intent.putExtra("messageArgument", messageArgumentList);
		} else {
			intent.putExtra("messageArgument", new ErrorMessageList());
		}
		intent.putExtra("nextButtonFlg", nextButtonFlg);
		intent.putExtra("updateButtonFlg", updateButtonFlg);
		intent.putExtra("exitButtonFlg", exitButtonFlg);
		intent.putExtra("memoryClearFlg", memoryClearFlg);
		// The intent is stored in the app object before the error screen starts, and finish()
		// afterwards keeps the OTP screen from staying underneath it.
		activity.getAppObj().setIntent(intent);
		// エラー画面へ遷移
		activity.startActivity(intent);
		activity.finish();
	}
}
