package jp.co.renriza.onetimepassworda;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import support.text.format.util.MessageUtils;
import jp.co.renriza.onetimepassworda.common.MessageActivity;
import jp.co.renriza.onetimepassworda.common.OtpException;
import jp.co.renriza.onetimepassworda.view.ButtonForImage;

/**
 * Completion screen shown after a token is added. Its main button moves on to
 * ChangeTokenNameActivity.
 */
public class AddTokenActivity$AddTokenCompActivity extends MessageActivity{

    @Override
    protected String getMainBtnName() {
        return getString(R.string.NEXT_BUTTON);
    }

    @Override
    protected String getMessage() {
        Resources r = getResources();
        return r.getString(R.string.FORMS04_MSG2);
    }

    @Override
    protected String getServiceName() {
        // Returning null leaves out the service name and the left title button on this screen.
        return null;
    }

    @Override
    protected String getTitleLeftBtnName() {
        return null;
    }

    @Override
    protected String getTitleName() {
        return getString(R.string.S27_NAME);
    }

    @Override
    protected String getTitleRightBtnName() {
        return getString(R.string.HELP_BUTTON);
    }

    @Override
    protected void onClickForMainBtn(View v) {
        // backKeyHandled blocks repeated taps from starting a second transition while the first is
        // still in progress.
        if (this.backKeyHandled) {
            return;
        }

        this.backKeyHandled = true;

        //次の画面へ遷移する
        Intent intent = new Intent(this, ChangeTokenNameActivity.class);
        nextActivityLandscape(intent);
    }

    @Override
    protected void onClickForTitileLeftBtn(View v) {
    }

    @Override
    protected void onClickForTitileRightBtn(View v) {
        if (this.backKeyHandled) {
            return;
        }

        this.backKeyHandled = true;

        // If opening the browser fails, the screen moves to the A999/99/01 error screen instead of
        // staying here.
        String url = getString(R.string.MANUAL_URL_S27);
        //マニュアルをブラウザで開く
        try {
            openBrowser(url);
        } catch (OtpException oe) {
            ArrayList<Object> msg = MessageUtils.newList();
            msg.add(this.getErrorDetailCode("A999", "99", "01"));
            this.showErrorActivity(R.string.SEH_ET6_A999, msg, false, false, true, true);
            return;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message);

        //レイアウトを設定
        this.initLayout();

        Resources r = this.getResources();
        LinearLayout titileLineLayout = (LinearLayout) this.findViewById(R.id.base_layout_title);
        // Colors the title bar with the app's standard title colors, set after initLayout has
        // built the views.
        titileLineLayout.setBackgroundColor(r.getColor(R.color.title_bg_color));

        TextView titleTx = (TextView) this.findViewById(R.id.base_tv_title);
        titleTx.setTextColor(r.getColor(R.color.title_text_color));

        ButtonForImage titleBtn = (ButtonForImage) this.findViewById(R.id.base_btn_title_right);
        titleBtn.setTextColor(this.getResources().getColor(R.color.title_text_color));

    }

}
