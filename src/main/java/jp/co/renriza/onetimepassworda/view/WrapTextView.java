/*
 * Text view that keeps the caller's unwrapped text while displaying the LineWrapFilter output. It
 * re-applies the text on every layout, so the wrapping follows the current width.
 */
package jp.co.renriza.onetimepassworda.view;

import android.content.Context;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * 以下の条件を満たすTextView:
 * <ul>
 * <li>表示幅（左右の複合パディングを除く）を超える場合、折り返す。</li>
 * <li>文字列が途中で切れない。</li>
 * </ul>
 * 
 */
public class WrapTextView extends TextView {

    /**
     * The text as given, before the filter inserts breaks; getText and length report this, not
     * what is displayed.
     */
    private CharSequence text;

    /**
     * Kept so that each re-layout can repeat the original setText call exactly.
     */
    private BufferType bufferType;

    public WrapTextView(Context context) {
        super(context);
        setFilters(new InputFilter[] { new LineWrapFilter(this) });
    }

    public WrapTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFilters(new InputFilter[] { new LineWrapFilter(this) });
    }

    public WrapTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setFilters(new InputFilter[] { new LineWrapFilter(this) });
    }

    @Override
    public int length() {
        return this.text.length();
    }

    @Override
    public CharSequence getText() {
        return this.text;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top,
            int right, int bottom) {
        // Calling setText again sends the text through the filter once more, now with the view's
        // laid-out width.
        setText(this.text, this.bufferType);
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        this.text = text;
        this.bufferType = type;
        super.setText(text, type);
    }

}
