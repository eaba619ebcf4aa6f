/*
 * Downloads the app bundles and images listed in a server response into two local folders and
 * serves them from disk. loadApps takes the "apps" and "images" lists from data. downloadList then
 * fetches one item per request, apps before images, and calls itself again from each request
 * callback until both lists are empty. updateCallback receives progress as the percentage of items
 * taken off the lists. At the end the response's last_update is stored and finishCallback runs.
 * Item ids become file names, and each is checked to stay inside its folder before anything is
 * written.
 */
package manage;

import android.graphics.drawable.Drawable;

import java.util.function.Consumer;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Map;

import manage.connection.ClientRest;
import manage.network.NetworkChangeReceiver;

import org.apache.commons.io.FileUtils;

public class Resources {

    // ============================================
    //      NETWORK RESOURCES CLASS
    // ============================================

    public static Resources shared = new Resources();

    private File appsPath = new File(Utility.getFilePath(Utility.context)+"apps");
    private File imagesPath = new File(Utility.getFilePath(Utility.context)+"images");
    public Consumer<Integer> updateCallback;


    /**
     * Server response used by loadApps and downloadList. It must hold "apps" and "images" lists
     * and a "last_update" value.
     */
    public Map data;
    private Map app;
    /**
     * These are data's own lists, so removing entries here shrinks the lists inside data.
     */
    private ArrayList<Map> toDownloadApp;
    private ArrayList<Map> toDownloadImages;
    /**
     * Counts taken in loadApps and used as the progress denominator.
     */
    private Integer totalsApps;
    private Integer totalsImages;

    private Runnable finishCallback;

    public Resources() {
        appsPath.mkdirs();
        imagesPath.mkdirs();
    }

    /**
     * Returns "0" when Versioning gives an empty string for "last_update".
     */
    public String getLastUpdate(){
        String timeStamp = Versioning.get("last_update");
        if(timeStamp.equals("")) {
            return "0";
        } else {
            return timeStamp;
        }
    }

    /**
     * When offline, finishCallback runs at once, nothing is downloaded and last_update stays
     * unchanged.
     */
    public void loadApps(Runnable finishCallback){

        toDownloadApp = (ArrayList<Map>) data.get("apps");
        toDownloadImages = (ArrayList<Map>) data.get("images");
        totalsApps = toDownloadApp.size();
        totalsImages = toDownloadImages.size();
        Utility.Log("ALL APPS "+totalsApps+" - "+totalsImages);
        this.finishCallback = finishCallback;
        if(NetworkChangeReceiver.isOnline) {
            downloadList();
        } else {
            if(finishCallback != null) finishCallback.run();
        }
    }

    public boolean exitsImage(String _id) {
        File url = new File(imagesPath, _id);
        return url.exists();
    }

    public Drawable getImage(String _id) {

        File url = new File(imagesPath, _id);
        return Drawable.createFromPath(url.getAbsolutePath());
    }

    public File getApp(String id){
        File url = new File(appsPath, id);
        Utility.Log("TRY TO OPEN "+url.getAbsolutePath());
        if(existsApp(id)) {
            Utility.Log("EXISTS..");
            return url;
        } else {
            Utility.Log("DO NOT EXISTS..");
            return null;
        }
    }

    protected void downloadList() {
        Utility.Log("NEXT RESOURCE");
        updateProgress();

        // Only one request runs at a time, because the next item starts from the previous
        // request's callback.
        if(toDownloadApp.size() > 0) {
            Map app = toDownloadApp.get(0);
            toDownloadApp.remove(0);

            ClientRest.getInstance().createRequest(new InterfaceClientHttp() {
                @Override
                public void clientAsyncDataError(String idCall, String error, int statusCode) {
                    Utility.Log("DOWNLOADED ERROR" + idCall);
                    // Both branches move on, so a failed app is dropped and not retried in this
                    // run.
                    if (Resources.this.existsApp(idCall)) {
                        downloadList();
                    } else {
                        Utility.Log("RESOURCE NOT FOUND ");
                        downloadList();
                    }
                }

                @Override
                public void clientAsyncDataReady(String idCall, byte[] data) {
                    Utility.Log("DOWNLOADED " + idCall + " - " + ApiUtils.getString(app.get("id")));

                    saveAndExtractApp(ApiUtils.getString(app.get("id")), data);
                    downloadList();
                }

                @Override
                public void clientAsyncDataProgress(String idCall, int progressBytes) {
                }

            }, (String) app.get("url"), (String) app.get("url"), "");
        } else if(toDownloadImages.size() > 0) {

            Map image = toDownloadImages.get(0);
            toDownloadImages.remove(0);

            ClientRest.getInstance().createRequest(new InterfaceClientHttp() {
                @Override
                public void clientAsyncDataError(String idCall, String error, int statusCode) {
                    Utility.Log("DOWNLOADED ERROR" + idCall);
                    // A failed image that is not on disk goes back to the end of the queue and is
                    // retried after the others. It is dropped instead when the server answered
                    // 404.
                    if (!Resources.this.existsImage(ApiUtils.getString(image.get("id"))) && statusCode != HttpURLConnection.HTTP_NOT_FOUND) {
                        toDownloadImages.add(image);
                        downloadList();
                    } else {
                        downloadList();
                    }
                }

                @Override
                public void clientAsyncDataReady(String idCall, byte[] data) {
                    Utility.Log("DOWNLOADED " + idCall + " - " + ApiUtils.getString(image.get("id")));

                    saveImage(ApiUtils.getString(image.get("id")), data);
                    downloadList();
                }

                @Override
                public void clientAsyncDataProgress(String idCall, int progressBytes) {
                }

            }, (String) image.get("url"), (String) image.get("url"), "");
        } else {
            // Reached once both lists are empty. The timestamp is stored even if some items failed
            // and were dropped.
            Versioning.getIstance().setValue("last_update", ApiUtils.getString(data.get("last_update")));
            if(finishCallback != null) finishCallback.run();
        }

    }

    private void updateProgress() {
        if(updateCallback != null) {
            int totals = totalsImages+totalsApps;

            if(totals == 0)
            {
                updateCallback.accept(100);
                updateCallback = null;
            }
            else {
                // Example: 1 app and 3 images give totals 4, and with 3 still queued the result is
                // 100 - 75 = 25. The int cast truncates, so 1 of 3 left shows 66. A re-queued
                // image raises the remaining count, so the value can go down.
                float percent = 100 - (((toDownloadApp.size() + toDownloadImages.size()) / (float) totals) * 100);
                updateCallback.accept((int) percent);
                // The callback is cleared after reporting 100, so the final value is reported only
                // once.
                if(percent == 100) {
                    updateCallback = null;
                }
            }
        }
    }

    private boolean existsImage(String id) {
        File url = new File(this.imagesPath, id);
        return url.exists();
    }

    private boolean existsApp(String id) {
        File url = new File(this.appsPath, id);
        return url.exists();
    }

    /**
     * Writes the bytes to "<id>.zip", unpacks them into the "<id>" folder and then deletes the
     * archive. An IOException is logged and skips any step that had not yet run.
     */
    private void saveAndExtractApp(String id, byte[] data) {

        File zipPath = new File(this.appsPath, id+".zip");

        File appPath = new File(this.appsPath, id);
        // Rejects ids that resolve outside the apps folder, such as "../images/x".
        if(!isInsideFolder(this.appsPath, zipPath) || !isInsideFolder(this.appsPath, appPath)) {
            Utility.Log("CAN'T WRITE APP, INVALID ID " + id);
            return;
        }
        appPath.mkdirs();

        String appBase = appPath.getAbsolutePath();

        try {
            FileUtils.writeByteArrayToFile(zipPath, data);

            TarGzip.unpackZip(zipPath.getAbsolutePath(), appBase);
            zipPath.delete();

            if(existsApp(id)) {
                Utility.Log("APP PATH EXISTS.. " + appPath.getAbsolutePath());
            }
        } catch (IOException e) {
            e.printStackTrace();
            Utility.Log("CAN'T WRITE APP " + e.toString());
        }
    }

    private void saveImage(String id, byte[] data) {

        File imagePath = new File(this.imagesPath, id);
        if(!isInsideFolder(this.imagesPath, imagePath)) {
            Utility.Log("CAN'T WRITE IMAGE, INVALID ID " + id);
            return;
        }

        try {
            FileUtils.writeByteArrayToFile(imagePath, data);
        } catch (IOException e) {
            e.printStackTrace();
            Utility.Log("CAN'T WRITE IMAGE " + e.toString());
        }
    }

    /**
     * Compares canonical paths, with ".." resolved. Appending the separator to the base makes a
     * sibling such as "apps2" fail the prefix test. The base itself also fails: id "." resolves to
     * the base path, which has no trailing separator. An IOException counts as outside.
     */
    static boolean isInsideFolder(File base, File file) {
        try {
            String basePath = base.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(basePath);
        } catch (IOException e) {
            return false;
        }
    }

}
