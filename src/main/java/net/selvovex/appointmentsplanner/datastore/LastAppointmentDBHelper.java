/*
 * Stores one appointment template in SQLite so that a new appointment can start from the reminder,
 * pattern, price, duration and colour settings of the last one saved. saveAppointment replaces the
 * table's contents with a single row. getLastAppointment turns that row back into an Appointment,
 * or builds a default one when the table is empty. Title, description, number and address are
 * written but reset to null on read, and the start time is always the current minute. initialize
 * must run before getInstance returns anything but null.
 */
package net.selvovex.appointmentsplanner.datastore;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import net.selvovex.appointmentsplanner.R;
import net.selvovex.appointmentsplanner.appointments.model.Appointment;
import net.selvovex.appointmentsplanner.utils.ApplicationPreferences;
import net.selvovex.appointmentsplanner.utils.ExtensionsKt;
import net.selvovex.appointmentsplanner.utils.Utils;

public class LastAppointmentDBHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "SQLLastAppointment.db";
	private static final String TABLE_NAME = "appointment";

	private static final int DATABASE_VERSION = 3;

	private static LastAppointmentDBHelper instance;
	private Context context;

	private LastAppointmentDBHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		this.context = context;
	}

	/**
	 * Used when no row is stored. It sets no notification or SMS reminders (-1), puts the second
	 * template string in both SMS patterns, and uses a zero price and an empty currency. The
	 * duration comes from resolveDurationSeconds(0), the colour is the default, and the status is
	 * no-status. The creator is the user email held in preferences.
	 */
	private Appointment buildDefaultAppointment() {
		return new Appointment.Builder()
				.withTitle(null)
				.withDescription(null)
				.withAddress(null)
				.withNotificationBefore(-1L)
				.withSMSReminderBeforeTextPattern(context.getString(R.string.template_ex_2))
				.withSMSReminderBeforeTextPattern2(context.getString(R.string.template_ex_2))
				.withSMSReminderBefore(-1L)
				.withSMSReminderBefore2(-1L)
				.withSMSConfirmTextPattern(null)
				.withStartTime(Utils.getCurrentMinuteMillis())
				.withPrice(0.d)
				.withCurrency("")
				.withDuration(ExtensionsKt.resolveDurationSeconds(0L))
				.withColor(Appointment.DEFAULT_COLOR)
				.withCreatedBy(ApplicationPreferences.getInstance().getUserEmail())
				.withStatus(Appointment.STATUS_NO_STATUS)
				.build();
	}

	public static LastAppointmentDBHelper getInstance() {
		return instance;
	}

	public static void initialize(Context context) {
		instance = new LastAppointmentDBHelper(context);
	}

	/**
	 * Reads the stored row before clearing it, so a null SMS pattern in the new appointment falls
	 * back to the previous one. When nothing was stored, it falls back to the default template.
	 * Example: stored pattern "A" and new pattern null means "A" is written. The table ends up
	 * holding exactly this one row.
	 */
	public boolean saveAppointment(Appointment appointment) {
		Appointment oldAppointment = getLastAppointment();
		clearAppointments();

		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues contentValues = new ContentValues();
		contentValues.put("title", appointment.getTitle());
		contentValues.put("description", appointment.getDescription());
		contentValues.put("number", appointment.getNumber());
		contentValues.put("address", appointment.getAddress());
		contentValues.put("before_text_pattern",
						  appointment.getSMSReminderBeforeTextPattern() == null ? 
						  oldAppointment.getSMSReminderBeforeTextPattern() : 
						  appointment.getSMSReminderBeforeTextPattern());
		contentValues.put("before_text_pattern_2",
						  appointment.getSMSReminderBeforeTextPattern2() == null ? 
						  oldAppointment.getSMSReminderBeforeTextPattern2() : 
						  appointment.getSMSReminderBeforeTextPattern2());
		contentValues.put("confirm_text_pattern", appointment.getSMSConfirmTextPattern());
		contentValues.put("start_time", appointment.getStartTime());
		contentValues.put("notification_before", appointment.getNotificationBefore());
		contentValues.put("reminder_before", appointment.getSMSReminderBefore());
		contentValues.put("reminder_before_2", appointment.getSMSReminderBefore2());
		// Always stored as no-status, whatever status the appointment held.
		contentValues.put("status", Appointment.STATUS_NO_STATUS);
		contentValues.put("price", appointment.getPrice());
		contentValues.put("currency", appointment.getCurrency());
		contentValues.put("new_duration", appointment.getDuration());
		contentValues.put("color", appointment.getColor());
		db.insertOrThrow(TABLE_NAME, null, contentValues);
		return true;
	}

	/**
	 * Removes every row. saveAppointment calls this before each insert, which keeps the table at
	 * one row at most.
	 */
	public void clearAppointments() {
		SQLiteDatabase db = this.getWritableDatabase();
		db.execSQL("delete from " + TABLE_NAME);
	}

	/**
	 * Reads only the first row. The identity fields and start time are reset to fresh values
	 * rather than read, and the remaining fields come from the row's columns by name.
	 */
	public Appointment getLastAppointment() {
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor res = db.rawQuery("SELECT * FROM " + TABLE_NAME, null);
		if (Utils.closeEmptyCursor(res)) {
			return buildDefaultAppointment();
		}

		Appointment appointment = new Appointment();

		try {
			res.moveToFirst();
			appointment.setTitle(null);
			appointment.setDescription(null);
			appointment.setNumber(null);
			appointment.setAddress(null);
			appointment.setStartTime(Utils.getCurrentMinuteMillis());
			appointment.setSMSReminderBeforeTextPattern(res.getString(res.getColumnIndex("before_text_pattern")));
			appointment.setSMSReminderBeforeTextPattern2(res.getString(res.getColumnIndex("before_text_pattern_2")));
			appointment.setSMSConfirmTextPattern(res.getString(res.getColumnIndex("confirm_text_pattern")));
			appointment.setNotificationBefore(res.getLong(res.getColumnIndex("notification_before")));
			appointment.setSMSReminderBefore(res.getLong(res.getColumnIndex("reminder_before")));
			appointment.setSMSReminderBefore2(res.getLong(res.getColumnIndex("reminder_before_2")));
			appointment.setStatus(res.getInt(res.getColumnIndex("status")));
			appointment.setPrice(res.getDouble(res.getColumnIndex("price")));
			appointment.setCurrency(res.getString(res.getColumnIndex("currency")));
			appointment.setDuration(res.getLong(res.getColumnIndex("new_duration")));
			appointment.setColor(res.getString(res.getColumnIndex("color")));

		} finally {
			res.close();
		}

		return appointment;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Fresh installs get every column directly, including the ones onUpgrade adds to older
		// tables.
		db.execSQL("CREATE TABLE " + TABLE_NAME + "( ID INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, description TEXT, number TEXT, "
				+ "address TEXT, before_text_pattern TEXT, before_text_pattern_2 TEXT, confirm_text_pattern TEXT, "
				+ "start_time INTEGER, notification_before INTEGER, reminder_before INTEGER, "
				+ "reminder_before_2 INTEGER, status INTEGER, new_duration INTEGER DEFAULT 0, color TEXT, "
				+ "price REAL, currency TEXT)");
	}

	/**
	 * The steps run cumulatively. With oldVer 1 both blocks run, adding status, price and currency
	 * and then new_duration and colour. With oldVer 2 only the second block runs.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVer, int newVer) {
        if (oldVer < 2) {
			db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN status INTEGER;");
			db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN price REAL;");
			db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN currency TEXT;");
        }
        if (oldVer < 3) {
			// DEFAULT 0 fills the duration for rows that existed before this column was added.
			db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN new_duration INTEGER DEFAULT 0;");
			db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN color TEXT;");
		}
	}

	
}
