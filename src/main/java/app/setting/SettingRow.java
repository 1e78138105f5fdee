/*
 * Row holding only a setting's stored value text, filled by rowMapper.
 */
package app.setting;

import app.database.Row;

public class SettingRow extends Row {
    public String value;

    public SettingRow() {
    }
}
