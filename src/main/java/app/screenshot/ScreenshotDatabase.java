package app.screenshot;

import app.database.BaseDatabaseHelper;
import app.database.CommonDatabase;

/**
 * The database MyApplication serves as its DbHelper: the app keeps all it stores in the settings
 * database, so that is the one the backup screens copy.
 */
public class ScreenshotDatabase {
    public static BaseDatabaseHelper getInstance() {
        return CommonDatabase.getInstance();
    }
}
