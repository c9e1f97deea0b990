/*
 * Handles the OK button of TsFragment. After setting the busy flag, disabling the tabs and hiding
 * the keyboard, it starts a new TsUpdateTask and stores it in the fragment's cancelTask.
 */
package jp.co.renriza.onetimepassworda;

import android.view.View;
import android.widget.LinearLayout;

class TsFragmentOkClickListener implements View.OnClickListener {
    final TsFragment fragment;
    final LinearLayout layout;

    TsFragmentOkClickListener(TsFragment fragment, LinearLayout layout) {
        super();
        this.fragment = fragment;
        this.layout = layout;
    }

    @Override
    public void onClick(View view) {
        if(!this.fragment.tabActivity.backKeyHandled) {
            this.fragment.tabActivity.backKeyHandled = true;
            this.fragment.tabActivity.setTabEnabled(false);
            // Focus moves to the layout only when manual input is enabled; the keyboard is closed
            // in either case.
            if(this.fragment.manualInputEnabled) {
                this.fragment.tabActivity.closeSoftKeyboad();
                this.layout.requestFocus();
            }

            this.fragment.tabActivity.closeSoftKeyboad();
            // The wait-state flag is cleared before the update task starts.
            this.fragment.inTsWaitFragment = false;
            this.fragment.cancelTask = new TsUpdateTask(this.fragment);
            this.fragment.cancelTask.execute();
        }
    }
}
