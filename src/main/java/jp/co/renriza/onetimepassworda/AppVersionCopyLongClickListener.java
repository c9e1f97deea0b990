/*
 * Handles a long press on the inquiry contact on the version information screen. It first shows a
 * short copy-complete toast, then places the inquiry mail address from the fragment's token
 * information on the system clipboard as plain text with an empty label.
 */
package jp.co.renriza.onetimepassworda;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.widget.Toast;

/**
 * バージョン情報画面 お問い合わせ先操作時制御
 */
class AppVersionCopyLongClickListener implements View.OnLongClickListener {

    final AppVersionInfoFragment fragment;

    AppVersionCopyLongClickListener(AppVersionInfoFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onLongClick(View view) {
        //コピーが完了したことを明示させるためのコピー完了メッセージ表示
        Toast.makeText(fragment.tabActivity, fragment.getString(R.string.FORMS22_COPY_MSG),
                Toast.LENGTH_SHORT).show();

        // クリップボードにメールアドレスを格納する
        int sdkVersion = android.os.Build.VERSION.SDK_INT;
        ClipboardManager clipboard = (ClipboardManager) fragment.tabActivity
                .getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("",
                fragment.tokenInfo.getInquiryInfo().getMailAddress());
        clipboard.setPrimaryClip(clip);

        // Returning true marks the long press as consumed, so no ordinary click follows it.
        return true;
    }
}
