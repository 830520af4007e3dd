/*
 * Saves a snapshot of an upload record as a new row in the synchronized_files table. A static
 * factory copies the listed fields of a given UploadFiles into a fresh SynchronizedFiles, keeps
 * the source row's id in upload_file_local_id, and saves it through ActiveAndroid. Because the
 * class extends UploadFiles, it shares that model's columns and accessors. The filename lookup is
 * handed to the base class with this class named as the model to search.
 */
package com.zalrotia.sdk.db.model;

import android.provider.BaseColumns;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

/**
 * The row id column is the platform's BaseColumns._ID, so each snapshot row gets its own id,
 * separate from the id of the upload it was copied from.
 */
@Table(name = "synchronized_files", id = BaseColumns._ID )
public class SynchronizedFiles extends UploadFiles{

    /**
     * Links the snapshot back to its source UploadFiles row; storeUploadFile fills it from the
     * source's getId().
     */
    @Column(name = "upload_file_local_id")
    private long uploadFileLocalId;

    public void setUploadFileLocalId(long localId) {
        this.uploadFileLocalId = localId;
    }

    /**
     * A null argument is ignored and nothing is saved. Otherwise a new instance is built instead
     * of saving the argument itself, so the source is only read and the copy is inserted as its
     * own row.
     */
    public static void storeUploadFile(UploadFiles uploadFile){

        if (uploadFile == null){
            return;
        }

        SynchronizedFiles synchronizedFile = new SynchronizedFiles();
        // The source id goes into the link column instead of being copied as the inherited id, so
        // save treats the copy as a new row and does not overwrite an existing one.
        synchronizedFile.setUploadFileLocalId(uploadFile.getId());
        synchronizedFile.setType(uploadFile.getType());
        synchronizedFile.setClaims(uploadFile.getClaims());
        synchronizedFile.setDemonstration(uploadFile.getDemonstration());
        synchronizedFile.setUser(uploadFile.getUser());
        synchronizedFile.setStatus(uploadFile.getStatus());
        synchronizedFile.setClaimId(uploadFile.getClaimId());
        synchronizedFile.setDemonstrationId(uploadFile.getDemonstrationId());
        synchronizedFile.setDemonstrationUUID(uploadFile.getDemonstrationUUID());
        synchronizedFile.setVideoUUID(uploadFile.getVideoUUID());
        synchronizedFile.setPhotoUUID(uploadFile.getPhotoUUID());
        synchronizedFile.setAttachmentUUID(uploadFile.getAttachmentUUID());
        synchronizedFile.setLongitude(uploadFile.getLongitude());
        synchronizedFile.setLatitude(uploadFile.getLatitude());
        synchronizedFile.setOffset(uploadFile.getOffset());
        synchronizedFile.setFileSize(uploadFile.getFileSize());
        synchronizedFile.setFilePath(uploadFile.getFilePath());
        synchronizedFile.setChecksum(uploadFile.getChecksum());
        synchronizedFile.setDuration(uploadFile.getDuration());
        synchronizedFile.setAudioStatus(uploadFile.getAudioStatus());
        synchronizedFile.setVideoBitrate(uploadFile.getVideoBitrate());
        synchronizedFile.setWidth(uploadFile.getWidth());
        synchronizedFile.setHeight(uploadFile.getHeight());
        synchronizedFile.setAudioChannels(uploadFile.getAudioChannels());
        synchronizedFile.setAudioBitrate(uploadFile.getAudioBitrate());
        synchronizedFile.setFps(uploadFile.getFps());
        synchronizedFile.setAuditStreamType(uploadFile.getAuditStreamType());
        synchronizedFile.setCallStatus(uploadFile.isCallStatus());
        synchronizedFile.setDemonstrationCode(uploadFile.getDemonstrationCode());
        synchronizedFile.setCreateDateTime(uploadFile.getCreateDateTime());
        synchronizedFile.setDemoRequestID(uploadFile.getDemoRequestID());
        synchronizedFile.setVideoRequestID(uploadFile.getVideoRequestID());
        synchronizedFile.setPhotoRequestID(uploadFile.getPhotoRequestID());
        synchronizedFile.setAttachmentRequestID(uploadFile.getAttachmentRequestID());
        synchronizedFile.setThumbnailPath(uploadFile.getThumbnailPath());
        synchronizedFile.setSyncTimestamp(uploadFile.getSyncTimestamp());
        synchronizedFile.setAwsIsUpload(uploadFile.isAwsIsUpload());
        synchronizedFile.setAwsKey(uploadFile.getAwsKey());
        synchronizedFile.setAwsPolicy(uploadFile.getAwsPolicy());
        synchronizedFile.setAwsUploadId(uploadFile.getAwsUploadId());
        synchronizedFile.setAwsSignature(uploadFile.getAwsSignature());
        synchronizedFile.setVideoLinkId(uploadFile.getVideoLinkId());
        synchronizedFile.setCreateLinkTimestamp(uploadFile.getCreateLinkTimestamp());
        synchronizedFile.setPosition(uploadFile.getPosition());
        synchronizedFile.setUploadPriority(uploadFile.getUploadPriority());
        synchronizedFile.setTitle(uploadFile.getTitle());
        synchronizedFile.setAttachmentType(uploadFile.getAttachmentType());
        synchronizedFile.setRemoteId(uploadFile.getRemoteId());
        synchronizedFile.setFileExtension(uploadFile.getFileExtension());
        synchronizedFile.setMimeType(uploadFile.getMimeType());
        synchronizedFile.setContentCreatedAt(uploadFile.getContentCreatedAt());
        synchronizedFile.setExternalFilePath(uploadFile.getExternalFilePath());
        // Only the fields copied above reach the new row; any UploadFiles field not listed keeps
        // its default on the copy. A column added to the base model needs a matching line here
        // before it is carried over.
        synchronizedFile.save();
    }


    /**
     * Passing SynchronizedFiles.class gives the shared base helper this subclass as the model to
     * search, instead of UploadFiles.
     */
    public static int findClaimByFilename(String filename) {
        return UploadFiles.findClaimByFilename(SynchronizedFiles.class, filename);
    }
}
