/*
 * Shows bundled HTML documents in a WebView by tag and records, in a preferences file, which
 * versions of the terms were accepted and by which user IDs. The two built-in tags map directly to
 * raw resources. Any other tag is looked up in a map that callers fill at runtime. The accepted
 * version is a key built from the hash codes of the terms text, the privacy text and the
 * disclaimer string, so changing any of them produces a new key that has not been accepted yet.
 * Both stored lists are JSON: each update reads the whole list, changes it and writes it back
 * through the lazily created store.
 */
package com.zalrotia.sdk.helpers;

import android.text.TextUtils;
import android.webkit.WebView;

import com.google.gson.reflect.TypeToken;
import com.zalrotia.sdk.LvgApplication;
import com.zalrotia.sdk.log.audit3.AuditUtils;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk2.R;

import java.io.InputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.orange_box.storebox.StoreBox;
import net.orange_box.storebox.annotations.method.KeyByString;
import net.orange_box.storebox.annotations.option.SaveOption;
import net.orange_box.storebox.annotations.type.FilePreferences;
import net.orange_box.storebox.enums.SaveMode;

import restmodule.models.BaseModel;

public class TermsHelper {
    public static final String ZALROTIA_TERMS = "ZALROTIA_TERMS";
    public static final String ZALROTIA_PRIVACY = "ZALROTIA_PRIVACY";

    /**
     * Created on first use by getStore; every list read and write goes through it.
     */
    private static TermsStore store;

    /**
     * Custom tag to raw resource ID entries, filled only by addCustomFileToStorage.
     */
    private static final Map<String, Integer> filesStorage = new HashMap<>();

    /**
     * Synchronized so that concurrent first calls still create only one store proxy.
     */
    private static synchronized TermsStore getStore() {
        if (store == null) {
            store = StoreBox.create(LvgApplication.getContext(), TermsStore.class);
        }
        return store;
    }

    /**
     * Method, that gets content of raw resource by tag and show it in WebView on fly.
     *
     * @param tag      - tag to fetch corresponding file id by it
     * @param viewHtml - WebView to load html from resource
     */
    public static void showFile(String tag, WebView viewHtml) {
        // An empty tag skips the lookup. A resulting ID of 0 means no resource is known, and then
        // nothing is loaded.
        int fileId = TextUtils.isEmpty(tag) ? 0 : getRawFileByKey(tag);
        if (!TextUtils.isEmpty(tag) && viewHtml != null && fileId != 0) {
            String data = getDataFromRawFile(fileId);

            viewHtml.loadDataWithBaseURL(null, data, "text/html", "utf-8", null);
        }
    }

    /**
     * Reads the whole raw resource, sizing the buffer from available(), and decodes it with the
     * platform default charset. Any exception, such as a missing ID, is printed and leaves the
     * result as an empty string.
     */
    public static String getDataFromRawFile(int fileId) {
        String data = "";
        try {
            InputStream in = LvgApplication.getContext().getResources().openRawResource(fileId);
            byte[] documentContent = new byte[in.available()];
            in.read(documentContent);
            data = new String(documentContent);

            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return data;
    }

    /**
     * Method, that gets id of raw resource by tag.
     *
     * @param tag - tag to fetch resource id by it
     * @return - id of raw ressource
     */
    private static int getRawFileByKey(String tag) {
        // The built-in tags are matched first, so registering a custom file under either of them
        // has no effect here. Unknown tags return 0.
        switch (tag) {
            //working from box ones
            case ZALROTIA_TERMS:
                return R.raw.zalrotia_terms_and_conditions;
            case ZALROTIA_PRIVACY:
                return R.raw.zalrotia_privacy_policy;
            //working as sdk, adding custom raw rescources by tag
            default:
                Integer res = filesStorage.get(tag);
                if (res == null) {
                    return 0;
                } else {
                    return res;
                }
        }
    }

    /**
     * Rejects an ID of 0 because getRawFileByKey uses 0 to mean "not found". Registering the same
     * tag again replaces the earlier ID.
     */
    public static boolean addCustomFileToStorage(String tag, int fileRawId) {
        if (TextUtils.isEmpty(tag) || fileRawId == 0) {
            return false;
        }

        filesStorage.put(tag, fileRawId);

        return true;
    }

    public static int getHashByFile(String tag) {
        // An unknown tag resolves to ID 0. That read fails and is caught, so the result is the
        // hash of an empty string.
        String dataFromRawFile = getDataFromRawFile(getRawFileByKey(tag));

        return dataFromRawFile.hashCode();
    }

    //--------------------------------------------

    private static List<String> getListOfAcceptedTerms() {
        List<String> list = new ArrayList<>();
        // A missing or empty stored value yields a new empty list. Callers add to the returned
        // list and save it back.
        String arrayAsString = getStore().getListAsJson();

        if (arrayAsString != null && !arrayAsString.equals("")) {
            list = BaseModel.getGson().fromJson(arrayAsString, getTypeForListOfAcceptedTerms());
        }
        return list;
    }

    //----------------------------

    public static Type getTypeForListOfAcceptedTerms() {
        // The anonymous subclass captures the generic type so Gson can parse the JSON into a List
        // of String.
        return new TypeToken<List<String>>() {
        }.getType();
    }

    //----------------------------

    public static Type getTypeForListOfUsersThatAcceptedTerms() {
        return new TypeToken<List<Integer>>() {
        }.getType();
    }

    //--------------------------------------------

    public static boolean isZalrotiaTermsAccepted() {
        final List<String> listOfAcceptedTerms = getListOfAcceptedTerms();
        final String zalrotiaHash = getZalrotiaHash();

        if (listOfAcceptedTerms.contains(zalrotiaHash)) {
            return true;
        }

        // An empty list while the app-level agree flag is set counts as accepted, and the current
        // key is saved. If the list holds any other entry, including a custom hash, this fallback
        // is skipped and the result is false.
        if (listOfAcceptedTerms.isEmpty() && CommonSingleton.getInstance().getAppSetting().getAgree()) {
            setZalrotiaTermsAccepted();
            return true;
        }

        return false;
    }

    private static String getZalrotiaHash() {
        // Concatenates three decimal hash codes. For example, 123, -45 and 678 give "123-45678".
        return "" + getHashByFile(ZALROTIA_TERMS) + getHashByFile(ZALROTIA_PRIVACY) + LvgApplication.toString(R.string.sdk_disclaimer).hashCode();
    }

    public static void setZalrotiaTermsAccepted() {
        List<String> listOfAcceptedTerms = getListOfAcceptedTerms();
        String zalrotiaHash = getZalrotiaHash();
        // The agree flag is set and the audit is made on every call. The list is written only when
        // the key is new.
        CommonSingleton.getInstance().getAppSetting().setAgree(true);
        if (!listOfAcceptedTerms.contains(zalrotiaHash)) {
            listOfAcceptedTerms.add(zalrotiaHash);
            saveAcceptedClaimsList(listOfAcceptedTerms);
        }

        AuditUtils.makeEulaAudit(null);
    }

    //--------------------------------------------

    protected static void saveAcceptedClaimsList(List<String> list) {
        if (list == null) {
            // Storing null clears the value, so the next read returns an empty list.
            getStore().setListAsJson(null);
        } else {
            String json = BaseModel.getGson().toJson(list, getTypeForListOfAcceptedTerms());
            getStore().setListAsJson(json);
        }
    }

    /**
     * Custom hashes share the list that holds the terms keys.
     */
    protected static boolean isHashContainsInAcceptedClaimsList(String refIdHash) {
        if (TextUtils.isEmpty(refIdHash)) {
            return false;
        }

        List<String> listOfAcceptedTerms = getListOfAcceptedTerms();

        return listOfAcceptedTerms.contains(refIdHash);
    }

    protected static void addCustomHashToAcceptedClaimsList(String refIdHash) {
        if (TextUtils.isEmpty(refIdHash)) {
            return;
        }

        // Adding a custom hash makes the list non-empty, which disables the agree-flag fallback in
        // isZalrotiaTermsAccepted.
        List<String> listOfAcceptedTerms = getListOfAcceptedTerms();
        if (!listOfAcceptedTerms.contains(refIdHash)) {
            listOfAcceptedTerms.add(refIdHash);
            saveAcceptedClaimsList(listOfAcceptedTerms);
        }

    }

    //--------------------------------------------

    private static List<Integer> getListOfUsersThatAcceptedZalrotiaTerms() {
        List<Integer> list = new ArrayList<>();
        String arrayAsString = getStore().getUsersListAsJson();

        if (arrayAsString != null && !arrayAsString.equals("")) {
            list = BaseModel.getGson().fromJson(arrayAsString, getTypeForListOfUsersThatAcceptedTerms());
        }
        return list;
    }

    public static boolean isUserAcceptedZalrotiaTerms(int userId) {
        // IDs of zero or below are never treated as accepted and never stored.
        if (userId <= 0) {
            return false;
        }

        return getListOfUsersThatAcceptedZalrotiaTerms().contains(userId);
    }

    public static void setUserAsAcceptedZalrotiaTerms(int userId) {
        if (userId <= 0) {
            return;
        }

        List<Integer> listOfUsersThatAcceptedZalrotiaTerms = getListOfUsersThatAcceptedZalrotiaTerms();
        if (!listOfUsersThatAcceptedZalrotiaTerms.contains(userId)) {
            listOfUsersThatAcceptedZalrotiaTerms.add(userId);
        }
        // Writes the list back even when the ID was already present.
        storeListOfUsersThatAcceptedZalrotiaTerms(listOfUsersThatAcceptedZalrotiaTerms);
    }

    private static void storeListOfUsersThatAcceptedZalrotiaTerms(List<Integer> list) {
        if (list == null) {
            getStore().setUsersListAsJson(null);
        } else {
            String json = BaseModel.getGson().toJson(list, getTypeForListOfUsersThatAcceptedTerms());
            getStore().setUsersListAsJson(json);
        }
    }

    //--------------------------------------------

    @SaveOption(SaveMode.APPLY)
    @FilePreferences("TERMS_STORE")
    private interface TermsStore {
        /**
         * StoreBox backs these methods with the "TERMS_STORE" preferences file and saves with
         * APPLY. Each key constant is shared by one getter and setter pair.
         */
        static final String LIST_OF_ACCEPTED_TERMS = "LIST_OF_ACCEPTED_TERMS";
        static final String LIST_OF_USERS_THAT_ACCEPTED_ZALROTIA_TERMS = "LIST_OF_USERS_THAT_ACCEPTED_ZALROTIA_TERMS";

        @KeyByString(LIST_OF_ACCEPTED_TERMS)
        String getListAsJson();

        @KeyByString(LIST_OF_ACCEPTED_TERMS)
        void setListAsJson(String json);

        //--------------------------------------------

        @KeyByString(LIST_OF_USERS_THAT_ACCEPTED_ZALROTIA_TERMS)
        String getUsersListAsJson();

        @KeyByString(LIST_OF_USERS_THAT_ACCEPTED_ZALROTIA_TERMS)
        void setUsersListAsJson(String json);

    }
}
