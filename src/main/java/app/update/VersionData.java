/*
 * Parses the JSON answer of the version check into fields and writes them to their AppConfig
 * settings. The constructor reads each field under the key of its own setting and uses that
 * setting's current value as the fallback, so parsing never changes a setting by itself. Nothing
 * is written until store() is called, and store() also stamps the check time. toString gives one
 * name=value pair per line.
 */
package app.update;

import org.json.JSONException;
import org.json.JSONObject;

import app.setting.AppConfig;

/**
 * The backend's answer to the version check: a JSON object whose names are the keys of the
 * AppConfig settings it sets. A name the answer leaves out keeps the stored value.
 */
public class VersionData {
    public final int serverVersion;
    public final int minVersion;
    public final String newVersionDescription;
    public final boolean showNewVersionAlert;
    public final int recommendIntervalDay;
    public final int recommendMinVersion;
    public final int logSampling;
    public final String logAcceptVersion;
    public final String logLevel;

    /**
     * A text that is not a JSON object throws JSONException here, so no VersionData exists and
     * store cannot run. The opt calls also fall back when a name is present but its value can't be
     * read as the asked type. For example, with serverVersion stored as 40 and an answer of
     * {"minVersion":35}, serverVersion stays 40 and minVersion becomes 35.
     */
    public VersionData(String answer) throws JSONException {
        JSONObject json = new JSONObject(answer);
        serverVersion = json.optInt(AppConfig.serverVersion.key, AppConfig.serverVersion.getValue());
        minVersion = json.optInt(AppConfig.minVersion.key, AppConfig.minVersion.getValue());
        newVersionDescription = json.optString(AppConfig.newVersionDescription.key, AppConfig.newVersionDescription.getValue());
        showNewVersionAlert = json.optBoolean(AppConfig.showNewVersionAlert.key, AppConfig.showNewVersionAlert.getValue());
        recommendIntervalDay = json.optInt(AppConfig.recommendIntervalDay.key, AppConfig.recommendIntervalDay.getValue());
        recommendMinVersion = json.optInt(AppConfig.recommendMinVersion.key, AppConfig.recommendMinVersion.getValue());
        logSampling = json.optInt(AppConfig.logSampling.key, AppConfig.logSampling.getValue());
        logAcceptVersion = json.optString(AppConfig.logAcceptVersion.key, AppConfig.logAcceptVersion.getValue());
        logLevel = json.optString(AppConfig.logLevel.key, AppConfig.logLevel.getValue());
    }

    /**
     * Stores every field and the time of this check.
     */
    public void store() {
        // Every setting is written, including those the answer left out, but those get back the
        // value they already had.
        AppConfig.serverVersion.setValue(serverVersion);
        AppConfig.minVersion.setValue(minVersion);
        AppConfig.newVersionDescription.setValue(newVersionDescription);
        AppConfig.showNewVersionAlert.setValue(showNewVersionAlert);
        AppConfig.recommendIntervalDay.setValue(recommendIntervalDay);
        AppConfig.recommendMinVersion.setValue(recommendMinVersion);
        AppConfig.logSampling.setValue(logSampling);
        AppConfig.logAcceptVersion.setValue(logAcceptVersion);
        AppConfig.logLevel.setValue(logLevel);
        // The check time is stamped last, after all the values are stored. The update listeners
        // set it back to 0 so that the next start checks again.
        AppConfig.lastVersionCheckTime.setValue(System.currentTimeMillis());
    }

    /**
     * Field order matches the declarations, one name=value pair per line.
     */
    @Override
    public String toString() {
        return "serverVersion=" + serverVersion
                + "\nminVersion=" + minVersion
                + "\nnewVersionDescription=" + newVersionDescription
                + "\nshowNewVersionAlert=" + showNewVersionAlert
                + "\nrecommendIntervalDay=" + recommendIntervalDay
                + "\nrecommendMinVersion=" + recommendMinVersion
                + "\nlogSampling=" + logSampling
                + "\nlogAcceptVersion=" + logAcceptVersion
                + "\nlogLevel=" + logLevel;
    }
}
