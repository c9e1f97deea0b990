/*
 * List adapter that draws each TokenInfo as a row with a disabled icon button and a text label. A
 * row view is inflated only when no recycled view is supplied, and it keeps its TokenViewHolder in
 * the view tag. Each getView call then sets the icon and text from the token's broken flag, and
 * applies the configured text color and a transparent background.
 */
package jp.co.renriza.onetimepassworda.common;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import java.util.List;

import jp.co.renriza.onetimepassworda.R;
import jp.co.renriza.onetimepassworda.bean.TokenInfo;

/**
 * 画面でボタンやテキストエリアを生成する時に使用するAdapter
 */
public class TokenListAdapter extends ArrayAdapter {
    private LayoutInflater inflater;
    private String brokenText;
    private int textColor;

    /**
     * The resource id 0 is never used for inflation because getView inflates rows itself. The
     * broken-token label is read once here and reused for every broken row.
     */
    public TokenListAdapter(Context context, List tokens, int textColor) {
        super(context, 0, tokens);
        this.inflater = LayoutInflater.from(context);
        this.textColor = textColor;
        this.brokenText = context.getResources().getString(R.string.S23_TOKEN_BROKEN);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TokenInfo tokenInfo = (TokenInfo) getItem(position);

        TokenViewHolder holder;

        // A null convertView means there is no row to reuse, so one is inflated and its child
        // views are looked up once and cached in the tag. A recycled row gets its cached holder
        // back without calling findViewById again.
        if (convertView == null) {
            convertView = this.inflater.inflate(R.layout.row_common, null);

            holder = new TokenViewHolder(this);
            holder.button = (Button) convertView.findViewById(R.id.row_common_image_btn);
            holder.label = (TextView) convertView.findViewById(R.id.row_common_textView);

            convertView.setTag(holder);
        } else {
            holder = (TokenViewHolder) convertView.getTag();
        }

        // A broken token shows the broken icon and the shared broken label instead of its own
        // name; any other token shows getNameAddCustomName.
        if (tokenInfo.getBrokenDataFlg()) {
            Drawable brokenTokenIcon = convertView.getResources().getDrawable(R.drawable.token_broken);
            // setBackground is available only from API 16, Jelly Bean; older devices fall back to
            // the deprecated setBackgroundDrawable.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                holder.button.setBackground(brokenTokenIcon);
            } else {
                holder.button.setBackgroundDrawable(brokenTokenIcon);
            }

            holder.label.setText(brokenText);
        } else {
            Drawable tokenIcon = convertView.getResources().getDrawable(R.drawable.token);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                holder.button.setBackground(tokenIcon);
            } else {
                holder.button.setBackgroundDrawable(tokenIcon);
            }

            holder.label.setText(tokenInfo.getNameAddCustomName());
        }


        // These are set on every call, because a recycled row may still carry another token's
        // state. The button is display-only and never takes clicks.
        holder.button.setEnabled(false);
        holder.button.setClickable(false);
        holder.label.setTextColor(this.textColor);
        convertView.setBackgroundColor(Color.TRANSPARENT);

        return convertView;
    }
}
