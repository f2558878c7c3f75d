/*
 * Turns incoming Firebase Cloud Messaging data messages into system notifications and records
 * refreshed registration tokens. onNewToken saves the token to default shared preferences and sets
 * UPDATE_FIREBASE_FLAG. FireStoreUtilities later reads that flag, copies the token into the user
 * document and clears the flag. onMessageReceived looks up the NotificationManager once and sets
 * up the admin channel on Android O and above. It then posts a notification on that channel, built
 * from the message's data map.
 */
package io.github.bratalor.cappuccinochat.notifications;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import io.github.bratalor.cappuccinochat.R;

import java.util.Random;

import static io.github.bratalor.cappuccinochat.utilities.Strings.ADMIN_CHANNEL_ID;
import static io.github.bratalor.cappuccinochat.utilities.Strings.FIREBASE_TOKEN_KEY;
import static io.github.bratalor.cappuccinochat.utilities.Strings.UPDATE_FIREBASE_FLAG;

public class CappuccinoFirebaseMessagingService extends FirebaseMessagingService {

    NotificationManager notificationManager;

    @Override
    public void onNewToken(String s) {
        super.onNewToken(s);
        Log.d("TOKEN NEW_TOKEN", "New token received");

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
        // The flag marks the token as not yet written to Firestore; FireStoreUtilities pushes it
        // on its next successful pass.
        editor.putString(FIREBASE_TOKEN_KEY, s).putBoolean(UPDATE_FIREBASE_FLAG, true).apply();
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        Log.d("TOKEN MESSAGE RECEIVED", "TOKEN");

        // The system service is looked up on the first message only and reused afterwards.
        if (notificationManager == null) {
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }

        // Notification channels exist only from Android O, and a notification posted on those
        // versions needs its channel created first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            setupChannels();
        }

        Random random = new Random();
        // A random ID in 0..59999 usually keeps a new notification from replacing an earlier one.
        // If two messages draw the same ID, the later one replaces the earlier.
        int m = random.nextInt(60000);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, ADMIN_CHANNEL_ID)
                .setSmallIcon(R.drawable.default_notification_icon)
                .setContentTitle(remoteMessage.getData().get("title"))
                .setContentText(remoteMessage.getData().get("message"))
                .setPriority(NotificationCompat.PRIORITY_DEFAULT);

        notificationManager.notify(m, notificationBuilder.build());

    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private void setupChannels() {
        CharSequence adminChannelName = getString(R.string.notifications_admin_channel_name);
        String adminChannelDescription = getString(R.string.notifications_admin_channel_description);

        NotificationChannel adminChannel;
        // The channel is created with low importance, so its notifications arrive without sound.
        adminChannel = new NotificationChannel(ADMIN_CHANNEL_ID, adminChannelName, NotificationManager.IMPORTANCE_LOW);
        adminChannel.setDescription(adminChannelDescription);
        adminChannel.enableLights(true);
        adminChannel.setLightColor(Color.RED);
        adminChannel.enableVibration(true);

        if (notificationManager != null) {
            notificationManager.createNotificationChannel(adminChannel);
        }
    }

}
