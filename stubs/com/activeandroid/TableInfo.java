// Stand-in for ActiveAndroid (not served here): reflection mapping between Model fields and columns.
package com.activeandroid;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Table name, id column and @Column fields (superclass fields first) of one Model class, with
 * value conversion both ways. Identifiers are double-quoted in SQL; values are always bound.
 */
final class TableInfo {
    private static final Map<Class<?>, TableInfo> CACHE = new ConcurrentHashMap<>();
    private static final List<Class<?>> INTEGER_TYPES = Arrays.asList(int.class, Integer.class,
            long.class, Long.class, short.class, Short.class, boolean.class, Boolean.class, Date.class);

    /** Quoted table name. */
    final String table;
    /** Unquoted id column name, as a cursor reports it. */
    final String idColumn;
    /** "id = ?" selection for one row. */
    final String idWhere;
    private final Class<? extends Model> type;
    private final Map<String, Field> columns = new LinkedHashMap<>();

    private TableInfo(Class<? extends Model> type) {
        Table t = type.getAnnotation(Table.class);
        if (t == null) throw new IllegalArgumentException(type.getName() + " has no @Table");
        this.type = type;
        table = quote(t.name());
        idColumn = t.id();
        idWhere = quote(idColumn) + " = ?";
        List<Class<?>> chain = new ArrayList<>();
        for (Class<?> c = type; c != Model.class; c = c.getSuperclass()) chain.add(0, c);
        for (Class<?> c : chain) {
            for (Field f : c.getDeclaredFields()) {
                Column col = f.getAnnotation(Column.class);
                if (col != null) {
                    sqlType(f.getType()); // rejects unsupported types early
                    f.setAccessible(true);
                    columns.put(col.name(), f);
                }
            }
        }
    }

    static TableInfo of(Class<? extends Model> type) {
        return CACHE.computeIfAbsent(type, k -> new TableInfo(type));
    }

    static String quote(String name) {
        return '"' + name.replace("\"", "\"\"") + '"';
    }

    /** Runs CREATE TABLE IF NOT EXISTS, or adds the columns an existing table lacks. */
    void createTable(SQLiteDatabase db) {
        Set<String> existing = new HashSet<>();
        try (Cursor c = db.rawQuery("PRAGMA table_info(" + table + ")", null)) {
            while (c.moveToNext()) existing.add(c.getString(1).toLowerCase(Locale.ROOT));
        }
        StringBuilder create = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(table)
                .append(" (").append(quote(idColumn)).append(" INTEGER PRIMARY KEY AUTOINCREMENT");
        for (Map.Entry<String, Field> e : columns.entrySet()) {
            String column = quote(e.getKey()) + ' ' + sqlType(e.getValue().getType());
            create.append(", ").append(column);
            // Missing columns are added on every initialize in this stub, while ActiveAndroid
            // creates tables only when the database is first made and leaves later column changes
            // to migration scripts.
            if (!existing.isEmpty() && !existing.contains(e.getKey().toLowerCase(Locale.ROOT))) {
                db.execSQL("ALTER TABLE " + table + " ADD COLUMN " + column);
            }
        }
        if (existing.isEmpty()) db.execSQL(create.append(')').toString());
    }

    /** Column values of a model, keyed by quoted column name; a Model reference becomes its id. */
    ContentValues toValues(Model model) {
        ContentValues values = new ContentValues();
        for (Map.Entry<String, Field> e : columns.entrySet()) {
            String key = quote(e.getKey());
            Object v;
            try {
                v = e.getValue().get(model);
            } catch (IllegalAccessException ex) {
                throw new IllegalStateException(ex);
            }
            if (v instanceof Model) v = ((Model) v).getId();
            if (v == null) values.putNull(key);
            else if (v instanceof String) values.put(key, (String) v);
            else if (v instanceof Double || v instanceof Float) values.put(key, ((Number) v).doubleValue());
            else if (v instanceof Number) values.put(key, ((Number) v).longValue());
            else if (v instanceof Boolean) values.put(key, (Boolean) v ? 1L : 0L);
            else if (v instanceof Date) values.put(key, ((Date) v).getTime());
            else if (v instanceof Enum) values.put(key, ((Enum<?>) v).name());
            else values.put(key, (byte[]) v);
        }
        return values;
    }

    /** A new instance filled from the cursor's current row, id included. */
    Model read(Cursor c) {
        try {
            Constructor<? extends Model> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            Model model = constructor.newInstance();
            model.id = c.getLong(c.getColumnIndexOrThrow(idColumn));
            for (Map.Entry<String, Field> e : columns.entrySet()) {
                Field f = e.getValue();
                f.set(model, value(c, c.getColumnIndexOrThrow(e.getKey()), f.getType()));
            }
            return model;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot build " + type.getName(), e);
        }
    }

    /** The cursor value as field type t; NULL gives null, or the default for a primitive. */
    private static Object value(Cursor c, int i, Class<?> t) {
        if (c.isNull(i)) return t.isPrimitive() ? Array.get(Array.newInstance(t, 1), 0) : null;
        if (t == String.class) return c.getString(i);
        if (t == int.class || t == Integer.class) return c.getInt(i);
        if (t == long.class || t == Long.class) return c.getLong(i);
        if (t == short.class || t == Short.class) return c.getShort(i);
        if (t == double.class || t == Double.class) return c.getDouble(i);
        if (t == float.class || t == Float.class) return c.getFloat(i);
        if (t == boolean.class || t == Boolean.class) return c.getLong(i) != 0;
        if (t == Date.class) return new Date(c.getLong(i));
        if (t == byte[].class) return c.getBlob(i);
        if (t.isEnum()) {
            for (Object constant : t.getEnumConstants()) {
                if (((Enum<?>) constant).name().equals(c.getString(i))) return constant;
            }
            return null;
        }
        return Model.load(t.asSubclass(Model.class), c.getLong(i));
    }

    /**
     * Any other field type throws here; ActiveAndroid instead looks up a TypeSerializer registered
     * for that type and stores its serialized value.
     */
    private static String sqlType(Class<?> t) {
        if (t == String.class || t.isEnum()) return "TEXT";
        if (t == double.class || t == Double.class || t == float.class || t == Float.class) return "REAL";
        if (t == byte[].class) return "BLOB";
        if (INTEGER_TYPES.contains(t) || Model.class.isAssignableFrom(t)) return "INTEGER";
        throw new IllegalArgumentException("Unsupported column type " + t.getName());
    }
}
