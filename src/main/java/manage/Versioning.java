package manage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Key-value settings kept in the versioning table (VER_ID, VER_VALUE) of the shared Database.
 */
public class Versioning {

    private static Versioning instance;

    public static synchronized Versioning getIstance() {
        if (instance == null) {
            instance = new Versioning();
        }
        return instance;
    }

    /**
     * Same as getIstance().getValue(key): "" for a key never stored.
     */
    public static String get(String key) {
        return getIstance().getValue(key);
    }

    private SQLiteDatabase connection() {
        return Database.getInstance().getConnection();
    }

    public String getValue(String key) {
        return getValue(key, "");
    }

    /**
     * The stored value, or defaultValue when the key was never stored.
     */
    public String getValue(String key, String defaultValue) {
        Cursor res = connection().rawQuery("SELECT VER_VALUE FROM versioning WHERE VER_ID = ?", new String[]{key});
        try {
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
        return Float.parseFloat(getValue(key));
    }
}
