/*
 * Models one ticket video for both the server's JSON and the device's upload queue. Gson fills
 * server videos, while createVideoFromUploadFile builds local ones from a queued UploadFiles row.
 * The row id is kept in localFileId, so getRelatedUploadFile can reload the row later and
 * findLocalHlsPath can check that its file is still there. Content and Playback only wrap the
 * single HLS url, mirroring the nested content.playback.hls_url JSON.
 */
package restmodule.models.ticket.video;

import com.activeandroid.Model;
import com.google.gson.annotations.SerializedName;
import com.zalrotia.sdk.db.model.UploadFiles;

import java.io.File;
import java.util.Date;

import restmodule.models.BaseModel;

/**
 * A ticket video, either from the server (played from its HLS url) or still on the device
 * (local: no id, the file path stands in the HLS url).
 */
public class Video extends BaseModel {

    /**
     * Null for a video that exists only on the device.
     */
    @SerializedName("id")
    private Integer id;

    @SerializedName("content")
    private Content content;

    @SerializedName("created_at")
    private Date createdAt;

    /**
     * When the recording was made, if known.
     */
    @SerializedName("content_created_at")
    private Date contentCreatedAt;

    /**
     * True for videos built by createVideoFromUploadFile, or when the JSON itself sets is_local.
     */
    @SerializedName("is_local")
    private boolean isLocal;

    /**
     * Id of the upload queue row the video was made from (UploadFiles id).
     */
    @SerializedName("local_file_id")
    private Long localFileId;

    /**
     * Upload progress in percent, for display only.
     */
    private transient int uploadProgress;

    /**
     * A local video made from an upload queue row: no id, the file path as its url and the row's
     * creation time as its dates.
     */
    public static Video createVideoFromUploadFile(UploadFiles uploadFile) {
        Video video = new Video();
        video.isLocal = true;
        video.localFileId = uploadFile.getId();
        video.content = new Content(new Playback(uploadFile.getFilePath()));
        // A creation time of 0 or less counts as unknown and leaves both dates null; a positive
        // value such as 5000 becomes a Date 5000 ms after the epoch.
        if (uploadFile.getCreateDateTime() > 0) {
            video.createdAt = new Date(uploadFile.getCreateDateTime());
            // Both fields hold the same Date instance, so mutating one mutates the other.
            video.contentCreatedAt = video.createdAt;
        }
        return video;
    }

    /**
     * The upload queue row of the video, or null when it has none (or the row is gone).
     */
    public static UploadFiles getRelatedUploadFile(Video video) {
        if (video == null || video.localFileId == null) {
            return null;
        }
        // ActiveAndroid loads the row by primary key on every call; nothing is cached here.
        return Model.load(UploadFiles.class, video.localFileId);
    }

    /**
     * Path of the related upload file when that file is still on the device, else null.
     */
    public static String findLocalHlsPath(Video video) {
        UploadFiles uploadFile = getRelatedUploadFile(video);
        if (uploadFile == null || uploadFile.getFilePath() == null) {
            return null;
        }
        // A file deleted since it was queued gives null here, even while its row remains.
        return new File(uploadFile.getFilePath()).exists() ? uploadFile.getFilePath() : null;
    }

    public Integer getId() {
        return id;
    }

    public Content getContent() {
        return content;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public Date getContentCreatedAt() {
        return contentCreatedAt;
    }

    /**
     * The field is transient, so Gson neither writes it nor reads it back; a deserialized video
     * starts at 0.
     */
    public int getUploadProgress() {
        return uploadProgress;
    }

    public void setUploadProgress(int uploadProgress) {
        this.uploadProgress = uploadProgress;
    }

    /**
     * Null for a video from the server.
     */
    public Long getLocalFileId() {
        return localFileId;
    }

    /**
     * The video's media.
     */
    public static class Content {

        @SerializedName("playback")
        private Playback playback;

        Content(Playback playback) {
            this.playback = playback;
        }

        public Playback getPlayback() {
            return playback;
        }
    }

    /**
     * Where the video plays from.
     */
    public static class Playback {

        @SerializedName("hls_url")
        private String hlsUrl;

        Playback(String hlsUrl) {
            this.hlsUrl = hlsUrl;
        }

        public String getHlsUrl() {
            return hlsUrl;
        }
    }
}
