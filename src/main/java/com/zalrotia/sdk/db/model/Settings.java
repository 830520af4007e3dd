/*
 * updateSetting finds the row for a (table, user id) pair or creates it, then stores the settings
 * as JSON in it. Each call overwrites the previous JSON.
 */
package com.zalrotia.sdk.db.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import restmodule.models.BaseModel;
import restmodule.models.setting.LvgSettings;

/**
 * Server settings stored per owner, one row per (table, user id), as JSON.
 */
@Table(name = "settings", id = "_id")
public class Settings extends Model {

    /**
     * Kind of owner the settings belong to, for example "user".
     */
    @Column(name = "setting_table")
    private String settingTable;

    /**
     * Together with settingTable, this picks out the row; it is 0 when unset.
     */
    @Column(name = "user_id")
    private int userId;

    /**
     * LvgSettings serialised with BaseModel.getGson().
     */
    @Column(name = "json")
    private String json;

    public Settings() {
    }

    /**
     * Stores the settings for the owner, replacing the row stored before.
     */
    public static void updateSetting(String table, int userId, LvgSettings settings) {
        // Looks up the row for this table and user id; executeSingle returns null when there is
        // none.
        Settings row = new Select().from(Settings.class)
                .where("setting_table = ?", table)
                .where("user_id = ?", userId)
                .executeSingle();
        // Only new rows get their key columns set here; an existing row keeps its own.
        if (row == null) {
            row = new Settings();
            row.settingTable = table;
            row.userId = userId;
        }
        // Null settings store null JSON but keep the row.
        row.json = settings == null ? null : BaseModel.getGson().toJson(settings);
        // save() inserts a new row or updates the existing one by its _id.
        row.save();
    }
}
