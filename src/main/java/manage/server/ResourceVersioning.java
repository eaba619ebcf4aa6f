package manage.server;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import manage.Database;
import manage.downloadmanager.DownloadManager;

/**
 * Images named by resource id: the `resources` table gives each id its URL, and the image is the
 * file DownloadManager keeps for that URL.
 */
public class ResourceVersioning {

    /**
     * The newest image recorded for name, or null when there is none or it is not downloaded.
     */
    public static Bitmap imageforResource(String name) {
        String url = null;
        Cursor c = Database.getInstance().getConnection().rawQuery(
                "SELECT resource_url FROM resources WHERE resource_id = ? ORDER BY timestamp DESC LIMIT 1",
                new String[]{name});
        if (c.moveToFirst()) {
            url = c.getString(0);
        }
        c.close();
        if (url == null) {
            return null;
        }
        String path = DownloadManager.getInstance().getFilePath(url);
        if (path.length() == 0) {
            return null;
        }
        return BitmapFactory.decodeFile(path);
    }
}
