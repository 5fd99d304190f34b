/*
 * Stores visual effect records in a single SQLite table and maps them to EffectItem objects.
 * insertEffect adds a row from seven positional strings, and getEffects reads every row back. Both
 * go through getDatabase, which opens the writable database lazily on first use. All columns are
 * text, so the duration is parsed to a float when read.
 */
package com.ixmetor.extremevfx.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ixmetor.extremevfx.model.EffectItem;

import java.util.ArrayList;

public class EffectDatabase extends SQLiteOpenHelper {
	
	private SQLiteDatabase database = null;
	private final Object lock;
	private final static String EFFECT_TABLE = "effects";
	private final static String EFFECT_ID = "effect_code";
	private final static String EFFECT_STRING = "effect_name";
	private final static String PHOTO_STRING = "image";
	private final static String VIDEO_STRING = "video";
	private final static String VIDEO_DURATION = "vdo_dur";
	private final static String LOOP_REQUIRED = "loop_req";
	private final static String VERIFICATION_STRING = "password";
	
	public EffectDatabase(Context context) {
		super(context, "exvfx.db", null, 1);

		lock = new Object();
		database = null;
	}

	/**
	 * Opens the writable database once and keeps it. If opening throws, the exception is discarded
	 * and null is returned, so a later call tries again.
	 */
	private SQLiteDatabase getDatabase() {
		if (database == null) {
			try {
				synchronized (lock) {
					database = getWritableDatabase();
					lock.notifyAll();
				}
			}

			catch (Exception exception) {

			}

		}
		return database;
	}
	
	public ArrayList getEffects() {
		final ArrayList container = new ArrayList();

		// Selection, grouping and ordering are all null, so every row is returned in the table's
		// natural order.
		final Cursor cursor = getDatabase()
				.query(EFFECT_TABLE,
						new String[] { EFFECT_ID, EFFECT_STRING, PHOTO_STRING, VIDEO_STRING, VIDEO_DURATION, LOOP_REQUIRED, VERIFICATION_STRING },
						null, null, null, null, null);
		final int count = cursor.getCount();

		final int effectID = cursor.getColumnIndex(EFFECT_ID);
		final int effectName = cursor.getColumnIndex(EFFECT_STRING);
		final int effectImage = cursor.getColumnIndex(PHOTO_STRING);
		final int effectVideo = cursor.getColumnIndex(VIDEO_STRING);
		final int videoLoop = cursor.getColumnIndex(LOOP_REQUIRED);
		final int videoDuration = cursor.getColumnIndex(VIDEO_DURATION);
		final int userVerification = cursor.getColumnIndex(VERIFICATION_STRING);

		for (int i = 0; i < count; i++) {
			final EffectItem item = new EffectItem();
			// The cursor starts before the first row, so moving first makes each pass read row i.
			cursor.moveToNext();
			
			// The code column goes to name.
			item.name 	  = cursor.getString(effectID);
			item.label 	  = cursor.getString(effectName);
			item.imageName = cursor.getString(effectImage);
			item.videoName = cursor.getString(effectVideo);
			item.loopRequired = cursor.getString(videoLoop);
			// Duration is stored as text; a null or non-numeric value makes parseFloat throw.
			item.duration   = Float.parseFloat(cursor.getString(videoDuration));
			item.checksum  = cursor.getString(userVerification);
			
			container.add(item);
		}
		cursor.close();

		return container;
	}

	/**
	 * Needs at least seven values: code, name, image, video, loop flag, duration and checksum.
	 * values[4] is the loop flag and values[5] the duration, unlike the column order in onCreate.
	 */
	public void insertEffect(final String... values) {
		final ContentValues contentvalues = new ContentValues();
		
		contentvalues.put(EFFECT_ID,    values[0]);
		contentvalues.put(EFFECT_STRING, values[1]);
		contentvalues.put(PHOTO_STRING, 	values[2]);
		contentvalues.put(VIDEO_STRING,   values[3]);
		contentvalues.put(LOOP_REQUIRED,  values[4]);
		contentvalues.put(VIDEO_DURATION,   values[5]);
		contentvalues.put(VERIFICATION_STRING,   values[6]);

		// The table declares no key or unique constraint, so rows with the same values are each
		// inserted.
		getDatabase().insertWithOnConflict(EFFECT_TABLE, null, contentvalues,
				SQLiteDatabase.CONFLICT_IGNORE);
	}

	@Override
	public void onCreate(SQLiteDatabase sqlitedatabase) {
		sqlitedatabase
				.execSQL("CREATE TABLE "
						+ EFFECT_TABLE
						+ " ("
						+ EFFECT_ID
						+ " varchar(255), "
						+ EFFECT_STRING
						+ " varchar(255), "
						+ PHOTO_STRING
						+ " varchar(255), "
						+ VIDEO_STRING
						+ " varchar(255), "
						+ VIDEO_DURATION
						+ " varchar(255), "
						+ LOOP_REQUIRED
						+ " varchar(255),"
						+ VERIFICATION_STRING
						+ " varchar(255))");
	}

	@Override
	public void onUpgrade(SQLiteDatabase sqlitedatabase, int oldVersion, int newVersion) {

	}
}
