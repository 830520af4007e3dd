/*
 * Setters fill a row and save it, one row per snapshot; getUploadingFilesByUser reads the rows
 * back per user for upload. The location lives in two plain doubles, so a missing location is
 * stored as 0.0, 0.0. Tags live in one comma-joined string, and addPhotoTag keeps it free of
 * repeats.
 */
package com.zalrotia.sdk.db.model;

import android.location.Location;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.util.List;

/**
 * Snapshot taken during an online session, waiting for upload.
 */
@Table(name = "photo_files", id = "_id")
public class PhotoFiles extends Model {

    /**
     * Ticket id of the claim selected when the snapshot was taken; null when none was.
     */
    @Column(name = "ticket_id")
    private Integer ticketId;

    /**
     * Stored as given; nothing here checks or parses these identifiers.
     */
    @Column(name = "demonstration_uuid")
    private String demonstrationUUID;

    /**
     * A primitive int, so an unset value saves as 0, unlike ticketId, which can be null.
     */
    @Column(name = "demonstration_id")
    private int demonstrationId;

    @Column(name = "video_uuid")
    private String videoUUID;

    /**
     * Path of the snapshot file, returned unchanged by getPath.
     */
    @Column(name = "path")
    private String path;

    /**
     * Size of the file in bytes.
     */
    @Column(name = "file_size")
    private long fileSize;

    /**
     * Creation time in milliseconds since the epoch.
     */
    @Column(name = "create_date_time")
    private long createDateTime;

    /**
     * 0.0 together with longitude when the location was unknown.
     */
    @Column(name = "latitude")
    private double latitude;

    /**
     * Written only together with latitude, by setLocation.
     */
    @Column(name = "longitude")
    private double longitude;

    /**
     * Reference to the owning Users row; the per-user query filters on this column.
     */
    @Column(name = "user")
    private Users user;

    /**
     * Position of the snapshot in the video stream, as text; may be null.
     */
    @Column(name = "position")
    private String position;

    /**
     * Tags of the photo, separated by commas.
     */
    @Column(name = "tags")
    private String tags;

    /**
     * Empty constructor the ORM uses when it loads rows.
     */
    public PhotoFiles() {
    }

    /**
     * Rows of the user in the order they were stored; rows without user when the user is null.
     * Never null.
     */
    public static List<PhotoFiles> getUploadingFilesByUser(Users user) {
        // Passes this class and ascending row-id order to UploadFiles, which runs the query.
        return UploadFiles.rowsOfUser(PhotoFiles.class, user, "_id ASC");
    }

    public Integer getTicketId() {
        return ticketId;
    }

    /**
     * Accepts null, which is saved as an empty column.
     */
    public void setTicketId(Integer ticketId) {
        this.ticketId = ticketId;
    }

    public void setDemonstrationUUID(String demonstrationUUID) {
        this.demonstrationUUID = demonstrationUUID;
    }

    public void setDemonstrationId(int demonstrationId) {
        this.demonstrationId = demonstrationId;
    }

    public void setVideoUUID(String videoUUID) {
        this.videoUUID = videoUUID;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public long getCreateDateTime() {
        return createDateTime;
    }

    /**
     * Takes milliseconds since the epoch, for example from System.currentTimeMillis().
     */
    public void setCreateDateTime(long createDateTime) {
        this.createDateTime = createDateTime;
    }

    /**
     * Stores the coordinates of the location; null stores 0.0, 0.0.
     */
    public void setLocation(Location location) {
        if (location == null) {
            latitude = 0.0;
            longitude = 0.0;
        } else {
            // In degrees, as Location returns them.
            latitude = location.getLatitude();
            longitude = location.getLongitude();
        }
    }

    public void setUser(Users user) {
        this.user = user;
    }

    public String getPosition() {
        return position;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    /**
     * The photo's tags, comma separated; null when it has none.
     */
    public String getTags() {
        return tags;
    }

    /**
     * Appends a tag. Null or empty tags, and tags already present, are ignored.
     */
    public void addPhotoTag(String tag) {
        // A null or empty tag leaves the string unchanged.
        if (tag == null || tag.isEmpty()) {
            return;
        }
        // The first tag is stored alone, with no leading comma.
        if (tags == null || tags.isEmpty()) {
            tags = tag;
            return;
        }
        // Each segment is matched exactly and case-sensitively: with "roof,wall", the tag "wall"
        // stops here, while "Wall" goes on.
        for (String existing : tags.split(",")) {
            if (existing.equals(tag)) {
                return;
            }
        }
        // For example, "roof" plus "wall" gives "roof,wall".
        tags = tags + "," + tag;
    }
}
