/*
 * Keeps one ActiveAndroid row in "server_objects" for each upload file id, holding the matching
 * remote object id, a JSON payload and a creation timestamp. setObjectToUploadFile saves rows on a
 * background task, and getByUploadFileId reads them. A static Gson instance is shared through its
 * getter and setter.
 */
package com.zalrotia.sdk2.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.zalrotia.sdk.async.LvgAsyncTask;

import java.lang.reflect.Modifier;

/**
 * ActiveAndroid names the primary-key column "_id" here.
 */
@Table(name = ServerObject.TABLE_NAME, id = "_id")
public class ServerObject extends Model {

	@Column(name = "upload_file_id")
	private long uploadFileId;

	@Column(name = "remote_id")
	private long remoteId;

	@Column(name = "json")
	private String json;

	@Column(name = "created_at")
	private long createdAt;

	/**
	 * The date pattern quotes its separators and writes milliseconds and a numeric zone offset.
	 * Gson's default excludes only transient and static fields, while this one also skips final
	 * fields.
	 */
	private static Gson gson = new GsonBuilder()
			.setDateFormat("yyyy'-'MM'-'dd'T'HH':'mm':'ss'.'SSSZ")
			.excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC)
			.create();

	/**
	 * Inserts or updates on an LvgAsyncTask, so the row is not saved yet when this returns.
	 * Reusing the row found by uploadFileId keeps one row per upload file. createdAt is reset to
	 * the current time on every call, including updates.
	 */
	public static void setObjectToUploadFile(final String json, final long remoteObjectId, final long uploadFileId){
		new LvgAsyncTask<>(() -> {
			ServerObject serverObject = getByUploadFileId(uploadFileId);
			if (serverObject == null) {
				serverObject = new ServerObject();
			}
			serverObject.setCreatedAt(System.currentTimeMillis());
			serverObject.setUploadFileId(uploadFileId);
			serverObject.setRemoteId(remoteObjectId);
			serverObject.setJson(json);
			serverObject.save();

			// The task's lambda must return a value; no result is used.
			return null;
		}).execute();
	}

	/**
	 * executeSingle gives the first matching row, or null when there is none.
	 */
	public static ServerObject getByUploadFileId(long uploadFileId){
		return new Select().from(ServerObject.class).where("upload_file_id = ?", uploadFileId).executeSingle();
	}

	public static final String TABLE_NAME = "server_objects";

	public ServerObject() {
	}

	public void setRemoteId(long remoteId) {
		this.remoteId = remoteId;
	}

	public long getRemoteId() {
		return remoteId;
	}

	public static Gson getGson() {
		return gson;
	}

	/**
	 * Replaces the instance that every caller of getGson shares.
	 */
	public static void setGson(Gson gson) {
		ServerObject.gson = gson;
	}


	public long getUploadFileId() {
		return uploadFileId;
	}

	public void setUploadFileId(long uploadFileId) {
		this.uploadFileId = uploadFileId;
	}

	public String getJson() {
		return json;
	}

	public void setJson(String json) {
		this.json = json;
	}

	public long getCreatedAt() {
		return createdAt;
	}

	public void setCreatedAt(long createdAt) {
		this.createdAt = createdAt;
	}
}
