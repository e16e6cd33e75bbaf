/*
 * Keeps congregations in one SQLite table, which the nested helper creates the first time the
 * database is opened; each row holds a name, a language and a password. Callers must call
 * openToRead or openToWrite before any insert, delete or getter, and call close afterwards. Each
 * getter runs its own query and returns one column ordered by _id, so lists from separate calls
 * line up index by index while no rows change between the calls.
 */
package css.Mobile;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

// The congregation store: one table of name, language and password, read back in row order.
public class SQLiteAdapter {
	public static final String MYDATABASE_NAME = "CSS_DATABASE";
	public static final String MYDATABASE_TABLE = "CONGREGATIONS";
	public static final int MYDATABASE_VERSION = 1;
	public static final String KEY_ID = "_id";
	public static final String KEY_NAME = "Name";
	public static final String KEY_LANG = "Lang";
	public static final String KEY_PASS = "Pass";

	private static final String SCRIPT_CREATE_DATABASE = "create table " + MYDATABASE_TABLE + " ("
			+ KEY_ID + " integer primary key autoincrement, "
			+ KEY_NAME + " text not null, " + KEY_LANG + " text not null, " + KEY_PASS + " text not null);";

	/**
	 * Both fields stay null until an open method runs, and close and every query use them, so
	 * calling any of those first throws NullPointerException.
	 */
	private SQLiteHelper sqLiteHelper;
	private SQLiteDatabase sqLiteDatabase;
	private Context context;

	public SQLiteAdapter(Context c) {
		context = c;
	}

	/**
	 * Returning this lets a caller chain the open with the next call.
	 */
	public SQLiteAdapter openToRead() {
		sqLiteHelper = new SQLiteHelper(context);
		sqLiteDatabase = sqLiteHelper.getReadableDatabase();
		return this;
	}

	public SQLiteAdapter openToWrite() {
		sqLiteHelper = new SQLiteHelper(context);
		sqLiteDatabase = sqLiteHelper.getWritableDatabase();
		return this;
	}

	public void close() {
		sqLiteHelper.close();
	}

	public long insert(String name, String language, String password) {
		ContentValues contentValues = new ContentValues();
		contentValues.put(KEY_NAME, name);
		contentValues.put(KEY_LANG, language);
		contentValues.put(KEY_PASS, password);
		// Returns the new row id, or -1 if the insert fails.
		return sqLiteDatabase.insert(MYDATABASE_TABLE, null, contentValues);
	}

	/**
	 * Matches the name exactly, so congregations that share a name are all removed together; the
	 * result is the count deleted, 0 when none match.
	 */
	public int deleteTitle(String name) {
		return sqLiteDatabase.delete(MYDATABASE_TABLE, KEY_NAME + " = ?", new String[] { name });
	}

	public List<String> getCongName() {
		return getColumn(KEY_NAME);
	}

	public List<String> getCongPass() {
		return getColumn(KEY_PASS);
	}

	public List<String> getCongLang() {
		return getColumn(KEY_LANG);
	}

	private List<String> getColumn(String column) {
		List<String> values = new ArrayList<String>();
		// Ordering by the autoincrement _id gives insertion order: inserting North then South
		// yields [North, South]. getString(0) works because only the one requested column is
		// selected.
		Cursor cursor = sqLiteDatabase.query(MYDATABASE_TABLE, new String[] { column }, null, null, null, null, KEY_ID);
		while (cursor.moveToNext()) {
			values.add(cursor.getString(0));
		}
		cursor.close();
		return values;
	}

	private static class SQLiteHelper extends SQLiteOpenHelper {
		SQLiteHelper(Context context) {
			super(context, MYDATABASE_NAME, null, MYDATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Runs only when the database file does not exist yet.
			db.execSQL(SCRIPT_CREATE_DATABASE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}
}
