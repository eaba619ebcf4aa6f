/*
 * Holds one Gson instance, made when the class loads, which get hands to every caller.
 */
package manage.server;

import com.google.gson.Gson;

/**
 * The one Gson instance the library uses (thread-safe, numbers in maps read as Double).
 */
public class GsonWrapper {

    private static final Gson gson = new Gson();

    public static Gson get() {
        return gson;
    }
}
