// Stand-in for the e-book engine (a renderer, not served by any registry): a small plain version written from the app's calls.
package org.geometerplus.zlibrary.core.sqliteconfig;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashMap;

/**
 * Reader settings (colour profile, background, font size) as name/value pairs. Values live in
 * memory and, once an instance has been created, in the table "config" of the database config.db.
 */
public final class ZLSQLiteConfig extends SQLiteOpenHelper {
	private static ZLSQLiteConfig ourInstance;
	private static final HashMap<String, String> ourValues = new HashMap<String, String>();

	public static ZLSQLiteConfig Instance() {
		return ourInstance;
	}

	public ZLSQLiteConfig(Context context) {
		super(context.getApplicationContext() != null ? context.getApplicationContext() : context, "config.db", null, 1);
		synchronized (ourValues) {
			ourInstance = this;
			Cursor cursor = getReadableDatabase().rawQuery("SELECT name, value FROM config", null);
			try {
				while (cursor.moveToNext()) {
					// A value set in memory before the database was opened is newer than the stored one.
					if (!ourValues.containsKey(cursor.getString(0))) {
						ourValues.put(cursor.getString(0), cursor.getString(1));
					}
				}
			} finally {
				cursor.close();
			}
		}
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE config (name TEXT PRIMARY KEY, value TEXT NOT NULL)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Only version 1 exists.
	}

	public static String getValue(String name, String defaultValue) {
		synchronized (ourValues) {
			String value = ourValues.get(name);
			return value != null ? value : defaultValue;
		}
	}

	public static void setValue(String name, String value) {
		synchronized (ourValues) {
			ourValues.put(name, value);
			if (ourInstance != null) {
				ContentValues values = new ContentValues();
				values.put("name", name);
				values.put("value", value);
				ourInstance.getWritableDatabase().insertWithOnConflict("config", null, values, SQLiteDatabase.CONFLICT_REPLACE);
			}
		}
	}
}
