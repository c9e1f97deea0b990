/*
 * Opens the manual page for the delete confirmation screen in a browser. The activity's
 * backKeyHandled flag blocks a repeat tap, and a failure to open the page shows the A999 error
 * screen.
 */
package jp.co.renriza.onetimepassworda;

import android.view.View;

import java.util.ArrayList;

import jp.co.renriza.onetimepassworda.common.OtpException;

/**
 * [画面]削除確認
 * マニュアルボタン押下時処理（S25）
 */
class ManualClickListener implements View.OnClickListener {
    final DeleteTokenConfActivity activity;

    ManualClickListener(DeleteTokenConfActivity deleteTokenConfActivity) {
        activity = deleteTokenConfActivity;
    }

    @Override
    public void onClick(View view) {
        if (activity.backKeyHandled) {
            return;
        }
        activity.backKeyHandled = true;
        String manualUrl = activity.getString(R.string.MANUAL_URL_S25);
        try {
            activity.openBrowser(manualUrl);
        } catch (OtpException e) {
            ArrayList<String> errorList = new ArrayList<>();
            // The detail code is built from A999, 99 and 21, so this failure can be told apart on
            // the error screen.
            errorList.add(activity.getErrorDetailCode("A999", "99", "21"));
            activity.showErrorActivity(R.string.SEH_ET6_A999, errorList, false, false, true, true);
        }
    }
}
