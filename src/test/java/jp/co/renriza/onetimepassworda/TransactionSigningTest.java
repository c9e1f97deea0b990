package jp.co.renriza.onetimepassworda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import backend.Store;

public class TransactionSigningTest extends AppTest {

	@Test
	public void enableSigningThenApproveOneTransactionAndCancelTheNext() throws Exception {
		FirstTokenTest.openCode(backend, "");

		// the TS tab offers the switch; type 13 turns the token into a signing token (algorithm 4)
		Screens.tap("署名切替");
		Screens.tap("はい");
		assertTrue(Start.screen(Start.top()), Screens.shows("トランザクション署名に切り替えました。"));
		// Assumes the store holds only this test's token. With more than one, the pick depends on
		// map order.
		Store.Token token = backend.store().tokens.values().iterator().next();
		assertEquals(4, token.algorithm);

		// transactions queued for the user: the app fetches them (type 15), the SDK checks and decrypts the TDP
		Store.Transaction withInput = backend.store().queueTransaction("12345678", "user01", null, "振込 250,000円 → 口座 7654321",
				"振込を受け付けました", "振込先口座番号を入力", "7654321");
		Store.Transaction plain = backend.store().queueTransaction("12345678", "user01", null, "振込 10,000円 → 口座 1234567",
				"送金を受け付けました", "", "");
		// Queued so that the cancel of the second transaction can be seen to move on to a third.
		backend.store().queueTransaction("12345678", "user01", null, "振込 3,000円 → 口座 1111111", "受付済み", "", "");
		Screens.tap(R.id.S63_btn_update);
		assertTrue(Start.screen(Start.top()), Screens.shows("振込 250,000円 → 口座 7654321"));
		assertTrue(Screens.shows("振込先口座番号を入力"));

		// approve: the signature over the transaction goes to the server (type 16), which verifies it
		Screens.type(R.id.S60_et_manual_input, "7654321");
		Screens.tap(R.id.S60_checkbox);
		Screens.tap(R.id.S60_btn_ok);
		Screens.tap("OK");
		assertEquals("approved", withInput.state);
		assertTrue(Start.screen(Start.top()), Screens.shows("振込を受け付けました"));

		// next transaction, cancelled: recorded as a cancel, and the one after it is shown
		Screens.tap(R.id.S61_btn_next);
		assertTrue(Start.screen(Start.top()), Screens.shows("振込 10,000円 → 口座 1234567"));
		Screens.tap(R.id.S60_btn_cancel);
		Screens.tap("OK");
		// The cancel reaches the server as its own state, distinct from the untouched empty state.
		assertEquals("cancelled", plain.state);
		assertTrue(Start.screen(Start.top()), Screens.shows("振込 3,000円 → 口座 1111111"));
	}
}
