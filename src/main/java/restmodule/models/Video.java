package restmodule.models;

import com.google.gson.annotations.SerializedName;

/**
 * The server's video record of a live stream or call. Not the ticket video
 * ({@link restmodule.models.ticket.video.Video}).
 */
public class Video extends BaseModel {

    /**
     * Null until the server has made the record.
     */
    @SerializedName("id")
    private Integer id;

    @SerializedName("video_uuid")
    private String videoUUID;

    @SerializedName("quality")
    private int quality;

    /**
     * A new video record, not yet known to the server, asking for the given quality; sent when a
     * stream session is requested.
     */
    public static Video getVideoWithCurrentQuality(int quality) {
        Video video = new Video();
        video.quality = quality;
        return video;
    }

    public Integer getId() {
        return id;
    }

    public String getVideoUUID() {
        return videoUUID;
    }
}
