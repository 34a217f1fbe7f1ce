package cn.tordavia.ziiandonx;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.ini4j.Wini;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.Map;
import java.util.function.BooleanSupplier;

import cn.tordavia.ziiandonx.service.ConfigService;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/** What the tests share: the settings of a started app, a local server, and the host's clock. */
public final class TestSupport {

    private TestSupport() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Settings as after a start with privacy agreed, pointing at this machine; saved to Config.ini. */
    public static void resetConfig(int webPort, int messagePort) {
        ConfigService.init(app());
        ConfigService.Privacy_Agreed = true;
        ConfigService.Server_Host = "127.0.0.1";
        ConfigService.Server_Web_Port = webPort;
        ConfigService.Server_Message_Port = messagePort;
        ConfigService.Photo_Quality_High_Selected = false;
        ConfigService.Push_Device_Token = "";
        ConfigService.Push_Getui_CID = "";
        ConfigService.Login_Token = "";
        ConfigService.Login_Account = "";
        ConfigService.saveToFile();
    }

    /** A local HTTP server answering each path of the map with a 200 and that body, else 404. */
    public static MockWebServer server(Map<String, String> bodies) throws IOException {
        MockWebServer server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String body = bodies.get(request.getPath());
                return body == null ? new MockResponse().setResponseCode(404) : new MockResponse().setBody(body);
            }
        });
        server.start();
        return server;
    }

    /** The server's answer: a ResponseModel with the given JSON as body. */
    public static String response(String bodyJson) {
        return "{\"successed\":true,\"head\":\"\",\"body\":" + bodyJson + "}";
    }

    /** Runs the main looper in real time until the condition holds, for at most 15 s. */
    public static boolean waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    public static Intent nextStartedActivity() {
        return shadowOf(app()).getNextStartedActivity();
    }

    public static String configValue(String key) throws IOException {
        return new Wini(ConfigService.getConfigFile()).get(ConfigService.INI_SECTION_NAME_SYSTEM, key);
    }
}
