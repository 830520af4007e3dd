// Stand-in for ActiveAndroid (not served here): a small working ORM over Android's SQLite.
package com.activeandroid;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Base class of stored rows: the subclass carries @Table, its fields (and its superclasses'
 * fields) carry @Column.
 */
public abstract class Model {
    /** Row id; null until saved. Set by TableInfo when a row is read; transient keeps it out of Gson. */
    transient Long id;

    public Model() { }

    public final Long getId() {
        return id;
    }

    /**
     * Inserts the row when it has no id yet, otherwise updates it (re-inserting it under the same
     * id if the row was deleted meanwhile). Returns the id.
     */
    public final Long save() {
        TableInfo info = TableInfo.of(getClass());
        SQLiteDatabase db = ActiveAndroid.getDatabase();
        ContentValues values = info.toValues(this);
        String idKey = TableInfo.quote(info.idColumn);
        if (id != null) {
            if (values.isEmpty()
                    || db.update(info.table, values, info.idWhere, new String[] {id.toString()}) > 0) {
                return id;
            }
            values.put(idKey, id);
        }
        id = db.insertOrThrow(info.table, idKey, values);
        return id;
    }

    /** Deletes this row by id; does nothing if the model was never saved. */
    public final void delete() {
        if (id != null) {
            TableInfo info = TableInfo.of(getClass());
            ActiveAndroid.getDatabase().delete(info.table, info.idWhere, new String[] {id.toString()});
        }
    }

    /** The row with the given id, or null when there is none. */
    public static <T extends Model> T load(Class<T> type, long id) {
        // Each call builds a new instance; ActiveAndroid first checks its entity cache, so
        // repeated loads of one id can give back the same object.
        TableInfo info = TableInfo.of(type);
        try (Cursor c = ActiveAndroid.getDatabase().query(info.table, null, info.idWhere,
                new String[] {Long.toString(id)}, null, null, null)) {
            return c.moveToFirst() ? type.cast(info.read(c)) : null;
        }
    }
}
