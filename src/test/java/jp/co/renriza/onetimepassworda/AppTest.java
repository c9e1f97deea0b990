package jp.co.renriza.onetimepassworda;

import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.BackendServer;

/** A test of the app from its start: the backend stand-in listens on the port of the app's URLs meanwhile. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	protected BackendServer backend;

	@Before
	public void startBackend() throws Exception {
		// 18080 must match the port in the app's URLs; each test starts a new server from the same
		// data file.
		backend = BackendServer.start(18080, Paths.get("stubs/server/data.properties"));
	}

	@After
	public void stopBackend() {
		// Stopping after every test frees the port for the next test's start.
		backend.stop();
	}
}
