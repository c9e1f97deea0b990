package jp.co.renriza.onetimepassworda;

import java.util.ArrayList;

import jp.co.renriza.onetimepassworda.bean.TokenInfo;

/**
 * Callbacks that a token process uses to drive screen changes, updates to token info, and error
 * display.
 */
interface TokenProcessCallback {

    boolean checkMultipleProcess();

    /**
     * @param finish boolean
     */
    void nextScreen(final boolean finish);

    /**
     * @param newTokenInfo TokenInfo
     */
    void updateTokenInfo(final TokenInfo newTokenInfo);

    void showConfirmAlertDialog();

    /**
     * @param resId int
     * @param messageList ArrayList
     */
    void showInnerErrorActivity(final int resId,
            final ArrayList<String> messageList,
            final boolean serverButtonEnabled, final boolean startAppEnabled,
            final boolean serverButtonFinish, final boolean startAppFinish);

    /**
     * @param resId int
     * @param messageList ArrayList
     */
    void showInnerErrorDialog(final int resId,
            final ArrayList<String> messageList);

    /**
     * @param code String
     * @param sub_code String
     * @param detailCode String
     */
    String getInnerErrorDetailCode(final String code,
            final String sub_code, final String detailCode);
    /**
     * No-argument hook; its meaning is set by the implementer.
     */
    void noFlag();
}
