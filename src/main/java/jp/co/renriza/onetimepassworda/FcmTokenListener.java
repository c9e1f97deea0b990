package jp.co.renriza.onetimepassworda;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.InstanceIdResult;

import jp.co.renriza.onetimepassworda.utils.AppSessionUtils;

class FcmTokenListener implements OnCompleteListener<InstanceIdResult> {

    /**
     * Constructor.
     * @param activity Activity
     */
    FcmTokenListener(final StartActivity activity) {
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public void onComplete(
            final Task<InstanceIdResult> task) {

        // getResult is read only after the task succeeded. For a failed task nothing is saved.
        if (!task.isSuccessful()) {

            return;
        }

        final InstanceIdResult idResult = task.getResult();
        final String newToken = idResult.getToken();
        AppSessionUtils.saveDeviceId(newToken);
    }
}
