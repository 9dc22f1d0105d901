/*
 * Upgrades the stored Realm schema one version at a time, starting from version 6. Each block runs
 * only when the local counter equals its number, changes the Alarm, User or Attachment schema,
 * then increments the counter so the next block also runs. For example, an old version of 7
 * applies steps 7, 8, 9 and 10 in that order. The newVersion argument is only logged.
 */
package org.drariria;

import io.realm.DynamicRealm;
import io.realm.DynamicRealmObject;
import io.realm.FieldAttribute;
import io.realm.RealmMigration;
import io.realm.RealmObjectSchema;
import io.realm.RealmSchema;

import java.util.Date;

import org.drariria.util.LogEx;

public class AlarmAppMigration implements RealmMigration {
    @Override
    public void migrate(DynamicRealm realm, long oldVersion, long newVersion) {
        LogEx.info("Old Version: " + oldVersion + ". New version " + newVersion);
        RealmSchema schema = realm.getSchema();

        if(oldVersion == 6)
        {
            schema.get("Alarm")
                    .addField("hasAddress", Boolean.class)
                    .addField("street", String.class)
                    .addField("house_nr", String.class)
                    .addField("city", String.class)
                    .addField("zip", String.class)
                    .addField("country", String.class)
                    .addField("geo_lat", String.class)
                    .addField("geo_lon", String.class);
            // Incrementing here is what lets the version 7 step run in this same call.
            oldVersion++;
        }


        if(oldVersion == 7)
        {
            RealmObjectSchema personSchema = schema.get("User");
            // Removing the field only when it is present keeps this step from failing on a schema
            // that never had it.
            if (personSchema.hasField("registrations")) {
                personSchema.removeField("registrations");
            }

            oldVersion++;
        }


        if(oldVersion == 8)
        {
            // Checking for the field first means a schema that already has the list is left
            // unchanged.
            if(!schema.get("Alarm").hasField("alarmGroups"))
                schema.get("Alarm").addRealmListField("alarmGroups", schema.get("AlarmGroup"));

            oldVersion++;
        }

        if(oldVersion == 9)
        {
            // Only create the Attachment class when it does not exist yet
            if(schema.get("Attachment") == null)
            {
                schema.create("Attachment");
                RealmObjectSchema attachmentSchema = schema.get("Attachment");

                attachmentSchema.addField("id", String.class, FieldAttribute.PRIMARY_KEY);
                attachmentSchema.addField("FileName", String.class);
                attachmentSchema.addField("DownloadUrl", String.class);
                attachmentSchema.addField("Size", Integer.class);
                attachmentSchema.addField("ExpireDate", Date.class);
                // The attachments list on Alarm is added only when this step has just created the
                // Attachment class.
                schema.get("Alarm").addRealmListField("attachments", schema.get("Attachment"));
            }
            oldVersion++;
        }

        if(oldVersion == 10)
        {
            if(!schema.get("User").hasField("loginCompleted")) {
                schema.get("User")
                        .addField("loginCompleted", Boolean.class)
                        .transform(new RealmObjectSchema.Function() {
                            @Override
                            public void apply(DynamicRealmObject obj) {
                                obj.setBoolean("loginCompleted", true);
                            }
                        });
            }
        }
    }
}
