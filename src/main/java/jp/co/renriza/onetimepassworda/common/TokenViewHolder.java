/*
 * Caches a row's button and label so TokenListAdapter can skip view lookups on recycled rows; the
 * constructor ignores its adapter argument.
 */
package jp.co.renriza.onetimepassworda.common;

import android.widget.Button;
import android.widget.TextView;

class TokenViewHolder {
    Button button;
    TextView label;

    TokenViewHolder(TokenListAdapter adapter) {}
}
