package app.debug;

import android.os.Build;
import android.util.Log;

import org.json.JSONException;

import java.io.IOException;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.atomic.AtomicLong;

import app.setting.AppConfig;
import app.task.ResultCallback;
import app.update.VersionData;
import app.util2.AppUtils;

import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.ByteString;

/**
 * The app's own backend: logs, crash reports, comments and the version check. Every request is
 * a form that carries the app id, app and OS versions, a request id and the security key made
 * from them. The address is AppConfig.backendUrl.
 */
public class LogService {
    public static final LogService instance = new LogService();

    public static LogService getInstance() {
        return instance;
    }

    public final OkHttpClient client = new OkHttpClient();
    public final AtomicLong lastRequestId = new AtomicLong(System.currentTimeMillis());
    public final Random random = new Random();

    /**
     * The backend steers logging through the version answer: logLevel is the lowest level sent
     * as a letter of "vdiwef" (verbose to fatal), logAcceptVersion a comma-separated list of the
     * version codes that send (empty: all), logSampling sends one log in that many (0 or 1: all).
     */
    public boolean isLoggable(LogLevel level) {
        int index = "vdiwef".indexOf(AppConfig.logLevel.getValue());
        String acceptVersion = AppConfig.logAcceptVersion.getValue();
        int sampling = AppConfig.logSampling.getValue();
        return index >= 0 && level.level >= Log.VERBOSE + index
                && (acceptVersion.length() == 0
                || Arrays.asList(acceptVersion.split(",")).contains(String.valueOf(AppUtils.getVersionCode())))
                && (sampling <= 1 || random.nextInt(sampling) == 0);
    }

    public long newRequestId() {
        return lastRequestId.incrementAndGet();
    }

    /**
     * SHA-256, in hex, of the request id and the values, joined by ':'.
     */
    public static String createSecurityKey(String requestId, String[] values) {
        StringBuilder sb = new StringBuilder(requestId);
        for (String value : values) {
            sb.append(':').append(value);
        }
        return ByteString.encodeUtf8(sb.toString()).sha256().hex();
    }

    /**
     * A form with the fields every request carries, the security key among them.
     */
    public FormBody.Builder newForm() {
        String packageName = AppUtils.getApplication().getPackageName();
        String appVersion = String.valueOf(AppUtils.getVersionCode());
        String osVersion = String.valueOf(Build.VERSION.SDK_INT);
        String requestId = String.valueOf(newRequestId());
        return new FormBody.Builder()
                .add("appId", packageName)
                .add("appVersion", appVersion)
                .add("osVersion", osVersion)
                .add("environment", "appVersion:" + appVersion + " osVersion:" + osVersion)
                .add("requestId", requestId)
                .add("securityKey", createSecurityKey(requestId, new String[]{packageName, appVersion, osVersion}));
    }

    public RequestBody createLog(int level, String tag, String message, String text) {
        return newForm()
                .add("level", String.valueOf(level))
                .add("tag", tag == null ? "" : tag)
                .add("message", message == null ? "" : message)
                .add("text", text == null ? "" : text)
                .build();
    }

    public void send(RequestBody log, Callback callback) {
        enqueue(new Request.Builder().url(AppConfig.backendUrl.getValue() + "/log").post(log).build(), callback);
    }

    /**
     * Not gated: callers ask isLoggable first. The callback may be null.
     */
    public void sendLog(int level, String tag, String message, String text, ResultCallback callback) {
        send(createLog(level, tag, message, text), new StringForwardCallback(this, callback));
    }

    public void enqueue(Request request, Callback callback) {
        client.newCall(request).enqueue(callback);
    }

    /**
     * The answer is stored in AppConfig before the callback gets it as a VersionData.
     */
    public void checkVersion(final ResultCallback callback) {
        Request request = new Request.Builder().url(AppConfig.backendUrl.getValue() + "/version")
                .post(newForm().build()).build();
        enqueue(request, new StringForwardCallback(this, new ResultCallback<String>() {
            @Override
            public void onSuccess(String body) {
                VersionData versionData;
                try {
                    versionData = new VersionData(body);
                } catch (JSONException e) {
                    callback.onError(e);
                    return;
                }
                versionData.store();
                callback.onSuccess(versionData);
            }

            @Override
            public void onError(Exception e) {
                callback.onError(e);
            }
        }));
    }

    /**
     * The body of a successful answer; an HTTP error status throws.
     */
    public String readBody(Response response) throws IOException {
        try {
            String body = response.body().string();
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code() + ": " + body);
            }
            return body;
        } finally {
            response.close();
        }
    }
}
