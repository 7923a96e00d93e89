/*
 * Serves each user's tone "presets" table through an Android content provider and wraps the common
 * reads and writes in static helpers that call the ContentResolver. Every URI carries a user
 * segment, which picks the Database through Database.getInstance. /tones/all/{user} addresses the
 * whole table, /tones/remote/{user}/{id} a row by meta_tone_id, and /tones/db/{user}/{id} a row by
 * _id. Update and delete accept only the _id form, and insert accepts only the /all form. An
 * SQLiteException raised in insert, update or delete is caught and sent out as a broadcast, and
 * the caller then gets null or -1.
 */
package com.branera.amplifi.device.data;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteBlobTooBigException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOutOfMemoryException;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.branera.amplifi.cloud.sync.SyncOp;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

public class TonesContentProvider extends ContentProvider {

	/**
	 * Sent as the DB_ERROR_EVENT_CODE extra: OUT_OF_MEMORY for SQLite out-of-memory or
	 * blob-too-big failures, OTHER for any other SQLiteException.
	 */
	public static enum DatabaseErrorCode {
		OUT_OF_MEMORY, OTHER
	}

	private static final String BASE_PATH = "tones";

	public static final String AUTHORITY = "com.branera.firehawk.provider";
	public static String DB_ERROR_EVENT = "TonesContentProvider/DatabaseError";
	public static final String DB_ERROR_EVENT_CODE = "TonesContentProvider/DatabaseError/Code";
	public static final String TAG = TonesContentProvider.class.getSimpleName();

	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + BASE_PATH + "/all/");
	public static final Uri REMOTE_TONE_URI = Uri.parse("content://" + AUTHORITY + "/" + BASE_PATH + "/remote/");
	public static final Uri DB_TONE_URI = Uri.parse("content://" + AUTHORITY + "/" + BASE_PATH + "/db/");

	// used for the UriMatcher
	private static final int TONES = 0;
	private static final int TONE_META_ID = 1;
	private static final int TONE_DB_ID = 2;

	/**
	 * "*" matches one segment of any text (the user) and "#" only digits (the id), so
	 * /tones/db/u1/abc matches nothing and reaches the default branch that throws.
	 */
	private static final UriMatcher toneURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		toneURIMatcher.addURI(AUTHORITY, BASE_PATH + "/all/*", TONES);
		toneURIMatcher.addURI(AUTHORITY, BASE_PATH + "/remote/*/#", TONE_META_ID);
		toneURIMatcher.addURI(AUTHORITY, BASE_PATH + "/db/*/#", TONE_DB_ID);
	}

	private static Uri getRemoteToneUriForUser(String userName) {
		return getUriForUser(REMOTE_TONE_URI, userName);
	}
	private static Uri getDbToneUriForUser(String userName) {
		return getUriForUser(DB_TONE_URI, userName);
	}
	/**
	 * The user name is added as a single encoded path segment, so the provider reads it back as
	 * one path element.
	 */
	private static Uri getUriForUser(Uri initUri, String userName) {
		return initUri.buildUpon().appendPath(userName).build();
	}

	/**
	 * Nothing is opened here; each request resolves its database from the user segment of its URI.
	 */
	@Override
	public boolean onCreate() {
		return true;
	}

	private Database getDatabaseForUser(String userId){
		return Database.getInstance(userId, getContext());
	}

	/**
	 * Returns null for every URI, so no MIME type is reported.
	 */
	@Override
	public String getType(Uri uri) {
		return null;
	}

	/**
	 * Validates the projection before matching the URI, so bad columns fail without touching the
	 * database; an unknown URI throws IllegalArgumentException, which is not caught here.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

		// Using SQLiteQueryBuilder instead of query() method
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();

		// Check if the caller has requested a column which does not exist
		checkColumns(projection);

		// Select table
		queryBuilder.setTables("presets");

		int uriType = toneURIMatcher.match(uri);
		List<String> pathSegments = uri.getPathSegments();

		String userId;
		switch (uriType) {
			case TONES: // /tones/all/{user}
				// For /tones/all/u1 the segments are [tones, all, u1], so the user is the last
				// one.
				userId = pathSegments.get(pathSegments.size() - 1);
				break;
			case TONE_META_ID: // /tones/remote/{user}/{id}
				// For /tones/remote/u1/42 the segments are [tones, remote, u1, 42]: the user is
				// second to last and 42 is the id.
				userId = pathSegments.get(pathSegments.size() - 2);
				// SQLiteQueryBuilder joins this fixed condition with the caller's selection using
				// AND, so a selection can only narrow the id match.
				queryBuilder.appendWhere("meta_tone_id" + "=" + uri.getLastPathSegment());
				break;
			case TONE_DB_ID: // /tones/db/{user}/{id}
				userId = pathSegments.get(pathSegments.size() - 2);
				queryBuilder.appendWhere("_id" + "=" + uri.getLastPathSegment());
				break;
			default:
				throw new IllegalArgumentException("Unknown URI: " + uri);
		}

		Database db = getDatabaseForUser(userId);
		SQLiteDatabase database = db.getWritableDatabase();
		Cursor cursor = queryBuilder.query(database, projection, selection, selectionArgs, null,	null, sortOrder);

		// Registers the cursor for change notifications on the requested URI, so the notifyChange
		// calls in insert, update and delete make it reload.
		cursor.setNotificationUri(getContext().getContentResolver(), uri);

		return cursor;
	}

	/**
	 * Only /tones/all/{user} is accepted. The result is the relative URI "tones/{id}", not a
	 * content URI, and insertTone reads the id from its second segment.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {

		int uriType = toneURIMatcher.match(uri);
		long id;
		Uri result = null;

		try{
			switch (uriType) {
				case TONES:
					// /tones/all/{user}
					String userId = uri.getLastPathSegment();
					Database db = getDatabaseForUser(userId);
					id = db.getWritableDatabase().insertOrThrow("presets", null, values);
					// Notifies only the /all URI of this user, which is what the list cursors from
					// getTones are registered on.
					getContext().getContentResolver().notifyChange(uri, null);
					result = Uri.parse(BASE_PATH + "/" + id);
					break;
				case TONE_META_ID:
				case TONE_DB_ID:
				default:
					throw new IllegalArgumentException("Unknown URI: " + uri);
			}
		} catch (SQLiteException e){
			// After the broadcast, result is still null, and the caller sees that as the failure.
			handleSQLLiteException(e);
		}

		return result;
	}

	/**
	 * Returns the number of changed rows, or -1 when SQLite failed and the error broadcast was
	 * sent instead.
	 */
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {

		int uriType = toneURIMatcher.match(uri);
		List<String> pathSegments = uri.getPathSegments();
		SQLiteDatabase sqlDB;
		String id;
		int rowsUpdated = -1;

		try{
			switch (uriType) {
				case TONES:
				case TONE_META_ID:
					throw new IllegalArgumentException("By architecture design we do not allow to tone update by selection or meta_id. Uri: " + uri);
				case TONE_DB_ID:
					id = uri.getLastPathSegment();
					String userId = pathSegments.get(pathSegments.size() - 2);
					Database db = getDatabaseForUser(userId);
					sqlDB = db.getWritableDatabase();
					// A caller's selection can only narrow the row picked by _id; it is joined
					// in parentheses with "and".
					if (TextUtils.isEmpty(selection)) {
						rowsUpdated = sqlDB.update("presets", values, "_id" + "=" + id, null);
					} else {
						rowsUpdated = sqlDB.update("presets", values, "_id" + "=" + id
								+ " and (" + selection + ")", selectionArgs);
					}
					// Notifies even when no row matched, the tone lists of this user too.
					getContext().getContentResolver().notifyChange(uri, null);
					// The list URI is notified as well, because cursors from getTones watch
					// /tones/all/{user}, not the row URI.
					getContext().getContentResolver().notifyChange(getUriForUser(CONTENT_URI, userId), null);
					break;
				default:
					throw new IllegalArgumentException("Unknown URI: " + uri);
			}
		} catch (SQLiteException e){
			handleSQLLiteException(e);
		}
		return rowsUpdated;
	}

	/**
	 * Same flow as update: only an _id URI is accepted, an optional selection can only narrow that
	 * row, and the method returns -1 after an SQLite failure.
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {

		int uriType = toneURIMatcher.match(uri);
		List<String> pathSegments = uri.getPathSegments();
		SQLiteDatabase sqlDB;
		int rowsDeleted = -1;
		try{
			switch (uriType) {
				case TONES:
					throw new IllegalArgumentException("By architecture design we do not allow to tone removal by selection. Uri: " + uri);
				case TONE_META_ID:
					throw new IllegalArgumentException("By architecture design we do not allow to tone removal by meta_id. Uri: " + uri);
				case TONE_DB_ID:
					String userId = pathSegments.get(pathSegments.size() - 2);
					Database db = getDatabaseForUser(userId);
					sqlDB = db.getWritableDatabase();
					String id = uri.getLastPathSegment();
					if (TextUtils.isEmpty(selection)) {
						rowsDeleted = sqlDB.delete("presets", "_id" + "=" + id, null);
					} else {
						rowsDeleted = sqlDB.delete("presets", "_id" + "=" + id
								+ " and (" + selection + ")",	selectionArgs);
					}
					getContext().getContentResolver().notifyChange(uri, null);
					// The user's list URI is notified too, so open tone lists re-query and drop
					// the deleted row.
					getContext().getContentResolver().notifyChange(getUriForUser(CONTENT_URI, userId), null);
					break;
				default:
					throw new IllegalArgumentException("Unknown URI: " + uri);
			}
		} catch (SQLiteException e){
			handleSQLLiteException(e);
		}
		return rowsDeleted;
	}

	/**
	 * The enum travels as a serializable extra. Receivers tell a memory problem from any other
	 * database error by that extra alone.
	 */
	private void handleSQLLiteException(SQLiteException e) {
		Intent intent = new Intent(DB_ERROR_EVENT);

		if(e instanceof SQLiteOutOfMemoryException || e instanceof SQLiteBlobTooBigException){
			intent.putExtra(DB_ERROR_EVENT_CODE, DatabaseErrorCode.OUT_OF_MEMORY);
		}
		else{
			intent.putExtra(DB_ERROR_EVENT_CODE, DatabaseErrorCode.OTHER);
		}

		getContext().sendBroadcast(intent);
	}

	/**
	 * A null projection means all columns and skips the check. Duplicate names collapse in the
	 * set, so any repeated column is accepted if it exists.
	 */
	private void checkColumns(String[] projection) {

		String[] available = Database.getAvailableColumnsProjection();
		if (projection != null) {
			HashSet<String> requestedColumns = new HashSet<String>(Arrays.asList(projection));
			HashSet<String> availableColumns = new HashSet<String>(Arrays.asList(available));
			// Check if all columns which are requested are available
			if (!availableColumns.containsAll(requestedColumns)) {
				throw new IllegalArgumentException("Unknown columns in projection");
			}
		}
	}

	/**
	 * Always excludes rows whose sync_op equals SyncOp.DELETED's ordinal. The favorite flag is
	 * matched exactly, so false selects only non-favourites, not all tones.
	 */
	public static String getTonesSelectionForMetaData(boolean onlyFavourites, String searchMask) {
		String outMask = "sync_op" + " != " + SyncOp.DELETED.ordinal() + " and " +

				"favorite" + " = " + (onlyFavourites ? "1" : "0");

		if(searchMask != null){
			// A mask longer than 128 characters is shortened to its first 127 characters.
			searchMask = searchMask.length() > 128
					? searchMask.substring(0, 127) :
					searchMask;
			// Doubling single quotes keeps the mask inside the SQL string literal, e.g. "Bob's"
			// becomes "Bob''s" in meta_name like '%Bob''s%'.
			searchMask = searchMask.contains("'") ? searchMask.replace("'", "''") : searchMask;

			String nameLikeQuery =  "meta_name like '%" + searchMask + "%'";
			String styleLikeQuery = "meta_genre like '%" + searchMask + "%'";
			String substyleLikeQuery = "meta_subgenre like '%" + searchMask + "%'";
			String songLikeQuery = "meta_song like '%" + searchMask + "%'";
			String commentsLikeQuery = "meta_notes like '%" + searchMask + "%'";
			String authorLikeQuery = "meta_author like '%" + searchMask + "%'";
			String bandLikeQuery = "meta_band like '%" + searchMask + "%'";
			String guitaristLikeQuery = "meta_guitarist like '%" + searchMask + "%'";

			// The mask matches when any one of the eight text columns contains it, and this OR
			// group is ANDed with the sync_op and favorite conditions.
			outMask += " and " + "(" +
					nameLikeQuery + " OR " +
					styleLikeQuery + " OR " +
					substyleLikeQuery + " OR " +
					songLikeQuery + " OR " +
					commentsLikeQuery + " OR " +
					authorLikeQuery + " OR " +
					bandLikeQuery + " OR " +
					guitaristLikeQuery +
					")";}

		return outMask;
	}

	public static String getOrderByName() {
		return "meta_name";
	}

	/**
	 * Queries the user's /all URI sorted by meta_name and returns the open cursor, which the
	 * caller must close.
	 */
	public static Cursor getTones(Context context, boolean onlyFavourites, String searchMask, String userName){
		String[] projection = Database.getSimpleTonesProjection();
		String selection = TonesContentProvider.getTonesSelectionForMetaData(onlyFavourites, searchMask);
		String sortOrder = TonesContentProvider.getOrderByName();

		ContentResolver contentResolver = context.getContentResolver();
		return contentResolver.query(TonesContentProvider.getUriForUser(TonesContentProvider.CONTENT_URI, userName), projection, selection, null, sortOrder);

	}

	/**
	 * Looks a tone up by meta_tone_id, uses only the first matching row, closes the cursor and
	 * returns null when nothing matched.
	 */
	public static ToneDB getToneDBByRemoteId(Context context, long toneMetaId, String userName) {

		String[] projection = Database.getSimpleTonesProjection();
		ContentResolver contentResolver = context.getContentResolver();
		Uri forUser = TonesContentProvider.getRemoteToneUriForUser(userName);
		Uri toneUri = ContentUris.withAppendedId(forUser, toneMetaId);
		Cursor cursor = contentResolver.query(toneUri, projection, null, null, null);
		ToneDB result = null;

		if (cursor.moveToFirst()) {
			result = Database.createFromCursor(cursor);
		}

		cursor.close();
		return result;
	}

	public static ToneDB getToneDBByRowId(Context context, long databaseToneRowId, String userName) {

		String[] projection = Database.getSimpleTonesProjection();
		ContentResolver contentResolver = context.getContentResolver();
		ToneDB result = null;

		// -1 stands for "no row", so no query is made and null is returned.
		if(databaseToneRowId != -1L){
			try{

				Uri forUser = TonesContentProvider.getDbToneUriForUser(userName);
				Uri toneUri = ContentUris.withAppendedId(forUser, databaseToneRowId);

				Cursor cursor = contentResolver.query(toneUri, projection, null, null, null);

				if (cursor.moveToFirst()) {
					result = Database.createFromCursor(cursor);
				}

				cursor.close();
			}
			catch (IllegalArgumentException e) {
				Log.w(TonesContentProvider.TAG, "Couldn't find tone: " + databaseToneRowId);
			}
		}

		return result;
	}

	/**
	 * Returns the new row _id, or -1 when the provider returned null after an SQLite failure.
	 */
	public static long insertTone(Context context, ContentValues contentValues, String userName) {

		ContentResolver contentResolver = context.getContentResolver();
		Uri resultUri = contentResolver.insert(TonesContentProvider.getUriForUser(TonesContentProvider.CONTENT_URI, userName), contentValues);
		long rowId = -1L;

		if (resultUri != null) {
			// For the provider's result "tones/7" the segments are [tones, 7], so this parses 7.
			rowId = Long.parseLong(resultUri.getPathSegments().get(1));
		}

		return rowId;
	}

	/**
	 * Updates by row _id with no extra selection; the result is the row count, or -1 after an
	 * SQLite failure.
	 */
	public static int updateToneByRowId(Context context, long rowId, ContentValues contentValues, String userName) {

		ContentResolver contentResolver = context.getContentResolver();
		Uri forUser = TonesContentProvider.getDbToneUriForUser(userName);
		Uri toneUri = ContentUris.withAppendedId(forUser, rowId);
		return contentResolver.update(toneUri, contentValues, null, null);
	}

	/**
	 * Deletes by row _id with no extra selection; the result is the row count, or -1 after an
	 * SQLite failure.
	 */
	public static int deleteToneByRowId(Context context, long databaseToneRowId, String userName) {

		ContentResolver contentResolver = context.getContentResolver();
		Uri forUser = TonesContentProvider.getDbToneUriForUser(userName);
		Uri toneUri = ContentUris.withAppendedId(forUser, databaseToneRowId);
		return contentResolver.delete(toneUri, null, null);
	}

	/**
	 * Reads the source row by _id with the copy projection and passes the cursor to
	 * Database.copyTone with the new name and preset blob. It then inserts those values as a new
	 * row and returns its id, or -1.
	 */
	public static long copyToneForCollision(Context context, long dbRowId, String toneName, byte[] newPresetBlob, String userName) {

		String[] projection = Database.getCopyToneProjection();
		ContentResolver contentResolver = context.getContentResolver();

		Uri forUser = TonesContentProvider.getDbToneUriForUser(userName);
		Uri toneUri = ContentUris.withAppendedId(forUser, dbRowId);
		Cursor cursor = contentResolver.query(toneUri, projection, null, null, null);
		ContentValues contentValues = Database.copyTone(cursor, toneName, newPresetBlob);

		return insertTone(context, contentValues, userName);
	}
}
