/*
 * Layout that reports soft keyboard visibility on each measure pass by comparing the bottom of the
 * window's visible frame with the usable screen height. Callers must supply a listener, the host
 * window and a non-zero last bottom, and also a WindowManager on releases before R; until then,
 * measuring reports nothing. The decision is made in KeyboardStateRunnable, which is posted to the
 * view's handler.
 */
package jp.co.renriza.onetimepassworda.view;

import android.content.Context;
import android.graphics.Insets;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.WindowMetrics;
import android.widget.LinearLayout;

public class DetectableKeyboardEventLayout extends LinearLayout {

    /**
     * Reference bottom edge of the visible frame; while it is zero, detection stays off.
     */
    int lastBottom = 0;

    private Window window;

    /**
     * This is read only on the pre-R path, to get the default display.
     */
    private WindowManager windowManager;

    public void setWindowManager(WindowManager windowManager) {
        this.windowManager = windowManager;
    }

    public DetectableKeyboardEventLayout(Context context) {
        super(context);
    }

    public DetectableKeyboardEventLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    KeyboardVisibilityListener listener;

    public void setListener(KeyboardVisibilityListener l) {
        listener = l;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (listener != null && window != null) {
            int screenHeight;
            // On R and later, the height is the window bounds minus the bottom system bar inset,
            // counted whether or not the bars are shown; for example, 2400 px bounds with a 48 px
            // bar give 2352.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                WindowMetrics windowMetrics = getHostWindow().getWindowManager().getCurrentWindowMetrics();
                Insets insets = windowMetrics.getWindowInsets()
                        .getInsetsIgnoringVisibility(WindowInsets.Type.systemBars());
                screenHeight = windowMetrics.getBounds().height() - insets.bottom;
            } else {
                Display display = windowManager.getDefaultDisplay();
                DisplayMetrics dm = new DisplayMetrics();
                display.getMetrics(dm);
                screenHeight = display.getHeight();
            }
            Rect r = new Rect();
            window.getDecorView().getWindowVisibleDisplayFrame(r);
            int bottom = r.bottom;
            // Nothing is posted while no reference bottom has been set.
            if (lastBottom == 0) {
                return;
            }
            // The check is posted rather than called, so the listener runs after the current
            // measure pass instead of inside it.
            getHandler().post(new KeyboardStateRunnable(this, bottom, screenHeight));
        }
    }

    public void setLastBottom(int lastBottom) {
        this.lastBottom = lastBottom;
    }

    public Window getHostWindow() {
        return window;
    }

    public void setWindow(Window window) {
        this.window = window;
    }
}
