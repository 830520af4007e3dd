/*
 * Gson fills feature flags, labels, assistance content and two sets of upload settings from one
 * server answer. Flags are primitive and read false when absent; the numeric and text settings are
 * null then. The two readiness checks test the media and audit settings separately, each needing
 * all three values present and non-empty, so one kind of upload can be ready while the other is
 * not.
 */
package restmodule.models.setting;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import restmodule.models.AssistanceModel;
import restmodule.models.BaseModel;

/**
 * Server settings of the tenant or user: feature flags, labels, assistance content and the AWS
 * settings for media uploads and audit files.
 */
public class LvgSettings extends BaseModel {

    /**
     * Like the other boolean flags, false when the answer leaves it out, so a missing flag means
     * not disabled.
     */
    @SerializedName("statistic_widget_disabled")
    private boolean statisticWidgetDisabled;

    @SerializedName("ticket_report_enabled")
    private boolean ticketReportEnabled;

    @SerializedName("accept_assignment_feature_enabled")
    private boolean acceptAssignmentFeatureEnabled;

    @SerializedName("live_stream_in_enterprise_appraisal")
    private boolean liveStreamInEnterpriseAppraisal;

    /**
     * The tenant's word for "claim".
     */
    @SerializedName("ticket_label")
    private String ticketLabel;

    @SerializedName("webrtc_availability")
    private boolean webRtcAvailability;

    @SerializedName("measurements_mode_as_scanning")
    private boolean measurementsModeAsScanning;

    @SerializedName("assistance")
    private List<AssistanceModel> assistanceModelList;

    /**
     * Audit rows per file; null means the default.
     */
    @SerializedName("audit_debounce_count")
    private Integer auditDebounceCount;

    /**
     * Null when the answer has no tenant id, unlike the int ids elsewhere that read 0.
     */
    @SerializedName("tenant_id")
    private Integer tenantId;

    /**
     * The media upload bucket, region and pool have no getters; they are read here only by
     * isAWSUploadSettingReady.
     */
    @SerializedName("aws_uploading_bucket")
    private String awsUploadingBucket;

    @SerializedName("aws_region")
    private String awsRegion;

    @SerializedName("aws_identity_pool_id")
    private String awsIdentityPoolId;

    @SerializedName("audit_aws_uploading_bucket")
    private String auditAwsUploadingBucket;

    @SerializedName("audit_aws_region")
    private String auditAwsRegion;

    @SerializedName("audit_aws_identity_pool_id")
    private String auditAwsIdentityPoolId;

    public boolean isStatisticWidgetDisabled() {
        return statisticWidgetDisabled;
    }

    public boolean isTicketReportEnabled() {
        return ticketReportEnabled;
    }

    public boolean isAcceptAssignmentFeatureEnabled() {
        return acceptAssignmentFeatureEnabled;
    }

    public boolean isLiveStreamInEnterpriseAppraisal() {
        return liveStreamInEnterpriseAppraisal;
    }

    public String getTicketLabel() {
        return ticketLabel;
    }

    public boolean getWebRtcAvailability() {
        return webRtcAvailability;
    }

    public boolean isMeasurementsModeAsScanning() {
        return measurementsModeAsScanning;
    }

    public List<AssistanceModel> getAssistanceModelList() {
        return assistanceModelList;
    }

    public Integer getAuditDebounceCount() {
        return auditDebounceCount;
    }

    public Integer getTenantId() {
        return tenantId;
    }

    public String getAuditAwsUploadingBucket() {
        return auditAwsUploadingBucket;
    }

    public String getAuditAwsRegion() {
        return auditAwsRegion;
    }

    public String getAuditAwsIdentityPoolId() {
        return auditAwsIdentityPoolId;
    }

    /**
     * True when the bucket, region and identity pool for media uploads are all set.
     */
    public boolean isAWSUploadSettingReady() {
        // Short-circuits left to right: bucket "b", region "" and any pool give false, since the
        // empty region fails before the pool is checked.
        return notEmpty(awsUploadingBucket) && notEmpty(awsRegion) && notEmpty(awsIdentityPoolId);
    }

    /**
     * True when the bucket, region and identity pool for audit files are all set.
     */
    public boolean isAWSAuditSettingReady() {
        // Independent of the media settings; an answer with only audit values makes this true
        // while isAWSUploadSettingReady is false.
        return notEmpty(auditAwsUploadingBucket) && notEmpty(auditAwsRegion)
                && notEmpty(auditAwsIdentityPoolId);
    }

    private static boolean notEmpty(String value) {
        // Only null and length zero count as empty, so a value of one space passes.
        return value != null && !value.isEmpty();
    }
}
