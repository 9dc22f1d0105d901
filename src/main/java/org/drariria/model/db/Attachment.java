package org.drariria.model.db;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.Date;

/**
 * A file attached to an operation, as AlarmAppMigration gives the schema (version 10).
 */
public class Attachment extends RealmObject {
    @PrimaryKey
    private String id;
    /**
     * The capitalized field names are the schema's column names. Renaming them needs a matching
     * migration.
     */
    private String FileName;
    private String DownloadUrl;
    private Integer Size;
    private Date ExpireDate;
}
