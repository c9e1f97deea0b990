/*
 * A custom view holding the PIN auto input form: an on/off image toggle, a masked numeric PIN
 * field, the service name and a decide button. The host calls setListener, setActivity and setData
 * before use; setData fills the view from the token and attaches the click and editor listeners.
 * Turning the toggle on checks that the PIN is 4 to 8 digits and that biometric option "01" is
 * available, then saves a BiometricsInfo holding that code and the PIN. Turning it off saves one
 * with no codes and an empty PIN. After a successful save the token is updated and the callback's
 * nextScreen is called; a failed save goes to the callback's error screen.
 */
package jp.co.renriza.onetimepassworda;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.InputType;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import app.errors.DialogUtils;
import app.errors.OtpUtils;
import jp.co.renriza.onetimepassworda.bean.BiometricsInfo;
import jp.co.renriza.onetimepassworda.bean.BiometricsUseInfo;
import jp.co.renriza.onetimepassworda.bean.TokenInfo;
import jp.co.renriza.onetimepassworda.common.BaseActivity;
import jp.co.renriza.onetimepassworda.common.OtpException;
import jp.co.renriza.onetimepassworda.utils.AppSessionUtils;
import jp.co.renriza.onetimepassworda.view.ButtonForImage;

public class SettingPinAutoInputLayout extends FrameLayout{

    /**
     * Host callback; every error display, token update and screen change goes through it, so it
     * must be set before any click.
     */
    TokenProcessCallback listener;

	//ボタン押下状態を保持（指紋ボタン押下状態を保持）
	public String fingerprintStatus;
	
	private TokenInfo tokenInfo;

	/**
	 * Name of the unavailable-dialog flag on the application's intent; hosts read it in onResume.
	 */
	public final String FRAGMENT_KEY = "showNoBiometricsDialog";

	/**
	 * Cleared when a PIN fails the check; it is passed to maskViewEditText.
	 */
	public StringBuilder pinBuilder = new StringBuilder();
	/**
	 * UTF-8 bytes of the PIN most recently read by fingerprintOn.
	 */
	private byte[] pinBytes;
	
	// ボタン
	ButtonForImage	fingerprintButton;
	private ButtonForImage decideButton;
	public LinearLayout  linearLayout;

	// サービス情報
	private TextView serviceNameText;

	EditText pinEditText;

	//ダイアログ
	private AlertDialog authDialog;

	Activity activity;

	public SettingPinAutoInputLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setLayout();
	}

	public SettingPinAutoInputLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setLayout();
	}

	public SettingPinAutoInputLayout(Context context) {
		super(context);
		setLayout();
	}
	
	/**
	 * 指紋On/Off判定
	 */
	private void checkFingerprint(String pin) {
		ArrayList<String> aglList = new ArrayList<>();
		aglList.add("01");
		// Availability is checked when the change is saved, not when the toggle was set, so a
		// device without option "01" gets the dialog instead of a save.
		ArrayList<String> availableBiometrics = DialogUtils.getAvailableOptions(activity, aglList, true);
		if(availableBiometrics.contains("01")){
			long tokenInfoId = tokenInfo.getId();
			BiometricsInfo BiometricsInfo = new BiometricsInfo();
			BiometricsInfo.setTokenInfoId(tokenInfoId);
			ArrayList<String> aglCds = new ArrayList<>();
			aglCds.add("01");
			BiometricsInfo.setBiometricsCodeList(aglCds);
			BiometricsUseInfo info = new BiometricsUseInfo();
			info.setPin(pin);
			BiometricsInfo.setBiometricsUseInfo(info);
			// Saved with only the code "01" and the entered PIN; true selects error code "01" on
			// failure and tells nextScreen that the toggle is on.
			saveBiometricsInfoAndTransit(BiometricsInfo, true);
		}else{
			showAuthenticationUnavailableDialog();
		}
	}	
	
	/**
	 * PINチェック
	 * @param b
	 * @return
	 * @throws UnsupportedEncodingException 
	 */
	private boolean checkPin(byte[] b) throws UnsupportedEncodingException {
		// A null array is rejected before decoding.
		if(b == null) {
			return false;
		}
		String pin = new String(b, "UTF-8");
		// For example, "1234" and "12345678" pass, while "123", "123456789" and "12a4" fail;
		// isNumericBytes below then checks the raw bytes as well.
		if (TextUtils.isEmpty(pin)
		        || pin.matches("^[0-9]{4,8}$") == false) {
		    return false;
		}

		// 入力文字が全て数値以外の場合、
		if (OtpUtils.isNumericBytes(b) == false) {
	        return false;
		}
		return true;
	}	
	
	private String getErrorDetailCode(String processResult, String errorScreen, String errorCode) {
		return listener.getInnerErrorDetailCode(processResult, errorScreen, errorCode);
	}
	
	/**
	 * Persists first, and only on success changes the in-memory token, passes it to the host and
	 * moves on; a failed save leaves the token untouched.
	 */
	private void saveBiometricsInfoAndTransit(BiometricsInfo BiometricsInfo, boolean trueClick) {
		BiometricsInfo tempinfo = BiometricsInfo;
		//生体認証情報を保存
		try {
            AppSessionUtils.saveBiometricsInfo(BiometricsInfo);
		} catch (OtpException e) {
			ArrayList<String> detailList = new ArrayList<String>();
	        // Error code "01" comes from the on path and "02" from the off path; it is combined
	        // with process "A999" and screen "25".
	        String errorCode = (trueClick ? "01" : "02");
            detailList.add(getErrorDetailCode("A999", "25", errorCode));
            // Error screen with no tab bar and no back, with both closing flags true; the return
            // keeps the token and the screen from changing.
            showErrorScreen(R.string.SEH_ET6_A999, detailList, false,
                    false, true, true);
            return;
		}
		
		//トークン情報を更新
		tokenInfo.setBiometricsInfo(tempinfo);
		listener.updateTokenInfo(tokenInfo);
		
		//画面遷移
		listener.nextScreen(trueClick);
	}

	private void setLayout(){

		// Inflates with this as the root, so the children attach directly to this FrameLayout and
		// all lookups below search that tree.
		View view = LayoutInflater.from(getContext()).inflate(R.layout.layout_fingerprint_setting,this);

		linearLayout = (LinearLayout)view.findViewById(R.id.S70_linear_layout);
		//指紋ボタン
		fingerprintButton = (ButtonForImage) view.findViewById(R.id.S70_btn_fingerprint);


		// ＰＩＮ
		pinEditText = (EditText) maskViewEditText(view, R.id.S70_pin,pinBuilder);

		//トークン情報
		serviceNameText = (TextView) view.findViewById(R.id.S70_tv_service_name);

		// 決定ボタン
		decideButton = (ButtonForImage) view.findViewById(R.id.S70_btn_decide);



	}
	
	private void showErrorDialog(int errorMsgId, ArrayList<String> msgIdstring) {
		listener.showInnerErrorDialog(errorMsgId, msgIdstring);
	}

	private void showErrorScreen(int caption, ArrayList<String> errorList, boolean displayTabBar, boolean backEnabled, boolean closeApplication,boolean isnextclose) {
		listener.showInnerErrorActivity(caption, errorList, displayTabBar, backEnabled, closeApplication,isnextclose);
	}
	
	/**
	 * 指紋認証ボタンをOFFに変更
	 */
	public void changeStatusOff(){
		//ボタンの状態，画像を更新
		fingerprintButton.setBackgroundResource(R.drawable.off);
		//ボタン状態を保持
		fingerprintStatus = "0";
		// PIN欄無効化
		pinEditText.setEnabled(false);
	}

	/**
	 * 指紋認証ボタンをONに変更
	 */
	public void changeStatusOn(){
		//ボタンの状態，画像を更新
		fingerprintButton.setBackgroundResource(R.drawable.on);
		//ボタン状態を保持
		fingerprintStatus = "1";
		// PIN欄有効化
		pinEditText.setEnabled(true);
	}
	
	/**
	 * 指紋認証ボタンがOFFの時（ト処理）
	 */
	public void fingerprintOff(){
		// Requires setData to have run, because tokenInfo is dereferenced without a check.
		long tokenInfoId = tokenInfo.getId();
		BiometricsInfo BiometricsInfo = new BiometricsInfo();
		BiometricsInfo.setTokenInfoId(tokenInfoId);
		// An empty code list and an empty PIN record that auto input is off; false selects error
		// code "02" and tells nextScreen that the toggle is off.
		BiometricsInfo.setBiometricsCodeList(new ArrayList<String>());
		BiometricsUseInfo info = new BiometricsUseInfo();
		info.setPin("");
		BiometricsInfo.setBiometricsUseInfo(info);
		saveBiometricsInfoAndTransit(BiometricsInfo, false);
	}

	/**
	 * 指紋認証ボタンがONの時（ト処理）
	 */
	public void fingerprintOn(){

		try {
			//ここでpinの有効性チェック
			//入力したPIN.getBytes(UTF-8)
			//PINチェック
	        int sdk = Build.VERSION.SDK_INT;

			// Reads the field's text, not pinBuilder, and keeps the bytes in pinBytes.
			pinBytes = pinEditText.getText().toString().getBytes("UTF-8");

            if (!checkPin(pinBytes)) {

                // A rejected PIN clears both the builder and the field before the error dialog,
                // whose detail code comes from A924, 25 and 00.
                pinBuilder.setLength(0);
                pinEditText.setText("");
                ArrayList<String> detailList = new ArrayList<String>();
                detailList.add(getErrorDetailCode("A924", "25", "00"));

                showErrorDialog(R.string.SEH_ET5_A001,detailList);
                return;
            }

			// Decodes the checked bytes back to a string for BiometricsUseInfo.
			checkFingerprint(new String(pinBytes, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
	        // An encoding failure goes straight to the host's error screen, with detail code from
	        // A999, 25 and 00 and the same closing flags as a failed save.
	        ArrayList<String> detailList = new ArrayList<String>();
	        detailList.add(listener.getInnerErrorDetailCode("A999", "25", "00"));
	        listener.showInnerErrorActivity(R.string.SEH_ET6_A999, detailList, false, false, true, true);
		}

	}
	
	protected EditText maskViewEditText(View view, int id, final StringBuilder pinBuilder) {
	    EditText editText = (EditText) view.findViewById(id);
	    int sdk = Build.VERSION.SDK_INT;
	    // From API 11 the number-password variation is OR-ed into the existing input type, so the
	    // digits are masked while the input class set in the layout is kept.
	    if (sdk >= Build.VERSION_CODES.HONEYCOMB) {
	        int type = InputType.TYPE_NUMBER_VARIATION_PASSWORD;
	        editText.setInputType(editText.getInputType() | type);
	    }
	    return editText;
	}
	
	/**
	 * 画面遷移時にIntentからUI部品の入力内容を復元
	 * @param intent Intent
	 */
	public void restoreInputData(Intent intent){
		// A null intent leaves the form as setData left it.
		if (intent != null) {
			//PIN
            pinEditText.setText(intent.getStringExtra(String.valueOf(R.id.S70_pin)));
        //指紋認証のON/OFF保持
            if(!OtpUtils.isEmpty(intent.getStringExtra(String.valueOf(R.id.S70_btn_fingerprint)))){
	            // The toggle state is applied only when a non-empty value was saved: "1" turns it
	            // on and any other value turns it off; otherwise setData's token-derived state
	            // stays.
	            if("1".equals(intent.getStringExtra(String.valueOf(R.id.S70_btn_fingerprint)))){
	            	changeStatusOn();
	            }else{
	            	changeStatusOff();
	            }
            }
        }
	}
	
	/**
	 * 画面遷移時に現在のUI部品の入力内容をIntentに保存（退避）
	 * @param intent Intent
	 */
	public void saveInputData(Intent intent){
		// The keys are resource ids as strings, matching restoreInputData and the activity's
		// removal of extras.
		if (intent != null) {
			//PIN
            int sdk = Build.VERSION.SDK_INT;
            // Stores the current field text and fingerprintStatus, which is "1" or "0" once
            // setData has run.
            intent.putExtra(String.valueOf(R.id.S70_pin), pinEditText.getText().toString());
        //指紋認証ボタン押下状態保持
			intent.putExtra(String.valueOf(R.id.S70_btn_fingerprint), fingerprintStatus);
        }
	}
	
	/**
	 * Activity設定
	 * @param Activity activity
	 */
	public void setActivity(Activity activity) {
		this.activity = activity;
	}
	
	/**
	 * アクティビティから受け取ったデータをセットする
	 * @param TokenInfo
	 */
	public void setData(TokenInfo tokenInfo) {
		
		// Kept for the save paths; it must not be null, since its biometric info, id and name are
		// read here and later.
		this.tokenInfo = tokenInfo;
		
		//---------------------------------------------
		// PIN
		//---------------------------------------------
		if(OtpUtils.hasBiometricsCode(tokenInfo.getBiometricsInfo(),"01")){
			// If the token already has code "01", the toggle is on and the PIN field enabled;
			// otherwise the toggle is off and the field disabled, matching changeStatusOn and
			// changeStatusOff.
			fingerprintButton.setBackgroundResource(R.drawable.on);
			//ボタン状態を保持
			fingerprintStatus = "1";
			// PIN欄有効化
			pinEditText.setEnabled(true);
		}else{
			fingerprintButton.setBackgroundResource(R.drawable.off);
			//ボタン状態を保持
			fingerprintStatus = "0";
			// PIN欄無効化
			pinEditText.setEnabled(false);
		}
		
		// Listeners are attached only here, so the toggle, the PIN field's editor action and the
		// decide button do nothing before setData.
		fingerprintButton.setOnClickListener(new PinToggleClickListener(SettingPinAutoInputLayout.this));

		// サービス名
		serviceNameText.setText(tokenInfo.getNameAddCustomName());

		pinEditText.setOnEditorActionListener(new PinEditorActionListener2(SettingPinAutoInputLayout.this));


		decideButton.setOnClickListener(new PinFieldClickListener(SettingPinAutoInputLayout.this));

	}
	
	/**
	 * クリックイベントをセット
	 * @param TokenProcessCallback
	 */
	public void setListener(TokenProcessCallback listener) {
		// Must be called before any click, since every error, update and transition is routed
		// through this listener.
		this.listener = listener;
	}

	/**
	 * アラートダイアログを表示。
	 */
	public void showAuthenticationUnavailableDialog() {
		// Returns while a dialog from this view is still on screen, avoiding duplicates across
		// resumes.
		if (authDialog != null && authDialog.isShowing()) {
			return;
		}
		NoBiometricsDialogListener positiveListener = new NoBiometricsDialogListener(this);		
		NoBiometricsDialogCancelListener negativeListener = new NoBiometricsDialogCancelListener(this);
		// The activity must be a BaseActivity or the cast throws ClassCastException; after the
		// dialog is shown, the flag is set, so each later host onResume shows it again while the
		// flag stays true.
		authDialog = DialogUtils.showDialog(((BaseActivity)activity), "01", positiveListener, negativeListener);
		(((BaseActivity)activity).getAppObj()).getIntent().putExtra(FRAGMENT_KEY,true);
	}
}
