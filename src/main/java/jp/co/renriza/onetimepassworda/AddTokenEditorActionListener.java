/*
 * Moves focus from a text field to a checkbox when the soft keyboard's Next action is pressed. The
 * keyboard is closed through the fragment's tab activity first. Any other editor action returns
 * false, so the framework applies its default handling.
 */
package jp.co.renriza.onetimepassworda;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.TextView;

class AddTokenEditorActionListener
        implements TextView.OnEditorActionListener {

    /**
     * AddTokenFragment.
     */
    final AddTokenFragment fragment;

    /**
     * チェックボックス.
     */
    final CheckBox checkBox;

    /**
     * Constructor.
     * @param fragment AddTokenFragment
     * @param checkBox チェックボックス
     */
    AddTokenEditorActionListener(
            final AddTokenFragment fragment, final CheckBox checkBox) {

        this.checkBox = checkBox;
        this.fragment = fragment;
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public boolean onEditorAction(
            final TextView editText, final int action, final KeyEvent event) {

        final boolean ret;
        // Only IME_ACTION_NEXT is consumed. Returning true tells the framework the action was
        // handled.
        if (action == EditorInfo.IME_ACTION_NEXT) {

            fragment.tabActivity.closeSoftKeyboad();
            // The checkbox is made focusable in both normal and touch mode before requestFocus,
            // because requestFocus cannot move focus to a view that is not focusable.
            this.checkBox.setFocusable(true);
            this.checkBox.setFocusableInTouchMode(true);
            this.checkBox.requestFocus();
            ret = true;
        } else {

            ret = false;
        }
        return ret;
    }
}
