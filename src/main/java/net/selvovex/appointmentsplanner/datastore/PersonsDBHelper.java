/*
 * Keeps a contact list of name, number and address in SQLite, keyed by name. Entries are fed from
 * appointments and can be searched by a substring of the name or number. savePerson overwrites the
 * row with the same name when one exists and inserts otherwise. The nested Person type holds these
 * fields plus a group id that its masked getters use to decide whether to hide values. Equality,
 * hashing and ordering all go by name alone. initialize must run before getInstance returns
 * non-null.
 */
package net.selvovex.appointmentsplanner.datastore;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.selvovex.appointmentsplanner.appointments.model.Appointment;
import net.selvovex.appointmentsplanner.sharingEmails.shareGroups.MyGroupItem;
import net.selvovex.appointmentsplanner.utils.ApplicationPreferences;
import net.selvovex.appointmentsplanner.utils.Utils;

public class PersonsDBHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "SQLPersons.db";
	private static final String TABLE_NAME = "persons";
	private static final int DATABASE_VERSION = 2;

	private static PersonsDBHelper instance;
	private List<Person> cache;
	private Context context;

	private PersonsDBHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		this.context = context;
		cache = new ArrayList<>();
	}

	public static PersonsDBHelper getInstance() {
		return instance;
	}

	public static void initialize(Context context) {
		instance = new PersonsDBHelper(context);
	}

	/**
	 * Uses the appointment title as the name, so a later appointment with the same title
	 * overwrites the stored number and address.
	 */
	public void addFromAppointment(Appointment appointment) {
		Person person = new Person();
		Person.setName(person, appointment.getTitle());
		Person.setNumber(person, appointment.getNumber());
		Person.setAddress(person, appointment.getAddress());

		savePerson(person);
		return;
	}

	/**
	 * For an existing name, passing the same person as both old and new makes the update key on
	 * its own name.
	 */
	public boolean savePerson(Person person) {

		if (personExists(person)) {
			return updatePerson(person, person);
		}

		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues contentValues = new ContentValues();
		contentValues.put("name", Person.getNameOf(person));
		contentValues.put("number", Person.getNumberOf(person));
		contentValues.put("address", Person.getAddressOf(person));
		db.insert(TABLE_NAME, null, contentValues);

		return true;
	}

	/**
	 * Counts rows with an equal name. A null name becomes the text "null" through String.valueOf,
	 * so it matches only a row literally named that.
	 */
	public boolean personExists(Person person) {

		SQLiteDatabase db = this.getReadableDatabase();

		String query = "SELECT count(*) FROM " + TABLE_NAME + " WHERE name=?";
		Cursor c = db.rawQuery(query, new String[] {String.valueOf(Person.getNameOf(person))});

		if (Utils.closeEmptyCursor(c)) {
			return false;
		}
		c.moveToFirst();
		boolean exists =  c.getInt(0) != 0;
		c.close();
		return exists;
	}

	public void deleteAll() {
		SQLiteDatabase db = this.getWritableDatabase();
		db.execSQL("delete from " + TABLE_NAME);
	}

	/**
	 * Deletes by name and returns the number of rows removed, which is 0 or 1 because name is the
	 * primary key.
	 */
	public Integer deletePerson(Person person) {

		SQLiteDatabase db = this.getWritableDatabase();
		return db.delete(TABLE_NAME, "name=? ", new String[] {String.valueOf(Person.getNameOf(person))});
	}

	/**
	 * Every person returned gets the default group id from MyGroupItem, which the masked getters
	 * then look up.
	 */
	public List<Person> getAllPersons() {
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor res = db.rawQuery("SELECT * FROM " + TABLE_NAME, null);
		if (Utils.closeEmptyCursor(res)) {
			return new ArrayList<>();
		}

		int nameColumnIndex = res.getColumnIndex("name");
		int numberColumnIndex = res.getColumnIndex("number");
		int addressColumnIndex = res.getColumnIndex("address");

		List<Person> entries = new ArrayList<>(res.getCount());
		try {
			while (res.moveToNext()) {
				Person p = new Person();
				Person.setName(p, res.getString(nameColumnIndex));
				Person.setNumber(p, res.getString(numberColumnIndex));
				Person.setAddress(p, res.getString(addressColumnIndex));
				p.group = MyGroupItem.Companion.getDEFAULT_CREATED_BY();
				entries.add(p);
			}
		} finally {
			res.close();
		}
		return entries;
	}

	/**
	 * Wraps the filter in % wildcards, so it matches anywhere in the name or number. Any % or _
	 * inside the filter also acts as a wildcard, and an empty filter gives "%%", which matches any
	 * non-null value. Unlike getAllPersons, this leaves group null.
	 */
	public List<Person> searchPersons(String filter) {

		SQLiteDatabase db = this.getReadableDatabase();
		Cursor res = db.rawQuery("SELECT * FROM " + TABLE_NAME + " WHERE name LIKE ? OR (number) LIKE ?",
										   new String[] {"%" + filter + "%", "%" + filter + "%"});
		if (Utils.closeEmptyCursor(res)) {
			return new ArrayList<>();
		}

		int nameColumnIndex = res.getColumnIndex("name");
		int numberColumnIndex = res.getColumnIndex("number");
		int addressColumnIndex = res.getColumnIndex("address");

		List<Person> entries = new ArrayList<>(res.getCount());
		try {
			while (res.moveToNext()) {
				Person p = new Person();
				Person.setName(p, res.getString(nameColumnIndex));
				Person.setNumber(p, res.getString(numberColumnIndex));
				Person.setAddress(p, res.getString(addressColumnIndex));
				entries.add(p);
			}
		} finally {
			res.close();
		}
		return entries;
	}

	/**
	 * Returns false when no row has the old person's name. Otherwise it rewrites that row, name
	 * included, with the new person's values.
	 */
	public boolean updatePerson(Person oldPerson, Person newPerson) {

		if (!personExists(oldPerson)) {
			return false;
		}

		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues contentValues = new ContentValues();
		contentValues.put("name", Person.getNameOf(newPerson));
		contentValues.put("number", Person.getNumberOf(newPerson));
		contentValues.put("address", Person.getAddressOf(newPerson));
		db.update(TABLE_NAME, contentValues, "name = ? ", new String[] {String.valueOf(Person.getNameOf(oldPerson))});

		return true;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// name is the primary key, so each name appears at most once.
		db.execSQL("CREATE TABLE " + TABLE_NAME + "(name TEXT PRIMARY KEY, address TEXT, number TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVer, int newVer) {
		// Tables from version 1 lacked an address column. Their existing rows get null there,
		// which getAddress reads as an empty string.
		if (oldVer < 2) {
			db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN address TEXT;");
		}
	}

	/**
	 * The static accessors are package-private helpers for the outer class. The public getters
	 * replace a null field with "" when first read.
	 */
	public static class Person implements Comparable<Person> {

		private String address;
		private String name;
		private String number;

		/**
		 * Group id that the masked getters look up in preferences. getAllPersons sets it, and it
		 * is null unless a caller assigns it.
		 */
		public String group;

		public Person() {
		}

		public Person(String name, String number) {
			this.name = name;
			this.number = number;
		}

		static String getAddressOf(Person person) {
			return person.address;
		}

		static String getNameOf(Person person) {
			return person.name;
		}

		static String getNumberOf(Person person) {
			return person.number;
		}

		static void setAddress(Person person, String address) {
			person.address = address;
		}

		static void setName(Person person, String name) {
			person.name = name;
		}

		static void setNumber(Person person, String number) {
			person.number = number;
		}

		/**
		 * Two persons are equal when their names are equal, including when both are null. This
		 * agrees with hashCode, which gives 0 for a null name.
		 */
		@Override
		public boolean equals(Object other) {
			if (this == other) {
				return true;
			} else if (other != null && getClass() == other.getClass()) {
				return Objects.equals(this.name, ((Person) other).name);
			} else {
				return false;
			}
		}

		@Override
		public int hashCode() {
			String str = this.name;
			int i = 0;
			if (str != null) {
				i = str.hashCode();
			}
			return i;
		}

		/**
		 * Orders by name, and throws NullPointerException when either name is null.
		 */
		@Override
		public int compareTo(Person person) {
			return name.compareTo(person.name);
		}

		/**
		 * Replaces a null address with an empty string, so reading this changes the field.
		 */
		public String getAddress() {
			if (address == null) address = "";
			return address;
		}

		/**
		 * Returns five asterisks when preferences mark addresses as confidential for this person's
		 * group, and the address otherwise.
		 */
		public String getMaskedAddress() {
			MyGroupItem myGroup = ApplicationPreferences.getInstance().findGroupById(group);
			if (ApplicationPreferences.getInstance().isAddressConfidential(myGroup)) {
				return "*****";
			}
			return getAddress();
		}

		public String getName() {
			if (name == null) name = "";
			return name;
		}

		/**
		 * Hides the name the same way, using the title-confidentiality setting.
		 */
		public String getMaskedName() {
			MyGroupItem myGroup = ApplicationPreferences.getInstance().findGroupById(group);
			if (ApplicationPreferences.getInstance().isTitleConfidential(myGroup)) {
				return "*****";
			}
			return getName();
		}

		public String getNumber() {
			if (number == null) number = "";
			return number;
		}

		/**
		 * Hides the number the same way, using the number-confidentiality setting.
		 */
		public String getMaskedNumber() {
			MyGroupItem myGroup = ApplicationPreferences.getInstance().findGroupById(group);
			if (ApplicationPreferences.getInstance().isNumberConfidential(myGroup)) {
				return "*****";
			}
			return getNumber();
		}

		public void setAddress(String address) {
			this.address = address;
		}

		public void setName(String name) {
			this.name = name;
		}

		public void setNumber(String number) {
			this.number = number;
		}
	}

}
