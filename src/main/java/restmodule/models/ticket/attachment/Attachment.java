/*
 * Describes a ticket attachment, either read by Gson from the server or built from an upload queue
 * row; isPdfAttachment decides whether it is a PDF from its MIME type or, failing that, its
 * extension.
 */
package restmodule.models.ticket.attachment;

import com.google.gson.annotations.SerializedName;
import com.zalrotia.sdk.db.model.UploadFiles;

import restmodule.models.BaseModel;

/**
 * A document attached to a ticket.
 */
public class Attachment extends BaseModel {

    /**
     * Compared without case after trimming, so only the bare type matches; a value with parameters
     * after it does not.
     */
    private static final String PDF_MIME_TYPE = "application/pdf";

    @SerializedName("title")
    private String title;

    @SerializedName("url")
    private String url;

    @SerializedName("mime_type")
    private String mimeType;

    @SerializedName("file_extension")
    private String fileExtension;

    /**
     * True for an attachment still on the device, not yet on the server.
     */
    @SerializedName("is_local")
    private boolean isLocal;

    /**
     * Id of the upload queue row a local attachment was made from.
     */
    @SerializedName("local_file_id")
    private Long localFileId;

    /**
     * A local attachment made from an upload queue row, with the local file path as its url.
     */
    public static Attachment createAttachmentFromUploadFile(UploadFiles uploadFile) {
        // The row's file path goes into url, so the same field serves server and device files.
        Attachment attachment = new Attachment();
        attachment.isLocal = true;
        attachment.localFileId = uploadFile.getId();
        attachment.url = uploadFile.getFilePath();
        attachment.title = uploadFile.getTitle();
        attachment.mimeType = uploadFile.getMimeType();
        attachment.fileExtension = uploadFile.getFileExtension();
        return attachment;
    }

    /**
     * Nullable.
     */
    public String getMimeType() {
        return mimeType;
    }

    /**
     * True when the MIME type is application/pdf, or, without a MIME type, the extension is pdf.
     */
    public boolean isPdfAttachment() {
        // A present MIME type decides alone: " Application/PDF " gives true after trimming, while
        // "image/png" gives false even with a pdf extension.
        if (mimeType != null) {
            return PDF_MIME_TYPE.equalsIgnoreCase(mimeType.trim());
        }
        // Dots are stripped first, so ".PDF" and "pdf" both match; a null extension gives false.
        return fileExtension != null && fileExtension.replace(".", "").equalsIgnoreCase("pdf");
    }

    /**
     * The file's url on the server, or its path on the device for a local attachment.
     */
    public String getUrl() {
        return url;
    }
}
