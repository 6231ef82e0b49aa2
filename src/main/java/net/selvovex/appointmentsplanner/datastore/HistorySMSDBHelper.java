/*
 * Keeps a list of distinct text entries in a SQLite table, each stamped with the time it was
 * added, and returns them newest first. One shared instance is built by initialize and read
 * through getInstance, which returns null until initialize has run. A new database starts with two
 * template strings taken from resources, so the list is not empty on first use. Entries are
 * matched, checked and deleted by their exact text.
 */
package net.selvovex.appointmentsplanner.datastore;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

import net.selvovex.appointmentsplanner.R;
import net.selvovex.appointmentsplanner.utils.Utils;

public class HistorySMSDBHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "HistorySMS.db";
    private static final String HISTORY = "history";

    private static final int DATABASE_VERSION = 1;

    /**
     * Set by initialize. Each call replaces it with a new helper, and it is null before the first
     * call.
     */
    private static HistorySMSDBHelper instance;
    private Context context;

    private HistorySMSDBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    public static HistorySMSDBHelper getInstance() {
        return instance;
    }

    public static void initialize(Context context) {
        instance = new HistorySMSDBHelper(context);
    }

    /**
     * Checks hasEntry before inserting, so text that is already stored keeps its original
     * timestamp and no second row is added. It returns true in both cases. An insert failure
     * throws from insertOrThrow instead of returning false.
     */
    public boolean addEntry(String text) {
        SQLiteDatabase db = this.getWritableDatabase();
        if (hasEntry(text)) {
            return true;
        }

        ContentValues contentValues = new ContentValues();
        contentValues.put("text", text);
        contentValues.put("timestamp", System.currentTimeMillis());
        db.insertOrThrow(HISTORY, null, contentValues);
        return true;
    }

    /**
     * Compares the exact text through a bound parameter. A null cursor counts as no match, and the
     * cursor is closed on both other paths.
     */
    public boolean hasEntry(String text) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM " + HISTORY + " WHERE text=?", new String[] {text});
        if (cursor == null) {
            return false;
        }

        if (cursor.getCount() > 0) {
            cursor.close();
            return true;
        }
        cursor.close();
        return false;
    }

    public Integer deleteEntry(String text) {
        SQLiteDatabase db = this.getWritableDatabase();
        return db.delete(HISTORY, "text=?", new String[] {text});
    }

    /**
     * Returns the texts ordered by timestamp, newest first. When Utils.closeEmptyCursor reports
     * the cursor empty, a new empty list is returned instead.
     */
    public List<String> getEntries() {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor res = db.rawQuery("SELECT * FROM " + HISTORY + " ORDER BY timestamp DESC", null);
        if (Utils.closeEmptyCursor(res)) {
            return new ArrayList<>();
        }

        int textColumnIndex = res.getColumnIndex("text");

        List<String> entries = new ArrayList<>(res.getCount());

        try {
            while (res.moveToNext()) {
                String text = res.getString(textColumnIndex);
                entries.add(text);
            }
        } finally {
            res.close();
        }
        return entries;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The text column has no unique constraint, so keeping entries distinct depends on
        // addEntry checking first.
        db.execSQL("CREATE TABLE " + HISTORY + "( ID INTEGER PRIMARY KEY AUTOINCREMENT, text TEXT, timestamp INTEGER)");

        ContentValues initialValues = new ContentValues();
        initialValues.put("text", context.getString(R.string.template_ex_1));
        initialValues.put("timestamp", System.currentTimeMillis());
        db.insert(HISTORY, null, initialValues);

        initialValues = new ContentValues();
        initialValues.put("text", context.getString(R.string.template_ex_2));
        initialValues.put("timestamp", System.currentTimeMillis());
        db.insert(HISTORY, null, initialValues);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVer, int newVer) {
    }

}
