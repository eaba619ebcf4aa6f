/*
 * Persists objects as JSON files in cache folders and reads them back by key. A lazily created
 * shared instance holds two folders that init(Context) creates. Every save and load turns the key
 * into "calls-<key>.json": the key "dom", in any case, goes in the second folder, and all other
 * keys go in the first. Writers delete the old file before writing. saveJsonWithData can do this
 * on a background thread, so a read right after an async save may still find the old file or none.
 */
package manage;

import android.content.Context;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.util.Map;

import manage.server.GsonWrapper;

import org.apache.commons.io.FileUtils;

public class CacheData {

    // ============================================
    //      CACHE DATA CLASS
    // ============================================

    private static CacheData sharedInstance;

    /**
     * Main cache folder, "<getFilePath>cache_ws". It stays null until cacheDir(Context) runs.
     */
    private File cacheDir;
    /**
     * Folder used only for the key "dom".
     */
    private File cacheDirDoms;

    /**
     * Must run before any save or load so that both folders exist. Returns the same shared
     * instance.
     */
    public static CacheData init(Context ctx) {
        getSharedInstance().cacheDir(ctx);
        return getSharedInstance();
    }

    public static CacheData getSharedInstance() {
        if (sharedInstance == null) {
            sharedInstance = new CacheData();
            sharedInstance.create();
        }
        return sharedInstance;
    }

    private void create() {

    }


    /**
     * The folder name is added to Utility.getFilePath's result with no separator inserted. Missing
     * folders are created with their parents.
     */
    public void cacheDir(Context ctx) {
        cacheDir = new File(Utility.getFilePath(ctx)+"cache_ws");
        if(!cacheDir.exists()) {
            cacheDir.mkdirs();
        }

        cacheDirDoms = new File(Utility.getFilePath(ctx)+"cache_ws_doms");
        if(!cacheDirDoms.exists()) {
            cacheDirDoms.mkdirs();
        }
    }

    /**
     * Empties only the main folder, on a new thread, and keeps the folder itself. The "dom" folder
     * is left as it is, and nothing happens before init.
     */
    public void cleanCache()
    {
        if(cacheDir != null) {

            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        FileUtils.cleanDirectory(cacheDir);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            });
            t.start();

        }
    }

    /**
     * Serialises d through GsonWrapper and writes it as a single UTF-8 line. A null d writes
     * nothing and keeps any existing file. With async true the work runs on a new thread and the
     * method returns at once; otherwise it runs on the caller's thread.
     */
    public void saveJsonWithData(final Object d, final String name, boolean async) {


        Runnable r = new Runnable() {
            @Override
            public void run() {
                if(d != null) {
                    // This local shadows the field, so the "dom" redirect applies to this call
                    // only.
                    File cacheDir = CacheData.this.cacheDir;
                    if(name.equalsIgnoreCase("dom")) {
                        Utility.Log("CACHE DIR DOMS..");
                        cacheDir = CacheData.this.cacheDirDoms;
                    }

                    // Example: name "user" gives cache_ws/calls-user.json.
                    File jsonFile = new File(cacheDir, "calls-" + name + ".json");
                    if(jsonFile.exists()) {
                        jsonFile.delete();
                    }

                    try {
                        String json = GsonWrapper.get().toJson(d);
                        PrintStream out = new PrintStream(jsonFile, "UTF-8");
                        out.println(json);
                        out.flush();
                        out.close();
                    } catch (IOException e) {
                        Utility.Log("ERROR! CAN'T WRITE JSONDATA.. "+jsonFile);
                        e.printStackTrace();
                    }
                }
            }
        };

        if(async) {
            Thread t = new Thread(r);
            t.start();
        } else {
            r.run();
        }
    }

    /**
     * Always writes asynchronously.
     */
    public void saveJsonWithData(final Object d, final String md5_url) {
        saveJsonWithData(d, md5_url, true);
    }

    /**
     * Writes the string unchanged and synchronously, encoded by getBytes() with the platform
     * default charset. A write failure is only printed.
     */
    public void saveData(final String d, final String md5_url) {
        File cacheDir = this.cacheDir;
        if(md5_url.equalsIgnoreCase("dom")) {
            Utility.Log("CACHE DIR DOMS..");
            cacheDir = this.cacheDirDoms;
        }

        File jsonFile = new File(cacheDir, "calls-" + md5_url + ".json");
        if(jsonFile.exists()) {
            jsonFile.delete();
        }

        try {
            FileUtils.writeByteArrayToFile(jsonFile, d.getBytes());
        } catch (IOException e) {
            e.printStackTrace();
        }

    }



    /**
     * Returns the parsed JSON as a generic object tree. Returns null when the file is missing or
     * cannot be read or parsed.
     */
    public Object getSavedJsonData(String md5_url) {
        File cacheDir = this.cacheDir;
        if(md5_url.equalsIgnoreCase("dom")) {
            Utility.Log("CACHE DIR DOMS..");
            cacheDir = this.cacheDirDoms;
        }

        File jsonFile = new File(cacheDir, "calls-" + md5_url + ".json");
        if(jsonFile.exists()) {
            try (FileReader reader = new FileReader(jsonFile)) {
                return GsonWrapper.get().fromJson(reader, Object.class);
            } catch (Exception e) {
                Utility.Log("ERROR  "+e.toString());
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * Returns the file text decoded as UTF-8, or an empty string when no file exists.
     */
    public String getSavedData(String md5_url) {
        File cacheDir = this.cacheDir;
        if(md5_url.equalsIgnoreCase("dom")) {
            Utility.Log("CACHE DIR DOMS..");
            cacheDir = this.cacheDirDoms;
        }

        File jsonFile = new File(cacheDir, "calls-" + md5_url + ".json");
        if(jsonFile.exists()) {

            try {
                String fileString = new String(Utility.readContentFile(jsonFile.getAbsolutePath()), "UTF-8");
                Utility.Log("CACHED DATA -> "+fileString);
                return fileString;
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        return "";
    }

    /**
     * Same lookup as getSavedJsonData, but parses into a Map. Returns null when the file is
     * missing or parsing fails.
     */
    public Map getSavedJsonDataMap(String md5_url) {
        File cacheDir = this.cacheDir;
        if(md5_url.equalsIgnoreCase("dom")) {
            Utility.Log("CACHE DIR DOMS..");
            cacheDir = this.cacheDirDoms;
        }

        File jsonFile = new File(cacheDir, "calls-" + md5_url + ".json");
        if(jsonFile.exists()) {

            // This read only logs the contents; the returned Map comes from the second read below.
            try {
                String fileString = new String(Utility.readContentFile(jsonFile.getAbsolutePath()), "UTF-8");
                Utility.Log("CACHED DATA -> "+fileString);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            try (FileReader reader = new FileReader(jsonFile)) {
                return GsonWrapper.get().fromJson(reader, Map.class);
            } catch (Exception e) {
                Utility.Log("ERROR  "+e.toString());
                e.printStackTrace();
            }
        }

        return null;
    }

}
