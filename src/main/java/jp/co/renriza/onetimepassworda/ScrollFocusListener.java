/*
 * When the observed view loses focus, makes the scroll view focusable again and gives it focus,
 * and removes touch-mode focusability from the check box. Gaining focus does nothing. The check
 * box keeps plain focusability, so this does not fully undo ScrollFocusClickListener.
 */
package jp.co.renriza.onetimepassworda;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ScrollView;

class ScrollFocusListener implements View.OnFocusChangeListener {
    final ScrollView scrollView;
    final CheckBox checkBox;

    ScrollFocusListener(AddTokenFragment addTokenFragment, ScrollView scrollView, CheckBox checkBox) {
        this.scrollView = scrollView;
        this.checkBox = checkBox;
    }

    @Override // android.view.View.OnFocusChangeListener
    public void onFocusChange(View view, boolean z) {
        if (z) {
            return;
        }
        this.scrollView.setFocusable(true);
        this.scrollView.setFocusableInTouchMode(true);
        this.scrollView.requestFocus();
        this.checkBox.setFocusableInTouchMode(false);
    }
}
