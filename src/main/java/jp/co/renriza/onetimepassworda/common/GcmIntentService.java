/*
 * Receives Firebase Cloud Messaging data messages and turns each one that has non-empty "message"
 * and "info" values into a system notification. Tapping the notification starts StartActivity with
 * pushStartFlg set and the "info" text as pushMessage. onNewToken stores each new registration
 * token through AppSessionUtils.saveDeviceId. On API 26 and later, every notification goes to one
 * fixed channel, which is created again before each post.
 */
package jp.co.renriza.onetimepassworda.common;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;
import java.util.Random;

import jp.co.renriza.onetimepassworda.R;
import jp.co.renriza.onetimepassworda.StartActivity;
import jp.co.renriza.onetimepassworda.utils.AppSessionUtils;

/**
 * サーバーからのPUSH通知受信クラス
 */
public class GcmIntentService extends FirebaseMessagingService {

    /**
     * PUSH通知を設定して通知領域に表示する
     *
     * @param title   件名
     * @param message メッセージ
     */
    private void sendNotification(String title, String message) {
        NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

        // Android 8 から、通知にチャンネルを設定する必要がある
        if(Build.VERSION.SDK_INT >= 26) {
            // Creating a channel whose ID already exists does not reset importance or other
            // settings the user has changed, so recreating it for every notification keeps the
            // user's choices.
            NotificationChannel notificationChannel = new NotificationChannel(
                    "OtpaChannelTs", // チャンネルID
                    "取引情報確認通知", // チャンネル名(ユーザーが確認できる)
                    NotificationManager.IMPORTANCE_DEFAULT); // 重要度をDEFAULTに設定
            // With private lock-screen visibility, the lock screen shows the public version built
            // below rather than the full notification.
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // StartActivityを起動する
        Intent intent = new Intent(getApplicationContext(), StartActivity.class);
        // The message text travels only in this extra. Neither builder sets content text, so the
        // notification itself shows just the title.
        intent.putExtra("pushStartFlg", true);
        intent.putExtra("pushMessage", message);
        // Each notification uses its own ID as the request code, so every notification keeps its
        // own PendingIntent and tapping it opens its own message.
        int notificationId = new Random(System.currentTimeMillis()).nextInt();
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), notificationId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        // ロック中に表示するための PublicVersion を作成
        Notification.Builder builderPublic = new Notification.Builder(this);
        builderPublic.setSmallIcon(R.drawable.push_icon);
        builderPublic.setContentTitle(title);          // 件名を設定
        builderPublic.setContentIntent(pendingIntent); // PendingIntentを設定
        builderPublic.setAutoCancel(true);             // クリックで自動キャンセル
        if(Build.VERSION.SDK_INT >= 26) {
            builderPublic.setChannelId("OtpaChannelTs");
        }

        // Notification.Builderを作成
        Notification.Builder builder = new Notification.Builder(this);
        builder.setSmallIcon(R.drawable.push_icon);
        builder.setContentTitle(title);          // 件名を設定
        builder.setContentIntent(pendingIntent); // PendingIntentを設定
        builder.setAutoCancel(true);             // クリックで自動キャンセル
        // setPublicVersion exists only from API 21, which is why it is guarded.
        if(Build.VERSION.SDK_INT >= 21) {
            builder.setPublicVersion(builderPublic.build()); // ロック中は PublicVersionに設定したものを表示する
        }
        if(Build.VERSION.SDK_INT >= 26) {
            builder.setChannelId("OtpaChannelTs"); // チャンネルを設定
        }

        // ランダムなIDで通知する
        notificationManager.notify(notificationId, builder.build());
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        remoteMessage.getFrom();
        // The title is read from the "message" key and the text from "info". A message with an
        // empty data map, or with either value missing or empty, produces no notification.
        Map<String,String> dataMap = remoteMessage.getData();
        if (dataMap != null && !dataMap.isEmpty()) {
            // 受信データから件名とメッセージを取得
            String title = dataMap.get("message");
            String message = dataMap.get("info");

            // 通知メッセージを表示
            if(!TextUtils.isEmpty(title) && !TextUtils.isEmpty(message)) {
                sendNotification(title, message);
            }
        }
    }

    @Override
    public void onNewToken(String s) {
        // Receives the new FCM registration token and saves it as the device ID.
        AppSessionUtils.saveDeviceId(s);
    }
}
