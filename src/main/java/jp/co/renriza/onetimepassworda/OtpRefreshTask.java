/*
 * Timer tick for OtpFragment. TimerTask runs on a background thread, so each tick posts
 * OtpCountdownRunnable to the main looper, where views may be touched.
 */
package jp.co.renriza.onetimepassworda;

import android.os.Handler;
import android.os.Looper;

import java.util.TimerTask;

public class OtpRefreshTask extends TimerTask {
    private Handler handler = new Handler(Looper.getMainLooper());
    final OtpFragment mFragment;

    public OtpRefreshTask(OtpFragment otpFragment) {
        this.mFragment = otpFragment;
    }

    @Override
    public void run() {
        this.handler.post(new OtpCountdownRunnable(this));
    }
}
