package jp.co.renriza.onetimepassworda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import backend.Store;
import jp.co.renriza.onetimepassworda.common.ErrorActivity;

public class TransactionErrorsTest extends AppTest {

	@Test
	public void serverCodeHourlyLimitBadMacAndMalformedIdAreReported() throws Exception {
		Store store = backend.store();
		store.services.get("87654321").maxTx = 1;
		FirstTokenTest.register(backend, "87654321", "signer01", "sign1234", "");
		Screens.tap("OK"); // the service's caution on its first code

		// the first transaction has expired (its time to live is short meanwhile): type 15 answers E2
		store.transactionTtlMillis = 1;
		Screens.tap("取引確認");
		assertTrue(Start.screen(Start.top()), Screens.shows("(S6E2-G2200)"));
		Screens.tap("OK");
		// 300000 ms, five minutes, so the second transaction stays live while it is signed.
		store.transactionTtlMillis = 300000;
		Store.Transaction second = store.queueTransaction("87654321", "signer01", null, "振込 3円", "済", "", "");

		// one signature an hour (the service's maxTx): the second is refused by the SDK, nothing is sent
		Screens.tap(R.id.S63_btn_update);
		Screens.type(R.id.S60_et_manual_input, "7654321");
		Screens.tap(R.id.S60_checkbox);
		Screens.tap(R.id.S60_btn_ok);
		Screens.tap("OK");
		Screens.tap(R.id.S61_btn_next);
		Screens.tap(R.id.S60_checkbox);
		Screens.tap(R.id.S60_btn_ok);
		Screens.tap("OK");
		assertTrue(Start.screen(Start.top()), Screens.shows("(A919-G2000)"));
		assertEquals("", second.state);
		Screens.tap("OK");

		// a TDP whose MAC does not verify: the SDK refuses it (the next one, fetched after a cancel)
		Store.Transaction badMac = store.queueTransaction("87654321", "signer01", null, "振込 1円", "済", "", "");
		badMac.badMac = true;
		Screens.tap(R.id.S60_btn_cancel);
		Screens.tap("OK");
		// The cancel is recorded before the bad-MAC transaction is fetched and refused.
		assertEquals("cancelled", second.state);
		assertEquals(ErrorActivity.class, Start.top().getClass());
		assertTrue(Start.screen(Start.top()), Screens.shows("(A999-G2024)"));

		// a transaction id that is not 10 digits, after the app is left and started again
		Screens.tap("終了");
		Screens.tap("はい");
		// Removed, so the restarted app fetches the malformed-id transaction rather than the
		// bad-MAC one again.
		store.user("87654321", "signer01").transactions.remove(badMac);
		store.queueTransaction("87654321", "signer01", "TX-0000001", "振込 2円", "済", "", "");
		// The same Application as before, so this is a restart: the open screens are paused and
		// stopped, not a new process.
		Start.launch(null);
		Start.settle();
		Screens.tap("取引確認");
		assertTrue(Start.screen(Start.top()), Screens.shows("(A999-G2209)"));
	}
}
