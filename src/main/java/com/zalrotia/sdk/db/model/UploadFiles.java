/*
 * ActiveAndroid model for the upload_files table: each row describes one file waiting to be sent,
 * with its media metadata, upload progress, S3 parameters and links to a claim and an account. The
 * static queries read the queue by account or by claim ticket id using the shared QUEUE_ORDER,
 * check whether rows of other accounts are queued, and map a file name back to its claim.
 * savePhotoAsUploadFile fills missing values from the selected ticket, the logged-in account and
 * the clock, then inserts a new row. Row ids exist only after save(), so the queries and
 * getServerObject treat an unsaved row or user as having nothing stored. rowsOfUser is generic and
 * package-private so another Model table can reuse the same account filter and ordering.
 */
package com.zalrotia.sdk.db.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;
import com.zalrotia.sdk2.model.ServerObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Upload queue row: a video, photo or attachment waiting to be sent. SynchronizedFiles extends
 * this class and stores the same columns in its own table.
 */
@Table(name = "upload_files", id = "_id")
public class UploadFiles extends Model {

    /**
     * Queue order: higher priority first, then the most recently prioritised, then oldest first.
     */
    private static final String QUEUE_ORDER = "upload_priority DESC, sync_timestamp DESC, _id ASC";

    /**
     * 0 = video, 1 = photo, 2 = attachment.
     */
    @Column(name = "type")
    private int type;

    /**
     * Claim the file belongs to.
     */
    @Column(name = "claims")
    private Claims claims;

    /**
     * Demonstration the file was made in, as JSON.
     */
    @Column(name = "demonstration")
    private String demonstration;

    /**
     * Account that made the file; null when made without login.
     */
    @Column(name = "user")
    private Users user;

    /**
     * Upload state code.
     */
    @Column(name = "status")
    private int status;

    /**
     * Ticket id of the claim (Claims.getTicketId()), not the claim's row id.
     */
    @Column(name = "claim_id")
    private Integer claimId;

    /**
     * Plain int column, so an unset value is stored as 0; claimId, by contrast, is an Integer and
     * can be null.
     */
    @Column(name = "demonstration_id")
    private int demonstrationId;

    @Column(name = "demonstration_uuid")
    private String demonstrationUUID;

    @Column(name = "video_uuid")
    private String videoUUID;

    @Column(name = "photo_uuid")
    private String photoUUID;

    @Column(name = "attachment_uuid")
    private String attachmentUUID;

    /**
     * Unset coordinates are stored as 0.0.
     */
    @Column(name = "longitude")
    private double longitude;

    @Column(name = "latitude")
    private double latitude;

    /**
     * Bytes already sent.
     */
    @Column(name = "file_offset")
    private long offset;

    /**
     * Size of the file in bytes.
     */
    @Column(name = "file_size")
    private long fileSize;

    /**
     * Local path of the file; savePhotoAsUploadFile reads the size from it, and
     * findClaimByFilename matches rows on it either as a whole or by the part after its last '/'.
     */
    @Column(name = "file_path")
    private String filePath;

    @Column(name = "checksum")
    private String checksum;

    /**
     * Length of a video in milliseconds.
     */
    @Column(name = "duration")
    private long duration;

    @Column(name = "audio_status")
    private int audioStatus;

    @Column(name = "video_bitrate")
    private int videoBitrate;

    /**
     * Width in pixels.
     */
    @Column(name = "width")
    private int width;

    /**
     * Height in pixels.
     */
    @Column(name = "height")
    private int height;

    @Column(name = "audio_channels")
    private int audioChannels;

    @Column(name = "audio_bitrate")
    private int audioBitrate;

    @Column(name = "fps")
    private int fps;

    @Column(name = "audit_stream_type")
    private String auditStreamType;

    /**
     * True when the file was made during a call.
     */
    @Column(name = "call_status")
    private boolean callStatus;

    @Column(name = "demonstration_code")
    private String demonstrationCode;

    /**
     * Creation time in milliseconds since the epoch.
     */
    @Column(name = "create_date_time")
    private long createDateTime;

    @Column(name = "demo_request_id")
    private int demoRequestID;

    @Column(name = "video_request_id")
    private int videoRequestID;

    @Column(name = "photo_request_id")
    private int photoRequestID;

    @Column(name = "attachment_request_id")
    private int attachmentRequestID;

    /**
     * Path of the preview image.
     */
    @Column(name = "thumbnail_path")
    private String thumbnailPath;

    /**
     * Time the user asked to sync this file first, in milliseconds.
     */
    @Column(name = "sync_timestamp")
    private long syncTimestamp;

    /**
     * True when the file goes to S3.
     */
    @Column(name = "aws_is_upload")
    private boolean awsIsUpload;

    @Column(name = "aws_key")
    private String awsKey;

    @Column(name = "aws_policy")
    private String awsPolicy;

    @Column(name = "aws_upload_id")
    private String awsUploadId;

    @Column(name = "aws_signature")
    private String awsSignature;

    @Column(name = "video_link_id")
    private int videoLinkId;

    @Column(name = "create_link_timestamp")
    private long createLinkTimestamp;

    /**
     * Position of the photo in its series, as text.
     */
    @Column(name = "position")
    private String position;

    /**
     * Higher uploads first; 1000 when the user asked to sync it first.
     */
    @Column(name = "upload_priority")
    private int uploadPriority;

    @Column(name = "title")
    private String title;

    /**
     * For attachments: "image", "video" or another kind.
     */
    @Column(name = "attachment_type")
    private String attachmentType;

    /**
     * Server id of the uploaded object.
     */
    @Column(name = "remote_id")
    private int remoteId;

    @Column(name = "file_extension")
    private String fileExtension;

    @Column(name = "mime_type")
    private String mimeType;

    /**
     * Time the content was made, in milliseconds.
     */
    @Column(name = "content_created_at")
    private long contentCreatedAt;

    @Column(name = "external_file_path")
    private String externalFilePath;

    /**
     * ActiveAndroid needs a public no-argument constructor to build the rows it reads from the
     * table.
     */
    public UploadFiles() {
    }

    /**
     * Rows of the user, first the ones to sync first; rows without user when the user is null.
     * Never null.
     */
    public static List<UploadFiles> getUploadingFilesByUser(Users user) {
        // With QUEUE_ORDER, a row whose upload_priority is 1000 comes before any row with the
        // default 0, whatever its id; rows tied on priority and syncTimestamp come out lowest _id
        // first.
        return rowsOfUser(UploadFiles.class, user, QUEUE_ORDER);
    }

    /**
     * Rows of the table for the user in that order; rows without user when the user is null, none
     * for a user not saved yet.
     */
    static <T extends Model> List<T> rowsOfUser(Class<T> type, Users user, String order) {
        // A user object that was never saved has no id to compare with the user column, so no
        // query is run and a new empty list is returned instead of the rows stored without an
        // account.
        if (user != null && user.getId() == null) {
            return new ArrayList<>();
        }
        // The From is built once and each branch adds its own where clause; the user column holds
        // the local row id from getId(), not the server userId.
        From rows = new Select().from(type);
        // In SQL "user = NULL" never matches, so the null case needs its own IS NULL clause to
        // find the rows stored without an account.
        return (user == null ? rows.where("user IS NULL") : rows.where("user = ?", user.getId())).orderBy(order).execute();
    }

    /**
     * Rows of the claim with the given ticket id; empty for null. Never null.
     */
    public static List<UploadFiles> getUploadingFilesByClaimId(Integer claimId) {
        // A null ticket id gives a new empty list without a query, because "claim_id = NULL" could
        // not match anything.
        if (claimId == null) {
            return new ArrayList<>();
        }
        // Same ordering as the per-account queue, so the rows of one claim come out in the order
        // they would be sent.
        return new Select().from(UploadFiles.class)
                .where("claim_id = ?", claimId)
                .orderBy(QUEUE_ORDER)
                .execute();
    }

    /**
     * True when the queue holds rows of an account other than the logged-in one (of any account
     * when nobody is logged in). Rows without user do not count.
     */
    public static boolean isHasUploadFilesForDifferentAccounts() {
        // The logged-in row is read on every call, so the answer follows logins and logouts
        // without any cached state.
        Users current = Users.getCurrentUserLogin();
        // A current row that was never saved has no id to compare with, so it is treated the same
        // as nobody being logged in.
        if (current == null || current.getId() == null) {
            return new Select().from(UploadFiles.class)
                    .where("user IS NOT NULL")
                    .exists();
        }
        // In SQL "user <> ?" is not true for NULL, so rows without an account never count; for
        // example, with current id 5, a row with user 3 makes this true, while rows with user 5 or
        // NULL do not.
        return new Select().from(UploadFiles.class)
                .where("user IS NOT NULL")
                .where("user <> ?", current.getId())
                .exists();
    }

    /**
     * Claim id (ticket id) of the newest row of the given table whose file path is the file name
     * or ends with "/" and the file name; -1 when there is no such row or it has no claim.
     */
    public static int findClaimByFilename(Class<? extends UploadFiles> table, String filename) {
        // Null or empty input returns -1 at once; an empty name would turn the pattern into "%/",
        // which matches every path ending in '/'.
        if (table == null || filename == null || filename.isEmpty()) {
            return -1;
        }
        // The backslash is escaped first and the wildcards after it, so the backslashes added for
        // % and _ are not doubled again; "a_b.jpg" then matches only a literal underscore, not any
        // single character.
        String escaped = filename.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
        // For "img.jpg" the pattern is "%/img.jpg", which matches "/data/x/img.jpg" but not
        // "/data/x/myimg.jpg"; the equality arm covers a bare name stored with no directory, and
        // _id DESC picks the newest row when several share the name.
        UploadFiles row = new Select().from(table)
                .where("(file_path = ? OR file_path LIKE ? ESCAPE '\\')", filename, "%/" + escaped)
                .orderBy("_id DESC")
                .executeSingle();
        if (row == null) {
            return -1;
        }
        // The stored claim_id column is used first, and the claim relation is the fallback for
        // rows saved without it.
        if (row.getClaimId() != null) {
            return row.getClaimId();
        }
        Claims claim = row.getClaims();
        // A row with neither a claim id nor a claim gives -1, the same value as no matching row.
        return claim == null ? -1 : claim.getTicketId();
    }

    /**
     * Stores a photo file in the upload queue. A null claim means the selected current ticket, a
     * null user the logged-in one, a null timestamp the current time. The size is read from the
     * file (0 when it does not exist).
     */
    public static void savePhotoAsUploadFile(String filePath, int type, String previewPath, String index,
                                             Long timestamp, Claims claim, Users user) {
        // The defaults are read at call time and stored in the row, so later changes to the
        // selection or the login do not move this row.
        if (claim == null) {
            claim = Claims.getSelectedCurrentTicket();
        }
        if (user == null) {
            user = Users.getCurrentUserLogin();
        }
        UploadFiles uploadFile = new UploadFiles();
        uploadFile.setType(type);
        uploadFile.setFilePath(filePath);
        uploadFile.setThumbnailPath(previewPath);
        uploadFile.setPosition(index);
        uploadFile.setCreateDateTime(timestamp != null ? timestamp : System.currentTimeMillis());
        // File.length() returns 0 for a file that does not exist, so an unwritten path gives a
        // size of 0 rather than an exception; a null path is caught before a File is built.
        uploadFile.setFileSize(filePath == null ? 0 : new File(filePath).length());
        uploadFile.setClaims(claim);
        // Both the relation and the ticket id are stored, so getUploadingFilesByClaimId and
        // findClaimByFilename find the row through claim_id alone; with no claim both stay null.
        uploadFile.setClaimId(claim == null ? null : claim.getTicketId());
        // A user that is still null leaves the row without an account, and
        // getUploadingFilesByUser(null) is what lists such rows.
        uploadFile.setUser(user);
        // save() inserts the row and gives it its id; uploadPriority and syncTimestamp stay 0, so
        // among unprioritised rows this one sorts by its _id.
        uploadFile.save();
    }

    /**
     * Server object recorded for this upload; null when none is or the row is not saved.
     */
    public ServerObject getServerObject() {
        Long id = getId();
        // The link is looked up by this row's local id, not by the remoteId column.
        return id == null ? null : ServerObject.getByUploadFileId(id);
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public Claims getClaims() {
        return claims;
    }

    public void setClaims(Claims claims) {
        this.claims = claims;
    }

    public String getDemonstration() {
        return demonstration;
    }

    public void setDemonstration(String demonstration) {
        this.demonstration = demonstration;
    }

    public Users getUser() {
        return user;
    }

    public void setUser(Users user) {
        this.user = user;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public Integer getClaimId() {
        return claimId;
    }

    /**
     * Only changes claim_id and leaves the claims relation as it is; setting both together, as
     * savePhotoAsUploadFile does, keeps the claim queries and findClaimByFilename in agreement.
     */
    public void setClaimId(Integer claimId) {
        this.claimId = claimId;
    }

    public int getDemonstrationId() {
        return demonstrationId;
    }

    public void setDemonstrationId(int demonstrationId) {
        this.demonstrationId = demonstrationId;
    }

    public String getDemonstrationUUID() {
        return demonstrationUUID;
    }

    public void setDemonstrationUUID(String demonstrationUUID) {
        this.demonstrationUUID = demonstrationUUID;
    }

    public String getVideoUUID() {
        return videoUUID;
    }

    public void setVideoUUID(String videoUUID) {
        this.videoUUID = videoUUID;
    }

    public String getPhotoUUID() {
        return photoUUID;
    }

    public void setPhotoUUID(String photoUUID) {
        this.photoUUID = photoUUID;
    }

    public String getAttachmentUUID() {
        return attachmentUUID;
    }

    public void setAttachmentUUID(String attachmentUUID) {
        this.attachmentUUID = attachmentUUID;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public long getOffset() {
        return offset;
    }

    /**
     * Only changes the field; the stored progress changes when save() is called.
     */
    public void setOffset(long offset) {
        this.offset = offset;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getChecksum() {
        return checksum;
    }

    public void setChecksum(String checksum) {
        this.checksum = checksum;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public int getAudioStatus() {
        return audioStatus;
    }

    public void setAudioStatus(int audioStatus) {
        this.audioStatus = audioStatus;
    }

    public int getVideoBitrate() {
        return videoBitrate;
    }

    public void setVideoBitrate(int videoBitrate) {
        this.videoBitrate = videoBitrate;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getAudioChannels() {
        return audioChannels;
    }

    public void setAudioChannels(int audioChannels) {
        this.audioChannels = audioChannels;
    }

    public int getAudioBitrate() {
        return audioBitrate;
    }

    public void setAudioBitrate(int audioBitrate) {
        this.audioBitrate = audioBitrate;
    }

    public int getFps() {
        return fps;
    }

    public void setFps(int fps) {
        this.fps = fps;
    }

    public String getAuditStreamType() {
        return auditStreamType;
    }

    public void setAuditStreamType(String auditStreamType) {
        this.auditStreamType = auditStreamType;
    }

    public boolean isCallStatus() {
        return callStatus;
    }

    public void setCallStatus(boolean callStatus) {
        this.callStatus = callStatus;
    }

    public String getDemonstrationCode() {
        return demonstrationCode;
    }

    public void setDemonstrationCode(String demonstrationCode) {
        this.demonstrationCode = demonstrationCode;
    }

    public long getCreateDateTime() {
        return createDateTime;
    }

    public void setCreateDateTime(long createDateTime) {
        this.createDateTime = createDateTime;
    }

    public int getDemoRequestID() {
        return demoRequestID;
    }

    public void setDemoRequestID(int demoRequestID) {
        this.demoRequestID = demoRequestID;
    }

    public int getVideoRequestID() {
        return videoRequestID;
    }

    public void setVideoRequestID(int videoRequestID) {
        this.videoRequestID = videoRequestID;
    }

    public int getPhotoRequestID() {
        return photoRequestID;
    }

    public void setPhotoRequestID(int photoRequestID) {
        this.photoRequestID = photoRequestID;
    }

    public int getAttachmentRequestID() {
        return attachmentRequestID;
    }

    public void setAttachmentRequestID(int attachmentRequestID) {
        this.attachmentRequestID = attachmentRequestID;
    }

    public String getThumbnailPath() {
        return thumbnailPath;
    }

    public void setThumbnailPath(String thumbnailPath) {
        this.thumbnailPath = thumbnailPath;
    }

    public long getSyncTimestamp() {
        return syncTimestamp;
    }

    /**
     * Second sort key of QUEUE_ORDER; the queue sees the new value only after save().
     */
    public void setSyncTimestamp(long syncTimestamp) {
        this.syncTimestamp = syncTimestamp;
    }

    public boolean isAwsIsUpload() {
        return awsIsUpload;
    }

    public void setAwsIsUpload(boolean awsIsUpload) {
        this.awsIsUpload = awsIsUpload;
    }

    public String getAwsKey() {
        return awsKey;
    }

    public void setAwsKey(String awsKey) {
        this.awsKey = awsKey;
    }

    public String getAwsPolicy() {
        return awsPolicy;
    }

    public void setAwsPolicy(String awsPolicy) {
        this.awsPolicy = awsPolicy;
    }

    public String getAwsUploadId() {
        return awsUploadId;
    }

    public void setAwsUploadId(String awsUploadId) {
        this.awsUploadId = awsUploadId;
    }

    public String getAwsSignature() {
        return awsSignature;
    }

    public void setAwsSignature(String awsSignature) {
        this.awsSignature = awsSignature;
    }

    public int getVideoLinkId() {
        return videoLinkId;
    }

    public void setVideoLinkId(int videoLinkId) {
        this.videoLinkId = videoLinkId;
    }

    public long getCreateLinkTimestamp() {
        return createLinkTimestamp;
    }

    public void setCreateLinkTimestamp(long createLinkTimestamp) {
        this.createLinkTimestamp = createLinkTimestamp;
    }

    public String getPosition() {
        return position;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public int getUploadPriority() {
        return uploadPriority;
    }

    /**
     * First sort key of QUEUE_ORDER; like the other setters it takes effect in the queue only
     * after save().
     */
    public void setUploadPriority(int uploadPriority) {
        this.uploadPriority = uploadPriority;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getAttachmentType() {
        return attachmentType;
    }

    public void setAttachmentType(String attachmentType) {
        this.attachmentType = attachmentType;
    }

    public int getRemoteId() {
        return remoteId;
    }

    public void setRemoteId(int remoteId) {
        this.remoteId = remoteId;
    }

    public String getFileExtension() {
        return fileExtension;
    }

    public void setFileExtension(String fileExtension) {
        this.fileExtension = fileExtension;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public long getContentCreatedAt() {
        return contentCreatedAt;
    }

    public void setContentCreatedAt(long contentCreatedAt) {
        this.contentCreatedAt = contentCreatedAt;
    }

    public String getExternalFilePath() {
        return externalFilePath;
    }

    public void setExternalFilePath(String externalFilePath) {
        this.externalFilePath = externalFilePath;
    }
}
