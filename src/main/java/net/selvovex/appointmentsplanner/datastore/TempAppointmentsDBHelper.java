/*
 * Stores group appointments in a local SQLite table and turns its rows back into Appointment
 * objects. Callers set up the shared helper once with init and then reach it through getInstance.
 * Writes go through toContentValues, and reads rebuild each row through readAppointment.
 * addAppointment and deleteAppointment also keep reminder records and alarms in step through
 * RemindersDBHelper and RemindersManager, and can ask AppointmentsDBHelper to refresh. Many
 * queries filter on the current group from ApplicationPreferences and skip rows whose deleted flag
 * is 1, so soft-deleted rows stay stored but are hidden.
 */
package net.selvovex.appointmentsplanner.datastore;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import net.selvovex.appointmentsplanner.appointments.model.Appointment;
import net.selvovex.appointmentsplanner.utils.ApplicationPreferences;
import net.selvovex.appointmentsplanner.utils.RLogger;
import net.selvovex.appointmentsplanner.utils.Utils;

public class TempAppointmentsDBHelper extends SQLiteOpenHelper {

	/**
	 * Set by init; getInstance returns null until init has run, and a later init call replaces the
	 * helper with a new one.
	 */
	private static TempAppointmentsDBHelper instance;

	private Context context;

	// lock shared by the count queries
	private static final Object dbLock = new Object();


	private TempAppointmentsDBHelper(Context context) {
		// Opens GroupsAppointments.db at schema version 3. Raising this number makes
		// SQLiteOpenHelper call onUpgrade with the old number on the next open, so it must change
		// together with a matching onUpgrade block.
		super(context, "GroupsAppointments.db", null, 3);
		this.context = context;
	}

	public static void init(Context context) {
		// Each call builds a fresh helper. The synchronized methods lock on the instance, so
		// helpers made by two init calls would only exclude each other through the static dbLock.
		instance = new TempAppointmentsDBHelper(context);
	}


	public static TempAppointmentsDBHelper getInstance() {
		return instance;
	}


	/**
	 * Maps every stored field to its column for insert. The uid argument is written to the uid
	 * column, but readAppointment never reads it back.
	 */
	private ContentValues toContentValues(Appointment appointment, String uid) {
		ContentValues newValues = new ContentValues();
		newValues.put("title", appointment.getTitle());
		newValues.put("description", appointment.getDescription());
		newValues.put("address", appointment.getAddress());
		newValues.put("number", appointment.getNumber());
		newValues.put("start_time", appointment.getStartTime());
		// The column named duration holds the notification lead time, while the appointment's
		// length goes to new_duration. readAppointment reads them the same crossed way, so both
		// methods must change together.
		newValues.put("duration", appointment.getNotificationBefore());
		newValues.put("sms_text_pattern", appointment.getSMSReminderBeforeTextPattern());
		newValues.put("sms_reminder_millis", appointment.getSMSReminderBefore());
		newValues.put("sms_text_pattern_2", appointment.getSMSReminderBeforeTextPattern2());
		newValues.put("sms_reminder_millis_2", appointment.getSMSReminderBefore2());
		newValues.put("sms_confirm_text_pattern", appointment.getSMSConfirmTextPattern());
		newValues.put("uid", uid);
		newValues.put("status", appointment.getStatus());
		newValues.put("price", appointment.getPrice());
		newValues.put("currency", appointment.getCurrency());
		// A missing group id falls back to the current group. deleteAppointment uses the same
		// fallback, which keeps the (start_time, groupId) primary key matching between insert and
		// delete.
		newValues.put("groupId",
				appointment.getGroupId() == null ? ApplicationPreferences.getInstance().getCurrentGroup().getGroupId()
						: appointment.getGroupId());
		newValues.put("new_duration", appointment.getDuration());
		newValues.put("color", appointment.getColor());
		// Booleans are stored as 1 or 0, and every reader tests for == 1.
		newValues.put("deleted", appointment.getDeleted() ? 1: 0);
		newValues.put("createdBy", appointment.getCreatedBy());
		newValues.put("notes", appointment.getNotes());

		newValues.put("is_recurring", appointment.isRecurring() ?1:0);
		newValues.put("recurring_type", appointment.getRecurringType());
		newValues.put("recurring_interval", appointment.getRecurringInterval());
		newValues.put("recurring_start_time", appointment.getRecurringStartTime());
		newValues.put("recurring_end_time", appointment.getRecurringEndTime());
		newValues.put("recurring_occurrences", appointment.getRecurringOccurrences());
		newValues.put("recurring_value", appointment.getRecurringValue());

		return newValues;
	}

	/**
	 * Reads the row the cursor already points at and does not move the cursor, so callers step it
	 * with moveToNext first. getColumnIndex returns -1 for a column the table lacks.
	 */
	private Appointment readAppointment(Cursor cursor) {
		int titleIndex = cursor.getColumnIndex("title");
		int numberIndex = cursor.getColumnIndex("number");
		int descriptionIndex = cursor.getColumnIndex("description");
		int addressIndex = cursor.getColumnIndex("address");
		int startTimeIndex = cursor.getColumnIndex("start_time");
		int notificationTimeIndex = cursor.getColumnIndex("duration");
		int smsTextIndex = cursor.getColumnIndex("sms_text_pattern");
		int smsMillisIndex = cursor.getColumnIndex("sms_reminder_millis");
		int smsText2Index = cursor.getColumnIndex("sms_text_pattern_2");
		int smsMillis2Index = cursor.getColumnIndex("sms_reminder_millis_2");
		int smsConfirmTextPatternIndex = cursor.getColumnIndex("sms_confirm_text_pattern");
		int statusIndex = cursor.getColumnIndex("status");
		int priceIndex = cursor.getColumnIndex("price");
		int currencyIndex = cursor.getColumnIndex("currency");
		int groupIdIndex = cursor.getColumnIndex("groupId");
		int deletedIndex = cursor.getColumnIndex("deleted");
		int colorIndex = cursor.getColumnIndex("color");
		int durationIndex = cursor.getColumnIndex("new_duration");
		int createdByIndex = cursor.getColumnIndex("createdBy");
		int notesIndex = cursor.getColumnIndex("notes");

		int recurringIndex = cursor.getColumnIndex("is_recurring");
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
				.withNotificationBefore(cursor.getLong(notificationTimeIndex))
				.withSMSReminderBeforeTextPattern(cursor.getString(smsTextIndex))
				.withSMSReminderBefore(cursor.getLong(smsMillisIndex))
				.withSMSReminderBeforeTextPattern2(cursor.getString(smsText2Index))
				.withSMSReminderBefore2(cursor.getLong(smsMillis2Index))
				.withSMSConfirmTextPattern(cursor.getString(smsConfirmTextPatternIndex))
				.withStatus(cursor.getInt(statusIndex))
				.withPrice(cursor.getDouble(priceIndex))
				.withCurrency(cursor.getString(currencyIndex))
				.withDeleted(cursor.getInt(deletedIndex) == 1)
				.withDuration(cursor.getLong(durationIndex))
				.withColor(cursor.getString(colorIndex))
				.withGroupId(cursor.getString(groupIdIndex))
				.withCreatedBy(cursor.getString(createdByIndex))
				.withNotes(cursor.getString(notesIndex));

		// the recurring columns may be missing in older databases
		boolean isFromOldDB = recurringIndex < 0;
		// Recurring fields that are absent keep whatever Appointment.Builder defaults to. This
		// lets rows from a table without these columns still load.
		if(!isFromOldDB) {
			builder.withRecurring(cursor.getInt(recurringIndex) == 1);
		}

		if(recurringTypeIndex >= 0) {
			builder.withRecurringType(cursor.getInt(recurringTypeIndex));
		}
		if(recurringIntervalIndex >= 0) {
			builder.withRecurringInterval(cursor.getInt(recurringIntervalIndex));
		}
		if(recurringStartTimeIndex >= 0) {
			builder.withRecurringStartTime(cursor.getLong(recurringStartTimeIndex));
		}
		if(recurringEndTimeIndex >= 0) {
			builder.withRecurringEndTime(cursor.getLong(recurringEndTimeIndex));
		}
		if(recurringOccurrencesIndex >= 0) {
			builder.withRecurringOccurrences(cursor.getInt(recurringOccurrencesIndex));
		}
		if(recurringValueIndex >= 0) {
			builder.withRecurringValue(cursor.getInt(recurringValueIndex));
		}

		return builder.build();
	}


	/**
	 * Returns filtered descriptions for appointments.
	 */
	public synchronized List<String> searchDescriptions(String filter) {
		SQLiteDatabase db = getReadableDatabase();
		// The filter is wrapped as %filter% for a substring match, so "den" matches "Dentist
		// check". SQLite LIKE ignores ASCII case, any % or _ inside the filter also acts as a
		// wildcard, and DISTINCT drops repeated descriptions.
		Cursor cursor = db.rawQuery("SELECT DISTINCT (description) FROM appointments WHERE (description) LIKE ? AND groupId=? AND deleted!=?",
				new String[]{"%" + filter + "%", ApplicationPreferences.getInstance().getCurrentGroup().getGroupId(), String.valueOf(1)});

		List<String> result = new ArrayList<>();
		// With no matching rows, the empty list is returned at once.
		if(Utils.closeEmptyCursor(cursor)) {
			return result;
		}

		try {
			while (cursor.moveToNext()) {
				result.add(cursor.getString(cursor.getColumnIndex("description")));
			}
		} finally {
			cursor.close();
		}
		db.close();

		return result;
	}


	/**
	 * Returns at most 31 appointments: up to 30 from now on, plus at most one recent past
	 * appointment placed in front.
	 */
	public synchronized List<Appointment> getUpcomingAppointments() {
		long now = System.currentTimeMillis();
		String strNow = String.valueOf(now);
		SQLiteDatabase db = getReadableDatabase();
		// Capped at 30 rows, taking the nearest upcoming appointments first.
		Cursor cursor = db.rawQuery("SELECT * FROM appointments WHERE start_time>=? AND groupId=? AND deleted!=? ORDER BY start_time ASC LIMIT 30",
				new String[] {strNow, ApplicationPreferences.getInstance().getCurrentGroup().getGroupId(), String.valueOf(1)});

		List<Appointment> result = new ArrayList<>();
		if(!Utils.closeEmptyCursor(cursor)) {
			try {
				while (cursor.moveToNext()) {
					result.add(readAppointment(cursor));
				}
			} finally {
				cursor.close();
			}
		}

		// the latest past appointment is shown too if it ended less than an hour ago
		Cursor cursor2 = db.rawQuery("SELECT * FROM appointments WHERE start_time<? AND groupId=? AND deleted!=? ORDER BY start_time DESC LIMIT 1",
				new String[] {strNow, ApplicationPreferences.getInstance().getCurrentGroup().getGroupId(), String.valueOf(1)});
		// The second query yields at most one row: the latest appointment that started before now.
		while (cursor2.moveToNext()) {
			Appointment app = readAppointment(cursor2);
			Long duration = app.getDuration();
			// A null duration counts as 1, and the duration is multiplied by 1000, so it is
			// treated as seconds.
			duration = duration == null ? 1 : duration;
			long hourMillis = 60 * 60 * 1000;
			// Example: start 10:00 and duration 1800 give 10:00 plus 30 minutes plus the one-hour
			// grace, so endTime is 11:30. At now = 11:00 the appointment is kept; at 11:45 it is
			// dropped.
			long endTime = app.getStartTime() + duration * 1000 + hourMillis;
			if(endTime > now) {
				// Inserted at index 0 because it starts earlier than every upcoming row, which
				// keeps the list in ascending start time.
				result.add(0, app);
			}
		}
		cursor2.close();

		db.close();
		return result;
	}


	public synchronized List<Appointment> getRecurringAppointments(Appointment fromAppointment, String groupId, int recurringType) {
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = null;
		// Occurrences of one series are matched by sharing fromAppointment's recurring_start_time.
		// Type 1 selects only the occurrence at fromAppointment's start time, type 2 selects that
		// occurrence and all later ones, and type 3 selects the whole series. Any other value runs
		// no query and leaves cursor null.
		if(recurringType == 1) {
			cursor = db.rawQuery("SELECT * FROM appointments WHERE recurring_start_time=? and groupId=? AND deleted!=? AND start_time=?",
					new String[]{String.valueOf(fromAppointment.getRecurringStartTime()), groupId, String.valueOf(1), String.valueOf(fromAppointment.getStartTime())});
		} else if(recurringType == 2) {
			cursor = db.rawQuery("SELECT * FROM appointments WHERE recurring_start_time=? and groupId=? AND deleted!=? AND start_time>=?",
					new String[]{String.valueOf(fromAppointment.getRecurringStartTime()), groupId, String.valueOf(1), String.valueOf(fromAppointment.getStartTime())});
		} else if(recurringType == 3) {
			cursor = db.rawQuery("SELECT * FROM appointments WHERE recurring_start_time=? and groupId=? AND deleted!=?",
					new String[]{String.valueOf(fromAppointment.getRecurringStartTime()), groupId, String.valueOf(1)});
		}

		if(Utils.closeEmptyCursor(cursor)) {
			return new ArrayList<>();
		}

		// The list is pre-sized to the row count, since every row becomes one appointment.
		List<Appointment> result = new ArrayList<>(cursor.getCount());
		try {
			while (cursor.moveToNext()) {
				result.add(readAppointment(cursor));
			}
		} finally {
			cursor.close();
		}
		db.close();
		return result;
	}


	/**
	 * reminderType 2 checks the second SMS reminder column, and any other value checks the first.
	 * Only future appointments whose chosen reminder offset is above zero are returned.
	 */
	public synchronized List<Appointment> getDueReminderAppointments(String groupId, int reminderType) {
		SQLiteDatabase db = getReadableDatabase();
		// Only one of two fixed column names is spliced into the SQL text; every value is bound as
		// an argument.
		Cursor cursor = db.rawQuery("SELECT * FROM appointments WHERE start_time>=? and groupId=? AND deleted!=? AND " + (reminderType == 2 ? "sms_reminder_millis_2" : "sms_reminder_millis") + ">?",
				new String[]{String.valueOf(System.currentTimeMillis()), groupId, String.valueOf(1), "0"});

		if(Utils.closeEmptyCursor(cursor)) {
			return new ArrayList<>();
		}

		List<Appointment> result = new ArrayList<>(cursor.getCount());
		try {
			while (cursor.moveToNext()) {
				result.add(readAppointment(cursor));
			}
		} finally {
			cursor.close();
		}
		db.close();
		return result;
	}


	/**
	 * Works as a replace: an existing row at the same start time is removed first, then the new
	 * row is inserted. Returns false only when the insert fails.
	 */
	public synchronized boolean addAppointment(Appointment appointment, String uid, boolean notify) {
		// hasAppointmentAt matches the start time in any group, but deleteAppointment removes only
		// within this appointment's group. Passing notify false here avoids a second refresh
		// before the insert.
		if(hasAppointmentAt(appointment)) {
			deleteAppointment(appointment, false);
		}
		SQLiteDatabase db = getWritableDatabase();
		ContentValues newValues = toContentValues(appointment, uid);
		// SQLiteDatabase.insert returns -1 when the row could not be written, for example on a
		// primary key clash.
		long rowId = db.insert("appointments", null, newValues);
		RLogger.logVerbose("addAppointment TempAppointmentsDBHelper: " + newValues.toString());
		// The refresh is sent before the insert result is checked, so listeners are notified even
		// when the insert failed.
		if(notify) {
			AppointmentsDBHelper.getInstance().notifyAppointmentsRefreshed();
		}
		db.close();
		// On failure no reminders are touched. Any reminders of a replaced row were already
		// cleared by deleteAppointment.
		if(rowId == -1) {
			return false;
		}

		// Add Reminders
		if(appointment.getDeleted()) {
			// A soft-deleted appointment is still stored as a row, but its reminders are removed
			// instead of added.
			RemindersDBHelper.getInstance().deleteRemindersFor(appointment);
		} else {
			// only add reminders that are not deleted.
			RemindersDBHelper.getInstance().addReminder(appointment, appointment.getGroupId());
		}
		// Returns true once the insert has succeeded.
		return true;
	}



	/**
	 * Counts rows with the same start time in every group, soft-deleted rows included, so any
	 * match returns true.
	 */
	public synchronized boolean hasAppointmentAt(Appointment appointment) {
		SQLiteDatabase db = getReadableDatabase();
		Cursor countCursor = db.rawQuery("SELECT count(*) FROM appointments WHERE start_time=?",
				new String[] {String.valueOf(appointment.getStartTime())});
		if(Utils.closeEmptyCursor(countCursor)) {
			return false;
		}
		countCursor.moveToFirst();
		int count = countCursor.getInt(0);
		boolean result = count != 0;
		countCursor.close();
		db.close();
		return result;
	}


	public synchronized void deleteAll() {
		SQLiteDatabase db = getWritableDatabase();
		// Empties the table for all groups. Reminders and alarms are left alone, and listeners are
		// always notified afterwards.
		db.execSQL("delete from appointments");
		db.close();
		AppointmentsDBHelper.getInstance().notifyAppointmentsRefreshed();
	}


	/**
	 * Deletes by the primary key within the appointment's group, or the current group when it has
	 * none. Reminders and alarms are cancelled even
	 * when count is 0.
	 */
	public synchronized Integer deleteAppointment(Appointment appointment, boolean notify) {
		SQLiteDatabase db = getWritableDatabase();
		// count is the number of rows removed. It is 0 when nothing matched and at most 1, because
		// start_time and groupId form the primary key.
		int count = db.delete("appointments",
				"start_time = ? AND groupId = ?",
				new String[]{String.valueOf(appointment.getStartTime()), appointment.getGroupId() == null ? ApplicationPreferences.getInstance().getCurrentGroup().getGroupId() : appointment.getGroupId()});
		if(notify) {
			AppointmentsDBHelper.getInstance().notifyAppointmentsRefreshed();
		}

		// Runs whether or not a row was removed, so stale reminders for that start time are
		// cleared either way.
		RemindersDBHelper.getInstance().deleteRemindersFor(appointment);
		RemindersManager.INSTANCE.cancelAlarms(appointment);
		return count;
	}


	public synchronized List<Appointment> getGroupAppointments() {
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.rawQuery("SELECT * FROM appointments WHERE groupId=? AND deleted!=?",
				new String[]{ApplicationPreferences.getInstance().getCurrentGroup().getGroupId(), String.valueOf(1)});

		if(Utils.closeEmptyCursor(cursor)) {
			return new ArrayList<>();
		}

		// Returns every non-deleted appointment of the current group, in no specified order.
		List<Appointment> result = new ArrayList<>(cursor.getCount());
		try {
			while (cursor.moveToNext()) {
				result.add(readAppointment(cursor));
			}
		} finally {
			cursor.close();
		}
		db.close();
		return result;
	}

	public synchronized int countGroupAppointments() {
		// dbLock is static, so these count queries also exclude each other across helper instances
		// created by repeated init calls.
		synchronized (dbLock) {
			SQLiteDatabase db = getReadableDatabase();
			Cursor countCursor = db.rawQuery("SELECT count(*) FROM appointments WHERE groupId=? AND deleted!=?",
					new String[]{ApplicationPreferences.getInstance().getCurrentGroup().getGroupId(), String.valueOf(1)});
			if(Utils.closeEmptyCursor(countCursor)) {
				db.close();
				return 0;
			}
			countCursor.moveToFirst();
			int result = countCursor.getInt(0);
			countCursor.close();
			db.close();
			return result;
		}
	}

	public synchronized List<Appointment> getAppointmentsBetween(long startTime, long endTime) {
		SQLiteDatabase db = getReadableDatabase();
		// The range is half-open: startTime is included and endTime is excluded.
		Cursor cursor = db.rawQuery("SELECT * FROM appointments WHERE start_time>=? and start_time<? AND groupId=? AND deleted!=?",
				new String[]{String.valueOf(startTime), String.valueOf(endTime), ApplicationPreferences.getInstance().getCurrentGroup().getGroupId(), String.valueOf(1)});

		if(Utils.closeEmptyCursor(cursor)) {
			return new ArrayList<>();
		}

		List<Appointment> result = new ArrayList<>(cursor.getCount());
		try {
			while (cursor.moveToNext()) {
				result.add(readAppointment(cursor));
			}
		} finally {
			cursor.close();
		}
		db.close();
		return result;
	}

	public synchronized List<Appointment> getAppointmentsForDay(long dayStart) {
		// Adds 86,400,000 ms. With dayStart 0 the range is [0, 86,400,000), so an appointment at
		// exactly 86,400,000 falls on the next day.
		long dayEnd = dayStart + (1000 * 60 * 60 * 24);
		return getAppointmentsBetween(dayStart, dayEnd);
	}


	public synchronized List<Appointment> getAppointmentsByTitleBetween(long startTime, long endTime, String title) {
		SQLiteDatabase db = getReadableDatabase();
		// The title must match exactly, and the time range is half-open like
		// getAppointmentsBetween.
		Cursor cursor = db.rawQuery("SELECT * FROM appointments WHERE title = ? and start_time>=? and start_time<? AND groupId=? AND deleted!=?",
				new String[]{title, String.valueOf(startTime), String.valueOf(endTime), ApplicationPreferences.getInstance().getCurrentGroup().getGroupId(), String.valueOf(1)});

		if(Utils.closeEmptyCursor(cursor)) {
			return new ArrayList<>();
		}

		List<Appointment> result = new ArrayList<>(cursor.getCount());
		try {
			while (cursor.moveToNext()) {
				result.add(readAppointment(cursor));
			}
		} finally {
			cursor.close();
		}
		db.close();
		return result;
	}

	/**
	 * Counts only upcoming appointments from now on. This method does not take dbLock.
	 */
	public synchronized int countAppointmentsByColor(String color) {
		SQLiteDatabase db = getReadableDatabase();
		// Uses the same filter as getAppointmentsByColorAndGroup for the current group, so at the
		// same instant this count equals the size of getAppointmentsByColor.
		Cursor cursor = db.rawQuery("SELECT count(*) FROM appointments" +
						" WHERE deleted!=? AND color=? AND groupId=? AND start_time>=?",
				new String[]{String.valueOf(1), color, ApplicationPreferences.getInstance().getCurrentGroup().getGroupId(),
						String.valueOf(System.currentTimeMillis())});

		if(Utils.closeEmptyCursor(cursor)) {
			db.close();
			return 0;
		}

		cursor.moveToFirst();
		int result = cursor.getInt(0);

		cursor.close();
		db.close();
		return result;
	}

	public synchronized List<Appointment> getAppointmentsByColor(String color) {
		// Delegates with the current group. Like the count, it returns only appointments starting
		// from now on.
		return getAppointmentsByColorAndGroup(color, ApplicationPreferences.getInstance().getCurrentGroup().getGroupId());
	}

	public synchronized List<Appointment> getAppointmentsByColorAndGroup(String color, String groupId) {
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.rawQuery("SELECT * FROM appointments WHERE color=? and groupId=? AND deleted!=? AND start_time>=?",
				new String[]{color, groupId, String.valueOf(1), String.valueOf(System.currentTimeMillis())});

		if(Utils.closeEmptyCursor(cursor)) {
			return new ArrayList<>();
		}

		List<Appointment> result = new ArrayList<>(cursor.getCount());
		try {
			while (cursor.moveToNext()) {
				result.add(readAppointment(cursor));
			}
		} finally {
			cursor.close();
		}
		db.close();
		return result;
	}

	public synchronized List<Appointment> getAppointmentsForPerson(PersonsDBHelper.Person person) {
		return getAppointmentsForPersonInGroup(person, ApplicationPreferences.getInstance().getCurrentGroup().getGroupId());
	}

	public synchronized List<Appointment> getAppointmentsForPersonInGroup(PersonsDBHelper.Person person, String groupId) {
		SQLiteDatabase db = getReadableDatabase();
		// A person is linked to appointments by the appointment title equalling the person's name,
		// so renaming either side breaks the link.
		Cursor cursor = db.rawQuery("SELECT * FROM appointments WHERE title=? and groupId=? AND deleted!=?",
				new String[]{person.getName(), groupId, String.valueOf(1)});

		if(Utils.closeEmptyCursor(cursor)) {
			return new ArrayList<>();
		}

		List<Appointment> result = new ArrayList<>(cursor.getCount());
		try {
			while (cursor.moveToNext()) {
				result.add(readAppointment(cursor));
			}
		} finally {
			cursor.close();
		}
		db.close();
		return result;
	}


	public synchronized List<Appointment> getAppointmentsFromToday() {
		// The cutoff comes from Utils.clearTimeOfDay applied to now, so appointments earlier today
		// are included as well as future ones.
		String selectedDate = String.valueOf(Utils.clearTimeOfDay(Calendar.getInstance().getTimeInMillis()));
		SQLiteDatabase db = getReadableDatabase();
		// There is no ORDER BY, so which 50 rows come back, and in what order, is left to SQLite.
		// Callers needing order must sort.
		Cursor cursor = db.rawQuery("SELECT * FROM appointments WHERE start_time>=? AND groupId=? AND deleted!=? LIMIT 50",
				new String[] {selectedDate, ApplicationPreferences.getInstance().getCurrentGroup().getGroupId(), String.valueOf(1)});

		List<Appointment> result = new ArrayList<>();
		if(!Utils.closeEmptyCursor(cursor)) {
			try {
				while (cursor.moveToNext()) {
					result.add(readAppointment(cursor));
				}
			} finally {
				cursor.close();
			}
		}
		db.close();
		return result;
	}

	public synchronized int countAppointmentsOnDay(long dayMillis) {
		synchronized (dbLock) {
			SQLiteDatabase db = getReadableDatabase();
			// Half-open like getAppointmentsForDay, so an appointment starting exactly 86,400,000 ms
			// after dayMillis is counted on the next day.
			Cursor countCursor = db.rawQuery("SELECT count(*) FROM appointments WHERE start_time>=? AND start_time<? AND groupId=? AND deleted!=?",
					new String[]{String.valueOf(dayMillis), String.valueOf(dayMillis + 86400000L),
							ApplicationPreferences.getInstance().getCurrentGroup().getGroupId(), String.valueOf(1)});
			// An empty result still closes the database before returning 0.
			if(Utils.closeEmptyCursor(countCursor)) {
				db.close();
				return 0;
			}
			countCursor.moveToFirst();
			int result = countCursor.getInt(0);
			countCursor.close();
			db.close();
			return result;
		}
	}


	@Override
	public void onCreate(SQLiteDatabase db) {
		// Runs only for a new database file and builds the full version-3 schema directly, so
		// onUpgrade is not called on a fresh install.
		String createTableSQL = "CREATE TABLE appointments("
				+ "title TEXT, "
				+ "number TEXT, "
				+ "description TEXT, "
				+ "address TEXT, "
				+ "start_time INTEGER, "
				+ "duration INTEGER, "
				+ "sms_text_pattern TEXT, "
				+ "sms_reminder_millis INTEGER, "
				+ "sms_text_pattern_2 TEXT, "
				+ "sms_reminder_millis_2 INTEGER, "
				+ "uid TEXT, "
				+ "sms_confirm_text_pattern TEXT, "
				+ "status INTEGER, "
				+ "price REAL, "
				+ "currency TEXT, "
				+ "deleted INTEGER DEFAULT 0, "
				+ "groupId TEXT, "
				+ "color TEXT, "
				+ "new_duration INTEGER DEFAULT 0, "
				+ "createdBy TEXT, "
				+ "notes TEXT, "
				+ "is_recurring INTEGER DEFAULT 0,"
				+ "recurring_type INTEGER DEFAULT 0,"
				+ "recurring_interval INTEGER DEFAULT 0,"
				+ "recurring_start_time INTEGER DEFAULT 0,"
				+ "recurring_end_time INTEGER DEFAULT 0,"
				+ "recurring_occurrences INTEGER DEFAULT 0,"
				+ "recurring_value INTEGER DEFAULT 0,"
				+ "PRIMARY KEY ("
				+ "start_time, "
				+ "groupId)"
				+ ")";
		db.execSQL(createTableSQL);
	}


	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// The blocks are cumulative and run in order, so a database at version 1 gets both the
		// notes column and the recurring columns. A future version needs its own oldVersion check
		// added after these.
		if(oldVersion < 2) {
			String sqlAlter2 = "ALTER TABLE appointments ADD COLUMN notes TEXT;";
			db.execSQL(sqlAlter2);
		}
		if(oldVersion < 3) {
			// Rows already in the table get 0 for every recurring column, so they read back as
			// non-recurring.
			String sqlAlter2 = "ALTER TABLE appointments ADD COLUMN is_recurring INTEGER DEFAULT 0";
			db.execSQL(sqlAlter2);
			sqlAlter2 = "ALTER TABLE appointments ADD COLUMN recurring_type INTEGER DEFAULT 0";
			db.execSQL(sqlAlter2);
			sqlAlter2 = "ALTER TABLE appointments ADD COLUMN recurring_interval INTEGER DEFAULT 0";
			db.execSQL(sqlAlter2);
			sqlAlter2 = "ALTER TABLE appointments ADD COLUMN recurring_start_time INTEGER DEFAULT 0";
			db.execSQL(sqlAlter2);
			sqlAlter2 = "ALTER TABLE appointments ADD COLUMN recurring_end_time INTEGER DEFAULT 0";
			db.execSQL(sqlAlter2);
			sqlAlter2 = "ALTER TABLE appointments ADD COLUMN recurring_occurrences INTEGER DEFAULT 0";
			db.execSQL(sqlAlter2);
			sqlAlter2 = "ALTER TABLE appointments ADD COLUMN recurring_value INTEGER DEFAULT 0";
			db.execSQL(sqlAlter2);
		}

	}

}
