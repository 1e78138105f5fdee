package app.base;

import java.lang.reflect.Constructor;

import app.database.CommonDatabase;
import app.screenshot.ScreenshotDatabase;
import app.setting.Setting;
import app.util2.AppUtils;

/**
 * The tests' application: serves the DbHelper as MyApplication does, and drops what the previous
 * test's application left in static fields (Robolectric keeps them between tests).
 */
public class TestApp extends BaseApplication {
    @Override
    public void onCreate() {
        AppUtils.application = null;
        Setting.clearAll();
        SingletonFactory.instances.clear();
        ProviderRegistry.SingletonHolder.INSTANCE.cache.clear();
        try {
            Constructor<CommonDatabase> c = CommonDatabase.class.getDeclaredConstructor();
            c.setAccessible(true);
            instance = this;
            CommonDatabase.InstanceHolder.instance = c.newInstance();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        super.onCreate();
    }

    @Override
    public Object getProvider(ProviderRegistry.ProviderType type) {
        return type == ProviderRegistry.ProviderType.DbHelper ? ScreenshotDatabase.getInstance() : null;
    }
}
