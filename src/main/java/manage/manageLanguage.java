/*
 * Singleton over the language table of the shared Database. getTranslate looks up a key with a
 * parameterised query and falls back to the key itself. save wipes the table and writes the new
 * map in one transaction. Each call fetches the connection again from Database.
 */
package manage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Map;

/**
 * The app's translated strings, kept in the language table (stringKey, stringValue, lang) of the
 * shared Database.
 */
public class manageLanguage {

    private static manageLanguage instance;

    public static synchronized manageLanguage getInstance() {
        if (instance == null) {
            instance = new manageLanguage();
        }
        return instance;
    }

    private SQLiteDatabase connection() {
        return Database.getInstance().getConnection();
    }

    /**
     * The stored text for key, or the key itself when there is none.
     */
    public String getTranslate(String key) {
        // There is no lang condition: save deletes every row first, so the table only holds the
        // strings from the last save.
        Cursor res = connection().rawQuery("SELECT stringValue FROM language WHERE stringKey = ? LIMIT 1", new String[]{key});
        try {
            // A stored NULL value counts as missing and also returns the key.
            if (res.moveToFirst() && !res.isNull(0)) {
                return res.getString(0);
            }
            return key;
        } finally {
            res.close();
        }
    }

    /**
     * Replaces every stored string with these, all in one transaction.
     */
    public void save(String lang, Map<String, String> strings) {
        SQLiteDatabase db = connection();
        // Locking on the connection makes saves from several threads run one at a time;
        // getTranslate does not take this lock.
        synchronized (db) {
            db.beginTransaction();
            try {
                // Rows of every language go, not only those of lang; if an insert throws,
                // endTransaction without success rolls the delete back as well.
                db.delete("language", null, null);
                for (Map.Entry<String, String> entry : strings.entrySet()) {
                    ContentValues values = new ContentValues();
                    values.put("stringKey", entry.getKey());
                    values.put("stringValue", entry.getValue());
                    values.put("lang", lang);
                    db.insert("language", null, values);
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
    }
}
