package jp.co.renriza.onetimepassworda;

import android.view.View;
import android.widget.LinearLayout;

class ChangeTokenNameSubmitClickListener implements View.OnClickListener {

    /**
     * ChangeTokenNameFragment.
     */
    final ChangeTokenNameFragment fragment;

    /**
     * LinearLayout.
     */
    final LinearLayout layout;

    /**
     * Constructor.
     * @param fragment ChangeTokenNameFragment
     * @param layout LinearLayout
     */
    ChangeTokenNameSubmitClickListener(
            final ChangeTokenNameFragment fragment,
            final LinearLayout layout) {

        this.fragment = fragment;
        this.layout = layout;
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public void onClick(final View view) {

        // Taps that arrive while the flag is already set are dropped, so processRun is not started
        // twice.
        if (fragment.tabActivity.backKeyHandled) {

            return;
        }
        fragment.tabActivity.backKeyHandled = true;
        fragment.tabActivity.setTabEnabled(false);

        fragment.tabActivity.closeSoftKeyboad();
        // Moves focus off the text field onto the layout.
        this.layout.requestFocus();
        fragment.processRun(fragment.rootView);
    }
}
