/*
 * Writes and prunes rows of the editions table through the shared Database connection; add is the
 * writer and purgeEditions the remover. A row's edition_link decides whether it survives a purge.
 * Only rows whose link DownloadManager reports as downloaded stay.
 */
package com.dravato.vnp2;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;

import manage.Database;
import manage.Utility;
import manage.downloadmanager.DownloadManager;
import manage.server.GsonWrapper;

/**
 * Keeps the readable editions the reader opened in the local table editions: one row per edition
 * hash, with its issue data as JSON, its name, title, issue link and first preview.
 */
public class manageEditions {

    private static manageEditions sharedInstance;

    /**
     * Creates the single instance lazily on the first call.
     */
    public static manageEditions getSharedInstance() {
        if (sharedInstance == null) {
            sharedInstance = new manageEditions();
        }
        return sharedInstance;
    }

    /**
     * Records the edition, replacing any earlier row for the same hash.
     */
    public void add(String hash, String name, String label, String url, HashMap response, String preview) {
        SQLiteDatabase db = Database.getInstance().getmDb();
        // Deleting before inserting keeps at most one row per hash, however often the same edition
        // is added.
        db.delete("editions", "hash = ?", new String[]{hash});
        ContentValues values = new ContentValues();
        values.put("hash", hash);
        // The response map is stored as JSON text; a null response is written as the text "null".
        values.put("info", GsonWrapper.get().toJson(response));
        values.put("edition_name", name);
        values.put("edition_title", label);
        values.put("edition_link", url);
        values.put("image", preview);
        db.insert("editions", null, values);
    }

    /**
     * Drops the editions whose issue data is no longer downloaded, so the table keeps only editions
     * that still open offline.
     */
    public void purgeEditions() {
        SQLiteDatabase db = Database.getInstance().getmDb();
        // Reads only the id (column 0) and the link (column 1) of every row.
        Cursor c = db.query("editions", new String[]{"id", "edition_link"}, null, null, null, null, null);
        while (c.moveToNext()) {
            String link = c.getString(1);
            // A row without a link cannot be checked against the downloads, so it is removed too.
            if (link == null || !DownloadManager.getInstance().fileIsDownloaded(link)) {
                Utility.Log("PURGE EDITION " + link);
                db.delete("editions", "id = ?", new String[]{c.getString(0)});
            }
        }
        c.close();
    }
}
