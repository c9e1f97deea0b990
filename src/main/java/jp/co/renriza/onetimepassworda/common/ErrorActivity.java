/*
 * Shows an error screen whose message, message arguments and buttons all come from the launching
 * Intent's extras. The base class builds the layout once inside super.onCreate, while the fields
 * still hold their defaults. onCreate then reads the extras, rejects the next/exit and next/update
 * flag pairs, optionally clears session data and sets up the exit button. It then calls initLayout
 * again, so getMessage and getMainBtnName see the real values. Internal failures set errorCode and
 * call showUnexpectedError, which opens this same screen with a generic message.
 */
package jp.co.renriza.onetimepassworda.common;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import app.errors.OtpUtils;
import jp.co.renriza.onetimepassworda.AppLockActivity;
import jp.co.renriza.onetimepassworda.DeleteTokenConfType;
import jp.co.renriza.onetimepassworda.InitActivity;
import jp.co.renriza.onetimepassworda.R;
import jp.co.renriza.onetimepassworda.SelectTokenActivity;
import jp.co.renriza.onetimepassworda.bean.TokenInfo;
import jp.co.renriza.onetimepassworda.utils.AppSessionUtils;
import jp.co.renriza.onetimepassworda.view.ButtonForImage;

/**
 * エラーメッセージを表示する画面. 
 */
public class ErrorActivity extends MessageActivity {
	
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
		
		// Opens a new ErrorActivity that shows only the generic A999 message, with one detail
		// argument ending in the current errorCode, an exit button and session clearing. Callers
		// must set errorCode first. Because nextButtonFlg is false, the new screen passes its own
		// flag check in onCreate and does not start a further unexpected-error screen from there.
		Intent nextActivity = new Intent(this, ErrorActivity.class);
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
		nextActivityLandscape(nextActivity);
		
	}

	@Override
	protected String getTitleLeftBtnName() {
		// Null keeps the header's left button hidden, because initLayout shows it only for a
		// non-empty name.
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
        
		// Blocks a second tap while a launched screen is still opening. The flag is set before the
		// browser call, so a repeated tap during that call returns here.
		if (backKeyHandled) {
            // 画面起動中ならリターン
            return;
        }
        backKeyHandled = true;
        
        try {
        	
        	// ブラウザにてマニュアル画面を表示する。
        	openBrowser(getString(R.string.MANUAL_URL_SEH));
			
        } catch (OtpException e) {
        	
            ArrayList messageArgs = new ArrayList();
            // Detail code A999/99/24 marks a failed help-page launch from this screen;
            // ErrorFragment uses 25 for the same case.
            messageArgs.add(getErrorDetailCode("A999", "99", "24"));
            showErrorActivity(R.string.SEH_ET6_A999, messageArgs, false, false, true, true);
        }
	}

	@Override
	protected String getMessage() {
		
		// Zero is the default when the errorMessage extra is absent. It is also the value during
		// the base class's first initLayout call, before onCreate has read the extras.
		if (errorMessageId == 0) {
			
			return "";
		}
		
		String message = getString(errorMessageId);
		if (messageArgs != null) {
	
			// Integer arguments are treated as string resource IDs and replaced by their text;
			// other values go to MessageFormat unchanged. For example, the pattern "{0}: {1}" with
			// arguments [an Integer ID whose text is "Code", "X1"] yields "Code: X1".
			Object[] args = messageArgs.toArray();
			for (int i = 0; i < args.length; i++) {
				
				Object arg = args[i];

				if (arg.getClass() == Integer.class) {
					
					args[i] = getString(Integer.valueOf(arg.toString()));
				}
			}
			
			try {
				
				// MessageFormat throws IllegalArgumentException for a malformed pattern or an
				// argument that does not suit its format element. In that case the generic error
				// screen opens and this screen shows an empty message.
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
		
		// Next takes priority over update, although onCreate already rejects both being set. If
		// neither is set, null hides the main button.
		if (nextButtonFlag) {
			
			return getString(R.string.NEXT_BUTTON);
			
		} else if (updateButtonFlag) {
			
			return getString(R.string.UPDATE_CONF_BUTTON);
		}
		
		return null;
	}

	@Override
	protected void onClickForMainBtn(View view) {
		
		if (backKeyHandled) {
			// 画面起動中ならリターン
			return;
		}
		backKeyHandled = true;

		if (nextButtonFlag) {
			
			// For A916, exactly one registered token leads straight to that token's next screen;
			// any other count sends the user to token selection.
			if (R.string.SEH_ET5_A916 == errorMessageId) {		
				
				Intent nextActivity;
				
				// 利用トークンが 1つの場合
				if (getAppObj().getRegisteredTokenCount() == 1) {
					
					List tokenList;
					
					try {
						
						// トークン詳細情報一覧を取得する
						tokenList = AppSessionUtils.loadTokenDetailList();
						
					} catch (OtpException e) {
						
						// 取得に失敗した場合はエラーを出力する
						errorCode = "03";
						showUnexpectedError();
						return;
					}
					
					// トークン詳細情報一覧が取得できない、または 1つ以外の場合
					if (tokenList == null || tokenList.size() != 1) {
						
						// エラーを出力する
						errorCode = "04";
						showUnexpectedError();
						return;
					}
					
					// 取得した対象トークン情報を、インスタンス変数へ保持する
					getAppObj().setSelectedTokenInfo((TokenInfo)tokenList.get(0));
					
					// 対象トークン情報の破棄
					((TokenInfo)tokenList.get(0)).destroy();
					
					// 一覧の破棄
					tokenList.clear();

					try {
						
						// 次の画面へ遷移
						AppSessionUtils.moveToNextScreen(getAppObj().getSelectedTokenInfo(), this, DeleteTokenConfType.DeleteTokenConfTypeFromStart);
						
					} catch (OtpException e) {
						
						// 次の画面への遷移に失敗した場合
						errorCode = "05";
						showUnexpectedError();
						return;
					}
					
				} else {
					
					nextActivity = new Intent(this, SelectTokenActivity.class);
					nextActivityPotrait(nextActivity);
				}
				
			} else if (R.string.FORMS24_MSG1 == errorMessageId) {
				
				Intent nextActivity = new Intent(this, SelectTokenActivity.class);
				nextActivityPotrait(nextActivity);
				
			} else if (R.string.FORMS00_MSG4 == errorMessageId) {
				
				Intent nextActivity;
				
				try {
					
					// If an app-lock code is stored and this session has not passed lock
					// authentication, the lock screen opens first with returnErrorFlg set.
					// Otherwise the user goes to token selection.
					if (!OtpUtils.isEmpty(AppSessionUtils.getAppliLockCode()) && !getAppObj().isAppliLockAuth()) {
						
						nextActivity = new Intent(this, AppLockActivity.class);
						nextActivity.putExtra("returnErrorFlg", true);
						nextActivityPotrait(nextActivity);
						return;
					}
					
					nextActivity = new Intent(this, SelectTokenActivity.class);
					nextActivityPotrait(nextActivity);
					
				} catch (OtpException e) {
					
					// アプリロック状態の確認に失敗した場合
					errorCode = "06";
					showUnexpectedError();
					return;
				}
				
			} else {
				
				Intent nextActivity;
				
	            // 登録済サービストークン件数：0に時、初回利用設定画面へ遷移する。
				if (getAppObj().getRegisteredTokenCount() == 0) {
					 
		            nextActivity = new Intent(this, InitActivity.class);
		            showActivityNoAnime(nextActivity);
					
	            // 登録済サービストークン件数：1に時、次の画面へ遷移する。
				} else if (getAppObj().getRegisteredTokenCount() == 1) {

					List tokenList;
					try {
						
						// トークン詳細情報一覧を取得する
						tokenList = AppSessionUtils.loadTokenDetailList();
						
					} catch (OtpException e) {
						
						// 取得に失敗した場合はエラーを出力する
						errorCode = "07";
						showUnexpectedError();
						return;
					}
					
					// トークン詳細情報一覧が取得できない、または 1つ以外の場合
					if (tokenList == null || tokenList.size() != 1) {
						
						// エラーを出力する
						errorCode = "08";
						showUnexpectedError();
						return;
					}
					
					// 取得した対象トークン情報を、インスタンス変数へ保持する
					getAppObj().setSelectedTokenInfo((TokenInfo)tokenList.get(0));
					
					// 一覧の破棄
					tokenList.clear();

					try {
						
						// 次の画面へ遷移
						AppSessionUtils.moveToNextScreen(getAppObj().getSelectedTokenInfo(), this, DeleteTokenConfType.DeleteTokenConfTypeFromStart);
						
					} catch (OtpException e) {
						
						// 次の画面への遷移に失敗した場合
		            	errorCode = "09";
						showUnexpectedError();
						return;
					}
					
	            // 上記以外の場合
				}  else {
		            nextActivity = new Intent(this, SelectTokenActivity.class);
		            showActivityNoAnime(nextActivity);
				}

			}
			
		} else if (updateButtonFlag) {
			
			// Update confirmation opens the store page; if that fails, the generic error is shown
			// with code 10.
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
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// インテント情報の取得
		Intent intent = getIntent();
		// Missing extras fall back to 0, an empty list and false flags. An intent with no extras
		// therefore shows an empty message and neither a main button nor an exit button.
		errorMessageId = intent.getIntExtra("errorMessage", 0);
		ErrorMessageList messageArgument = (ErrorMessageList)intent.getSerializableExtra("messageArgument");
		// items can still be null inside a non-null ErrorMessageList, which is why getMessage
		// checks messageArgs for null.
		messageArgs = messageArgument == null ? new ArrayList() : messageArgument.items;
		nextButtonFlag = intent.getBooleanExtra("nextButtonFlg", false);
		updateButtonFlag = intent.getBooleanExtra("updateButtonFlg", false);
		exitButtonFlag = intent.getBooleanExtra("exitButtonFlg", false);
		memoryClearFlag = intent.getBooleanExtra("memoryClearFlg", false);
		
		// 次へボタンと終了ボタン、または次へボタンと更新確認ボタンの同時指定は想定外のため、エラーを表示する
		if (nextButtonFlag && exitButtonFlag) {
			
			// This check runs before the session is cleared or the layout is touched. A rejected
			// combination (code 00 or 01) therefore only launches the generic error screen.
			errorCode = "00";
			showUnexpectedError();
			return;
			
		} else if (nextButtonFlag && updateButtonFlag) {
			
			errorCode = "01";
			showUnexpectedError();
			return;
		}
		
		// メモリクリアフラグがtrueの場合セッション情報のクリアを行う。
		if (memoryClearFlag) {
			
			AppSessionUtils.clearAllSessionData();
		}
		
		Button exitBtn = (ButtonForImage)findViewById(R.id.SMS_btn_exit);
		
		if (exitButtonFlag) {
			
			// 終了ボタンのタイトルを設定
			exitBtn.setText(getString(R.string.EXIT_BUTTON));
			// 0 is View.VISIBLE. When the flag is false, the exit button keeps whatever state the
			// layout gives it.
			exitBtn.setVisibility(0);
			exitBtn.setOnClickListener(new ErrorActivityExitListener(this));
		}
		
		// フォントカラー設定
		settingFontColor((LinearLayout)findViewById(R.id.SMS_layout_msg));
		
		// 端末サイズ変更に伴う表示調整
		updateLayout();
		
		// 表示部分の表示調整
		initLayout();
	}

}
