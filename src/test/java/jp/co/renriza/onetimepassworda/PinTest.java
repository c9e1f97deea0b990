/*
 * Robolectric tests of the PIN screen shown after a token is registered. A three-digit PIN is
 * refused with message A913 and the PIN screen stays. A four-digit PIN opens a code that must
 * begin with that PIN. A PIN saved through the biometric setup screen is filled in after a
 * successful biometric prompt and opens the code the same way.
 */
package jp.co.renriza.onetimepassworda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;

import android.hardware.biometrics.BiometricManager;
import android.widget.TextView;

public class PinTest extends AppTest {

	@Test
	public void pinOfFourToEightDigitsOpensTheCode() throws Exception {
		FirstTokenTest.register(backend, "12345678", "user01", "pass1234", "");
		// Three digits is one short of the four-digit minimum the test name gives.
		Screens.type(R.id.S09_et_pin, "123");
		Screens.tap(R.id.S09_btn_decide);
		assertTrue(Screens.shows("A913"));
		Screens.tap("OK");
		// OK only closes the message; the app stays on InputPinActivity for another try.
		assertEquals(InputPinActivity.class, Start.top().getClass());
		Screens.type(R.id.S09_et_pin, "1234");
		// Taken just before the tap that opens the code, as the earliest time the code may belong
		// to.
		long from = System.currentTimeMillis();
		Screens.tap(R.id.S09_btn_decide);
		assertTrue(FirstTokenTest.assertShowsCode(backend, "user01", from).startsWith("1234"));
	}

	@Test
	public void pinAutoFillIsSetUpWithBiometricsAndTheStoredPinIsUsed() throws Exception {
		ShadowBiometricManager biometrics = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(BiometricManager.class));
		// Robolectric's BiometricManager shadow reports that authentication is possible, so the
		// app treats biometrics as available.
		biometrics.setCanAuthenticate(true);
		FirstTokenTest.register(backend, "12345678", "user01", "pass1234", "");
		Screens.tap("生体認証でPIN入力");
		assertEquals(SettingPinAutoInputActivity.class, Start.top().getClass());
		Screens.tap(R.id.S70_btn_fingerprint);
		Screens.type(R.id.S70_pin, "1234");
		Screens.tap(R.id.S70_btn_decide);
		// back on the PIN screen, the prompt asks for the biometric instead of the PIN
		assertEquals(InputPinActivity.class, Start.top().getClass());
		// With auto-fill set up, the PIN field is left empty and a biometric prompt is open
		// instead.
		assertEquals("", Screens.<TextView>view(R.id.S09_et_pin).getText().toString());
		assertNotNull(ShadowBiometricPrompt.getCurrentPrompt());
		long from = System.currentTimeMillis();
		ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
		// The success callback's work runs on the looper, so settle is needed before the code
		// screen is reached.
		Start.settle();
		assertTrue(FirstTokenTest.assertShowsCode(backend, "user01", from).startsWith("1234"));
	}
}
