package jp.co.renriza.onetimepassworda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.app.Activity;
import android.net.Uri;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

	private BackendServer backend;

	@Before
	public void startBackend() throws Exception {
		backend = BackendServer.start(18080, Paths.get("stubs/server/data.properties"));
	}

	@After
	public void stopBackend() {
		backend.stop();
	}

	@Test
	public void firstStartAsksForThePrivacyPolicyOnceThenGoesOnToTheFirstToken() throws Exception {
		Start.launch(Uri.parse(backend.deepLink("12345678", "user01")));
		Activity policy = Start.settle();
		assertEquals(PrivacyPolicyActivity.class, policy.getClass());
		policy.findViewById(R.id.agreeButton).performClick();
		assertEquals(InitActivity.class, Start.settle().getClass());

		// The policy agreed, a second start goes straight on.
		Start.launch(Uri.parse(backend.deepLink("12345678", "user01")));
		assertEquals(InitActivity.class, Start.settle().getClass());
	}
}
