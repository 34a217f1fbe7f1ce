package cn.tordavia.ziiandonx.service;

import static cn.tordavia.ziiandonx.TestSupport.app;
import static cn.tordavia.ziiandonx.TestSupport.nextStartedActivity;
import static cn.tordavia.ziiandonx.TestSupport.resetConfig;
import static cn.tordavia.ziiandonx.TestSupport.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.widget.FrameLayout;
import android.widget.RemoteViews;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import cn.tordavia.ziiandonx.R;
import cn.tordavia.ziiandonx.activity.ExitActivity;

@RunWith(RobolectricTestRunner.class)
public class MessageServiceTest {

    private static final byte[] HEARTBEAT_U1 = {0x68, 0x10, 0, 0, 0, 2, 'u', '1', 0, 0, 0x16};

    private ServerSocket server;
    private ServiceController<MessageService> service;

    @Before
    public void setUp() throws IOException {
        server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        server.setSoTimeout(15000);
        resetConfig(8802, server.getLocalPort());
        ConfigService.Login_Account = "u1";
        // The host plays the raw "mute" clip the service keeps looping.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        service = Robolectric.buildService(MessageService.class).create().startCommand(0, 1);
    }

    @After
    public void tearDown() throws IOException, InterruptedException {
        service.destroy();
        // The service's thread sees the stop within one 100 ms turn; until then it may connect again.
        Thread.sleep(500);
        server.close();
    }

    private Socket accept() throws IOException {
        Socket socket = server.accept();
        socket.setSoTimeout(15000);
        return socket;
    }

    /** Reads one frame: 0x68, command, length (4 bytes), payload, 2 bytes, 0x16. */
    private static byte[] readFrame(DataInputStream in) throws IOException {
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(in.readUnsignedByte());
        frame.write(in.readUnsignedByte());
        int length = in.readInt();
        frame.write(new byte[]{(byte) (length >> 24), (byte) (length >> 16), (byte) (length >> 8), (byte) length});
        byte[] rest = new byte[length + 3];
        in.readFully(rest);
        frame.write(rest);
        return frame.toByteArray();
    }

    /** A message frame (0x20) holding the JSON list. */
    private static byte[] messageFrame(String json) throws IOException {
        byte[] payload = json.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(new byte[]{0x68, 0x20, 0, 0, 0, (byte) payload.length});
        frame.write(payload);
        frame.write(new byte[]{0, 0, 0x16});
        return frame.toByteArray();
    }

    /** Reads past the heartbeats of about 10 s to the next other frame, which must be the acknowledgement. */
    private static void readAcknowledgement(DataInputStream in) throws IOException {
        byte[] answer = readFrame(in);
        for (int i = 0; i < 5 && answer[1] == 0x10; i++) {
            answer = readFrame(in);
        }
        assertArrayEquals(new byte[]{0x68, 0x21, 0, 0, 0, 0, 0, 0, 0x16}, answer);
    }

    private static List<String> notified(String extra) {
        List<String> texts = new ArrayList<>();
        for (Notification notification : shadowOf(app().getSystemService(NotificationManager.class)).getAllNotifications()) {
            CharSequence text = notification.extras.getCharSequence(extra);
            if (text != null) {
                texts.add(text.toString());
            }
        }
        return texts;
    }

    @Test
    public void messagesBecomeNotificationsAndAreAcknowledged() throws IOException {
        Socket socket = accept();
        DataInputStream in = new DataInputStream(socket.getInputStream());
        assertArrayEquals(HEARTBEAT_U1, readFrame(in));

        socket.getOutputStream().write(messageFrame("[{\"title\":\"A线停机\",\"content\":\"工位3缺料\"},{\"title\":\"B线\",\"content\":\"已恢复\"}]"));

        readAcknowledgement(in);
        assertTrue(waitUntil(() -> notified(Notification.EXTRA_TITLE).size() == 2));
        assertEquals(Set.of("A线停机", "B线"), new HashSet<>(notified(Notification.EXTRA_TITLE)));
        assertEquals(Set.of("工位3缺料", "已恢复"), new HashSet<>(notified(Notification.EXTRA_TEXT)));
        socket.close();
    }

    @Test
    public void framesArrivingTogetherOrSplitAreEachRead() throws Exception {
        Socket socket = accept();
        DataInputStream in = new DataInputStream(socket.getInputStream());
        assertArrayEquals(HEARTBEAT_U1, readFrame(in));

        // A heartbeat reply and the first part of a message frame in one write, the rest later.
        ByteArrayOutputStream frames = new ByteArrayOutputStream();
        frames.write(new byte[]{0x68, 0x11, 0, 0, 0, 0, 0, 0, 0x16});
        frames.write(messageFrame("[{\"title\":\"C线\",\"content\":\"待检\"}]"));
        byte[] bytes = frames.toByteArray();
        socket.getOutputStream().write(bytes, 0, 20);
        Thread.sleep(500);
        socket.getOutputStream().write(bytes, 20, bytes.length - 20);

        readAcknowledgement(in);
        assertTrue(waitUntil(() -> notified(Notification.EXTRA_TITLE).contains("C线")));
        socket.close();
    }

    @Test
    public void reconnectsAfterTheServerDropsTheConnection() throws IOException {
        Socket first = accept();
        assertArrayEquals(HEARTBEAT_U1, readFrame(new DataInputStream(first.getInputStream())));
        first.close();
        Socket second = accept();
        assertArrayEquals(HEARTBEAT_U1, readFrame(new DataInputStream(second.getInputStream())));
        second.close();
    }

    @Test
    public void foregroundNotificationHasAnExitButton() {
        RemoteViews content = shadowOf(service.get()).getLastForegroundNotification().contentView;
        assertEquals(R.layout.service_message, content.getLayoutId());
        content.apply(app(), new FrameLayout(app())).findViewById(R.id.message_btn_exit).performClick();
        assertEquals(ExitActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
    }
}
