/*
 * Combines a Gson-parsed help block and guide list with check state kept on the device. Each
 * Guide's checked flag lives only in memory, while the static getStoredCheckList and
 * storeCheckList persist checked uids as a JSON array keyed by ticket id. Callers map stored uids
 * onto Guide.setChecked themselves, since nothing here links the two. A static field keeps one
 * model until clearAll.
 */
package restmodule.models;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Help messages and step-by-step guide attached to a ticket or to the server settings. The uids of
 * checked guide steps are kept per ticket id in the "assistance" preferences file.
 */
public class AssistanceModel extends BaseModel {

    private static final String PREFS_NAME = "assistance";

    /**
     * The model whose check states changed last; dropped by {@link #clearAll()}.
     */
    private static AssistanceModel storedModel;

    @SerializedName("help")
    private Help help;

    @SerializedName("guides")
    private List<Guide> guideList;

    public Help getHelp() {
        return help;
    }

    public List<Guide> getGuideList() {
        return guideList;
    }

    /**
     * Uids of the checked guide steps stored for the ticket, as a new mutable list. Empty when
     * nothing is stored or the ticket id is null.
     */
    public static List<String> getStoredCheckList(Context context, Long ticketId) {
        // A fresh list on every call, so callers can change it without touching the stored data.
        List<String> result = new ArrayList<>();
        if (ticketId == null) {
            return result;
        }
        // The key is the id as decimal text: ticket 42 is read from key "42", holding a JSON array
        // such as ["a","b"].
        String json = prefs(context).getString(String.valueOf(ticketId), null);
        if (json != null) {
            // Stored text "null" parses to null, hence the check below.
            List<String> stored = gson.fromJson(json, stringListType());
            if (stored != null) {
                result.addAll(stored);
            }
        }
        return result;
    }

    /**
     * Replaces the stored checked-step uids of the ticket. Does nothing when the ticket id is null.
     */
    public static void storeCheckList(Context context, List<String> checkList, Long ticketId) {
        if (ticketId == null) {
            return;
        }
        // A null list is stored as "[]", so a later read returns an empty list.
        List<String> list = checkList == null ? new ArrayList<String>() : checkList;
        // apply writes to disk in the background, while a read made right afterwards already sees
        // the new value in memory.
        prefs(context).edit()
                .putString(String.valueOf(ticketId), gson.toJson(list, stringListType()))
                .apply();
    }

    /**
     * Keeps the given model as the current one, with its check states.
     */
    public static void updateStoredModel(AssistanceModel model) {
        // Holds a strong static reference to the model until clearAll runs or the next call
        // replaces it.
        storedModel = model;
    }

    /**
     * Forgets the current model. Stored check lists stay in the preferences.
     */
    public static void clearAll() {
        storedModel = null;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private static Type stringListType() {
        // An anonymous TypeToken subclass keeps the List<String> element type at runtime, which
        // Gson needs to build the list.
        return new TypeToken<List<String>>() {
        }.getType();
    }

    /**
     * Help block: a title and its messages.
     */
    public static class Help extends BaseModel {

        @SerializedName("title")
        private String title;

        @SerializedName("messages")
        private List<String> messages;

        public String getTitle() {
            return title;
        }

        public List<String> getMessages() {
            return messages;
        }
    }

    /**
     * One guide step. The checked state is local to the device and is not sent or cached.
     */
    public static class Guide extends BaseModel {

        @SerializedName("uid")
        private String uid;

        @SerializedName("title")
        private String title;

        /**
         * transient makes Gson skip this field in both directions, so every parsed Guide starts
         * unchecked.
         */
        private transient boolean checked;

        public String getUid() {
            return uid;
        }

        public String getTitle() {
            return title;
        }

        public boolean isChecked() {
            return checked;
        }

        public void setChecked(boolean checked) {
            this.checked = checked;
        }

        public boolean isNonChecked() {
            return !checked;
        }
    }
}
