// Stand-in for ActiveAndroid (not served here): a query over one model's table.
package com.activeandroid.query;

import android.database.Cursor;
import android.database.DatabaseUtils;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.annotation.Table;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Query over the table of one Model class. Clause text is SQL written by the caller; every value
 * is bound through selectionArgs. Rows are read back through {@link Model#load}.
 */
public final class From {
    private final Class<? extends Model> type;
    private final String table;
    private final String idColumn;
    private final List<String> clauses = new ArrayList<>();
    private final List<String> args = new ArrayList<>();
    private String orderBy;
    /**
     * Only where, orderBy, limit and offset are kept; the join, groupBy and having clauses of
     * ActiveAndroid's From are absent.
     */
    private int limit = -1;
    private int offset;

    From(Class<? extends Model> type) {
        Table t = type.getAnnotation(Table.class);
        if (t == null) throw new IllegalArgumentException(type.getName() + " has no @Table");
        this.type = type;
        this.table = quote(t.name());
        this.idColumn = quote(t.id());
    }

    /**
     * Adds a condition; several calls are joined with AND. Args bind as strings: Boolean as 1/0,
     * Date as millis, Model as its id, enum as its name. A null arg is rejected (use IS NULL).
     */
    public From where(String clause, Object... args) {
        clauses.add("(" + clause + ")");
        for (Object arg : args != null ? args : new Object[0]) this.args.add(toArg(arg));
        return this;
    }

    public From orderBy(String orderBy) {
        this.orderBy = orderBy;
        return this;
    }

    public From limit(int limit) {
        this.limit = limit;
        return this;
    }

    public From offset(int offset) {
        this.offset = offset;
        return this;
    }

    /** All matching rows as fully loaded models; never null. */
    public <T extends Model> List<T> execute() {
        return rows(false);
    }

    /** The first matching row, or null. */
    public <T extends Model> T executeSingle() {
        List<T> rows = rows(true);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public int count() {
        return (int) scalar("SELECT COUNT(*) FROM (%s)");
    }

    public boolean exists() {
        return scalar("SELECT EXISTS (%s)") != 0;
    }

    private long scalar(String wrapper) {
        List<String> bind = new ArrayList<>();
        String sql = String.format(wrapper, sql("1", bind));
        return DatabaseUtils.longForQuery(ActiveAndroid.getDatabase(), sql, bind.toArray(new String[0]));
    }

    /** Queries the matching ids, then loads each row through Model.load. */
    @SuppressWarnings("unchecked")
    private <T extends Model> List<T> rows(boolean firstOnly) {
        List<String> bind = new ArrayList<>();
        // This stub selects only ids and loads each row with a further query, while ActiveAndroid
        // reads whole rows from a single query.
        String sql = sql(idColumn, bind);
        List<T> rows = new ArrayList<>();
        try (Cursor c = ActiveAndroid.getDatabase().rawQuery(sql, bind.toArray(new String[0]))) {
            while ((rows.isEmpty() || !firstOnly) && c.moveToNext()) {
                T row = (T) Model.load(type, c.getLong(0));
                if (row != null) rows.add(row);
            }
        }
        return rows;
    }

    /** Builds "SELECT what FROM table ..." and appends the values to bind, in placeholder order. */
    private String sql(String what, List<String> bind) {
        StringBuilder sql = new StringBuilder("SELECT ").append(what).append(" FROM ").append(table);
        if (!clauses.isEmpty()) sql.append(" WHERE ").append(String.join(" AND ", clauses));
        if (orderBy != null) sql.append(" ORDER BY ").append(orderBy);
        bind.addAll(args);
        bind.add(Integer.toString(limit));
        bind.add(Integer.toString(offset));
        sql.append(" LIMIT ? OFFSET ?");
        return sql.toString();
    }

    private static String toArg(Object arg) {
        Object v = arg instanceof Model ? ((Model) arg).getId() : arg;
        if (v == null) throw new IllegalArgumentException("Null query argument; write IS NULL in the clause");
        if (v instanceof Boolean) return (Boolean) v ? "1" : "0";
        if (v instanceof Date) return Long.toString(((Date) v).getTime());
        if (v instanceof Enum) return ((Enum<?>) v).name();
        return v.toString();
    }

    private static String quote(String name) {
        return '"' + name.replace("\"", "\"\"") + '"';
    }
}
