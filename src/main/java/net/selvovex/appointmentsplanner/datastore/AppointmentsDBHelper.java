/*
 * Stores appointments in one local SQLite table whose primary key is `start_time`, so every
 * single-row lookup, update and delete is keyed by an appointment's start time. Deletions are
 * usually soft: a `deleted` flag is set, and the row is marked not uploaded through `uploaded` and
 * `uploaded_email` so a sync can pick up the change; `removeAppointment`, `purgeAppointmentsFrom`
 * and `deleteAllAppointments` delete rows outright. Writes also keep reminders in step through
 * `RemindersDBHelper` and `RemindersManager`, then tell the registered callbacks, and most of
 * those notifications also call `StartBackupService.startIfNeeded`. `init` must run before
 * `getInstance` returns anything. Reads share a connection counted by `acquireReadableDatabase`
 * and `releaseDatabase`, while most writes open the writable database and close it directly.
 */
package net.selvovex.appointmentsplanner.datastore;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import net.selvovex.appointmentsplanner.appointments.IAppointmentsCallBack;
import net.selvovex.appointmentsplanner.appointments.model.Appointment;
import net.selvovex.appointmentsplanner.drive.StartBackupService;
import net.selvovex.appointmentsplanner.firebase.RFirebaseAuth;
import net.selvovex.appointmentsplanner.sharingEmails.shareGroups.MyGroupItem;
import net.selvovex.appointmentsplanner.utils.ApplicationPreferences;
import net.selvovex.appointmentsplanner.utils.RLogger;
import net.selvovex.appointmentsplanner.utils.Utils;

/**
 * This class is responsible for creating the local SQLite database that stores our appointments
 * It provides all necessary APIs, such as adding appointments, querying appointments and more
 */
public class AppointmentsDBHelper extends SQLiteOpenHelper {

    /**
     * Singleton set only by `init`; `getInstance` returns null until then.
     */
    private static AppointmentsDBHelper instance;
    /**
     * Monitor used only by `countActiveAppointments` and `countAppointmentsOnDay`; the
     * synchronized methods lock the helper instance instead, which is a different monitor.
     */
    private static final Object lock = new Object();

    // This will hold the context of the activity holding an object of this class
    private Context mContext;

    // The name of the database
    private static final String DATABASE_NAME = "SQLAppointments.db";

    // Database version. MUST change it every time you change the database schema
    private static final int DATABASE_VERSION = 9;

    /**
     * Number of handles from `acquireReadableDatabase` not yet passed to `releaseDatabase`; the
     * connection is closed by `releaseDatabase` only when this drops to zero.
     */
    private int openCount = 0;

    /**
     * Untyped list of listeners, cast to `IAppointmentsCallBack` only when notified; `addCallBack`
     * keeps at most one entry per equal listener, in registration order.
     */
    private List callBacks;

    //Constructor
    private AppointmentsDBHelper(Context context) {
        // The null cursor factory gives the default cursors. Raising `DATABASE_VERSION` makes the
        // framework call `onUpgrade` with the stored version on the next open.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        mContext = context;
        callBacks = new ArrayList();
    }

    public static AppointmentsDBHelper getInstance() {
        return instance;
    }

    /**
     * Each call replaces any earlier instance, so listeners registered on the old instance no
     * longer receive notifications.
     */
    public static void init(Context context) {
        instance = new AppointmentsDBHelper(context);
    }

    /**
     * Removing before adding moves an already-registered listener to the end of the list instead
     * of adding it twice, so it is notified once per change.
     */
    public void addCallBack(IAppointmentsCallBack callBack){
        if (callBacks != null) {
            callBacks.remove(callBack);
            callBacks.add(callBack);
        }
    }

    public void removeCallBack(IAppointmentsCallBack callBack){
        if (callBacks != null) {
            callBacks.remove(callBack);
        }
    }

    /**
     * The backup service is started before the listener check, so a backup can be triggered even
     * when no listener is registered. Each listener has its own try block, so an exception in one
     * listener is logged and the remaining listeners are still notified.
     */
    private void notifyAppointmentAdded(Appointment appointment) {
        try {

            RLogger.logVerbose("callBacks count: " + callBacks.size());

            StartBackupService.startIfNeeded();

            if(callBacks.size() == 0) {
                return;
            }

            for (Object callBack : callBacks) {
                if (callBack != null) {
                    try {
                        IAppointmentsCallBack c = (IAppointmentsCallBack)callBack;
                        c.onAppointmentAdded(appointment);
                    } catch (Throwable e){
                        RLogger.logExceptionWithMessage(e, "Exception in notifyAppointmentAdded " + e);
                    }
                }
            }
        }
        catch (Throwable e) {
            RLogger.logExceptionWithMessage(e, "Exception in AppointmentsDBHelper in method notifyAppointmentAdded");
        }
    }

    /**
     * Same pattern as `notifyAppointmentAdded`, but calls `onAppointmentRemoved`. It runs after
     * both the hard delete in `removeAppointment` and the soft delete in `markAppointmentDeleted`.
     */
    private void notifyAppointmentDeleted(Appointment appointment) {
        try {

            RLogger.logVerbose("callBacks count: " + callBacks.size());

            StartBackupService.startIfNeeded();

            if(callBacks.size() == 0) {
                return;
            }

            for (Object callBack : callBacks) {
                if (callBack != null) {
                    try {
                        IAppointmentsCallBack c = (IAppointmentsCallBack)callBack;
                        c.onAppointmentRemoved(appointment);
                    } catch (Throwable e){
                        RLogger.logExceptionWithMessage(e, "Exception in notifyAppointmentDeleted " + e);
                    }
                }
            }
        }
        catch (Throwable e) {
            RLogger.logExceptionWithMessage(e, "Exception in AppointmentsDBHelper in method notifyAppointmentDeleted");
        }
    }

    /**
     * Unlike the add and remove notifications, this one logs nothing before starting the backup
     * check. `updateAppointment` is its only caller here.
     */
    private void notifyAppointmentUpdated(Appointment appointment) {
        try {
            StartBackupService.startIfNeeded();

            if(callBacks.size() == 0) {
                return;
            }

            for (Object callBack : callBacks) {
                if (callBack != null) {
                    try {
                        IAppointmentsCallBack c = (IAppointmentsCallBack)callBack;
                        c.onAppointmentUpdated(appointment);
                    } catch (Throwable e){
                        RLogger.logExceptionWithMessage(e, "Exception in notifyAppointmentUpdated " + e);
                    }
                }
            }
        }
        catch (Throwable e) {
            RLogger.logExceptionWithMessage(e, "Exception in AppointmentsDBHelper in method notifyAppointmentUpdated");
        }
    }

    /**
     * The empty-listener return comes before the backup start, so nothing is started when no one
     * listens. The list is delivered through `onAppointmentsLoaded`; `purgeAppointmentsFrom`, its
     * only caller here, passes null.
     */
    private void notifyAppointmentsDeleted(List<Appointment> appointments) {
        try {
            if(callBacks.size() == 0) {
                return;
            }

            StartBackupService.startIfNeeded();

            for (Object callBack : callBacks) {
                if (callBack != null) {
                    try {
                        IAppointmentsCallBack c = (IAppointmentsCallBack)callBack;
                        c.onAppointmentsLoaded(appointments);
                    } catch (Throwable e){
                        RLogger.logExceptionWithMessage(e, "Exception in notifyAppointmentsDeleted " + e);
                    }
                }
            }
        }
        catch (Throwable e) {
            RLogger.logExceptionWithMessage(e, "Exception in AppointmentsDBHelper in method notifyAppointmentsDeleted");
        }
    }

    /**
     * Signals a full wipe through `onLoadFinished` and never starts the backup service.
     */
    private void notifyAppointmentsCleared() {
        try {
            if(callBacks.size() == 0) {
                return;
            }

            for (Object callBack : callBacks) {
                if (callBack != null) {
                    try {
                        IAppointmentsCallBack c = (IAppointmentsCallBack)callBack;
                        c.onLoadFinished();
                    } catch (Throwable e){
                        RLogger.logExceptionWithMessage(e, "Exception in notifyAppointmentsCleared " + e);
                    }
                }
            }
        }
        catch (Throwable e) {
            RLogger.logExceptionWithMessage(e, "Exception in AppointmentsDBHelper in method notifyAppointmentsCleared");
        }
    }

    /**
     * Generic "something changed" signal for bulk edits. It is delivered through
     * `onAppointmentRemoved` with a fresh `Appointment.createDefaultAppointment()`, so a listener
     * can't tell which rows changed and has to reload.
     */
    public void notifyAppointmentsModified() {
        try {

            RLogger.logVerbose("callBacks count: " + callBacks.size());

            StartBackupService.startIfNeeded();

            if(callBacks.size() == 0) {
                return;
            }

            for (Object callBack : callBacks) {
                if (callBack != null) {
                    try {
                        IAppointmentsCallBack c = (IAppointmentsCallBack)callBack;
                        c.onAppointmentRemoved(Appointment.createDefaultAppointment());
                    } catch (Throwable e){
                        RLogger.logExceptionWithMessage(e, "Exception in notifyAppointmentAdded " + e);
                    }
                }
            }
        }
        catch (Throwable e) {
            RLogger.logExceptionWithMessage(e, "Exception in AppointmentsDBHelper in method notifyAppointmentsModified");
        }
    }

    /**
     * Sends `onLoadStarted` to every listener without starting a backup; nothing in this class
     * calls it.
     */
    public void notifyAppointmentsRefreshed() {
        try {

            if(callBacks.size() == 0) {
                return;
            }

            for (Object callBack : callBacks) {
                if (callBack != null) {
                    try {
                        IAppointmentsCallBack c = (IAppointmentsCallBack)callBack;
                        c.onLoadStarted();
                    } catch (Throwable e){
                        RLogger.logExceptionWithMessage(e, "Exception in notifyAppointmentAdded " + e);
                    }
                }
            }
        }
        catch (Throwable e) {
            RLogger.logExceptionWithMessage(e, "Exception in AppointmentsDBHelper in method notifyAppointmentsModified");
        }
    }

    /**
     * A blank pattern returns before the database is opened. `smsPattern` 2 selects the second
     * reminder's columns and any other value selects the first. Only active appointments starting
     * now or later, whose chosen reminder offset is above zero, get the new text. For example,
     * with `smsPattern` 2, a future row whose `sms_reminder_millis_2` is 0 is left unchanged.
     */
    public void updateSmsTextPattern(String smsTextPattern, int smsPattern) {
        if(Utils.isBlank(smsTextPattern)) {
            return;
        }

        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        // Changed rows are queued for upload again by clearing both upload markers.
        values.put("uploaded", 0);
        values.putNull("uploaded_email");
        if(smsPattern == 2) {
            values.put("sms_text_pattern_2", smsTextPattern);
            db.update("appointments", values, "deleted != ? AND start_time>=? AND sms_reminder_millis_2>?", new String[]{"1",String.valueOf(System.currentTimeMillis()), String.valueOf(0)});
        } else {
            values.put("sms_text_pattern", smsTextPattern);
            db.update("appointments", values, "deleted != ? AND start_time>=? AND sms_reminder_millis>?", new String[]{"1",String.valueOf(System.currentTimeMillis()), String.valueOf(0)});
        }

        // The connection is closed before listeners run, so a listener that reads the table opens
        // its own connection.
        db.close();

        notifyAppointmentsModified();
    }

    /**
     * `changeType` picks the scope inside the series identified by the old `recurring_start_time`:
     * 1 is the one occurrence at `before`'s start, 2 is that occurrence and every later one, and 3
     * is the whole series. Any other value, or a non-recurring `before`, returns with nothing
     * changed.
     */
    public void updateRecurringAppointments(Appointment appointmentBefore, Appointment appointmentAfter, int changeType) {
        if (!appointmentBefore.isRecurring() || appointmentBefore.getRecurringStartTime() == null) {
            return;
        }

        String[] args = null;
        String where = null;

        if (changeType == 1) { // THIS_EVENT
            // The argument order must match the placeholders: the deleted flag, then the series
            // key, then the start time.
            args = new String[] { "1", String.valueOf(appointmentBefore.getRecurringStartTime()), String.valueOf(appointmentBefore.getStartTime()) };
            where = "deleted != ? AND recurring_start_time=? AND start_time=?";
        } else if (changeType == 2) { // ALL_FOLLOWING
            args = new String[] { "1", String.valueOf(appointmentBefore.getRecurringStartTime()), String.valueOf(appointmentBefore.getStartTime()) };
            where = "deleted != ? AND recurring_start_time=? AND start_time>=?";
        } else if (changeType == 3) { // ALL_EVENTS
            args = new String[] { "1", String.valueOf(appointmentBefore.getRecurringStartTime()) };
            where = "deleted != ? AND recurring_start_time=?";
        } else {
            return;
        }

        SQLiteDatabase db = this.getWritableDatabase();

        // Starts from `after`'s full row image, which also sets `uploaded` to 0 and
        // `uploaded_email` to null, so every matched row is queued for upload.
        ContentValues values = toContentValues(appointmentAfter);
        // `start_time` is dropped so each matched row keeps its own start time. Writing one value
        // into several rows would collide on the primary key, and the rows would stop being
        // separate occurrences.
        values.remove("start_time");
        // The `where` clause already limits the update to active rows, so the deleted flag is left
        // as it is.
        values.remove("deleted");

        db.update("appointments", values, where, args);
        db.close();

        // Reads the matched rows back with the same `where` and `args`, so that their reminders
        // can be rebuilt from the updated values.
        SQLiteDatabase dba = acquireReadableDatabase();
        String sql = "SELECT * FROM appointments WHERE " + where;
        Cursor c = dba.rawQuery(sql, args);
        List<Appointment> appointments = new ArrayList<>();
        if (Utils.closeEmptyCursor(c)) {
        } else {
            try {
                while(c.moveToNext()) {
                    appointments.add(cursorToAppointment(c));
                }
            } finally {
                c.close();
            }
        }
        releaseDatabase(dba);

        // For each updated occurrence, the old reminders are deleted and alarms cancelled before a
        // fresh reminder is added from the new values, attributed to `MyGroupItem`'s default
        // creator.
        for (Appointment app : appointments) {
            RemindersDBHelper.getInstance().deleteRemindersFor(app);
            RemindersManager.INSTANCE.cancelAlarms(app);
            RemindersDBHelper.getInstance().addReminder(app, MyGroupItem.Companion.getDEFAULT_CREATED_BY());
        }

        notifyAppointmentsModified();
    }

    /**
     * Only the non-null arguments are written, so passing null for `price`, `currency` or
     * `duration` leaves that column unchanged. `duration` goes into `new_duration`, the column
     * `cursorToAppointment` reads as the appointment's duration. Only active appointments of that
     * color that start now or later are touched.
     */
    public void updateFutureAppointmentsByColor(String color, Double price, String currency, Long duration) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("uploaded", 0);
        values.putNull("uploaded_email");
        if (price != null) {
            values.put("price", price);
        }
        if (currency != null) {
            values.put("currency", currency);
        }
        if (duration != null) {
            values.put("new_duration", duration);
        }

        db.update("appointments", values, "deleted != ? AND color=? AND start_time>= ?", new String[]{"1", color, String.valueOf(System.currentTimeMillis())});

        db.close();

        notifyAppointmentsModified();
    }

    /**
     * Clears the upload markers on every row, deleted ones included, so the next unuploaded
     * queries return the whole table. No listener is notified and reminders are untouched.
     */
    public void markAllAppointmentsNotUploaded() {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("uploaded", 0);
        values.putNull("uploaded_email");

        db.update("appointments", values, null, null);

        db.close();
    }

    /**
     * Returns at most 50 active appointments starting at or after the day-start value from
     * `Utils.clearTimeOfDay`. The query has no ORDER BY clause.
     */
    public List<Appointment> getUpcomingAppointments() {
        //Get all appointments starting from the beginning of today
        Calendar c = Calendar.getInstance();

        Long startTime = Utils.clearTimeOfDay(c.getTimeInMillis());

        SQLiteDatabase db = acquireReadableDatabase();

        // The row limit is concatenated into the SQL text; only the start bound and the deleted
        // flag are bound as arguments.
        Cursor cursor = db.rawQuery("SELECT * FROM " + "appointments" + " WHERE start_time" + ">=? AND deleted!=? LIMIT " + 50, new String[]{String.valueOf(startTime), String.valueOf(1)});

        List<Appointment> appointments = new ArrayList<>();
        if(Utils.closeEmptyCursor(cursor)) {
            //No appointments found with the startTime
        } else {
            //The appointment was found, get it in an object
            try {
                while(cursor.moveToNext()){
                    appointments.add(cursorToAppointment(cursor));
                }
            } finally {
                cursor.close();
            }
        }

        // Released after the cursor is closed, so the shared counter drops only once the rows are
        // fully read.
        releaseDatabase(db);

        return appointments;
    }

    /**
     * Mark a single appointment deleted
     *
     * @param appToDelete Appointment object to be deleted
     */
    public void markAppointmentDeleted(Appointment appToDelete, boolean notifyChange) {
        // `start_time` is the primary key, so at most one row is marked. The row stays in the
        // table as a deleted, not-yet-uploaded record, so the deletion can be synced.
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("deleted", 1);
        values.put("uploaded", 0);
        values.putNull("uploaded_email");

        // No deleted filter: marking a row that is already deleted just resets its upload markers.
        db.update("appointments", values, "start_time=? ", new String[]{String.valueOf(appToDelete.getStartTime())});
        db.close();

        if (notifyChange) {
            notifyAppointmentDeleted(appToDelete);
        }

        // Reminders are removed and alarms cancelled whether or not listeners were notified.
        RemindersDBHelper.getInstance().deleteRemindersFor(appToDelete);
        RemindersManager.INSTANCE.cancelAlarms(appToDelete);
    }

    /**
     * Soft-deletes every row and queues all of them for upload. It then drops all reminders and
     * pending alarms and signals listeners through `onLoadFinished`, which does not start a
     * backup.
     */
    public void markAllAppointmentsDeleted() {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("deleted", 1);
        values.put("uploaded", 0);
        values.putNull("uploaded_email");

        db.update("appointments", values, null, null);
        db.close();

        RemindersDBHelper.getInstance().deleteAllReminders();
        RemindersManager.INSTANCE.cancelPendingReminders();

        notifyAppointmentsCleared();
    }

    /**
     * Soft-deletes every row starting at or after `timestamp` and returns the number of rows
     * updated. Reminders are not touched here.
     */
    public Integer markAppointmentsDeletedFrom(long timestamp) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("deleted", 1);
        values.put("uploaded", 0);
        values.putNull("uploaded_email");

        // The bound is inclusive, and already-deleted rows from timestamp on are counted in the
        // returned number as well.
        int res = db.update("appointments", values, "start_time>=? ", new String[]{String.valueOf(timestamp)});
        db.close();

        notifyAppointmentsModified();

        return res;
    }

    /**
     * This method takes all unuploaded appointments
     *
     * @return a list of unuploaded appointments
     */
    public List<Appointment> getUnuploadedAppointments() {
        // Capped at 200 rows per call; `countUnuploadedAppointments` uses the unlimited variant.
        return getUnuploadedAppointmentsLimited(true);
    }

    public List<Appointment> getDeletedUnuploadedAppointments() {
        return getDeletedUnuploadedAppointmentsLimited(true);
    }

    /**
     * Returns deleted rows still waiting to be uploaded. That means rows with `uploaded` other
     * than 1, or with no `uploaded_email`, or, when a user email is known, rows uploaded under a
     * different email. For example, a row with `uploaded` 1 but tagged with another account's
     * email is returned after the user switches account.
     */
    public List<Appointment> getDeletedUnuploadedAppointmentsLimited(boolean limit) {
        SQLiteDatabase db = acquireReadableDatabase();
        String email = ApplicationPreferences.getInstance().getUserEmail();

        StringBuilder sb = new StringBuilder();
        ArrayList<String> dbArgs = new ArrayList<>();
        // These two values bind, in order, to `deleted=?` and `uploaded!=?`. The email is added as
        // a third argument only when its placeholder is appended, which keeps the placeholders and
        // arguments in step.
        dbArgs.add(String.valueOf(1));
        dbArgs.add(String.valueOf(1));

        sb.append("SELECT * FROM ");
        sb.append("appointments");
        sb.append(" WHERE ");
        sb.append("deleted");
        sb.append("=?");
        sb.append(" AND (");
        sb.append("uploaded");
        sb.append("!=?");
        sb.append(" OR ");
        sb.append("uploaded_email");
        sb.append(" IS NULL");

        // `TextUtils.isEmpty` is true for both null and "", and in both cases the email comparison
        // is left out of the query.
        if (!TextUtils.isEmpty(email)) {
            sb.append(" OR ");
            sb.append("uploaded_email");
            sb.append("!=?");
            dbArgs.add(email);
        }

        sb.append(")");

        if (limit) {
            sb.append(" LIMIT 200");
        }

        String dbCmd = sb.toString();
        Cursor cursor = db.rawQuery(dbCmd, dbArgs.toArray(new String[0]));

        if (Utils.closeEmptyCursor(cursor)) {
            //No appointments found with the startTime
            releaseDatabase(db);
            return new ArrayList<>();
        } else {
            //The appointment was found, get it in an object
            List<Appointment> appointments = new ArrayList<>(cursor.getCount());
            try {
                while(cursor.moveToNext()){
                    appointments.add(cursorToAppointment(cursor));
                }
            } finally {
                cursor.close();
            }
            releaseDatabase(db);
            return appointments;
        }
    }

    /**
     * Same query shape as `getDeletedUnuploadedAppointmentsLimited`, except `deleted!=?` selects
     * active rows. Both lists together make up the pending upload set.
     */
    public List<Appointment> getUnuploadedAppointmentsLimited(boolean limit) {
        SQLiteDatabase db = acquireReadableDatabase();
        String email = ApplicationPreferences.getInstance().getUserEmail();

        StringBuilder sb = new StringBuilder();
        ArrayList<String> dbArgs = new ArrayList<>();
        dbArgs.add(String.valueOf(1));
        dbArgs.add(String.valueOf(1));

        sb.append("SELECT * FROM ");
        sb.append("appointments");
        sb.append(" WHERE ");
        sb.append("deleted");
        sb.append("!=?");
        sb.append(" AND (");
        sb.append("uploaded");
        sb.append("!=?");
        sb.append(" OR ");
        sb.append("uploaded_email");
        sb.append(" IS NULL");

        if (!TextUtils.isEmpty(email)) {
            sb.append(" OR ");
            sb.append("uploaded_email");
            sb.append("!=?");
            dbArgs.add(email);
        }

        sb.append(")");

        if (limit) {
            sb.append(" LIMIT 200");
        }

        String dbCmd = sb.toString();
        Cursor cursor = db.rawQuery(dbCmd, dbArgs.toArray(new String[0]));

        if (Utils.closeEmptyCursor(cursor)) {
            //No appointments found with the startTime
            releaseDatabase(db);
            return new ArrayList<>();
        } else {
            //The appointment was found, get it in an object
            List<Appointment> appointments = new ArrayList<>(cursor.getCount());
            try {
                while(cursor.moveToNext()){
                    appointments.add(cursorToAppointment(cursor));
                }
            } finally {
                cursor.close();
            }
            releaseDatabase(db);
            return appointments;
        }
    }

    /**
     * The range is half-open: a row starting exactly at `endTime` is left out. Deleted rows are
     * excluded, and the connection is released on both the empty and non-empty paths.
     */
    public List<Appointment> getAppointmentsBetween(long startTime, long endTime) {
        SQLiteDatabase db = acquireReadableDatabase();

        Cursor cursor = db.rawQuery("SELECT * FROM " + "appointments" + " WHERE start_time>=? and start_time<? AND " + "deleted" + "!=?", new String[]{String.valueOf(startTime), String.valueOf(endTime), String.valueOf(1)});

        if (Utils.closeEmptyCursor(cursor)) {
            //No appointments found with the startTime
            releaseDatabase(db);
            return new ArrayList<>();
        } else {
            //The appointment was found, get it in an object
            List<Appointment> appointments = new ArrayList<>(cursor.getCount());
            try {
                while(cursor.moveToNext()){
                    appointments.add(cursorToAppointment(cursor));
                }
            } finally {
                cursor.close();
            }
            releaseDatabase(db);
            return appointments;
        }
    }

    // The title is given as an SQL literal; its value is bound as a query argument
    public List<Appointment> getAppointmentsBetweenForTitle(long startTime, long endTime, String title) {
        SQLiteDatabase db = acquireReadableDatabase();

        // Wrapping the title in `sqlLiteralValue` lets a quoted literal such as `'it''s'` match
        // the stored text `it's`, while an unquoted title is compared exactly as given.
        Cursor cursor = db.rawQuery("SELECT * FROM appointments WHERE title = ? and start_time>=? and start_time<? AND deleted!=?", new String[]{sqlLiteralValue(title), String.valueOf(startTime), String.valueOf(endTime), String.valueOf(1)});

        if (Utils.closeEmptyCursor(cursor)) {
            releaseDatabase(db);
            return new ArrayList<>();
        } else {
            List<Appointment> appointments = new ArrayList<>(cursor.getCount());
            try {
                while(cursor.moveToNext()){
                    appointments.add(cursorToAppointment(cursor));
                }
            } finally {
                cursor.close();
            }
            releaseDatabase(db);
            return appointments;
        }
    }

    /**
     * Only a value at least two characters long, with a single quote at both ends, is unwrapped:
     * the outer quotes are dropped and each doubled quote becomes one. `'it''s'` becomes `it's`,
     * while `it's`, a lone `'`, and null are returned unchanged.
     */
    private static String sqlLiteralValue(String literal) {
        if (literal != null && literal.length() >= 2 && literal.startsWith("'") && literal.endsWith("'")) {
            return literal.substring(1, literal.length() - 1).replace("''", "'");
        }
        return literal;
    }

    /**
     * Matches appointments whose `title` equals the person's name exactly, without the quote
     * unwrapping used by `getAppointmentsBetweenForTitle`.
     */
    public List<Appointment> getAppointmentsByPerson(PersonsDBHelper.Person person) {
        SQLiteDatabase db = acquireReadableDatabase();

        Cursor cursor = db.rawQuery("SELECT * FROM " + "appointments" + " WHERE title=? and "+"deleted"+"!=?", new String[]{person.getName(),String.valueOf(1)});

        if(Utils.closeEmptyCursor(cursor)) {
            //No appointments found with the startTime
            releaseDatabase(db);
            return new ArrayList<>();
        } else {
            //The appointment was found, get it in an object
            List<Appointment> appointments = new ArrayList<>(cursor.getCount());
            try {
                while(cursor.moveToNext()){
                    appointments.add(cursorToAppointment(cursor));
                }
            } finally {
                cursor.close();
            }
            releaseDatabase(db);
            return appointments;
        }
    }

    /**
     * A `count(*)` query returns a single row, so the count is read from column 0 of the first
     * row.
     */
    public int countActiveAppointments() {
        synchronized (lock) {
            SQLiteDatabase db = acquireReadableDatabase();

            Cursor cursor = db.rawQuery("SELECT count(*) FROM " + "appointments" + " WHERE " + "deleted" + "!=?", new String[]{String.valueOf(1)});

            if (Utils.closeEmptyCursor(cursor)) {
                //No appointments found with the startTime
                releaseDatabase(db);
                return 0;
            } else {
                //The appointment was found, get it in an object
                cursor.moveToFirst();

                int count = cursor.getInt(0);
                cursor.close();

                releaseDatabase(db);

                return count;
            }
        }
    }

    /**
     * Holds `lock` for the whole query, so it never runs at the same time as
     * `countActiveAppointments`. The count covers active appointments starting in `[startTime,
     * startTime + 24 h)`.
     */
    public int countAppointmentsOnDay(long startTime) {
        synchronized (lock) {
            SQLiteDatabase db = acquireReadableDatabase();

            // Half-open like getAppointmentsOnDay: an appointment exactly 86400000 ms (24 h) after
            // startTime belongs to the next day.
            Cursor cursor = db.rawQuery("SELECT count(*) FROM " + "appointments" + " WHERE start_time>=? AND start_time<? AND deleted!=?", new String[]{String.valueOf(startTime), String.valueOf(startTime + 86400000L), String.valueOf(1)});

            if (Utils.closeEmptyCursor(cursor)) {
                //No appointments found with the startTime
                releaseDatabase(db);
                return 0;
            } else {
                //The appointment was found, get it in an object
                cursor.moveToFirst();

                int count = cursor.getInt(0);
                cursor.close();

                releaseDatabase(db);

                return count;
            }
        }
    }

    /**
     * Counts only active appointments of this color that start now or later, the same set
     * `updateFutureAppointmentsByColor` would change. Unlike the other count methods, it does not
     * take `lock`.
     */
    public int countAppointmentsByColor(String color) {
        SQLiteDatabase db = acquireReadableDatabase();

        Cursor cursor = db.rawQuery("SELECT count(*) FROM " + "appointments" + " WHERE " + "color" + "=? AND "+"deleted"+"!=? AND "+"start_time"+">=?", new String[]{color, String.valueOf(1), String.valueOf(System.currentTimeMillis())});

        if(Utils.closeEmptyCursor(cursor)) {
            //No appointments found with the startTime
            releaseDatabase(db);
            return 0;
        } else {
            //The appointment was found, get it in an object
            cursor.moveToFirst();

            int count = cursor.getInt(0);
            cursor.close();

            releaseDatabase(db);

            return count;
        }
    }


    /**
     * Unbounded: loads every active row into memory.
     */
    public List<Appointment> getAllActiveAppointments() {
        SQLiteDatabase db = acquireReadableDatabase();

        Cursor cursor = db.rawQuery("SELECT * FROM appointments WHERE deleted!=?", new String[]{String.valueOf(1)});

        if(Utils.closeEmptyCursor(cursor)) {
            //No appointments found with the startTime
            releaseDatabase(db);
            return new ArrayList<>();
        } else {
            //The appointment was found, get it in an object
            List<Appointment> appointments = new ArrayList<>(cursor.getCount());
            try {
                while(cursor.moveToNext()){
                    appointments.add(cursorToAppointment(cursor));
                }
            } finally {
                cursor.close();
            }
            releaseDatabase(db);
            return appointments;
        }
    }

    /**
     * Example: for `timestampMillis` T, the range is `[T, T + 86400000)`, so an appointment
     * starting at exactly T + 86400000 falls on the next call's day.
     */
    public List<Appointment> getAppointmentsOnDay(long timestampMillis) {
        return getAppointmentsBetween(timestampMillis, timestampMillis + 86400000L);
    }

    /**
     * Builds a list of up to 30 active appointments starting at or after now. It then looks at the
     * single latest active appointment that started before now, and puts it first if it still
     * counts as running. Both queries use the same acquired connection, which is released once at
     * the end.
     */
    public List<Appointment> getAppointmentsAroundNow() {
        long now = System.currentTimeMillis();

        SQLiteDatabase db = acquireReadableDatabase();

        Cursor cursor = db.rawQuery("SELECT * FROM " + "appointments" + " WHERE " + "start_time" + ">=? AND deleted!=? LIMIT " + 30, new String[]{String.valueOf(now), String.valueOf(1)});

        List<Appointment> result = new ArrayList<>();
        if(Utils.closeEmptyCursor(cursor)) {
            //No appointments found with the timestamp
        } else {
            //The appointment was found, get it in an object
            try {
                while(cursor.moveToNext()){
                    result.add(cursorToAppointment(cursor));
                }
            } finally {
                cursor.close();
            }
        }

        // The DESC order with LIMIT 1 picks the most recent active appointment that started before
        // now, if there is one.
        cursor = db.rawQuery("SELECT * FROM " + "appointments" + " WHERE "+"start_time"+"<? AND "+"deleted"+"!=? ORDER BY "+"start_time"+" DESC LIMIT 1", new String[]{String.valueOf(now), String.valueOf(1)});

        while(cursor.moveToNext()) {
            Appointment appointment = cursorToAppointment(cursor);

            Long duration = appointment.getDuration();

            // A missing duration is treated as 1 second, so such an appointment counts as running
            // for about one hour after its start.
            if(duration == null) {
                duration = 1L;
            }

            // Duration is in seconds, and one hour of grace is added. Example: a 10:00 start with
            // duration 1800 gives 10:00 + 30 min + 60 min = 11:30, so it is included at 11:00 and
            // left out at 11:45.
            Long endMillis = appointment.getStartTime() + (duration * 1000L) + 3600000L;

            if(endMillis > now) {
                // Inserting at index 0 puts the running appointment ahead of the upcoming ones.
                result.add(0, appointment);
            }
        }

        cursor.close();

        releaseDatabase(db);

        return result;
    }

    /**
     * Maps the current cursor row to an `Appointment`. The column `duration` holds the reminder
     * offset (`withNotificationBefore`), and `new_duration` holds the appointment length
     * (`withDuration`). Per the standard SQLite cursor, NULL in a numeric column reads as 0 and
     * NULL text reads as null.
     */
    private Appointment cursorToAppointment(Cursor cursor) {

        //Read all indexes of the columns
        int titleIndex = cursor.getColumnIndex("title");
        int numberIndex = cursor.getColumnIndex("number");
        int descriptionIndex = cursor.getColumnIndex("description");
        int addressIndex = cursor.getColumnIndex("address");
        int startTimeIndex = cursor.getColumnIndex("start_time");
        int durationIndex = cursor.getColumnIndex("duration");
        int smsTextPatternIndex = cursor.getColumnIndex("sms_text_pattern");
        int smsReminderIndex = cursor.getColumnIndex("sms_reminder_millis");
        int smsTextPattern2Index = cursor.getColumnIndex("sms_text_pattern_2");
        int smsReminder2Index = cursor.getColumnIndex("sms_reminder_millis_2");
        int smsConfirmIndex = cursor.getColumnIndex("sms_confirm_text_pattern");
        int statusIndex = cursor.getColumnIndex("status");
        int priceIndex = cursor.getColumnIndex("price");
        int currencyIndex = cursor.getColumnIndex("currency");
        int newDurationIndex = cursor.getColumnIndex("new_duration");
        int colorIndex = cursor.getColumnIndex("color");
        int notesIndex = cursor.getColumnIndex("notes");

        int isRecurringIndex = cursor.getColumnIndex("is_recurring");
        int recurringTypeIndex = cursor.getColumnIndex("recurring_type");
        int recurringIntervalIndex = cursor.getColumnIndex("recurring_interval");
        int recurringStartTimeIndex = cursor.getColumnIndex("recurring_start_time");
        int recurringEndTimeIndex = cursor.getColumnIndex("recurring_end_time");
        int recurringOccurrencesIndex = cursor.getColumnIndex("recurring_occurrences");
        int recurringValueIndex = cursor.getColumnIndex("recurring_value");

        Appointment.Builder builder = new Appointment.Builder()
                .withTitle(cursor.getString(titleIndex))
                .withNumber(cursor.getString(numberIndex))
                .withDescription(cursor.getString(descriptionIndex))
                .withAddress(cursor.getString(addressIndex))
                .withStartTime(cursor.getLong(startTimeIndex))
                .withNotificationBefore(cursor.getLong(durationIndex))
                .withSMSReminderBeforeTextPattern(cursor.getString(smsTextPatternIndex))
                .withSMSReminderBefore(cursor.getLong(smsReminderIndex))
                .withSMSReminderBeforeTextPattern2(cursor.getString(smsTextPattern2Index))
                .withSMSReminderBefore2(cursor.getLong(smsReminder2Index))
                .withSMSConfirmTextPattern(cursor.getString(smsConfirmIndex))
                .withStatus(cursor.getInt(statusIndex))
                .withPrice(cursor.getDouble(priceIndex))
                .withCurrency(cursor.getString(currencyIndex))
                .withDuration(cursor.getLong(newDurationIndex))
                .withColor(cursor.getString(colorIndex))
                .withNotes(cursor.getString(notesIndex));

        // Recurrence columns are read only when the cursor has them (`getColumnIndex` returns -1
        // otherwise). The builder's own defaults apply when a column is missing; the stored flag
        // is 1 for recurring.
        if (isRecurringIndex >= 0) {
            builder.withRecurring(cursor.getInt(isRecurringIndex) == 1);
        }

        if (recurringTypeIndex >= 0) {
            builder.withRecurringType(cursor.getInt(recurringTypeIndex));
        }

        if (recurringIntervalIndex >= 0) {
            builder.withRecurringInterval(cursor.getInt(recurringIntervalIndex));
        }

        if (recurringStartTimeIndex >= 0) {
            builder.withRecurringStartTime(cursor.getLong(recurringStartTimeIndex));
        }

        if (recurringEndTimeIndex >= 0) {
            builder.withRecurringEndTime(cursor.getLong(recurringEndTimeIndex));
        }

        if (recurringOccurrencesIndex >= 0) {
            builder.withRecurringOccurrences(cursor.getInt(recurringOccurrencesIndex));
        }

        if (recurringValueIndex >= 0) {
            builder.withRecurringValue(cursor.getInt(recurringValueIndex));
        }

        return builder.build();
    }

    /**
     * Returns the distinct descriptions of active rows that contain `query`. `query` is bound as
     * an argument, but `%` and `_` inside it still act as LIKE wildcards. It uses
     * `getReadableDatabase` and `close()` directly, bypassing the `openCount` bookkeeping.
     */
    public synchronized List<String> searchDescriptions(String query) {
        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = db.rawQuery("SELECT DISTINCT (description) FROM appointments WHERE (description) LIKE ? AND deleted!=?", new String[]{"%"+query+"%", String.valueOf(1)});

        ArrayList<String> list = new ArrayList<>();

        if(Utils.closeEmptyCursor(cursor)) {
            return list;
        }

        try {
            while(cursor.moveToNext()) {
                // `DISTINCT (description)` yields a column named `description`, so it can be
                // looked up by name.
                list.add(cursor.getString(cursor.getColumnIndex("description")));
            }
        } finally {
            cursor.close();
        }

        db.close();

        return list;
    }

    /**
     * This method deletes the appointment with the same start time from the db
     *
     * @param appointment Appointment object that acts as the key for the delete
     * @return The number of rows deleted
     */
    public Integer deleteAppointment(Appointment appointment) {
        // Physical delete that notifies listeners; no tombstone is left for sync.
        return removeAppointment(appointment, true);
    }

    /**
     * Removes the row outright, and its reminders and alarms with it. The return value is the
     * number of rows deleted, 0 or 1 because `start_time` is the key. `notifyChange` false lets
     * callers such as `insertAppointment` and `updateAppointment` replace a row without sending a
     * separate removal event.
     */
    public Integer removeAppointment(Appointment appointment, boolean notifyChange) {
        SQLiteDatabase db = getWritableDatabase();

        int res = db.delete("appointments", "start_time = ? ", new String[]{String.valueOf(appointment.getStartTime())});

        if (notifyChange) {
            notifyAppointmentDeleted(appointment);
        }

        db.close();

        RemindersDBHelper.getInstance().deleteRemindersFor(appointment);
        RemindersManager.INSTANCE.cancelAlarms(appointment);

        return res;
    }

    /**
     * Physically removes every row starting at or after `timestamp`, deleted rows included, and
     * returns how many went. Reminders are not touched. Listeners get `onAppointmentsLoaded(null)`
     * through `notifyAppointmentsDeleted`.
     */
    public Integer purgeAppointmentsFrom(long timestamp) {
        SQLiteDatabase db = acquireReadableDatabase();
        int res = db.delete("appointments", "start_time>=?", new String[]{String.valueOf(timestamp)});

        notifyAppointmentsDeleted(null);

        releaseDatabase(db);

        return res;
    }

    /**
     * Empties the table with no tombstones and no reminder cleanup, then sends `onLoadFinished` to
     * listeners.
     */
    public void deleteAllAppointments() {
        SQLiteDatabase db = getWritableDatabase();

        db.execSQL("delete from appointments");

        notifyAppointmentsCleared();

        db.close();
    }

    /**
     * Marks every row of the series as deleted and not uploaded. The rows, already-deleted ones
     * included, are read first so that their reminders and alarms can be cleared afterwards.
     */
    public void deleteRecurringSeries(Appointment app) {
        if (!app.isRecurring() || app.getRecurringStartTime() == null) {
            return;
        }

        SQLiteDatabase dba = acquireReadableDatabase();
        String sql = "SELECT * FROM appointments WHERE recurring_start_time=?";
        // The same argument array is reused in the update's `where` clause below, so the read and
        // the update cover the same rows.
        String[] args = new String[] { String.valueOf(app.getRecurringStartTime()) };

        Cursor c = dba.rawQuery(sql, args);

        List<Appointment> appointments = new ArrayList<>();
        if (Utils.closeEmptyCursor(c)) {
        } else {
            try {
                while (c.moveToNext()) {
                    appointments.add(cursorToAppointment(c));
                }
            } finally {
                c.close();
            }
        }
        releaseDatabase(dba);

        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("deleted", 1);
        values.put("uploaded", 0);
        values.putNull("uploaded_email");

        db.update("appointments", values, "recurring_start_time=?", args);
        db.close();

        for (Appointment app2 : appointments) {
            RemindersDBHelper.getInstance().deleteRemindersFor(app2);
            RemindersManager.INSTANCE.cancelAlarms(app2);
        }

        notifyAppointmentsModified();
    }

    /**
     * Ends the series after `app`: active occurrences starting strictly later are soft-deleted,
     * while `app` itself stays active. The read must come before the update, because once those
     * rows are flagged deleted the `deleted != ?` filter would no longer find them for reminder
     * cleanup.
     */
    public void deleteRecurringSeriesFrom(Appointment app) {
        if (!app.isRecurring() || app.getRecurringStartTime() == null) {
            return;
        }

        SQLiteDatabase dba = acquireReadableDatabase();
        String sql = "SELECT * FROM appointments WHERE "
                + "deleted" + " != ? AND "
                + "recurring_start_time" + "=? AND "
                + "start_time>?";
        String[] args = new String[] { "1", String.valueOf(app.getRecurringStartTime()), String.valueOf(app.getStartTime()) };

        Cursor c = dba.rawQuery(sql, args);

        List<Appointment> appointments = new ArrayList<>();
        if (Utils.closeEmptyCursor(c)) {
        } else {
            try {
                while (c.moveToNext()) {
                    appointments.add(cursorToAppointment(c));
                }
            } finally {
                c.close();
            }
        }
        releaseDatabase(dba);

        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("deleted", 1);
        values.put("uploaded", 0);
        values.putNull("uploaded_email");
        // The end time goes only onto the rows being deleted; the strict `start_time>?` keeps
        // `app`'s own row out of this update.
        values.put("recurring_end_time", app.getStartTime());

        db.update("appointments", values, "deleted != ? AND recurring_start_time=? AND start_time>?", args);
        db.close();

        for (Appointment app2 : appointments) {
            RemindersDBHelper.getInstance().deleteRemindersFor(app2);
            RemindersManager.INSTANCE.cancelAlarms(app2);
        }

        notifyAppointmentsModified();
    }


    /**
     * This method adds an appointment to the db
     *
     * @param appointment Appointment object to be added
     * @return true if the appointment was added successfully
     */

    public synchronized boolean addAppointment(Appointment appointment) {
        // Inserts as a local, not-yet-uploaded row and notifies listeners.
        return insertAppointment(appointment, false, true);
    }

    /**
     * `uploadDate` true marks the row as already uploaded under the current email, or with a null
     * `uploaded_email` if no email is known. `uploadDate` false queues the row for upload. The
     * method returns true on every path.
     */
    public synchronized boolean insertAppointment(Appointment appointment, boolean uploadDate, boolean notifyChange) {
        RLogger.logVerbose("addAppointmentDB: 2");

        // `start_time` is the primary key, so any row at that time, deleted or not, is first
        // removed without notification. That removal also clears its reminders; the new reminder
        // is added after the insert.
        if (hasAppointmentAtStartTime(appointment)) {
            removeAppointment(appointment, false);
        }

        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = toContentValues(appointment);
        String email = ApplicationPreferences.getInstance().getUserEmail();
        if(uploadDate) {
            values.put("uploaded", 1);
            if (!TextUtils.isEmpty(email)) {
                values.put("uploaded_email", email);
            } else {
                values.putNull("uploaded_email");
            }
        } else {
            values.put("uploaded", 0);
            values.putNull("uploaded_email");
        }

        db.insert("appointments", null, values);

        RLogger.logVerbose("addAppointment AppointmentsDBHelper: " + values.toString());

        // Listeners are notified before the connection is closed and before the reminder is
        // created.
        if (notifyChange) {
            notifyAppointmentAdded(appointment);
        }

        db.close();

        // The reminder is created with the appointment's own group id.
        RemindersDBHelper.getInstance().addReminder(appointment, appointment.getGroupId());

        return true;
    }

    /**
     * Records the current email with the flag, so later unuploaded queries skip this row unless
     * the signed-in email changes.
     */
    public void markAppointmentUploaded(Appointment appointment) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("uploaded", 1);
        String email = ApplicationPreferences.getInstance().getUserEmail();
        if (!TextUtils.isEmpty(email)) {
            values.put("uploaded_email", email);
        } else {
            values.putNull("uploaded_email");
        }

        db.update("appointments", values, "start_time=? ", new String[]{String.valueOf(appointment.getStartTime())});
        db.close();
    }

    /**
     * Counts only active rows at this start time.
     */
    public boolean existsActiveAppointment(Appointment appointment) {
        SQLiteDatabase db = acquireReadableDatabase();

        Cursor cursor = db.rawQuery("SELECT count(*) FROM appointments WHERE start_time=? AND "+"deleted"+"!=?", new String[]{String.valueOf(appointment.getStartTime()), String.valueOf(1)});

        if (Utils.closeEmptyCursor(cursor)) {
            //No appointments found with the startTime
            releaseDatabase(db);
            return false;
        } else {
            //The appointment was found, get it in an object
            cursor.moveToFirst();

            boolean result = cursor.getInt(0) == 0 ? false : true;
            cursor.close();

            releaseDatabase(db);

            return result;
        }
    }

    /**
     * Counts deleted rows as well. `insertAppointment` needs this because a soft-deleted row still
     * occupies the primary key.
     */
    public boolean hasAppointmentAtStartTime(Appointment appointment) {
        SQLiteDatabase db = acquireReadableDatabase();

        Cursor cursor = db.rawQuery("SELECT count(*) FROM appointments WHERE start_time=?", new String[]{String.valueOf(appointment.getStartTime())});

        if(Utils.closeEmptyCursor(cursor)) {
            //No appointments found with the startTime
            releaseDatabase(db);
            return false;
        } else {
            //The appointment was found, get it in an object
            cursor.moveToFirst();

            boolean result = cursor.getInt(0) == 0 ? false : true;
            cursor.close();

            releaseDatabase(db);

            return result;
        }
    }

    /**
     * Replaces an appointment with its modified version
     *
     * @param before The Appointment object to be modified
     * @param after  The Appointment object with which it will be replaced
     * @return Always true
     */
    public boolean updateAppointment(Appointment before, Appointment after) {
        // When the start time changes and a user is signed in, the old row stays as a deleted
        // tombstone so the removal can sync. Otherwise it is removed outright. Neither path
        // notifies listeners here.
        if (before.getStartTime() != after.getStartTime() && RFirebaseAuth.Companion.getInstance().isSignedIn()) {
            markAppointmentDeleted(before,false);
        } else {
            removeAppointment(before, false);
        }

        // `addAppointment` sends an added notification, and the call below sends an updated one,
        // so listeners get both events for `after`.
        addAppointment(after);

        notifyAppointmentUpdated(after);

        return true;
    }

    /**
     * Sums the active and deleted rows awaiting upload, with no 200-row cap; any failure prints a
     * stack trace and yields 0.
     */
    public int countUnuploadedAppointments() {
        try {
            return getUnuploadedAppointmentsLimited(false).size() + getDeletedUnuploadedAppointmentsLimited(false).size();
        } catch (Throwable th) {
            th.printStackTrace();
        }
        return 0;
    }

    /**
     * Synchronized so that concurrent readers update `openCount` consistently.
     */
    public synchronized SQLiteDatabase acquireReadableDatabase() {
        SQLiteDatabase database = this.getReadableDatabase();
        openCount++;
        return database;
    }

    /**
     * Decrements the counter and closes only when it reaches zero; the clamp keeps extra releases
     * from driving it negative. Example: two readers acquire (count 2); the first release leaves 1
     * and the connection open, and the second reaches 0 and closes it.
     */
    public synchronized void releaseDatabase(SQLiteDatabase database) {
        openCount--;
        if (openCount <= 0) {
            openCount = 0;
            if (database != null && database.isOpen()) {
                database.close();
            }
        }
    }

    /**
     * Creates the table, on the first execution (when the database is inexistent)
     *
     * @param db
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // `start_time INTEGER PRIMARY KEY` makes the start time the row id, which is why two
        // appointments can't share a start time. Columns added later in `onUpgrade` appear here
        // too, so a freshly created database already has every column.
        db.execSQL(
                "CREATE TABLE "
                        + "appointments" + "("
                        + "title"               + " TEXT, "
                        + "number"              + " TEXT, "
                        + "description"         + " TEXT, "
                        + "address"             + " TEXT, "
                        + "start_time"          + " INTEGER PRIMARY KEY, "
                        + "duration"            + " INTEGER, "
                        + "sms_text_pattern"    + " TEXT, "
                        + "sms_reminder_millis" + " INTEGER, "
                        + "sms_text_pattern_2"  + " TEXT, "
                        + "sms_reminder_millis_2" + " INTEGER, "
                        + "sms_confirm_text_pattern" + " TEXT, "
                        + "status"              + " INTEGER, "
                        + "price"               + " REAL, "
                        + "uploaded"            + " INTEGER DEFAULT 0, "
                        + "uploaded_email" + " TEXT, "
                        + "deleted"             + " INTEGER DEFAULT 0, "
                        + "color"               + " TEXT, "
                        + "new_duration"        + " INTEGER DEFAULT 0, "
                        + "notes"               + " TEXT, "
                        + "is_recurring"        + " INTEGER DEFAULT 0, "
                        + "recurring_type"      + " INTEGER DEFAULT 0, "
                        + "recurring_interval"  + " INTEGER DEFAULT 1, "
                        + "recurring_start_time" + " INTEGER DEFAULT 0, "
                        + "recurring_end_time"  + " INTEGER DEFAULT 0, "
                        + "recurring_occurrences" + " INTEGER DEFAULT 0, "
                        + "recurring_value"     + " INTEGER DEFAULT 0, "
                        + "currency"            + " TEXT"
                        + ")");
    }

    /**
     * MUST change the 'DATABASE_VERSION' in order to call this method
     * It will be called when you update the db schema (with a new version) and someone tries to interact with your db
     *
     * @param db
     * @param oldVersion The version of the existing database; every missing column is added
     * @param newVersion The version of the new schema
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The `if` checks are cumulative, not exclusive: a database at version 5 runs the steps
        // for versions 6, 7, 8 and 9 in that order. `newVersion` is never read.
        if (oldVersion < 2) {
            db.execSQL("ALTER TABLE " + "appointments" + " ADD COLUMN " + "sms_text_pattern" + " TEXT" + ";");
            db.execSQL("ALTER TABLE " + "appointments" + " ADD COLUMN " + "sms_reminder_millis" + " INTEGER" + ";");
        }

        if (oldVersion < 3) {
            db.execSQL("ALTER TABLE " + "appointments" + " ADD COLUMN " + "sms_confirm_text_pattern" + " TEXT" + ";");
        }

        if (oldVersion < 4) {
            db.execSQL("ALTER TABLE " + "appointments" + " ADD COLUMN " + "address" + " TEXT" + ";");
            db.execSQL("ALTER TABLE " + "appointments" + " ADD COLUMN " + "sms_text_pattern_2" + " TEXT" + ";");
            db.execSQL("ALTER TABLE " + "appointments" + " ADD COLUMN " + "sms_reminder_millis_2" + " INTEGER" + ";");
        }

        if (oldVersion < 5) {
            db.execSQL("ALTER TABLE " + "appointments" + " ADD COLUMN " + "status" + " INTEGER" + ";");
            db.execSQL("ALTER TABLE " + "appointments" + " ADD COLUMN " + "price" + " REAL" + ";");
            db.execSQL("ALTER TABLE " + "appointments" + " ADD COLUMN " + "currency" + " TEXT" + ";");
        }

        if (oldVersion < 6) {
            db.execSQL("ALTER TABLE " + "appointments" + " ADD COLUMN " + "uploaded" + " INTEGER DEFAULT 0" + ";");
            db.execSQL("ALTER TABLE " + "appointments" + " ADD COLUMN " + "deleted" + " INTEGER DEFAULT 0" + ";");
            db.execSQL("ALTER TABLE " + "appointments" + " ADD COLUMN " + "new_duration" + " INTEGER DEFAULT 0" + ";");
            db.execSQL("ALTER TABLE " + "appointments" + " ADD COLUMN " + "color" + " TEXT" + ";");
        }

        if (oldVersion < 7) {
            db.execSQL("ALTER TABLE " + "appointments" + " ADD COLUMN " + "notes" + " TEXT" + ";");
        }

        if (oldVersion < 8) {
            db.execSQL("ALTER TABLE " + "appointments" + " ADD COLUMN " + "is_recurring" + " INTEGER DEFAULT 0" + ";");
            db.execSQL("ALTER TABLE " + "appointments" + " ADD COLUMN " + "recurring_type" + " INTEGER DEFAULT 0" + ";");
            db.execSQL("ALTER TABLE " + "appointments" + " ADD COLUMN " + "recurring_interval" + " INTEGER DEFAULT 1" + ";");
            db.execSQL("ALTER TABLE " + "appointments" + " ADD COLUMN " + "recurring_start_time" + " INTEGER DEFAULT 0" + ";");
            db.execSQL("ALTER TABLE " + "appointments" + " ADD COLUMN " + "recurring_end_time" + " INTEGER DEFAULT 0" + ";");
            db.execSQL("ALTER TABLE " + "appointments" + " ADD COLUMN " + "recurring_occurrences" + " INTEGER DEFAULT 0" + ";");
            db.execSQL("ALTER TABLE " + "appointments" + " ADD COLUMN " + "recurring_value" + " INTEGER DEFAULT 0" + ";");
        }

        if (oldVersion < 9) {
            db.execSQL("ALTER TABLE " + "appointments" + " ADD COLUMN " + "uploaded_email" + " TEXT" + ";");
            // Backfills `uploaded_email` with the current email so that rows already uploaded are
            // not treated as uploaded under another account. With no email, the column stays NULL
            // and the `IS NULL` test in the unuploaded queries selects those rows.
            String email = ApplicationPreferences.getInstance().getUserEmail();
            if (!TextUtils.isEmpty(email)) {
                ContentValues values = new ContentValues();
                values.put("uploaded_email", email);
                db.update("appointments", values, null, null);
            }
        }
    }

    /**
     * Builds a full row image with `deleted` 0 and both upload markers cleared, so callers get an
     * active, not-yet-uploaded row unless they override those values. The appointment's reminder
     * offset goes into `duration`, its length into `new_duration`, and `is_recurring` is stored as
     * 1 or 0.
     */
    private ContentValues toContentValues(Appointment appointment) {
        ContentValues contentValues = new ContentValues();

        contentValues.put("title", appointment.getTitle());
        contentValues.put("description", appointment.getDescription());
        contentValues.put("address", appointment.getAddress());
        contentValues.put("number", appointment.getNumber());
        contentValues.put("start_time", appointment.getStartTime());
        contentValues.put("duration", appointment.getNotificationBefore());
        contentValues.put("sms_text_pattern", appointment.getSMSReminderBeforeTextPattern());
        contentValues.put("sms_reminder_millis", appointment.getSMSReminderBefore());
        contentValues.put("sms_text_pattern_2", appointment.getSMSReminderBeforeTextPattern2());
        contentValues.put("sms_reminder_millis_2", appointment.getSMSReminderBefore2());
        contentValues.put("sms_confirm_text_pattern", appointment.getSMSConfirmTextPattern());
        contentValues.put("status", appointment.getStatus());
        contentValues.put("price", appointment.getPrice());
        contentValues.put("new_duration", appointment.getDuration());
        contentValues.put("color", appointment.getColor());
        contentValues.put("currency", appointment.getCurrency());
        contentValues.put("notes", appointment.getNotes());
        contentValues.put("deleted", 0);
        contentValues.put("uploaded", 0);
        contentValues.putNull("uploaded_email");

        contentValues.put("is_recurring", appointment.isRecurring() ? 1 : 0);
        contentValues.put("recurring_type", appointment.getRecurringType());
        contentValues.put("recurring_interval", appointment.getRecurringInterval());
        contentValues.put("recurring_start_time", appointment.getRecurringStartTime());
        contentValues.put("recurring_end_time", appointment.getRecurringEndTime());
        contentValues.put("recurring_occurrences", appointment.getRecurringOccurrences());
        contentValues.put("recurring_value", appointment.getRecurringValue());

        return contentValues;
    }
}
