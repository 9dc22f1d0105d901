/*
 * Moves data from the older model classes reached through AlarmApp into the Realm classes of this
 * package, and resyncs the server inbox. UpdateInbox reads the old alarm store's last alarms and
 * replaces the inbox contents with their operation ids. MigrateOperations copies those same alarms
 * into Realm, with their extra key/value data, alarmed users and function groups. MigrateUser
 * copies the old user with its token, fire department and push registrations. Both Realm methods
 * open the default instance, write in one transaction that is either committed or cancelled, and
 * close the instance before returning.
 */
package org.drariria.model.db;

import io.realm.Realm;
import io.realm.RealmList;

import java.util.ArrayList;
import java.util.List;

import org.drariria.application.AlarmApp;

public class MigrationHelper {
    /**
     * Removing first and then adding leaves the inbox holding exactly the operation ids from
     * getLastAlarms(). Duplicate ids are passed on unchanged. If the add call throws, the removal
     * has already gone through, and the exception propagates to the caller.
     */
    public static void UpdateInbox() throws Exception {
        List<String> operationList = new ArrayList<>();

        for (org.drariria.model.Alarm alarm : AlarmApp.getAlarmStore().getLastAlarms()) {
            operationList.add(alarm.getOperationId());
        }

        AlarmApp.getAuthWebClient().removeAllOperationsFromInbox();
        AlarmApp.getAuthWebClient().addOperationsToInbox(operationList);
    }

    /**
     * All alarms go into one transaction. Any exception cancels it and is rethrown, so either
     * every alarm is copied or none. The Realm instance is closed in finally.
     */
    public static void MigrateOperations() {
        List<org.drariria.model.Alarm> oldAlarmList = AlarmApp.getAlarmStore().getLastAlarms();

        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        try {
            for (org.drariria.model.Alarm oldAlarm : oldAlarmList) {
                // Each object is created managed inside the open transaction. The plain RealmLists
                // built below are attached only at the end of the loop body, through
                // setAdditionalValues and setAlarmedUsers.
                Alarm newAlarm = realm.createObject(Alarm.class);

                newAlarm.setIsAlarmstatusViewer(oldAlarm.isAlarmStatusViewer());
                newAlarm.setAlarmed(oldAlarm.getAlarmed());
                newAlarm.setOperationId(oldAlarm.getOperationId());
                // The state is stored as its name string because the Realm class keeps a String. A
                // null state would throw here and cancel the whole migration.
                newAlarm.setState(oldAlarm.getState().getName());
                newAlarm.setTitle(oldAlarm.getTitle());
                newAlarm.setText(oldAlarm.getText());

                RealmList<KeyValuePair> keyValuePairRealmList = new RealmList<>();

                // Each map entry becomes its own KeyValuePair row. An empty map yields an empty
                // list, not null.
                for (String key : oldAlarm.getAdditionalValues().keySet()) {
                    String value = oldAlarm.getAdditionalValues().get(key);
                    KeyValuePair keyValuePair = realm.createObject(KeyValuePair.class);
                    keyValuePair.setKey(key);
                    keyValuePair.setValue(value);
                    keyValuePairRealmList.add(keyValuePair);
                }

                RealmList<AlarmedUser> alarmedUserRealmList = new RealmList<>();
                for (org.drariria.model.AlarmedUser oldAlarmed : oldAlarm.getAlarmedUsers()) {
                    AlarmedUser newAlarmed = realm.createObject(AlarmedUser.class);
                    // Composite id: member id and operation id
                    newAlarmed.setId(oldAlarmed.getId() + ":" + oldAlarmed.getOperationId());
                    // For member "7" on operation "abc", the id above becomes "7:abc". The raw
                    // member id is also kept separately here.
                    newAlarmed.setMemberId(oldAlarmed.getId());
                    newAlarmed.setOperationId(oldAlarmed.getOperationId());
                    newAlarmed.setAcknowledgeDate(oldAlarmed.getAcknowledgeDate());
                    newAlarmed.setFirstName(oldAlarmed.getFirstName());
                    newAlarmed.setLastName(oldAlarmed.getLastName());
                    newAlarmed.setState(oldAlarmed.getAlarmState().getName());

                    RealmList<FunctionGroup> functionGroupRealmList = new RealmList<>();
                    for (org.drariria.model.FunctionGroup oldFunctionGroup : oldAlarmed.getFunctionGroups()) {
                        FunctionGroup newFunctionGroup = realm.createObject(FunctionGroup.class);
                        newFunctionGroup.setBackgroundColor(oldFunctionGroup.getBackgroundColor());
                        newFunctionGroup.setForegroundColor(oldFunctionGroup.getForegroundColor());
                        newFunctionGroup.setName(oldFunctionGroup.getName());
                        newFunctionGroup.setCode(oldFunctionGroup.getCode());
                        functionGroupRealmList.add(newFunctionGroup);
                    }
                    newAlarmed.setFunctionGroups(functionGroupRealmList);

                    alarmedUserRealmList.add(newAlarmed);
                }

                newAlarm.setAdditionalValues(keyValuePairRealmList);
                newAlarm.setAlarmedUsers(alarmedUserRealmList);
            }

            realm.commitTransaction();
        } catch(Exception ex) {
            realm.cancelTransaction();
            // Rethrowing compiles without a throws clause because the try body can raise only
            // unchecked exceptions.
            throw ex;
        } finally {
            realm.close();
        }
    }

    public static void MigrateUser() {
        org.drariria.model.User oldUser = AlarmApp.getOldUser();
        Realm realm = Realm.getDefaultInstance();

        try {
            realm.beginTransaction();

            // The old user's id becomes the User primary key (user_id). Running this twice for the
            // same user therefore fails in createObject, and the transaction is cancelled.
            User newUser = realm.createObject(User.class, oldUser.getId());

            AuthToken newAuthToken = realm.createObject(AuthToken.class);
            newAuthToken.setExpiryDate(oldUser.getAuthToken().GetExpireDate());
            newAuthToken.setToken(oldUser.getAuthToken().GetToken());

            // The fire department's integer id is turned into the Organization's string primary
            // key, so 42 becomes "42". Only the name is copied, so every permission flag keeps its
            // false default.
            Organization organization = realm.createObject(Organization.class, Integer.toString(oldUser.getFireDepartment().getId()));
            organization.setName(oldUser.getFireDepartment().getName());

            RealmList<Organization> organizationRealmList = new RealmList<>();
            organizationRealmList.add(organization);

            for (org.drariria.model.PushServiceRegistration psr : oldUser.getPushServiceRegistration()) {
                // platform is the primary key, so each platform may appear only once. A second
                // registration for the same platform makes createObject throw, and the whole
                // transaction is rolled back.
                PushServiceRegistration pushServiceRegistration = realm.createObject(PushServiceRegistration.class, psr.getPlatform());
                pushServiceRegistration.setPushRegistrationId(psr.getPushRegistrationId());
                pushServiceRegistration.setDeviceId(psr.getDeviceId());
                pushServiceRegistration.setSmartphoneId(psr.getSmartphoneId());
                realm.copyToRealm(pushServiceRegistration);
            }

            newUser.setFirstName(oldUser.getFirstName());
            newUser.setLastName(oldUser.getLastName());
            newUser.setAuthToken(newAuthToken);
            newUser.setOrganizations(organizationRealmList);

            realm.commitTransaction();
        } catch(Exception ex) {
            realm.cancelTransaction();
            throw ex;
        } finally {
            realm.close();
        }
    }
}
