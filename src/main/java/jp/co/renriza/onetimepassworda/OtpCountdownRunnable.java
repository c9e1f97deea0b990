/*
 * Advances the OTP screen's countdown by one step per run. While timeRemaining is at least 1, it
 * is decremented and shown. At 0, it resets to 59, shows that value and displays a new OTP.
 * Starting from 1, one run shows 0 and the next shows 59 with a fresh code.
 */
package jp.co.renriza.onetimepassworda;

/**
 * OTP残り時間のカウントダウン処理
 */
class OtpCountdownRunnable implements Runnable {
    final OtpRefreshTask timer;

    OtpCountdownRunnable(OtpRefreshTask otpRefreshTask) {
        timer = otpRefreshTask;
    }

    @Override
    public void run() {
        //残り時間が1以上の場合はカウントダウン
        if (timer.mFragment.timeRemaining >= 1) {
            timer.mFragment.timeRemaining--;
            OtpDisplayHandler.showTime(timer.mFragment.otpGenerator,
                    String.valueOf(timer.mFragment.timeRemaining));
        } else {
            //カウントダウン0
            timer.mFragment.timeRemaining = 59;
            OtpDisplayHandler.showTime(timer.mFragment.otpGenerator,
                    String.valueOf(timer.mFragment.timeRemaining));
            //ワンタイムパスワードを表示する
            timer.mFragment.otpGenerator.showOtp();
        }
    }
}
