/*
 * Opens the manual page from the token-name change activity itself rather than from a tab
 * fragment. It therefore guards with the activity's own backKeyHandled flag and hides the keyboard
 * through the activity's input method manager. If openBrowser throws OtpException, the error
 * screen is shown with the detail values "A999", "99", "19".
 */
package jp.co.renriza.onetimepassworda;

import android.view.View;

import java.util.ArrayList;

import support.text.format.util.MessageUtils;
import jp.co.renriza.onetimepassworda.common.OtpException;

class ManualUrlClickListener implements View.OnClickListener {
    final ChangeTokenNameActivity activity;

    ManualUrlClickListener(ChangeTokenNameActivity changeTokenNameActivity) {
        this.activity = changeTokenNameActivity;
    }

    @Override // android.view.View.OnClickListener
    public void onClick(View view) {
        if (this.activity.backKeyHandled) {
            return;
        }
        this.activity.backKeyHandled = true;
        // The layout's window token picks the window whose keyboard is hidden, and the flag 2 is
        // InputMethodManager.HIDE_NOT_ALWAYS.
        this.activity.inputMethodManager.hideSoftInputFromWindow(this.activity.linearLayout.getWindowToken(), 2);
        this.activity.linearLayout.requestFocus();
        String string = this.activity.getString(R.string.MANUAL_URL_S28);
        try {
            this.activity.openBrowser(string);
        } catch (OtpException e) {
            ArrayList createList = MessageUtils.createList();
            createList.add(this.activity.getErrorDetailCode("A999", "99", "19"));
            this.activity.showErrorActivity(R.string.SEH_ET6_A999, createList, false, false, true, true);
        }
    }
}
