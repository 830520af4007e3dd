/*
 * Models a ticket photo as Gson reads it from the server, or as built from upload queue and
 * snapshot rows for photos not yet sent. All local photos go through createLocal, which marks them
 * local and wraps the path in the same content, view and small chain a server photo has, so
 * screens read both kinds alike. getCurrentClaimDetailsPhotoCollection merges the cached detail
 * photos with the claim's queued ones.
 */
package restmodule.models.ticket.photos;

import com.google.gson.annotations.SerializedName;
import com.zalrotia.sdk.db.model.ClaimDetails;
import com.zalrotia.sdk.db.model.PhotoFiles;
import com.zalrotia.sdk.db.model.UploadFiles;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import restmodule.models.BaseModel;
import restmodule.models.ticket.TicketDetailed;

/**
 * A ticket photo, either from the server or still on the device (local). Serializable because
 * photo lists travel in intents.
 */
public class Photo extends BaseModel implements Serializable {

    /**
     * Fixed, as in the nested classes, so a photo list written into an intent reads back.
     */
    private static final long serialVersionUID = 1L;

    /** Upload queue row type of a photo. */
    private static final int UPLOAD_TYPE_PHOTO = 1;
    /** Upload queue row type of an attachment. */
    private static final int UPLOAD_TYPE_ATTACHMENT = 2;

    /**
     * Server hash of the photo; set once the server knows the photo.
     */
    @SerializedName("uuid_hash")
    private String uuidHash;

    @SerializedName("content")
    private Content content;

    /**
     * True for a photo still on the device.
     */
    @SerializedName("is_local")
    private boolean isLocal;

    /**
     * Id of the queue row a local photo was made from.
     */
    @SerializedName("local_file_id")
    private Long localFileId;

    /**
     * A local photo made from an upload queue row. The file path is its url; the small view shows
     * the thumbnail when there is one.
     */
    public static Photo createPhotoFromUploadFile(UploadFiles uploadFile) {
        // A row with a photo uuid uses it; otherwise the attachment uuid is taken, which may
        // itself be null.
        String uuid = uploadFile.getPhotoUUID() != null
                ? uploadFile.getPhotoUUID() : uploadFile.getAttachmentUUID();
        String thumbnail = uploadFile.getThumbnailPath();
        // An empty thumbnail path counts as none: thumbnail "" and file path p give small url p.
        String smallUrl = thumbnail != null && !thumbnail.isEmpty() ? thumbnail : uploadFile.getFilePath();
        return createLocal(uploadFile.getId(), uploadFile.getFilePath(), smallUrl, uuid);
    }

    /**
     * A local photo made from an online-snapshot queue row; its file path is its url.
     */
    public static Photo createPhotoFromOnlineShapshot(PhotoFiles photoFile) {
        // No uuid is known for a snapshot, so uuidHash stays null and the full and small urls are
        // the same path.
        return createLocal(photoFile.getId(), photoFile.getPath(), photoFile.getPath(), null);
    }

    /**
     * The photos of the cached ticket details (none when the ticket is not cached), followed, when
     * withLocal is true, by the claim's queued photo rows (photos and image attachments) as local
     * photos. Always a new list.
     */
    public static List<Photo> getCurrentClaimDetailsPhotoCollection(int claimId, boolean withLocal) {
        List<Photo> result = new ArrayList<>();
        // Cached photos are added first, so the result lists them before the queued ones.
        TicketDetailed details = ClaimDetails.fromLocal(claimId);
        if (details != null && details.getPhotos() != null) {
            result.addAll(details.getPhotos());
        }
        if (withLocal) {
            // A null from the query is treated as no queued rows.
            List<UploadFiles> uploadFiles = UploadFiles.getUploadingFilesByClaimId(claimId);
            if (uploadFiles != null) {
                for (UploadFiles uploadFile : uploadFiles) {
                    if (isPhotoRow(uploadFile)) {
                        result.add(createPhotoFromUploadFile(uploadFile));
                    }
                }
            }
        }
        return result;
    }

    private static boolean isPhotoRow(UploadFiles uploadFile) {
        // Photo rows always count; attachment rows count only when their attachment type is
        // exactly "image", so "IMAGE" or a null type is left out.
        return uploadFile.getType() == UPLOAD_TYPE_PHOTO
                || (uploadFile.getType() == UPLOAD_TYPE_ATTACHMENT
                && "image".equals(uploadFile.getAttachmentType()));
    }

    /**
     * Every photo built on the device passes through here, so isLocal is true for all of them.
     */
    private static Photo createLocal(Long localFileId, String url, String smallUrl, String uuidHash) {
        Photo photo = new Photo();
        photo.isLocal = true;
        photo.localFileId = localFileId;
        photo.uuidHash = uuidHash;
        // Builds the same nesting Gson makes for a server photo, so content.view.small.url works
        // for both.
        photo.content = new Content(url, new View(new Small(smallUrl)));
        return photo;
    }

    public boolean isLocal() {
        return isLocal;
    }

    public String getUuidHash() {
        return uuidHash;
    }

    public Content getContent() {
        return content;
    }

    /**
     * Null for a photo from the server.
     */
    public Long getLocalFileId() {
        return localFileId;
    }

    /**
     * The photo's image: the full-size url and its views.
     */
    public static class Content implements Serializable {

        private static final long serialVersionUID = 1L;

        /**
         * No getter; the full-size url is read outside only by reflection, as Gson does.
         */
        @SerializedName("url")
        private String url;

        @SerializedName("view")
        private View view;

        Content(String url, View view) {
            this.url = url;
            this.view = view;
        }

        public View getView() {
            return view;
        }
    }

    /**
     * Sized renditions of the image.
     */
    public static class View implements Serializable {

        private static final long serialVersionUID = 1L;

        @SerializedName("small")
        private Small small;

        View(Small small) {
            this.small = small;
        }

        public Small getSmall() {
            return small;
        }
    }

    /**
     * The small (thumbnail) rendition.
     */
    public static class Small implements Serializable {

        private static final long serialVersionUID = 1L;

        @SerializedName("url")
        private String url;

        Small(String url) {
            this.url = url;
        }

        public String getUrl() {
            return url;
        }
    }
}
