/*
 * Receives push messages: a data payload is only logged, and a notification payload is shown as a
 * system notification whose tap opens MainActivity in a fresh task.
 */
package cim.kinomuza;

import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    public String tag = "test333";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        if (remoteMessage.getData().size() > 0) {
            Log.d(tag, "Message data payload: " + remoteMessage.getData());
        }

        // A message carrying only data produces no notification.
        if (remoteMessage.getNotification() != null) {
            sendNotification(remoteMessage.getNotification().getTitle(), remoteMessage.getNotification().getBody());
        }
    }

    private void sendNotification(String title, String body) {
        Intent intent = new Intent(this, MainActivity.class);
        // The two flags start MainActivity in a new task and clear any existing one, so the tap
        // always lands on a fresh MainActivity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);
        // Posts on channel "1", created just before posting on Android versions that use channels.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "1")
                .setSmallIcon(R.drawable.ic_kinomuza_logo_flag)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(body))
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);
        // Creating a channel whose id already exists does not change the existing one, so
        // repeating this for every message leaves it as first created.
        if (android.os.Build.VERSION.SDK_INT >= 26) ((android.app.NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(new android.app.NotificationChannel("1", getString(R.string.app_name), android.app.NotificationManager.IMPORTANCE_DEFAULT));
        // The fixed id 1 makes each new notification replace the one shown before.
        NotificationManagerCompat.from(this).notify(1, builder.build());

    }

    private void handleNow() {
        Log.d(tag, "hanle now");
    }
}
