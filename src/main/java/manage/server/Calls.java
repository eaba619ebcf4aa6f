package manage.server;

import android.content.Context;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.EventListener;
import java.util.HashMap;
import java.util.Map;

import manage.Utility;
import manage.connection.NSError;

import org.apache.commons.io.FileUtils;

/**
 * Base class for server calls.
 *
 * It keeps the command and version path of a call, a stack of pending responses per fingerprint,
 * and a JSON file cache where data is stored with {@link Calls#saveInfo(Object, String, String)}
 * and read back with {@link Calls#getInfo(String, String, Class)}.
 *
 * @param <T> this is the response type class
 */
public class Calls<T> {
    private static final String CALL_VERSION = "v1/s";
    private static File cacheDir;
    private static File cacheDirDoms;
    protected String cmd;
    protected String version;
    protected Map data;
    protected HashMap<String, ArrayList<EPResponse>> stack_calls;
    protected Class<T> classTypeResponse;


    /**
     * Creates a new instance of the given class with its no-argument constructor
     * @param ob {@link Class} it is the class you wanna create a new instance
     * @return the new instance, or null if it can't be created
     */
    public static <T>  T get(Class<T> ob) {

        try {
            return  ob.newInstance();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        return null;
    }

    private static ObjectMapper mapper = new ObjectMapper();

    /**
     * Both directories are created when missing, and existing contents are kept.
     */
    public static void cacheDir(Context ctx) {
        cacheDir = new File(Utility.getFilePath(ctx)+"cache_ws");
        if(!cacheDir.exists()) {

            cacheDir.mkdirs();

        }
        cacheDirDoms = new File(Utility.getFilePath(ctx)+"cache_ws_doms");
        if(!cacheDirDoms.exists()) {

            cacheDirDoms.mkdirs();
        }
    }

    public static void cleanCache() {

        // Does nothing until cacheDir(Context) has run; only cache_ws is emptied and cache_ws_doms
        // is left as it is.
        if(cacheDir!= null) {

            Runnable cleanTask = new Runnable() {
                @Override
                public void run() {

                    try {
                        FileUtils.cleanDirectory(cacheDir);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                }
            };
            // run() cleans the directory on the calling thread before cleanCache returns.
            new Thread(cleanTask).run();
        }
    }

    /**
     * Create an empty base of {@link Calls}
     */
    public Calls() {
        setDefault();
    }

    public interface RefreshData<T> {
        public void refreshData(T info);
    }
    /**
     * Create a new default parameters for this class
     */
    public void setDefault() {
        cmd = "";
        version = CALL_VERSION;
        // A fresh map drops every pending response stack that was held before.
        stack_calls = new HashMap<>();
    }


    /**
     * Change the default command
     * @param cmd new path required
     */
    public void setCmd(String cmd) {
        this.cmd = cmd;
    }

    /**
     * Change the default version path; a leading slash is dropped
     * @param version tag version path
     */
    public void setVersion(String version) {
        // Only one slash is dropped, so "//v2" becomes "/v2"; a null version throws a
        // NullPointerException.
        if(version.startsWith("/")) {
            this.version = version.substring(1);
        } else {
            this.version = version;
        }

    }

    protected Map getData() {
        return data;
    }

    public void saveInfo(Object d, String name, String routes) {
        saveJsonWithData(d, name, routes);
    }

    // Returns true if a stack for this tag already existed before adding the response
    private boolean pushStack(String tag, EPResponse r) {
        boolean stackExisted = true;
        ArrayList<EPResponse> arr = stack_calls.get(tag);
        if(arr == null) {
            stackExisted = false;
            arr = new ArrayList<>();
            stack_calls.put(tag,arr);
        }
        arr.add(r);
        return stackExisted;
    }

    public void clearStack(String stack) {
        // Removing a tag that has no stack does nothing.
        stack_calls.remove(stack);
    }

    public T getInfo(String name, String routes, Class classTypeResponse) {
        return getSavedJsonData(name, routes,classTypeResponse);
    }

    private static void createCacheDirectory() {
        // Throws a NullPointerException unless cacheDir(Context) has set cacheDir first.
        if(!cacheDir.exists()) {

            cacheDir.mkdirs();

        }
    }

    /**
     * Writes the data as JSON into the cache directory, replacing any earlier file
     * @param d data to store; nothing is written when null
     * @param name kind of data
     * @param routes id of the data
     */
    public static void saveJsonWithData(Object d, String name, String routes) {
        Runnable writeTask = new Runnable() {
            @Override
            public void run() {
                // A null d leaves any earlier file in place, so getInfo keeps returning the old
                // data.
                if(d!= null) {

                    createCacheDirectory();
                    // The file name joins name and routes, e.g. name "user" and routes "42" give
                    // "callsuser-42.json"; saving the same pair again replaces that file.
                    File f = new File(cacheDir, "calls" + name + "-" + routes + ".json");
                    if(f.exists()) {
                        f.delete();
                    }
                    try {
                        String json = GsonWrapper.get().toJson(d);
                        PrintStream ps = new PrintStream(f, "UTF-8");
                        ps.println(json);
                        ps.flush();
                        ps.close();

                    } catch (IOException e) {
                        Utility.Log("ERROR! CAN'T WRITE JSONDATA..");
                        e.printStackTrace();
                    }
                }
            }
        };
        // run() rather than start() executes the write on the calling thread, so the file is
        // complete when this method returns.
        new Thread(writeTask).run();
    }

    /**
     * Reads from the directory set by cacheDir(Context), which must be called first.
     */
    public static <T> T getSavedJsonData(String name, String routes, Class classTypeResponse) {
        File f = new File(cacheDir, "calls" + name + "-" + routes + ".json");
        if(f.exists()) {
            try (FileReader reader = new FileReader(f)) {
                return (T) GsonWrapper.get().fromJson(reader, classTypeResponse);
            } catch(Exception e) {
                Utility.Log("ERROR  " +e.toString());
                e.printStackTrace();
                return null;
            }

        } else {
            return null;
        }
    }

    /**
     * Make the implementation of the server connection response
     * @param <T> a class returned by this interface
     */
    public interface EPResponse<T> extends EventListener {

        /**
         * Receives the response of a call
         *
         * @param d data retruned
         * @param err error of the call, if any
         */
        public void run(T d, NSError err);
    }

    /**
     * Listener for data delivered by a call
     * @param <T> a class returned by this interface
     */
    public interface EPData<T> extends EventListener {

        /**
         * Receives the data of a call
         *
         * @param data data retruned
         * @param err error of the call, if any
         * @param manageStack whether the pending request stack is to be handled
         */
        public void data(T data, NSError err, boolean manageStack);
    }

    /**
     * Validation errors
     */
    public enum EP_ERRORS {

        EP_ERROR_NOTHING,
        EP_ERROR_OAUTH2,
        EP_ERROR_LOGIN,
        EP_ERROR_UNKOWN
    }
}
