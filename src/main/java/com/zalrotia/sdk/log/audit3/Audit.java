/*
 * Stores audit events as rows in an ActiveAndroid "audit" table and moves them out in batches as
 * JSON files. Each row holds a type tag, the Gson text of one JSONAudit and the date it was saved.
 * add serializes and saves a record inside an LvgAsyncTask. saveToFile reads up to a debounce
 * count of rows of one type and writes them as one JSON array file. It then records the file path
 * through AuditFiles.add and deletes exactly those rows.
 */
package com.zalrotia.sdk.log.audit3;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.zalrotia.sdk.async.LvgAsyncTask;
import com.zalrotia.sdk.db.model.AuditFiles;
import com.zalrotia.sdk.exceptions.LvgSettingIsNull;
import com.zalrotia.sdk.log.audit3.mobile.AuditMobileConnectivityLog;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk.utils.CommonUtils;
import com.zalrotia.sdk.utils.FileUtils;
import com.zalrotia.sdk.utils.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

@Table(name = "audit", id = "_id")
public class Audit extends Model {
  private static final String TAG = "AUDIT! model:";

  /**
   * Shared by add, getJSONAudit and saveToFile, so stored rows and exported files use the same
   * field rules; the date pattern quotes every separator and ends with milliseconds and a numeric
   * zone offset, and final, static and transient fields are skipped.
   */
  public static Gson gson = new GsonBuilder()

      .setDateFormat("yyyy'-'MM'-'dd'T'HH':'mm':'ss'.'SSSZ")
      .excludeFieldsWithModifiers(Modifier.FINAL, Modifier.STATIC,
          Modifier.TRANSIENT)
      .create();

  @Column(name = "type")
  private String type;

  @Column(name = "json")
  private String json;

  /**
   * Set to the save time in add; this is separate from the createdAt string inside the JSON.
   */
  @Column(name = "createAt")
  private Date timestamp;

  /**
   * Type tags used to tell rows apart; "mobile-audit" is also the tag the one-argument add uses.
   */
  public static final List<String> auditTypeNames = new ArrayList<>();
  static {
    auditTypeNames.add("mobile-audit");
    auditTypeNames.add(AuditMobileConnectivityLog.TYPE);
  }

  /**
   * Counts rows of every type, not one tag.
   */
  public static int count() {
    return new Select().from(Audit.class).count();
  }

  public Date getTimestamp() {
    return timestamp;
  }

  /**
   * TypeTokens built once and reused for each single and array conversion.
   */
  private static final Type REFLECT_TYPE = new TypeToken<JSONAudit>() {
  }.getType();
  private static final Type REFLECT_TYPE_ARR = new TypeToken<JSONAudit[]>() {
  }.getType();

  public JSONAudit getJSONAudit() {
    return gson.fromJson(json, REFLECT_TYPE);
  }

  public static void add(JSONAudit jsonAudit) {
    add(jsonAudit, "mobile-audit");
  }

  /**
   * The try only catches exceptions thrown while the task is created and started; anything thrown
   * inside the lambda, such as a failed save, is not handled here.
   */
  public static void add(final JSONAudit jsonAudit, final String tagType) {
    try {
      new LvgAsyncTask<Object>(() -> {
        Audit audit = new Audit();
        audit.timestamp = new Date();
        audit.json = gson.toJson(jsonAudit, REFLECT_TYPE);
        audit.type = tagType;
        audit.save();
        Log.d(TAG + " add new record: " + jsonAudit.getObjectType() + ":"
            + jsonAudit.getEventType() + ":" + jsonAudit.getObjectId() + " : "
            + audit.json);
        return null;
      }).execute();
    } catch
        (Exception e) {
      Log.e(TAG + " error new record: " + e.getMessage());
      e.printStackTrace();
    }
  }

  /**
   * Returns the written file, or null when the server setting is missing, no rows of this type
   * exist, no storage dir is available or the write fails.
   */
  public static File saveToFile(String logType) {
    Log.d(TAG + " saveToFile: " + logType);
    Integer debounce;
    try {
      debounce = CommonSingleton.getInstance().getServerSetting()
          .getAuditDebounceCount();
      // A missing setting falls back to 10, so at most 10 rows go into one file; a setting of 25
      // allows up to 25.
      if (debounce == null) {
        debounce = 10;
      }
    } catch (LvgSettingIsNull e) {
      return null;
    }

    List<Audit> audits = new Select().from(Audit.class).where("type=?", logType)
        .limit(debounce).execute();
    int i = 0;
    File f = null;
    if (!audits.isEmpty()) {
      JSONAudit jsons[] = new JSONAudit[audits.size()];
      for (Audit audit : audits) {
        jsons[i] = audit.getJSONAudit();
        i++;
      }
      String json = gson.toJson(jsons, REFLECT_TYPE_ARR);
      File dir = FileUtils.getAuditStorageDir();
      if (dir == null) {
        return null;
      }
      // For example "mobile-audit-<android uid>-2024-05-01-14-05-09-120.json".
      String date = (new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-SSS", Locale.US)).format(new Date());
      String fileName = logType + "-" + CommonUtils.getAndroidUid() + "-" + date + ".json";
      f = new File(dir.getPath() + File.separator + fileName);

      // The file is written and closed before the path is registered and the rows are removed, so
      // a failed write leaves the rows in the table for a later call.
      try {
        try (FileWriter fw = new FileWriter(f)) {
          fw.write(json);
        }
        // Save to DB the file we have written
        AuditFiles.add(f.getAbsolutePath(), logType);
        // delete saved objects from local DB
        for (Audit audit : audits) {
          // Deletes only the rows that were serialized, so rows saved after the select stay for
          // the next batch.
          audit.delete();
        }
        return f;
      } catch (IOException e) {
        e.printStackTrace();
        return null;
      }
    }
    return null;
  }
}
