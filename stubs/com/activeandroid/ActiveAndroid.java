// Stand-in for ActiveAndroid (not served here): opens the app database and creates model tables.
package com.activeandroid;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.List;

/** Holds the "lvg.db" database used by Model and the query classes. */
public final class ActiveAndroid {
    private static SQLiteOpenHelper helper;
    private static volatile SQLiteDatabase database;

    /**
     * Opens "lvg.db", closing any database opened by an earlier call, then creates each model's
     * table and adds columns an existing table lacks.
     */
    public static synchronized void initialize(Context context, List<Class<? extends Model>> models) {
        if (helper != null) {
            database = null;
            helper.close();
        }
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // The database name and version are fixed here, and onUpgrade does nothing; ActiveAndroid
        // takes them from the AA_DB_NAME and AA_DB_VERSION manifest values and runs migration
        // scripts on upgrade.
        helper = new SQLiteOpenHelper(app, "lvg.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) { }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) { }
        };
        SQLiteDatabase db = helper.getWritableDatabase();
        for (Class<? extends Model> model : models) {
            TableInfo.of(model).createTable(db);
        }
        database = db;
    }

    /** The open database; throws IllegalStateException before initialize. */
    public static SQLiteDatabase getDatabase() {
        SQLiteDatabase db = database;
        if (db == null) {
            throw new IllegalStateException("ActiveAndroid.initialize has not been called");
        }
        return db;
    }

    public static void beginTransaction() {
        getDatabase().beginTransaction();
    }

    public static void setTransactionSuccessful() {
        getDatabase().setTransactionSuccessful();
    }

    public static void endTransaction() {
        getDatabase().endTransaction();
    }
}
