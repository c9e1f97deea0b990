/*
 * Opens the manual page named by R.string.MANUAL_URL_S24 in a browser when its button is clicked.
 * It first runs the same busy-flag, tab-disable, keyboard-hide and focus steps as the accept
 * button, and a browser failure becomes an error screen.
 */
package jp.co.renriza.onetimepassworda;

import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;

import support.text.format.util.MessageUtils;
import jp.co.renriza.onetimepassworda.common.OtpException;

class AddTokenManualClickListener2 implements View.OnClickListener {
    final AddTokenFragment fragment;
    final LinearLayout layout;

    AddTokenManualClickListener2(AddTokenFragment fragment, LinearLayout layout) {
        super();
        this.fragment = fragment;
        this.layout = layout;
    }

    @Override
    public void onClick(View view) {
        String url;
        // backKeyHandled works as a busy flag: once it is set, later clicks do nothing, and this
        // listener never clears it, even after an error.
        if(!this.fragment.tabActivity.backKeyHandled) {
            this.fragment.tabActivity.backKeyHandled = true;
            this.fragment.tabActivity.setTabEnabled(false);
            this.fragment.tabActivity.closeSoftKeyboad();
            this.layout.requestFocus();
            url = this.fragment.getString(R.string.MANUAL_URL_S24);
            try {
                this.fragment.openBrowser(url);
            }
            catch(OtpException ex) {
                // An OtpException from openBrowser is reported as error A999 with sub-codes 99 and
                // 02 through the fragment's error activity.
                ArrayList<String> errorDetails = MessageUtils.newList();
                errorDetails.add(this.fragment.getErrorDetailCode("A999", "99", "02"));
                this.fragment.showErrorActivity(R.string.SEH_ET6_A999, errorDetails, false, false, true, true);
            }
        }
    }
}
