/*
 * Hides the tab bar when the password field of the add-token screen is clicked; this listener only
 * hides it and has no step that shows it again.
 */
package jp.co.renriza.onetimepassworda;

import android.view.View;

/**
 * Click on the password field of the add-token screen; it asks for the tab bar to be hidden
 * (View.GONE) while the field is being edited.
 */
class AddTokenPasswordFieldClickListener implements View.OnClickListener {

    /**
     * AddTokenFragment.
     */
    final AddTokenFragment fragment;

    /**
     * Constructor.
     * @param fragment AddTokenFragment
     */
    AddTokenPasswordFieldClickListener(final AddTokenFragment fragment) {

        // The fragment is kept rather than its tabActivity, so the activity is looked up when each
        // click happens.
        this.fragment = fragment;
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public void onClick(View view) {

        // Hide the tab bar while the password is being typed.
        fragment.tabActivity.setTabView(View.GONE);
    }
}
