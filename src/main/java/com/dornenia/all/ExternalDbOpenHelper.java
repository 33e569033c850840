/*
 * Opens a SQLite database by name at version 1, builds it on first open by running a SQL script
 * from the assets, and recounts per-category totals. onCreate runs only when no database file
 * exists yet, so later changes to the script do not reach an existing database. onUpgrade does
 * nothing because the version never changes. updateTableCat works on a database the caller has
 * already opened, for example through openDataBase.
 */
package com.dornenia.all;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Opens one of the app's databases by name. A database that does not exist yet is made from the
 * script assets/NAME.sql, whose statements each end with ";" at the end of a line.
 */
public class ExternalDbOpenHelper extends SQLiteOpenHelper {

	private final Context context;
	private final String name;

	public ExternalDbOpenHelper(Context context, String name) {
		super(context, name, null, 1);
		this.context = context;
		this.name = name;
	}

	public SQLiteDatabase openDataBase() {
		return getWritableDatabase();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(
					context.getAssets().open(name + ".sql"), "UTF-8"));
			StringBuilder sql = new StringBuilder();
			String line;
			// Lines collect until one ends with a semicolon after trimming. For example, "CREATE
			// TABLE t (" followed by "a INTEGER);" runs as one statement, and any text after the
			// last such line never runs.
			while ((line = in.readLine()) != null) {
				sql.append(line).append('\n');
				if (line.trim().endsWith(";")) {
					db.execSQL(sql.toString());
					sql.setLength(0);
				}
			}
			in.close();
		} catch (IOException e) {
			// A missing script turns into an SQLException, so opening the database fails instead
			// of producing one without tables.
			throw new SQLException("No script for the database " + name, e);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * Recounts mycategories.nums from myproverbs; code -1 counts every proverb. Returns true when
	 * any count changed.
	 */
	public static boolean updateTableCat(Context context, SQLiteDatabase database) {
		boolean changed = false;
		Cursor cats = database.query("mycategories", new String[] { "code", "nums" }, null,
				null, null, null, null);
		while (cats.moveToNext()) {
			String code = cats.getString(0);
			// Category code -1 counts every row of myproverbs; any other code counts the rows
			// whose catID equals it, passed as a bound string argument.
			long nums = "-1".equals(code) ? DatabaseUtils.queryNumEntries(database, "myproverbs")
					: DatabaseUtils.queryNumEntries(database, "myproverbs", "catID = ?",
							new String[] { code });
			// Only rows whose stored count differs are written, so a second run with no proverb
			// changes returns false.
			if (nums != cats.getLong(1)) {
				ContentValues values = new ContentValues();
				values.put("nums", nums);
				database.update("mycategories", values, "code = ?", new String[] { code });
				changed = true;
			}
		}
		cats.close();
		return changed;
	}
}
