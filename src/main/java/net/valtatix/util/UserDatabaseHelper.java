/*
 * Creates and versions the SQLite file named "database". It holds playlists with their tracks,
 * linked by id_list, and user atmospheres with their tracks, linked by id_atmo.
 * Util.fillUserAtmoList reads and prunes the two atmosphere tables.
 */
package net.valtatix.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class UserDatabaseHelper extends SQLiteOpenHelper {
	
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade on devices holding an older version.
	 */
	private static final int DATABASE_VERSION = 4;

	public UserDatabaseHelper(Context context) {
		super(context, "database", null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE playlists (_id INTEGER PRIMARY KEY,name TEXT);");
		db.execSQL("CREATE TABLE tracks (_id INTEGER PRIMARY KEY,id_list INTEGER,name TEXT,file TEXT);");
		db.execSQL("CREATE TABLE atmos (_id INTEGER PRIMARY KEY,name TEXT,image INTEGER);");
		db.execSQL("CREATE TABLE atmo_tracks (_id INTEGER PRIMARY KEY,id_atmo INTEGER,name TEXT,file TEXT);");
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.e("Q", "db upgrade! "+oldVersion + "/" +newVersion);
		// An upgrade only creates the two atmosphere tables and leaves playlists and tracks
		// untouched, whatever the old version.
		db.execSQL("CREATE TABLE atmos (_id INTEGER PRIMARY KEY,name TEXT,image INTEGER);");
		db.execSQL("CREATE TABLE atmo_tracks (_id INTEGER PRIMARY KEY,id_atmo INTEGER,name TEXT,file TEXT);");
	}	
	
}
