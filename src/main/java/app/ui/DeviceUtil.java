package app.ui;

import app.debug.LogService;
import app.debug.StringForwardCallback;
import app.setting.AppConfig;
import app.task.ResultCallback;

import okhttp3.Request;

/**
 * The promotion key: a key the user types is sent to the backend, and only the backend's
 * acceptance stores it on this device.
 */
public class DeviceUtil {
    public static boolean hasPromotionKey() {
        return AppConfig.promotionKey.getValue().length() > 0;
    }

    /**
     * A device that holds a promotion key is not asked to remove ads.
     */
    public static boolean isExcludedDevice() {
        return hasPromotionKey();
    }

    /**
     * Asks the backend about the key. The answer's text goes to the callback; an unknown key is
     * an HTTP error, which goes to onError and stores nothing.
     */
    public static void execute(final String key, final ResultCallback callback) {
        LogService service = LogService.getInstance();
        Request request = new Request.Builder().url(AppConfig.backendUrl.getValue() + "/promotion")
                .post(service.newForm().add("key", key).build()).build();
        service.enqueue(request, new StringForwardCallback(service, new ResultCallback<String>() {
            @Override
            public void onSuccess(String answer) {
                AppConfig.promotionKey.setValue(key);
                callback.onSuccess(answer);
            }

            @Override
            public void onError(Exception e) {
                callback.onError(e);
            }
        }));
    }
}
