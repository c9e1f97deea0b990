package jp.co.renriza.onetimepassworda;

import org.robolectric.util.ReflectionHelpers;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.rsa.securidlib.SecurIdManager;
import com.rsa.securidlib.android.log.LogDatabaseHelper;
import com.rsa.securidlib.android.storage.AppSettings;
import com.rsa.securidlib.android.storage.SecureDatabase;
import com.rsa.securidlib.android.storage.TokenDatabaseHelper;

/**
 * What a new process of the app starts without. Robolectric keeps static fields from one test to the next (one class
 * loader for its sandbox), so the token SDK's singletons would keep the first test's context, database and key, and the
 * LocalBroadcastManager its screens; the host clears them before it first launches the app in a test, as a new process
 * would start.
 */
final class NewProcess {

	private NewProcess() {
	}

	static void start() {
		// "instance" is the singleton field in each of these classes; if a field is renamed,
		// setStaticField throws.
		for (Class<?> type : new Class<?>[] { SecurIdManager.class, TokenDatabaseHelper.class, AppSettings.class,
				LogDatabaseHelper.class }) {
			ReflectionHelpers.setStaticField(type, "instance", null);
		}
		// The keys are cached apart from the instances, so clearing the instances alone would keep
		// the first test's key.
		SecureDatabase.clearCachedKey();
		SecureDatabase.clearSessionKey();
		// mInstance holds receivers registered by earlier tests' screens.
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
	}
}
