/*
 * Input filter that hard-wraps text to its TextView's width. It measures with the view's own paint
 * and inserts a newline wherever the next character would overflow.
 */
package jp.co.renriza.onetimepassworda.view;

import android.text.InputFilter;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.widget.TextView;

public class LineWrapFilter implements InputFilter {

    private final TextView textView;

    public LineWrapFilter(TextView component) {
        this.textView = component;
    }

    public CharSequence filter(CharSequence source, int start, int end, Spanned dest,
            int dstart,
            int dend) {

        final TextPaint paint = textView.getPaint();
        // Before layout the width is zero, so every visible character overflows and the filter
        // breaks before each one.
        final int boxWidth = textView.getWidth() - textView.getCompoundPaddingLeft()
                - textView.getCompoundPaddingRight();

        final int loopStart = start;
        int lineStart = start;
        final SpannableStringBuilder builder = new SpannableStringBuilder();
        for (int i = loopStart; i < end; i++) {
            // Width is counted from the line start through i. For example, with 30 px characters
            // in a 100 px box, i = 3 overflows, so characters 0 to 2 are emitted and the new line
            // starts at 3.
            if (Layout.getDesiredWidth(source, lineStart, i + 1, paint) > boxWidth) {
                final CharSequence charSeq = source.subSequence(lineStart, i);
                builder.append(charSeq);
                builder.append("\n");
                lineStart = i;
            } else if (source.charAt(i) == '\n') {
                final CharSequence charSeq = source.subSequence(lineStart, i);
                builder.append(charSeq);
                lineStart = i;
            }
        }

        // An empty source range leaves the builder empty.
        if (lineStart < end) {
            final CharSequence charSeq = source.subSequence(lineStart, end);
            builder.append(charSeq);
        }

        return builder;
    }

}
