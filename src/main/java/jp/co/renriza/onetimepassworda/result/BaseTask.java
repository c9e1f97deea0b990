/*
 * Base for tasks that show a non-cancelable progress dialog, run doInBackground on a new
 * single-thread executor, and finish on the main thread. The constructor registers the task with
 * the application's TaskManager and sets status PENDING. BackgroundWorker then marks it RUNNING.
 * Both onPostExecute and onCancelled dismiss the dialog and unregister the task, but only
 * onPostExecute sets FINISHED. The cancelled flag is read on the main thread after the work ends,
 * and it decides which of those two callbacks runs. Subclasses override doInBackground and can use
 * openConnection for HTTP requests.
 */
package jp.co.renriza.onetimepassworda.result;

import android.app.ProgressDialog;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.co.renriza.onetimepassworda.MyApplication;
import jp.co.renriza.onetimepassworda.R;
import jp.co.renriza.onetimepassworda.common.BaseActivity;
import jp.co.renriza.onetimepassworda.utils.AppSessionUtils;

public abstract class BaseTask {
    private BaseActivity activity;
    private String appVersion;
    /**
     * Package-visible so PostResultRunnable can read it directly; it is changed only through
     * setCancelled, which TaskManager also calls.
     */
    boolean cancelled;
    private HttpURLConnection connection;
    private TaskStatus status;
    private TaskManager taskManager;
    private ProgressDialog progressDialog;
    
    /**
     * コンストラクタ。
     * <p/>
     * アクティビティを指定して、タスクを初期化する。
     *
     * @param activity タスクが属するアクティビティ
     * @throws IllegalArgumentException アクティビティがnull
     */
    public BaseTask(BaseActivity activity) {
        if (activity == null) {
            throw new IllegalArgumentException();
        }
        this.activity = activity;
        // The dialog is always created, but it is shown only when the activity is in the
        // foreground; attachActivity can show it later.
        createDialog(activity);
        //アクティビティが表示状態であれば、進捗ダイアログを表示する。
        if (this.activity.isForeground()) {
            this.progressDialog.show();
        }
        MyApplication application = (MyApplication)this.activity.getApplication();
        this.taskManager = application.getManager();
        // Registration lets TaskManager find or cancel this task; onPostExecute or onCancelled
        // undoes it.
        this.taskManager.addTask(this);
        this.connection = null;
        this.appVersion = this.activity.getAppObj().getAppVesion();
        this.cancelled = false;
        this.status = TaskStatus.PENDING;
    }

    /**
     * 処理をバックグランドスレッドで実行する。
     */
    protected Throwable doInBackground(Void... params) {
        // The default does no work and returns null, meaning no error.
        return null;
    }

    /**
     * 処理結果をメインスレッドで処理する。
     *
     * @param t 処理結果
     */
    protected void onPostExecute(Throwable t) {
        if (this.activity != null) {
            this.activity.backKeyHandled = false;
        }
        dismissDialog();
        this.taskManager.removeTask(this);
        this.status = TaskStatus.FINISHED;
    }

    /**
     * キャンセル時の後処理をメインスレッドで実行する。
     */
    protected void onCancelled() {
        dismissDialog();
        this.taskManager.removeTask(this);
    }

    /**
     * 進捗ダイアログを閉じる。
     * 現在表示中の場合にのみ閉じる。
     */
    public final void dismissDialog() {
        if (this.progressDialog != null && this.progressDialog.isShowing()) {
            this.progressDialog.dismiss();
            this.progressDialog = null;
            // The activity reference is dropped only when a showing dialog was dismissed; if the
            // dialog was never shown, both references stay set.
            this.activity = null;
        }
    }

    protected void markRunning() {
        this.status = TaskStatus.RUNNING;
    }

    /**
     * 処理を実行する。
     * <p/>
     * 別スレッドで処理を実行する。
     */
    public void execute() {
        // Each call builds its own single-thread executor, so two calls run doInBackground twice
        // on separate threads.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.submit(new BackgroundWorker(this, null));
    }

    /**
     * タスクの処理状態を取得する。
     *
     * @return タスクの処理状態
     */
    public TaskStatus getStatus() {
        return this.status;
    }

    /**
     * 進捗ダイアログを作成して
     * アクティビティに関連付けて表示する。
     *
     * @param activity 関連付け対象アクティビティ
     * @throws IllegalArgumentException アクティビティがnull
     */
    public final void attachActivity(BaseActivity activity) {
        if (activity == null) {
            throw new IllegalArgumentException();
        }
        // Returns without replacing the activity or dialog while the current dialog is still
        // showing.
        if (this.progressDialog != null && this.progressDialog.isShowing()) {
            return;
        }
        this.activity = activity;
        createDialog(activity);
        this.progressDialog.show();
    }

    /**
     * タスクのキャンセル済みフラグを設定する。
     *
     * @param cancelled キャンセルの有無
     */
    protected void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    /**
     * キャンセル済みか否かを取得する。
     *
     * @return キャンセル済みであればtrue
     */
    public boolean isCancelled() {
        return this.cancelled;
    }

    /**
     * ダイアログを初期化する。
     *
     * @param context コンテキスト
     */
    private void createDialog(BaseActivity context) {
        this.progressDialog = new ProgressDialog(context);
        this.progressDialog.setMessage(context.getString(R.string.PLEASE_WAIT));
        // Style 0 is ProgressDialog.STYLE_SPINNER, an indeterminate spinner.
        this.progressDialog.setProgressStyle(0);
        this.progressDialog.setCancelable(false);
        this.progressDialog.setCanceledOnTouchOutside(false);
    }

    /**
     * Stores the connection in a field and returns it preset for a form-encoded request with
     * output enabled, a User-Agent built from the app version, and 35-second connect and read
     * timeouts. Returns null when opening throws IOException.
     */
    protected HttpURLConnection openConnection(URL url) {
        try {
            this.connection = (HttpURLConnection) url.openConnection();
            this.connection.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
            this.connection.setRequestProperty("charset", "Shift-JIS");
            this.connection.setDoOutput(true);
            this.connection.setRequestProperty("User-Agent", AppSessionUtils.buildUserAgent(this.appVersion));
            this.connection.setConnectTimeout(35000);
            this.connection.setReadTimeout(35000);
            return this.connection;
        } catch (IOException e) {
            return null;
        }
    }
}
