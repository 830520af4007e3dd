/*
 * Gives every model one shared Gson instance, built once when the class loads, so all parsing and
 * writing use the same date pattern; getGson hands the same instance to code outside the
 * hierarchy.
 */
package restmodule.models;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * Base of the Gson models. Holds the one Gson instance the models and their callers share, with
 * the server's date format, e.g. "2024-03-01T09:30:00.000+0000".
 */
public class BaseModel {

    /**
     * Shared Gson; subclasses use it unqualified.
     */
    protected static Gson gson = new GsonBuilder()
            .setDateFormat("yyyy'-'MM'-'dd'T'HH':'mm':'ss'.'SSSZ")
            .create();

    public BaseModel() {
    }

    public static Gson getGson() {
        return gson;
    }
}
