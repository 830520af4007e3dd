/*
 * Data object for one audit event, serialized by Gson under the snake_case keys given in each
 * SerializedName. create() takes one snapshot of the current state and fills the fields from
 * CommonSingleton, CommonUtils, AuditUtils and the location manager. That state covers app,
 * device, location, network, tenant and ticket, and streaming, call and upload activity. Callers
 * then set the event fields through the chained setters, which return this, and hand the object to
 * Audit.add for storage. Several status fields start as "inactive" and create switches them to
 * "active".
 */
package com.zalrotia.sdk.log.audit3;

import android.content.Context;
import android.os.Build;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.zalrotia.sdk.LvgApplication;
import com.zalrotia.sdk.constants.LibraryVariants;
import com.zalrotia.sdk.constants.SDKVariants;
import com.zalrotia.sdk.db.model.Claims;
import com.zalrotia.sdk.exceptions.LvgSettingIsNull;
import com.zalrotia.sdk.helpers.online.quality.Quality;
import com.zalrotia.sdk.managers.LvgLocationManager;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk.utils.CommonUtils;
import com.zalrotia.sdk.utils.device.DeviceName;
import com.zalrotia.sdk2.utils.LvgAppTypeSettings;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Locale;

public class JSONAudit {

  /**
   * Sent as item_id; callers convert numeric ids to strings before passing them, as AuditUtils
   * does.
   */
  @SerializedName("item_id")
  @Expose
  private String objectId;
  @SerializedName("item_type")
  @Expose
  private String objectType;
  /**
   * Left null for the SELFSERVICE SDK variant, and null when no session exists.
   */
  @SerializedName("user_id")
  @Expose
  private Integer userId;
  @SerializedName("event")
  @Expose
  private String eventType;
  @SerializedName("event_status")
  @Expose
  private String eventStatus;
  @SerializedName("message")
  @Expose
  private String message;
  @SerializedName("level")
  @Expose
  private String level;
  @SerializedName("type")
  @Expose
  private String type;
  /**
   * Filled from CommonUtils.getDeviceUUID, while deviceUuid below comes from getAndroidUid, so the
   * two keys have different sources.
   */
  @SerializedName("application_installation_uuid")
  @Expose
  private String applicationInstallationUuid;
  @SerializedName("application_name")
  @Expose
  private String applicationName;
  @SerializedName("application_package")
  @Expose
  private String applicationPackage;
  @SerializedName("application_version")
  @Expose
  private String applicationVersion;
  @SerializedName("device_name")
  @Expose
  private String deviceName;
  @SerializedName("device_model")
  @Expose
  private String deviceModel;
  @SerializedName("device_uuid")
  @Expose
  private String deviceUuid;
  @SerializedName("device_os_name")
  @Expose
  private String deviceOsName;
  @SerializedName("device_os_version")
  @Expose
  private String deviceOsVersion;
  @SerializedName("device_battery_status")
  @Expose
  private Integer deviceBatteryStatus;
  /**
   * Both coordinates are rounded to 6 decimal places in create and stay null when no location is
   * known.
   */
  @SerializedName("latitude")
  @Expose
  private Double latitude;
  @SerializedName("longitude")
  @Expose
  private Double longitude;
  @SerializedName("network_carrier")
  @Expose
  private String networkCarrier;
  @SerializedName("network_type")
  @Expose
  private String networkType;
  @SerializedName("ip_address")
  @Expose
  private String ipAddress;
  @SerializedName("created_at_local")
  @Expose
  private String createdAtLocal;
  @SerializedName("created_at")
  @Expose
  private String createdAt;
  /**
   * Taken from a valid demonstration when one exists, otherwise from the server setting; stays
   * null when neither supplies it.
   */
  @SerializedName("item_tenant_id")
  @Expose
  private Integer itemTenantId;
  @SerializedName("item_ticket_id")
  @Expose
  private Integer itemTicketId;
  /**
   * Default "inactive"; create switches it to "active" while CommonSingleton reports streaming,
   * and the phone call, upload and VoIP status fields follow the same rule.
   */
  @SerializedName("video_stream_status")
  @Expose
  private String videoStreamStatus = "inactive";
  @SerializedName("video_quality_type")
  @Expose
  private String videoQualityType;
  @SerializedName("video_frame_rate")
  @Expose
  private Integer videoFrameRate;
  @SerializedName("video_resolution")
  @Expose
  private String videoResolution;
  @SerializedName("video_bitrate")
  @Expose
  private Double videoBitrate;
  @SerializedName("video_audio_bitrate")
  @Expose
  private Integer videoAudioBitrate;
  @SerializedName("video_audio_channels")
  @Expose
  private Integer videoAudioChannels;
  @SerializedName("video_duration")
  @Expose
  private Double videoDuration;
  @SerializedName("video_data_sent")
  @Expose
  private Double videoDataSent;
  @SerializedName("photo_size")
  @Expose
  private Double photoSize;
  @SerializedName("photo_resolution")
  @Expose
  private String photoResolution;
  @SerializedName("device_orientation")
  @Expose
  private String deviceOrientation;
  @SerializedName("connect_to_wowza_server")
  @Expose
  private String connectToWOWZAServer;
  @SerializedName("connect_to_http_server")
  @Expose
  private String connectToHttpServer;
  @SerializedName("video_demonstration_code")
  @Expose
  private String videoDemonstrationCode;

  @SerializedName("quality_result")
  @Expose
  private String qualityResult;

  @SerializedName("reason")
  @Expose
  private String reason;

  @SerializedName("speedtest_connect_to_wowza_server")
  @Expose
  private Boolean speedtestConnectToWowzaServer;

  @SerializedName("speedtest_upload_speed")
  @Expose
  private String speedtestUploadSpeed;

  @SerializedName("speedtest_quality_result")
  @Expose
  private String speedtestQualityResult;

  /**
   * A primitive boolean, so it always serializes as a value, false when nothing sets it, rather
   * than being left out.
   */
  @SerializedName("offline_info")
  @Expose
  private boolean isOffline;

  @SerializedName("phone_call_status")
  @Expose
  private String phoneCallStatus = "inactive";

  @SerializedName("uploading_status")
  @Expose
  private String uploadingStatus = "inactive";

  @SerializedName("voip_status")
  @Expose
  private String voipStatus = "inactive";

  @SerializedName("file_checksum")
  @Expose
  private String fileChecksum;

  @SerializedName("file_size")
  @Expose
  private String fileSize;

  @SerializedName("data")
  @Expose
  private String data;

  @SerializedName("video_audio_recording_status")
  @Expose
  private Integer videoAudioRecordingStatus;

  /**
   * Needs LvgApplication's context and the CommonSingleton state to be available, since most
   * fields are read from them without null checks.
   */
  public static JSONAudit create() {
    Context context = LvgApplication.getContext();
    JSONAudit jsonAudit = new JSONAudit();
    jsonAudit.createdAt = AuditUtils.getCreatedAt();
    jsonAudit.createdAtLocal = AuditUtils.getCreatedAtLocal();
    jsonAudit.applicationInstallationUuid = CommonUtils.getDeviceUUID();

    jsonAudit.applicationName = CommonUtils.getAppName();
    jsonAudit.applicationPackage = CommonUtils.getAppInfo().packageName;
    jsonAudit.applicationVersion = String.format(Locale.US, "%s",
        CommonUtils.getAppInfo().versionName);
    // Non-production builds append the version code, so version name 2.3.1 with code 45 becomes
    // "2.3.1 (45)".
    if (!CommonSingleton.getInstance().isProduction()) {
      jsonAudit.applicationVersion = String.format(Locale.US,"%s (%d)",
          jsonAudit.applicationVersion, CommonUtils.getAppInfo().versionCode);
    }
    // Build.MODEL is the fallback for both name and model when no device info is cached.
    jsonAudit.deviceName = Build.MODEL;
    jsonAudit.deviceModel = Build.MODEL;
    // Starts a lookup only when nothing is cached, and stores the result only when error is null;
    // the check below reads the singleton again, so this record gets the looked-up name only if it
    // is already stored by then.
    if (CommonSingleton.getInstance().getDeviceInfo() == null) {
      DeviceName.with(context).request((deviceInfo, error) -> {
        if (error == null) {
          CommonSingleton.getInstance().setDeviceInfo(deviceInfo);
        }
      });
    }
    if (CommonSingleton.getInstance().getDeviceInfo() != null) {

      jsonAudit.deviceName = CommonSingleton.getInstance()
          .getDeviceInfo().getName();
      jsonAudit.deviceModel = CommonSingleton.getInstance()
          .getDeviceInfo().model;
    }
    jsonAudit.deviceUuid = CommonUtils.getAndroidUid();
    jsonAudit.deviceOsName = "Android";
    jsonAudit.deviceOsVersion = CommonUtils.getDeviceOSVersion();
    jsonAudit.deviceOrientation = CommonUtils.getOrientation();
    jsonAudit.deviceBatteryStatus = CommonSingleton.getInstance().getBatteryLevel();
    LatLng location = LvgLocationManager.getCurrentLocationAsLatLng();
    if (location != null) {
      // For example, a latitude of 52.12345678 is stored as 52.123457.
      jsonAudit.latitude = round(location.latitude, 6);
      jsonAudit.longitude = round(location.longitude, 6);
    }
    jsonAudit.networkCarrier = AuditUtils.getCarrierName(context);
    jsonAudit.networkType = AuditUtils.getNetworkType(context);
    jsonAudit.ipAddress = AuditUtils.getIpAddress();
    // A valid demonstration supplies ticket and tenant, and an id of 0 counts as absent, so the
    // field stays null.
    if (CommonSingleton.getInstance().getDemonstration() != null
        && CommonSingleton.getInstance().isValidDemonstration()) {
      if (CommonSingleton.getInstance().getDemonstration().getTicketId() != 0) {
        jsonAudit.itemTicketId = CommonSingleton.getInstance().getDemonstration()
            .getTicketId();
      }
      if (CommonSingleton.getInstance().getDemonstration().getTenantId() != 0) {
        jsonAudit.itemTenantId = CommonSingleton.getInstance().getDemonstration()
            .getTenantId();
      }
    } else {
      // A missing server setting, whether null or signalled by LvgSettingIsNull, leaves the tenant
      // null instead of failing create.
      try {
        jsonAudit.itemTenantId = CommonSingleton.getInstance().getServerSetting() != null
            ? CommonSingleton.getInstance().getServerSetting().getTenantId() : null;
      } catch (LvgSettingIsNull e) {
        jsonAudit.itemTenantId = null;
      }
      jsonAudit.itemTicketId = null;
      // Only the PRO app type attaches the selected ticket, and a ticket that is only local is
      // never sent.
      if (CommonSingleton.getInstance().getAppType() == LibraryVariants.PRO) {
        Claims currentTicket = Claims.getSelectedCurrentTicket();
        if (currentTicket != null) {
          if (!currentTicket.isLocal()) {
            jsonAudit.itemTicketId = currentTicket.getTicketId();
          }
        }
      }
    }
    if (LvgAppTypeSettings.SDK_VARIANT != SDKVariants.SELFSERVICE) {
      jsonAudit.userId = AuditUtils.getUserId();
    }
    if (CommonSingleton.getInstance().isStreaming()) {
      jsonAudit.videoStreamStatus = "active";
    }
    if (CommonSingleton.getInstance().isGSMCallActive()) {
      jsonAudit.phoneCallStatus = "active";
    }
    if (CommonSingleton.getInstance().isVOIPCall()) {
      jsonAudit.voipStatus = "active";
    }
    if (CommonSingleton.getInstance().isUploading()) {
      jsonAudit.uploadingStatus = "active";
    }
    // A duration of -1.0 means no stream duration, so videoDuration stays null.
    if (CommonSingleton.getStreamInfo().getDuration() != -1.0) {
      jsonAudit.videoDuration = CommonSingleton.getStreamInfo().getDuration();
    }
    // Any failure reading the video quality, such as a null Quality, is swallowed and leaves
    // resolution and frame rate null.
    try {
      Quality quality = CommonSingleton.getInstance().getVideoQuality();
      jsonAudit.videoResolution = quality.getResolution();
      jsonAudit.videoFrameRate = quality.fps;
    } catch (Exception e) {
    }
    return jsonAudit;
  }

  /**
   * BigDecimal.valueOf uses the double's shortest decimal text, so half-up works on the digits as
   * printed: 0.1234565 at 6 places gives 0.123457; a negative place count is rejected.
   */
  private static double round(double value, int places) {
    if (places < 0) throw new IllegalArgumentException();

    BigDecimal bd = BigDecimal.valueOf(value);
    bd = bd.setScale(places, RoundingMode.HALF_UP);
    return bd.doubleValue();
  }

  /**
   * Each setter returns this, so an event is built as
   * create().eventType(...).level(...).objectType(...).objectId(...) and passed to Audit.add.
   */
  public JSONAudit objectId(String objectId) {
    this.objectId = objectId;
    return this;
  }

  public JSONAudit objectType(String objectType) {
    this.objectType = objectType;
    return this;
  }

  public JSONAudit eventType(String eventType) {
    this.eventType = eventType;
    return this;
  }

  public JSONAudit eventStatus(String eventStatus) {
    this.eventStatus = eventStatus;
    return this;
  }

  public JSONAudit level(String level) {
    this.level = level;
    return this;
  }

  public JSONAudit type(String type) {
    this.type = type;
    return this;
  }

  public JSONAudit message(String message) {
    this.message = message;
    return this;
  }

  public JSONAudit connectToWOWZAServer(String connectToWOWZAServer) {
    this.connectToWOWZAServer = connectToWOWZAServer;
    return this;
  }

  public JSONAudit qualityResult(String qualityResult) {
    this.qualityResult = qualityResult;
    return this;
  }

  public JSONAudit reason(String reason) {
    this.reason = reason;
    return this;
  }

  /**
   * These getters feed the log line Audit.add writes after saving a record.
   */
  public String getObjectType() {
    return objectType;
  }

  public String getEventType() {
    return eventType;
  }

  public String getObjectId() {
    return objectId;
  }

}
