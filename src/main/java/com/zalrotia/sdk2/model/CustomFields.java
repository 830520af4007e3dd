/*
 * Describes custom ticket fields in two ways. Each instance binds a field key to a root layout id
 * and a text view id. The static members keep an array of these bindings and an enabled flag in a
 * StoreBox file-preferences store, and convert a ticket's untyped custom-field object to and from
 * a string map. Call setEnabled(Context, boolean) first, because it is the only place that creates
 * the store. Until then setResources does nothing, getResources returns an empty array and
 * isEnabled returns false.
 */
package com.zalrotia.sdk2.model;

import android.content.Context;
import android.widget.EditText;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

import net.orange_box.storebox.StoreBox;
import net.orange_box.storebox.annotations.method.KeyByString;
import net.orange_box.storebox.annotations.option.SaveOption;
import net.orange_box.storebox.annotations.type.FilePreferences;
import net.orange_box.storebox.enums.SaveMode;

import restmodule.models.BaseModel;
import restmodule.models.ticket.Ticket;

/**
 * Holds one binding from a custom-field key to the layout resources that show it. getResources
 * rebuilds these from JSON, so the fields are what Gson serializes.
 */
public class CustomFields extends BaseModel {

	public CustomFields(int rootViewResId, int viewResId, String key) {
		this.rootView = rootViewResId;
		this.viewTextId = viewResId;
		this.key = key;
	}

	private int rootView;
	private int viewTextId;
	private String key;

	public int getRootViewResId() {
		return rootView;
	}

	public String getKey() {
		return key;
	}

	public int getViewTextId() {
		return viewTextId;
	}

	/**
	 * StoreBox generates the implementation, backed by the "CUSTOM_FIELDS_CONFIG" preferences file
	 * with APPLY saving. Each getter and setter pair uses the same key string, so they read and
	 * write one entry.
	 */
	@SaveOption(SaveMode.APPLY)
	@FilePreferences("CUSTOM_FIELDS_CONFIG")
	private interface ICustomFields {
		@KeyByString("key_resources")
		void setRawResources(String jsonString);

		@KeyByString("key_resources")
		String getRawResources();

		@KeyByString("key_is_custom_fields_enabled")
		void setEnabled(boolean enabled);

		@KeyByString("key_is_custom_fields_enabled")
		boolean isEnabled();
	}

	/**
	 * Stays null until setEnabled(Context, boolean) runs; every other static accessor checks it
	 * before use.
	 */
	private static ICustomFields customFieldsConfig;

	/**
	 * If the store has not been created yet, the array is silently dropped.
	 */
	public static void setResources(CustomFields[] array) {
		if (customFieldsConfig != null) {
			Type type = new TypeToken<CustomFields[]>() {
			}.getType();
			customFieldsConfig.setRawResources(gson.toJson(array, type));
		}
	}

	/**
	 * Returns an empty array when the store is missing or nothing has been saved. A saved JSON
	 * "null" would still come back as null.
	 */
	public static CustomFields[] getResources() {
		if (customFieldsConfig != null && customFieldsConfig.getRawResources() != null) {
			Type type = new TypeToken<CustomFields[]>() {
			}.getType();
			return gson.fromJson(customFieldsConfig.getRawResources(), type);
		} else {
			return new CustomFields[]{};
		}
	}

	public static void setEnabled(Context context, boolean enabled){
		if (customFieldsConfig == null){
			customFieldsConfig = StoreBox.create(context, ICustomFields.class);
		}
		customFieldsConfig.setEnabled(enabled);
	}

	public static boolean isEnabled() {
		return customFieldsConfig != null && customFieldsConfig.isEnabled();
	}

	/**
	 * Turns the ticket's untyped custom-field object into a fresh string map by writing it to JSON
	 * and reading it back. A null field gives an empty map, so callers can always put into the
	 * result.
	 */
	public static HashMap<String, String> parseCustomFields(Ticket ticket) {
		if (ticket.getCustomFields() == null) {
			return new HashMap<>();
		} else {
			Type type = new TypeToken<HashMap<String, String>>() {
			}.getType();
			return gson.fromJson(gson.toJson(ticket.getCustomFields()), type);
		}
	}

	/**
	 * Text from each EditText overwrites the existing value under the same key, and other keys are
	 * kept. The map then goes back through JSON as a plain Object, so the ticket holds Gson's
	 * generic map rather than the HashMap.
	 */
	public static void updateCustomFields(Ticket ticket, HashMap<String, EditText> customFieldsEditTextMap) {
		HashMap<String, String> customFields = parseCustomFields(ticket);
		for (Map.Entry<String, EditText> entry : customFieldsEditTextMap.entrySet()) {
			customFields.put(entry.getKey(), entry.getValue().getText().toString());
		}
		Type type = new TypeToken<HashMap<String, String>>() {
		}.getType();
		String json = gson.toJson(customFields, type);
		Type objectType = new TypeToken<Object>() {
		}.getType();
		ticket.setCustomFields(gson.fromJson(json, objectType));
	}

	/**
	 * Wraps each key in form-parameter style, so key "color" becomes
	 * "ticket[custom_fields][color]". An empty input gives null, not an empty map.
	 */
	public static HashMap<String, String> makeNewCustomFields(HashMap<String, EditText> customFieldsEditTextMap) {
		HashMap<String, String> customFields = new HashMap<>();
		for (Map.Entry<String, EditText> entry : customFieldsEditTextMap.entrySet()) {
			customFields.put("ticket[custom_fields][" + entry.getKey() + "]", entry.getValue().getText().toString());
		}
		return customFields.size() == 0 ? null : customFields;
	}

	/**
	 * Works like updateCustomFields but takes ready-made string values. An entry in fields
	 * replaces any existing value with the same key.
	 */
	public static void addCustomFieldsToTicket(Ticket ticket, Map<String, String> fields) {
		HashMap<String, String> customFields = parseCustomFields(ticket);
		for (Map.Entry<String, String> entry : fields.entrySet()) {
			customFields.put(entry.getKey(), entry.getValue());
		}
		Type type = new TypeToken<HashMap<String, String>>() {
		}.getType();
		String json = gson.toJson(customFields, type);
		Type objectType = new TypeToken<Object>() {
		}.getType();
		ticket.setCustomFields(gson.fromJson(json, objectType));
	}

	/**
	 * Only casts, with no copy or conversion. Null passes through. A non-Map object throws
	 * ClassCastException, and the value types are never checked.
	 */
	public static Map<String, String> convertObjectToMap(Object object) {
		if (object != null) {
			return (Map<String, String>)object;
		}
		return null;
	}

	/**
	 * Reverses the form-style keys from makeNewCustomFields. "ticket[custom_fields][color]" loses
	 * the prefix to give "[color]", then every bracket is removed to give "color". Keys without
	 * the prefix are copied unchanged. If anything fails, the stack trace is printed and the
	 * original object is returned as it was.
	 */
	public static Object cleanOfflineData(Object object) {
		if (object == null) return null;
		try {
			Type type = new TypeToken<HashMap<String, String>>() {
			}.getType();
			String json = gson.toJson(object);
			HashMap<String, String> map = gson.fromJson(json, type);
			final String filter = "ticket[custom_fields]";
			Map<String, String> result = new HashMap<>();
			for (Map.Entry<String, String> entry: map.entrySet()) {
				String key = entry.getKey();
				String value = entry.getValue();
				if (key.contains(filter)) {
					key = key.replace(filter, "");
					key = key.replaceAll("\\[", "");
					key = key.replaceAll("]", "");
				}
				result.put(key, value);
			}
			String cleanedJson = gson.toJson(result, type);
			Type objectType = new TypeToken<Object>() {
			}.getType();
			return gson.fromJson(cleanedJson, objectType);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return object;
	}
}
