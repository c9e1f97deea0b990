/*
 * Abstract base for the app's screens: it turns the hardware back key into an exit confirmation
 * dialog, shows error and exit dialogs, and records them as extras on the intent held by the
 * application object so checkRedisplayDialog can show them again when the screen returns. Every
 * navigation helper stores the target intent in that application object, starts it and finishes
 * the current activity. On a resume that follows a pause, onResume checks privacy policy
 * acceptance and the selected token's state and expiry, then opens the policy screen, an expiry
 * screen, or re-shows pending dialogs. onActivityResult picks up after the policy screen using
 * pendingAgreedId. The local broadcast "OTP_A_FINISH" is sent by the exit menu and by a policy
 * result of 999, and each instance listens for it through finishReceiver between onCreate and
 * onDestroy.
 */
package jp.co.renriza.onetimepassworda.common;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.WindowMetrics;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.lang.reflect.Field;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import app.errors.OtpUtils;
import jp.co.renriza.onetimepassworda.DeleteTokenConfActivity;
import jp.co.renriza.onetimepassworda.DeleteTokenConfType;
import jp.co.renriza.onetimepassworda.InputPinActivity;
import jp.co.renriza.onetimepassworda.MyApplication;
import jp.co.renriza.onetimepassworda.PrivacyPolicyActivity;
import jp.co.renriza.onetimepassworda.PrivacyPolicyFragment;
import jp.co.renriza.onetimepassworda.R;
import jp.co.renriza.onetimepassworda.StartActivity;
import jp.co.renriza.onetimepassworda.UpdateBeforeExpiredActivity;
import jp.co.renriza.onetimepassworda.bean.ExpirationState;
import jp.co.renriza.onetimepassworda.bean.TokenInfo;
import jp.co.renriza.onetimepassworda.result.TaskManager;
import jp.co.renriza.onetimepassworda.utils.AppSessionUtils;
import jp.co.renriza.onetimepassworda.view.ButtonForImage;
import jp.co.renriza.onetimepassworda.view.WrapTextView;

public abstract class BaseActivity extends FragmentActivity {
    
    /**
     * Set by btnBackHardkeyPressed so further back presses are ignored while the exit dialog is
     * up; cleared at the start of checkRedisplayDialog.
     */
    public boolean backKeyHandled = false;
    
    /**
     * Taken from the application object in onCreate, after any saved state has been restored into
     * it.
     */
    public TaskManager manager;
    
    /**
     * Most recent error dialog; showErrorDialog returns early while it is still showing.
     */
    protected AlertDialog errorDialog;
    
    /**
     * Destination code saved by showPrivacyPolicy and read in onActivityResult: 1 start screen, 5
     * token deletion confirmation, 6 expiry warning; -1 until a policy request is made.
     */
    protected int pendingAgreedId = -1;
    
    /**
     * Set in onPause and cleared in onResume, so the policy and expiry checks run only on a resume
     * that follows a pause, not on the first resume after creation.
     */
    public boolean paused = false;
    
    /**
     * When true, onActivityResult skips its policy-result handling entirely.
     */
    public boolean ignoreActivityResult = false;
    
    /**
     * Usable width in pixels, filled lazily by getScreenSize; 0 means not measured yet.
     */
    private double     screenWidth        = 0;
    
    /**
     * Window height minus the title bar height, filled together with screenWidth.
     */
    private double     contentHeight      = 0;

    /**
     * Kept so showAppExitConfirmDialog can tell whether its dialog is already on screen.
     */
    public Dialog      exitDialog         = null;

    /**
     * Registered in onCreate for "OTP_A_FINISH" and unregistered in onDestroy.
     */
    private BroadcastReceiver finishReceiver = new FinishBroadcastReceiver(this);
    
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean result = true;
        
        if(event.getAction() == KeyEvent.ACTION_DOWN){
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_BACK:
                    btnBackHardkeyPressed();
                    break;
                default:
                    result = super.dispatchKeyEvent(event);
                    break;
            }
        } else {
            result = super.dispatchKeyEvent(event);
        }
    
        return result;
    }
    
    /**
     * ボタンの背景ドローブルを作成する
     * @param bgClearAlpha アルファ値
     * @param strokePressColor 枠色
     */
    protected StateListDrawable createButtonDrawable(int bgClearAlpha, int strokePressColor) {

        StateListDrawable result = null;
         
        // Both gradient stops are the same white with the given alpha, so the fill is flat. The
        // shape gets 8px corners and a 2px stroke. Only the not-pressed state is registered, so
        // while pressed the list matches no state and draws nothing.
        int[] bgColor = {Color.argb(bgClearAlpha,255, 255, 255), Color.argb(bgClearAlpha,255, 255, 255)};
         
        GradientDrawable topGradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                                                             bgColor);
         
        topGradient.setCornerRadius(8.0f);
        topGradient.setStroke(2, strokePressColor);
         
        result = new StateListDrawable();         
            result.addState(new int[] {-android.R.attr.state_pressed}, topGradient);
        
        return result;
    }
    
    /**
	 * ボタン選択時の背景透過させるときのグラデーション色を作成する
	 * @param strokePressColor 枠線の色
	 * @return StateListDrawable ドローブル
	 */
	protected StateListDrawable createButtonDrawableBgClear(int strokePressColor){

		// Alpha 100 of 255 gives a partly see-through white fill behind the stroke.
		return createButtonDrawable(100,strokePressColor);
	}
	
	  
    /**
  	 * 背景のアルファ値が0のボタンドローブルを作成する
  	 * @param strokePressColor 枠線の色
  	 * @return StateListDrawable ドローブル
  	 */
    protected StateListDrawable createButtonDrawableBgNoClear(int strokePressColor){
    	
    	// Alpha 0 makes the fill fully transparent, so only the stroke shows.
    	return createButtonDrawable(0,strokePressColor);
    }


    
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		// The application state is restored before manager is read so the manager comes from the
		// restored state.
		if (savedInstanceState != null){
			getAppObj().restoreFromBundle(savedInstanceState);
		}
        manager = getAppObj().getManager();
        
        LocalBroadcastManager.getInstance(this).registerReceiver(finishReceiver, new IntentFilter("OTP_A_FINISH"));
    }
	
	@Override
	protected Dialog onCreateDialog(int id, Bundle args){
		return createDialog(id);
	}
    
    protected Dialog createDialog(int id){
    	// Only id 0 yields a dialog; any other id returns null. The positive button is labeled NO
    	// and the negative YES, so the "yes" choice reaches ExitDialogConfirmListener as
    	// BUTTON_NEGATIVE. Both listeners receive the application's current intent as it was when
    	// the dialog was built.
    	Dialog dialog;
    	switch (id){
    	case 0:
    		Intent intent = getAppObj().getIntent();
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.SEH_EXIT_DIALOG_SUB_TITLE));
            builder.setMessage(getString(R.string.FORMS30_MSG1));
            builder.setCancelable(false);
            builder.setPositiveButton(getString(R.string.NO_BUTTON), new ExitDialogCancelListener(this , intent));//いいえ
            builder.setNegativeButton(getString(R.string.YES_BUTTON), new ExitDialogConfirmListener(this , intent));//はい
            dialog = builder.create();	
    		break;
    	default:
    		dialog = null;
    	}
    	return dialog;
    }
    
    protected void showAppExitConfirmDialog(){
        //ダイアログが既に表示されている場合、処理無し
        if (exitDialog != null && exitDialog.isShowing()){
        	return;
        }

        exitDialog = createDialog(0);
        if (exitDialog != null){
        	exitDialog.show();
        }
        // The flag lets checkRedisplayDialog show the exit dialog again after the screen is paused
        // and resumed.
        Intent intent = getAppObj().getIntent();
        if (intent != null){
        	intent.putExtra("dispExitDialog", true);
        }
    }

    protected void showErrorDialog(int resId, ArrayList errItems)
    {
    	DialogInterface.OnClickListener listener;
        Intent intent = getAppObj().getIntent();

        //ダイアログが既に表示されている場合、処理無し
        if (errorDialog != null && errorDialog.isShowing()){
        	return;
        }

        String message = null;
        String okStr = getResources().getString(R.string.OK_BUTTON);
        try {
            message = getDialogMessage(resId, errItems);
        } catch (OtpException oe) {
        	//エラー番号取得
        	ArrayList aMessageList = new ArrayList();
        	// A formatting failure opens the error screen with detail code "A999-G9906" built by
        	// getErrorDetailCode.
        	String internalErrorNo = getErrorDetailCode("A999","99","06");
        	aMessageList.add(internalErrorNo);
        	showErrorActivity(R.string.SEH_ET6_A999, aMessageList, false, false, true, true);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        if ( resId == R.string.FORMS29_MSG1){
          okStr = getResources().getString(R.string.BACK_BUTTON);
        }
        listener = new ErrorDialogDismissListener(this, intent);
        builder.setPositiveButton(okStr, listener);
        builder.setCancelable(false);
        errorDialog = builder.create();
        // A window feature must be requested before the dialog's content is set up, which happens
        // on show, so this call has to come before show().
        errorDialog.requestWindowFeature(Window.FEATURE_NO_TITLE); 
        errorDialog.show();
        if (intent != null){

        	intent.putExtra("dispErrorDialog", true);
        	intent.putExtra("errorDialogMes", resId);
	        // The argument list is wrapped in ErrorMessageList so it can travel as one
	        // Serializable extra.
	        ErrorMessageList messageList = new ErrorMessageList();
	        messageList.items = errItems;
	        intent.putExtra("errorDialogMesArg", messageList);
        }
    }

    public void checkRedisplayDialog(){
    	// Clearing the back guard here lets the back key open the exit dialog again after a
    	// resume.
    	backKeyHandled = false;
        Intent intent = getAppObj().getIntent();
        if (intent == null){
        	return;
        }
        boolean errorFlg = intent.getBooleanExtra("dispErrorDialog", false);
        boolean exitFlg = intent.getBooleanExtra("dispExitDialog", false);
        // Both flags set at once is treated as an inconsistent state and sends the user to the
        // error screen with code "A999-G9905" instead of showing either dialog.
        if (errorFlg && exitFlg){
        	ArrayList aMessageList = new ArrayList();
        	String internalErrorNo = getErrorDetailCode("A999","99","05");
        	aMessageList.add(internalErrorNo);
        	showErrorActivity(R.string.SEH_ET6_A999, aMessageList, false, false, true, true);
        	return;
        }
        else if (errorFlg){
        	int msgId = intent.getIntExtra("errorDialogMes", 0);
            // A missing argument extra is replaced with an empty list so the message lookup still
            // receives a list.
            ErrorMessageList errItems = (ErrorMessageList) intent.getSerializableExtra("errorDialogMesArg");
        	showErrorDialog(msgId, errItems == null ? new ArrayList() : errItems.items);
        }
        else if (exitFlg){
        	showAppExitConfirmDialog();
        }
    }

	protected String getDialogMessage(int key, ArrayList param) throws OtpException {
        // When param is null the resource string is returned as is, without MessageFormat, so
        // quotes and braces stay literal. Otherwise each Integer argument is first replaced by the
        // string resource it names; for example, a pattern "{0} is invalid" with a list holding
        // the id of a string resource inserts that resource's text. An IllegalArgumentException
        // from MessageFormat comes back as OtpException.
        String res = getString(key);
        if (res == null) {
        	// キーが見つからない場合は空文字を返す
        	res = "";
        }
        else
        {
        	res = getString(key);
        	if (param != null){
        		Object[] obj = (Object[]) param.toArray();
        		// Integerの引数は文字列リソースIDとして文字列に置き換える
        		for(int i = 0; i < obj.length; i++){
        			// The exact-class check means only boxed Integer values are treated as
        			// resource ids; other argument types are formatted as they are.
        			if( obj[i].getClass() == Integer.class ){
        				obj[i] = getString(Integer.valueOf(obj[i].toString()));
        			}
        		}
        		
    			try {
    				res = MessageFormat.format( getString(key), obj);
    			} catch (IllegalArgumentException e) {
    				throw new OtpException(e);
    			}
        	}
        }
        return res;
    }
	
	protected EditText maskViewEditText(int id, StringBuilder oldValue){
		EditText tv = (EditText)findViewById(id);

		// OR-ing keeps the field's existing input class and adds the numeric password variation so
		// digits are masked.
		tv.setInputType(tv.getInputType() | InputType.TYPE_NUMBER_VARIATION_PASSWORD);

		return tv;

	}

		    
	  protected void setTitleName(String name) {
		  TextView titleView = (TextView) findViewById(R.id.base_tv_title);
		  titleView.setText(name);
	  }
		    
	public int getTitleBackgroundColor()
	{
		int textColor = 0;
		
		if ( getAppObj().getSelectedTokenInfo() == null ||
			null == getAppObj().getSelectedTokenInfo().getUiInfo().getTitleBgColor() )
		{
			textColor = getResources().getColor(R.color.title_bg_color);
		}
		else
		{
			textColor = Color.parseColor("#" + getAppObj().getSelectedTokenInfo().getUiInfo().getTitleBgColor());
		}
		
		return textColor;
	}
    
	public int getTitleFontColor()
	{
		int textColor = 0;
		
		if ( getAppObj().getSelectedTokenInfo() == null ||
			null == getAppObj().getSelectedTokenInfo().getUiInfo().getTitleFontColor() )
		{
			textColor = getResources().getColor(R.color.title_text_color);
		}
		else
		{
			textColor = Color.parseColor("#" + getAppObj().getSelectedTokenInfo().getUiInfo().getTitleFontColor());
		}
		
		
		return textColor;
	}
	
	public int getFontColor()
	{
		int textColor = 0;
		
		if ( getAppObj().getSelectedTokenInfo() == null ||
			null == getAppObj().getSelectedTokenInfo().getUiInfo().getFontColor() )
		{
			textColor = getResources().getColor(R.color.text_color);
		}
		else
		{
			textColor = Color.parseColor("#" + getAppObj().getSelectedTokenInfo().getUiInfo().getFontColor());
		}
		
		
		return textColor;
	}
	
	//画面レイアウト（パーツ）にフォントカラーを設定する
	protected void settingFontColor(ViewGroup viewGroup)
	{
		// Views are matched by exact class, so subclasses of the listed types are not recolored
		// unless listed themselves. Recursion only enters LinearLayout and RelativeLayout, plus a
		// ScrollView whose first child is a LinearLayout; other containers and their children keep
		// their colors.
		for (int i = 0; i < viewGroup.getChildCount(); i++) {
		   View child = viewGroup.getChildAt(i);
		   if ( child.getClass() == TextView.class )
		   {
			   TextView  tempTextView = (TextView) child;
			   tempTextView.setTextColor(getFontColor());
		   }
		   if ( child.getClass() == WrapTextView.class )
		   {
			   WrapTextView  tempTextView = (WrapTextView) child;
			   tempTextView.setTextColor(getFontColor());
		   }
		   if ( child.getClass() == ButtonForImage.class )
		   {
			   ButtonForImage tempImageButton = (ButtonForImage)child;
	    	   
			   //ボタン選択時の背景色の設定
			   tempImageButton.setBackground( 
					   createButtonDrawableBgNoClear(getFontColor()) );
	    	   
			   tempImageButton.setTextColor(getFontColor());
		   }
		   if ( child.getClass() == Button.class )
		   {
			   Button tempButton = (Button)child;
		       tempButton.setTextColor(getFontColor());
		   }
		   if ( child.getClass() == EditText.class )
		   {
			   EditText tempEditText = (EditText)child;
			   // Input fields always use edit_text_color, whatever the selected token specifies.
			   tempEditText.setTextColor(getResources().getColor(R.color.edit_text_color));//テキスト入力部の色文字色(R.color.edit_text_color)
		   }
		   
		   if ( child.getClass() == LinearLayout.class )
		   {
			   settingFontColor((LinearLayout)child);
		   }
		   
		   if ( child.getClass() == RelativeLayout.class )
		   {
			   settingFontColor((RelativeLayout)child);
		   }
		   
		   if ( child.getClass() == ScrollView.class )
		   {
			   // Only the ScrollView's first child is examined.
			   child = ((ScrollView)child).getChildAt(0); 
			   
			   if ( child.getClass() == LinearLayout.class )
			   {
				   settingFontColor((LinearLayout)child);
			   }
		   }
		}	 
	}
	
	protected void updateLayout()
	{
		// Requires a layout containing base_layout_title, base_tv_title and both title buttons;
		// findViewById returns null for any id that is absent.
		LinearLayout titleLayout = (LinearLayout) findViewById(R.id.base_layout_title);
		
		GradientDrawable topGradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
				new int[] {getTitleBackgroundColor(), getTitleBackgroundColor()});
		
		titleLayout.setBackground(topGradient);
		
		TextView titleView = (TextView) findViewById(R.id.base_tv_title);
		titleView.setTextColor(getTitleFontColor());
		
		ButtonForImage btnLeft = (ButtonForImage) findViewById(R.id.base_btn_title_left);
		btnLeft.setTextColor(getTitleFontColor());
		ButtonForImage btnRight = (ButtonForImage) findViewById(R.id.base_btn_title_right);
		btnRight.setTextColor(getTitleFontColor());
	}
	
	protected ButtonForImage getTitileLeftBtnForBack()
	{
	    // Turns the left title button into a back button with its label and an icon above the
	    // text; callers attach their own click listener to the returned button.
	    ButtonForImage btn = (ButtonForImage) findViewById(R.id.base_btn_title_left);
	    Drawable d = getResources().getDrawable(R.drawable.back);

	    btn.setText(getString(R.string.BACK_BUTTON));

	    btn.setCompoundDrawables(null, d, null, null);

	    return btn;
	}

	protected ButtonForImage getTitileLeftBtn()
	{
	    // Clears the left title button's text and icons.
	    ButtonForImage btn = (ButtonForImage) findViewById(R.id.base_btn_title_left);
	    btn.setText("");
	    btn.setCompoundDrawables(null, null, null, null);

	    return btn;
	}

	protected ButtonForImage getTitileRightBtnForManual()
	{
	    // Turns the right title button into a help button with its label and an icon above the
	    // text.
	    ButtonForImage btn = (ButtonForImage) findViewById(R.id.base_btn_title_right);
	    Drawable d = getResources().getDrawable(R.drawable.help);

	    btn.setText(getString(R.string.HELP_BUTTON));

	    btn.setCompoundDrawables(null, d, null, null);

	    return btn;
	}
	
	protected ButtonForImage getTitileRightBtn()
	{
	    // Clears the right title button's text and icons.
	    ButtonForImage btn = (ButtonForImage) findViewById(R.id.base_btn_title_right);
	    btn.setText("");
	    btn.setCompoundDrawables(null, null, null, null);

	    return btn;
	}

	public void openBrowser(String url) throws OtpException
	{
		// An empty URL raises OtpException before any intent is built. Otherwise the URL opens
		// with ACTION_VIEW; startActivity throws ActivityNotFoundException when nothing can handle
		// it.
		if( OtpUtils.isEmpty(url))
		{
			throw new OtpException();
		}
	    Uri uri = Uri.parse(url);
	    Intent it = new Intent(Intent.ACTION_VIEW, uri);
	    startActivity(it);	
	}
	
	public void setLayoutMarginWidthLevel1(View target, boolean existsTop, boolean existsBottom)
	{
		// Level 1 sets side margins to 5% of screen width, always adjusting the sides.
		int nParcent = 5;
		setLayoutMarginWidthLevel(target, existsTop, existsBottom, true, nParcent);
	}
	
	public void setLayoutMarginWidthLevel1(View target, boolean existsTop, boolean existsBottom, boolean sideFlg)
	{
		// Same as the three-argument version, but the caller decides whether the sides are
		// adjusted.
		int nParcent = 5;
		setLayoutMarginWidthLevel(target, existsTop, existsBottom, sideFlg, nParcent);
	}
	
	public void setLayoutMarginWidthLevel2(View target, boolean existsTop, boolean existsBottom)
	{
		// Level 2 sets side margins to 10% of screen width, always adjusting the sides.
		int nParcent = 10;
		setLayoutMarginWidthLevel(target, existsTop, existsBottom, true, nParcent);
	}
	
	public void setLayoutMarginWidthLevel2(View target, boolean existsTop, boolean existsBottom, boolean sideFlg)
	{
		// Same as the three-argument version, but the caller decides whether the sides are
		// adjusted.
		int nParcent = 10;
		setLayoutMarginWidthLevel(target, existsTop, existsBottom, sideFlg, nParcent);
	}
	
	public void setListLayoutMargin(View target)
	{
		if ( target == null )
		{
			return;
		}
		
		// Measuring here fills the screen size cache used by the margin methods.
		getScreenSize();
		
		ViewGroup.MarginLayoutParams lp =  (ViewGroup.MarginLayoutParams) target.getLayoutParams();
		
		target.setLayoutParams(lp);
	}
	
	// MarginLayout調整 
	// parcent: 10の時10%の幅になる
	// topFlg:true時topのマージン調整
	// bottomFlg:true時bottomのマージン調整
	// margin微調整に微調整したい時以外は触らない事
	private void setLayoutMarginWidthLevel(View target, boolean topFlg, boolean bottomFlg, boolean sideFlg, int nParcent)
	{
		if ( target == null )
		{
			return;
		}
		
		getScreenSize();
		
		// The view's layout params must be MarginLayoutParams or the cast fails. Top and bottom
		// are always 5% of contentHeight when requested; sides use nParcent of screenWidth. For
		// example, a width of 1080 with nParcent 5 gives 54 px per side, and a contentHeight of
		// 2000 gives a 100 px top margin. Margins not requested keep their current values.
		ViewGroup.MarginLayoutParams lp =  (ViewGroup.MarginLayoutParams) target.getLayoutParams();
		int topMargin = 0;
		int bottomMargin = 0;
		int rightMargin = 0;
		int leftMargin = 0;
		
		if ( topFlg )
		{
			topMargin = (int) (contentHeight * 0.05);
		}
		else
		{
			topMargin = lp.topMargin;
		}
		
		if ( bottomFlg )
		{
			bottomMargin = (int) (contentHeight * 0.05);
		}
		else
		{
			bottomMargin = lp.bottomMargin;
		}
		
		if ( sideFlg )
		{
			rightMargin = (int)(screenWidth * nParcent / 100);
			leftMargin = rightMargin;
		}
		else
		{
			leftMargin = lp.leftMargin;
			rightMargin = lp.rightMargin;
		}
		
		lp.setMargins(leftMargin, topMargin, rightMargin, bottomMargin);
		target.setLayoutParams(lp);
	}
	
	protected void getScreenSize()
    {
    	// Values are measured once and reused while both are positive.
    	if ( screenWidth <= 0 || contentHeight <= 0 )
    	{
    		int height;
    		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
    			WindowManager wm = getWindow().getWindowManager();
    			
    			WindowMetrics metrics = wm.getCurrentWindowMetrics();
    			WindowInsets insets = metrics.getWindowInsets();
    			Insets insetsOfSystemBars = insets.getInsetsIgnoringVisibility(
    			     WindowInsets.Type.systemBars());

    			// On API 30+ the window bounds lose the left and right system bar insets for
    			// width, but only the bottom inset for height, so the status bar area stays in the
    			// height. For example, bounds of 1080x2400 with a 126 px bottom bar give a height
    			// of 2274.
    			int width = metrics.getBounds().width()  
    	                - insetsOfSystemBars.left  
    	                - insetsOfSystemBars.right;  
    			height = metrics.getBounds().height() 
    					- insetsOfSystemBars.bottom;
    			screenWidth = width;
    		} else {
    			// Before API 30 the display size from getSize is used as is.
    			Display display = getWindowManager().getDefaultDisplay();
    			Point point = new Point();
    			display.getSize(point);
    			screenWidth = point.x;
    			height = point.y;
    		}
    		
    		Resources resources = getResources();
    		int titleHeight = resources.getDimensionPixelSize(R.dimen.title_height);
    		
    		// タイトル部分を除いた高さ
    		contentHeight = height - titleHeight;
    	}
    }
    
    protected boolean isForbiddenServiceId(char[] name){
    	// An empty SERVICE_FORBIDDEN resource gives false. Otherwise it is split with
    	// String.split, which reads the delimiter resource as a regular expression, and each entry
    	// is checked against name with AppSessionUtils.startsWith; the loop stops at the first
    	// true.
    	String listStr = getResources().getString(R.string.SERVICE_FORBIDDEN);
    	boolean result1 = false;
    	if (!OtpUtils.isEmpty(listStr)){
    		String delimiter = getResources().getString(R.string.SERVICE_FORBIDDEN_DELIMITER);
    		String[] array = listStr.split(delimiter);
    		for (String str: array){
    			result1 = AppSessionUtils.startsWith(name, str.toCharArray());
    			if (result1){
    				break;
    			}
    		}
    	}

		return result1;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// A single exit item with id 0, which onOptionsItemSelected checks.
		menu.add(0, 0, 0, getString(R.string.EXIT_BUTTON));
		menu.getItem(0).setIcon(android.R.drawable.ic_menu_close_clear_cancel);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		//終了メニュー
		if (item.getItemId() == 0) {
			// Clears the app lock authentication flag before telling every listening screen to
			// finish.
			getAppObj().setAppliLockAuth(false);
			LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("OTP_A_FINISH"));
		}
		return true;
	}
	
	@Override
    protected void onDestroy() {
        super.onDestroy();
        
		// On API 28 and above, finishAffinity also finishes the activities below this one in the
		// task, except when this is the privacy policy screen.
		if (android.os.Build.VERSION.SDK_INT > 27 && !(this instanceof PrivacyPolicyActivity)){
			finishAffinity();
		}
        
        LocalBroadcastManager.getInstance(this).unregisterReceiver(finishReceiver);
 
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	// Saves the application-level state so onCreate can restore it into the application object
    	// if the process is recreated.
    	getAppObj().saveToBundle(outState);
    }

	public void backActivityLandscape(Intent toIntent){

		// The target intent becomes the application's current intent, which the dialogs and
		// onResume read. Finishing this screen afterwards keeps one screen at a time; the
		// animation slides the new screen in from the left.
		getAppObj().setIntent(toIntent);
		startActivity(toIntent);
		overridePendingTransition(R.anim.in_left, R.anim.out_right);
		finish();
	}
	
	public void backActivityPotrait(Intent toIntent){
		// Same as backActivityLandscape, but the old screen slides down and the new one stays
		// still.
		getAppObj().setIntent(toIntent);
		startActivity(toIntent);
		overridePendingTransition(R.anim.in_no_move, R.anim.out_down);
		finish();
	}
	
	public void nextActivityLandscape(Intent toIntent){

		
		// Same pattern; the new screen slides in from the right and the old one out to the left.
		getAppObj().setIntent(toIntent);
		startActivity(toIntent);
		overridePendingTransition(R.anim.in_right, R.anim.out_left);
		finish();
	}
	
	public void nextActivityPotrait(Intent toIntent){
		
		// Same pattern; the new screen slides down from the top while the old one stays still.
		getAppObj().setIntent(toIntent);
		startActivity(toIntent);
		overridePendingTransition(R.anim.in_down, R.anim.out_no_move);
		finish();
	}
	
    public void showActivityNoAnime(Intent toIntent){
    	
		// Passing 0 and 0 to overridePendingTransition removes the transition animation.
		getAppObj().setIntent(toIntent);
		startActivity(toIntent);
		overridePendingTransition(0, 0);
		finish();
	}
    
    /**
     * エラーアクティビティ遷移
     * @param loggedId 遷移先にわたすID
     * @param errCode
     * @param nextButtonFlg
     * @param updateButtonFlg
     * @param exitButtonFlg
     * @param memoryClearFlg
     */
    public void showErrorActivity(int loggedId, ArrayList errCode, boolean nextButtonFlg, boolean updateButtonFlg, boolean exitButtonFlg, boolean memoryClearFlg){
        
        Intent errorIntent  = new Intent(BaseActivity.this, ErrorActivity.class);
        errorIntent.putExtra("errorMessage", loggedId);
        // A null errCode still sends an empty ErrorMessageList, so the extra is always present.
        if(errCode != null){
            ErrorMessageList messageList = new ErrorMessageList();
            messageList.items = errCode;
            errorIntent.putExtra("messageArgument", messageList);
    	}else{
    		errorIntent.putExtra("messageArgument", new ErrorMessageList());
    	}

        // 次へボタン表示フラグ
        errorIntent.putExtra("nextButtonFlg", nextButtonFlg);
        
        // アップデートボタン表示フラグ
        errorIntent.putExtra("updateButtonFlg", updateButtonFlg);
        
        // 終了ボタン表示フラグ
        errorIntent.putExtra("exitButtonFlg", exitButtonFlg);
        
        //受領拒否時インスタンスメモリクリアフラグ
        errorIntent.putExtra("memoryClearFlg", memoryClearFlg);
        
        // The error screen replaces this one without animation.
        showActivityNoAnime(errorIntent);    
    }
    
    /**
     * プライバシーポリシー画面遷移
     * @param afterAgreedId 遷移元画面の定数
     */
    protected void showPrivacyPolicy(int afterAgreedId){
        Intent toIntent = getAppObj().getIntent();
        //前画面情報の引継ぎ
        if (toIntent == null || !toIntent.getComponent().getClassName().contains(PrivacyPolicyActivity.class.getName())){
        	//通常
        	toIntent = new Intent(getApplicationContext(), PrivacyPolicyActivity.class);
        }
        //同意後の遷移先画面
        toIntent.putExtra("afterAgreedId", afterAgreedId);
        getAppObj().setIntent(toIntent);

        pendingAgreedId = afterAgreedId;
        startActivityForResult(toIntent, 11);
    	
    }
    
    protected void showDeleteTokenConfOnResume(){
    	// トークン削除確認画面へ
        Intent deleteTokenIntent = new Intent(BaseActivity.this, DeleteTokenConfActivity.class);
        // The type extra tells the deletion screen it was opened from the resume check.
        deleteTokenIntent.putExtra("type", DeleteTokenConfType.DeleteTokenConfTypeFromResume);
        showActivityNoAnime(deleteTokenIntent);
    }
    
    protected void showUpdateExpiredConfOnResume(){
        Intent confirmIntent = getAppObj().getIntent();
        Intent updateIntent;

        // PINモード=Pinの場合、PIN入力画面へ遷移
        if (!"0".equals(getAppObj().getSelectedTokenInfo().getPinMode()) && getAppObj().getPin() == null){
            getAppObj().setInputPinNextClassName(UpdateBeforeExpiredActivity.class.getName());
            updateIntent  = new Intent(this, InputPinActivity.class);
            if (confirmIntent.getExtras() != null ){
                updateIntent.putExtras(confirmIntent.getExtras());
            }
        } else {
            updateIntent = new Intent(this, UpdateBeforeExpiredActivity.class);
            if (confirmIntent.getExtras() != null ){
                updateIntent.putExtras(confirmIntent.getExtras());
            }
        }
        // The current intent's extras are copied, then the dialog flags are removed so the next
        // screen does not re-show dialogs belonging to this one.
        updateIntent.removeExtra("showTsOkConfDialog");
        updateIntent.removeExtra("showTsCancelConfDialog");
        updateIntent.removeExtra("dispErrorDialog"); //メッセージダイアログ表示フラグ
        updateIntent.removeExtra("dispExitDialog"); //終了ダイアログ表示フラグ

        showActivityNoAnime(updateIntent);
    }

    /***
     * アプリが画面の前面に表示されているかチェックする
     * @return true:表示,false:非表示
     */
    public boolean isForeground(){

    	KeyguardManager myKM = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);

    	//画面がロックされているときは、裏側とする
    	if( myKM.inKeyguardRestrictedInputMode() ) {

    		return false;
    	} else {

    		ActivityManager am = (ActivityManager)getAppObj().getSystemService(ACTIVITY_SERVICE);
    		List<ActivityManager.RunningAppProcessInfo> list = am.getRunningAppProcesses();
    		for (ActivityManager.RunningAppProcessInfo rap : list){

    			// The first process whose name contains the package name and which is foreground
    			// with reason code 0 decides the result; a phone-use state of 1 still counts as
    			// background.
    			if (rap.processName.contains(getPackageName())
    					&& rap.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
    					&& rap.importanceReasonCode == 0 ){

    				//電話使用中かどうかで判断する
    				return ( 1 != getAppObj().getStateUsePhone() );
    			}
    		}

    	}
    	return false;
    }
    
    public MyApplication getAppObj(){
    	return (MyApplication)getApplication();
    }
    
    protected void btnBackHardkeyPressed(){

    	// Ignored when the back key was already handled or when the window is flagged as not
    	// touchable.
    	if (backKeyHandled||(getWindow().getAttributes().flags&WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) != 0) {
    		return;
        }

		backKeyHandled = true; //防止用
		showAppExitConfirmDialog();
	}
    
    /**
     * エラーメッセージIDから詳細コードの設定
     * 
     * @param    errorType アプリ内のエラーコードと対応したエラーNO。
     * @return   nError[Gｘｘ]
     */
    public String getErrorDetailCode(String errorType , String errorLevel , String errorcode)
    {
        // Joins the parts as type + "-G" + level + code, so "A999", "99", "06" gives "A999-G9906";
        // an empty type returns "".
        String errCdStr = "";

        if( OtpUtils.isEmpty(errorType) ){
            return errCdStr;
        }
        
        errCdStr = errorType + "-G" + errorLevel + errorcode;

        return errCdStr;
    }

    @Override
	public void onWindowFocusChanged(boolean hasFocus) {
    	super.onWindowFocusChanged(hasFocus);

	    if (hasFocus){
	    	// Stores the bottom of the visible frame only when it is larger than the stored value,
	    	// so the saved height never shrinks.
	    	Rect frame= new Rect();
	    	getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);

		    int viewHeight =frame.bottom;
		    if (viewHeight > 0 && viewHeight > getAppObj().getViewHeight()){
		    	//画面領域の高さを保存する
		    	getAppObj().setViewHeight(viewHeight);
		    }
	    }
	}
    
  	@Override
    protected void onResume() {
    	super.onResume();

      // Runs the full check only after a pause. The first resume after creation goes straight to
      // checkRedisplayDialog in the else branch.
      if (paused){

    	paused = false;
        boolean policyAccepted;
		try {
			policyAccepted = OtpUtils.isPrivacyPolicyAccepted(getApplicationContext());
		} catch (OtpException e1) {
			//エラー番号取得
        	ArrayList aMessageList = new ArrayList();
        	// If acceptance cannot be read, the error screen opens with "A999-G9980" and nothing
        	// else runs.
        	String internalErrorNo = getErrorDetailCode("A999","99","80");
        	aMessageList.add(internalErrorNo);
			//エラー画面に遷移
	        showErrorActivity(R.string.SEH_ET6_A999, aMessageList, false, false, true, true);

			return;
		}
        Intent lastIntent = getAppObj().getIntent();
        TokenInfo selectedTokenInfo = getAppObj().getSelectedTokenInfo();
        ComponentName componentName = lastIntent.getComponent();
        String componentNameStr = "";
        if (componentName != null){
          componentNameStr = componentName.getClassName();
        }
        // A TabActivity whose resumeFragmnetSetting extra is the PrivacyPolicyFragment class also
        // counts as being on the policy screen.
        boolean isInPrivacyPolicy = componentNameStr.contains(PrivacyPolicyActivity.class.getName());
        if (componentName != null && componentNameStr.contains(TabActivity.class.getName())){
            Class<?> resume = (Class<?>) lastIntent.getSerializableExtra("resumeFragmnetSetting");
            if (resume != null && resume.getName().contains(PrivacyPolicyFragment.class.getName())){
                isInPrivacyPolicy = true;
              }
        }

        // With no selected token, an accepted policy or being on the policy screen just re-shows
        // pending dialogs; otherwise the session data is cleared and the policy is requested with
        // code 1, which leads to the start screen after agreement.
        if (selectedTokenInfo == null){
        	//トークンが未選択の場合(トークン無し or 壊れ)

	        if (policyAccepted){
	        	//メッセージ表示＆終了指示
	            checkRedisplayDialog();
	            return;
			} else if (isInPrivacyPolicy){
	            checkRedisplayDialog();
	            return;
			}
	        else{
				//プライバシーポリシー同意後、開始画面に遷移
				AppSessionUtils.clearAllSessionData();
				showPrivacyPolicy(1);
			}
        }else if( selectedTokenInfo.getBrokenDataFlg() ){

	        if (policyAccepted
                	||(isInPrivacyPolicy)){
	        	//メッセージ表示＆終了指示
	            checkRedisplayDialog();
	            return;
			}
	        else{
				//プライバシーポリシー同意後、開始画面に遷移
				AppSessionUtils.clearAllSessionData();
				showPrivacyPolicy(1);
			}
        }else{
        	//有効期限切れの判定
			ExpirationState expirationState;
			try {
				expirationState = AppSessionUtils.getExpirationState(selectedTokenInfo, getResources());
			} catch (OtpException e2) {
				//エラー番号取得
	        	ArrayList aMessageList = new ArrayList();
	        	// If the expiry state cannot be computed, the error screen opens with
	        	// "A999-G9981".
	        	String internalErrorNo = getErrorDetailCode("A999","99","81");
	        	aMessageList.add(internalErrorNo);
	        	//エラー画面に遷移
	        	showErrorActivity(R.string.SEH_ET6_A999, aMessageList, false, false, true, true);

				return;
			}

	        if (policyAccepted){
				// The cases depend on ExpirationState's declaration order: ordinal 1 leads to the
				// expiry warning and ordinal 2 to deletion confirmation. Both first clear the OTP
				// screen's first-view time.
				switch (expirationState.ordinal()){
				//注意喚起画面に遷移
				case 1:

					getAppObj().setOtpActivityFirstViewTime(null);
					showUpdateExpiredConfOnResume();
					break;

				//削除確認画面に遷移
				case 2:

					getAppObj().setOtpActivityFirstViewTime(null);
					showDeleteTokenConfOnResume();
					break;

				default:
					//メッセージ表示＆終了指示
					checkRedisplayDialog();
					break;
				}

			} else if (isInPrivacyPolicy){

				// When the policy is not yet accepted but this is the policy screen, the same
				// expiry result is carried through the policy as code 6 or 5, so onActivityResult
				// continues to the matching expiry screen after agreement.
				switch (expirationState.ordinal()){
				//同意後、注意喚起画面に遷移
				case 1:

					getAppObj().setOtpActivityFirstViewTime(null);
					showPrivacyPolicy(6);
					break;

				//同意後、削除確認画面に遷移
				case 2:

					getAppObj().setOtpActivityFirstViewTime(null);
					showPrivacyPolicy(5);
					break;

				default:
					//メッセージ表示＆終了指示
					checkRedisplayDialog();
					break;
				}

			} else{
				//プライバシーポリシー同意後、開始画面に遷移
				AppSessionUtils.clearAllSessionData();
				showPrivacyPolicy(1);
			}
         }
      }
      else {
    	  checkRedisplayDialog();
      }
      
    }

	@Override
    protected void onPause() {
    	super.onPause();
    	// The flag makes the next onResume run the full check. The shared OTP timer is cancelled
    	// while the screen is not visible.
    	paused = true;
    	if (getAppObj().getOtpTimer()!= null){
    		getAppObj().getOtpTimer().cancel();
    	}
    }
    
    protected boolean isTablet() {
        // ConfigurationのsmallestScreenWidthDpを使う方法（リフレクション）
        Resources resources = getAppObj().getResources();
        int smallestScreenWidthDp = 0;
        try {
            // Reads Configuration.smallestScreenWidthDp through reflection. If that fails, the
            // shorter side of the display in pixels is divided by density; for example, 1200x1920
            // at density 2.0 gives 600 dp. 600 dp or more counts as a tablet.
            Field f = Configuration.class.getDeclaredField("smallestScreenWidthDp");
            smallestScreenWidthDp = (Integer) f.get(resources.getConfiguration());
        } catch (Exception e) {
            // smallestScreenWidthDpが取得できない場合は、widthPixels or heightPixelsの
            // 小さい方をdensityで割って取得することができる。
            DisplayMetrics dm = resources.getDisplayMetrics();
            smallestScreenWidthDp = Math.round(Math.min(dm.widthPixels, dm.heightPixels) / dm.density);
        }
        return smallestScreenWidthDp >= 600;

    }


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);

		// Result 101 means the policy was agreed and continues to the screen matching
		// pendingAgreedId; an unknown id opens the error screen with "A999-G9982". Result 999
		// broadcasts the finish signal and closes this screen. Any other result opens the policy
		// again with the same pending id.
		if (!ignoreActivityResult && requestCode == 11){
			//プライバシーポリシー同意
			if (resultCode == 101){
				if (pendingAgreedId == 1){
					Intent toIntent = new Intent(this, StartActivity.class);
					showActivityNoAnime(toIntent);
				}
				//トークン削除確認画面に遷移
				else if (pendingAgreedId == 5){
					showDeleteTokenConfOnResume();
				}
				//注意喚起画面に遷移
				else if (pendingAgreedId == 6){
					showUpdateExpiredConfOnResume();
				}
				else{
					//エラー番号取得
					ArrayList aMessageList = new ArrayList();
			    	String internalErrorNo = getErrorDetailCode("A999","99","82");
			    	aMessageList.add(internalErrorNo);
			    	//エラー画面に遷移
					showErrorActivity(R.string.SEH_ET6_A999, aMessageList, false, false, true, true);
				}
			}
			//アプリ終了
			else if (resultCode == 999){

				Intent intent1 = new Intent("OTP_A_FINISH");
				LocalBroadcastManager.getInstance(this).sendBroadcast(intent1);

				finish();
			}
			else{
				showPrivacyPolicy(pendingAgreedId);
			}
		}
	}

    
}
