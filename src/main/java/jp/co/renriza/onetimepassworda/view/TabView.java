/*
 * Frame that holds one tab. It inflates the tab_widget layout, fills in its image and label, and
 * adds it as its only child.
 */
package jp.co.renriza.onetimepassworda.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import jp.co.renriza.onetimepassworda.R;

/**
 * タブ一つのビュー
 *
 */
public class TabView extends FrameLayout {

    public TabView(Context context, String text, Bitmap img) {
        super(context);

        final LayoutInflater inflater = LayoutInflater.from(context);
        // With a null root, the layout_* attributes on tab_widget's root are not applied, and the
        // child takes this frame's default layout params.
        final View child = inflater.inflate(R.layout.tab_widget, null);
        child.setFocusable(true);
        child.setFocusableInTouchMode(true);
        child.setEnabled(true);
        // Both casts rely on tab_widget containing these ids with these view types.
        final ImageView imageView = (ImageView) child.findViewById(R.id.tabWidgetImageView);
        final TextView textView = (TextView) child.findViewById(R.id.tabWidgetTextView);
        // Marquee scrolling needs a single line, and it runs only while the label is focused or
        // selected.
        textView.setSingleLine();
        textView.setFocusableInTouchMode(true);
        textView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        imageView.setImageBitmap(img);
        textView.setText(text);
        this.addView(child);
    }
}
