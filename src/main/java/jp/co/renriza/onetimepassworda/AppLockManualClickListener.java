/*
 * Opens the app-lock settings manual in the browser when clicked. The tab activity's
 * backKeyHandled flag guards it, and tab switching is disabled first. If openBrowser throws
 * OtpException, the error screen is shown with the detail code built from "A999", "99", "45".
 */
package jp.co.renriza.onetimepassworda;

import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;

import support.text.format.util.MessageUtils;
import jp.co.renriza.onetimepassworda.common.OtpException;

class AppLockManualClickListener implements View.OnClickListener {
    final LinearLayout linearLayout;
    final SettingAppLockFragment fragment;

    AppLockManualClickListener(SettingAppLockFragment settingAppLockFragment, LinearLayout linearLayout) {
        this.fragment = settingAppLockFragment;
        this.linearLayout = linearLayout;
    }

    @Override // android.view.View.OnClickListener
    public void onClick(View view) {
        // Once the flag is set, every later click is ignored until some other code clears it.
        if (this.fragment.tabActivity.backKeyHandled) {
            return;
        }
        this.fragment.tabActivity.backKeyHandled = true;
        this.fragment.tabActivity.setTabEnabled(false);
        this.fragment.tabActivity.closeSoftKeyboad();
        // Focus moves to the container so that no input field keeps it after the soft keyboard is
        // closed.
        this.linearLayout.requestFocus();
        String string = this.fragment.getString(R.string.MANUAL_URL_S19);
        try {
            this.fragment.openBrowser(string);
        } catch (OtpException e) {
            ArrayList createList = MessageUtils.createList();
            createList.add(this.fragment.getErrorDetailCode("A999", "99", "45"));
            this.fragment.showErrorActivity(R.string.SEH_ET6_A999, createList, false, false, true, true);
        }
    }
}
