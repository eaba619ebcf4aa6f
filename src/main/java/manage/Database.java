/*
 * Opens SQLite databases through an inner SQLiteOpenHelper and runs raw SQL on them. There are two
 * shared instances: createInstance opens "db.sql" and createDownloadInstance opens "download.sql".
 * newConnection opens a separate instance on "db.sql". Each one deletes download_queue rows with
 * stato below 2 as soon as it opens. mysql_query sends statements that start with SELECT to a
 * readable handle and everything else to the writable one. The helper chooses the schema by
 * checking which file name the database path contains.
 */
package manage;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dravato.vnp2.AppViewActivity;

public class Database {

    /**
     * Writable handle set by open(). It is also the lock object for close and for the transaction
     * methods.
     */
    SQLiteDatabase mDb;
    /**
     * Handle used only for SELECT queries.
     */
    SQLiteDatabase mDbReadable;
    public DbHelper mDbHelper;
    private static Database db = null;
    private static Database downloadDb;

    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade with the stored version on the next open.
     */
    private static final int DB_VERSION = 6;
    private static final String DB_NAME = "db.sql";
    private static final String DOWNLOAD_DB_NAME = "download.sql";

    /**
     * Passes the application context, so the shared instance keeps no reference to an activity.
     */
    public static Database createInstance(Context ctx)
    {
        if (db == null) {
            db = new Database(ctx.getApplicationContext());
            db.open();
            // remove unfinished entries from the download queue
            db.mysql_query("DELETE FROM download_queue WHERE stato < 2");
        }
        return db;
    }

    public SQLiteDatabase getmDb(){
        return mDb;
    }

    /**
     * Unlike createInstance, this passes ctx unchanged. getDownloadInstance returns null until
     * this has run.
     */
    public static Database createDownloadInstance(Context ctx)
    {
        if (downloadDb == null) {
            downloadDb = new Database(ctx, DOWNLOAD_DB_NAME);
            downloadDb.open();
            // remove unfinished entries from the download queue
            downloadDb.mysql_query("DELETE FROM download_queue WHERE stato < 2");
        }
        return downloadDb;
    }

    /**
     * Every call opens a new helper on the main file and clears that file's unfinished queue rows.
     * The caller owns the returned instance.
     */
    public static Database newConnection(Context ctx)
    {
        Database db = new Database(ctx);
        db.open();
        // remove unfinished entries from the download queue
        db.mysql_query("DELETE FROM download_queue WHERE stato < 2");
        return db;
    }


    /**
     * If nothing has created the main instance yet, it is created from AppViewActivity.shared.
     */
    public static Database getInstance()
    {
        if(db == null) {
            Utility.Log("Will crash if null...");
            // project try to use database, but the database is not created, create it
            createInstance(AppViewActivity.shared.getApplicationContext());
        }
        return db;
    }

    public static Database getDownloadInstance()
    {
        return downloadDb;
    }

    public Database(Context ctx) {
        this(ctx, null);
    }

    /**
     * A null name selects "db.sql". The version is always DB_VERSION.
     */
    public Database(Context ctx, String database_name) {

        mDbHelper = new DbHelper(ctx, database_name != null ? database_name : DB_NAME, null, DB_VERSION);
    }

    /**
     * Returns column 0 of the first row, or "" when there are no rows. The query must be a SELECT,
     * because other statements return no cursor.
     */
    public String get_value(String query)
    {
        Cursor res = mysql_query(query);
        String ret = "";

        if(res.getCount() > 0) {
            ret =  res.getString(0);
        }
        res.close();
        return ret;
    }

    /**
     * Must run before any query. The first getWritableDatabase call is the one that runs onCreate
     * or onUpgrade.
     */
    public void open() {

        mDb = mDbHelper.getWritableDatabase();
        mDbReadable = mDbHelper.getReadableDatabase();
        mDb.setLockingEnabled(false);
    }

    public void close() {
        synchronized (mDb) {
            mDb.close();
        }
    }

    /**
     * Commits and ends any transaction still open before starting a new one.
     */
    public void beginTransaction() {
        synchronized (mDb) {
            endTransaction();
            mDb.beginTransaction();
        }
    }

    /**
     * Marks the current transaction successful and ends it, which commits everything since
     * beginTransaction. Any exception is swallowed, for example when no transaction is open.
     */
    public void endTransaction() {
        synchronized (mDb) {
            try {
                mDb.setTransactionSuccessful();
                mDb.endTransaction();
            } catch (Exception e) {

            }
        }
    }

    public SQLiteDatabase getConnection() {
        return mDb;
    }

    /**
     * A SELECT is detected by its trimmed upper-case prefix, so " select x" counts. The returned
     * cursor is already on its first row, and the caller must close it. Other statements run
     * through execSQL and return null.
     */
    public Cursor mysql_query(final String query)
    {
        Cursor res = null;
        Utility.Log("Running "+query);

        if(query.toUpperCase().trim().startsWith("SELECT")) {
            res = mDbReadable.rawQuery(query, null);
            res.moveToFirst();
        }
        else
        {
            mDb.execSQL(query);
        }

        return res;
    }

    /********************
     * DATABASE
     *******************/

    private class DbHelper extends SQLiteOpenHelper {
        String db_name;
        public DbHelper(Context context, String name,
                        SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
            db_name = name;
        }

        /**
         * Runs only on the main file. IF NOT EXISTS makes a repeated run harmless, which matters
         * because onCreate also calls this.
         */
        public void databaseVersionTwo(SQLiteDatabase db) {
            Utility.Log("Creating new tables..");
            if(db.getPath().contains(DB_NAME)) {
                db.execSQL("CREATE TABLE IF NOT EXISTS favorites (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, hash CHAR(32),info TEXT,grouped CHAR(64),edition CHAR(64), synched INTEGER DEFAULT 0)");
                db.execSQL("CREATE TABLE IF NOT EXISTS edition_page_favorites (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, hash CHAR(32), page INTEGER,edition_name CHAR(32),edition_title CHAR(32), edition_link CHAR(255), image CHAR(255),added TIMESTAMP DEFAULT CURRENT_TIMESTAMP NOT NULL, synched INTEGER DEFAULT 0)");
                db.execSQL("CREATE TABLE IF NOT EXISTS editions (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, hash CHAR(32),info TEXT,edition_name CHAR(32),edition_title CHAR(32), edition_link CHAR(255),image CHAR(255),added TIMESTAMP DEFAULT CURRENT_TIMESTAMP NOT NULL, synched INTEGER DEFAULT 0)");
            }
        }

        /**
         * Adds the deleted flag to two tables on the main file. Only the first ALTER sits in a
         * try, so an error there is ignored, while an error from the second ALTER reaches the
         * caller.
         */
        public void databaseVersionThree(SQLiteDatabase db)
        {
            Utility.Log("Creating new tables.. 3");
            if(db.getPath().contains(DB_NAME)) {
                try {
                    db.execSQL("ALTER TABLE favorites ADD COLUMN deleted INTEGER default 0");
                } catch(Exception e) {

                }

                db.execSQL("ALTER TABLE edition_page_favorites ADD COLUMN deleted INTEGER DEFAULT 0");
            }
        }

        /**
         * Runs the steps that the old version lacks: versions 3 to 5 already hold the deleted
         * columns, so they need none.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

            // Example: a database at version 1 runs both steps, and one at version 2 runs only
            // databaseVersionThree.
            if(oldVersion < 2)
                databaseVersionTwo(db);

            if(oldVersion < 3)
                databaseVersionThree(db);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {

            // The file name decides the schema. "download.sql" does not contain "db.sql", so each
            // file matches only one branch.
            if(db.getPath().contains(DB_NAME)) {
                Utility.Log("Creating old tables..");
                db.execSQL("CREATE TABLE IF NOT EXISTS download_queue (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,url_locale CHAR(64),url_remoto CHAR(128),stato INTEGER DEFAULT 0,priority INTEGER,dwnType CHAR(128))");
                db.execSQL("CREATE TABLE IF NOT EXISTS versioning (VER_ID VARCHAR(100) PRIMARY KEY NOT NULL ,VER_VALUE VARCHAR(500) )");
                db.execSQL("CREATE TABLE IF NOT EXISTS language (stringKey CHAR(64), stringValue TEXT, lang CHAR(5), changedAt INTEGER DEFAULT 0)");
                db.execSQL("CREATE INDEX index_language_key ON language (stringKey)");
                db.execSQL("CREATE INDEX index_download_queue_priority ON download_queue (priority)");
                db.execSQL("CREATE INDEX index_download_queue_urlremoto ON download_queue (url_remoto)");
                db.execSQL("CREATE INDEX index_download_queue_urlremoto_stato ON download_queue (url_remoto,stato)");

                db.execSQL("CREATE TABLE IF NOT EXISTS resources (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, resource_id CHAR(128), resource_url CHAR(255),timestamp INTEGER)");
                db.execSQL("CREATE INDEX index_resource_id ON resources (resource_id)");
                db.execSQL("CREATE INDEX index_resource_timestamp ON resources (timestamp)");
                db.execSQL("CREATE TABLE IF NOT EXISTS favorites (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, hash CHAR(32),info TEXT,grouped CHAR(64),edition CHAR(64), synched INTEGER DEFAULT 0)");
                db.execSQL("CREATE TABLE IF NOT EXISTS own_elements (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, hash CHAR(64) UNIQUE,added TIMESTAMP DEFAULT CURRENT_TIMESTAMP NOT NULL)");
                db.execSQL("CREATE TABLE IF NOT EXISTS payment_transactions (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, status INTEGER, receipt TEXT)");
                db.execSQL("CREATE TABLE IF NOT EXISTS last_show_page (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, hash CHAR(128),page INTEGER, showed INTEGER)");
            } else if(db.getPath().contains(DOWNLOAD_DB_NAME)) {
                // This queue has a unique url_remoto plus used and permanent columns, which the
                // main file's queue does not have.
                db.execSQL("CREATE TABLE IF NOT EXISTS download_queue (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,url_remoto CHAR(128) UNIQUE, used TIMESTAMP DEFAULT CURRENT_TIMESTAMP NOT NULL, permanent INTEGER DEFAULT 1, stato INTEGER DEFAULT 0, priority INTEGER)");

                db.execSQL("CREATE INDEX index_download_queue_priority ON download_queue (priority)");
                db.execSQL("CREATE INDEX index_download_queue_urlremoto ON download_queue (url_remoto)");
                db.execSQL("CREATE INDEX index_download_queue_urlremoto_stato ON download_queue (url_remoto,stato)");
            }

            // Fresh databases get the later steps as well, so a new install ends up with the same
            // tables as an upgraded one. For the download file both steps do nothing.
            databaseVersionTwo(db);
            databaseVersionThree(db);
        }



    }

}
