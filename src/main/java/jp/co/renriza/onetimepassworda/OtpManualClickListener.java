/*
 * Opens the OTP screen's manual page in the browser, guarded by the tab activity's backKeyHandled
 * flag, with tab switching disabled. It neither closes the keyboard nor moves focus. If
 * openBrowser throws OtpException, the error screen is shown with the detail values "A999", "99",
 * "29".
 */
package jp.co.renriza.onetimepassworda;

import android.view.View;

import java.util.ArrayList;

import support.text.format.util.MessageUtils;
import jp.co.renriza.onetimepassworda.common.OtpException;

class OtpManualClickListener implements View.OnClickListener {
    final OtpFragment fragment;

    OtpManualClickListener(OtpFragment otpFragment) {
        this.fragment = otpFragment;
    }

    @Override // android.view.View.OnClickListener
    public void onClick(View view) {
        if (this.fragment.tabActivity.backKeyHandled) {
            return;
        }
        this.fragment.tabActivity.backKeyHandled = true;
        this.fragment.tabActivity.setTabEnabled(false);
        String string = this.fragment.getString(R.string.MANUAL_URL_S10);
        try {
            this.fragment.openBrowser(string);
        } catch (OtpException e) {
            ArrayList createList = MessageUtils.createList();
            createList.add(this.fragment.getErrorDetailCode("A999", "99", "29"));
            this.fragment.showErrorActivity(R.string.SEH_ET6_A999, createList, false, false, true, true);
        }
    }
}
