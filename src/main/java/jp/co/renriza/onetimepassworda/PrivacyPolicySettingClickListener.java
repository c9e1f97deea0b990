/*
 * Moves from the privacy-policy screen to the settings screen, but only after the policy has been
 * accepted. If it has, the root fragment is replaced by a SettingFragment tagged tabIdSetting. If
 * not, the FORMS29_MSG1 dialog is shown. A failure reading the acceptance state raises
 * OtpException, which is shown as A999/26/03.
 */
package jp.co.renriza.onetimepassworda;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;

import app.errors.OtpUtils;
import jp.co.renriza.onetimepassworda.common.OtpException;

/**
 * プライバシーポリシーの「設定」ボタン押下時の処理を行うリスナークラス
 */
class PrivacyPolicySettingClickListener implements View.OnClickListener {
    /**
     * フラグメント
     */
    final PrivacyPolicyFragment fragment;

    /**
     * コンストラクタ
     * @param fragment フラグメント
     */
    PrivacyPolicySettingClickListener(PrivacyPolicyFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        if (this.fragment.tabActivity.backKeyHandled) {
            return;
        }
        // The flag and the disabled tabs stay as set in every branch here, including the dialog
        // and error branches.
        this.fragment.tabActivity.backKeyHandled = true;

        this.fragment.tabActivity.setTabEnabled(false);
        // The keyboard is closed before the screen changes or a dialog appears.
        this.fragment.tabActivity.closeSoftKeyboad();
        try {
            // プライバシーポリシー同意済み確認
            if (OtpUtils.isPrivacyPolicyAccepted(fragment.getActivity())) {
                // ＜同意済みの場合＞画面内容を変更する
                Fragment newFragment = new SettingFragment();
                newFragment.setArguments(new Bundle());
                FragmentTransaction fTransaction
                    = this.fragment.getFragmentManager().beginTransaction();
                // The tag tabIdSetting is the same one the settings listeners use when they
                // replace the root fragment.
                fTransaction.replace(
                    R.id.root_fragment, newFragment, "tabIdSetting");
                fTransaction.commit();
            } else {
                // ＜未同意の場合＞未同意のエラーメッセージを表示する（メッセージID：FORMS29_MSG1）
                this.fragment.showErrorDialog(R.string.FORMS29_MSG1, null);
            }
        } catch (OtpException e) {
            ArrayList<String> errorCodes = new ArrayList<String>();
            // The code 26/03 distinguishes a failed acceptance check from this screen's failed
            // link opens.
            errorCodes.add(this.fragment.getErrorDetailCode("A999", "26", "03"));
            this.fragment.showErrorActivity(R.string.SEH_ET6_A999, errorCodes, false, false, true, true);
        }
    }
}
