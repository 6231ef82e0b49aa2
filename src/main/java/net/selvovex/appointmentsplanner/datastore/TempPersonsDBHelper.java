/*
 * Keeps person rows (name, number, address, group id) in a local SQLite table keyed by the pair of
 * name and group id. init builds the single shared instance and getInstance returns it, so init
 * must run first or callers get null. savePerson checks for a row with the same name and group,
 * then updates its number and address or inserts a new row. The read methods each run a query and
 * turn the cursor into Person objects through readPersons. Wherever a group id is null,
 * resolveGroupId swaps in the group currently chosen in the application preferences.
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
import net.selvovex.appointmentsplanner.datastore.PersonsDBHelper.Person;
import net.selvovex.appointmentsplanner.utils.ApplicationPreferences;
import net.selvovex.appointmentsplanner.utils.Utils;

public class TempPersonsDBHelper extends SQLiteOpenHelper {

    private List pendingPersons;
    private Context context;
    private static TempPersonsDBHelper instance;

    private TempPersonsDBHelper(Context context){
        // Schema version 1; onCreate runs only when this database file does not yet exist.
        super(context, "GroupsPersons.db", null, 1);
        this.context = context;
        this.pendingPersons = new ArrayList();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The composite key allows a name once per group, so one name can appear in several
        // groups.
        String createPersonTableQuery = "CREATE TABLE persons(name TEXT, address TEXT, number TEXT, groupId TEXT, PRIMARY KEY (name, groupId))";
        db.execSQL(createPersonTableQuery);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    private boolean personExists(Person person, String groupId){
        SQLiteDatabase database = getReadableDatabase();
        String selectPersonWithNameQuery = "SELECT count(*) FROM persons WHERE name=? AND groupId=?";
        Cursor cursor = database.rawQuery(selectPersonWithNameQuery, new String[]{String.valueOf(person.getName()), resolveGroupId(groupId)});
        // When Utils.closeEmptyCursor reports the cursor empty, the person counts as absent and
        // the cursor is not read again.
        boolean cursorEmpty = Utils.closeEmptyCursor(cursor);
        if(cursorEmpty) return false;
        else {
            cursor.moveToFirst();
            boolean isZero = cursor.getInt(0) == 0;
            cursor.close();
            return !isZero;
        }
    }

    /**
     * Matches on name within the given group; a null group falls back to the current group.
     */
    private boolean updatePerson(Person oldPerson, Person newPerson, String groupId){
        SQLiteDatabase database = getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        // Only number and address are written; name and group id stay as they were, and the method
        // returns true whatever number of rows matched.
        contentValues.put("number", newPerson.getNumber());
        contentValues.put("address", newPerson.getAddress());
        database.update("persons", contentValues, "name=? AND groupId=?", new String[]{String.valueOf(oldPerson.getName()), resolveGroupId(groupId)});
        database.close();
        return true;
    }

    private Integer deletePerson(Person person, String groupId){
        SQLiteDatabase database = getWritableDatabase();
        // Returns the number of deleted rows, 0 when no row has that name in that group.
        Integer affectedRows = database.delete("persons", "name=? AND groupId=?", new String[]{String.valueOf(person.getName()), resolveGroupId(groupId)});
        database.close();
        return affectedRows;
    }

    private ContentValues buildPersonValues(Person person, String groupId){
        ContentValues contentValues = new ContentValues();
        contentValues.put("name", person.getName());
        contentValues.put("number", person.getNumber());
        contentValues.put("address", person.getAddress());
        // The resolved id is stored, so a null group is saved under the current group.
        contentValues.put("groupId", resolveGroupId(groupId));
        return contentValues;
    }

    public static TempPersonsDBHelper getInstance(){
        return instance;
    }

    /**
     * Each call replaces any earlier instance.
     */
    public static void init(Context context){
        instance = new TempPersonsDBHelper(context);
    }

    public void saveAppointment(Appointment appointment){
        Person person = new Person();
        // The appointment title becomes the person name, so two appointments with the same title
        // in the same group share one row and the later save overwrites its number and address.
        person.setName(appointment.getTitle());
        person.setNumber(appointment.getNumber());
        person.setAddress(appointment.getAddress());
        savePerson(person, appointment.getGroupId());
    }

    /**
     * Synchronized on this instance so the existence check and the write that follows are not
     * interleaved with another savePerson or removePerson call.
     */
    public synchronized boolean savePerson(Person person, String groupId){
        if(personExists(person, groupId)){
            return updatePerson(person, person, groupId);
        }
        SQLiteDatabase database = getWritableDatabase();
        ContentValues contentValues = buildPersonValues(person, groupId);
        // The insert result is not checked; true is returned either way.
        database.insert("persons", null, contentValues);
        database.close();
        return true;
    }

    public synchronized Integer removePerson(Person person, String groupId){
        return deletePerson(person, groupId);
    }

    public List<Person> getPersonsInGroup(){
        SQLiteDatabase database = getReadableDatabase();
        String selectQuery = "SELECT * FROM persons WHERE groupId=?";
        String groupId = resolveGroupId(null);
        Cursor cursor = database.rawQuery(selectQuery, new String[]{groupId});
        return readPersons(database, cursor);
    }

    public List<Person> searchPersons(String query){
        SQLiteDatabase database = getReadableDatabase();
        // Matches the query as a substring of name or number in any group; for example "55"
        // matches the number "0155 123". A % or _ inside the query acts as a LIKE wildcard.
        String selectQuery = "SELECT * FROM persons WHERE name LIKE ? OR (number) LIKE ?";
        Cursor cursor = database.rawQuery(selectQuery, new String[]{"%"+query+"%", "%"+query+"%"});
        List<Person> persons = readPersons(database, cursor);
        return persons;
    }

    public List<Person> searchPersonsInGroup(String query){
        SQLiteDatabase database = getReadableDatabase();
        // The parentheses keep the OR inside the group condition, so only rows in the current
        // group match.
        String selectQuery = "SELECT * FROM persons WHERE groupId=? AND (name LIKE ? OR (number) LIKE ?)";
        String groupId = resolveGroupId(null);
        Cursor cursor = database.rawQuery(selectQuery, new String[]{groupId, "%"+query+"%", "%"+query+"%"});
        List<Person> persons = readPersons(database, cursor);
        return persons;
    }

    public List<Person> getAllPersons(){
        SQLiteDatabase database = getReadableDatabase();
        String selectQuery = "SELECT * FROM persons";
        Cursor cursor = database.rawQuery(selectQuery, new String[]{});
        List<Person> persons = readPersons(database, cursor);
        return persons;
    }

    public List<Person> readPersons(SQLiteDatabase database, Cursor cursor) {
        // Returns a new empty list when the cursor is reported empty; the database argument is not
        // read.
        if(Utils.closeEmptyCursor(cursor)) return new ArrayList<>();
        else {
            // Column positions are looked up once, before the loop.
            int nameIndex = cursor.getColumnIndex("name");
            int numberIndex = cursor.getColumnIndex("number");
            int addressIndex = cursor.getColumnIndex("address");
            int groupIndex = cursor.getColumnIndex("groupId");
            List<Person> persons = new ArrayList<>(cursor.getCount());
            try {
                while (cursor.moveToNext()) {
                    Person person = new Person();
                    person.setName(cursor.getString(nameIndex));
                    person.setNumber(cursor.getString(numberIndex));
                    person.setAddress(cursor.getString(addressIndex));
                    person.group = cursor.getString(groupIndex);
                    persons.add(person);
                }
                return persons;
            } finally {
                // Closes the cursor even when reading a row throws.
                cursor.close();
            }
        }
    }

    public String resolveGroupId(String tempId){
        // Only null falls back to the current group; any other value, including an empty string,
        // is used as given.
        if(tempId == null) return ApplicationPreferences.getInstance().getCurrentGroup().getGroupId();
        else return tempId;
    }
}
