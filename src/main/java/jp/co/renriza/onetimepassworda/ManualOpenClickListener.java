/*
 * Opens the manual page whose URL is R.string.MANUAL_URL_S51 in a browser via the activity. It
 * uses the activity's backKeyHandled flag to ignore repeated taps.
 */
package jp.co.renriza.onetimepassworda;

import android.view.View;

import java.util.ArrayList;

import jp.co.renriza.onetimepassworda.common.BaseActivity;
import jp.co.renriza.onetimepassworda.common.OtpException;

class ManualOpenClickListener implements View.OnClickListener {
    final BaseActivity activity;

    ManualOpenClickListener(BaseActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // 二重起動防止
        if (activity.backKeyHandled) {
            // This handler never clears the flag, so later taps are ignored until other code
            // resets it.
            return;
        }
        activity.backKeyHandled = true;

        try {
            // openBrowser can throw OtpException, which is reported as A999/99/71 on the error
            // screen.
            activity.openBrowser(activity.getString(R.string.MANUAL_URL_S51));
        } catch (OtpException e) {
            ArrayList<String> errorMessageList = new ArrayList<>();

            errorMessageList.add(activity.getErrorDetailCode("A999", "99", "71"));
            activity.showErrorActivity(R.string.SEH_ET6_A999, errorMessageList, false, false, true, true);
            return;
        }
    }
}
