/*
 * Serves settings from two layers: a lookup first queries the versioning table through the shared
 * Database connection, then falls back to the asset properties, which are read once on first use
 * and kept in memory. Writes and removals touch only the table, so removing a key brings back its
 * shipped default. The asset load needs Utility.context to be set before the first lookup.
 */
package manage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Key-value settings kept in the versioning table (VER_ID, VER_VALUE) of the shared Database, over
 * the defaults the app ships in assets/versioning.properties.
 */
public class Versioning {

    private static Versioning instance;
    private Properties shipped;

    /**
     * Synchronised so that threads calling it at the same time still share one instance.
     */
    public static synchronized Versioning getIstance() {
        if (instance == null) {
            instance = new Versioning();
        }
        return instance;
    }

    /**
     * Same as getIstance().getValue(key): "" for a key never stored nor shipped.
     */
    public static String get(String key) {
        return getIstance().getValue(key);
    }

    private SQLiteDatabase connection() {
        return Database.getInstance().getConnection();
    }

    /**
     * The stored value, else the shipped default, else "".
     */
    public String getValue(String key) {
        // The shipped default is looked up even when the table holds the key.
        return getValue(key, shipped().getProperty(key, ""));
    }

    private synchronized Properties shipped() {
        if (shipped == null) {
            shipped = new Properties();
            // A missing asset is only logged; the empty Properties stays cached, so every default
            // is "" and loading is not retried.
            try (InputStream in = Utility.context.getAssets().open("versioning.properties")) {
                shipped.load(in);
            } catch (IOException e) {
                Utility.Log("No shipped settings: " + e);
            }
        }
        return shipped;
    }

    /**
     * The stored value, or defaultValue when the key was never stored.
     */
    public String getValue(String key, String defaultValue) {
        Cursor res = connection().rawQuery("SELECT VER_VALUE FROM versioning WHERE VER_ID = ?", new String[]{key});
        try {
            // A row whose VER_VALUE is NULL counts as never stored.
            if (res.moveToFirst() && !res.isNull(0)) {
                return res.getString(0);
            }
            return defaultValue;
        } finally {
            res.close();
        }
    }

    /**
     * Stores the value, replacing any earlier one for the key.
     */
    public void setValue(String key, String value) {
        ContentValues values = new ContentValues();
        values.put("VER_ID", key);
        values.put("VER_VALUE", value);
        connection().insertWithOnConflict("versioning", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void remove(String key) {
        connection().delete("versioning", "VER_ID = ?", new String[]{key});
    }

    /**
     * The stored hex colour (without '#') as a colour int.
     */
    public int getColorValue(String key) {
        return Utility.convertHexToColor(getValue(key));
    }

    public float getFloatValue(String key) {
        // A missing key gives "", for which parseFloat throws NumberFormatException.
        return Float.parseFloat(getValue(key));
    }
}
