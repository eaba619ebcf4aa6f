/*
 * Keeps downloaded page templates in folders under an app directory named "template", and records
 * in a SQLite table which template name is the default. refreshTemplate queues each entry's url
 * with DownloadManager, using the entry's list position as the download id.
 * downloadManagerCompleted maps that id back into list_to_download, unpacks the archive into a
 * folder named after the entry's "id" on a background thread, and rewrites that name's row.
 * getTemplate turns a tag into a folder and falls back on the default row's name when the folder
 * is missing or lies outside the base directory. Access goes through getSharedInstance so that
 * start() has created the table and set templateDir before any path is built.
 */
package com.dravato.vnp2.Template;

import android.database.Cursor;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import manage.Database;
import manage.TarGzip;
import manage.Utility;
import manage.downloadmanager.DownloadManager;
import manage.downloadmanager.DownloadResponseManager;

public class TemplateManager implements DownloadResponseManager {
	private static TemplateManager instance=null;
	private HashMap<String,Template>templates;
	private String templateDir;
	private ArrayList<HashMap<String,Object>>list_to_download;
	
	
	/**
	 * The instance is built on the first call and start() runs once with it, so the table and
	 * directory exist before any other method uses templateDir.
	 */
	public static TemplateManager getSharedInstance(){
		if(instance==null){
			instance=new TemplateManager();
			instance.start();
		}
		
		return instance;
	}
	private void start(){
		Database.getInstance().mysql_query("CREATE TABLE IF NOT EXISTS templates (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, name CHAR(128), template_default INTEGER)");
		File dir=new File(Utility.getFilePath(Utility.context)+"template");
        dir.mkdirs();
        // This absolute path is the base both for every tag folder and for the containment check
        // in isInsideTemplateDir.
        templateDir=dir.getAbsolutePath();
	}
	private int download_count;
	public void refreshTemplate(ArrayList<HashMap<String,String>>list){
		if(list!=null){
			// downloadManagerCompleted indexes this copy, so a download id must stay equal to the
			// entry's position in it. A later refresh replaces the copy.
			list_to_download=new ArrayList(list);
			int i=0;
			for(HashMap<String,Object>template:list_to_download){
				// The id is just the position: the third entry is queued as "2". Each entry needs
				// a "url" here, and later an "id" and a "default" value.
				String id_template=String.valueOf(i);
				i++;
				Utility.Log("TEMPLATES DOWN "+template.get("url"));
				DownloadManager.getInstance().pushDownload(id_template, (String)template.get("url"), this, false);
			}
		}
	}
	
	public Template getTemplate(String tag){
		// A tag that has no folder, or one that resolves outside the base (such as a name
		// containing ".."), is replaced by the default template's name.
		if(!templateExists(tag) || !isInsideTemplateDir(new File(templatePathDir(tag))))
			tag=getDefaultTemplate();
		return new Template(templatePathDir(tag));
	}
	
	/**
	 * Canonical paths resolve ".." and links before comparing. The appended separator stops a
	 * sibling folder like "template2" from matching the base "template". The base folder itself
	 * does not count as inside it.
	 */
	private boolean isInsideTemplateDir(File file){
		try {
			String base=new File(templateDir).getCanonicalPath();
			return file.getCanonicalPath().startsWith(base+File.separator);
		} catch (IOException e) {
			return false;
		}
	}
	
	private String getDefaultTemplate(){
		// When no row is marked as the default, an empty name is returned.
		try(Cursor cursor=Database.getInstance().mysql_query("SELECT name FROM templates WHERE template_default=1")){
			if(cursor.getCount()>0)
				return cursor.getString(0);
			return "";
		}
	}
	
	/**
	 * The tag is joined as a child of templateDir without normalising, so ".." parts stay in the
	 * path until isInsideTemplateDir checks it.
	 */
	public String templatePathDir(String tag){
		return new File(templateDir,tag).getAbsolutePath();
	}
	public boolean templateExists(String tag){
		return new File(templatePathDir(tag)).exists();
	}
	@Override
	public void downloadManagerError(String id, String url, String error) {
		
	}

	@Override
	public void downloadManagerProgress(String id, String url, int progress) {
		
	}

	@Override
	public void downloadManagerCompleted(String id, String url, final String path) {
		// The id is the list position given in refreshTemplate, parsed back into an index.
		final HashMap<String,Object>info=list_to_download.get(Integer.parseInt(id));
		final File template_path=new File(templatePathDir((String)info.get("id")));
		if(!isInsideTemplateDir(template_path))
			return;
		// Any old folder is removed before unpacking, so files from the previous version do not
		// remain. The rows below are written without waiting for the unpack; a failed unpack
		// removes the folder again, so getTemplate falls back on the default.
		new Thread(new Runnable() {
			@Override
			public void run() {
				
				Utility.deleteDirectory(template_path);
				template_path.mkdirs();
				try {
					TarGzip.unpackTarGz(new File(path), template_path);
					// The downloaded archive is removed only after a successful unpack.
					DownloadManager.getInstance().deleteFile(url);
				} catch (IOException e) {
					e.printStackTrace();
					Utility.deleteDirectory(template_path);
				}
			}
		}).start();
		
		// escape quotes so the template name stays a plain SQL literal
		String name=String.valueOf(info.get("id")).replace("'","''");
		// Removing any earlier row of the same name lets a re-download replace its row instead of
		// adding a second one.
		Database.getInstance().mysql_query("DELETE FROM templates WHERE name='"+name+"'");
		int isDefault=0;
		// The "default" value must be a non-null Boolean, because the comparison unboxes it.
		if((Boolean) info.get("default")==true)
			isDefault=1;
		if(isDefault==1)
			Database.getInstance().mysql_query("UPDATE templates SET template_default=0");
		// The flag is written as a quoted literal, and SQLite's INTEGER column affinity stores it
		// as a number, so the default lookup's template_default=1 matches it.
		Database.getInstance().mysql_query("INSERT INTO templates (name,template_default) VALUES ('"+name+"','"+isDefault+"')");
	}
}
