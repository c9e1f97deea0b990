/*
 * Handles the accept button on the add-token screen. If the tab activity's backKeyHandled busy
 * flag is clear, it sets the flag, disables the tabs, hides the soft keyboard, moves focus to the
 * given layout and asks the fragment to accept the token.
 */
package jp.co.renriza.onetimepassworda;

import android.view.View;
import android.widget.LinearLayout;

class AddTokenAcceptClickListener2 implements View.OnClickListener {
    final AddTokenFragment fragment;
    final LinearLayout layout;

    AddTokenAcceptClickListener2(AddTokenFragment fragment, LinearLayout layout) {
        super();
        this.fragment = fragment;
        this.layout = layout;
    }

    @Override
    public void onClick(View view) {
        if(!this.fragment.tabActivity.backKeyHandled) {
            this.fragment.tabActivity.backKeyHandled = true;
            this.fragment.tabActivity.setTabEnabled(false);
            this.fragment.tabActivity.closeSoftKeyboad();
            this.layout.requestFocus();
            this.fragment.acceptAddToken();
        }
    }
}
