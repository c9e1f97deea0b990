package jp.co.renriza.onetimepassworda;

import android.view.View;

/**
 * Back button handler on the add-token screen; it only switches the tab view.
 */
class AddTokenBackClickListener2 implements View.OnClickListener {

    /**
     * AddTokenFragment.
     */
    final AddTokenFragment fragment;

    /**
     * Constructor.
     * @param fragment AddTokenFragment
     */
    AddTokenBackClickListener2(final AddTokenFragment fragment) {

        this.fragment = fragment;
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public void onClick(View view) {

        // Tab index 8 is the same target used by the other back and home handlers.
        fragment.tabActivity.setTabView(8);
    }
}
