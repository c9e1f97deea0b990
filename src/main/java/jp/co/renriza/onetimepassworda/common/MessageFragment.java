/*
 * Builds the shared message screen that subclasses customize. onCreateView inflates the message
 * layout, stores the app's selected token in tokenInfo, then runs initLayout, which asks the
 * subclass's abstract getters for the title, button names, message and service name and fills the
 * views from them. Clicks on the left, right and main buttons go to listener objects built with
 * this fragment. Because the getters are called during onCreateView, tokenInfo is already set when
 * they run.
 */
package jp.co.renriza.onetimepassworda.common;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.errors.OtpUtils;
import jp.co.renriza.onetimepassworda.R;
import jp.co.renriza.onetimepassworda.bean.TokenInfo;
import jp.co.renriza.onetimepassworda.view.ButtonForImage;

/**
 * 処理成功・失敗などの案内文言を表示する画面の親画面Fragmentクラス。<br>
 * この抽象クラスを継承して各メッセージ画面をFragmentとして作成する
 */
public abstract class MessageFragment extends BaseFragment {
    /**
     * 選択中のトークン情報
     */
    public TokenInfo tokenInfo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // rootView must be assigned before initLayout, because initLayout and the title helpers
        // look up their views inside it.
        rootView = inflater.inflate(R.layout.activity_message, container, false);

        // This is set before initLayout so that subclass getters called from initLayout can read
        // the selected token.
        tokenInfo = tabActivity.getAppObj().getSelectedTokenInfo();
        initLayout();
        updateLayout(rootView);

        settingFontColor((LinearLayout) rootView.findViewById(R.id.SMS_layout_msg));

        return rootView;
    }

    /**
     * タイトルメッセージの表示内容を取得する。
     * @return タイトルメッセージ
     */
    protected abstract String getTitleName();

    /**
     * タイトルの左ボタン名を取得する。
     * @return タイトル左ボタンの名称
     */
    protected abstract String getTitleLeftBtnName();

    /**
     * タイトルの右ボタン名を取得する。
     * @return タイトル右ボタンの名称
     */
    protected abstract String getTitleRightBtnName();

    /**
     * メッセージの表示内容を取得する。
     * @return メッセージ内容
     */
    protected abstract String getMessage();

    /**
     * サービス名の表示内容を取得する。
     * @return サービス名
     */
    protected abstract String getServiceName();

    /**
     * メインボタンの表示内容を取得する。
     * @return メインボタン名
     */
    protected abstract String getMainBtnName();
    
    /**
     * 共通の初期処理を行う。<BR>
     * ・メッセージ内容は派生クラスから取得する
     */
    protected void initLayout() {
        Button btn;

        setTitleName(rootView, getTitleName());

        if (!OtpUtils.isEmpty(getTitleLeftBtnName())) {
            // A left-button name equal to the BACK_BUTTON string uses the dedicated back button
            // instead of a generic button with custom text. When the name is empty, as judged by
            // OtpUtils.isEmpty, the left button is left as it is.
            if (getString(R.string.BACK_BUTTON).equals(getTitleLeftBtnName())) {
                btn = getTitleLeftBtnForBack(rootView);
            } else {
                btn = getTitleLeftBtn(rootView);
                btn.setText(getTitleLeftBtnName());
            }
            btn.setVisibility(View.VISIBLE);
            btn.setOnClickListener(new MessageFragmentLeftListener(this));
        }

        // The right button is always shown and wired, and initLayout never reads
        // getTitleRightBtnName.
        btn = getTitileRightBtnForManual(rootView);
        btn.setVisibility(View.VISIBLE);
        btn.setOnClickListener(new MessageFragmentRightListener(this));

        TextView tv;
        
        //********************************************
        // メッセージを設定
        //********************************************
        tv = (TextView) rootView.findViewById(R.id.SMS_tv_message);
        tv.setText(getMessage());

        if (OtpUtils.isEmpty(getServiceName())) {
            rootView.findViewById(R.id.SMS_tv_service_name).setVisibility(View.GONE);
        } else {
            // 必要な場合のみサービス名を表示
            tv = (TextView)rootView.findViewById(R.id.SMS_tv_service_name);
            tv.setVisibility(View.VISIBLE);
            tv.setText(getServiceName());
        }
        // tv is whichever TextView was assigned last. That is the message view when the service
        // name is empty, and the service-name view otherwise, so only that view gets the margin.
        tabActivity.setLayoutMarginWidthLevel1(tv, true, false);

        //********************************************
        // メインボタンの初期化
        //********************************************
        Button main_bt = (ButtonForImage)rootView.findViewById(R.id.SMS_btn_main);
        if (OtpUtils.isEmpty(getMainBtnName())) {
            // INVISIBLE, rather than GONE, keeps the button's space in the layout.
            main_bt.setVisibility(View.INVISIBLE);
        } else {
            main_bt.setVisibility(View.VISIBLE);
            main_bt.setText(getMainBtnName());
            main_bt.setOnClickListener(new MessageFragmentMainListener(this));
        }

    }

    /**
     * タイトル左ボタン押下処理。<br>
     * 注：処理群は派生クラスに実装
     * @param view Viewオブジェクト
     */
    protected abstract void onClickForTitileLeftBtn(View view);
    /**
     * タイトル右ボタン押下処理。<br>
     * 注：処理群は派生クラスに実装
     * @param view Viewオブジェクト
     */
    protected abstract void onClickForTitileRightBtn(View view);
    /**
     * メインボタン押下時処理。<br>
     * 注：処理群は派生クラスに実装
     * @param view Viewオブジェクト
     */
    protected abstract void onClickForMainBtn(View view);

}
