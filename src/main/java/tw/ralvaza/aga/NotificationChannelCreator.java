/*
 * Registers an Android notification channel with default importance and badges shown, and logs the
 * id on success.
 */
package tw.ralvaza.aga;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.util.Log;

public class NotificationChannelCreator {

    /**
     * Exists only on API 26 and later, so callers must check the SDK level first. Any failure is
     * printed and swallowed, and re-creating an existing id does not add a duplicate.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    public static void createChannel(final Context context, final String id, final String name, final String description){
        try {
            NotificationChannel channel = new NotificationChannel(id, name, NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription(description);
            channel.setShowBadge(true);

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);
            
            Log.d("NotificationChannelCreator", "createNotificationChannel id" + id);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
