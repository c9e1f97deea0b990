package jp.co.renriza.onetimepassworda;

import android.content.Intent;
import android.view.View;

import java.util.ArrayList;

import jp.co.renriza.onetimepassworda.common.MessageActivity;
import jp.co.renriza.onetimepassworda.common.OtpException;

/**
 * 全サービス削除後のメッセージ画面
 */
public class DeleteTokenConfActivity$AllTokenDeletedActivity extends MessageActivity {

    /**
     * Message screen shown after every service is deleted; it has no title back button and the
     * main button restarts from InitActivity.
     */
    @Override
    protected String getTitleName() {
        return getString(R.string.SNS_SUB_TITLE);
    }

    /**
     * Null means no left title button is shown, so its click handler below does nothing.
     */
    @Override
    protected String getTitleLeftBtnName() {
        return null;
    }

    @Override
    protected String getTitleRightBtnName() {
        return getString(R.string.HELP_BUTTON);
    }

    @Override
    protected String getMessage() {
        return getString(R.string.SNS_MSG_01);
    }

    @Override
    protected String getMainBtnName() {
        return getString(R.string.NEXT_BUTTON);
    }

    @Override
    protected void onClickForTitileLeftBtn(View v) {
        return;
    }

    @Override
    protected String getServiceName() {
        return null;
    }

    /**
     * The guard is set before opening the browser so repeated taps cannot open the manual twice.
     */
    @Override
    protected void onClickForTitileRightBtn(View v) {
        // 多重押下禁止対応
        if (backKeyHandled) {
            // 多重押下は無視する。
            return;
        }
        // 多重押下禁止対応
        backKeyHandled = true;

        // 操作マニュアルを開く。
        String urlStr = getString(R.string.MANUAL_URL_SNS);
        try {
            openBrowser(urlStr);
        } catch (OtpException e) {
            ArrayList<String> errorCodeList = new ArrayList<String>();
            errorCodeList.add(getErrorDetailCode("A999", "99", "22"));
            showErrorActivity(R.string.SEH_ET6_A999, errorCodeList, false,
                    false, true, true);
        }
    }

    @Override
    protected void onClickForMainBtn(View v) {
        // 多重押下禁止対応
        if (backKeyHandled) {
            // 多重押下は無視する。
            return;
        }
        // 多重押下禁止対応
        backKeyHandled = true;

        // Continues to the initial screen in landscape; backKeyHandled prevents a second start on
        // double tap.
        nextActivityLandscape(new Intent(this, InitActivity.class));
    }
}
