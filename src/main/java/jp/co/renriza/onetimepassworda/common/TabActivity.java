/*
 * Hosts the app's main tabbed screen. onCreate reads the launch flags and the selected token's
 * provide-auth mode, then either opens an error screen or calls setTabs with a tab set name and
 * the id of the tab to select. setTabs rebuilds the shared static tab host through tabAdd in a
 * fixed order (settings, token selection, OTP, and optionally TS), restores the selection and
 * recent-tab queue from the app-wide intent, and installs the change listener. onPause writes the
 * queue back into that intent so a later setTabs can replay it. The back key is routed by the
 * class of the visible fragment: to the fragment itself, to a privacy-policy dialog, to
 * InputPinActivity, or to the base activity.
 */
package jp.co.renriza.onetimepassworda.common;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Insets;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.WindowMetrics;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTabHost;

import app.errors.OtpUtils;

import java.util.ArrayList;
import java.util.List;

import jp.co.renriza.onetimepassworda.InputPinActivity;
import jp.co.renriza.onetimepassworda.OtpFragment;
import jp.co.renriza.onetimepassworda.R;
import jp.co.renriza.onetimepassworda.RootSettingTabFragment;
import jp.co.renriza.onetimepassworda.RootTsTabFragment;
import jp.co.renriza.onetimepassworda.SelectTokenFragment;
import jp.co.renriza.onetimepassworda.SettingFragment;
import jp.co.renriza.onetimepassworda.TsWaitFragment;
import jp.co.renriza.onetimepassworda.bean.TokenInfo;
import jp.co.renriza.onetimepassworda.view.DetectableKeyboardEventLayout;
import jp.co.renriza.onetimepassworda.view.TabView;

public class TabActivity extends BaseActivity {

    /**
     * Static, so every instance and every caller of getTabHost shares the host last stored by
     * setTabs; it is null until setTabs has run once.
     */
    private static CustomFragmentTabHost tabHost;

    /**
     * Selected token, shared statically; onCreate and the back handler reload it from the app
     * object, and setTabs reads its use-auth mode when it labels the TS tab.
     */
    static TokenInfo tokenInfo;

    /**
     * Launch extra; when true and deletedTokenFlg is false, setTabs records SettingFragment as the
     * back class and onCreate selects the settings tab.
     */
    boolean returnDeleteTokenFlg = false;

    /**
     * Launch extra; true while returnDeleteTokenFlg is false sends onCreate straight to the error
     * screen.
     */
    boolean deletedTokenFlg = false;

    /**
     * Launch extra; for provide-auth mode "1" without stored TS info, it makes onCreate open on
     * the TS tab instead of the OTP tab.
     */
    boolean changeTsStartFlg = false;

    public boolean tsWaitRequested = false;

    public boolean launchingNextActivity = false;

    /**
     * Recent tab ids, built with a limit argument of 2; setTabs fills it through
     * offerDroppingOldest, and onPause copies its contents into the app-wide intent under the tabs
     * key.
     */
    LimitedStringQueue tabsQueue = new LimitedStringQueue(this, 2);

    /**
     * Root layout that reports keyboard events to a TabWidgetVisibilityController; it also
     * supplies the window token used to close the soft keyboard.
     */
    private DetectableKeyboardEventLayout keyboardEventLayout;

    private InputMethodManager inputMethodManager;

    /**
     * Recomputed on each back press from the privacy-policy acceptance state; true means the back
     * handler shows the policy dialog instead of navigating.
     */
    private boolean isShowPrivacyPolicyDialog = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_tab);

        Intent intent = getIntent();

        this.returnDeleteTokenFlg = intent.getBooleanExtra("returnDeleteTokenFlg", false);

        this.deletedTokenFlg = intent.getBooleanExtra("deletedTokenFlg", false);

        this.changeTsStartFlg = intent.getBooleanExtra("changeTsStartFlg", false);

        // A deleted token that does not come back from the deletion flow is treated as an error:
        // the error screen is shown before any token, keyboard listener or tabs are set up.
        if (this.returnDeleteTokenFlg == false
                && this.deletedTokenFlg == true) {
            ArrayList<String> errorDetailList = new ArrayList<String>();
            errorDetailList.add(getErrorDetailCode("A999", "99", "30"));
            showErrorActivity(R.string.SEH_ET6_A999, errorDetailList, false,
                    false, true, true);

            return;
        }

        // Everything below depends on the selected token; its provide-auth mode must be "0" or
        // "1", otherwise control falls through to the error at the end of the method.
        tokenInfo = getAppObj().getSelectedTokenInfo();

        keyboardEventLayout = (DetectableKeyboardEventLayout) findViewById(R.id.tab_main_LinearLayout);
        keyboardEventLayout.setListener(new TabWidgetVisibilityController(this));

        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        if ("0".equals(tokenInfo.getProvideAuthMode())
                || "1".equals(tokenInfo.getProvideAuthMode())) {
            // Stored TS info fits only mode "1". Mode "0" is an error, and mode "1" opens the
            // four-tab set with the settings and token tabs hidden and the TS tab selected.
            if (getAppObj().isExistTsInfo()) {
                if ("0".equals(tokenInfo.getProvideAuthMode())) {
                    ArrayList<String> errorDetailList = new ArrayList<String>();
                    errorDetailList.add(getErrorDetailCode("A999", "99", "32"));
                    showErrorActivity(R.string.SEH_ET6_A999, errorDetailList, false,
                            false, true, true);
                    return;
                } else if ("1".equals(tokenInfo.getProvideAuthMode())) {
                    try {
                        setTabs("tabExistTsInfo", "tabIdTs");
                    } catch (OtpException oe) {
                        ArrayList<String> errorDetailList = new ArrayList<String>();
                        errorDetailList.add(getErrorDetailCode("A999", "99", "33"));
                        showErrorActivity(R.string.SEH_ET6_A999, errorDetailList, false,
                                false, true, true);
                    }
                    return;
                }
            }

            // Returning from token deletion opens on the settings tab. Otherwise the OTP tab
            // opens, or the TS tab for mode "1" with changeTsStartFlg. Mode "0" gets three tabs
            // and mode "1" gets four.
            if (this.returnDeleteTokenFlg) {
                if ("0".equals(tokenInfo.getProvideAuthMode())) {
                    try {
                        setTabs("tabSetOtp", "tabIdSetting");
                    } catch (OtpException oe) {
                        ArrayList<String> errorDetailList = new ArrayList<String>();
                        errorDetailList.add(getErrorDetailCode("A999", "99", "34"));
                        showErrorActivity(R.string.SEH_ET6_A999, errorDetailList, false,
                                false, true, true);
                    }
                } else if ("1".equals(tokenInfo.getProvideAuthMode())) {
                    try {
                        setTabs("tabSetOtpTs", "tabIdSetting");
                    } catch (OtpException oe) {
                        ArrayList<String> errorDetailList = new ArrayList<String>();
                        errorDetailList.add(getErrorDetailCode("A999", "99", "35"));
                        showErrorActivity(R.string.SEH_ET6_A999, errorDetailList, false,
                                false, true, true);
                    }
                }
            } else {
                if ("0".equals(tokenInfo.getProvideAuthMode())) {
                    try {
                        setTabs("tabSetOtp", "tabIdOtp");
                    } catch (OtpException oe) {
                        ArrayList<String> errorDetailList = new ArrayList<String>();
                        errorDetailList.add(getErrorDetailCode("A999", "99", "36"));
                        showErrorActivity(R.string.SEH_ET6_A999, errorDetailList, false,
                                false, true, true);
                    }
                } else if ("1".equals(tokenInfo.getProvideAuthMode())) {
                    if (this.changeTsStartFlg) {
                        try {
                            setTabs("tabSetOtpTs", "tabIdTs");
                        } catch (OtpException oe) {
                            ArrayList<String> errorDetailList = new ArrayList<String>();
                            errorDetailList.add(getErrorDetailCode("A999", "99", "37"));
                            showErrorActivity(R.string.SEH_ET6_A999, errorDetailList, false,
                                    false, true, true);
                        }
                    } else {
                        try {
                            setTabs("tabSetOtpTs", "tabIdOtp");
                        } catch (OtpException oe) {
                            ArrayList<String> errorDetailList = new ArrayList<String>();
                            errorDetailList.add(getErrorDetailCode("A999", "99", "38"));
                            showErrorActivity(R.string.SEH_ET6_A999, errorDetailList, false,
                                    false, true, true);
                        }
                    }
                }
            }
            return;
        }

        // Reached only when the provide-auth mode is neither "0" nor "1".
        ArrayList<String> errorDetailList = new ArrayList<String>();
        errorDetailList.add(getErrorDetailCode("A999", "99", "31"));
        showErrorActivity(R.string.SEH_ET6_A999, errorDetailList, false,
                false, true, true);

        return;

    }

    @SuppressLint("NewApi")
    @Override
    protected void onPause() {
        super.onPause();

        // Hides the keyboard before the activity leaves the foreground.
        closeSoftKeyboad();

        // Saves the recent tab ids into the app-wide intent under the string form of
        // android.R.id.tabs, the key setTabs reads to replay them; nothing is saved when that
        // intent is null.
        Intent intent = getAppObj().getIntent();
        if (intent != null) {
            String[] tabNameArray = new String[tabsQueue.size()];
            tabsQueue.toArray(tabNameArray);
            intent.putExtra(String.valueOf(android.R.id.tabs), tabNameArray);
        }
    }

    @Override
	public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Only on gaining focus, the keyboard layout receives the current window manager, the
        // window, and the view height stored in the app object as its last bottom position.
        if (hasFocus) {
            keyboardEventLayout.setWindowManager(getWindowManager());
            keyboardEventLayout.setLastBottom(getAppObj().getViewHeight());
            keyboardEventLayout.setWindow(getWindow());
        }
    }

    @Override
    protected void btnBackHardkeyPressed() {

        // backKeyHandled blocks re-entry while a press is being handled, and the tabs are disabled
        // for the same period.
        if (backKeyHandled) {
            return;
        }

        backKeyHandled = true;
        setTabEnabled(false);

        tokenInfo = getAppObj().getSelectedTokenInfo();

        // Fragments are tagged with their tab id, so the current tab tag finds the visible tab
        // fragment. With none found, the press is dropped and the guard is released.
        Fragment currentFragment = getSupportFragmentManager().findFragmentByTag(getTabHost().getCurrentTabTag());
        if (currentFragment == null) {
        	backKeyHandled = false;
            return;
        }

        // Index 3 is the TS tab, whose root fragment hosts a child in R.id.root_fragment. When
        // that child is present (for example TsWaitFragment), it decides the routing.
        if (getTabHost().getCurrentTab() == 3) {
            Fragment tmpFragment = currentFragment.getChildFragmentManager().findFragmentById(R.id.root_fragment);
            if (tmpFragment != null) {
                currentFragment = tmpFragment;
            }
        }
        String currentClassName = currentFragment.getClass().getName();

        // Settings root fragments are given the first chance to handle back themselves.
        List<String> backFragmentArray = new ArrayList<String>();
        backFragmentArray.add(RootSettingTabFragment.class.getName());

        // When the token uses a PIN (pin mode not "0"), leaving the OTP or TS screens goes through
        // InputPinActivity. With pin mode "0" or no token, this list stays empty.
        List<String> nextPinFragmentArray = new ArrayList<String>();
        if (tokenInfo != null && !"0".equals(tokenInfo.getPinMode())) {
            nextPinFragmentArray.add(OtpFragment.class.getName());
            nextPinFragmentArray.add(RootTsTabFragment.class.getName());
            nextPinFragmentArray.add(TsWaitFragment.class.getName());
        }

        try {
            // A failed privacy-policy check shows the error screen and returns with backKeyHandled
            // still true.
            if (!OtpUtils.isPrivacyPolicyAccepted(getApplicationContext())) {
                setIsShowPrivacyPolicyDialog(true);
            } else {
                setIsShowPrivacyPolicyDialog(false);
            }
        } catch (OtpException oe) {
            ArrayList<String> errorDetailList = new ArrayList<String>();
            errorDetailList.add(getErrorDetailCode("A999", "99", "84"));
            showErrorActivity(R.string.SEH_ET6_A999,
                    errorDetailList, false, false, true, true);
            return;
        }

        // Every path from here either finishes handling or reaches the base handler, so the guard
        // is released first.
        backKeyHandled = false;

        if (backFragmentArray.contains(currentClassName)) {

        	// An unaccepted policy shows its dialog and re-enables the tabs instead of navigating
        	// back.
        	if (getIsShowPrivacyPolicyDialog()) {
                showErrorDialog(R.string.FORMS29_MSG1, null);
                setTabEnabled(true);
                return;
        	} else {
                // A true result means the fragment consumed the press; false falls through to the
                // base handler.
                if (((BaseFragment) currentFragment).backOnFragment()) {
                    return;
                }
        	}
        } else if (nextPinFragmentArray.contains(currentClassName)) {
            // If the fragment does not consume the press, the PIN screen opens with the app
            // intent's extras, and currentClassName is recorded as the class to return to after
            // PIN entry.
            if (!((BaseFragment) currentFragment).backOnFragment()) {

                if (getIsShowPrivacyPolicyDialog()) {
                    showErrorDialog(R.string.FORMS29_MSG1, null);
                    setTabEnabled(true);
                } else {
                    Intent nextIntent = new Intent(this,
                            InputPinActivity.class);
                    if (getAppObj().getIntent().getExtras() != null) {
                        nextIntent.putExtras(getAppObj().getIntent()
                                .getExtras());
                    }
                    getAppObj().setInputPinNextClassName(currentClassName);
                    nextActivityLandscape(nextIntent);
                }
                return;
            }
        }
        // Any other fragment, or a settings fragment that declined the press, gets the base
        // activity behaviour.
        super.btnBackHardkeyPressed();
    }

    @Override
    protected void showAppExitConfirmDialog() {
        int sdk = Build.VERSION.SDK_INT;

        // An exit dialog already on screen is not shown a second time.
        if (exitDialog != null && exitDialog.isShowing()) {
            return;
        }

        exitDialog = createDialog(0);

        if (exitDialog != null) {
            exitDialog.show();
        }

        // Marks in the app-wide intent that the exit dialog was shown.
        Intent intent = getAppObj().getIntent();
        if (intent != null) {
            intent.putExtra("dispExitDialog", true);
        }

    }

    @Override
    public Dialog createDialog(int id) {

        Intent intent = null;

        // Only id 0 builds a dialog; any other id returns null, which showAppExitConfirmDialog
        // checks before showing.
        switch (id) {
        case 0:
            intent = getAppObj().getIntent();
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.SEH_EXIT_DIALOG_SUB_TITLE));
            builder.setMessage(getString(R.string.FORMS30_MSG1));
            // Not cancelable, so the dialog closes only through its buttons. The positive slot
            // carries the NO label with the cancel listener, and the negative slot carries the YES
            // label with the confirm listener; both listeners get the app-wide intent.
            builder.setCancelable(false);
            builder.setPositiveButton(getString(R.string.NO_BUTTON),
                    new TabExitDialogCancelListener(this, intent));
            builder.setNegativeButton(getString(R.string.YES_BUTTON),
                    new TabExitDialogConfirmListener(this, intent));
            return builder.create();
        default:
            break;
        }
        return null;

    }

    /**
     * Adds one tab whose indicator is a TabView with the label and, when an icon is given, a
     * square copy of it scaled to a fraction of the usable window width. The host creates the
     * fragment class when the tab opens.
     */
    @SuppressLint("NewApi")
    protected void tabAdd(String tabid, String label, Class fragmentClass, Drawable icon) {
        TabHost.TabSpec spec = getTabHost().newTabSpec(tabid);

        if (icon == null) {
            TabView tabView = new TabView(getAppObj(), label, null);
            spec.setIndicator(tabView);
        } else {
            // A non-null icon must be a BitmapDrawable, or the cast fails.
            Bitmap bitmap = ((BitmapDrawable) icon).getBitmap();
            int width = 0;
            // From API 30 the width is the window bounds minus the left and right system-bar
            // insets; older versions use the default display width.
            if (Build.VERSION.SDK_INT >= 30) {
                WindowMetrics windowMetrics = getWindow().getWindowManager().getCurrentWindowMetrics();
                Insets insets = windowMetrics.getWindowInsets()
                        .getInsetsIgnoringVisibility(WindowInsets.Type.systemBars());
                width = windowMetrics.getBounds().width() - insets.left - insets.right;
            } else {
                Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
                int sdkVersion = Build.VERSION.SDK_INT;
                Point size = new Point();
                display.getSize(size);
                width = size.x;
            }
            int iconSize;
            // Tablets get a sixteenth of the width and phones a tenth. For example, 1080 px gives
            // 108 px on a phone and 67 px on a tablet after integer division.
            if (isTablet()) {
                iconSize = (width / 16);
            } else {
                iconSize = (width / 10);
            }
            // Scaled to a square without filtering.
            bitmap = Bitmap.createScaledBitmap(bitmap, iconSize, iconSize, false);

            TabView tabView = new TabView(getAppObj(), label, bitmap);
            spec.setIndicator(tabView);
        }

        // No arguments bundle is passed to the tab's fragment.
        getTabHost().addTab(spec, fragmentClass, null);

    }

    public void addTsTab() {
        // Four tabs means the TS tab is already present, so repeated calls add nothing.
        if (getTabHost().getTabWidget().getChildCount() >= 4) {
            return;
        }

        String tabName = getString(R.string.TAB_NAME_TS_CHANGE);
        Resources res = getResources();

        tabAdd("tabIdTs", tabName, RootTsTabFragment.class, res.getDrawable(R.drawable.ts));

        // Recoloured so the new tab starts in the unselected style.
        setTabColors();
    }

    /**
     * Stores into the static field, so the host is shared across instances.
     */
    public void setTabHost(CustomFragmentTabHost tabHost) {
        this.tabHost = tabHost;
    }

    public LimitedStringQueue getTabsQueue() {
        return tabsQueue;
    }

    public void setTabsQueue(LimitedStringQueue queue) {
        tabsQueue = queue;
    }

    /**
     * Rebuilds all tabs for one of three named sets and selects a tab. An empty argument or an
     * unknown set name throws OtpException, which onCreate turns into an error screen.
     */
    @SuppressLint("NewApi")
    public void setTabs(String tabs, String selectedTabId) throws OtpException {

        String resetTabId = selectedTabId;
        Resources res = getResources();
        if (OtpUtils.isEmpty(tabs) || OtpUtils.isEmpty(selectedTabId)) {
            throw new OtpException();
        }

        // The host view is looked up again on each call. It is wired to this activity's fragment
        // manager and the standard tab content container before any tabs are added.
        CustomFragmentTabHost tabHost = (CustomFragmentTabHost) findViewById(android.R.id.tabhost);
        setTabHost(tabHost);
        tabHost.setErrorHandler(new SystemErrorDisplay(this));

        getTabHost().setup(this, getSupportFragmentManager(), android.R.id.tabcontent);


        getTabHost().setCurrentTab(0);

        getTabHost().clearAllTabs();
        String tabName;


        // The tab order fixes the indices used elsewhere: settings 0, token selection 1, OTP 2
        // and, in the four-tab sets, TS 3.
        if (tabs.equals("tabSetOtp")) {
            // Coming back from token deletion with no token deleted records SettingFragment as the
            // back class; otherwise the back class is cleared.
            if (returnDeleteTokenFlg
                    && deletedTokenFlg == false) {
                tabName = getString(R.string.TAB_NAME_SETTING);
                tabAdd("tabIdSetting", tabName,
                        RootSettingTabFragment.class, res
                                .getDrawable(R.drawable.menu));
                getAppObj().setBackClassName(
                        SettingFragment.class.getName());

            } else {

                tabName = getString(R.string.TAB_NAME_SETTING);
                tabAdd("tabIdSetting", tabName,
                        RootSettingTabFragment.class, res
                                .getDrawable(R.drawable.menu));
                getAppObj().setBackClassName(null);
            }

            tabName = getString(R.string.TAB_NAME_SELECT_TOKEN);
            tabAdd("tabIdSelectToken", tabName,
                    SelectTokenFragment.class, res
                            .getDrawable(R.drawable.select));

            tabName = getString(R.string.TAB_NAME_OTP);
            tabAdd("tabIdOtp", tabName, OtpFragment.class, res
                            .getDrawable(R.drawable.otp));

        }

        else if (tabs.equals("tabSetOtpTs")) {
            if (returnDeleteTokenFlg
                    && deletedTokenFlg == false) {
                tabName = getString(R.string.TAB_NAME_SETTING);
                tabAdd("tabIdSetting", tabName,
                        RootSettingTabFragment.class, res
                                .getDrawable(R.drawable.menu));
                getAppObj().setBackClassName(
                        SettingFragment.class.getName());

            } else {

                tabName = getString(R.string.TAB_NAME_SETTING);
                tabAdd("tabIdSetting", tabName,
                        RootSettingTabFragment.class, res
                                .getDrawable(R.drawable.menu));
                getAppObj().setBackClassName(null);
            }

            tabName = getString(R.string.TAB_NAME_SELECT_TOKEN);
            tabAdd("tabIdSelectToken", tabName,
                    SelectTokenFragment.class, res
                            .getDrawable(R.drawable.select));

            tabName = getString(R.string.TAB_NAME_OTP);
            tabAdd("tabIdOtp", tabName, OtpFragment.class, res
                            .getDrawable(R.drawable.otp));

            // Use-auth mode "0" labels the TS tab with the TS-change text, which changetTsTabName
            // can later replace with the plain TS label. tokenInfo must already be set, as
            // onCreate does.
            if ("0".equals(tokenInfo.getUseAuthMode())) {
                   tabName = getString(R.string.TAB_NAME_TS_CHANGE);
            } else {
                tabName = getString(R.string.TAB_NAME_TS);
            }
            tabAdd("tabIdTs", tabName,
                    RootTsTabFragment.class, res.getDrawable(R.drawable.ts));

        }


        else if (tabs.equals("tabExistTsInfo")) {

            tabName = getString(R.string.TAB_NAME_SETTING);
            tabAdd("tabIdSetting", tabName, RootSettingTabFragment.class, res
                            .getDrawable(R.drawable.menu));

            tabName = getString(R.string.TAB_NAME_SELECT_TOKEN);
            tabAdd("tabIdSelectToken", tabName, SelectTokenFragment.class, res
                            .getDrawable(R.drawable.select));

            tabName = getString(R.string.TAB_NAME_OTP);
            tabAdd("tabIdOtp", tabName, OtpFragment.class, res.getDrawable(R.drawable.otp));

            tabName = getString(R.string.TAB_NAME_TS);
            tabAdd("tabIdTs", tabName, RootTsTabFragment.class, res.getDrawable(R.drawable.ts));


            // With stored TS info, the settings and token-selection tabs are hidden, leaving OTP
            // and TS visible.
            changeTabTsInfoExist();
        } else {
            throw new OtpException();
        }


        // When the app-wide intent holds a saved tab id under the tabhost key, that tab and the
        // saved queue are restored, unless the activity intent sets resetTabSelectFlg, in which
        // case the requested tab wins. For example, saved tabs {tabIdOtp, tabIdTs} with no reset
        // flag select the saved id and offer both ids in that order.
        Intent intent = getAppObj().getIntent();

        if (intent.getStringExtra(String.valueOf(android.R.id.tabhost)) != null) {
            Intent activityIntent = getIntent();
            if (activityIntent.getBooleanExtra("resetTabSelectFlg", false)) {
                getTabHost().setCurrentTabByTag(resetTabId);
                tabsQueue.offerDroppingOldest(resetTabId);
            } else {
                resetTabId = intent.getStringExtra(String.valueOf(android.R.id.tabhost));
                getTabHost().setCurrentTabByTag(resetTabId);

                String[] savedTabArray = intent.getStringArrayExtra(String
                        .valueOf(android.R.id.tabs));
                if (savedTabArray == null) {
                    tabsQueue.offerDroppingOldest(resetTabId);
                } else {
                    for (String savedTab : savedTabArray) {
                        tabsQueue.offerDroppingOldest(savedTab);
                    }
                }
            }
        } else {
            getTabHost().setCurrentTabByTag(resetTabId);
            tabsQueue.offerDroppingOldest(resetTabId);
        }
        // The reset flag is removed from the app-wide intent once selection is done.
        intent.removeExtra("resetTabSelectFlg");

        // The listener is installed only after the initial selection, so the selections made above
        // do not reach it.
        getTabHost().setOnTabChangedListener(new TabChangeListener(this));

        setTabColors();
    }

    /**
     * Paints every tab with the unselected background, text and underline colours, then repaints
     * the current tab as selected. Each tab view must contain tabWidgetTextView and
     * tabWidgetUnderLine, as TabView provides. Hidden tabs are painted too.
     */
    final void setTabColors() {
        for (int i = 0; i < getTabHost().getTabWidget().getChildCount(); i++) {
            getTabHost().getTabWidget().getChildAt(i).setBackgroundResource(
                    R.drawable.tab_unselected_bg);
            ((TextView) getTabHost().getTabWidget().getChildAt(i)
                    .findViewById(R.id.tabWidgetTextView))
                    .setTextColor(getResources().getColor(R.color.tabunselected_text_color));

            ((FrameLayout) getTabHost().getTabWidget().getChildAt(i)
                    .findViewById(R.id.tabWidgetUnderLine))
                    .setBackgroundColor(getResources()
                            .getColor(R.color.tab_unselected_under_line_color));

        }

        getTabHost().getTabWidget().getChildAt(getTabHost().getCurrentTab())
                .setBackgroundResource(R.drawable.tab_selected_bg);

        ((TextView) getTabHost().getCurrentTabView().findViewById(R.id.tabWidgetTextView))
                .setTextColor(getResources().getColor(R.color.tabselected_text_color));

        ((FrameLayout) getTabHost().getCurrentTabView().findViewById(R.id.tabWidgetUnderLine))
                .setBackgroundColor(getResources().getColor(
                        R.color.tab_selected_under_line_color));

    }

    /**
     * Enables or disables touches on the whole tab widget; the back handler disables it while a
     * press is processed.
     */
    public void setTabEnabled(boolean flg) {
        getTabHost().getTabWidget().setEnabled(flg);
    }

    // Every visibility except GONE is applied to the tab widget.
    public void setTabView(int visibility) {
        if (visibility == View.VISIBLE || visibility == View.INVISIBLE || visibility != View.GONE) {
            getTabHost().getTabWidget().setVisibility(visibility);
        }
    }

    /**
     * Returns the static host, which is null before the first setTabs call.
     */
    public FragmentTabHost getTabHost() {
        return tabHost;
    }

    /**
     * Hides the first two tabs, settings and token selection. With fewer than two tabs, the error
     * screen is shown instead.
     */
    public void changeTabTsInfoExist() {

        if (getTabHost().getTabWidget().getChildCount() < 2) {
            ArrayList<String> errorDetailList = new ArrayList<String>();
            errorDetailList.add(getErrorDetailCode("A999", "99", "41"));
            showErrorActivity(R.string.SEH_ET6_A999, errorDetailList, false, false, true, true);
            return;
        }
        // When both are already hidden, nothing changes and no recolouring is done.
        if (getTabHost().getTabWidget().getChildAt(0).getVisibility() == View.GONE
                && getTabHost().getTabWidget().getChildAt(1).getVisibility() == View.GONE) {
            return;
        }
        getTabHost().getTabWidget().getChildTabViewAt(0)
                .setVisibility(View.GONE);
        getTabHost().getTabWidget().getChildTabViewAt(1)
                .setVisibility(View.GONE);

        setTabColors();
    }

    /**
     * Reverses changeTabTsInfoExist by showing the first two tabs, then replays a tap on the
     * current tab.
     */
    public void changeTabTsInfoNotExist() {

        if (getTabHost().getTabWidget().getChildCount() < 2) {
            ArrayList<String> errorDetailList = new ArrayList<String>();
            errorDetailList.add(getErrorDetailCode("A999", "99", "42"));
            showErrorActivity(R.string.SEH_ET6_A999, errorDetailList, false, false, true, true);
            return;
        }
        // When both are already visible, nothing changes and no tap is replayed.
        if (getTabHost().getTabWidget().getChildAt(0).getVisibility() == View.VISIBLE
                && getTabHost().getTabWidget().getChildAt(1).getVisibility() == View.VISIBLE) {
            return;
        }
        getTabHost().getTabWidget().getChildTabViewAt(0)
                .setVisibility(View.VISIBLE);
        getTabHost().getTabWidget().getChildTabViewAt(1)
                .setVisibility(View.VISIBLE);

        setTabColors();

        // Simulate a tap on the current tab so that it is selected again.
        getTabHost().getTabWidget().getChildAt(getTabHost().getCurrentTab()).setEnabled(true);
        // The down and up events land at (10, 10) inside the current tab view, which is enabled
        // first so it accepts them. Each obtained event is recycled right after dispatch.
        MotionEvent eDown = MotionEvent.obtain(SystemClock.uptimeMillis(),
                SystemClock.uptimeMillis() + 1, MotionEvent.ACTION_DOWN, 10, 10, 0);
        getTabHost().getTabWidget().getChildAt(getTabHost().getCurrentTab()).onTouchEvent(eDown);
        eDown.recycle();

        MotionEvent eUp = MotionEvent.obtain(SystemClock.uptimeMillis(),
                SystemClock.uptimeMillis() + 1, MotionEvent.ACTION_UP, 10, 10, 0);
        getTabHost().getTabWidget().getChildAt(getTabHost().getCurrentTab()).onTouchEvent(eUp);
        eUp.recycle();

    }

    /**
     * Relabels the tab at index 3, the TS tab, with the plain TS name. At least four tabs must
     * exist, because getChildAt returns null for a missing index.
     */
    public void changetTsTabName() {
        TextView tabWidgetTextView = ((TextView) getTabHost().getTabWidget().getChildAt(3)
                .findViewById(R.id.tabWidgetTextView));
        tabWidgetTextView.setText(R.string.TAB_NAME_TS);
    }

    /**
     * Hides the soft keyboard for the root layout's window unless it was shown forcibly
     * (HIDE_NOT_ALWAYS); onPause calls it.
     */
    public void closeSoftKeyboad() {
        inputMethodManager.hideSoftInputFromWindow(keyboardEventLayout.getWindowToken(),
                InputMethodManager.HIDE_NOT_ALWAYS);
    }

    public boolean getIsShowPrivacyPolicyDialog() {
        return isShowPrivacyPolicyDialog;
    }

    /**
     * Set by the back handler on every press, before it decides where to navigate.
     */
    public void setIsShowPrivacyPolicyDialog(boolean isShow) {
        isShowPrivacyPolicyDialog = isShow;
    }

}
