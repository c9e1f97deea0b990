package jp.co.renriza.onetimepassworda;

import android.view.View;

/**
 * Close button; it switches the tab view using code 8, as the back button does.
 */
class AddTokenCloseClickListener implements View.OnClickListener {
    final AddTokenFragment fragment;

    AddTokenCloseClickListener(AddTokenFragment addTokenFragment) {
        this.fragment = addTokenFragment;
    }

    @Override // android.view.View.OnClickListener
    public void onClick(View view) {
        this.fragment.tabActivity.setTabView(8);
    }
}
