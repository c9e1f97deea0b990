package jp.co.renriza.onetimepassworda;

import static org.robolectric.Shadows.shadowOf;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import backend.BackendServer;

import com.google.firebase.FirebaseApp;
import com.google.firebase.provider.FirebaseInitProvider;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The host's part, as Android plays it: launches the manifest's launcher activity (with the deep link given as
 * -Dstart.uri, if any), starts each screen the app opens, hands results back, and prints the screen it reaches.
 * Run it with: mvn -q test -Dtest=Start [-Dstart.uri='otpa://token?param=...']; it runs the backend stand-in meanwhile.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		// An unset or empty start.uri launches as from the home screen, with ACTION_MAIN and no
		// data.
		String uri = System.getProperty("start.uri");
		// Stopped in finally, so a failed launch does not leave the port bound for the next run.
		BackendServer backend = BackendServer.start(18080, Paths.get("stubs/server/data.properties"));
		try {
			launch(uri == null || uri.isEmpty() ? null : Uri.parse(uri));
			System.out.println(screen(settle()));
		} finally {
			backend.stop();
		}
	}

	/** The screens the host has open, the top last. */
	private static final List<ActivityController<? extends Activity>> stack = new ArrayList<>();

	/** The application of the test that last launched the app: a test's first launch starts a new process. */
	private static android.app.Application process;

	/** Launches the launcher activity, as the home screen or a browser following a deep link would. */
	public static Activity launch(Uri deepLink) {
		// Robolectric gives each test a new Application. A changed one means a new process, so the
		// controllers left on the stack belong to the previous test and are dropped unpaused.
		if (process != RuntimeEnvironment.getApplication()) {
			process = RuntimeEnvironment.getApplication();
			NewProcess.start();
			stack.clear();
		}
		// Android creates the manifest's content providers as the process starts; Firebase starts up in one.
		if (FirebaseApp.getApps(RuntimeEnvironment.getApplication()).isEmpty()) {
			Robolectric.setupContentProvider(FirebaseInitProvider.class, "jp.co.renriza.onetimepassworda.firebaseinitprovider");
		}
		// A null deep link gives ACTION_MAIN with no data, as a launcher tap does. Otherwise
		// ACTION_VIEW carries the link.
		Intent intent = new Intent(deepLink == null ? Intent.ACTION_MAIN : Intent.ACTION_VIEW, deepLink);
		intent.setClassName("jp.co.renriza.onetimepassworda", StartActivity.class.getName());
		// Android pauses and stops the screens a person leaves when the app is started anew from the home screen.
		for (ActivityController<? extends Activity> left : stack) {
			left.pause().stop();
		}
		stack.clear();
		stack.add(Robolectric.buildActivity(StartActivity.class, intent).setup());
		return top();
	}

	/**
	 * Runs the main looper and the app's background work until no new screen opens, starting each screen the app
	 * asks for (and returning to the caller the result of one that finishes), and gives the screen on top.
	 */
	public static Activity settle() {
		// At most 20 s in all. Done once 1.5 s pass with no screen opened or finished.
		long deadline = System.currentTimeMillis() + 20000;
		long quietSince = System.currentTimeMillis();
		while (System.currentTimeMillis() - quietSince < 1500 && System.currentTimeMillis() < deadline) {
			shadowOf(Looper.getMainLooper()).idle();
			Activity current = top();
			Intent next = shadowOf(current).getNextStartedActivity();
			// getNextStartedActivity removes the intent it returns, so an implicit intent with no
			// component is dropped unopened.
			if (next != null && next.getComponent() != null) {
				stack.add(open(next));
				quietSince = System.currentTimeMillis();
			} else if (current.isFinishing() && stack.size() > 1) {
				stack.remove(stack.size() - 1);
				ShadowActivity finished = shadowOf(current);
				// The finished screen's own intent stands for the request, and its result goes to
				// the screen now on top.
				shadowOf(top()).receiveResult(current.getIntent(), finished.getResultCode(),
						finished.getResultIntent());
				quietSince = System.currentTimeMillis();
			} else {
				// Gives the app's background threads real time to post work before the next idle.
				SystemClock.sleep(50);
			}
		}
		return top();
	}

	/** The screen on top. */
	public static Activity top() {
		// Throws before the first launch, while the stack is empty.
		return stack.get(stack.size() - 1).get();
	}

	@SuppressWarnings("unchecked")
	private static ActivityController<? extends Activity> open(Intent intent) {
		try {
			Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			return Robolectric.buildActivity(type, intent).setup();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The screen as a person reads it: its class, title, and the texts and buttons shown. */
	public static String screen(Activity activity) {
		StringBuilder out = new StringBuilder(activity.getClass().getSimpleName());
		out.append(" \"").append(activity.getTitle()).append("\"\n");
		texts(activity.getWindow().getDecorView(), out);
		// Only the latest dialog is listed, and only while it is still showing.
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			out.append(" dialog:\n");
			texts(dialog.getWindow().getDecorView(), out);
		}
		return out.toString();
	}

	private static void texts(View view, StringBuilder out) {
		// A hidden or gone view is skipped with its whole subtree.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Button extends TextView, so buttons are listed here with a marker. Views with empty text
		// are left out.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			String kind = view instanceof android.widget.Button ? "[button] " : "";
			out.append("  ").append(kind).append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}
}
