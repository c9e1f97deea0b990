/*
 * A Robolectric test of renewing a token before it expires. The service's token life is set to 20
 * days, below CTF_CHECK_START_DAYS, so opening the code leads to UpdateBeforeExpiredActivity.
 * Tapping 更新 replaces the token with one of a new serial, and 次へ leads to TabActivity, which shows
 * the new serial and a code.
 */
package jp.co.renriza.onetimepassworda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import backend.Store;
import jp.co.renriza.onetimepassworda.common.TabActivity;

public class RenewalTest extends AppTest {

	@Test
	public void tokenNearExpiryIsRenewedBeforeTheCode() throws Exception {
		// tokens of the service run 20 days, inside the app's CTF_CHECK_START_DAYS
		backend.store().services.get("12345678").validDays = 20;
		// Guards the premise: if the resource value dropped to 20 or less, the renewal screen
		// would not be reached for the test's reason.
		assertTrue(20 < RuntimeEnvironment.getApplication().getResources().getInteger(R.integer.CTF_CHECK_START_DAYS));
		FirstTokenTest.openCode(backend, "main");
		assertEquals(UpdateBeforeExpiredActivity.class, Start.top().getClass());

		Store.Token old = FirstTokenTest.token(backend, "user01");
		// Raised before renewing, so the new token is issued for 365 days, outside the check
		// window.
		backend.store().services.get("12345678").validDays = 365;
		Screens.tap("更新");
		assertEquals(UpdateBeforeExpiredActivity.CompleteUpdateBeforeExpiredActivity.class, Start.top().getClass());
		Store.Token renewed = FirstTokenTest.token(backend, "user01");
		// A different serial proves a new token was issued rather than the old one kept.
		assertNotEquals(old.serial, renewed.serial);
		long from = System.currentTimeMillis();
		Screens.tap("次へ");
		assertEquals(TabActivity.class, Start.top().getClass());
		// replaceFirst("0*", "") strips leading zeros, e.g. "00012345" becomes "12345"; with no
		// leading zero it matches empty and changes nothing.
		assertTrue(Screens.shows("シリアル番号：" + renewed.serial.replaceFirst("0*", "")));
		FirstTokenTest.assertShowsCode(backend, "user01", from);
	}
}
