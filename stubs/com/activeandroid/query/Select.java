// Stand-in for ActiveAndroid (not served here): entry point of a query.
package com.activeandroid.query;

import com.activeandroid.Model;

/** Starts a query: {@code new Select().from(Type.class).where("col = ?", value).execute()}. */
public final class Select {
    public Select() { }

    /**
     * Whole models are always selected; ActiveAndroid's Select also takes a column list and offers
     * distinct and all.
     */
    public From from(Class<? extends Model> table) {
        return new From(table);
    }
}
