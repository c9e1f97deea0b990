/*
 * Hides the tab bar through the add-token fragment's tabActivity whenever the service ID field is
 * clicked; showing it again is not done here.
 */
package jp.co.renriza.onetimepassworda;

import android.view.View;

/**
 * Click on the service ID field of the add-token screen; it asks for the tab bar to be hidden
 * (View.GONE) while the field is being edited.
 */
class AddTokenServiceIdFieldClickListener implements View.OnClickListener {
    /**
     * Read at every click, so the current tabActivity of the fragment is used.
     */
    final AddTokenFragment fragment;

    AddTokenServiceIdFieldClickListener(AddTokenFragment addTokenFragment) {
        this.fragment = addTokenFragment;
    }

    @Override // android.view.View.OnClickListener
    public void onClick(View view) {
        // The clicked view is not looked at.
        this.fragment.tabActivity.setTabView(View.GONE);
    }
}
