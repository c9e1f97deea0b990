/*
 * Hosts SettingPinAutoInputLayout as a full activity and acts as its TokenProcessCallback, passing
 * most error reporting on to BaseActivity. The PIN text and toggle state live in extras of the
 * application's intent. onPause writes them unless the activity is finishing, onCreate reads them
 * back, and both exits to InputPinActivity remove them first. The inherited backKeyHandled flag
 * blocks repeat processing until noFlag clears it.
 */
package jp.co.renriza.onetimepassworda;

import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

import jp.co.renriza.onetimepassworda.bean.TokenInfo;
import jp.co.renriza.onetimepassworda.common.BaseActivity;

/**
 * ワンタイムパスワード自動入力-PIN認証設定画面
 */
public class SettingPinAutoInputActivity extends BaseActivity implements TokenProcessCallback {
	
	private SettingPinAutoInputLayout pinAutoInputLayout;
	
	@Override
    protected void btnBackHardkeyPressed() {
		// Only the first back press acts; later presses return here until backKeyHandled is
		// cleared.
		if (backKeyHandled){
	        return;
	    }
	    backKeyHandled = true;
		    
		Intent intent = new Intent(getApplicationContext(), InputPinActivity.class);
        // Copies this activity's launch flags onto the InputPinActivity intent.
        intent.setFlags(getIntent().getFlags());
	    // Clears the saved PIN and toggle before leaving, so a later visit does not restore them.
	    removeExtraAtSettingPinAutoInput((Intent)getAppObj().getIntent());
	    backActivityLandscape(intent);
    }
	
	@Override
	public boolean checkMultipleProcess() {
	    // Returns true when a process is already running; otherwise it claims the flag and returns
	    // false so the caller goes ahead.
	    if (backKeyHandled){
	        return true;
	    }
	    backKeyHandled = true;
	    return false;
	}

	@Override
	public String getInnerErrorDetailCode(String processResult, String errorScreen, String errorCode) {
		return getErrorDetailCode(processResult,errorScreen,errorCode);
	}
	
	/**
	 * Called by the layout after biometric info is saved; it stores the toggle as 1 or 0 in
	 * MyApplication, then returns to InputPinActivity the same way the back key does.
	 */
	@Override
	public void nextScreen(boolean checkFingerPrint) {
		//対象画面で共通状態保持領域に指紋認証チェック欄情報を設定
        ((MyApplication)getAppObj()).setIsShowFingerPrintDialog((checkFingerPrint? 1 : 0));
        //遷移処理
		Intent intent = new Intent(this, InputPinActivity.class);
        intent.setFlags(getIntent().getFlags());
	    removeExtraAtSettingPinAutoInput((Intent)getAppObj().getIntent());
	    backActivityLandscape(intent);
	}
	
	/**
	 * 多重処理停止フラグ解除
	 */
	@Override
	public void noFlag() {
	    backKeyHandled = false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting_pin_auto_input);
		
		// The layout needs its listener and activity before setData, because its click handlers
		// call both.
		pinAutoInputLayout = (SettingPinAutoInputLayout) findViewById(R.id.settingPinAutoInputLayout);
		pinAutoInputLayout.setListener(SettingPinAutoInputActivity.this);
		pinAutoInputLayout.setActivity(SettingPinAutoInputActivity.this);

        //フォント色を取得して設定
        settingFontColor(pinAutoInputLayout);
		updateLayout();
		
		// setData runs before restoreInputData, so a saved toggle state overrides the one derived
		// from the token.
		TokenInfo tokenInfo = getAppObj().getSelectedTokenInfo();
        pinAutoInputLayout.setData(tokenInfo);

        // 左ボタン
        getTitileLeftBtnForBack().setOnClickListener(new SettingPinAutoInputClickListener(SettingPinAutoInputActivity.this));
		//マニュアル説明ダイアログ
        getTitileRightBtnForManual().setOnClickListener(new SettingPinAutoInputManualClickListener(SettingPinAutoInputActivity.this));
        // タイトル
        setTitleName(getString(R.string.S70_TITLE));
		Intent intent = (Intent)getAppObj().getIntent();
		pinAutoInputLayout.restoreInputData(intent);
	}
	
	@Override
	public void onPause(){
		super.onPause();
		Intent intent = (Intent)getAppObj().getIntent();
		// A finishing screen has already made the next screen's intent the shared one, so
		// nothing is saved into it.
		if (intent != null && !isFinishing()) {
			pinAutoInputLayout.saveInputData(intent);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		Intent intent = (Intent)getAppObj().getIntent();
		// Shows the unavailable dialog again while the layout's flag extra is true; the layout
		// sets that extra itself when it shows the dialog.
		if(intent.getBooleanExtra(pinAutoInputLayout.FRAGMENT_KEY, false)) {
			pinAutoInputLayout.showAuthenticationUnavailableDialog();
		}
	}
	
	/**
	 * 画面遷移時にIntentから指定データ削除
	 * @param intent Intent
	 */
	public void removeExtraAtSettingPinAutoInput(Intent intent){
		if (intent != null) {
            // The keys are resource ids turned into strings, the same keys saveInputData writes.
            intent.removeExtra(String.valueOf(R.id.S70_pin));
            intent.removeExtra(String.valueOf(R.id.S70_btn_fingerprint));
        }
	}

	@Override
	public void showConfirmAlertDialog() {
		// Turns the toggle off, which also disables the PIN field, before the confirmation message
		// is shown.
		pinAutoInputLayout.changeStatusOff();
		showErrorDialog(R.string.FORMS70_MSG2, new ArrayList<String>());
	}
	
	@Override
	public void showInnerErrorActivity(int errorMsgId, ArrayList<String> msgIdstring,boolean isTabBar, boolean isBackKnable, boolean isKillActivity, boolean isBack) {
		showErrorActivity(errorMsgId, msgIdstring, isTabBar, isBackKnable, isKillActivity, isBack);
	}

	@Override
	public void showInnerErrorDialog(int errorMsgId, ArrayList<String> msgIdstring) {
		showErrorDialog(errorMsgId, msgIdstring);
	}

	/**
	 * Replaces the selected token in MyApplication so later screens read the updated biometric
	 * info.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void updateTokenInfo(TokenInfo tokenInfo) {
		((MyApplication)getAppObj()).setSelectedTokenInfo(tokenInfo);
	}
}
