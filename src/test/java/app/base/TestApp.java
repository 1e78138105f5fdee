package app.base;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;

import com.draroza.screenshot.service.CaptureService;

import org.robolectric.RuntimeEnvironment;

import androidx.core.content.FileProvider;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.Map;

import com.draroza.screenshot.MyApplication;

import app.capture.CaptureManager;
import app.database.CommonDatabase;
import app.setting.AppConfig;
import app.setting.Setting;
import app.util2.AppUtils;

/**
 * The tests' application: MyApplication, once the previous test's application is dropped from the
 * static fields (Robolectric keeps them between tests).
 */
public class TestApp extends MyApplication {
    @Override
    public void onCreate() {
        AppUtils.application = null;
        CaptureManager.instance = null;
        currentActivity = null;
        Setting.clearAll();
        SingletonFactory.instances.clear();
        ProviderRegistry.SingletonHolder.INSTANCE.cache.clear();
        try {
            Constructor<CommonDatabase> c = CommonDatabase.class.getDeclaredConstructor();
            c.setAccessible(true);
            instance = this;
            CommonDatabase.InstanceHolder.instance = c.newInstance();
            // The FileProvider keeps its roots, which lie in each test's own folders.
            Field roots = FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((Map<?, ?>) roots.get(null)).clear();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        super.onCreate();
        // Logs and checks go to this machine, where nothing answers unless a test starts the
        // backend stand-in: no test calls the host the code names.
        AppConfig.backendUrl.setValue("http://127.0.0.1:9");
    }

    /**
     * On a device a bind without BIND_AUTO_CREATE connects only to a running service; Robolectric
     * connects every bind. Screens opened while the capture service is stopped call this first.
     */
    public static void captureServiceStopped() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, CaptureService.class));
    }
}
