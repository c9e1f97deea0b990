/*
 * Each time it runs, it sets popupEnabled on the given OtpFragment to true and does nothing else.
 */
package jp.co.renriza.onetimepassworda;

class EnableFlagRunnable implements Runnable {
    final OtpFragment fragment;

    EnableFlagRunnable(OtpFragment otpFragment) {
        this.fragment = otpFragment;
    }

    @Override // java.lang.Runnable
    public void run() {
        this.fragment.popupEnabled = true;
    }
}
