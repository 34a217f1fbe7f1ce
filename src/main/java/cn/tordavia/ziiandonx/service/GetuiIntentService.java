/*
 * Receives callbacks from the push SDK's intent service. The device token and client id are stored
 * in ConfigService's static fields and written to Config.ini at once, and online state changes are
 * only logged. Transparent message payloads are parsed as JSON into a title and content and posted
 * as a system notification that opens StartActivity. The notification channel is created first on
 * Android 8 and later. Every message uses NOTIFICATION_ID, so a new notification replaces one
 * still showing.
 */
package cn.tordavia.ziiandonx.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import cn.tordavia.ziiandonx.R;
import cn.tordavia.ziiandonx.activity.StartActivity;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.igexin.sdk.GTIntentService;
import com.igexin.sdk.message.GTTransmitMessage;

import java.util.Map;

/**
 * 个推信息接收
 */
public class GetuiIntentService extends GTIntentService {

    public static final String NOTIFICATION_CHANNEL_ID = "ANDON_CHANNEL_ID";
    public static final String NOTIFICATION_CHANNEL_NAME = "安灯通知";
    public static final int NOTIFICATION_ID = 1001;

    private ObjectMapper jsonMapper = new ObjectMapper();
    private TypeReference<Map<String, Object>> msgTypeReference = new TypeReference<Map<String, Object>>() {
    };

    /**
     * The lock belongs to each service instance and keeps each field assignment together with its
     * save within that instance.
     */
    private Object configLockObject = new Object();

    public GetuiIntentService() {
        jsonMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES,
                false);
    }

    @Override
    public void onReceiveDeviceToken(Context context, String s) {

        Log.e("intentSer", "onReceiveDeviceToken -> deviceToken = " + s);

        synchronized (configLockObject) {
            ConfigService.Push_Device_Token = s;

            //将配置存入硬盘
            ConfigService.saveToFile();
        }
    }

    @Override
    public void onReceiveClientId(Context context, String s) {

        Log.e("intentSer", "onReceiveClientId -> clientId = " + s);

        synchronized (configLockObject) {
            ConfigService.Push_Getui_CID = s;

            //将配置存入硬盘
            ConfigService.saveToFile();
        }
    }

    @Override
    public void onReceiveOnlineState(Context context, boolean b) {
        Log.e("intentSer", "onReceiveOnlineState -> "+(b?"online":"offline"));
    }

    @Override
    public void onReceiveMessageData(Context context, GTTransmitMessage gtTransmitMessage) {
        byte[] payload = gtTransmitMessage.getPayload();
        // new String(byte[]) decodes with the platform default charset.
        String payloadString = new String(payload);
        Log.i("intentSer", "receiver payload = " + payloadString);

        try {
            Map<String, Object> msgObj = jsonMapper.readValue(payloadString, msgTypeReference);
            // The payload must be a JSON object with "title" and "content" keys. A missing key
            // gives null, and toString then throws NullPointerException, which the catch below
            // logs, so no notification is shown.
            String title = msgObj.get("title").toString();
            String content = msgObj.get("content").toString();

            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                // Creating a channel whose id already exists does not add a second one, so
                // repeating this on each message keeps a single channel.
                NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, NOTIFICATION_CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);

                manager.createNotificationChannel(channel);
            }

            // Tapping the notification opens StartActivity.
            Intent intent = new Intent(context, StartActivity.class);
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
            // The builder names NOTIFICATION_CHANNEL_ID so the notification uses the channel
            // created above on Android 8 and later.
            Notification notification = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
                    .setContentTitle(title)
                    .setContentText(content)
                    .setSmallIcon(R.mipmap.launcher)
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(true)
                    .build();

            // Reusing the fixed id replaces any earlier notification from this service instead of
            // stacking a new one.
            manager.notify(NOTIFICATION_ID,notification);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
