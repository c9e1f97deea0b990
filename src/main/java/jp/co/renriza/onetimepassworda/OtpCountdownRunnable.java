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
        if (timer.fragment.timeRemaining >= 1) {
            timer.fragment.timeRemaining--;
            timer.fragment.otpGenerator.setProgress(
                    String.valueOf(timer.fragment.timeRemaining));
        } else {
            //カウントダウン0
            timer.fragment.timeRemaining = 59;
            timer.fragment.otpGenerator.setProgress(
                    String.valueOf(timer.fragment.timeRemaining));
            //ワンタイムパスワードを表示する
            timer.fragment.otpGenerator.generate();
        }
    }
}
