/*
 * Shows the same configurable error message as ErrorActivity, but inside a tab-hosting activity.
 * It reads its settings from fragment arguments in onCreateView rather than from intent extras.
 * Every navigation starts the target activity from tabActivity and then finishes tabActivity. The
 * double-tap guard is the host's backKeyHandled flag, so the fragment and its host share it.
 * Unexpected failures open the standalone ErrorActivity with a generic message and a per-site
 * errorCode.
 */
package jp.co.renriza.onetimepassworda.common;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import app.errors.OtpUtils;
import jp.co.renriza.onetimepassworda.AppLockActivity;
import jp.co.renriza.onetimepassworda.DeleteTokenConfType;
import jp.co.renriza.onetimepassworda.R;
import jp.co.renriza.onetimepassworda.SelectTokenActivity;
import jp.co.renriza.onetimepassworda.bean.TokenInfo;
import jp.co.renriza.onetimepassworda.utils.AppSessionUtils;
import jp.co.renriza.onetimepassworda.view.ButtonForImage;

/**
 * エラーメッセージを表示するFragment. 
 */
public class ErrorFragment extends MessageFragment {
	
	/** エラーメッセージのリソースID */
	private int errorMessageId;
	
	/** エラーメッセージ置換項目リスト */
	private ArrayList messageArgs;
	
	/** 次へボタンの表示フラグ */
	private boolean nextButtonFlag;
	
	/** 更新確認ボタンの表示フラグ */
	private boolean updateButtonFlag;
	
	/** アプリ終了ボタンの表示フラグ */
	private boolean exitButtonFlag;
	
	/** セッションクリアフラグ */
	private boolean memoryClearFlag;
	
	/** エラー時の処理コード */
	private String errorCode;
	
	/**
	 * 予期せぬエラーが発生した際の表示用画面
	 */
	private void showUnexpectedError() {
		
		// Launches a standalone ErrorActivity rather than another fragment, then finishes the tab
		// host so the generic error screen replaces it. errorCode must be set before the call.
		Intent nextActivity = new Intent(tabActivity, ErrorActivity.class);
        nextActivity.putExtra("errorMessage", R.string.SEH_ET6_A999);
        ErrorMessageList messageArgument = new ErrorMessageList();
        ArrayList messageArgs = new ArrayList();
        messageArgs.add(getErrorDetailCode("A999", "23", errorCode));
        messageArgument.items = messageArgs;
        nextActivity.putExtra("messageArgument", messageArgument);
        nextActivity.putExtra("nextButtonFlg", false);
        nextActivity.putExtra("updateButtonFlg", false);
        nextActivity.putExtra("exitButtonFlg", true);
		nextActivity.putExtra("memoryClearFlg", true);

		startActivity(nextActivity);
        tabActivity.finish();
		
	}

	@Override
	protected String getTitleLeftBtnName() {
		return null;
	}

	@Override
	protected void onClickForTitileLeftBtn(View view) {
		return;
	}

	@Override
	protected String getTitleName() {
		return getString(R.string.SEH_TITLE);
	}

	@Override
	protected String getTitleRightBtnName() {
		return getString(R.string.HELP_BUTTON);
	}

	@Override
	protected void onClickForTitileRightBtn(View view) {
        
		// The guard flag belongs to the host activity. Tabs are also disabled before the browser
		// is opened.
		if (tabActivity.backKeyHandled) {
            // 画面起動中ならリターン
            return;
        }
		tabActivity.backKeyHandled = true;
		tabActivity.setTabEnabled(false);
        
        try {
        	
        	// ブラウザにてマニュアル画面を表示する。
        	openBrowser(getString(R.string.MANUAL_URL_SEH));
			
        } catch (OtpException e) {
        	
            ArrayList messageArgs = new ArrayList();
            // Detail code A999/99/25 separates this help-page failure from the activity's code 24.
            messageArgs.add(getErrorDetailCode("A999", "99", "25"));
            showErrorActivity(R.string.SEH_ET6_A999, messageArgs, false, false, true, true);
        }
	}

	@Override
	protected String getMessage() {
		
		if (errorMessageId == 0) {
			
			return "";
		}
		
		String message = getString(errorMessageId);
		if (messageArgs != null) {
	
			// Formatting works as in ErrorActivity: Integer arguments are resolved to their string
			// resources before MessageFormat fills the placeholders.
			Object[] args = messageArgs.toArray();
			for (int i = 0; i < args.length; i++) {
				
				Object arg = args[i];

				if (arg.getClass() == Integer.class) {
					
					args[i] = getString(Integer.valueOf(arg.toString()));
				}
			}
			
			try {
				
				message = MessageFormat.format(message, args);
				
			} catch (IllegalArgumentException e) {
				
				// メッセージの編集中に異常が発生した場合、エラーを表示する,
				errorCode = "02";
				showUnexpectedError();
				return "";
			}
		  
		}
		
		return message;
	}

	@Override
	protected String getServiceName() {
		return null;
	}

	@Override
	protected String getMainBtnName() {
		
		if (nextButtonFlag) {
			
			return getString(R.string.NEXT_BUTTON);
			
		} else if (updateButtonFlag) {
			
			return getString(R.string.UPDATE_CONF_BUTTON);
		}
		
		return null;
	}

	@Override
	protected void onClickForMainBtn(View view) {
		
		if (tabActivity.backKeyHandled) {
			// 画面起動中ならリターン
			return;
		}
		tabActivity.backKeyHandled = true;

		// The next button navigates only for the A916, FORMS24_MSG1 and FORMS00_MSG4 messages. Any
		// other message ID leaves the screen in place with the guard flag set.
		if (nextButtonFlag) {
			
			Intent nextMainActivity;
			
			// The list is loaded before the registered count is checked, so a load failure gives
			// code 03 even when several tokens are registered. Throwing OtpException sends a null
			// list to the same handler.
			if (R.string.SEH_ET5_A916 == errorMessageId) {		
				
				List tokenList;
				try {
					
					// トークン詳細情報一覧を取得する
					tokenList= AppSessionUtils.loadTokenDetailList();
					
					// トークン詳細情報一覧が正常に取得できない場合
					if (tokenList == null) {
						throw new OtpException();
					}
				} catch (OtpException e) {
					
					// 取得に失敗した場合はエラーを出力する
					errorCode = "03";
					showUnexpectedError();
					return;
				}

				// 利用トークンが 1つの場合
				if (tabActivity.getAppObj().getRegisteredTokenCount() == 1) {
					
					// トークン詳細情報が 1つ以外の場合
					if (tokenList.size() != 1) {
						
						// エラーを出力する
						errorCode = "04";
						showUnexpectedError();
						return;
					}
					
					// 取得した対象トークン情報を、インスタンス変数へ保持する
					tabActivity.getAppObj().setSelectedTokenInfo((TokenInfo)tokenList.get(0));
					
					// 対象トークン情報の破棄
					((TokenInfo)tokenList.get(0)).destroy();
					
					// 一覧の破棄
					tokenList.clear();

					try {
						
						// 次の画面へ遷移
						AppSessionUtils.moveToNextScreen(tabActivity.getAppObj().getSelectedTokenInfo(), tabActivity, DeleteTokenConfType.DeleteTokenConfTypeFromStart);
						
					} catch (OtpException e) {
						
						// 次の画面への遷移に失敗した場合
						errorCode = "05";
						showUnexpectedError();
						return;
					}
					
				} else {
					
					// Any registered count other than one goes to token selection.
					nextMainActivity = new Intent(tabActivity, SelectTokenActivity.class);
					startActivity(nextMainActivity);
					tabActivity.finish();
				}
				
			} else if (R.string.FORMS24_MSG1 == errorMessageId) {
				
				nextMainActivity = new Intent(tabActivity, SelectTokenActivity.class);
				startActivity(nextMainActivity);
				tabActivity.finish();
				
			} else if (R.string.FORMS00_MSG4 == errorMessageId) {
				
				try {
					
					// If a lock code is stored and this session has not passed lock
					// authentication, the lock screen opens with returnErrorFlg set; otherwise
					// token selection opens.
					if (!OtpUtils.isEmpty(AppSessionUtils.getAppliLockCode()) && !tabActivity.getAppObj().isAppliLockAuth()) {
						
						nextMainActivity = new Intent(tabActivity, AppLockActivity.class);
						nextMainActivity.putExtra("returnErrorFlg", true);
						startActivity(nextMainActivity);
						tabActivity.finish();
					
					} else {
					
						nextMainActivity = new Intent(tabActivity, SelectTokenActivity.class);
						startActivity(nextMainActivity);
						tabActivity.finish();
					}
					
				} catch (OtpException e) {
					
					// アプリロック状態の確認に失敗した場合
					errorCode = "06";
					showUnexpectedError();
					return;
				}
				
			}
			
		} else if (updateButtonFlag) {
			
			try {
				
				// ブラウザにてストア画面を表示する。
				openBrowser(getString(R.string.STORE_URL));
				
			} catch (OtpException e) {
				
				errorCode = "10";
				showUnexpectedError();
			}
		}
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// エラーメッセージ用レイアウトを表示する
		rootView = inflater.inflate(R.layout.activity_message, container, false);
		
		// 引数情報の取得
        Bundle intent = getArguments();
        // Despite its name, intent holds the fragment's argument Bundle. The defaults match
        // ErrorActivity, where 0 means no message.
        errorMessageId = intent.getInt("errorMessage", 0);
        ErrorMessageList messageArgument = (ErrorMessageList)intent.getSerializable("messageArgument");
        messageArgs = messageArgument == null ? new ArrayList() : messageArgument.items;
        nextButtonFlag = intent.getBoolean("nextButtonFlg", false);
        updateButtonFlag = intent.getBoolean("updateButtonFlg", false);
        exitButtonFlag = intent.getBoolean("exitButtonFlg", false);
		memoryClearFlag = intent.getBoolean("memoryClearFlg", false);
		
		// 次へボタンと終了ボタン、または次へボタンと更新確認ボタンの同時指定は想定外のため、エラーを表示する
		if (nextButtonFlag && exitButtonFlag) {
			
			// Returning null after launching the generic error leaves the fragment with no view,
			// and the session is not cleared.
			errorCode = "00";
			showUnexpectedError();
			return null;
			
		} else if (nextButtonFlag && updateButtonFlag) {
			
			errorCode = "01";
			showUnexpectedError();
			return null;
		}
		
		// メモリクリアフラグがtrueの場合セッション情報のクリアを行う。
		if (memoryClearFlag) {
			
			// Session data is cleared before the exit button and layout steps below run.
			AppSessionUtils.clearAllSessionData();
		}
		
		Button exitBtn = (ButtonForImage)rootView.findViewById(R.id.SMS_btn_exit);
	
		if (exitButtonFlag) {
			
			// 終了ボタンのタイトルを設定
			exitBtn.setText(getString(R.string.EXIT_BUTTON));
			// 0 is View.VISIBLE.
			exitBtn.setVisibility(0);
			exitBtn.setOnClickListener(new ErrorFragmentExitListener(this));
		}
		
		// フォントカラー設定
		LinearLayout msgLayout = (LinearLayout)rootView.findViewById(R.id.SMS_layout_msg);
		settingFontColor(msgLayout);
		
		// 端末サイズ変更に伴う表示調整
		updateLayout(rootView);
		
		// 表示部分の表示調整
		initLayout();
		
		return rootView;
	}

}
