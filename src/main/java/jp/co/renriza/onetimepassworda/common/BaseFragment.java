/*
 * Provides the shared base for the screens hosted in the tab activity. On attach it binds each
 * fragment to that activity and its task manager. Title bars, buttons and text take their colors
 * from the selected token's UI settings, with resource colors as the fallback. Failures go to a
 * separate error activity, an in-place error fragment or a modal dialog, each tagged with a detail
 * code such as A999-G9907 from getErrorDetailCode. The application object's held intent is the
 * shared state: onCreateView records the current tab tag in it, clearExtras strips all other
 * extras except a fixed set of keys, and onResume reads resume targets and argument bundles from
 * it and removes each one once it is used.
 */
package jp.co.renriza.onetimepassworda.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import app.errors.OtpUtils;
import jp.co.renriza.onetimepassworda.R;
import jp.co.renriza.onetimepassworda.result.TaskManager;
import jp.co.renriza.onetimepassworda.utils.AppSessionUtils;
import jp.co.renriza.onetimepassworda.view.ButtonForImage;
import jp.co.renriza.onetimepassworda.view.WrapTextView;

/**
 * Abstract, so every concrete screen extends it; the four public flags are never set in this class
 * beyond their false defaults and are read only in onResume.
 */
public abstract class BaseFragment extends Fragment {

    /** タブアクティビティ */
    public TabActivity tabActivity;

    /** 処理モジュール */
    public TaskManager appManager;

    /** ルートビュー */
    public View rootView;

    /** 再開フラグ */
    public boolean resumeFlg = false;

    /** 設定画面再開フラグ */
    public boolean resumeSettingFlg = false;

    /** Ts画面再開フラグ */
    public boolean resumeTsFlg = false;

    /** Resume時に終了するか */
    public boolean finishOnResumeFlg = false;


    /**
     * JavaDoc<br>
     * {@inheritDoc}
     *
     * @param activity
     *            　　アクティビティー
     */
    @Override
    public void onAttach(Activity activity) {

        // Casts the host to TabActivity, so attaching to any other activity throws
        // ClassCastException; both fields must be set before onCreateView, clearExtras or any
        // color getter runs, since each of them dereferences tabActivity.
        super.onAttach(activity);

        // 呼び出し元アクティビティーを設定
        tabActivity = (TabActivity) activity;
        // 処理モジュールを設定
        appManager = tabActivity.getAppObj().getManager();
    }

    /**
     * 物理キー押下処理.
     *
     * @return 処理Flag true：処理あり　false：処理なし
     */
    public boolean backOnFragment() {
        // The default reports the back key as unhandled; an override that returns true marks it as
        // handled.
        return false;
    }

    /**
     * エクストラ初期化処理.
     */
    public void clearExtras() {

        // Keys that survive the reset: the tab widget ids and the root container id as decimal
        // strings, the S61 message id, the tab tag slot that onCreateView writes under the tabhost
        // id, and the two resume-target keys that onResume reads.
        List<String> extraKeys = new ArrayList<String>();
        extraKeys.add(String.valueOf(android.R.id.tabs));
        extraKeys.add(String.valueOf(android.R.id.tabhost));
        extraKeys.add(String.valueOf(android.R.id.tabcontent));
        extraKeys.add(String.valueOf(R.id.root_fragment));
        extraKeys.add(String.valueOf(R.id.S61_ts_comp_message));
        extraKeys.add("resumeFragmnetSetting");
        extraKeys.add("resumeFragmnetTs");

        // Extras come from the application object's held intent, not from the activity's own
        // launch intent.
        Bundle extras = tabActivity.getAppObj().getIntent().getExtras();

        // 保持対象以外のエクストラのみ初期化
        if (extras != null) {

            for (String key : extras.keySet()) {

                // Each key missing from the keep list is removed from the held intent; when the
                // intent has no extras at all, nothing happens.
                if (!extraKeys.contains(key)) {

                    tabActivity.getAppObj().getIntent().removeExtra(key);
                }
            }
        }
    }

    /**
     *  ボタン背景画像作成
     *  @param withBorder 背景の透過度
     *  @param fricColor 枠色
     *  @return drawable 背景
     */
    protected StateListDrawable createButtonDrawable(int withBorder, int fricColor) {

        // 背景色を白（透過度指定）に設定
        int[] colorforEnable = new int[2];
        // Both gradient stops are the same white at the given alpha, so the fill is flat: 100
        // gives a translucent white and 0 a fully transparent one.
        colorforEnable[0] = Color.argb(withBorder, 255, 255, 255);
        colorforEnable[1] = Color.argb(withBorder, 255, 255, 255);

        GradientDrawable btnEnable =
                new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colorforEnable);
        // Corner radius is 8 pixels and the border is 2 pixels wide in the given color.
        btnEnable.setCornerRadius((float)8);
        btnEnable.setStroke(2, fricColor);

        // 背景の設定
        StateListDrawable drawable = new StateListDrawable();
        // The single entry requires the not-pressed state, so while the button is pressed no entry
        // matches and the list draws nothing.
        drawable.addState(new int[] { -android.R.attr.state_pressed }, btnEnable);

        return drawable;
    }

    /**
     *  ボタン背景画像作成（背景半透明）
     *  @param fricColor 枠色
     *  @return drawable 背景
     */
    protected StateListDrawable createButtonDrawableBgClear(int fricColor) {

     // 背景色を設定
        int withBorder = 100;

        // Alpha 100 out of 255 gives a translucent white fill behind the border.
        return createButtonDrawable(withBorder, fricColor);
    }

    /**
     *  ボタン背景画像作成（背景透明）
     *  @param fricColor 枠色
     *  @return drawable 背景
     */
    protected StateListDrawable createButtonDrawableBgNoClear(int fricColor) {

        // 背景色を設定
        int withBorder = 0;

        // Alpha 0 leaves only the border visible; settingFontColor uses this variant for
        // ButtonForImage children.
        return createButtonDrawable(withBorder, fricColor);
    }

    /**
     * エラーコード取得
     * @param phase　工程
     * @param class_id クラスID
     * @param file_id ファイルID
     * @return errCode エラーコード
     */
    public String getErrorDetailCode(String phase, String class_id, String file_id) {

        // An empty phase yields an empty code; the class and file ids are appended without any
        // check.
        if (OtpUtils.isEmpty(phase)) {

            return "";
        }

        // Example: phase A999, class 99 and file 07 produce A999-G9907.
        StringBuilder errCode = new StringBuilder();
        errCode.append(phase);
        errCode.append("-");
        errCode.append("G");
        errCode.append(class_id);
        errCode.append(file_id);

        return errCode.toString();
    }

    /**
     * 画面フォント色取得
     * @return settingColor フォント色
     */
    public int getFontColor() {

        int settingColor;
        // Uses the selected token's font color only when both the token and that color are
        // present; the stored value is hex without the leading #, so FF0000 becomes #FF0000.
        if (tabActivity.getAppObj().getSelectedTokenInfo() != null && tabActivity.getAppObj().getSelectedTokenInfo().getUiInfo().getFontColor() != null) {
            StringBuilder fontColorStr = new StringBuilder();
            fontColorStr.append("#").append(tabActivity.getAppObj().getSelectedTokenInfo().getUiInfo().getFontColor());
            // Color.parseColor throws IllegalArgumentException when the prefixed string is not a
            // valid color.
            settingColor =  Color.parseColor(fontColorStr.toString());
        }
        else {
            // With no token, or no font color on it, the app's default text color resource is
            // used.
            settingColor = getResources().getColor(R.color.text_color);
        }
        return settingColor;
    }

    /**
     * 画面タイトル背景色取得
     * @return settingColor 背景色
     */
    public int getTitleBackgroundColor() {

        int settingColor;
        // Same token-first, resource-fallback rule as getFontColor, applied to the title
        // background.
        if (tabActivity.getAppObj().getSelectedTokenInfo() != null && tabActivity.getAppObj().getSelectedTokenInfo().getUiInfo().getTitleBgColor() != null) {
            StringBuilder fontColorStr = new StringBuilder();
            fontColorStr.append("#").append(tabActivity.getAppObj().getSelectedTokenInfo().getUiInfo().getTitleBgColor());
            settingColor =  Color.parseColor(fontColorStr.toString());
        }
        else {
            settingColor = getResources().getColor(R.color.title_bg_color);
        }
        return settingColor;
    }

    /**
     * 画面タイトルフォント色取得
     * @return settingFontColor タイトルフォントの色
     */
    public int getTitleFontColor() {

        int settingFontColor;
        // Same rule again, applied to the title text and the title button labels.
        if (tabActivity.getAppObj().getSelectedTokenInfo() != null && tabActivity.getAppObj().getSelectedTokenInfo().getUiInfo().getTitleFontColor() != null) {
            StringBuilder fontColorStr = new StringBuilder();
            fontColorStr.append("#").append(tabActivity.getAppObj().getSelectedTokenInfo().getUiInfo().getTitleFontColor());
            settingFontColor =  Color.parseColor(fontColorStr.toString());
        }
        else {
            settingFontColor = getResources().getColor(R.color.title_text_color);
        }
        return settingFontColor;
    }

    /**
     * エラー画面起動
     *
     * @param messageId メッセージID(R.string.xxx)
     * @param messageArgList メッセージ引数
     * @param nextBtnDispFlg 再実行ボタン表示フラグ
     * @param updateBtnDispFlg アップデートボタン表示フラグ
     * @param backBtnDispFlg 終了ボタン表示フラグ
     * @param clearFlg 全メモリ情報クリアフラグ
     */
    public void showErrorActivity(int messageId, ArrayList messageArgList,
            boolean nextBtnDispFlg, boolean updateBtnDispFlg, boolean backBtnDispFlg,
            boolean clearFlg) {

        // The extra keys match those that showErrorFragment puts in its bundle; the message is
        // passed as a string resource id.
        Intent intent = new Intent(getActivity(), ErrorActivity.class);
        intent.putExtra("errorMessage", messageId);

        // A null argument list is replaced by an empty ErrorMessageList, so the messageArgument
        // extra is always present.
        if (messageArgList != null) {

            ErrorMessageList list = new ErrorMessageList();
            list.items = messageArgList;

            intent.putExtra("messageArgument", list);
        } else {
            intent.putExtra("messageArgument", new ErrorMessageList());
        }

        intent.putExtra("nextButtonFlg", nextBtnDispFlg);
        intent.putExtra("updateButtonFlg", updateBtnDispFlg);
        intent.putExtra("exitButtonFlg", backBtnDispFlg);
        intent.putExtra("memoryClearFlg", clearFlg);

        // Storing the intent on the application object makes it the held intent, which onResume
        // relaunches when finishOnResumeFlg is set.
        tabActivity.getAppObj().setIntent(intent);
        startActivity(intent);
        // Finishing the tab activity after starting the error activity removes the tab screens
        // from the back stack.
        tabActivity.finish();
    }

    /**
     * エラーフラグメント表示
     *
     * @param messageId メッセージID(R.string.xxx)
     * @param messageArgList メッセージ引数
     * @param nextBtnDispFlg 再実行ボタン表示フラグ
     * @param updateBtnDispFlg アップデートボタン表示フラグ
     * @param backBtnDispFlg 終了ボタン表示フラグ
     * @param clearFlg 全メモリ情報クリアフラグ
     */
    protected void showErrorFragment(int messageId, ArrayList<String> messageArgList,
            boolean nextBtnDispFlg, boolean updateBtnDispFlg, boolean backBtnDispFlg,
            boolean clearFlg) {

        Bundle bundle;
        //ErrorFragment生成
        ErrorFragment errorFragment = new ErrorFragment();
        //エラーメッセージIDをフラグメントに渡す
        bundle = new Bundle();
        // Uses the same keys as showErrorActivity, but puts them in fragment arguments, so the
        // error is shown inside the tab activity instead of replacing it.
        bundle.putInt("errorMessage", messageId);

        // バンドルにエラーメッセージをセット
        if (messageArgList != null) {
            ErrorMessageList list = new ErrorMessageList();
            list.items = messageArgList;
            bundle.putSerializable("messageArgument", list);
        } else {
            bundle.putSerializable("messageArgument", new ErrorMessageList());
        }

        // 表示ボタンフラグ
        bundle.putBoolean("nextButtonFlg", nextBtnDispFlg);
        bundle.putBoolean("updateButtonFlg", updateBtnDispFlg);
        bundle.putBoolean("exitButtonFlg", backBtnDispFlg);

        // 全メモリ情報クリアフラグ
        bundle.putBoolean("memoryClearFlg", clearFlg);
        errorFragment.setArguments(bundle);

        FragmentTransaction ft = getFragmentManager().beginTransaction();
        // Replacing root_fragment under the current tab tag swaps this screen for the error
        // fragment in the same container; commit schedules the change rather than running it at
        // once.
        ft.replace(R.id.root_fragment, errorFragment, tabActivity.getTabHost().getCurrentTabTag());
        ft.commit();
    }

    /**
     * タイトル名セット
     * @param rootView ビュー
     * @param titleName タイトル名
     */
    protected void setTitleName(View rootView, String titleName) {

        // The passed view must contain base_tv_title; otherwise findViewById returns null and
        // setText throws.
        TextView titleTextView = (TextView) rootView.findViewById(R.id.base_tv_title);
        titleTextView.setText(titleName);
    }

    /**
     * タイトル左ボタン初期化
     * @param rootView ビュー
     * @return タイトル左ボタン
     */
    protected ButtonForImage getTitleLeftBtn(View rootView) {

        // タイトルの左ボタン
        ButtonForImage leftBtn = (ButtonForImage) rootView.findViewById(R.id.base_btn_title_left);

        // Clears the label and all four compound drawables, so the left slot stays blank until the
        // caller sets it.
        leftBtn.setText("");
        leftBtn.setCompoundDrawables(null, null, null, null);

        return leftBtn;
    }

    /**
     * 戻るボタンセット
     * @param rootView ビュー
     * @return 戻るボタン
     */
    protected ButtonForImage getTitleLeftBtnForBack(View rootView) {

        // タイトルの「戻る」ボタン
        ButtonForImage backBtn = (ButtonForImage) rootView.findViewById(R.id.base_btn_title_left);
        // The icon goes in the top compound-drawable slot, above the Back label.
        Drawable leftDrawable = getResources().getDrawable(R.drawable.back);

        backBtn.setText(getString(R.string.BACK_BUTTON));
        backBtn.setCompoundDrawables(null,leftDrawable,null,null);

        // Of the title-button helpers, only this one attaches a click listener;
        // BackKeyClickListener receives this fragment.
        backBtn.setOnClickListener(new BackKeyClickListener(this));

        return backBtn;
    }

    /**
     * 「マニュアル」ボタンセット
     * @param rootView ビュー
     * @return マニュアルボタン
     */
    protected ButtonForImage getTitileRightBtnForManual(View rootView) {

        // タイトルの「マニュアル」ボタン
        ButtonForImage showManualBtn = (ButtonForImage) rootView.findViewById(R.id.base_btn_title_right);
        // Same top-icon layout as the back button, but no click listener is attached here, so the
        // click behavior stays with the caller.
        Drawable rightDrawable = getResources().getDrawable(R.drawable.help);

        showManualBtn.setText(getString(R.string.HELP_BUTTON));
        showManualBtn.setCompoundDrawables(null,rightDrawable,null,null);

        return showManualBtn;
    }

    /**
     * 「PIN入力に戻る」セット
     *
     * @param rootView ビュー
     * @return 「PIN入力に戻る」ボタン
     */
    protected ButtonForImage getTitleLeftBtnForPinReinput(View rootView) {

        // タイトルのアイコンのセット
        ButtonForImage pinBtn = (ButtonForImage) rootView.findViewById(R.id.base_btn_title_left);
        Drawable leftDrawable = getResources().getDrawable(R.drawable.back);

        // Reuses the back icon with the PIN label; like the manual button, it sets no listener.
        pinBtn.setText(getString(R.string.PIN_BUTTON));
        pinBtn.setCompoundDrawables(null, leftDrawable, null, null);

        return pinBtn;
    }

    /**
     * タイトル右ボタンの背景をクリアして取得.
     *
     * @param rootView ビュー
     * @return タイトルのボタン
     */
    protected ButtonForImage getTitileRightBtn(View rootView) {

        // タイトルの右ボタン
        ButtonForImage button = (ButtonForImage) rootView.findViewById(R.id.base_btn_title_right);

        // setBackground exists from API 16 (Jelly Bean) on; older devices use
        // setBackgroundDrawable, and both clear the background.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            button.setBackground(null);
        } else {
            button.setBackgroundDrawable(null);
        }

        return button;
    }

    /**
     * 禁止サービスIDか判定
     *
     * @param serviceId サービスID
     * @return 禁止サービスIDの場合true
     */
    protected boolean isForbiddenServiceId(char[] serviceId) {

        // The forbidden list is a single string resource; when it is empty, no prefix is checked
        // and the method returns false.
        String serviceForbiddenList = getResources().getString(R.string.SERVICE_FORBIDDEN);
        if (!OtpUtils.isEmpty(serviceForbiddenList)) {

            String delimiter = getResources().getString(R.string.SERVICE_FORBIDDEN_DELIMITER);

            // String.split takes the delimiter resource as a regular expression.
            String[] serviceForbiddenArray = serviceForbiddenList.split(delimiter);

            for (String forbidden : serviceForbiddenArray) {

                // The first entry that is a prefix of the id returns true; for example, with
                // entries AB and CD, an id starting with CD matches at the second entry.
                if (AppSessionUtils.startsWith(serviceId, forbidden.toCharArray())) {

                    return true;
                }
            }
        }

        return false;
    }

    /**
     * 入力欄のマスク設定
     *
     * @param viewId ビューID
     * @param errStringBuilder エラー文字列
     * @return EditText 入力欄
     */
    protected EditText maskViewEditText(int viewId, StringBuilder errStringBuilder) {

        // Looks the field up in rootView, which must already be assigned, or the lookup throws.
        EditText editText = (EditText) rootView.findViewById(viewId);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // ORs the number-password variation into the current input type, keeping the class and
            // flags already set on the field; below Honeycomb the type is left unchanged.
            editText.setInputType((editText.getInputType()) | InputType.TYPE_NUMBER_VARIATION_PASSWORD );
        }

        return editText;
    }

    /**
     * Opening and closing transits each load an enter animation and an exit animation from
     * resources; any other transit value, including none, defers to the superclass.
     */
    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {

        // 4097：画面を開く遷移、8194：画面を閉じる遷移
        if(transit == 4097) {

            if (enter) {

                return AnimationUtils.loadAnimation(getActivity(), R.anim.in_right);
            } else {

                return AnimationUtils.loadAnimation(getActivity(), R.anim.out_left);
            }
        } else if (transit == 8194) {

            if (enter) {

                return AnimationUtils.loadAnimation(getActivity(), R.anim.in_left);
            } else {

                return AnimationUtils.loadAnimation(getActivity(), R.anim.out_right);
            }
        } else {

            return super.onCreateAnimation(transit, enter, nextAnim);
        }
    }

    /**
     * onCreateView<br>
     * {@inheritDoc}
     * @return ビュー
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        // Resets the activity's back-key flag each time a screen builds its view.
        tabActivity.backKeyHandled = false;

        // インテントにタブidを保持
        Intent intent = tabActivity.getAppObj().getIntent();

        if (intent != null) {

            // Saves the current tab tag under the tabhost id key, one of the extras that
            // clearExtras keeps.
            intent.putExtra(String.valueOf(android.R.id.tabhost), tabActivity.getTabHost().getCurrentTabTag());
        }

        // Returns null, so this method itself supplies no layout.
        return null;
    }

    /**
     * Applies the token-driven title colors to an included title bar: its background, the title
     * text and the text of both title buttons; the view must contain all four ids.
     */
    protected void updateLayout(View includeView){

        LinearLayout layoutTitle = (LinearLayout) includeView.findViewById(R.id.base_layout_title);

        //タイトル背景色設定
        GradientDrawable bgGradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { getTitleBackgroundColor(), getTitleBackgroundColor() });
        // Two identical color stops give a solid fill; the background setter is chosen by API
        // level, as in getTitileRightBtn.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            layoutTitle.setBackgroundDrawable(bgGradient);
        } else {
            layoutTitle.setBackground(bgGradient);
        }

        //タイトルフォント色設定
        TextView tvTitle = (TextView) includeView.findViewById(R.id.base_tv_title);
        tvTitle.setTextColor(getTitleFontColor());

        //タイトル戻るボタン設定
        ButtonForImage titleLeftBtn = (ButtonForImage) includeView.findViewById(R.id.base_btn_title_left);
        titleLeftBtn.setTextColor(getTitleFontColor());

        //タイトルヘルプボタン設定
        ButtonForImage titleRightBtn =(ButtonForImage) includeView.findViewById(R.id.base_btn_title_right);
        titleRightBtn.setTextColor(getTitleFontColor());
    }

    /**
     * onResume<br>
     * {@inheritDoc}
     */
    @Override
    public void onResume() {

        super.onResume();

        // The tabs are re-enabled on every resume, before any of the resume handling below.
        tabActivity.setTabEnabled(true);

        // A pending resume is handled first and always returns, so finishOnResumeFlg is acted on
        // only when resumeFlg is false.
        if (resumeFlg) {

            // 再開対象のFragmentクラスを取得
            Intent intent = tabActivity.getAppObj().getIntent();
            Class<?> clazz = null;
            // When both flags are set, the Ts target overwrites the settings target because it is
            // read second; each key is removed after reading, so it is used only once.
            if (resumeSettingFlg) {
                clazz = (Class<?>) intent.getSerializableExtra("resumeFragmnetSetting");
                intent.removeExtra("resumeFragmnetSetting");
            }
            if (resumeTsFlg) {
                clazz = (Class<?>) intent.getSerializableExtra("resumeFragmnetTs");
                intent.removeExtra("resumeFragmnetTs");
            }

            Fragment fragment = null;
            if (clazz != null) {

                try {

                    // Member classes go through getConstructor, which finds only a public
                    // no-argument constructor; all other classes use Class.newInstance.
                    if (clazz.isMemberClass()) {

                        // コンストラクタ取得
                        Constructor<?> constructor = null;
                        try {

                            // Each reflective failure opens the error activity with its own file
                            // id: 10 and 11 for the constructor lookup, 12 to 15 for
                            // instantiation, and 08 and 09 on the non-member path.
                            constructor = clazz.getConstructor();
                        } catch (final NoSuchMethodException e) {

                            // 不正状態
                            ArrayList<String> errList = new ArrayList<String>();
                            errList.add(getErrorDetailCode("A999", "99", "10"));
                            showErrorActivity(
                                    R.string.SEH_ET6_A999,
                                    errList,
                                    false, false, true, true);
                            return;
                        } catch (final SecurityException e) {

                            // 不正状態
                            ArrayList<String> errList = new ArrayList<String>();
                            errList.add(getErrorDetailCode("A999", "99", "11"));
                            showErrorActivity(
                                    R.string.SEH_ET6_A999,
                                    errList,
                                    false, false, true, true);
                            return;
                        }

                        // インスタンス生成
                        try {

                            fragment = (Fragment) constructor.newInstance();
                        } catch (final java.lang.InstantiationException e) {

                            // 不正状態
                            ArrayList<String> errList = new ArrayList<String>();
                            errList.add(getErrorDetailCode("A999", "99", "12"));
                            showErrorActivity(
                                    R.string.SEH_ET6_A999,
                                    errList,
                                    false, false, true, true);
                            return;
                        } catch (final IllegalAccessException e) {

                            // 不正状態
                            ArrayList<String> errList = new ArrayList<String>();
                            errList.add(getErrorDetailCode("A999", "99", "13"));
                            showErrorActivity(
                                    R.string.SEH_ET6_A999,
                                    errList,
                                    false, false, true, true);
                            return;
                        } catch (final IllegalArgumentException e) {

                            // 不正状態
                            ArrayList<String> errList = new ArrayList<String>();
                            errList.add(getErrorDetailCode("A999", "99", "14"));
                            showErrorActivity(
                                    R.string.SEH_ET6_A999,
                                    errList,
                                    false, false, true, true);
                            return;
                        } catch (final InvocationTargetException e) {

                            // 不正状態
                            ArrayList<String> errList = new ArrayList<String>();
                            errList.add(getErrorDetailCode("A999", "99", "15"));
                            showErrorActivity(
                                    R.string.SEH_ET6_A999,
                                    errList,
                                    false, false, true, true);
                            return;
                        }
                    } else {

                        try {

                            fragment = (Fragment) clazz.newInstance();
                        } catch (java.lang.InstantiationException e) {

                            // 不正状態
                            ArrayList<String> errList = new ArrayList<String>();
                            errList.add(getErrorDetailCode("A999", "99", "08"));
                            showErrorActivity(R.string.SEH_ET6_A999,
                                    errList,
                                    false, false, true, true);
                            return;
                        } catch (IllegalAccessException e) {

                            // 不正状態
                            ArrayList<String> errList = new ArrayList<String>();
                            errList.add(getErrorDetailCode("A999", "99", "09"));
                            showErrorActivity(R.string.SEH_ET6_A999,
                                    errList,
                                    false, false, true, true);
                            return;
                        }
                    }

                    // 待機画面.
                    if (clazz.getSimpleName().equals("TsWaitFragment")) {
                        // BundleをTsWaitFragmentに設定
                        Bundle args = intent.getBundleExtra("bundleNameTsWait");
                        // The wait screen's arguments come from the held intent, and the extra is
                        // removed once attached; a missing extra gives null arguments. The error
                        // screen below follows the same pattern.
                        intent.removeExtra("bundleNameTsWait");
                        fragment.setArguments(args);
                    }

                    // エラー画面.
                    if (clazz.getSimpleName().equals("ErrorFragment")) {
                        // BundleをErrorFragmentに設定
                        Bundle args = intent.getBundleExtra("bundleNameError");
                        intent.removeExtra("bundleNameError");
                        fragment.setArguments(args);
                    }

                    // タブ変更
                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                    // Puts the rebuilt fragment into the container under the current tab tag, the
                    // same slot that showErrorFragment uses.
                    ft.replace(R.id.root_fragment, fragment,
                            tabActivity.getTabHost().getCurrentTabTag());
                    ft.commit();
                } catch (Exception e) {

                    // ロガーでエラー出力して、エラー画面表示
                    OtpUtils.logError("レジューム時のFragmentインスタンス生成中に例外発生", e, getResources());

                    // Any other exception during the rebuild is logged and reported with file id
                    // 74.
                    ArrayList<String> errList = new ArrayList<String>();
                    errList.add(getErrorDetailCode("A999", "99", "74"));
                    showErrorActivity(
                            R.string.SEH_ET6_A999,
                            errList,
                            false, false, true, true);
                }
                // The success path and every failure path end here, so the no-target error below
                // is skipped.
                return;
            }

            // 再開対象クラスなし
            ArrayList<String> errList = new ArrayList<String>();
            // Reached when resumeFlg is set but neither flag produced a class, including when the
            // extra was absent; it is reported as A999-G9907.
            errList.add(getErrorDetailCode("A999", "99", "07"));
            showErrorActivity(
                    R.string.SEH_ET6_A999,
                    errList,
                    false, false, true, true);
            return;
        }

        // Relaunches whatever intent the application object currently holds, then closes the tab
        // activity.
        if (finishOnResumeFlg) {

            // 保持中のインテントでActivity起動
            startActivity(tabActivity.getAppObj().getIntent());
            tabActivity.finish();
        }
    }

    /**
     * ブラウザオープン
     *
     * @param url URL
     */
    public void openBrowser(String url) throws OtpException{

        // An empty URL throws OtpException before any intent is built.
        if (OtpUtils.isEmpty(url)) {
            throw new OtpException();
        }

        Uri uri = Uri.parse(url);

        // ACTION_VIEW lets the system pick a handler for the URI; if none exists, startActivity
        // throws ActivityNotFoundException.
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);

        startActivity(intent);
    }

    /**
     * メーラーオープン
     *
     * @param mailAddress 宛先メールアドレス
     */
    public void openMail(String mailAddress) throws OtpException{

        // An empty address throws OtpException, the same rule as openBrowser.
        if (OtpUtils.isEmpty(mailAddress)) {
            throw new OtpException();
        }

        StringBuilder stringBuilder = new StringBuilder();

        // The address is appended after mailto: exactly as given, with no encoding.
        stringBuilder.append("mailto:");
        stringBuilder.append(mailAddress);

        Uri uri = Uri.parse(stringBuilder.toString());

        // ACTION_SENDTO with a mailto URI targets mail apps, and the subject and body extras are
        // passed empty.
        Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
        intent.putExtra(Intent.EXTRA_SUBJECT, "");
        intent.putExtra(Intent.EXTRA_TEXT, "");

        startActivity(intent);
    }

    /**
     * ダイアログ表示
     * @param messageId メッセージID
     * @param messageArgList メッセージ引数リスト
     */
    public void showErrorDialog(int messageId, ArrayList messageArgList) {

        // The held intent is read first because the dialog state is recorded in it after the
        // dialog is shown.
        Intent intent = tabActivity.getAppObj().getIntent();

        // While a dialog is already showing, later calls return without recording anything.
        if (tabActivity.errorDialog != null && tabActivity.errorDialog.isShowing()) {

            // 表示中の場合は二重表示しない
            return;
        }

        String errorDialogMes;

        try {

            // The message text comes from the tab activity; a failure there is reported as
            // A999-G9916 through the error activity.
            errorDialogMes = tabActivity.getDialogMessage(messageId, messageArgList);
        } catch (OtpException e) {

            // 不正状態
            ArrayList<String> errList = new ArrayList<String>();
            errList.add(getErrorDetailCode("A999", "99", "16"));
            showErrorActivity(
                    R.string.SEH_ET6_A999,
                errList,
                    false, false, true, true);
            return;
        }

        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                tabActivity);

        // アラートダイアログのメッセージを設定します
        alertDialogBuilder.setMessage(errorDialogMes);

        // OKボタンの表示
        String positiveText = getResources().getString(R.string.OK_BUTTON);

        // FORMS29_MSG1 is the message CustomFragmentTabHost shows for an unaccepted privacy
        // policy; for it, the button reads Back instead of OK.
        if (messageId == R.string.FORMS29_MSG1) {

            // 「戻る」ボタン
            positiveText = getResources().getString(R.string.BACK_BUTTON);
        }

        // The listener receives this fragment and the held intent.
        alertDialogBuilder.setPositiveButton(positiveText, new FragmentErrorDialogListener(this, intent));

        // ダイアログがタッチしたとき消えないように
        alertDialogBuilder.setCancelable(false);

        // アラートダイアログの生成
        tabActivity.errorDialog = alertDialogBuilder.create();
        // The no-title feature is requested before show, while the dialog window's content is not
        // yet set up.
        tabActivity.errorDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // After showing, the held intent records that a dialog is up, along with its message id
        // and arguments.
        tabActivity.errorDialog.show();

        // エラーダイアログ表示フラグ
        intent.putExtra("dispErrorDialog", true);

        // エラーダイアログ文言引数
        intent.putExtra("errorDialogMes", messageId);

        // メッセージTextViewのmessage引数を保持
        ErrorMessageList list = new ErrorMessageList();
        // Unlike the error-screen methods, a null argument list is stored unchanged inside the
        // ErrorMessageList.
        list.items = messageArgList;
        intent.putExtra("errorDialogMesArg", list);
    }

    /**
     * widgetTextColorセット
     */
    protected void settingFontColor(ViewGroup layout) {

        // Walks the direct children and recurses into plain FrameLayout, LinearLayout and
        // RelativeLayout; matching uses exact class equality, so subclasses of the listed widgets
        // are left unchanged.
        for (int i = 0; i < layout.getChildCount(); i++ ){

            View view = layout.getChildAt(i);

            if (view.getClass() == TextView.class) {

                ((TextView) view).setTextColor(getFontColor());
            }

            if (view.getClass() == WrapTextView.class) {
                ((WrapTextView) view).setTextColor(getFontColor());
            }

            // A ButtonForImage gets a transparent-fill drawable bordered in the font color, plus
            // text in that color; the setter is chosen by API level.
            if (view.getClass() == ButtonForImage.class) {

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {

                    ButtonForImage button = (ButtonForImage) view;
                    button.setBackgroundDrawable(createButtonDrawableBgNoClear(getFontColor()));
                    button.setTextColor(getFontColor());
                } else {

                    ButtonForImage button = (ButtonForImage) view;
                    button.setBackground(createButtonDrawableBgNoClear(getFontColor()));
                    button.setTextColor(getFontColor());
                }
            }
            // Plain Button text takes the title font color rather than the body font color, while
            // EditText below uses a fixed resource color regardless of the token.
            if (view.getClass() == Button.class) {

                ((Button) view).setTextColor(getTitleFontColor());
            }
            if (view.getClass() == EditText.class) {

                // EditTextの色設定
                ((EditText) view).setTextColor(getResources().getColor(R.color.edit_text_color));
            }
            if (view.getClass() == CheckBox.class) {
                ((CheckBox) view).setTextColor(getFontColor());
            }

            if (view.getClass() == FrameLayout.class) {

                settingFontColor((FrameLayout) view);
            }

            if (view.getClass() == LinearLayout.class) {

                settingFontColor((LinearLayout) view);
            }

            if (view.getClass() == RelativeLayout.class) {

                settingFontColor((RelativeLayout) view);
            }
            // A ScrollView is descended into only when its first child is exactly a LinearLayout.
            if (view.getClass() == ScrollView.class) {

                View childView = ((ScrollView) view).getChildAt(0);

                if(childView.getClass() == LinearLayout.class) {
                    settingFontColor((LinearLayout) childView);
                }

            }
        }
    }

}
