package jp.co.renriza.onetimepassworda;

import android.view.View;

/**
 * Back button; it switches the tab view using code 8, as the close button does.
 */
class AddTokenBackClickListener implements View.OnClickListener {
    final AddTokenFragment fragment;

    AddTokenBackClickListener(AddTokenFragment addTokenFragment) {
        this.fragment = addTokenFragment;
    }

    @Override // android.view.View.OnClickListener
    public void onClick(View view) {
        this.fragment.tabActivity.setTabView(8);
    }
}
