/*
 * Opens the manual page from R.string.MANUAL_URL_S23 when its button is clicked on the token
 * selection screen, guarded by the activity's backKeyHandled busy flag. If the browser cannot be
 * opened, it shows an A999 error with sub-codes 99 and 43.
 */
package jp.co.renriza.onetimepassworda;

import android.view.View;

import java.util.ArrayList;

import support.text.format.util.MessageUtils;
import jp.co.renriza.onetimepassworda.common.OtpException;

class SelectTokenManualClickListener implements View.OnClickListener {
    final SelectTokenActivity activity;

    SelectTokenManualClickListener(SelectTokenActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        String url;
        if(!this.activity.backKeyHandled) {
            // This activity has no tabs to disable and no keyboard or focus step; only the busy
            // flag is set.
            this.activity.backKeyHandled = true;
            url = this.activity.getString(R.string.MANUAL_URL_S23);
            try {
                this.activity.openBrowser(url);
            }
            catch(OtpException ex) {
                ArrayList<String> errorDetails = MessageUtils.newList();
                errorDetails.add(this.activity.getErrorDetailCode("A999", "99", "43"));
                this.activity.showErrorActivity(R.string.SEH_ET6_A999, errorDetails, false, false, true, true);
            }
        }
    }
}
