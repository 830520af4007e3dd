/*
 * ActiveAndroid model: add writes one row at once, and getAuditFiles reads all rows back for
 * upload. Both columns are set only by add.
 */
package com.zalrotia.sdk.db.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import java.util.List;

/**
 * Audit file written to disk and waiting for upload.
 */
@Table(name = "audit_files", id = "_id")
public class AuditFiles extends Model {

    /**
     * Absolute path on disk, as passed to add.
     */
    @Column(name = "path")
    private String auditFilePath;

    /**
     * Audit type the file holds, for example "mobile-audit"; the first segment of its S3 key.
     */
    @Column(name = "type")
    private String auditFileType;

    /**
     * The ORM needs this empty constructor to build instances when it loads rows.
     */
    public AuditFiles() {
    }

    /**
     * Records a file for upload.
     */
    public static void add(String absolutePath, String logType) {
        AuditFiles file = new AuditFiles();
        file.auditFilePath = absolutePath;
        file.auditFileType = logType;
        // There is no duplicate check, so adding the same path twice stores two rows.
        file.save();
    }

    /**
     * Every recorded file, oldest first; never null.
     */
    public static List<AuditFiles> getAuditFiles() {
        // Ordering by row id gives insertion order.
        return new Select().from(AuditFiles.class).orderBy("_id ASC").execute();
    }

    public String getAuditFilePath() {
        return auditFilePath;
    }

    public String getAuditFileType() {
        return auditFileType;
    }
}
