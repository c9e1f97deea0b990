/*
 * Gates tab switches on privacy-policy consent. The settings tab always switches; any other tab
 * switches only when OtpUtils reports the policy as accepted, and otherwise shows the FORMS29_MSG1
 * dialog and returns to tab 0. A failed consent lookup opens the system error screen through the
 * injected handler.
 */
package jp.co.renriza.onetimepassworda.common;

import android.content.Context;
import android.util.AttributeSet;

import androidx.fragment.app.FragmentTabHost;

import app.errors.OtpUtils;
import jp.co.renriza.onetimepassworda.R;

public class CustomFragmentTabHost extends FragmentTabHost {

    public CustomFragmentTabHost(Context context) {

        super(context);
    }

    /**
     * Set through setErrorHandler; onTabChanged dereferences it for every non-settings tab, so it
     * must be set before such a switch.
     */
    private SystemErrorDisplay errorHandler;

    public void setErrorHandler(SystemErrorDisplay errorHandler) {

        this.errorHandler = errorHandler;
    }

    public CustomFragmentTabHost(Context context, AttributeSet attrs) {

        super(context, attrs);
    }

    /**
     * 設定画面以外の場合、同意状態を確認してからタブを切り替えます.
     *
     */
    @Override
    public void onTabChanged(String tabId) {

        if ("tabIdSetting".equals(tabId)) {
            // ここで設定画面遷移
            super.onTabChanged(tabId);
        } else {
            try {
                // プライバシーポリシーが同意済みの場合は次の処理へ遷移
                if (OtpUtils.isPrivacyPolicyAccepted(getContext())) {
                    super.onTabChanged(tabId);
                } else {
                    // 未同意の場合はメッセージを表示
                    errorHandler.activity.showErrorDialog(R.string.FORMS29_MSG1, null);
                    // 先頭のタブに戻す
                    this.setCurrentTab(0);
                }
            } catch (OtpException e) {
                // 同意状態の取得に失敗した場合はエラー画面表示
                errorHandler.showSystemErrorActivity();
            }
        }
    }

}
