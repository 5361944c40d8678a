/*
 * Handles Firebase messages on the device. It adds the sent time, message id and sender to the
 * data map, passes title, body and data to the FCM helper for Unity, and then posts a notification
 * that reopens StartActivity. A second, richer builder reads a JSON option string whose layout,
 * tag, icon and img fields pick the text, the small icon and whether an image is downloaded over
 * HTTP. That image is padded to a 1.8 width-to-height ratio and shown as a big picture, and
 * tapping the notification opens the given URL under a custom scheme.
 */
package tw.ralvaza.libs.fcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import tw.ralvaza.aga.R;
import tw.ralvaza.aga.StartActivity;
import tw.ralvaza.util.Util;

public class ColoplFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "ColoplFirebaseMessagingService";


    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.getFrom());
        Map<String,String> data = remoteMessage.getData();

        if(data == null)return;

        String title = "";
        String body = "";
        RemoteMessage.Notification notification = remoteMessage.getNotification();

        if(notification != null){
            title = notification.getTitle();
            body = notification.getBody();
        }

        // A notification with a null title falls back to the app name. A data-only message keeps
        // the empty title set above, so it is posted with no title.
        if(title == null){
            title = getString(R.string.app_name);
        }

        if(data != null){
            // These entries go into the map given to the helper, though its JSON copies only
            // title, body, key, action and actionargs.
            data.put("google.sent_time", String.valueOf(remoteMessage.getSentTime()));
            data.put("google.message_id", String.valueOf(remoteMessage.getMessageId()));
            data.put("from", String.valueOf(remoteMessage.getFrom()));

            ColoplFCMHelper.onMessageReceived(title, body, data);

            // Unity is notified before the notification is posted, and both use the same title and
            // body.
            sendNotification(title, body);
        }


    }

    /**
     * Create and show a simple notification containing the received FCM message.
     *
     * @param messageBody FCM message body received.
     */
    private void sendNotification(String messageHead, String messageBody) {
        Intent intent = new Intent(this, StartActivity.class);
        // CLEAR_TOP brings an existing StartActivity forward and finishes the activities above it,
        // instead of stacking another one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // With the fixed request code 0 and FLAG_ONE_SHOT, this intent can be sent only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_notification0)
                .setContentTitle(messageHead)
                .setContentText(messageBody)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent)
                .setChannelId(getString(R.string.notification_channel));

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // The notification ID is always 0, so each new message replaces the one still shown.
        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
    }

    /**
     * Builds a notification from an option JSON such as
     * {"layout":3,"tag":"t","icon":2,"title":"T","message":"M"} plus an img address. A null or
     * unparsable option keeps layout 0, tag "" and the default icon, so only the text-only branch
     * runs.
     */
    private void sendNotificationV2(Context context, String subject, String message, String url, String option)
    {

        Util.dLog(TAG, "sendNotification: subject = " + subject + ", message = " + message + ", url = " + url + ", option = " + option);

        String tag = "";
        String title = getString(R.string.notification_title);

        int layout = 0;
        int icon = R.drawable.ic_notification0;
        int localIconId;

        Bitmap notificationLargeIcon = null;
        Bitmap bigPicture = null;
        JSONObject optionJson = null;
        if(option != null)
        {
            try
            {
                optionJson = new JSONObject(option);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }

            if(optionJson != null)
            {
                layout = optionJson.optInt("layout", 0);
                tag = optionJson.optString("tag", "");

                // Example: icon 2 looks up ic_notification2. A missing icon field gives -1, and
                // any name with no matching drawable makes the lookup return 0, so the default
                // icon stays.
                localIconId = optionJson.optInt("icon", -1);
                // 対応するdrawableが存在する場合のみアイコンを差し替える
                if((localIconId = getIdentifier(context, "ic_notification" + localIconId, "drawable")) != 0)
                {
                    icon = localIconId;
                }
            }
        }

        // optionJson is never null here when layout is 1 to 5, because layout stays 0 unless the
        // option parsed. Layouts 1 to 3 replace title and message with option fields, which
        // default to empty strings. Layouts 0, 4 and 5 keep the notification_title resource and
        // the given message.
        switch(layout)
        {
            case 1:	/* imgをLargeIconに使用 */
            case 2:
                title = optionJson.optString("title", "");
                message = optionJson.optString("message", "");
                String imgUrl1 = optionJson.optString("img", "");
                if(!imgUrl1.equals(""))
                {
                    notificationLargeIcon = getImage(imgUrl1);
                }

                // Falls back to the bundled large icon when img is empty or the download fails.
                if(notificationLargeIcon == null)
                {
                    notificationLargeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_notification_large);
                }
                break;

            case 3:	/* タイトル + メッセージ (bigPicture) */
                title = optionJson.optString("title", "");
                message = optionJson.optString("message", "");
                notificationLargeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_notification_large);

                String imgUrl2 = optionJson.optString("img", "");
                if(!imgUrl2.equals(""))
                {
                    bigPicture = getImage(imgUrl2);
                    // A failed download gives null, which convertBigPicture passes back, so no
                    // big-picture style is set below.
                    bigPicture = convertBigPicture(bigPicture);
                }
                break;

            case 4:	/* bigPicture */
            case 5:
                notificationLargeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_notification_large);
                String imgUrl3 = optionJson.optString("img", "");
                if(!imgUrl3.equals(""))
                {
                    bigPicture = getImage(imgUrl3);
                    bigPicture = convertBigPicture(bigPicture);
                }
                break;
            default:	/* タイトル + メッセージ 文字列のみ */
                notificationLargeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_notification_large);
                break;
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder
                .setTicker(title)
                .setContentTitle(title)
                .setContentText(message)
                .setContentIntent(createPendingIntent(url, tag))
                .setDefaults(Notification.DEFAULT_SOUND)
                .setAutoCancel(true);

        // bigPictureが存在する場合、BigPictureStyleを生成
        if(bigPicture != null)
        {
            NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle();
            bigPictureStyle.bigPicture(bigPicture);
            builder.setStyle(bigPictureStyle);
        }

        // Ver5.0未満はsetSmallIcon()に透過Iconを指定しなければならないため、setLargeIcon()も使う。
        // LollipopからはsetSmallIcon()に通常通りのIcon指定、setLargeIcon()使用しない
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            builder
                    .setSmallIcon(icon)
                    .setLargeIcon(notificationLargeIcon);
        } else {
            builder
                    .setSmallIcon(icon);
        }
        NotificationManager manager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        // The tag and the app_name resource id together form the notification's identity.
        // Cancelling first removes any shown notification with that identity, so this one is
        // posted anew rather than updated in place.
        manager.cancel(tag, R.string.app_name);
        manager.notify(tag, R.string.app_name, builder.build());
    }

    private int getIdentifier(Context context, String name, String type)
    {
        return context.getResources().getIdentifier(
                name, type, context.getPackageName());
    }

    /**
     * url文字列からスキームを置き換え、テキスト解析してIntentを組み立てPendingIntentを生成
     * お知らせを識別するハッシュのテキストも付加
     *
     * @param url	通知を起動する際のスキーム文字列を指定
     * @param tag
     * @return
     */
    private PendingIntent createPendingIntent(String url, String tag)
    {
        url = url.replaceFirst("http://", "twsonetaga://");

        // 発行時刻を取得してそれぞれのurlに付加
        Long epochTime = System.currentTimeMillis();
        url += (url.contains("?")) ? "&" : "?";
        url += "rt=" + epochTime;

        // Intent、PendingIntent生成
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // The extras carry the same id and tag used in notify, so whoever receives the intent has
        // what was used to post it.
        intent.putExtra("notifyid", R.string.app_name);
        intent.putExtra("notifytag", tag);
        // FLAG_UPDATE_CURRENT refreshes the extras of a matching PendingIntent, and the rt
        // timestamp gives each call a distinct URI.
        return PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * http通信でImageを取得、Bitmapオブジェクトを返還
     * "java.net"ライブラリを使用
     *
     * @param	imgUrl 取得する画像のURL
     *
     * @return　取得に失敗した場合NULL
     */
    private Bitmap getImage(String imgUrl)
    {
        URL img_url = null;
        HttpURLConnection conn = null;
        InputStream is = null;
        Bitmap bmp = null;

        try
        {
            // Blocks the calling thread on the network. It returns null on an IOException or when
            // the bytes do not decode to an image.
            img_url = new URL(imgUrl);
            conn = (HttpURLConnection)img_url.openConnection();
            conn.setDoInput(true);
            conn.connect();

            is = conn.getInputStream();
            bmp = BitmapFactory.decodeStream(is);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        return bmp;
    }

    /**
     * 横幅と縦幅の比が1.8になるよう余白を足し、元画像を中央に配置したBitmapを生成
     *
     * @param	originBitmap 画像のBitmap
     */
    private Bitmap convertBigPicture(Bitmap originBitmap)
    {
        if(originBitmap == null)
        {
            return null;
        }

        Bitmap toBitmap;
        int bmpHeight = originBitmap.getHeight();
        int bmpWidth  = originBitmap.getWidth();
        Bitmap.Config config = originBitmap.getConfig();

        int[] pixels = new int[bmpWidth * bmpHeight];
        // The pixels are copied with a stride equal to the width, so they can be written into the
        // larger bitmap at an offset.
        originBitmap.getPixels(pixels, 0, bmpWidth, 0, 0, bmpWidth, bmpHeight);

        // BigPictureの表示比率
        float ratio = 1.8f;

        // 横に長い場合、縦幅を足して中央に配置
        // 縦に長い場合、横幅を足して中央に配置
        if(bmpWidth > bmpHeight * ratio)
        {
            // Example: 360x100 is wider than 100*1.8=180, so the height becomes 360/1.8=200 and
            // the image starts at y=(200-100)/2=50.
            toBitmap = Bitmap.createBitmap(bmpWidth, (int)(bmpWidth / ratio), config);
            toBitmap.setPixels(pixels, 0, bmpWidth, 0, (toBitmap.getHeight() - bmpHeight)/ 2, bmpWidth, bmpHeight);
        }
        else
        {
            // Example: 100x100 is not wider than 180, so the width becomes 180 and the image
            // starts at x=40. An image of 180x100 gets no padding.
            toBitmap = Bitmap.createBitmap((int)(bmpHeight * ratio), bmpHeight, config);
            toBitmap.setPixels(pixels, 0, bmpWidth, (toBitmap.getWidth() - bmpWidth)/ 2, 0, bmpWidth, bmpHeight);
        }

        return toBitmap;
    }
}
