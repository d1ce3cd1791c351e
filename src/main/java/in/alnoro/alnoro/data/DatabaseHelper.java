/*
 * Keeps one SQLite database on the device with three tables (friend profiles, messages, and series
 * and episode rows) and maps their rows to and from UserProfile, Message and Series objects.
 * getInstance builds the single helper on the application context, and the constructor opens the
 * writable database at once, so the data methods share the db field and never open it themselves.
 * onCreate defines the schema, and onUpgrade either adds one column in place or drops and rebuilds
 * the tables. Writes fill ContentValues and match rows by the CID or MID text key. Reads run SQL,
 * copy chosen columns into fresh model objects and close each cursor in a finally block, and
 * episode reads also check a file under the public Downloads folder.
 */
package in.alnoro.alnoro.data;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import in.alnoro.alnoro.AlnoroApplication;
import in.alnoro.alnoro.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * Set by the first getInstance call and then reused for the rest of the process; nothing in
     * this class resets it.
     */
    private static DatabaseHelper sInstance;

    private static String TAG = DatabaseHelper.class.getSimpleName();

    // Database Info
    private static final String DATABASE_NAME = "alnoro";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on the next open. Only the step
     * from 27 to 28 keeps existing rows; any other jump empties every table.
     */
    private static final int DATABASE_VERSION = 28 ;

    // Table Names
    public static final String TBL_FRIENDS = "tbl_friends";
    /**
     * onCreate does not build this table; it appears only in the DROP statements of onUpgrade.
     */
    public static final String TBL_GROUPS = "tbl_groups";
    public static final String TBL_MESSAGES = "tbl_messages";
    public static final String TBL_CASTS = "tbl_casts";

    /**
     * Opened writable in the constructor and used by every query and write method below.
     */
    private SQLiteDatabase db = null;

    /**
     * Always the application context, because only getInstance calls the constructor; it is read
     * only for the shared preferences in getAllPushedMessagesAfterLastPull.
     */
    private Context mcontext;
    /**
     * Constructor should be private to prevent direct instantiation.
     * make call to static method "getInstance()" instead.
     */
    private DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        mcontext = context;
        // Opening here runs onCreate or onUpgrade inside the constructor, so the schema work
        // happens on whatever thread makes the first getInstance call.
        db = this.getWritableDatabase();
    }

    /**
     * Returns the shared helper and creates it on the first call; the context argument of later
     * calls is ignored.
     */
    public static DatabaseHelper getInstance(Context context) {
        // Use the application context, which will ensure that you
        // don't accidentally leak an Activity's context.
        if (sInstance == null) {
            sInstance = new DatabaseHelper(context.getApplicationContext());
        }
        return sInstance;
    }

    /**
     * Closes the shared handle but leaves sInstance set, so getInstance keeps returning this same
     * helper object afterwards.
     */
    public synchronized void close() {
        if(sInstance != null)
            db.close();
    }


    /**
     * Builds all three tables in one pass. Each has an INTEGER PRIMARY KEY _ID plus one UNIQUE
     * text key (CID for friends and casts, RAW for messages), and the REPLACE and IGNORE conflict
     * modes used by the insert methods act on those UNIQUE keys.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // create profile table
        String CREATE_FRIENDS_TABLE = "CREATE TABLE " + TBL_FRIENDS +
                "(" +
                UserProfile.TABLE._ID + " INTEGER PRIMARY KEY," +
                UserProfile.TABLE.CID + " TEXT," +
                UserProfile.TABLE.NAME + " TEXT," +
                UserProfile.TABLE.IMG + " TEXT," +
                UserProfile.TABLE.IMGV + " INTEGER," +
                UserProfile.TABLE.PRIORITY + " INTEGER ,"+
                UserProfile.TABLE.UPDATED + " INTEGER ,"+
                UserProfile.TABLE.TYPE + " INTEGER DEFAULT 0," +
                UserProfile.TABLE.PHONE + " TEXT, UNIQUE("+UserProfile.TABLE.CID+")" +
                ")";
        // UNIQUE(CID) is what lets the CONFLICT_REPLACE in createFriend overwrite an existing
        // friend instead of adding a second row. TYPE defaults to 0, the value that
        // getAllFriends(boolean) filters on.
        db.execSQL(CREATE_FRIENDS_TABLE);

        // create messages table
        String CREATE_MSGS_TABLE = "CREATE TABLE " + TBL_MESSAGES +
                "(" +
                Message.TABLE._ID + " INTEGER PRIMARY KEY," +
                Message.TABLE.MID + " TEXT," +
                Message.TABLE.TYPE + " INTEGER DEFAULT 0," +
                Message.TABLE.FROM + " TEXT," +
                Message.TABLE.CONTEXT + " TEXT," +
                Message.TABLE.RAW + " TEXT, " +
                Message.TABLE.READ + " INTEGER," +
                Message.TABLE.TO + " TEXT," +
                Message.TABLE.LOCATION + " TEXT," +
                Message.TABLE.DURATION + " INTEGER DEFAULT 0," +
                Message.TABLE.FAVOURITED + " INTEGER DEFAULT 0," +
                Message.TABLE.CHANNEL + " INTEGER DEFAULT 1002," +
                Message.TABLE.UPDATED + " INTEGER, UNIQUE("+Message.TABLE.RAW+")" +
                ")";
        // Uniqueness is on the RAW text, not on MID, so addIncomingMessage skips a payload that is
        // already stored with the same text, while two rows may still share a MID. Rows from
        // addOutgoingMessage have a NULL RAW, and SQLite treats NULLs as distinct in a UNIQUE
        // constraint, so those rows never collide.
        db.execSQL(CREATE_MSGS_TABLE);

        // create casts table
        String CREATE_CASTS_TABLE = "CREATE TABLE " + TBL_CASTS +
                "(" +
                Series.TABLE._ID + " INTEGER PRIMARY KEY," +
                Series.TABLE.CID + " TEXT," +
                Series.TABLE.CAT + " TEXT," +
                Series.TABLE.NAME + " TEXT," +
                Series.TABLE.TYPE + " INTEGER DEFAULT 0," +
                Series.TABLE.DESC + " TEXT," +
                Series.TABLE.COVER + " TEXT," +
                Series.TABLE.AUTHOR + " TEXT," +
                Series.TABLE.LANG + " TEXT," +
                Series.TABLE.DURATION + " INTEGER DEFAULT 0," +
                Series.TABLE.PROGRESS + " INTEGER DEFAULT 0," +
                Series.TABLE.SIZE + " INTEGER," +
                Series.TABLE.MEDIA + " TEXT," +
                Series.TABLE.PID + " TEXT," +
                Series.TABLE.STATUS + " INTEGER DEFAULT 1," +
                Series.TABLE.SUBSCRIBERS + " INTEGER DEFAULT 0," +
                Series.TABLE.HEARD + " INTEGER DEFAULT 0," +
                Series.TABLE.AUTHORED + " INTEGER DEFAULT 0," +
                Series.TABLE.SUBSCRIBED + " INTEGER DEFAULT 0," +
                Series.TABLE.SCORE + " INTEGER DEFAULT 0," +
                Series.TABLE.LISTENED + " INTEGER DEFAULT 0," +
                Series.TABLE.UPDATED + " INTEGER, UNIQUE("+Series.TABLE.CID+")" +
                ")";
        // Series and their episodes share this one table; TYPE tells them apart and PID links an
        // episode to its series. STATUS defaults to 1, and UNIQUE(CID) lets createCast replace a
        // row by id.
        db.execSQL(CREATE_CASTS_TABLE);
    }

    /**
     * Only the exact pair 27 to 28 is migrated in place; any other pair, such as 26 to 28, drops
     * the tables and rebuilds them empty through onCreate. For example, a device on 27 keeps its
     * rows and gains LISTENED = 0 on each cast, while a device on 25 loses all friends, messages
     * and casts.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
                + newVersion + ", which will destroy all old data");

        // alter table for all newly added columns
        if(oldVersion == 27 && newVersion == 28){
            // ADD COLUMN with a DEFAULT gives existing rows 0, the same value a fresh install gets
            // from onCreate, so getCast and getAllBookmarkedEpisodes can read LISTENED on both.
            String statement_to_exec = "ALTER TABLE " + TBL_CASTS +
                    " ADD COLUMN " + Series.TABLE.LISTENED + " INTEGER DEFAULT 0";
            db.execSQL(statement_to_exec);
        }
        else {
            // Drop old tables
            db.execSQL("DROP TABLE IF EXISTS " + TBL_FRIENDS);
            // IF EXISTS keeps each drop from failing when the table is absent, which is the case
            // for TBL_GROUPS because onCreate never creates it.
            db.execSQL("DROP TABLE IF EXISTS " + TBL_GROUPS);
            db.execSQL("DROP TABLE IF EXISTS " + TBL_MESSAGES);
            db.execSQL("DROP TABLE IF EXISTS " + TBL_GROUPS);
            db.execSQL("DROP TABLE IF EXISTS " + TBL_CASTS);
            // Create tables again
            onCreate(db);
        }
    }

    // Favourites contacts
    public List<UserProfile> getFavourites() {
        // Returns the friends whose PRIORITY equals 1, in storage order because there is no ORDER
        // BY; an empty match gives an empty list, not null. Only CID, NAME, PHONE and IMG are
        // copied. No method in this class writes PRIORITY, so a row matches only if PRIORITY is
        // set outside it.
        List<UserProfile> prods = new ArrayList<UserProfile>();
        // 1. build the query
        String selectQuery = "SELECT  * FROM " + TBL_FRIENDS + " WHERE " +
                UserProfile.TABLE.PRIORITY + "=1";

        // 2. get reference to writable DB
        Cursor c = db.rawQuery(selectQuery, null);
        // 3. go over each row, build entry and add it to list
        UserProfile td = null;
        try {
            // moveToFirst returns false on an empty result, which skips the do-while; otherwise
            // the loop runs until moveToNext passes the last row.
            if (c.moveToFirst()) {
                do {
                    td = new UserProfile();
                    td.setId(c.getString(c.getColumnIndex(UserProfile.TABLE.CID)));
                    td.setName(c.getString(c.getColumnIndex(UserProfile.TABLE.NAME)));
                    td.setContact(c.getString(c.getColumnIndex(UserProfile.TABLE.PHONE)));
                    td.setProfileImage(c.getString(c.getColumnIndex(UserProfile.TABLE.IMG)));
                    prods.add(td);
                } while (c.moveToNext());
            }
            c.close();
        }
        finally {
            if(c != null){
                c.close();
            }
        }
        return prods;
    }

    // All Friends
    public List<UserProfile> getAllFriends(boolean withAlnoro) {
        // Lists only TYPE 0 rows, newest UPDATED first, so a friend touched by updateFriendName or
        // updateProfileWithMessage moves to the top. createFriend never sets TYPE, so new friends
        // get the default 0 and appear here.
        List<UserProfile> prods = new ArrayList<UserProfile>();
        // 1. build the query
        String selectQuery = "SELECT  * FROM " + TBL_FRIENDS + " WHERE " +
                UserProfile.TABLE.TYPE + "=0 " +
                " ORDER BY " + UserProfile.TABLE.UPDATED + " DESC";

        // 2. get reference to writable DB
        Cursor c = db.rawQuery(selectQuery, null);
        // 3. go over each row, build entry and add it to list
        UserProfile td = null;
        try {
            if (c.moveToFirst()) {
                do {
                    td = new UserProfile();
                    td.setId(c.getString(c.getColumnIndex(UserProfile.TABLE.CID)));
                    td.setName(c.getString(c.getColumnIndex(UserProfile.TABLE.NAME)));
                    td.setContact(c.getString(c.getColumnIndex(UserProfile.TABLE.PHONE)));
                    td.setProfileImage(c.getString(c.getColumnIndex(UserProfile.TABLE.IMG)));
                    // UPDATED holds epoch milliseconds from new Date().getTime(), so it is read
                    // with getLong; getInt would truncate it.
                    td.setUpdated(c.getLong(c.getColumnIndex(UserProfile.TABLE.UPDATED)));
                    prods.add(td);
                } while (c.moveToNext());
            }
        }
        finally {
            if(c != null){
                c.close();
            }
        }
        return prods;
    }


    // Friend by id
    public UserProfile getFriendsById(String id) {
        // Returns a new UserProfile even when no row matches, so a miss shows only as unset
        // fields, unlike findFriendById, which returns null.
        UserProfile td = new UserProfile();
        // 1. build the query
        String selectQuery = "SELECT  * FROM " + TBL_FRIENDS + " WHERE " +
                UserProfile.TABLE.CID + "=?";

        // 2. get reference to writable DB
        Cursor c = db.rawQuery(selectQuery, new String[] { String.valueOf(id) });
        // 3. go over each row and fill the profile
        try {
            if (c.moveToFirst()) {
                // CID is UNIQUE, so this loop runs at most once for a real match.
                do {
                    td.setId(c.getString(c.getColumnIndex(UserProfile.TABLE.CID)));
                    td.setName(c.getString(c.getColumnIndex(UserProfile.TABLE.NAME)));
                    td.setContact(c.getString(c.getColumnIndex(UserProfile.TABLE.PHONE)));
                    td.setProfileImage(c.getString(c.getColumnIndex(UserProfile.TABLE.IMG)));
                    td.setUpdated(c.getLong(c.getColumnIndex(UserProfile.TABLE.UPDATED)));
                } while (c.moveToNext());
            }
        }
        finally {
            if(c != null){
                c.close();
            }
        }
        return td;
    }
    // All Friends
    public List<UserProfile> getAllFriends() {
        // Same mapping as the TYPE-filtered overload, but over all rows whatever their TYPE,
        // newest UPDATED first.
        List<UserProfile> prods = new ArrayList<UserProfile>();
        // 1. build the query
        String selectQuery = "SELECT  * FROM " + TBL_FRIENDS +
                " ORDER BY " + UserProfile.TABLE.UPDATED + " DESC";

        // 2. get reference to writable DB
        Cursor c = db.rawQuery(selectQuery, null);
        // 3. go over each row, build entry and add it to list
        UserProfile td = null;
        try {
            if (c.moveToFirst()) {
                do {
                    td = new UserProfile();
                    td.setId(c.getString(c.getColumnIndex(UserProfile.TABLE.CID)));
                    td.setName(c.getString(c.getColumnIndex(UserProfile.TABLE.NAME)));
                    td.setContact(c.getString(c.getColumnIndex(UserProfile.TABLE.PHONE)));
                    td.setProfileImage(c.getString(c.getColumnIndex(UserProfile.TABLE.IMG)));
                    td.setUpdated(c.getLong(c.getColumnIndex(UserProfile.TABLE.UPDATED)));
                    prods.add(td);
                } while (c.moveToNext());
            }
        }
        finally {
            if(c != null){
                c.close();
            }
        }
        return prods;
    }

    public UserProfile findFriend(String contact) {
        // Finds a friend by PHONE and returns null when none matches. PHONE is not UNIQUE, so if
        // two rows share a number the first row the query returns is used, and no ORDER BY fixes
        // which one that is.
        Cursor cursor = db.query(TBL_FRIENDS,
                new String[] {UserProfile.TABLE.CID, UserProfile.TABLE.NAME, UserProfile.TABLE.IMG,
                        UserProfile.TABLE.UPDATED, UserProfile.TABLE.IMGV,UserProfile.TABLE.TYPE }, UserProfile.TABLE.PHONE + "=?",
                new String[] { contact }, null, null, null, null);
        try {
            if (cursor.moveToFirst()) {
                if(cursor.getCount() == 0)
                    return null;
                UserProfile profile = new UserProfile();
                profile.setContact(contact);
                // Columns are read by position, so these indices must follow the projection array
                // above: 0 CID, 1 NAME, 2 IMG, 3 UPDATED.
                profile.setId(cursor.getString(0));
                profile.setName(cursor.getString(1));
                profile.setProfileImage(cursor.getString(2));
                profile.setUpdated(cursor.getLong(3));
                cursor.close();
                return profile;
            }
            return null;
        }
        finally {
            if(cursor != null){
                cursor.close();
            }
        }
    }

    public UserProfile findFriendById(String hash) {
        // Finds a friend by CID and returns null on a miss; the id on the result comes from the
        // argument, which equals the stored CID.
        Cursor cursor = db.query(TBL_FRIENDS,
                new String[] {UserProfile.TABLE.CID, UserProfile.TABLE.NAME, UserProfile.TABLE.IMG,
                        UserProfile.TABLE.PHONE, UserProfile.TABLE.UPDATED, UserProfile.TABLE.IMGV,UserProfile.TABLE.TYPE }, UserProfile.TABLE.CID + "=?",
                new String[] { hash }, null, null, null, null);
        try {
            if (cursor.moveToFirst()) {
                if(cursor.getCount() == 0)
                    return null;
                UserProfile profile = new UserProfile();
                // The projection order here differs from findFriend (1 NAME, 2 IMG, 3 PHONE, 4
                // UPDATED), so index changes must follow this method's own array.
                profile.setName(cursor.getString(1));
                profile.setProfileImage(cursor.getString(2));
                profile.setContact(cursor.getString(3));
                profile.setUpdated(cursor.getLong(4));
                profile.setId(hash);
                cursor.close();
                return profile;
            }
            return null;
        }finally {
            cursor.close();
        }
    }

    /**
     * Rewrites PHONE and sets UPDATED to now on the row whose CID equals grp.getId(); columns not
     * put here keep their values. If no row has that CID, nothing changes and nothing is inserted.
     */
    public void updateGroup(UserProfile grp) {
        ContentValues values = new ContentValues();
        values.put(UserProfile.TABLE.PHONE, grp.getContact());
        values.put(UserProfile.TABLE.UPDATED, new Date().getTime());
        // updating row
        long l = db.updateWithOnConflict(TBL_FRIENDS, values, UserProfile.TABLE.CID + " =?",
                new String[] { grp.getId() },SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void deleteGroup(UserProfile grp) {
        // Deletes the TBL_FRIENDS row with this CID, the same row that updateGroup writes;
        // TBL_GROUPS is not touched.
        long l = db.delete(TBL_FRIENDS, UserProfile.TABLE.CID + "=?", new String[]{grp.getId()});
    }

    /**
     * Removes every row whose MID matches, since MID is not UNIQUE, and returns true whether or
     * not a row was removed.
     */
    public boolean deleteMessage(Message msg) {
        //delete stuff from db
        long l = db.delete(TBL_MESSAGES, Message.TABLE.MID + "=?", new String[]{msg.getMessageId()});
        return true;
    }

    public long createCast(Series series) {

        // Upserts a series or episode: CONFLICT_REPLACE deletes any row with the same CID and
        // inserts this one, so a column left out below takes its default instead of keeping the
        // old value. For example, saving an episode whose getMedia is null stores MEDIA as NULL,
        // even if the earlier row had a path.
        ContentValues values = new ContentValues();
        values.put(Series.TABLE.CID, series.getId());
        values.put(Series.TABLE.CAT, series.getCatId());
        values.put(Series.TABLE.TYPE, series.getType());
        values.put(Series.TABLE.NAME, series.getName());
        values.put(Series.TABLE.COVER, series.getCoverImage());
        values.put(Series.TABLE.AUTHOR, series.getAuthor());
        values.put(Series.TABLE.DESC, series.getDesc());
        values.put(Series.TABLE.LANG, series.getLanguage());
        values.put(Series.TABLE.PROGRESS, series.getPlayProgress());
        values.put(Series.TABLE.DURATION, series.getDuration());
        values.put(Series.TABLE.SUBSCRIBERS, series.getFollowerCount());
        values.put(Series.TABLE.SUBSCRIBED, series.getSubscribed());
        values.put(Series.TABLE.LISTENED, series.getListened());

        // SCORE is written only for CAST_SERIES rows; other rows keep the default 0. getAllCasts
        // sorts series by this column.
        if(series.getType() == Series.CAST_SERIES){
            values.put(Series.TABLE.SCORE, series.getScore());
        }
        values.put(Series.TABLE.SIZE, series.getSize());
        // A null MEDIA, PID or CAT is left out of the values, which on a replace leaves that
        // column NULL in the new row.
        if(series.getMedia() != null)
            values.put(Series.TABLE.MEDIA, series.getMedia());
        if(series.getParentId() != null)
            values.put(Series.TABLE.PID, series.getParentId());
        if(series.getCatId() != null)
            values.put(Series.TABLE.CAT, series.getCatId());
        // The cast selects the long overload of ContentValues.put. AUTHORED is the DESC sort key
        // of getAllEpisodes.
        values.put(Series.TABLE.AUTHORED, (long) series.getAuthored());
        // UPDATED is set to the current epoch milliseconds on each save and is the DESC sort key
        // of getAllCastsByCategory.
        values.put(Series.TABLE.UPDATED, new Date().getTime());
        values.put(Series.TABLE.STATUS, series.getStatus());
        values.put(Series.TABLE.HEARD, series.getHeard());
        // Inserting Row
        long prod_id = 0;
        try{
            // insertWithOnConflict returns the new rowid, or -1 on error; the catch turns a thrown
            // SQLiteException into the same -1, so callers check for -1 in both cases.
            prod_id = db.insertWithOnConflict(TBL_CASTS, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }
        catch (SQLiteException e){
            Log.e(TAG, "Issue inserting into db ");
            prod_id = -1;
        }
        return prod_id;
    }

    public void updateSubscription(Series series) {
        // Reads the stored row first to choose between a narrow update and a full insert.
        Series sr = getCast(series.getId());
        // create or update
        if(sr != null){
            // For a stored row only SUBSCRIBED and HEARD change, with HEARD set to now. Other
            // stored columns such as PROGRESS and LISTENED survive; a createCast replace would
            // overwrite them from the passed object.
            sr.setHeard(new Date().getTime());
            ContentValues values = new ContentValues();
            values.put(Series.TABLE.SUBSCRIBED, series.getSubscribed());
            values.put(Series.TABLE.HEARD, sr.getHeard());
            long l = db.update(TBL_CASTS, values, Series.TABLE.CID + " =?",
                    new String[] { series.getId() });
        }
        else{
            // A series that is not yet stored is inserted whole with HEARD set to now, so it sorts
            // first in getAllBookmarkedEpisodes if it is an episode with SUBSCRIBED 1.
            series.setHeard(new Date().getTime());
            long l = createCast(series);
        }
    }

    public void updateProgess(Series cast) {
        // Writes only PROGRESS for the row with this CID; a missing row changes nothing and raises
        // no error.
        ContentValues values = new ContentValues();
        values.put(Series.TABLE.PROGRESS, cast.getPlayProgress());
        long l = db.update(TBL_CASTS, values, Series.TABLE.CID + " =?",
                new String[] { cast.getId() });
    }

    public void markAsListened(Series cast) {
        Log.d(TAG, "Marking "+cast.getName() + " as Listened");
        // The count is raised on the passed object and that value is written, so the stored
        // LISTENED becomes the caller's count plus one. For example, an object that was read with
        // 2 stores 3, even if the row meanwhile holds 5. The caller's object is changed as well.
        cast.setListened(cast.getListened() + 1);
        ContentValues values = new ContentValues();
        values.put(Series.TABLE.LISTENED, cast.getListened());
        long l = db.update(TBL_CASTS, values, Series.TABLE.CID + " =?",
                new String[] { cast.getId() });
    }

    // Get single cast profile using id
    public Series getCast(String castId) {
        Cursor c = null;
        try {
            // Returns null when no row has this CID. Otherwise it fills the common fields, and
            // only for CAST_EPISODE rows it also reads LISTENED, HEARD and MEDIA and checks for a
            // download.
            String query = "SELECT * FROM " + TBL_CASTS + " WHERE " + Series.TABLE.CID + "= ?" ;
            c = db.rawQuery(query, new String[] { String.valueOf(castId) });
            // Checking the count first handles the empty case, so the moveToFirst below is known
            // to land on a row.
            if (c.getCount() <= 0)
                return null;
            c.moveToFirst();
            Series td = new Series();
            td.setId(c.getString(c.getColumnIndex(Series.TABLE.CID)));
            td.setName(c.getString(c.getColumnIndex(Series.TABLE.NAME)));
            td.setDesc(c.getString(c.getColumnIndex(Series.TABLE.DESC)));
            td.setCatId(c.getString(c.getColumnIndex(Series.TABLE.CAT)));
            td.setCoverImage(c.getString(c.getColumnIndex(Series.TABLE.COVER)));
            td.setType(c.getInt(c.getColumnIndex(Series.TABLE.TYPE)));
            td.setSubscribed(c.getInt(c.getColumnIndex(Series.TABLE.SUBSCRIBED)));
            td.setPlayProgress(c.getInt(c.getColumnIndex(Series.TABLE.PROGRESS)));
            td.setDuration(c.getInt(c.getColumnIndex(Series.TABLE.DURATION)));
            td.setFollowerCount(c.getInt(c.getColumnIndex(Series.TABLE.SUBSCRIBERS)));
            td.setParentId(c.getString(c.getColumnIndex(Series.TABLE.PID)));
            if(td.getType() == Series.CAST_EPISODE) {
                td.setListened(c.getInt(c.getColumnIndex(Series.TABLE.LISTENED)));
                td.setHeard(c.getLong(c.getColumnIndex(Series.TABLE.HEARD)));
                td.setMedia(c.getString(c.getColumnIndex(Series.TABLE.MEDIA)));
                // An episode counts as downloaded when a file named by its CID exists in the
                // alnoro folder under the public Downloads directory; this check touches the file
                // system on each call.
                File download_file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)+"/alnoro", td.getId());
                td.setDownloaded(download_file.exists());
            }
            return td;
        }finally {
            // The finally also runs on the early null return, so the cursor is closed on every
            // path.
            if(c!= null)
                c.close();
        }
    }

    // All casts of a category
    public List<Series> getAllCastsByCategory(String cat) {
        // The argument is matched against PID, not CAT, among TYPE 0 rows, newest UPDATED first.
        // Each result is given the type CAST_SERIES whatever its stored TYPE.
        List<Series> series = new ArrayList<Series>();
        // 1. build the query
        String selectQuery = "SELECT  * FROM " + TBL_CASTS + " WHERE " +
                Series.TABLE.TYPE + "=0 AND " + Series.TABLE.PID +"=?" +
                " ORDER BY " + Series.TABLE.UPDATED + " DESC";

        // 2. get reference to writable DB
        Cursor c = db.rawQuery(selectQuery, new String[] { String.valueOf(cat) });
        // 3. go over each row, build entry and add it to list
        Series td;
        try {
            if (c.moveToFirst()) {
                do {
                    td = new Series();
                    td.setId(c.getString(c.getColumnIndex(Series.TABLE.CID)));
                    td.setCatId(c.getString(c.getColumnIndex(Series.TABLE.CAT)));
                    td.setName(c.getString(c.getColumnIndex(Series.TABLE.NAME)));
                    td.setDesc(c.getString(c.getColumnIndex(Series.TABLE.DESC)));
                    td.setCoverImage(c.getString(c.getColumnIndex(Series.TABLE.COVER)));
                    td.setLanguage(c.getString(c.getColumnIndex(Series.TABLE.LANG)));
                    td.setType(Series.CAST_SERIES);
                    td.setSubscribed(c.getInt(c.getColumnIndex(Series.TABLE.SUBSCRIBED)));
                    td.setDuration(c.getInt(c.getColumnIndex(Series.TABLE.DURATION)));
                    td.setFollowerCount(c.getInt(c.getColumnIndex(Series.TABLE.SUBSCRIBERS)));
                    if (td.getType() == Series.CAST_EPISODE)
                        td.setMedia(c.getString(c.getColumnIndex(Series.TABLE.MEDIA)));
                    // Unlike getCast and getAllEpisodes, the downloaded flag here depends only on
                    // whether getMedia is non-null; no file is checked.
                    td.setDownloaded((td.getMedia() == null) ? false:true);
                    Log.d(TAG,"Cast Media = "+ td.getMedia() +", downloaded = "+td.isDownloaded());
                    series.add(td);
                } while (c.moveToNext());
            }
        }
        finally {
            if(c != null){
                c.close();
            }
        }
        return series;
    }

    // All casts
    public List<Series> getAllCasts(boolean unseenOnly) {
        // Lists series with TYPE CAST_SERIES and STATUS ENABLED, highest SCORE first; rows saved
        // without a SCORE sort as 0. The constants are joined into the SQL text, not bound as
        // parameters.
        List<Series> series = new ArrayList<Series>();
        // 1. build the query
        String selectQuery = "SELECT  * FROM " + TBL_CASTS + " WHERE " +
                Series.TABLE.TYPE + "="+ Series.CAST_SERIES + " AND " + Series.TABLE.STATUS + "="+Series.ENABLED +
                " ORDER BY " + Series.TABLE.SCORE + " DESC";

        // 2. get reference to writable DB
        Cursor c = db.rawQuery(selectQuery, null);
        // 3. go over each row, build entry and add it to list
        Series td;
        try {
            if (c.moveToFirst()) {
                do {
                    td = new Series();
                    td.setId(c.getString(c.getColumnIndex(Series.TABLE.CID)));
                    td.setCatId(c.getString(c.getColumnIndex(Series.TABLE.CAT)));
                    td.setName(c.getString(c.getColumnIndex(Series.TABLE.NAME)));
                    td.setDesc(c.getString(c.getColumnIndex(Series.TABLE.DESC)));
                    td.setCoverImage(c.getString(c.getColumnIndex(Series.TABLE.COVER)));
                    td.setLanguage(c.getString(c.getColumnIndex(Series.TABLE.LANG)));
                    td.setType(Series.CAST_SERIES);
                    td.setSubscribed(c.getInt(c.getColumnIndex(Series.TABLE.SUBSCRIBED)));
                    td.setDuration(c.getInt(c.getColumnIndex(Series.TABLE.DURATION)));
                    td.setFollowerCount(c.getInt(c.getColumnIndex(Series.TABLE.SUBSCRIBERS)));
                    series.add(td);
                } while (c.moveToNext());
            }
        }
        finally {
            if(c != null){
                c.close();
            }
        }
        return series;
    }

    // All episodes
    public List<Series> getAllEpisodes(Series series) {
        // Returns the episodes of the given series: TYPE CAST_EPISODE, PID equal to series.getId()
        // and STATUS ENABLED, newest AUTHORED first. An unknown id gives an empty list.
        List<Series> casts = new ArrayList<Series>();
        String selectQuery = "SELECT  * FROM " + TBL_CASTS +
                " WHERE " +
                Series.TABLE.TYPE + "= " + Series.CAST_EPISODE;
        selectQuery += " AND " + Series.TABLE.PID + "= ?" +
                " AND " + Series.TABLE.STATUS + "="+Series.ENABLED;
        selectQuery += " ORDER BY " + Series.TABLE.AUTHORED + " DESC";
        Log.d(TAG,selectQuery);
        // 3. go over each row, build entry and add it to list
        Series td;
        Cursor c = db.rawQuery(selectQuery, new String[] { String.valueOf(series.getId()) });
        try {
            if (c.moveToFirst()) {
                do {
                    td = new Series();
                    td.setId(c.getString(c.getColumnIndex(Series.TABLE.CID)));
                    td.setName(c.getString(c.getColumnIndex(Series.TABLE.NAME)));
                    td.setDesc(c.getString(c.getColumnIndex(Series.TABLE.DESC)));
                    td.setCoverImage(c.getString(c.getColumnIndex(Series.TABLE.COVER)));
                    td.setType(c.getInt(c.getColumnIndex(Series.TABLE.TYPE)));
                    td.setAuthor(c.getString(c.getColumnIndex(Series.TABLE.AUTHOR)));
                    // PID is taken from the argument rather than from the row; the two are equal
                    // because the query filtered on it.
                    td.setParentId(series.getId());
                    td.setLanguage(c.getString(c.getColumnIndex(Series.TABLE.LANG)));
                    td.setCatId(c.getString(c.getColumnIndex(Series.TABLE.CAT)));
                    td.setHeard(c.getLong(c.getColumnIndex(Series.TABLE.HEARD)));
                    td.setPlayProgress(c.getInt(c.getColumnIndex(Series.TABLE.PROGRESS)));
                    td.setDuration(c.getInt(c.getColumnIndex(Series.TABLE.DURATION)));
                    td.setSubscribed(c.getInt(c.getColumnIndex(Series.TABLE.SUBSCRIBED)));
                    td.setAuthored(c.getLong(c.getColumnIndex(Series.TABLE.AUTHORED)));
                    td.setMedia(c.getString(c.getColumnIndex(Series.TABLE.MEDIA)));
                    // check if downloaded
                    File download_file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)+"/alnoro", td.getId());
                    // The flag is only set to true here; for an episode with no file,
                    // setDownloaded is not called.
                    if(download_file.exists())
                        td.setDownloaded(true);
                    // Add to list
                    casts.add(td);
                } while (c.moveToNext());
            }
            Log.d(TAG,"# of casts "+casts.size());
        }finally {
            if(c!= null)
                c.close();
        }
        return casts;
    }

    // Bookmarked episodes
    public List<Series> getAllBookmarkedEpisodes() {
        // Returns episodes with SUBSCRIBED = 1 from every series, most recent HEARD first, so
        // episodes just touched by updateSubscription come first. Unlike getAllEpisodes, this
        // query has no STATUS filter.
        List<Series> episodes = new ArrayList<Series>();
        String selectQuery = "SELECT  * FROM " + TBL_CASTS +
                " WHERE " +
                Series.TABLE.TYPE + "= " + Series.CAST_EPISODE;
        selectQuery += " AND " + Series.TABLE.SUBSCRIBED + "= 1";
        selectQuery += " ORDER BY " + Series.TABLE.HEARD + " DESC";

        // 3. go over each row, build entry and add it to list
        Series td;
        Cursor c = db.rawQuery(selectQuery, null);
        try {
            if (c.moveToFirst()) {
                do {
                    td = new Series();
                    td.setId(c.getString(c.getColumnIndex(Series.TABLE.CID)));
                    td.setCatId(c.getString(c.getColumnIndex(Series.TABLE.CAT)));
                    td.setName(c.getString(c.getColumnIndex(Series.TABLE.NAME)));
                    td.setDesc(c.getString(c.getColumnIndex(Series.TABLE.DESC)));
                    td.setCoverImage(c.getString(c.getColumnIndex(Series.TABLE.COVER)));
                    td.setAuthor(c.getString(c.getColumnIndex(Series.TABLE.AUTHOR)));
                    td.setLanguage(c.getString(c.getColumnIndex(Series.TABLE.LANG)));
                    td.setType(c.getInt(c.getColumnIndex(Series.TABLE.TYPE)));
                    td.setParentId(c.getString(c.getColumnIndex(Series.TABLE.PID)));
                    td.setHeard(c.getLong(c.getColumnIndex(Series.TABLE.HEARD)));
                    td.setDuration(c.getInt(c.getColumnIndex(Series.TABLE.DURATION)));
                    td.setPlayProgress(c.getInt(c.getColumnIndex(Series.TABLE.PROGRESS)));
                    td.setSubscribed(c.getInt(c.getColumnIndex(Series.TABLE.SUBSCRIBED)));
                    td.setListened(c.getInt(c.getColumnIndex(Series.TABLE.LISTENED)));
                    td.setMedia(c.getString(c.getColumnIndex(Series.TABLE.MEDIA)));
                    // check if downloaded
                    File download_file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)+"/alnoro", td.getId());
                    if(download_file.exists())
                        td.setDownloaded(true);
                    // Add to list
                    episodes.add(td);
                } while (c.moveToNext());
            }
        }finally {
            if(c!= null)
                c.close();
        }
        return episodes;
    }

    // ------------------------ "USERS" table methods ----------------//

    /*
     * Creating a user
     */
    public long createFriend(UserProfile kp) {
        ContentValues values = new ContentValues();

        // Without an id, the CID is computed with Utils.md5 from the contact, so saving the same
        // number again without an id gives the same key and replaces that row.
        if(kp.getId() != null)
            values.put(UserProfile.TABLE.CID, kp.getId());
        else
            values.put(UserProfile.TABLE.CID, Utils.md5(kp.getContact()));
        values.put(UserProfile.TABLE.NAME, kp.getName());
        values.put(UserProfile.TABLE.PHONE, kp.getContact());
        values.put(UserProfile.TABLE.IMG, kp.getProfileImage());
        values.put(UserProfile.TABLE.IMGV, new Date().getTime());
        // IMGV and UPDATED both take the current time. Because of CONFLICT_REPLACE, a friend saved
        // again loses any stored PRIORITY and TYPE, which become NULL and the default 0. The
        // result is the rowid, or -1 on error.
        values.put(UserProfile.TABLE.UPDATED, new Date().getTime());
        // Inserting Row
        long prod_id = db.insertWithOnConflict(TBL_FRIENDS, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        return prod_id;
    }

    /**
     * Changes NAME and sets UPDATED to now for this CID, which moves the friend to the top of the
     * lists ordered by UPDATED.
     */
    public void updateFriendName(UserProfile profile) {
        ContentValues values = new ContentValues();
        values.put(UserProfile.TABLE.NAME, profile.getName());
        values.put(UserProfile.TABLE.UPDATED, new Date().getTime());
        // updating row
        long l = db.update(TBL_FRIENDS, values, UserProfile.TABLE.CID + " =?",
                new String[] { profile.getId() });

    }

    public void deleteFriend(UserProfile profile) {
        // 1. delete
        long l = db.delete(TBL_FRIENDS, UserProfile.TABLE.CID + "=?", new String[] { profile.getId() });
    }

    /**
     * IMG itself is not changed; only the IMGV and UPDATED timestamps move to now, for the row
     * with this CID.
     */
    public void updateProfileImage(UserProfile profile) {
        ContentValues values = new ContentValues();
        values.put(UserProfile.TABLE.IMGV, new Date().getTime());
        values.put(UserProfile.TABLE.UPDATED, new Date().getTime());

        // updating row
        long l = db.update(TBL_FRIENDS, values, UserProfile.TABLE.CID + " =?",
                new String[] { profile.getId() });
    }

    /**
     * Matches by PHONE, which is not UNIQUE, so every friend row with that number gets the new
     * UPDATED time.
     */
    public void updateProfileWithMessage(String phone) {
        // just update timestamp
        ContentValues values = new ContentValues();
        values.put(UserProfile.TABLE.UPDATED, new Date().getTime());
        // updating row
        long l = db.update(TBL_FRIENDS, values, UserProfile.TABLE.PHONE + " =?",
                new String[] { phone });
    }

    /**
     * Matches by the UNIQUE CID, so at most one row gets the new UPDATED time.
     */
    public void updateProfileWithMessageById(String hash) {
        // just update timestamp
        ContentValues values = new ContentValues();
        values.put(UserProfile.TABLE.UPDATED, new Date().getTime());
        // updating row
        long l = db.update(TBL_FRIENDS, values, UserProfile.TABLE.CID + " =?",
                new String[] { hash });
    }
    //get all push messages after last pull
    public List<Message> getAllPushedMessagesAfterLastPull() {
        List<Message> messages = new ArrayList<Message>();
        // check for last pulled
        SharedPreferences prefs = mcontext.getSharedPreferences(AlnoroApplication.PREFS, 0);
        // The stored text is joined into the SQL unquoted, so it has to be a plain number. The
        // default "0" selects every matching row whose UPDATED is greater than 0.
        final String ts = prefs.getString("lastpulledts", "0");
        //1. build query
        String selectQuery = "SELECT * FROM " + TBL_MESSAGES
                + " WHERE " + Message.TABLE.CHANNEL +"='20' AND UPDATED > "+ts;

        // 2. get reference to writable DB
        Cursor c = db.rawQuery(selectQuery, null);
        // 3. go over each row, build message and add it to list
        Message message;

        try {
            if (c.moveToFirst()) {
                do {
                    message = new Message();
                    String msgId = c.getString(c
                            .getColumnIndex(Message.TABLE.MID));
                    // Only MID is copied into each Message; the other fields are left unset.
                    message.setMessageId(msgId);
                    messages.add(message);
                } while (c.moveToNext());
            }
        }finally {
            if(c != null)
                c.close();
        }

        return messages;
    }

    public Message getLastPulledMessage() {
        Message message = null;
        return message;
    }

    // ------------------------ "Message" table methods ----------------//

    public long addIncomingMessage(Message message, String rawMsg, boolean read) {
        // Stores an incoming payload keyed by its RAW text; with CONFLICT_IGNORE, a RAW that is
        // already present is not inserted a second time. MID is not written here.
        ContentValues values = new ContentValues();
        values.put(Message.TABLE.TYPE, message.getType());
        // FROM stores the sender's contact, while addOutgoingMessage stores a name in the same
        // column.
        values.put(Message.TABLE.FROM, message.getFrom().getContact());
        if(read)
            values.put(Message.TABLE.READ, 1);
        else
            values.put(Message.TABLE.READ, 0);
        // UPDATED comes from message.getWhen(), not from the clock, so the ordering follows the
        // message's own time.
        values.put(Message.TABLE.UPDATED, message.getWhen());
        values.put(Message.TABLE.RAW, rawMsg);
        // Inserting Row
        long prod_id = db.insertWithOnConflict(TBL_MESSAGES, null, values, SQLiteDatabase.CONFLICT_IGNORE);
        return prod_id;
    }

    public long addOutgoingMessage(Message message, int status) {
        // The status argument goes into READ, using the codes documented on markMessageAsSent.
        // There is no RAW here, so the UNIQUE constraint never fires and each call adds a row,
        // even for a repeated MID.
        ContentValues values = new ContentValues();
        values.put(Message.TABLE.MID, message.getMessageId());
        values.put(Message.TABLE.TYPE, message.getType());
        // A null sender leaves FROM as NULL.
        if(message.getFrom() != null)
            values.put(Message.TABLE.FROM, message.getFrom().getName());
        values.put(Message.TABLE.READ, status);
        values.put(Message.TABLE.UPDATED, new Date().getTime());
        // Inserting Row
        long prod_id = db.insertWithOnConflict(TBL_MESSAGES, null, values, SQLiteDatabase.CONFLICT_IGNORE);
        return prod_id;
    }

    /**
     * An outgoing row's READ holds its status: 0 unsent, 1 sent, 2 delivered, 3 discarded.
     */
    public void markMessageAsSent(Message message) {
        // Updates every row with this MID; an unknown MID changes nothing.
        ContentValues values = new ContentValues();
        values.put(Message.TABLE.READ, 1);
        long l = db.update(TBL_MESSAGES, values, Message.TABLE.MID + " =?",
                new String[] { message.getMessageId() });
    }

    public void updateMessageID(Message message, String newmsgid) {
        // Rewrites the MID key itself, so later status calls must pass a Message that carries the
        // new id; the passed object is not updated here.
        ContentValues values = new ContentValues();
        values.put(Message.TABLE.MID, newmsgid);
        long l = db.update(TBL_MESSAGES, values, Message.TABLE.MID + " =?",
                new String[] { message.getMessageId() });
    }

    public void markMessageAsDelivered(Message message) {
        ContentValues values = new ContentValues();
        values.put(Message.TABLE.READ, 2);
        long l = db.update(TBL_MESSAGES, values, Message.TABLE.MID + " =?",
                new String[] { message.getMessageId() });
    }

    public void markMessageAsDiscarded(Message message) {
        ContentValues values = new ContentValues();
        values.put(Message.TABLE.READ, 3);
        long l = db.update(TBL_MESSAGES, values, Message.TABLE.MID + " =?",
                new String[] { message.getMessageId() });
    }

    public void markMessageAsUnSent(Message message) {
        ContentValues values = new ContentValues();
        values.put(Message.TABLE.READ, 0);
        long l = db.update(TBL_MESSAGES, values, Message.TABLE.MID + " =?",
                new String[] { message.getMessageId() });
    }

    public void markMessageAsHeard(Message message) {
        // Writes READ = 1, the same value markMessageAsSent uses, so a row cannot tell these two
        // states apart.
        ContentValues values = new ContentValues();
        values.put(Message.TABLE.READ, 1);
        long l = db.update(TBL_MESSAGES, values, Message.TABLE.MID + " =?",
                new String[] { message.getMessageId() });
    }

    public void favouriteMessage(Message message) {
        // update message status
        ContentValues values = new ContentValues();
        // Sets FAVOURITED to 1 on each row with this MID.
        values.put(Message.TABLE.FAVOURITED, 1);
        long l = db.update(TBL_MESSAGES, values, Message.TABLE.MID + " =?",
                new String[] { message.getMessageId() });
    }
    public int getUnreadMessageCount(UserProfile profile) {
        // Counts READ = 0 rows over the whole table by loading them and taking the cursor size, so
        // unsent outgoing rows, which also hold 0, are counted too.
        String countQuery = "SELECT  * FROM " + TBL_MESSAGES
                + " WHERE " + Message.TABLE.READ + "= 0";

        Cursor cursor = db.rawQuery(countQuery, null);
        int cnt = cursor.getCount();
        cursor.close();
        return cnt;
    }

    public Message getLastRecord(UserProfile from, boolean unplayedOnly) {
        //1. build query
        Message message = null;
        String selectQuery = "SELECT  * FROM " + TBL_MESSAGES
                + " WHERE " + Message.TABLE.TYPE + "=20";
        String[] args = null;
        // When a profile is given, its id is compared with the TO column through a bound
        // parameter; otherwise no parameters are passed.
        if(from != null) {
            selectQuery += " AND " + Message.TABLE.TO + "=?";
            args = new String[] { String.valueOf(from.getId()) };
        }
        if(unplayedOnly)
            selectQuery += " AND " + Message.TABLE.READ + "=0";

        selectQuery += " ORDER BY " + Message.TABLE.UPDATED + " ASC";

        // 2. get reference to writable DB
        Cursor c = db.rawQuery(selectQuery, args);

        try{
            // Only the presence of a row is used. The result is null when nothing matches, and
            // otherwise a Message that holds just the from argument.
            if (c.moveToFirst()) {
                message = new Message();
                message.setFrom(from);
            }
        }
        finally {
            if(c != null)
                c.close();
        }

        return message;
    }

    public List<Message> getAllOfflineMessagesToSend() {
        // Gathers READ = 0 rows, newest UPDATED first. Each Message gets its MID and a sender
        // whose name is the stored FROM text.
        List<Message> messages = new ArrayList<Message>();
        // 1. build the query
        String selectQuery = "SELECT  * FROM " + TBL_MESSAGES
                + " WHERE READ = 0" ;

        selectQuery += " ORDER BY " + Message.TABLE.UPDATED + " DESC";

        // 2. get reference to writable DB
        Cursor c = db.rawQuery(selectQuery, null);
        Calendar when = Calendar.getInstance();
        Message message;
        try {

            if (c.moveToFirst()) {
                do {
                    message = new Message();
                    String msgId = c.getString(c
                            .getColumnIndex(Message.TABLE.MID));
                    message.setMessageId(msgId);
                    // get from user
                    String fromContact = c
                            .getString(c.getColumnIndex(Message.TABLE.FROM));
                    UserProfile from = new UserProfile();
                    from.setName(fromContact);
                    message.setFrom(from);
                    String location = c.getString(c.getColumnIndex(Message.TABLE.LOCATION));

                    messages.add(message);
                } while (c.moveToNext());
            }
        }
        finally {
            if(c != null)
                c.close();
        }
        return messages;
    }

    // get the send status of a message having a specific messageid
    public int getMessageStatusById(String mid) {
        // Returns READ of the last matching row, or -1 when the MID is unknown, so a miss cannot
        // be mistaken for one of the 0 to 3 status codes.
        int status = -1;
        // 1. build the query
        String selectQuery = "SELECT  * FROM " + TBL_MESSAGES
                + " WHERE MID = ?" ;

        // 2. get reference to writable DB
        Cursor c = db.rawQuery(selectQuery, new String[] { String.valueOf(mid) });
        Calendar when = Calendar.getInstance();
        try{
            if (c.moveToFirst()) {
                do {
                    // get read update
                    status = c.getInt(c.getColumnIndex(Message.TABLE.READ));
                } while (c.moveToNext());
            }
        }
        finally {
            if(c != null)
                c.close();
        }
        return status;
    }

    // get a message having a specific messageid
    public Message getMessageById(String mid) {
        // Returns null when nothing matches; if several rows share the MID, the last one read
        // wins. The stored FROM fills both the contact and the name of the sender.
        Message message = null;
        // 1. build the query
        String selectQuery = "SELECT  * FROM " + TBL_MESSAGES
                + " WHERE MID = ?" ;

        // 2. get reference to writable DB
        Cursor c = db.rawQuery(selectQuery, new String[] { String.valueOf(mid) });
        Calendar when = Calendar.getInstance();
        try{
            if (c.moveToFirst()) {
                do {
                    message = new Message();
                    String msgId = c.getString(c
                            .getColumnIndex(Message.TABLE.MID));
                    message.setMessageId(msgId);
                    // get from user
                    String fromContact = c
                            .getString(c.getColumnIndex(Message.TABLE.FROM));
                    UserProfile from = new UserProfile();
                    from.setContact(fromContact);
                    from.setName(fromContact);
                    message.setFrom(from);
                    String location = c.getString(c.getColumnIndex(Message.TABLE.LOCATION));
                } while (c.moveToNext());
            }
        }
        finally {
            if(c != null)
                c.close();
        }
        return message;
    }

    public void markAllMessagesAsHeard() {
        // UPDATED > ? with a bound "0" matches every row with a positive time, because SQLite
        // applies the INTEGER affinity of the column to the parameter and compares numerically.
        // Outgoing rows with READ 0 are set to 1 as well.
        ContentValues values = new ContentValues();
        values.put(Message.TABLE.READ, 1);
        long l = db.updateWithOnConflict(TBL_MESSAGES, values, Message.TABLE.UPDATED + " >?",
                new String[] { "0" },SQLiteDatabase.CONFLICT_IGNORE);
    }

    /**
     * Returns at most 50 messages, newest first, each rebuilt from its stored RAW JSON, with the
     * series of its "extras" object and a heard flag taken from READ.
     */
    public List<Message> getAllMessages(UserProfile user, boolean unreadOnly) {
        List<Message> messages = new ArrayList<Message>();
        //1. build query
        String selectQuery = "SELECT * FROM " + TBL_MESSAGES ;

        if(unreadOnly)
            selectQuery += " WHERE " + Message.TABLE.READ + "=0";

        // LIMIT is applied after the sort, so the 50 rows with the newest UPDATED are kept.
        selectQuery += " ORDER BY " + Message.TABLE.UPDATED + " DESC LIMIT 50";

        // 2. get reference to writable DB
        Cursor c = db.rawQuery(selectQuery, null);
        Calendar when = Calendar.getInstance();
        try {

            if (c.moveToFirst()) {
                do {
                    String rawMessage = c
                            .getString(c.getColumnIndex(Message.TABLE.RAW));
                    // Each row is rebuilt from its RAW text, not from the other columns, so fields
                    // held only in separate columns are not part of the result.
                    JsonObject messageJSON = Utils.toJSON(rawMessage);
                    Gson gs = new Gson();
                    Message msg = gs.fromJson(messageJSON,Message.class);
                    // If the JSON has no "extras" member, get returns null and Gson returns null
                    // for it, so the Message gets a null series.
                    Series episode = gs.fromJson(messageJSON.get("extras"), Series.class);
                    msg.setWhat(episode);
                    // Only READ equal to 1 counts as heard; the values 0, 2 and 3 all give false.
                    msg.setHeard((c.getInt(c.getColumnIndex(Message.TABLE.READ)) == 1));
                    messages.add(msg);
                } while (c.moveToNext());
            }
        }
        finally {
            if(c != null)
                c.close();
        }
        return messages;
    }
}
