/*
 * Shows the same PIN auto input form as SettingPinAutoInputActivity, but inside the tab container,
 * with this fragment as its TokenProcessCallback. Repeat processing is blocked through the tab
 * activity's backKeyHandled flag, which also disables the tab bar until noFlag re-enables both.
 * Form state is saved to the application's intent on every pause and restored when the view is
 * created. Finishing replaces this fragment with a new SettingFragment.
 */
package jp.co.renriza.onetimepassworda;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;

import jp.co.renriza.onetimepassworda.bean.TokenInfo;
import jp.co.renriza.onetimepassworda.common.BaseFragment;

public class SettingPinAutoInputFragment extends BaseFragment implements TokenProcessCallback  {
    private SettingPinAutoInputLayout pinAutoInputLayout;

    //MyApplicationを取得
    private MyApplication getAppObj() {
        // Needs an attached activity, because getActivity returns null once the fragment is
        // detached.
        return ((MyApplication) getActivity().getApplication());
    }

    /**
     * On the first call it claims the flag, disables the tabs and returns false; while the flag
     * stays set it returns true and changes nothing.
     */
    @Override
    public boolean checkMultipleProcess() {
        //多重処理停止フラグ判定
        if((this.tabActivity).backKeyHandled){
            return true;
        }
        //多重処理停止フラグをON
        (this.tabActivity).backKeyHandled = true;
        //タブバー無効化
        (this.tabActivity).setTabEnabled(false);
        return false;
    }

    @Override
    public String getInnerErrorDetailCode(String processResult, String errorScreen, String errorCode) {
        return getErrorDetailCode(processResult,errorScreen,errorCode);
    }

    @Override
    public void nextScreen(boolean checkFingerPrint) {
        // A new SettingFragment with an empty argument bundle replaces this one in root_fragment
        // under the tag tabIdSetting; its onCreateView reads the selected token that
        // updateTokenInfo stored.
        Fragment f = new SettingFragment();

        Bundle bundle = new Bundle();
        //fragmentに渡す値
        f.setArguments(bundle);
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.root_fragment, f, "tabIdSetting");

        transaction.commit();
    }


    @Override
    public void noFlag() {
        //多重処理停止フラグをOFF
        (this.tabActivity).backKeyHandled = false;
        //タブバー有効化
        (this.tabActivity).setTabEnabled(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.fragment_fingerprint_setting, container, false);

        pinAutoInputLayout = (SettingPinAutoInputLayout)view.findViewById(R.id.settingPinAutoInputLayout);
        pinAutoInputLayout.setListener(SettingPinAutoInputFragment.this);
        // The host activity is passed on as is, and the layout casts it to BaseActivity when it
        // shows its dialog.
        pinAutoInputLayout.setActivity(getActivity());

        //フォント色を取得して設定
        settingFontColor(pinAutoInputLayout);
        updateLayout(view);

        // setData runs before restoreInputData, so a saved toggle state overrides the token's.
        TokenInfo tokenInfo = getAppObj().getSelectedTokenInfo();
        pinAutoInputLayout.setData(tokenInfo);

        // 左ボタン
        getTitleLeftBtnForBack(view);
        //マニュアル説明ダイアログ
        getTitileRightBtnForManual(view).setOnClickListener(new SettingPinAutoInputFragmentManualClickListener(SettingPinAutoInputFragment.this));
        // タイトル
        setTitleName(view, getString(R.string.S70_TITLE));
        //---------------------------------------------
        // フォームの状態を復元
        Intent intent = (Intent)getAppObj().getIntent();
        pinAutoInputLayout.restoreInputData(intent);

        return view;
    }

    @Override
    public void onPause(){
        super.onPause();
        // Unlike the activity, this saves even while leaving, so the values stay in the shared
        // intent for the next onCreateView.
        Intent intent = (Intent)getAppObj().getIntent();
        if (intent != null) {
            pinAutoInputLayout.saveInputData(intent);
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        Intent intent = (Intent)getAppObj().getIntent();
        // Shows the unavailable dialog again while its flag extra is true.
        if(intent.getBooleanExtra(pinAutoInputLayout.FRAGMENT_KEY, false)) {
            pinAutoInputLayout.showAuthenticationUnavailableDialog();
        }
    }

    @Override
    public void showConfirmAlertDialog() {
        // Switches the toggle off and disables the PIN field before the confirmation message.
        pinAutoInputLayout.changeStatusOff();
        showErrorDialog(R.string.FORMS70_MSG2, new ArrayList<String>());
    }



    @Override
    public void showInnerErrorActivity(int errorMsgId, ArrayList<String> msgIdstring, boolean isTabBar, boolean isBackKnable, boolean isKillActivity, boolean isBack) {
        showErrorActivity(errorMsgId, msgIdstring, isTabBar, isBackKnable, isKillActivity, isBack);
    }

    @Override
    public void showInnerErrorDialog(int errorMsgId, ArrayList<String> msgIdstring) {
        showErrorDialog(errorMsgId, msgIdstring);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void updateTokenInfo(TokenInfo tokenInfo) {
        // Stores the saved token as the selected one so the SettingFragment created in nextScreen
        // sees it.
        getAppObj().setSelectedTokenInfo(tokenInfo);
    }
}
