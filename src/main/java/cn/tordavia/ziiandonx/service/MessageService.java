/*
 * Keeps a foreground service alive that holds a TCP connection to the message server, talks a
 * small binary frame protocol over it, and turns pushed messages into system notifications.
 * onStartCommand registers the notification channel, shows the status notification and starts a
 * background worker thread. The worker reconnects whenever the socket is missing or closed and
 * sends a heartbeat frame every two seconds. It reads whole frames, and for each message frame it
 * posts notifications through the handler and sends back an acknowledgement frame. The volatile
 * working flag is the stop signal shared between onDestroy and the worker. The worker calls
 * startForegroundByMessage again to update the status text.
 */
package cn.tordavia.ziiandonx.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import cn.tordavia.ziiandonx.R;
import cn.tordavia.ziiandonx.activity.ExitActivity;
import cn.tordavia.ziiandonx.activity.WebActivity;
import cn.tordavia.ziiandonx.pojo.MessagePojo;
import cn.tordavia.ziiandonx.util.ByteUtil;
import cn.tordavia.ziiandonx.util.StringUtil;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.DataInputStream;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;

public class MessageService extends Service {

    public static final String Tag = "TordaviaMessageService";

    public static final int SERVICE_ID = 10001;
    public static final int SERVICE_REQUEST_CODE = 20001;

    public static final String CHANNEL_ID = "Tordavia.Message";
    public static final String CHANNEL_NAME = "安灯消息";
    public static final String CHANNEL_DESCRIPTION = "用以接收安灯消息";
    public static final int CHANNEL_IMPORTANCE = NotificationManager.IMPORTANCE_HIGH;
    public static final int CHANNEL_NOTIFICATION_ID = 50001;

    /**
     * Every frame in either direction has this layout: this begin byte, a command byte, a 4-byte
     * payload length, the payload, two more bytes (sent as zeros by this client), then the end
     * byte. So a frame is always 9 bytes longer than its payload.
     */
    private static final byte BYTE_VALUE_BEGIN = (byte) 0x68;// 起始字节
    private static final byte BYTE_VALUE_CS_HEART_REQUEST = (byte) 0x10;// 客户端->服务器,发送心跳消息请求指令
    private static final byte BYTE_VALUE_SC_HEART_RESPONSE = (byte) 0x11;// 服务器->客户端,心跳消息回复指令
    private static final byte BYTE_VALUE_SC_MESSAGE_REQUEST = (byte) 0x20;// 服务器->客户端,发送消息指令
    private static final byte BYTE_VALUE_CS_MESSAGE_RESPONSE = (byte) 0x21;// 客户端->服务器,接收消息回复指令
    private static final byte BYTE_VALUE_END = (byte) 0x16;// 终止字节

    /**
     * Set true in onStartCommand and false in onDestroy. It is volatile so the worker thread sees
     * the change and leaves its loop on its next pass.
     */
    private volatile boolean working = false;
    /**
     * Created in onStartCommand, so it is bound to the looper of the thread running that callback,
     * which is the main thread for a started service. The worker posts its notification work
     * through it.
     */
    private Handler handler;

    private MediaPlayer mediaPlayer;

    /**
     * Running offset added to CHANNEL_NOTIFICATION_ID so each pushed message gets its own
     * notification id (50001, 50002, ...) instead of replacing the previous one. It is only
     * touched inside handler-posted code.
     */
    private int notificationId;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(Tag, "onStartCommand(Intent intent, int flags, int startId)");
        // Must be set before startMessageTask, because the worker loop runs only while this is
        // true.
        this.working = true;
        this.handler = new Handler();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Log.i(Tag, "创建通知通道");
            // Create the NotificationChannel, but only on API 26+ because
            // the NotificationChannel class is new and not in the support library
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, CHANNEL_IMPORTANCE);
            channel.setDescription(CHANNEL_DESCRIPTION);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
        // Shows the first status notification and promotes the service to foreground before the
        // worker starts. The worker later replaces this notification through the same SERVICE_ID.
        this.startForegroundByMessage(this.getString(R.string.message_status), this.getString(R.string.app_copyright));
        this.startMessageTask();
        // START_STICKY asks the system to recreate the service after it is killed. The intent may
        // then be null, which does no harm here because it is never read.
        return START_STICKY;
    }

    /**
     * Builds the custom status notification from the service_message layout, with source as the
     * status line and message as the second line. It then calls startForeground with the fixed
     * SERVICE_ID, so each call replaces the one status notification rather than adding another.
     * The exit button opens ExitActivity.
     */
    public void startForegroundByMessage(String source, String message) {
        Log.i(Tag, "创建通知样式:Step1");
        Intent exitIntent = new Intent(this.getApplicationContext(), ExitActivity.class);
        Log.i(Tag, "创建通知样式:Step2");
        PendingIntent pendingIntent = PendingIntent.getActivity(this.getApplicationContext(), SERVICE_REQUEST_CODE, exitIntent, PendingIntent.FLAG_IMMUTABLE);
        Log.i(Tag, "创建通知样式:Step3");
        RemoteViews contentView = new RemoteViews(this.getPackageName(), R.layout.service_message);
        contentView.setImageViewResource(R.id.message_iv_image, R.mipmap.launcher);
        contentView.setTextViewText(R.id.message_tv_status, source);
        contentView.setTextViewText(R.id.message_tv_message, message);
        contentView.setOnClickPendingIntent(R.id.message_btn_exit, pendingIntent);

        Log.i(Tag, "创建通知:Step1");
        Intent intent = new Intent(this.getApplicationContext(), WebActivity.class);
        PendingIntent contentIntent = PendingIntent.getActivity(this.getApplicationContext(), SERVICE_REQUEST_CODE, intent, PendingIntent.FLAG_IMMUTABLE);
        Log.i(Tag, "创建通知:Step2");
        Notification notification = new NotificationCompat
                .Builder(this.getApplicationContext(), CHANNEL_ID)
                .setSmallIcon(R.mipmap.launcher)
                .setContent(contentView)
                .build();
        Log.i(Tag, "启动前台服务/更新通知");
        this.startForeground(SERVICE_ID, notification);
    }

    /**
     * Starts looping playback of the raw mute resource, then starts the worker thread. onDestroy
     * stops and releases this player.
     */
    private void startMessageTask() {
        this.mediaPlayer = MediaPlayer.create(this, R.raw.mute);
        this.mediaPlayer.setLooping(true);
        this.mediaPlayer.start();
        new Thread(new Runnable() {
            @Override
            public void run() {
                Socket socket = null;
                // The account is read once when the thread starts. Heartbeats keep sending this
                // value even if ConfigService.Login_Account changes later.
                String account = ConfigService.Login_Account;
                // The first heartbeat is due two seconds after the thread starts; each send then
                // pushes the due time two seconds forward.
                long time = System.currentTimeMillis() + 2000;
                ObjectMapper mapper = new ObjectMapper();
                Log.i(Tag, "网络服务已启动");
                // Makes the disconnected status update appear once per outage, not on every retry;
                // retries come about every 100 ms while connecting keeps failing.
                boolean showDisConnectMessage = false;
                while (MessageService.this.working) {
                    try {
                        // Limits the loop to about ten passes a second. available() below does not
                        // block, so without this pause the thread would spin.
                        Thread.sleep(100);
                        // A missing, unconnected, closed or half-shut socket triggers a reconnect.
                        // The Socket constructor blocks until it connects or throws. A throw goes
                        // to the catch, which leaves socket null so the next pass tries again.
                        if (socket == null || (!socket.isConnected()) || socket.isClosed() || socket.isInputShutdown() || socket.isOutputShutdown()) {
                            Log.i(Tag, "服务器已断开");
                            if (showDisConnectMessage == false) {
                                showDisConnectMessage = true;
                                MessageService.this.startForegroundByMessage("服务器已断开", MessageService.this.getString(R.string.app_copyright));
                            }
                            socket = new Socket(ConfigService.Server_Host, ConfigService.Server_Message_Port);
                            Log.i(Tag, "服务器已连接");
                            showDisConnectMessage = false;
                            MessageService.this.startForegroundByMessage("服务器已连接", MessageService.this.getString(R.string.app_copyright));
                        }
                        if (time <= System.currentTimeMillis()) {
                            time = System.currentTimeMillis() + 2000;
                            //发送
                            // 发送心跳信息
                            byte uid[] = account.getBytes();
                            int uidLength = uid.length;
                            byte[] messageBytes = new byte[uidLength + 9];
                            int offset = 0;
                            messageBytes[offset] = BYTE_VALUE_BEGIN;
                            offset++;
                            messageBytes[offset] = BYTE_VALUE_CS_HEART_REQUEST;
                            offset++;
                            // The length is written big-endian, high byte first.
                            messageBytes[offset++] = (byte) (uidLength >> 24);
                            messageBytes[offset++] = (byte) (uidLength >> 16);
                            messageBytes[offset++] = (byte) (uidLength >> 8);
                            messageBytes[offset++] = (byte) uidLength;
                            // copy uid
                            ByteUtil.copy(uid, 0, uidLength, messageBytes, offset);
                            offset += uidLength;
                            messageBytes[offset] = (byte) 0x00;
                            offset++;
                            messageBytes[offset] = (byte) 0x00;
                            offset++;
                            messageBytes[offset] = BYTE_VALUE_END;
                            // A failed write throws into the catch, which drops the connection so
                            // the next pass reconnects.
                            socket.getOutputStream().write(messageBytes);
                            socket.getOutputStream().flush();
                            Log.d(Tag, "客户端->服务器,发送心跳请求:" + account);
                        }
                        // Drains every frame whose first bytes are already waiting. Once a frame
                        // has started, readFully blocks until the rest arrives. If the stream ends
                        // first it throws EOFException, which forces a reconnect.
                        while (socket.getInputStream().available() > 0) {
                            // 逐帧读取:多帧可同时到达,一帧也可分多次到达;帧长 = 6 + 内容长度 + 3
                            DataInputStream input = new DataInputStream(socket.getInputStream());
                            byte[] receiveBytes = new byte[6];
                            input.readFully(receiveBytes);
                            // Grows the 6-byte header to the full frame size, using the 4-byte
                            // length read from offset 2. For example, a length of 20 gives 6 + 20
                            // + 3 = 29 bytes, and Arrays.copyOf keeps the header bytes already
                            // read.
                            receiveBytes = Arrays.copyOf(receiveBytes, 6 + ByteUtil.getInt32(receiveBytes, 2) + 3);
                            input.readFully(receiveBytes, 6, receiveBytes.length - 6);
                            // A frame with any other begin or command byte is still read in full,
                            // then ignored, so the stream stays aligned on frame boundaries.
                            if ((receiveBytes[0] == BYTE_VALUE_BEGIN) && (receiveBytes[1] == BYTE_VALUE_SC_HEART_RESPONSE)) {
                                // 心跳回复
                                Log.d(Tag, "客户端<-服务器,接收心跳回复");
                            } else if ((receiveBytes[0] == BYTE_VALUE_BEGIN) && (receiveBytes[1] == BYTE_VALUE_SC_MESSAGE_REQUEST)) {
                                // 接收消息
                                String message = StringUtil.getString(receiveBytes, 6, ByteUtil.getInt32(receiveBytes, 2), "UTF-8");
                                List<MessagePojo> messagePojoList = mapper.readValue(message, new TypeReference<List<MessagePojo>>() {
                                });
                                // Posting moves notification building onto the handler's thread.
                                // The worker does not touch the list again after this point.
                                MessageService.this.handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        for (MessagePojo messagePojo : messagePojoList) {
                                            NotificationCompat.Builder builder =
                                                    new NotificationCompat.Builder(MessageService.this, CHANNEL_ID)
                                                            .setSmallIcon(R.mipmap.launcher)
                                                            .setContentTitle(messagePojo.getTitle())
                                                            .setContentText(messagePojo.getContent())
                                                            .setPriority(NotificationCompat.PRIORITY_DEFAULT);
                                            builder.setCategory(NotificationCompat.CATEGORY_EVENT);

                                            NotificationManager manager = (NotificationManager) MessageService.this.getSystemService(Context.NOTIFICATION_SERVICE);
                                            // A new id per item keeps every message visible;
                                            // reusing one id would make each message overwrite the
                                            // last.
                                            manager.notify(CHANNEL_NOTIFICATION_ID + MessageService.this.notificationId++, builder.build());

                                        }
                                    }
                                });
                                Log.d(Tag, "客户端<-服务器,接收消息下发:\n" + message);
                                // The acknowledgement is a 9-byte frame with zero length and no
                                // payload: begin, response command, 0,0,0,0, 0, 0, end. It is sent
                                // right after posting, without waiting for the notifications to
                                // appear.
                                byte[] sendBytes = new byte[9];
                                int offset = 0;
                                sendBytes[offset] = BYTE_VALUE_BEGIN;
                                offset++;
                                sendBytes[offset] = BYTE_VALUE_CS_MESSAGE_RESPONSE;
                                offset++;
                                sendBytes[offset++] = (byte) (0 >> 24);
                                sendBytes[offset++] = (byte) (0 >> 16);
                                sendBytes[offset++] = (byte) (0 >> 8);
                                sendBytes[offset++] = (byte) 0;
                                sendBytes[offset++] = (byte) (0 >> 8);
                                sendBytes[offset++] = (byte) 0;
                                sendBytes[offset] = BYTE_VALUE_END;
                                socket.getOutputStream().write(sendBytes);
                                socket.getOutputStream().flush();
                                Log.d(Tag, "客户端->服务器,发送消息回复");
                            }
                        }
                    } catch (Exception e) {
                        // Every failure in a pass ends here: connect, write, read or JSON parse.
                        // Each close sits in its own try, so one failing close, or a null socket,
                        // does not stop the others. Clearing socket makes the next pass reconnect.
                        e.printStackTrace();
                        try {
                            socket.getInputStream().close();
                        } catch (Exception exx) {
                        }
                        try {
                            socket.getOutputStream().close();
                        } catch (Exception exx) {
                        }
                        try {
                            socket.close();
                        } catch (Exception exx) {
                        }
                        socket = null;
                    }
                }
                // Runs once working turns false. The loop only checks the flag between passes, so
                // shutdown can wait for a blocking connect or readFully to finish.
                try {
                    socket.close();
                } catch (Exception exx) {
                }
                Log.i(Tag, "网络服务已停止");
            }
        }).start();
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.i(Tag, "onBind(Intent intent)");
        return null;
    }

    @Override
    public void onDestroy() {
        Log.i(Tag, "onDestroy()");
        // Releasing the player is guarded so that a failure there still lets working be cleared
        // below.
        try {
            if (this.mediaPlayer != null) {
                this.mediaPlayer.stop();
                this.mediaPlayer.release();
            }
        } catch (Exception exx) {
            exx.printStackTrace();
        }
        // This only signals the worker. The worker closes the socket itself after its loop ends.
        this.working = false;
        super.onDestroy();
    }
}
