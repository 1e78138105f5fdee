package app.base;

import java.lang.reflect.Constructor;

import com.draroza.screenshot.MyApplication;

import app.database.CommonDatabase;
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
}
