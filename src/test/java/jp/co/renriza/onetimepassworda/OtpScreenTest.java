package jp.co.renriza.onetimepassworda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

public class OtpScreenTest extends AppTest {

	/**
	 * Reads what a TextView on the top screen shows now; Screens.view throws an AssertionError if
	 * the id is not on that screen.
	 */
	private static String text(int id) {
		return Screens.<TextView>view(id).getText().toString();
	}

	@Test
	public void codeCountsDownAndTheNextCodeFollowsWhenTheTimeRunsOut() throws Exception {
		FirstTokenTest.openCode(backend, "");
		// The time passed is set 2 s back because openCode already showed the code before this
		// line runs.
		String first = FirstTokenTest.assertShowsCode(backend, "user01", System.currentTimeMillis() - 2000);
		int remaining = Integer.parseInt(text(R.id.S10_tv_time));
		// The count must lie in 0..59; the assertion message is the value read, so a failure shows
		// it.
		assertTrue(remaining + "", remaining >= 0 && remaining < 60);
		Start.settle();
		// A settle lasts at least 1.5 s, so either the count went down or the period ended and a
		// new code replaced the old one. For example, read 0, then the next code shows with about
		// 59 left: the count is not lower, but the code differs.
		assertTrue(Integer.parseInt(text(R.id.S10_tv_time)) < remaining || !text(R.id.S10_tv_otp_code).equals(first));

		// 65 s is a little more than one whole period of at most 60 s, so the loop ends by itself
		// if the code never changes.
		long deadline = System.currentTimeMillis() + 65000;
		while (text(R.id.S10_tv_otp_code).equals(first) && System.currentTimeMillis() < deadline) {
			Start.settle();
		}
		// The new code was shown during the last settle, so the start time is again moved back 2
		// s.
		long from = System.currentTimeMillis() - 2000;
		assertNotEquals(first, FirstTokenTest.assertShowsCode(backend, "user01", from));
		// The loop stops within one settle of the change, so the new code still has most of its
		// period left.
		assertTrue(Integer.parseInt(text(R.id.S10_tv_time)) > 50);
	}

	@Test
	public void copyPutsTheCodeOnTheClipboardAndTheBannerAddsItToTheUrl() throws Exception {
		FirstTokenTest.openCode(backend, "");
		// both taps before the looper runs again: the code cannot turn over in between
		String code = text(R.id.S10_tv_otp_code);
		// A plain performClick with no settle, so the looper does not run between reading the code
		// and copying it.
		Screens.view(R.id.S10_btn_copy).performClick();
		ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals(code, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

		// banner 1 has otpAddFlg 1: the browser gets the banner's URL with the code added
		Screens.view(R.id.S10_iv_01).performClick();
		// The banner tap is not followed by settle, so the browser intent is still in the activity
		// shadow's queue. It names no component, so settle would not open it as a screen anyway.
		Intent browser = shadowOf(Start.top()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		// Expected URL is banner 1's stored URL with the code concatenated, e.g. a URL ending in
		// "?otp=" plus "123456".
		assertEquals(backend.store().services.get("12345678").pictures[0][1] + code, browser.getDataString());
	}

	/** The dialog showing on top, as a person sees it (a later progress dialog may have come and gone). */
	private static AlertDialog showingDialog() {
		// Walks from the newest dialog to the oldest and returns the first one still showing. The
		// cast requires that dialog to be an AlertDialog.
		for (int i = ShadowDialog.getShownDialogs().size() - 1; i >= 0; i--) {
			if (ShadowDialog.getShownDialogs().get(i).isShowing()) {
				return (AlertDialog) ShadowDialog.getShownDialogs().get(i);
			}
		}
		return null;
	}

	@Test
	public void cautionMessageForTheServicesOfOtpWarning() throws Exception {
		// OTP_WARNING (res/values/strings.xml) is "8765": the signing service 87654321 gets the caution
		FirstTokenTest.register(backend, "87654321", "signer01", "sign1234", "");
		// The caution appears twice: as the dialog's message and as the S10_tv_caution line on the
		// screen.
		String caution = RuntimeEnvironment.getApplication().getString(R.string.FORMS10_MSG3);
		assertEquals(caution, shadowOf(showingDialog()).getMessage().toString());
		assertEquals(View.VISIBLE, Screens.view(R.id.S10_tv_caution).getVisibility());
		showingDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Start.settle();
		// After OK and a settle, no dialog is left showing.
		assertNull(showingDialog());

		// shown once in 90 days: back on the OTP tab only the caution line remains
		Screens.tap("取引確認");
		Screens.tap("OTP");
		assertNull(showingDialog());
		assertEquals(View.VISIBLE, Screens.view(R.id.S10_tv_caution).getVisibility());
	}

	@Test
	public void serviceDataIsRefreshedFromTheBackendWhenTheCodeIsShown() throws Exception {
		FirstTokenTest.openCode(backend, "");
		assertTrue(Screens.shows("テスト銀行"));
		// Changes the stored service name in place, as if the server's data had changed after the
		// first display.
		backend.store().services.get("12345678").name = "新テスト銀行";
		Screens.tap("設定");
		Screens.tap("OTP");
		// The new name can only come from a new fetch made when the OTP tab is shown again.
		assertTrue(Screens.shows("新テスト銀行"));
	}
}
