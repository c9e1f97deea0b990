/*
 * Decides keyboard visibility for one measure pass from the captured visible bottom and screen
 * height.
 */
package jp.co.renriza.onetimepassworda.view;

class KeyboardStateRunnable implements Runnable {

    final DetectableKeyboardEventLayout layout;

    final int bottom;

    final int screenHeight;

    KeyboardStateRunnable(DetectableKeyboardEventLayout layout, int bottom, int screenHeight) {
        this.layout = layout;
        this.bottom = bottom;
        this.screenHeight = screenHeight;
    }

    @Override
    public void run() {
        // The keyboard counts as shown only when the bottom differs from both values; for example,
        // 1300 against 2352 and 2352 counts as shown.
        if (bottom != layout.lastBottom && bottom != screenHeight) {
            layout.listener.onKeyboardShown();
        } else {
            layout.listener.onKeyboardHidden();
        }
    }

}
