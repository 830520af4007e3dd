package com.zalrotia.sdk.db.model;

import android.provider.BaseColumns;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

/**
 * Row recording a synchronized upload; it inherits every UploadFiles column and adds a link back
 * to the source row.
 */
@Table(name = "synchronized_files", id = BaseColumns._ID )
public class SynchronizedFiles extends UploadFiles{

    /**
     * Id of the UploadFiles row this copy was made from, not this row's own id.
     */
    @Column(name = "upload_file_local_id")
    private long uploadFileLocalId;

    public void setUploadFileLocalId(long localId) {
        this.uploadFileLocalId = localId;
    }

    /**
     * Copies every field of the given upload into a new synchronized_files row and saves it. Null
     * input is ignored. Each call builds a fresh instance, so calling twice for the same upload
     * stores two rows.
     */
    public static void storeUploadFile(UploadFiles uploadFile){

        if (uploadFile == null){
            return;
        }

        SynchronizedFiles uploadFiles = new SynchronizedFiles();
        // The source's id goes into uploadFileLocalId; this row gets its own id when saved.
        uploadFiles.setUploadFileLocalId(uploadFile.getId());

        uploadFiles.setUploadFileLocalId(uploadFile.getId());
        uploadFiles.setType(uploadFile.getType());
        uploadFiles.setClaims(uploadFile.getClaims());
        uploadFiles.setDemonstration(uploadFile.getDemonstration());
        uploadFiles.setUser(uploadFile.getUser());
        uploadFiles.setStatus(uploadFile.getStatus());
        uploadFiles.setClaimId(uploadFile.getClaimId());
        uploadFiles.setDemonstrationId(uploadFile.getDemonstrationId());
        uploadFiles.setDemonstrationUUID(uploadFile.getDemonstrationUUID());
        uploadFiles.setVideoUUID(uploadFile.getVideoUUID());
        uploadFiles.setPhotoUUID(uploadFile.getPhotoUUID());
        uploadFiles.setAttachmentUUID(uploadFile.getAttachmentUUID());
        uploadFiles.setLongitude(uploadFile.getLongitude());
        uploadFiles.setLatitude(uploadFile.getLatitude());
        uploadFiles.setOffset(uploadFile.getOffset());
        uploadFiles.setFileSize(uploadFile.getFileSize());
        uploadFiles.setFilePath(uploadFile.getFilePath());
        uploadFiles.setChecksum(uploadFile.getChecksum());
        uploadFiles.setDuration(uploadFile.getDuration());
        uploadFiles.setAudioStatus(uploadFile.getAudioStatus());
        uploadFiles.setVideoBitrate(uploadFile.getVideoBitrate());
        uploadFiles.setWidth(uploadFile.getWidth());
        uploadFiles.setHeight(uploadFile.getHeight());
        uploadFiles.setAudioChannels(uploadFile.getAudioChannels());
        uploadFiles.setAudioBitrate(uploadFile.getAudioBitrate());
        uploadFiles.setFps(uploadFile.getFps());
        uploadFiles.setAuditStreamType(uploadFile.getAuditStreamType());
        uploadFiles.setCallStatus(uploadFile.isCallStatus());
        uploadFiles.setDemonstrationCode(uploadFile.getDemonstrationCode());
        uploadFiles.setCreateDateTime(uploadFile.getCreateDateTime());
        uploadFiles.setDemoRequestID(uploadFile.getDemoRequestID());
        uploadFiles.setVideoRequestID(uploadFile.getVideoRequestID());
        uploadFiles.setPhotoRequestID(uploadFile.getPhotoRequestID());
        uploadFiles.setAttachmentRequestID(uploadFile.getAttachmentRequestID());
        uploadFiles.setThumbnailPath(uploadFile.getThumbnailPath());
        uploadFiles.setSyncTimestamp(uploadFile.getSyncTimestamp());
        uploadFiles.setAwsIsUpload(uploadFile.isAwsIsUpload());
        uploadFiles.setAwsKey(uploadFile.getAwsKey());
        uploadFiles.setAwsPolicy(uploadFile.getAwsPolicy());
        uploadFiles.setAwsUploadId(uploadFile.getAwsUploadId());
        uploadFiles.setAwsSignature(uploadFile.getAwsSignature());
        uploadFiles.setVideoLinkId(uploadFile.getVideoLinkId());
        uploadFiles.setCreateLinkTimestamp(uploadFile.getCreateLinkTimestamp());
        uploadFiles.setPosition(uploadFile.getPosition());
        uploadFiles.setUploadPriority(uploadFile.getUploadPriority());
        uploadFiles.setTitle(uploadFile.getTitle());
        uploadFiles.setAttachmentType(uploadFile.getAttachmentType());
        uploadFiles.setRemoteId(uploadFile.getRemoteId());
        uploadFiles.setFileExtension(uploadFile.getFileExtension());
        uploadFiles.setMimeType(uploadFile.getMimeType());
        uploadFiles.setContentCreatedAt(uploadFile.getContentCreatedAt());
        uploadFiles.setExternalFilePath(uploadFile.getExternalFilePath());
        // A field added to UploadFiles is not copied unless it is also set above.
        uploadFiles.save();
    }


    /**
     * Passes this class so the lookup runs against synchronized_files rather than the upload
     * table.
     */
    public static int findClaimByFilename(String filename) {
        return UploadFiles.findClaimByFilename(SynchronizedFiles.class, filename);
    }
}
