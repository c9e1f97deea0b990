/*
 * Base for simple message screens. onCreate installs the shared activity_message layout, then
 * builds the header, message text, optional service name and main button from the subclass's
 * abstract getters, and finally applies size and font adjustments. Subclasses supply the texts and
 * handle the clicks. initLayout can be run again later, as ErrorActivity does once its own fields
 * are set, because it resets the visibility of the service name and the main button on each call.
 */
package jp.co.renriza.onetimepassworda.common;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.errors.OtpUtils;
import jp.co.renriza.onetimepassworda.R;
import jp.co.renriza.onetimepassworda.view.ButtonForImage;

/**
 * メッセージを表示する画面.
 */
public abstract class MessageActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
			
		// The layout must be set before initLayout, which finds its views by ID in it.
		setContentView(R.layout.activity_message);
		
		// 選択トークン情報を取得
		getAppObj().getSelectedTokenInfo();
		
		// 表示部分の表示調整
		initLayout();
		
		// 端末サイズ変更に伴う表示調整
		updateLayout();
		
		// フォントカラー設定
		LinearLayout messageLayout = (LinearLayout)findViewById(R.id.SMS_layout_msg);
		settingFontColor(messageLayout);
	}

	/**
	 * 表示部分の初期設定を行う。
	 */
	protected void initLayout() {
		
		//ヘッダー部分を設定する。
		setTitleName(getTitleName());
		// The left button appears only for a non-empty name. A name equal to the BACK_BUTTON text
		// uses the dedicated back button; any other name is set on the generic left button. A
		// later call never hides it again.
		if (!OtpUtils.isEmpty(getTitleLeftBtnName())) {
			Button backBtn;
			if (getString(R.string.BACK_BUTTON).equals(getTitleLeftBtnName())) {
				backBtn = getTitileLeftBtnForBack();
			} else {
				backBtn = getTitileLeftBtn();
				backBtn.setText(getTitleLeftBtnName());
			}
			backBtn.setVisibility(0);
			backBtn.setOnClickListener(new MessageActivityLeftListener(this));
		}
		// The right-hand manual button is shown on every call; getTitleRightBtnName is not
		// consulted here.
		Button manualBtn = getTitileRightBtnForManual();
		manualBtn.setVisibility(0);
		manualBtn.setOnClickListener(new MessageActivityRightListener(this));
		
		TextView messageTv = (TextView)findViewById(R.id.SMS_tv_message);
		messageTv.setText(getMessage());
		// 8 is View.GONE and 0 is View.VISIBLE. When a service name is shown, messageTv is pointed
		// at it, so the bottom margin below goes to the lowest visible text.
		if (OtpUtils.isEmpty(getServiceName())) {
			findViewById(R.id.SMS_tv_service_name).setVisibility(8);
		} else {
		    TextView serviceNameTv = (TextView)findViewById(R.id.SMS_tv_service_name);
		    serviceNameTv.setVisibility(0);
		    serviceNameTv.setText(getServiceName());
		    messageTv = serviceNameTv;
		}
		// 表示中の最下部テキストのマージンを設定
		setLayoutMarginWidthLevel1(messageTv, true, false);
		
		Button mainBtn = (ButtonForImage)findViewById(R.id.SMS_btn_main);
		// A null or empty main button name hides the button, so its click listener cannot fire.
		if (OtpUtils.isEmpty(getMainBtnName())) {
			mainBtn.setVisibility(8);
		} else {
			mainBtn.setVisibility(0);
			mainBtn.setText(getMainBtnName());
			mainBtn.setOnClickListener(new MessageActivityMainListener(this));			
		}
		
		View btnLayout = findViewById(R.id.SMS_layout_btns);
		setLayoutMarginWidthLevel2(btnLayout, false, true);
	}
	
	/**
	 * ヘッダー左ボタン押下時の処理を行う。
	 * 
	 * @param view
	 */
	protected abstract void onClickForTitileLeftBtn(View view);
	
	/**
	 * ヘッダー右ボタン押下時の処理を行う。
	 * 
	 * @param view
	 */
	protected abstract void onClickForTitileRightBtn(View view);
	
	/**
	 * メインボタン押下時の処理を行う。
	 * 
	 * @param view
	 */
	protected abstract void onClickForMainBtn(View view);
    
	/**
	 * ヘッダーに表示する画面名を取得する。
	 * 
	 * @return String 画面名
	 */
	protected abstract String getTitleName();

	/**
	 * ヘッダー左側に表示するボタン名を取得する。
	 * 
	 * @return String ボタン名
	 */	
	protected abstract String getTitleLeftBtnName();
	
	/**
	 * ヘッダー右側に表示するボタン名を取得する。
	 * 
	 * @return String ボタン名
	 */
	protected abstract String getTitleRightBtnName();

	/**
	 * メッセージを表示領域に表示するメッセージを取得する。
	 * 
	 * @return String メッセージ
	 */	
	protected abstract String getMessage();
	
	/**
	 * メッセージ部分に表示するサービス名を取得する。
	 * 
	 * @return String サービス名
	 */
	protected abstract String getServiceName();
	
	/**
	 * メインボタンに表示する文字列を取得する。
	 * 
	 * @return String ボタン名
	 */
	protected abstract String getMainBtnName();
	
}
