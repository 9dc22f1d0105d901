/*
 * Rebuilds the local Realm database from the server on request. The migrate button starts a
 * background task that wipes all stored objects, runs MigrationHelper's user and inbox steps, then
 * fetches the account's organizations and the inbox alarms and stores them. The progress bar shows
 * while the task runs. Afterwards the screen offers continue, which opens the alarm list, or, if
 * either fetch failed, the migrate button again.
 */
package org.drariria.activities;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import io.realm.Realm;
import io.realm.RealmList;

import java.util.List;

import org.drariria.R;
import org.drariria.application.AlarmApp;
import org.drariria.model.db.Alarm;
import org.drariria.model.db.MigrationHelper;
import org.drariria.model.db.User;
import org.drariria.util.IntentUtil;
import org.drariria.util.LogEx;

public class MigrateActivity extends AppCompatActivity {

    public static final String TAG = "MIGRATE_ACTIVITY";
    ProgressBar pbMigrate;
    TextView titleText;
    Button continueButton;
    Button migrateButton;

    View.OnClickListener onMigrateClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.i(TAG, "OnClick");
            // Each click starts a new task; onPreExecute hides this button, so another run can
            // start only after a failed run shows it again.
            new MigrateAsyncTask().execute();
        }
    };

    View.OnClickListener onContinueClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.i(TAG, "On Continue Click");
            // finish removes this screen after the alarm list has been started.
            IntentUtil.displayAlarmListActivity(MigrateActivity.this, true);
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_migrate);

        pbMigrate = findViewById(R.id.pbMigration);
        titleText = this.findViewById(R.id.tvTitle);
        continueButton = findViewById(R.id.btContinue);
        continueButton.setOnClickListener(onContinueClick);
        migrateButton = findViewById(R.id.btStartMigration);
        migrateButton.setOnClickListener(onMigrateClickListener);
    }


    private class MigrateAsyncTask extends AsyncTask<Void, Void, Void> {
        /**
         * Written on the background thread by either catch block and read in onPostExecute on the
         * UI thread; AsyncTask makes the write visible there.
         */
        private boolean failed = false;

        @Override
        protected void onPostExecute(Void aVoid) {
            pbMigrate.setVisibility(View.GONE);
            // A failed fetch below offers the migration again instead of continuing.
            if (failed) {
                migrateButton.setVisibility(View.VISIBLE);
                titleText.setText("Aktualisierung fehlgeschlagen");
                return;
            }
            continueButton.setVisibility(View.VISIBLE);
            titleText.setText("Aktualisierung erfolgreich");
        }

        @Override
        protected void onPreExecute() {
            pbMigrate.setVisibility(View.VISIBLE);
            migrateButton.setVisibility(View.GONE);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The wipe is committed in its own transaction before any migration step runs, so it
            // stays in effect whatever the later steps do.
            Realm r = Realm.getDefaultInstance();
            r.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    realm.deleteAll();
                }
            });
            r.close();

            MigrationHelper.MigrateUser();
            Realm realm = Realm.getDefaultInstance();
            try
            {
                // Fetches account info from the server
                realm.beginTransaction();
                // The transaction is opened before the network call, so on an exception the catch
                // cancels it and nothing from this block is written; on success the finally
                // commits it.
                User me = AlarmApp.getAuthWebClient().getAccountInfo();

                RealmList organizations = new RealmList<>();
                // copyToRealmOrUpdate overwrites organizations whose primary key already exists
                // instead of failing; the managed copies are then set on the user returned by
                // AlarmApp.getUserR.
                organizations.addAll(realm.copyToRealmOrUpdate(me.getOrganizations()));
                AlarmApp.getUserR().setOrganizations(organizations);
            }

            catch(Exception ex){
                if (realm.isInTransaction())
                    realm.cancelTransaction();

                LogEx.exception(ex);
                failed = true;
            }

            finally {
                // An open transaction can reach this point only on success, because the catch
                // cancels it first.
                if (realm.isInTransaction())
                    realm.commitTransaction();
            }

            Log.i(TAG, "Realm dB contains " + realm.where(Alarm.class).count() + " operations");

            // This block runs even when the account fetch failed, and failed stays true either
            // way.
            try {
                MigrationHelper.UpdateInbox();

                List<Alarm> inboxAlarms = AlarmApp.getAuthWebClient().fetchInbox();
                realm.beginTransaction();
                // copyToRealm, unlike copyToRealmOrUpdate, can throw on duplicate primary keys.
                // Any such error lands in the catch, which reports the migration as failed.
                realm.copyToRealm(inboxAlarms);
                realm.commitTransaction();
            }

            catch(Exception ex){
                if (realm.isInTransaction())
                    realm.cancelTransaction();

                LogEx.exception(ex);
                failed = true;
            }

            finally
            {
                // The instance opened for both blocks is closed here, after the inbox step,
                // whatever its outcome.
                realm.close();
            }

            return null;
        }
    }
}
