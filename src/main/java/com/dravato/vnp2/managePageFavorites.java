/*
 * Stores page favorites in a local SQLite table and keeps it in step with a server list. Local
 * adds are stored with synched=0, and removals only set deleted=1, so sendToServer can pick them
 * out later. sync pushes those rows one request at a time, then wipes the table and rebuilds it
 * from the server's list with synched=1. Reads go through all(), which turns rows into maps that
 * the filters test on their integer flags. Pages are stored zero-based and sent one-based.
 */
package com.dravato.vnp2;

import android.database.Cursor;
import android.database.DatabaseUtils;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.util.function.Consumer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import manage.ApiUtils;
import manage.Database;
import manage.Utility;
import manage.connection.ClientRest;
import manage.connection.NSURLConnection;
import manage.network.NetworkChangeReceiver;

public class managePageFavorites {
    

    private static managePageFavorites sharedInstance;

    /**
     * Lazily creates the shared instance on the first call; every caller then works on that same
     * object.
     */
    public static managePageFavorites getSharedInstance() {
        if (sharedInstance == null) {
            sharedInstance = new managePageFavorites();
        }
        return sharedInstance;
    }
    
    // Quotes a value as an SQL literal; null becomes 'null' as with plain concatenation
    private static String quote(Object value){
        return DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }
    
    /**
     * Empties the table and resets its autoincrement counter in SQLITE_SEQUENCE, so ids start
     * again from 1 after a rebuild.
     */
    public void clean(){
        Database.getInstance().getmDb().delete("edition_page_favorites", null, null);
        Database.getInstance().mysql_query("DELETE FROM edition_page_favorites");
        Database.getInstance().mysql_query("DELETE FROM SQLITE_SEQUENCE WHERE NAME = 'edition_page_favorites'");
    }
    
    /**
     * Counts rows marked deleted too, unlike exists.
     */
    public boolean editionHasFavorites(String hash){
        String sql = "SELECT id FROM edition_page_favorites WHERE hash="+quote(hash);
         Cursor c = Database.getInstance().mysql_query(sql);
        if(c.getCount()>0){
            c.close();
            return true;
        }
        c.close();
        return false;
    }
    
    /**
     * Rows marked deleted do not count. The page is compared as quoted text, which matches how
     * every insert stores it.
     */
    public boolean exists(String hash,int page){
        String sql = "SELECT id FROM edition_page_favorites WHERE hash="+quote(hash)+" AND page='"+page+"' AND deleted=0";
         Cursor c = Database.getInstance().mysql_query(sql);
        if(c.getCount()>0){
            c.close();
            return true;
        }
        c.close();
        return false;
    }
    
    public void add(String hash,int page,String editionName,String editionTitle,String image,String link){
        internalAdd(hash,page,editionName,editionTitle,image,link,0);
    }
    
    /**
     * An existing row with the same hash and page blocks the insert; one marked deleted is taken
     * back, keeping its synched flag, so the next sync sends only what changed. synched is 0 for
     * local adds and 1 for rows copied from the server.
     */
    public void internalAdd(String hash,int page,String editionName,String editionTitle,String image,String link,int synched){
        Utility.Log("Adding "+hash+" - "+page);
        String sql = "SELECT id FROM edition_page_favorites WHERE hash="+quote(hash)+" AND page='"+page+"'";
        Cursor c = Database.getInstance().mysql_query(sql);
        if(c.getCount()==0){
              sql = "INSERT INTO edition_page_favorites (hash,page,edition_link,image,edition_name,edition_title,synched) "
                      + "VALUES ("+quote(hash)+",'"+page+"',"+quote(link)+","+quote(image)+","+DatabaseUtils.sqlEscapeString(editionName)+","
                      +DatabaseUtils.sqlEscapeString(editionTitle)+", '"+synched+"')";
              Utility.Log("INSERT "+sql);
               Database.getInstance().mysql_query(sql);
         }else{
              Utility.Log("COUNT "+c.getCount());
              Database.getInstance().getmDb().execSQL("UPDATE edition_page_favorites SET deleted=0 WHERE hash=? AND page=?", new Object[]{hash, page});
         }
        
        c.close();
    }
    
    /**
     * First pushes every pending change, one request after another. Only then does it wipe the
     * local table and rebuild it from the server list. The callback gets false when offline, when
     * a push fails or when the server list cannot be read, and the table is then kept; it gets
     * true once the rebuild loop ends.
     */
    public void sync(Consumer<Boolean> cbResponse){
            if (NetworkChangeReceiver.isOnline) {

                //prima spedisco
                syncServerFavorites(sendToServer(), pushed -> {
                    if (!pushed) {
                        cbResponse.accept(false);
                        return;
                    }

                //poi ottengo
                String url = Configuration.shared.url("favorites_get");
                HashMap<String,String> params = new HashMap<>();
                params.put("app_id",String.valueOf(Configuration.shared.appId));

                ClientRest.request(url, params, NSURLConnection.RequestType.GET, new ClientRest.InterfaceFunctionHttp() {
                    @Override
                    public void ready(String fileData, Integer statusCode, String error) {
                       
                        ArrayList data = null;
                        try {
                            data = new Gson().fromJson(fileData,ArrayList.class);
                        } catch (JsonParseException e) {
                            // not a list: data stays null
                        }
                        if (error != null || data == null) {
                            cbResponse.accept(false);
                            return;
                        }
                        //svuoto la tabella locale
                        clean();
                        for(Object ed:data){
                            Map edition = (Map) ed;
                            Utility.Log("Adding "+ed);
                            try {
                                Object label = edition.get("label");
                                if (label == null) {
                                    label = edition.get("titleHumanReadable");
                                }
                                // The server's one-based page is stored zero-based, so page 5
                                // becomes 4. With the table just emptied, each entry is inserted;
                                // a repeated id and page only finds its row and clears deleted. An
                                // entry that throws is logged and skipped, and the rest still
                                // load.
                                internalAdd(ApiUtils.getString(edition.get("id")), ApiUtils.getInt(edition.get("page")) - 1, ApiUtils.getString(edition.get("titleHumanReadable")), ApiUtils.getString(label), ApiUtils.getString(edition.get("thumb")),"",1);
                            } catch (Exception e) {
                                Utility.Log(e.toString());
                            }
                        }
                        
                        cbResponse.accept(true);
                    }
                });
                 
                });
                
               
            }else{
                cbResponse.accept(false);
            }
        
    }
    
    /**
     * Consumes toSync by removing its first element on each call, so the caller's list is emptied.
     * The next request starts only after a successful reply. An empty list ends the chain with
     * true; a failed reply or going offline ends it with false.
     */
    public void syncServerFavorites(ArrayList toSync,Consumer<Boolean> cbResponse){
        if(  toSync.size()==0 || !NetworkChangeReceiver.isOnline ){
            cbResponse.accept(toSync.size()==0);
            return;
        }
        
        HashMap element =(HashMap) toSync.remove(0); 
        String url;
        
        HashMap<String,String> params = new HashMap<>();
        Utility.Log("LAST ELEMENT"+element);
        params.put("editionId", ApiUtils.getString( element.get("edition")) );
        // The zero-based local page goes out one-based, so a stored 0 is sent as "1".
        params.put("page", String.valueOf(ApiUtils.getInt(element.get("page")) + 1));
        params.put("app_id",String.valueOf(Configuration.shared.appId));
        
        url = Configuration.shared.url("favorites_add");
        // Rows whose deleted flag reads as true go to the delete endpoint, and all others go to
        // the add endpoint.
        if( ApiUtils.getBoolean( element.get("deleted") ) ){
            url = Configuration.shared.url("favorites_delete");
        }
        
        Utility.Log("Request "+params+" - "+url);
        
        ClientRest.request(url, params, NSURLConnection.RequestType.POST, new ClientRest.InterfaceFunctionHttp() {
            @Override
            public void ready(String fileData, Integer statusCode, String error) {
                if (error != null) {
                    cbResponse.accept(false);
                    return;
                }
                // Only a reply without an error moves on to the next element.
                syncServerFavorites(toSync,cbResponse);
            }
        });
    }
    
    
    
    /**
     * Returns every row, deleted or not, newest first by added. hash is exposed as "edition", and
     * "label" ends up holding edition_title because the second put replaces the first. synched and
     * deleted are stored as Integers, which the filters below cast directly; an empty table gives
     * an empty list.
     */
    public ArrayList all(){
        String sql = "SELECT id,hash,page,edition_link,image,edition_name,edition_title,synched,deleted FROM edition_page_favorites ORDER by added DESC";
        ArrayList<HashMap<String,String>> res = new ArrayList<>();
        Cursor c = Database.getInstance().mysql_query(sql);
        if( c.getCount()>0){
            c.moveToFirst();
            do{
                HashMap dict = new HashMap();
                dict.put("id", c.getString(0));
                dict.put("edition",c.getString(1));
                dict.put("page",c.getString(2));
                dict.put("edition_link",c.getString(3));
                dict.put("image",c.getString(4));
                dict.put("label",c.getString(5));
                dict.put("label",c.getString(6));
                dict.put("synched",c.getInt(7));
                dict.put("deleted",c.getInt(8));
                res.add(dict);
                c.moveToNext();
                
            }while(!c.isAfterLast());
        }
        c.close();
        return res;
    }
    
    /**
     * Rows not marked deleted.
     */
    public ArrayList getFavorites(){
        ArrayList fav = all();
        ArrayList tmp = new ArrayList();
        
        for(Object obj:fav){
            if( ((Integer)((HashMap)obj).get("deleted")).intValue()==0){
                tmp.add(obj);
            }
        }
        
        return tmp;
    }
    
    /**
     * Rows not yet synched, including ones marked deleted.
     */
    public ArrayList toSync(){
        ArrayList fav = all();
        ArrayList tmp = new ArrayList();
        
        for(Object obj:fav){
            if( ((Integer)((HashMap)obj).get("synched")).intValue()==0){
                tmp.add(obj);
            }
        }
        
        return tmp;
    }
    
    public ArrayList toDelete(){
        ArrayList fav = all();
        ArrayList tmp = new ArrayList();
        
        for(Object obj:fav){
             if( ((Integer)((HashMap)obj).get("deleted")).intValue()==1){
                tmp.add(obj);
            }
        }
        
        return tmp;
    }
    
    /**
     * Rows the next sync must push: any marked deleted, even if already synched, plus any local
     * add not yet synched. E.g. synched=1, deleted=1 goes out as a delete, and synched=0,
     * deleted=0 goes out as an add.
     */
    public ArrayList sendToServer(){
        ArrayList fav = all();
        ArrayList tmp = new ArrayList();
        
        for(Object obj:fav){
             if( ((Integer)((HashMap)obj).get("deleted")).intValue()==1 || ((Integer)((HashMap)obj).get("synched")).intValue()==0 ){
                tmp.add(obj);
            }
        }
        
        return tmp;
    }
    
    /**
     * Returns an empty map when no row has this id; keys use the column names, unlike all(), which
     * renames hash to edition.
     */
    public HashMap getFavorite(String id){
        String sql = "SELECT id,hash,page,edition_link,image,edition_name,edition_title FROM edition_page_favorites WHERE id="+quote(id);
        
        Cursor c = Database.getInstance().mysql_query(sql);
        HashMap dict = new HashMap();
        if( c.getCount()>0){
            c.moveToFirst();
            dict.put("id", c.getString(0));
            dict.put("hash",c.getString(1));
            dict.put("page",c.getString(2));
            dict.put("edition_link",c.getString(3));
            dict.put("image",c.getString(4));
            dict.put("edition_name",c.getString(5));
            dict.put("edition_title",c.getString(6));
        }
        c.close();
        return dict;
    }
    
    public void remove(String id){
        remove(id,false);
    }
    
    /**
     * By default this is a soft delete: the row stays with deleted=1, so the next sync sends the
     * removal. force deletes the row outright, so no removal is ever sent. force must not be null,
     * since it is unboxed.
     */
    public void remove(String id,Boolean force){
        if(!force){
             String sql = "UPDATE edition_page_favorites SET deleted=1 WHERE id="+quote(id);
             
             Utility.Log("DELETE LOGS "+sql);
             Database.getInstance().mysql_query(sql);
        }else{
             String sql = "DELETE FROM edition_page_favorites WHERE id="+quote(id);
             Database.getInstance().mysql_query(sql);
        }
        
    }
    
    /**
     * Soft-deletes the row with this hash and page, matching the page as quoted text the way
     * inserts store it; no match changes nothing.
     */
    public void removeFromEdition(String hash,int page){
        String sql = "UPDATE edition_page_favorites SET deleted=1 WHERE hash="+quote(hash)+" AND page='"+page+"'";
        Database.getInstance().mysql_query(sql);
    }
    
}
