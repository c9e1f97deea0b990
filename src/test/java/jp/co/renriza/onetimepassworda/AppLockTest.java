/*
 * Registers user01's token, turns on the app lock with code 24680 from the settings screen, and
 * restarts the app. A wrong code must bring up the A914-G1500 dialog and keep the lock screen. The
 * right code must lead to PIN entry. The backend server comes from AppTest.
 */
package jp.co.renriza.onetimepassworda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;

public class AppLockTest extends AppTest {

	@Test
	public void lockCodeIsAskedAtTheNextStartAndAWrongOneRefused() throws Exception {
		FirstTokenTest.openCode(backend, "main");
		Screens.tap("設定");
		Screens.tap(R.id.S11_btn_app_lock);
		Screens.tap(R.id.S19_iv_app_lock);
		Screens.tap("OK");
		Screens.type(R.id.S19_et_app_lock_code, "24680");
		Screens.type(R.id.S19_et_app_lock_code_conf, "24680");
		Screens.tap(R.id.S19_btn_decide);
		assertTrue(Screens.shows("アプリロック設定"));

		// the person quits from the menu and starts the app again
		shadowOf(Start.top()).clickMenuItem(0);
		Start.settle();
		// A null Uri starts the app normally rather than from a deep link, so the lock screen must
		// come first.
		Start.launch(null);
		assertEquals(AppLockActivity.class, Start.settle().getClass());
		Screens.type(R.id.S40_et_applock_code, "24681");
		Screens.tap(R.id.S40_btn_decide);
		assertTrue(Screens.shows("入力内容に誤りがあります。(A914-G1500)"));
		Screens.tap("OK");
		assertEquals(AppLockActivity.class, Start.top().getClass());
		Screens.type(R.id.S40_et_applock_code, "24680");
		Screens.tap(R.id.S40_btn_decide);
		assertEquals(InputPinActivity.class, Start.top().getClass());
	}
}
