/*
 * Models the server's stream video record; getVideoWithCurrentQuality builds the outgoing request
 * version, and Gson fills id and uuid from the answer.
 */
package restmodule.models;

import com.google.gson.annotations.SerializedName;
import com.zalrotia.sdk.singletons.CommonSingleton;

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

    /**
     * Only getVideoWithCurrentQuality sets this; it has no getter, and an answer without quality
     * leaves it at 0.
     */
    @SerializedName("quality")
    private int quality;

    /**
     * A new video record, not yet known to the server, asking for the quality of the stored stream
     * quality mode, as its height (LD 288, MD 480, HD 720); sent when a session is requested.
     */
    public static Video getVideoWithCurrentQuality() {
        Video video = new Video();
        // Read at call time, so a quality change after this call does not affect the returned
        // video.
        video.quality = CommonSingleton.getInstance().getVideoQuality().height;
        return video;
    }

    public Integer getId() {
        return id;
    }

    public String getVideoUUID() {
        return videoUUID;
    }
}
