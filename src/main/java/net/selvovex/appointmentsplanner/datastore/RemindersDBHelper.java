/*
 * Stores appointment reminders in a single SQLite table and rebuilds them as Reminder objects.
 * Each row copies the appointment's fields and adds a reminder type, a status, a trigger timestamp
 * and the text to deliver. The insert calls use type 0 for a notification and types 1 and 2 for
 * the first and second SMS; the write calls use status 0 for pending, 1 for shown and 2 for sent.
 * addReminder turns one appointment into up to three rows and then passes it to RemindersManager
 * for scheduling. The query methods map rows back through readReminder, and the mark methods
 * update rows matched by start time and type.
 */
package net.selvovex.appointmentsplanner.datastore;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

import net.selvovex.appointmentsplanner.appointments.model.Appointment;
import net.selvovex.appointmentsplanner.sharingEmails.shareGroups.MyGroupItem;
import net.selvovex.appointmentsplanner.utils.ExtensionsKt;
import net.selvovex.appointmentsplanner.utils.RLogger;
import net.selvovex.appointmentsplanner.utils.Utils;

public class RemindersDBHelper extends SQLiteOpenHelper {

   /**
    * Shared instance, set only by initInstance and read by getInstance; it is null until
    * initInstance runs, and each later initInstance call replaces it with a new helper.
    */
   private static RemindersDBHelper instance;
   private static final Object instanceLock = new Object();
   private Context context;

   /**
    * In-memory copy of one reminders row; its appointment holds only the appointment fields that
    * insertReminder stores in the row.
    */
   public static class Reminder {
      public int id;                 // identifier in db
      public String group;
      /**
       * 0 pending, 1 shown, 2 sent, matching the values that insertReminder, markReminderShown and
       * markReminderSent write.
       */
      public int status;
      /**
       * 0 for a notification reminder, 1 and 2 for the first and second SMS reminder.
       */
      public int type;
      public long timestampTrigger;  // on what date/time it will be scheduled
      public long timestampSent;     // if already sent, when was it sent
      public String text;

      public Appointment appointment;

      {
         // A Reminder made outside readReminder keeps id 0, which matches no row SQLite assigns,
         // so deleteReminder on such an object deletes nothing.
         id = 0;
      }

      @Override
      public String toString() {
         return "text: " + text + ", group: " + group + ", type: " + type + ", status: " + status + ", appointment: " + appointment;
      }

      /**
       * Every setter changes the one Reminder made in the constructor, and build returns that same
       * object, so setters called after build still change it.
       */
      public static class Builder {

         private Reminder reminder;

         public Builder() {
            reminder = new Reminder();
         }

         public Builder setId(int id) {
            reminder.id = id;
            return this;
         }

         public Builder setGroup(String group) {
            reminder.group = group;
            return this;
         }

         public Builder setStatus(int status) {
            reminder.status = status;
            return this;
         }

         public Builder setType(int type) {
            reminder.type = type;
            return this;
         }

         public Builder setTimestampTrigger(long timestampTrigger) {
            reminder.timestampTrigger = timestampTrigger;
            return this;
         }

         public Builder setTimestampSent(long timestampSent) {
            reminder.timestampSent = timestampSent;
            return this;
         }

         public Builder setText(String text) {
            reminder.text = text;
            return this;
         }

         public Builder setAppointment(Appointment appointment) {
            reminder.appointment = appointment;
            return this;
         }

         public Reminder build() {
            return reminder;
         }
      }
   }

   public static void initInstance(Context context) {
      instance = new RemindersDBHelper(context);
   }

   /**
    * Matches rows by start time and type only, not by group, so reminders of other appointments at
    * the same start time and type are marked sent too; returns the number of rows updated.
    */
   public Integer markReminderSent(long startTime, int type) {
      RLogger.logVerbose("doWork updateReminderToSent: " + startTime + " type: " + type);
      SQLiteDatabase db = getWritableDatabase();

      ContentValues values = new ContentValues();
      values.put(REMINDER_STATUS, 2);     // sent
      values.put(TIMESTAMP_SEND, System.currentTimeMillis());
      return db.update(REMINDERS_TABLE, values, START_TIME + "=? AND " + REMINDER_TYPE + "=?", new String[]{String.valueOf(startTime), String.valueOf(type)});
   }

   /**
    * Sets status 1 and notification_shown 1, and overwrites timestamp_sent with the current time
    * in the same update.
    */
   public Integer markReminderShown(long startTime, int type) {
      RLogger.logVerbose("doWork updateReminderToSent: " + startTime + " type: " + type);
      SQLiteDatabase db = getWritableDatabase();

      ContentValues values = new ContentValues();
      values.put(REMINDER_STATUS, 1);
      values.put(TIMESTAMP_SEND, System.currentTimeMillis());
      values.put(NOTIFICATION_SHOWN, 1);
      return db.update(REMINDERS_TABLE, values, START_TIME + "=? AND " + REMINDER_TYPE + "=?", new String[]{String.valueOf(startTime), String.valueOf(type)});
   }

   /**
    * Needs reminder.appointment to be non-null; readReminder always sets it, so reminders from the
    * query methods can be passed directly.
    */
   public Integer markReminderShownFor(Reminder reminder) {
      return markReminderShown(reminder.appointment.getStartTime(), reminder.type);
   }

   /**
    * Table that onCreate creates and that every query and update in this class uses.
    */
   private static final String REMINDERS_TABLE = "reminders";

   private static final String TITLE = "title";
   private static final String NUMBER = "number";
   private static final String DESCRIPTION = "description";
   private static final String ADDRESS = "address";
   private static final String START_TIME = "start_time";
   private static final String DURATION = "duration";
   private static final String SMS_TEXT_PATTERN = "sms_text_pattern";
   private static final String SMS_REMINDER_MILLIS = "sms_reminder_millis";
   private static final String SMS_TEXT_PATTERN_2 = "sms_text_pattern_2";
   private static final String SMS_REMINDER_MILLIS_2 = "sms_reminder_millis_2";
   private static final String SMS_CONFIRM_TEXT_PATTERN = "sms_confirm_text_pattern";
   private static final String REMINDER_TYPE = "reminder_type";
   private static final String APPOINTMENT_GROUP = "appoint_group";     // for group id
   private static final String REMINDER_STATUS = "reminder_status";
   /**
    * Written with the current time when a row is marked shown or sent; the column defaults to 0
    * until then.
    */
   private static final String TIMESTAMP_SEND = "timestamp_sent";
   private static final String TIMESTAMP_TRIGGER = "timestamp_trigger";
   private static final String TEXT = "text";
   private static final String NOTIFICATION_SHOWN = "notification_shown";

   /**
    * Declared INTEGER PRIMARY KEY, so SQLite assigns it on insert; readReminder copies it into
    * Reminder.id for deleteReminder.
    */
   private static final String RowId = "_id";

   private RemindersDBHelper(Context context) {
      // Version 2 makes SQLite call onUpgrade for databases created at version 1, which adds
      // notification_shown.
      super(context, "RemindersSQLAppointments.db", null, 2);
      this.context = context;
   }

   /**
    * Adds a type 0 row only when the notification offset is positive and its trigger time is still
    * in the future; the row's text is the appointment description.
    */
   private void addNotificationReminder(Appointment appointment, String group, long now) {
      if (appointment.getNotificationBefore() > 0) {
         if (appointment.getNotificationTimeStamp() > now) {
            insertReminder(appointment, group, appointment.getDescription(), appointment.getNotificationTimeStamp(), 0);
         }
      }
   }

   private void addSmsReminder(Appointment appointment, String group, long now) {
      // Needs non-blank SMS text and a non-null, positive offset; a trigger time at or before now
      // is skipped, so a reminder whose time has already passed is never stored.
      if (!Utils.isBlank(appointment.getSMSText()) && appointment.getSMSReminderBefore() != null && appointment.getSMSReminderBefore() > 0) {
         if (appointment.getSMSReminderBeforeTimestamp() > now) {
            insertReminder(appointment, group, appointment.getSMSText(), appointment.getSMSReminderBeforeTimestamp(), 1);
         }
      }
   }

   /**
    * Same rules as addSmsReminder, applied to the second SMS text and offset, and stored as type
    * 2.
    */
   private void addSmsReminder2(Appointment appointment, String group, long now) {
      if (!Utils.isBlank(appointment.getSMSText2()) && appointment.getSMSReminderBefore2() != null && appointment.getSMSReminderBefore2() > 0) {
         if (appointment.getSMSReminderBefore2Timestamp() > (now)) {
            insertReminder(appointment, group, appointment.getSMSText2(), appointment.getSMSReminderBefore2Timestamp(), 2);
         }
      }
   }

   /**
    * Every row carries a full snapshot of the appointment fields, so readReminder can rebuild an
    * Appointment from the row alone.
    */
   private void insertReminder(Appointment appointment, String group, String text, long timestampTrigger, int type) {
      ContentValues vals = new ContentValues();
      vals.put(TITLE, appointment.getTitle());
      vals.put(DESCRIPTION, appointment.getDescription());
      vals.put(ADDRESS, appointment.getAddress());
      vals.put(NUMBER, appointment.getNumber());
      vals.put(START_TIME, appointment.getStartTime());

      // The duration column holds the notification offset, and readReminder reads it back into
      // withNotificationBefore.
      vals.put(DURATION, appointment.getNotificationBefore());
      vals.put(SMS_TEXT_PATTERN, appointment.getSMSReminderBeforeTextPattern());
      vals.put(SMS_REMINDER_MILLIS, appointment.getSMSReminderBefore());
      vals.put(SMS_TEXT_PATTERN_2, appointment.getSMSReminderBeforeTextPattern2());
      vals.put(SMS_REMINDER_MILLIS_2, appointment.getSMSReminderBefore2());
      vals.put(SMS_CONFIRM_TEXT_PATTERN, appointment.getSMSConfirmTextPattern());

      vals.put(APPOINTMENT_GROUP, group);
      vals.put(TIMESTAMP_TRIGGER, timestampTrigger);
      // New rows start pending (status 0) with notification_shown 0, which is what the upcoming
      // and between queries filter on.
      vals.put(REMINDER_STATUS, 0);
      vals.put(REMINDER_TYPE, type);
      vals.put(TEXT, text);
      vals.put(NOTIFICATION_SHOWN, 0);

      SQLiteDatabase db = getWritableDatabase();
      db.insert(REMINDERS_TABLE, null, vals);
      // Closes the database after each insert, so addReminder's up to three inserts each open and
      // close it in turn.
      db.close();
   }

   public static RemindersDBHelper getInstance() {
      return instance;
   }

   /**
    * Does not check for existing rows, so calling it again for the same appointment inserts more
    * rows; hasReminder and deleteRemindersFor let callers check or clear first.
    */
   public void addReminder(Appointment appointment, String group) {
      RLogger.logVerbose("addReminder");
      final long now = System.currentTimeMillis();
      // only add reminders for future date appointments
      if (appointment.getStartTime() < now) {
         // An appointment that has already started gets no rows and is not passed on for
         // scheduling.
         return;
      }
      // only add for appointments without creator or editable by the user
      if (appointment.getCreatedBy() == null || ExtensionsKt.isEditableByUser(appointment)) {

         // Order of the three inserts only decides the order of row ids; each insert checks its
         // own conditions independently.
         addSmsReminder(appointment, group, now);
         addNotificationReminder(appointment, group, now);
         addSmsReminder2(appointment, group, now);

         // Runs whenever the creator/editable check passes, even if all three helpers skipped
         // inserting.
         RemindersManager.INSTANCE.scheduleAppointment(appointment);
      }
   }

   /**
    * Counts rows with the appointment's start time across all groups and types; any count above
    * zero gives true.
    */
   public boolean hasReminder(Appointment appointment) {
      SQLiteDatabase db = getReadableDatabase();
      String query = "SELECT count(*) FROM " + REMINDERS_TABLE + " WHERE " + START_TIME + "=?";
      Cursor c = db.rawQuery(query, new String[]{String.valueOf(appointment.getStartTime())});
      // When closeEmptyCursor returns true the method answers false without reading the cursor.
      if (Utils.closeEmptyCursor(c)) {
         return false;
      }
      c.moveToFirst();
      boolean hasReminder = c.getInt(0) != 0;
      c.close();
      return hasReminder;
   }

   /**
    * Same count as hasReminder, also restricted to one reminder type; for example type 2 asks only
    * whether a second-SMS row exists.
    */
   public boolean hasReminderOfType(Appointment appointment, int type) {
      SQLiteDatabase db = getReadableDatabase();
      String query = "SELECT count(*) FROM " + REMINDERS_TABLE + " WHERE " + START_TIME + "=? AND " + REMINDER_TYPE + "=?";
      Cursor c = db.rawQuery(query, new String[]{String.valueOf(appointment.getStartTime()), String.valueOf(type)});
      if (Utils.closeEmptyCursor(c)) {
         return false;
      }
      c.moveToFirst();
      boolean hasReminder = c.getInt(0) != 0;
      c.close();
      return hasReminder;
   }

   /**
    * Removes every row but keeps the table and schema.
    */
   public void deleteAllReminders() {
      SQLiteDatabase db = getWritableDatabase();
      db.execSQL("delete from " + REMINDERS_TABLE);
      db.close();
   }

   /**
    * Changes the caller's appointment: a blank group id is replaced by the default group before
    * deleting.
    */
   public Integer deleteRemindersFor(Appointment appointment) {
      // a blank group id falls back to the default group
      if (Utils.isBlank(appointment.getGroupId())) {
         appointment.setGroupId(MyGroupItem.Companion.getDEFAULT_CREATED_BY());
      }

      SQLiteDatabase db = getWritableDatabase();
      final String groupId = appointment.getGroupId();
      int deleted;
      // delete directly by group id
      if (groupId != null && !groupId.equals(MyGroupItem.Companion.getDEFAULT_CREATED_BY())) {
         deleted = db.delete(REMINDERS_TABLE, START_TIME + "=? AND " + APPOINTMENT_GROUP + "=?", new String[]{String.valueOf(appointment.getStartTime()), groupId});
      } else {
         // default group: also match reminders without a group
         deleted = db.delete(REMINDERS_TABLE, START_TIME + "=? AND (" + APPOINTMENT_GROUP + "=? OR " + APPOINTMENT_GROUP + " IS NULL" + " )", new String[]{String.valueOf(appointment.getStartTime()), groupId});
      }
      db.close();
      return deleted;
   }

   /**
    * Deletes a single row by its _id, leaving any other rows for the same appointment in place.
    */
   public Integer deleteReminder(Reminder reminder) {
      SQLiteDatabase db = getWritableDatabase();
      return db.delete(REMINDERS_TABLE, RowId + "=?", new String[]{String.valueOf(reminder.id)});
   }

   @Override
   public void onCreate(SQLiteDatabase sqLiteDatabase) {
      // Column order does not matter to readReminder, which looks columns up by name.
      String createDB = "CREATE TABLE " + REMINDERS_TABLE
            + "(" + RowId + " INTEGER PRIMARY KEY, "
            + TITLE + " TEXT, "
            + NUMBER + " TEXT, "
            + DESCRIPTION + " TEXT, "
            + ADDRESS + " TEXT, "
            + START_TIME + " INTEGER, "
            + DURATION + " INTEGER, "
            + SMS_TEXT_PATTERN + " TEXT, "
            + SMS_REMINDER_MILLIS + " INTEGER, "
            + SMS_TEXT_PATTERN_2 + " TEXT, "
            + SMS_REMINDER_MILLIS_2 + " INTEGER, "
            + SMS_CONFIRM_TEXT_PATTERN + " TEXT, "
            + APPOINTMENT_GROUP + " TEXT, "
            + REMINDER_TYPE + " INTEGER, "
            + REMINDER_STATUS + " INTEGER, "
            + TIMESTAMP_SEND + " INTEGER DEFAULT 0, "
            + TEXT + " TEXT, "
            + NOTIFICATION_SHOWN + " INTEGER, "
            + TIMESTAMP_TRIGGER + " INTEGER)";
      sqLiteDatabase.execSQL(createDB);
   }

   @Override
   public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
      // Rows from a version 1 database get NULL in the new notification_shown column.
      if (oldVersion < 2) {
         sqLiteDatabase.execSQL("ALTER TABLE " + REMINDERS_TABLE + " ADD COLUMN " + NOTIFICATION_SHOWN + " INTEGER;");
      }
   }

   /**
    * Returns every row sorted by trigger time ascending, or an empty list when there are none.
    */
   public List<Reminder> getAllReminders() {
      SQLiteDatabase db = getReadableDatabase();
      String query = "SELECT * FROM " + REMINDERS_TABLE + " ORDER BY " + TIMESTAMP_TRIGGER;
      Cursor c = db.rawQuery(query, null);
      if (Utils.closeEmptyCursor(c)) {
         return new ArrayList<>();
      }
      // Sizes the list to the row count, since every row becomes one Reminder.
      List<Reminder> reminders = new ArrayList<>(c.getCount());
      try {
         while (c.moveToNext()) {
            reminders.add(readReminder(c));
         }
      } finally {
         c.close();
      }
      db.close();
      return reminders;
   }

   /**
    * Pending rows (status 0) whose trigger is at or after the current time, of every type,
    * earliest first.
    */
   public List<Reminder> getUpcomingReminders() {
      SQLiteDatabase db = getReadableDatabase();
      String query = "SELECT * FROM " + REMINDERS_TABLE + " WHERE " + TIMESTAMP_TRIGGER + ">=? AND " + REMINDER_STATUS + "=? ORDER BY " + TIMESTAMP_TRIGGER;
      Cursor c = db.rawQuery(query, new String[]{String.valueOf(System.currentTimeMillis()), String.valueOf(0)});
      if (Utils.closeEmptyCursor(c)) {
         return new ArrayList<>();
      }
      List<Reminder> reminders = new ArrayList<>(c.getCount());
      try {
         while (c.moveToNext()) {
            reminders.add(readReminder(c));
         }
      } finally {
         c.close();
      }
      db.close();
      return reminders;
   }

   /**
    * limit is an int appended directly to the SQL, so only a number can appear there; SQLite
    * treats a negative LIMIT as no limit.
    */
   public List<Reminder> getUpcomingRemindersLimit(int limit) {
      SQLiteDatabase db = getReadableDatabase();
      String query = "SELECT * FROM " + REMINDERS_TABLE + " WHERE " + TIMESTAMP_TRIGGER + ">=? AND " + REMINDER_STATUS + "=? ORDER BY " + TIMESTAMP_TRIGGER + " LIMIT " + limit;
      Cursor c = db.rawQuery(query, new String[]{String.valueOf(System.currentTimeMillis()), String.valueOf(0)});
      if (Utils.closeEmptyCursor(c)) {
         return new ArrayList<>();
      }
      List<Reminder> reminders = new ArrayList<>(c.getCount());
      try {
         while (c.moveToNext()) {
            reminders.add(readReminder(c));
         }
      } finally {
         c.close();
      }
      db.close();
      return reminders;
   }

   /**
    * Pending rows with a trigger inside the closed range [start, end], leaving out type 0
    * notifications, so only SMS reminders of type 1 or 2 are returned.
    */
   public List<Reminder> getRemindersBetween(long timestampFrameStart, long timestampFrameEnd) {
      SQLiteDatabase db = getReadableDatabase();
      String query = "SELECT * FROM " + REMINDERS_TABLE + " WHERE " + TIMESTAMP_TRIGGER + ">=? AND " + TIMESTAMP_TRIGGER + "<=? AND " + REMINDER_TYPE + " !=? AND " + REMINDER_STATUS + "=? ORDER BY " + TIMESTAMP_TRIGGER;
      Cursor c = db.rawQuery(query, new String[]{String.valueOf(timestampFrameStart), String.valueOf(timestampFrameEnd), String.valueOf(0), String.valueOf(0)});
      if (Utils.closeEmptyCursor(c)) {
         return new ArrayList<>();
      }
      List<Reminder> reminders = new ArrayList<>(c.getCount());
      try {
         while (c.moveToNext()) {
            reminders.add(readReminder(c));
         }
      } finally {
         c.close();
      }
      db.close();
      return reminders;
   }

   /**
    * Filters on the appointment start time, not the trigger time, over the half-open range [start,
    * end), and only when both bounds are positive; zero or negative bounds leave the time range
    * out.
    */
   public List<Reminder> queryReminders(long timestampFrameStart, long timestampFrameEnd, int selectedType, int selectedStatus) {
      StringBuilder sb = new StringBuilder();

      // WHERE 1=1 lets each optional filter begin with AND. Example: type 1, status 3 and no range
      // give "WHERE 1=1 AND (reminder_type=? OR reminder_type=?) AND reminder_status=?" with the
      // args "1", "2", "2".
      sb.append("SELECT * FROM ").append(REMINDERS_TABLE).append(" WHERE 1=1");
      List<String> args = new ArrayList<>();
      if (timestampFrameStart > 0 && timestampFrameEnd > 0) {
         sb.append(" AND ").append(START_TIME).append(">=? AND ").append(START_TIME).append("<?");
         args.add(String.valueOf(timestampFrameStart));
         args.add(String.valueOf(timestampFrameEnd));
      }
      // 1 - sms reminders, 2 - notification reminders, otherwise all
      if (selectedType == 1) {
         // sms
         sb.append(" AND (").append(REMINDER_TYPE).append("=? OR ").append(REMINDER_TYPE).append("=?)");
         args.add(String.valueOf(1));
         args.add(String.valueOf(2));
      } else if (selectedType == 2) {
         // notification
         sb.append(" AND ").append(REMINDER_TYPE).append("=?");
         args.add(String.valueOf(0));
      }
      if (selectedStatus == 1) {
         // not sent
         sb.append(" AND ").append(REMINDER_STATUS).append("=?");
         args.add(String.valueOf(0));
      } else if (selectedStatus == 2) {
         // shown
         sb.append(" AND ").append(REMINDER_STATUS).append("=?");
         args.add(String.valueOf(1));
      } else if (selectedStatus == 3) {
         // sent
         sb.append(" AND ").append(REMINDER_STATUS).append("=?");
         args.add(String.valueOf(2));
      }
      sb.append(" ORDER BY ").append(TIMESTAMP_TRIGGER).append(" ASC");
      SQLiteDatabase db = getReadableDatabase();
      // The args were added in the same order as their placeholders, which the bindings depend on.
      Cursor c = db.rawQuery(sb.toString(), args.toArray(new String[0]));
      if (Utils.closeEmptyCursor(c)) {
         return new ArrayList<>();
      }
      List<Reminder> reminders = new ArrayList<>(c.getCount());
      try {
         while (c.moveToNext()) {
            reminders.add(readReminder(c));
         }
      } finally {
         c.close();
      }
      db.close();
      return reminders;
   }

   /**
    * Needs every column in the cursor, as given by the SELECT * queries; appointment fields that
    * are not stored keep the Appointment.Builder defaults.
    */
   private Reminder readReminder(Cursor c) {

      int titleIndex = c.getColumnIndex(TITLE);
      int numberIndex = c.getColumnIndex(NUMBER);
      int descriptionIndex = c.getColumnIndex(DESCRIPTION);
      int addressIndex = c.getColumnIndex(ADDRESS);
      int startTimeIndex = c.getColumnIndex(START_TIME);

      int durationIndex = c.getColumnIndex(DURATION);
      int smsPatternIndex = c.getColumnIndex(SMS_TEXT_PATTERN);
      int smsMillisIndex = c.getColumnIndex(SMS_REMINDER_MILLIS);
      int smsPatternIndex2 = c.getColumnIndex(SMS_TEXT_PATTERN_2);
      int smsMillisIndex2 = c.getColumnIndex(SMS_REMINDER_MILLIS_2);
      int smsConfirmPatternIndex = c.getColumnIndex(SMS_CONFIRM_TEXT_PATTERN);

      int appointGroupIndex = c.getColumnIndex(APPOINTMENT_GROUP);
      int typeIndex = c.getColumnIndex(REMINDER_TYPE);
      int statusIndex = c.getColumnIndex(REMINDER_STATUS);
      int timestampTriggerIndex = c.getColumnIndex(TIMESTAMP_TRIGGER);
      int timestampSentIndex = c.getColumnIndex(TIMESTAMP_SEND);
      int textIndex = c.getColumnIndex(TEXT);
      int rowIdIndex = c.getColumnIndex(RowId);

      Appointment.Builder builder = new Appointment.Builder();
      Appointment appointment = builder
            .withTitle(c.getString(titleIndex))
            .withNumber(c.getString(numberIndex))
            .withDescription(c.getString(descriptionIndex))
            .withAddress(c.getString(addressIndex))
            .withStartTime(c.getLong(startTimeIndex))
            .withNotificationBefore(c.getLong(durationIndex))
            .withSMSReminderBeforeTextPattern(c.getString(smsPatternIndex))
            .withSMSReminderBefore(c.getLong(smsMillisIndex))
            .withSMSReminderBeforeTextPattern2(c.getString(smsPatternIndex2))
            .withSMSReminderBefore2(c.getLong(smsMillisIndex2))
            .withSMSConfirmTextPattern(c.getString(smsConfirmPatternIndex))
            .build();

      // The group comes from appoint_group and the id from _id, so the result can be passed to
      // deleteReminder or markReminderShownFor.
      Reminder reminder = new Reminder.Builder()
            .setAppointment(appointment)
            .setTimestampTrigger(c.getLong(timestampTriggerIndex))
            .setGroup(c.getString(appointGroupIndex))
            .setType(c.getInt(typeIndex))
            .setStatus(c.getInt(statusIndex))
            .setTimestampSent(c.getLong(timestampSentIndex))
            .setText(c.getString(textIndex))
            .setId(c.getInt(rowIdIndex))
            .build();
      return reminder;
   }

}
