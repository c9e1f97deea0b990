package jp.co.renriza.onetimepassworda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import android.app.Activity;
import android.net.Uri;

public class StartActivityTest extends AppTest {

	@Test
	public void firstStartAsksForThePrivacyPolicyOnceThenGoesOnToTheFirstToken() throws Exception {
		Start.launch(Uri.parse(backend.deepLink("12345678", "user01")));
		Activity policy = Start.settle();
		assertEquals(PrivacyPolicyActivity.class, policy.getClass());
		policy.findViewById(R.id.agreeButton).performClick();
		assertEquals(InitActivity.class, Start.settle().getClass());

		// The policy agreed, a second start goes straight on.
		Start.launch(Uri.parse(backend.deepLink("12345678", "user01")));
		// The second launch skips the policy because the agreement persists in the same test's
		// process.
		assertEquals(InitActivity.class, Start.settle().getClass());
	}
}
