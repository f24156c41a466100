package com.teltevik.analytics.db;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Pair;

import com.teltevik.Log;
import com.teltevik.analytics.Constants;
import com.teltevik.analytics.models.BasePayload;
import com.teltevik.data.TeltevikPrivateConfig;
import com.teltevik.data.Installation;

import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Singleton helper over two tables: payloads and error payloads. Row counts are cached in
 * AtomicLongs, loaded from the DB on first use and then adjusted on each insert and delete. Each
 * DB access holds this instance's lock and closes the database afterwards.
 */
public class PayloadDatabase extends SQLiteOpenHelper {

	private static final String TAG = "TeltevikPayloadDatabase";

	private static PayloadDatabase instance = null;

	public static synchronized PayloadDatabase getInstance(Context applicationContext) {
		// Created on the first call; later calls ignore their context argument.
		if (instance == null) {
			instance = new PayloadDatabase(applicationContext);
		}
		return instance;
	}

	private JsonPayloadSerializer serializer = new JsonPayloadSerializer();

	/**
	 * Counts the number of rows in the database
	 */
	private AtomicLong count;
	private boolean initialCount;

	private AtomicLong errorCount;
	private boolean initialErrorsCount;

	private PayloadDatabase(Context applicationContext) {
		// Raising the version runs onUpgrade, which drops both tables and loses every queued
		// event.
		super(applicationContext, getDbName(applicationContext), null, 4);
		Log.d(TAG, "Created DB with name: " + getDbName(applicationContext));
		count = new AtomicLong();
		errorCount = new AtomicLong();
	}

	/**
	 * The DB name is the package name (or the installation id if there is none) with the analytics service suffix.
	 */
	private static String getDbName(Context applicationContext) {
		String packageName = applicationContext.getPackageName();
		if (packageName == null) {
			packageName = Installation.id(applicationContext);
		}

		// For example, package "a.b" gives the name "a.b.TeltevikAnalyticsService".
		return packageName + ".TeltevikAnalyticsService";
	}

	/**
	 * Creates the payload and errors tables if needed.
	 */
	public void onCreate(SQLiteDatabase db) {
		// Each create method catches its own SQLException, so a failed payload table does not
		// prevent the errors table from being created.
		try {
			createPayloadTable(db);
			createErrorsDb(db);
		} catch (Throwable ex) {
			Log.eToGaOnly(true, TAG, "Caught Exception in onCreate", ex);
		}
	}

	private void createPayloadTable(SQLiteDatabase db) {
		String payloadTableCreateStatement = String.format("CREATE TABLE IF NOT EXISTS %s" + " (%s %s, %s %s, %s %s);", "payload_table", "id", "INTEGER PRIMARY KEY AUTOINCREMENT",
				"payload", " TEXT", "payload_hash", " INTEGER UNIQUE");
		try {
			db.execSQL(payloadTableCreateStatement);
		} catch (SQLException ex) {
			Log.eToGaOnly(true, TAG, "Failed to create Segment.io SQL lite database: " + payloadTableCreateStatement, ex);
		}
	}

	@Override
	public void onOpen(SQLiteDatabase db) {
		try {
			super.onOpen(db);
		} catch (Throwable ex) {
			Log.eToGaOnly(true, TAG, "Caught Exception in onOpen", ex);
		}
	}

	/**
	 * Ensures that the {@link #count} variable is used. if not initialized then it loads the correct number from the database.
	 */
	private void ensureCount() {
		if (!initialCount) {
			// If countRows fails it returns 0, and the flag is still set, so the cache starts at 0
			// and is never reloaded.
			count.set(countRows("payload_table"));
			initialCount = true;
		}
	}
	
	private void ensureErrorsCount() {
		if (!initialErrorsCount) {
			errorCount.set(countRows("errors_payload_table"));
			initialErrorsCount = true;
		}
	}

	/**
	 * Upgrades the DB
	 */
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.i(TAG, "Upgrading DB to version: " + newVersion + " . From version: " + oldVersion);
		db.execSQL("DROP TABLE IF EXISTS payload_table");
		db.execSQL("DROP TABLE IF EXISTS errors_payload_table");
		onCreate(db);
	}

	/**
	 * Adds a payload to the queue
	 * 
	 * @return True if added to the database. False otherwise.
	 */
	boolean addPayload(String payload) {
		ensureCount();
		long count = getRowCount();

		// The cap is checked against the cached count before taking the lock.
		if (count >= TeltevikPrivateConfig.getInstance().analyticsMaxEventsInDb) {
			Log.wToGaOnly(true, TAG, "Cant add payload, the database is larger than max queue size.", null);
			return false;
		}
		boolean success = false;

		synchronized (this) {

			SQLiteDatabase db = null;
			try {
				db = getWritableDatabase();
				ContentValues values = new ContentValues();
				values.put("payload", payload);
				int paylodHash = payload.hashCode();
				values.put("payload_hash", paylodHash);

				// With CONFLICT_IGNORE, a duplicate hash also returns -1. The query below tells a
				// duplicate apart from a real failure and logs only when no row with that hash
				// exists. In both cases the method returns false and the count stays unchanged.
				long result = db.insertWithOnConflict("payload_table", null, values, SQLiteDatabase.CONFLICT_IGNORE);

				if (result == -1) {
					// An ignored duplicate is not a failure
					String sql = "SELECT COUNT(*) FROM payload_table WHERE payload_hash = ?";
					String[] fields = { String.valueOf(paylodHash) };
					Cursor cursor = db.rawQuery(sql, fields);
					if (cursor.moveToFirst() && cursor.getLong(0) == 0) {
						Log.eToGaOnly(true, TAG, "Database insert failed. Result: " + result, null);
					}
					cursor.close();
				} else {
					success = true;
					this.count.addAndGet(1);
				}
			} catch (SQLiteException e) {
				Log.eToGaOnly(true, TAG, "Failed to open or write to analytics payload db: ", e);
			} finally {
				if (db != null) {
					db.close();
				}
			}
		}
		return success;

	}
	
	boolean addErrorPayload(String payload) {
		ensureErrorsCount();
		long count = getErrorsRowCount();

		if (count >= TeltevikPrivateConfig.getInstance().analyticsMaxEventsInDb) {
			Log.wToGaOnly(true, TAG, "Cant add payload, the database is larger than max queue size.", null);
			return false;
		}
		boolean success = false;

		synchronized (this) {

			SQLiteDatabase db = null;
			try {
				db = getWritableDatabase();
				ContentValues values = new ContentValues();
				values.put("payload", payload);
				// This table has no unique column, so identical payloads are stored as separate
				// rows.
				long result = db.insert("errors_payload_table", null, values);
				if (result == -1) {
					Log.eToGaOnly(true, TAG, "Errors Database insert failed. Result: " + result, null);
				} else {
					success = true;
					this.errorCount.addAndGet(1);
				}
			} catch (SQLiteException e) {
				Log.eToGaOnly(true, TAG, "Failed to open or write to errors payload db: ", e);
			} finally {
				if (db != null) {
					db.close();
				}
			}
		}
		return success;

	}

	private void createErrorsDb(SQLiteDatabase db) {
		String createErrorsDbStatement = String.format("CREATE TABLE IF NOT EXISTS %s" + " (%s %s, %s %s);", "errors_payload_table", "id", "INTEGER PRIMARY KEY AUTOINCREMENT",
				"payload", " TEXT");
		try {
			db.execSQL(createErrorsDbStatement);
			Log.i(TAG, "Created errors table");
		} catch (SQLException ex) {
			Log.eToGaOnly(true, TAG, "Failed to create SQL lite errors database: " + createErrorsDbStatement, ex);
		}
	}

	private long countRows(String tableName) {
		long result = 0;
		SQLiteDatabase db = null;
		String sql = String.format("SELECT COUNT(*) FROM %s", tableName);
		synchronized (this) {
			try {
				db = getWritableDatabase();
				SQLiteStatement statement = db.compileStatement(sql);
				result = statement.simpleQueryForLong();
				statement.close();
			} catch (SQLiteException e) {
				Log.eToGaOnly(true, TAG, "Failed to ensure row count in the table: " + tableName, e);
			} finally {
				if (db != null) {
					db.close();
				}
			}
		}
		return result;
	}

	public long getRowCount() {
		if (!initialCount) {
			ensureCount();
		}
		return count.get();
	}
	
	public long getErrorsRowCount() {
		if (!initialErrorsCount) {
			ensureErrorsCount();
		}
		return errorCount.get();
	}

	/**
	 * Gets the available events in the DB
	 * 
	 * @return A list of {@link Pair} s that the first value represent the id of the entry in the DB and the second is the deserialized {@link BasePayload}
	 */
	List<Pair<Long, BasePayload>> getEvents(int limit) {
		List<Pair<Long, BasePayload>> payloads = new LinkedList<Pair<Long, BasePayload>>();
		SQLiteDatabase db = null;
		Cursor cursor = null;
		synchronized (this) {
			try {
				db = getWritableDatabase();
				// Oldest rows come first. AUTOINCREMENT ids never repeat, so the first and last
				// ids of a batch bound it for removeEvents.
				cursor = db.query("payload_table",
						Constants.Database.PayloadTable.FIELD_NAMES, null, null, null,
						null, "id"
								+ " ASC", String.valueOf(limit));
				int counter = 0;
				int jsonLength = 0;
				long maxMem = Runtime.getRuntime().maxMemory();
				long freeMem = Runtime.getRuntime().freeMemory();
				final int bytesReservedForOtherStuff = 10485760; // We need to reserve something of
																 // this. 10mb
				// Take half of what's left after the reserve, and divide by 6 since each char
				// is 2 bytes and deserialization needs twice that
				int maxLength = (int) (((maxMem - bytesReservedForOtherStuff) / 2) / 6);
				// For example, maxMem 64 MiB (67108864) minus 10485760, halved, then divided by 6
				// gives 4718592 chars. If maxMem is under 10 MiB, maxLength is negative and the
				// loop stops after the first row.
				Log.d(TAG, "MaxMem: " + maxMem / (1024 * 1024) + " FreeMem: " + freeMem / (1024 * 1024) + " maxLength: " + maxLength);
				while (cursor.moveToNext()) {
					long id = cursor.getLong(0);
					String json = cursor.getString(1);
					jsonLength += json.length();
					++counter;
					BasePayload payload = serializer.deseralize(json);
					// Rows that fail to deserialize still count toward the length and counter, but
					// they are not returned and stay in the table.
					if (payload != null) {
						payloads.add(new Pair<Long, BasePayload>(id, payload));
					}
					// The row that crosses the limit is kept. The flush threshold is then lowered
					// to half the rows read, for example 40 rows read gives 20.
					if (jsonLength > maxLength) {
						Log.d(TAG, "Reached max mem after " + counter + " events");
						TeltevikPrivateConfig.getInstance().analyticsMaxEventsBeforeFlush = counter / 2;
						break;
					}
				}
			} catch (SQLiteException e) {
				Log.eToGaOnly(true, TAG, "Failed to open or read from the Segment.io payload db: ", e);
			} finally {
				if (cursor != null) {
					cursor.close();
				}
				if (db != null) {
					db.close();
				}
			}
		}
		return payloads;
	}

	/**
	 * Gets the available events in the DB in their string format (the xml)
	 * 
	 * @return A list of {@link Pair} s that the first value represent the id of the entry in the DB and the second is the xml string
	 */
	List<Pair<Long, String>> getErrorEvents(int limit) {
		List<Pair<Long, String>> payloads = new LinkedList<Pair<Long, String>>();
		SQLiteDatabase db = null;
		Cursor cursor = null;
		synchronized (this) {
			try {
				db = getWritableDatabase();
				cursor = db.query("errors_payload_table",
						Constants.Database.ErrorsPayloadTable.FIELD_NAMES,
						null, null, null, null, "id" + " ASC", String.valueOf(limit));

				while (cursor.moveToNext()) {
					long id = cursor.getLong(0);
					String xml = cursor.getString(1);
					// Rows with a null payload are skipped and left in the table.
					if (xml != null) {
						payloads.add(new Pair<Long, String>(id, xml));
					}
				}
			} catch (SQLiteException e) {
				Log.eToGaOnly(true, TAG, "Failed to open or read from the errors payload db: ", e);
			} finally {
				if (cursor != null) {
					cursor.close();
				}
				if (db != null) {
					db.close();
				}
			}
		}
		return payloads;
	}
	
	/**
	 * Removes events from the DB whos id are between minId and maxId
	 */
	@SuppressLint("DefaultLocale")
	int removeEvents(long minId, long maxId) {
		ensureCount();
		SQLiteDatabase db = null;

		// Both bounds are inclusive: 5 and 9 remove ids 5 through 9. If minId is greater than
		// maxId, nothing is removed.
		String filter = String.format(Locale.US, "%s >= %d AND %s <= %d", "id", minId, "id", maxId);
		Log.d(TAG, filter);
		// Stays -1 when the delete throws, in which case the cached count is not touched.
		int deleted = -1;
		synchronized (this) {
			try {
				db = getWritableDatabase();
				deleted = db.delete("payload_table", filter, null);
				count.addAndGet(-deleted);
			} catch (SQLiteException e) {
				Log.eToGaOnly(true, TAG, "Failed to remove items from the Segment.io payload db: ", e);
			} finally {
				if (db != null) {
					db.close();
				}
			}
		}
		return deleted;
	}
	
	/**
	 * Removes events from the errors DB whos id are between minId and maxId
	 */
	int removeErrorEvents(long minId, long maxId) {
		ensureErrorsCount();
		SQLiteDatabase db = null;

		String filter = String.format(Locale.US, "%s >= %d AND %s <= %d", "id", minId, "id", maxId);
		int deleted = -1;
		synchronized (this) {
			try {
				db = getWritableDatabase();
				deleted = db.delete("errors_payload_table", filter, null);
				errorCount.addAndGet(-deleted);
			} catch (SQLiteException e) {
				Log.eToGaOnly(true, TAG, "Failed to remove items from the errors payload db: ", e);
			} finally {
				if (db != null) {
					db.close();
				}
			}
		}
		return deleted;
	}
}
