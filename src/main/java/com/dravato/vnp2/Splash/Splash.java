/*
 * Shows a black loading screen, fetches a list of splash images from the server and hands the list
 * to ImageAnimation once enough of them have downloaded. apiCallBack starts one download per
 * element and, when a refresh interval is set, schedules the next fetch. downloadManagerCompleted
 * counts finished downloads and then builds or updates the slideshow on the UI thread. The
 * animation view and logo are built once; later fetches only replace the list the slideshow cycles
 * through.
 */
package com.dravato.vnp2.Splash;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.dravato.vnp2.R;

import java.util.ArrayList;
import java.util.HashMap;

import manage.Utility;
import manage.downloadmanager.DownloadManager;
import manage.downloadmanager.DownloadResponseManager;
import manage.gui.ContentView;
import manage.server.API;

public class Splash extends ContentView implements API.APIInterface,DownloadResponseManager{
    
    ImageAnimation image_container;
    HashMap response;
    /**
     * Element count of the latest response; count_dwn counts completed downloads against it.
     */
    int total_images;
    int count_dwn;
    /**
     * Seconds between fetches; 0 fetches only once.
     */
    private int timer_seconds = 0;
    boolean loaded;
    
    public Splash(Context context){
        super(context);
        setBackgroundColor(Color.BLACK);
        showLoading();
       
    }
    
    public void startLoadImages(int timer){
        timer_seconds = timer;
        loadImages();
           
    }
    @Override
    public void changeOrientation(int orientation){
        if(image_container != null){
            image_container.forceNext();
        }
        super.changeOrientation(orientation);
    }
    /**
     * Does nothing while url is null; the reply comes back through apiCallBack.
     */
    public void loadImages(){
        if(url!=null){
           API.getSharedInstance().engineCall(url, this, "sp");
        }
       
    }
    
    @Override
    public void apiCallBack(String cmd, String id, HashMap result) {
        response = (HashMap) result.get("response");
        
        total_images = ((ArrayList)response.get("elements")).size();
        // Reset for each reply, so every fetch can trigger loadSplash again with its own list.
        count_dwn = 0;
        int index = 0;
        // Download ids are the zero-based positions in the list.
        for(HashMap elem: (ArrayList<HashMap>)response.get("elements")){
            index++;
            DownloadManager.getInstance().pushDownload(String.valueOf(index-1), (String) elem.get("url"), this);
        }
        
        // Each reply posts the next fetch, so with timer_seconds 60 the list is reloaded every
        // 60000 ms for as long as replies keep arriving.
        if(timer_seconds>0){
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadImages();
                }
            }, timer_seconds*1000);
        }
    }

    @Override
    public void downloadManagerCompleted(String id, String url,String path) {
        count_dwn++;
        // Fires when the fourth download finishes, or when all have finished if there are fewer
        // than 4; e.g. 10 images trigger at the 4th, 2 images at the 2nd. Failed downloads are not
        // counted, and an empty list starts no downloads, so nothing is shown.
        if(count_dwn==4 || (total_images<4 && count_dwn==total_images)){
            //show image splash
            Utility.mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadSplash();
            }
        });
        }
        
    }

    @Override
    public void downloadManagerError(String id, String url, String error) {
        
    }

    @Override
    public void downloadManagerProgress(String id, String path, int progress) {
        
    }
    
    private void loadSplash(){
        loaded = true;
        // Builds the view tree only once; later calls go straight to showImages with the latest
        // list.
        if(image_container==null){
            
            image_container = new ImageAnimation(getContext());
            image_container.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT));
            
            image_container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    container.tabChanged(1);
                }
                
            });
            
            removeLoading();
            
            // Added before the logo, so the logo is drawn over the images.
            addView(image_container);


            ImageView logo = new  ImageView(getContext());
            
            logo.setImageDrawable(getResources().getDrawable(R.drawable.startlogo));
            // The logo's height is 100 converted from sp; its width follows the drawable.
            RelativeLayout.LayoutParams logo_param = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,Utility.convertSpToPx(100));
            
            
            logo_param.setMargins((int) Utility.convertPxToDpi(20), (int) Utility.convertPxToDpi(
                    20), 0, 0);
            logo.setLayoutParams(logo_param);
            addView(logo);
           
        }
        // The first call starts the cycle; later calls only swap the list that the running cycle
        // reads.
        image_container.showImages((ArrayList) response.get("elements"));
    }
   
    
}
