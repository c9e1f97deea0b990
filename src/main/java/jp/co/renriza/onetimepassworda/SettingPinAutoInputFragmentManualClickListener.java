/*
 * Opens the manual page from R.string.MANUAL_URL_S70 for the PIN auto-input settings fragment. If
 * the browser cannot be opened, it shows an A999 error with sub-codes 99 and 76.
 */
package jp.co.renriza.onetimepassworda;

import android.view.View;

import java.util.ArrayList;

import support.text.format.util.MessageUtils;
import jp.co.renriza.onetimepassworda.common.OtpException;

class SettingPinAutoInputFragmentManualClickListener implements View.OnClickListener {
    final SettingPinAutoInputFragment fragment;

    SettingPinAutoInputFragmentManualClickListener(SettingPinAutoInputFragment fragment) {
        super();
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        String url;
        // The busy flag and tab disabling apply only when the fragment has a tab activity. With a
        // null tabActivity there is no guard, and each click opens the manual.
        if(this.fragment.tabActivity != null) {
            if(this.fragment.tabActivity.backKeyHandled) {
                return;
            }

            this.fragment.tabActivity.backKeyHandled = true;
            this.fragment.tabActivity.setTabEnabled(false);
        }

        url = this.fragment.getString(R.string.MANUAL_URL_S70);
        try {
            this.fragment.openBrowser(url);
        }
        catch(OtpException ex) {
            ArrayList<String> errorDetails = MessageUtils.newList();
            errorDetails.add(this.fragment.getErrorDetailCode("A999", "99", "76"));
            this.fragment.showErrorActivity(R.string.SEH_ET6_A999, errorDetails, false, false, true, true);
        }
    }
}
