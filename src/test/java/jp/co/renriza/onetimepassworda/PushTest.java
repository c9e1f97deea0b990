/*
 * Simulates push messages for a registered token by calling the app's messaging service directly.
 * It then reads the posted notifications through Robolectric's shadow NotificationManager and
 * follows their content intents into the app. The helper leaves the backend's token record and the
 * service in fields, so each test can check the stored token or deliver further messages. The info
 * field carries the service id and the token serial, separated by a tab.
 */
package jp.co.renriza.onetimepassworda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.SystemClock;

import com.google.firebase.messaging.RemoteMessage;

import backend.Store;
import jp.co.renriza.onetimepassworda.common.GcmIntentService;

public class PushTest extends AppTest {

	private Store.Token token;
	private GcmIntentService service;

	/** signer01's token registered, and a push asking to confirm its transaction handed to the service: the notifications. */
	private NotificationManager pushForTheSignersToken() throws Exception {
		FirstTokenTest.register(backend, "87654321", "signer01", "sign1234", "");
		Screens.tap("OK"); // the service's caution on its first code
		// Only one token is registered, so the first one in the backend's store is signer01's.
		token = backend.store().tokens.values().iterator().next();

		// Firebase hands the message to the service; it posts a notification
		service = Robolectric.setupService(GcmIntentService.class);
		service.onMessageReceived(new RemoteMessage.Builder("push@fcm.googleapis.com").addData("message", "取引確認のお願い")
				.addData("info", "87654321\t" + token.serial.replaceFirst("^0*", "")).build());
		return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Test
	public void pushOpensTheTransactionOfItsTokenAndANewPushTokenReachesTheServer() throws Exception {
		NotificationManager manager = pushForTheSignersToken();
		assertEquals(1, shadowOf(manager).getAllNotifications().size());
		Notification notification = shadowOf(manager).getAllNotifications().get(0);
		assertEquals("取引確認のお願い", notification.extras.getString(Notification.EXTRA_TITLE));

		// tapping it starts the app on the transaction of that service's token
		notification.contentIntent.send();
		Start.settle();
		// The description of the top activity from Start.screen serves as the assertion's failure
		// message.
		assertTrue(Start.screen(Start.top()), Screens.shows("振込 10,000円 → 口座 1234567"));
		assertTrue(Screens.shows("Signing Service"));

		// a new push token is kept and sent (type 12) when the OTP screen shows next
		service.onNewToken("fcm-token-2");
		Screens.tap("OTP");
		// The backend's token record now holds the new push token.
		assertEquals("fcm-token-2", token.pushDeviceId);
	}

	@Test
	public void tappingTheOlderOfTwoNotificationsOpensItsOwnMessage() throws Exception {
		// a message for this token, then a second later one for a token not on this device
		NotificationManager manager = pushForTheSignersToken();
		// A second passes between the two messages, so the other notification is the newer one.
		SystemClock.sleep(1000);
		service.onMessageReceived(new RemoteMessage.Builder("push@fcm.googleapis.com").addData("message", "別の端末のお知らせ")
				.addData("info", "87654321\t999999999").build());
		assertEquals(2, shadowOf(manager).getAllNotifications().size());
		Notification first = null;
		// Picks the notification by its title; if none matches, first stays null and the send
		// below fails the test.
		for (Notification n : shadowOf(manager).getAllNotifications()) {
			if ("取引確認のお願い".equals(n.extras.getString(Notification.EXTRA_TITLE))) {
				first = n;
			}
		}

		// tapping the older one starts the app on the transaction of its token
		first.contentIntent.send();
		Start.settle();
		assertTrue(Start.screen(Start.top()), Screens.shows("振込 10,000円 → 口座 1234567"));
	}
}
