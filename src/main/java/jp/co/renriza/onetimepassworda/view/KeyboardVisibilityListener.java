/*
 * Callbacks run on the view's handler when the keyboard is judged shown or hidden.
 */
package jp.co.renriza.onetimepassworda.view;

public interface KeyboardVisibilityListener {
    
    void onKeyboardShown();
    
    void onKeyboardHidden();
    
}
