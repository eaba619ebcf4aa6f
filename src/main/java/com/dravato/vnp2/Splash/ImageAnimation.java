/*
 * Runs a timed slideshow of full-screen images, each with a caption label that slides in from the
 * right. showImages stores the list and, on its first call only, shows one entry and starts a
 * timer that shows the next entry every six seconds on the UI thread. Each step builds a new image
 * and label from the next entry and crossfades them over the pair on screen. When the fade ends,
 * the new pair moves into tmp_image and tmp_label. forceNext drops every running animation and
 * view and restarts the cycle from a fresh pair.
 */
package com.dravato.vnp2.Splash;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import manage.Utility;
import manage.Versioning;
import manage.downloadmanager.UIUrlImage;
import manage.gui.UILabel;
import manage.gui.UIView;

public class ImageAnimation extends UIView{
    
    /**
     * Incoming pair while a crossfade runs; reset to null when it ends, or at once for a pair
     * shown without a fade.
     */
    UIUrlImage moment_image;
    UILabel moment_label;
    /**
     * Pair currently on screen; while null, the next step shows its pair without a crossfade.
     */
    UIUrlImage tmp_image;
    UILabel tmp_label;
    
    Timer timer = new Timer();
    ArrayList images;
    /**
     * Index of the last shown entry; getNextElement advances it before reading.
     */
    int currentItem;
    /**
     * Set by the first showImages call, so later calls only swap the list and do not start a
     * second timer.
     */
    boolean loopShow;
    /**
     * Title of the entry picked by addImage, handed on to createLabel.
     */
    String tmp_text = "";
    /**
     * Kept so forceNext can cancel the latest step's animations.
     */
    ObjectAnimator translate_label;
    ObjectAnimator scale_image;
    ObjectAnimator rotate_image;
    AnimatorSet animatorSet;
    
    public ImageAnimation(Context context){
        super(context);
    }
    
    /**
     * Keeps the position across list changes unless it now falls past the end; e.g. at index 5, a
     * new 3-entry list resets it to 0, so the next entry shown is index 1.
     */
    public void showImages(ArrayList newImages){
        
        images = newImages;
        if (currentItem>=images.size()){
            currentItem = 0;
        }
        
        if(!loopShow){
              showNextImage();
            loopShow = true;
            
            startTimer();
            
        }
       
    }
    
    /**
     * The TimerTask runs on the timer's own thread, so the step is posted to the main activity's
     * UI thread, where views may change; the first run comes after 6000 ms, then every 6000 ms.
     */
    public void startTimer(){
        
        timer.schedule(new TimerTask(){
                public void run() {
                        Utility.mainActivity.runOnUiThread(new Runnable() {
                            public void run() {
                                showNextImage();
                            }});
                }
            }, 6000, 6000);
    }
    
    public void forceNext(){
        if(translate_label!=null){
            translate_label.cancel();
        }
        if(scale_image!=null){
            scale_image.cancel();
        }
        if(rotate_image!=null){
            rotate_image.cancel();
        }
        // Cancelling runs the crossfade's end at once, before the pairs below are cleared.
        if(animatorSet!=null){
            animatorSet.cancel();
        }
        
        // Cancelling drops the pending periodic step; a cancelled java.util.Timer cannot schedule
        // again, hence the new one.
        timer.cancel();
        timer.purge();
        timer = new Timer();
        // tmp_image is saved, then nulled, so showNextImage below takes the no-crossfade path; the
        // saved view is removed further down.
        UIUrlImage removeImage = tmp_image;
        tmp_image = null;
        if( tmp_label!=null ){
            tmp_label.clearAnimation();
            removeView(tmp_label);
            tmp_label = null;
        }
        
        if( moment_image!=null){
            moment_image.clearAnimation();
            // The parent check skips views already detached.
            if(moment_image.getParent()!=null){
                removeView(moment_image);
            }
            
        }
        if( moment_label!=null){
            moment_label.clearAnimation();
            if( moment_label.getParent()!=null){
                removeView(moment_label);
            }
        }
        if(removeImage!=null){
            removeImage.clearAnimation();
            removeView(removeImage);
        }
       
        showNextImage();
        startTimer();
    }
    
    /**
     * addImage must run before createLabel, because it sets tmp_text to the title the label shows.
     */
    private void showNextImage(){
       final  UIUrlImage image = addImage();
        moment_image = image;
        final UILabel label = createLabel(tmp_text);
        moment_label = label;
        addView(label);
        
        // Delay before the caption slides and the image zooms: 2000 ms leaves room for the 1500 ms
        // crossfade; 300 ms is used when there is nothing to fade out.
        long delay = 2000;
        
        // First pair, or first after forceNext: zero-duration animators set both views fully
        // opaque at once, undoing the alpha 0 they were created with.
        if(tmp_image==null){
            delay = 300;
            tmp_image = image;
            tmp_label = label;
            moment_label = null;
            moment_image = null;
            ObjectAnimator.ofFloat(tmp_image,"alpha",0,1).setDuration(0).start();
            ObjectAnimator.ofFloat(tmp_label, "alpha", 0, 1).setDuration(0).start();
            
           
        }else{
           
            ObjectAnimator.ofFloat(tmp_image, "alpha", 1, 0).setDuration(1500);
            ObjectAnimator alpha_label = ObjectAnimator.ofFloat(tmp_label, "alpha", 1, 0);
            alpha_label.setDuration(1500);
            ObjectAnimator alpha_new_image = ObjectAnimator.ofFloat(image, "alpha", 0, 1).setDuration(1500);
            ObjectAnimator alpha_new_label = ObjectAnimator.ofFloat(label,"alpha",0,1);
            alpha_new_label.setDuration(1500);
            // Moves the outgoing label further left from where its own slide left it. The target
            // is 70% of the device width plus the new label's text width plus a converted 100,
            // reached over 1400 ms alongside the fades.
            ObjectAnimator translate_label_move = ObjectAnimator.ofFloat(tmp_label, "translationX", -(((getDeviceWidth()*0.7f)+label.getTextBounds().width())+Utility.convertPxToDpi(100)));
            translate_label_move.setDuration(1400);
            animatorSet = new AnimatorSet();
            animatorSet.playTogether(alpha_label,alpha_new_image,alpha_new_label,translate_label_move);
            animatorSet.start();
            
            animatorSet.addListener(new Animator.AnimatorListener() {

                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // When the fade ends, the old pair is detached and the new pair becomes the
                    // on-screen pair that the next step fades out.
                    removeView(tmp_image);
                    removeView(tmp_label);
                    moment_label = null;
                    moment_image = null;
                    tmp_image = image;
                    tmp_label = label;
                   
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                    
                }
            });
        }
        
        // The label starts past the right edge, since its left margin is the screen width plus 10.
        // Sliding it left by its text width plus a converted 100 brings the text in from the
        // right.
        translate_label = ObjectAnimator.ofFloat(label, "translationX", 0, -label.getTextBounds().width()-Utility.convertPxToDpi(100));
        translate_label.setDuration(1400);
        translate_label.setStartDelay(delay);
        translate_label.start();
        
        // Slow zoom from 1 to 1.1 over 3000 ms; with a 2000 ms delay it runs from 2000 to 5000 ms,
        // inside the 6000 ms timer period.
        PropertyValuesHolder pvhX = PropertyValuesHolder.ofFloat("scaleX",1f,1.1f);
        PropertyValuesHolder pvhY = PropertyValuesHolder.ofFloat("scaleY",1f,1.1f);
        scale_image = ObjectAnimator.ofPropertyValuesHolder(image, pvhX,pvhY);
        scale_image.setDuration(3000);
        scale_image.setStartDelay(delay);
        scale_image.start();
        
        // Tilts from 0 to 6 degrees, starting 500 ms after the zoom and ending with it, since 500
        // + 2500 = 3000 ms.
        rotate_image = ObjectAnimator.ofFloat(image, "rotation", 0f,6f);
        rotate_image.setDuration(2500);
        rotate_image.setStartDelay(500+delay);
        rotate_image.start();
        
    }
    
    public void stopShowImage(){
        
    }
    
    
    /**
     * Creates a screen-sized image view for the next entry's url and stores the entry's title in
     * tmp_text. It is added at alpha 0, so it stays hidden until showNextImage fades it in; added
     * before its label, it is drawn beneath it.
     */
    private UIUrlImage addImage(){
        
        HashMap<String,String> dict = getNextElement();
        UIUrlImage container = new UIUrlImage(getContext(), null,false);
        container.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT));
        container.setSize(Utility.getScreenWidth(getContext()), Utility.getScreenHeight(getContext()));
        container.setImageUrl(dict.get("url"));
        container.setImageScale(ImageView.ScaleType.CENTER_CROP);
        tmp_text = dict.get("title");
        addView(container); //sotto al logo
        ObjectAnimator.ofFloat(container,"alpha",1,0).setDuration(0).start();
        return container;
    }
    
    
    /**
     * Builds a caption styled from Versioning values, hidden at alpha 0 and placed at the bottom
     * just past the right screen edge.
     */
    private UILabel createLabel(String text){
        UILabel label = new UILabel(getContext());
        label.setTextColor(Utility.convertHexToColor(Versioning.getIstance().getValue("splash_text_font_color")));
        
        // This size is replaced by the sp size set below from the same key; that later
        // Integer.parseInt needs a whole number there.
        label.setTextSize(TypedValue.COMPLEX_UNIT_PX, Utility.convertSpToPx( Float.parseFloat(Versioning.getIstance().getValue("splash_text_font_size"))));
        
        label.setText(text);
        RelativeLayout.LayoutParams p_text = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
        p_text.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        p_text.setMargins(Utility.getScreenWidth(getContext())+10, 0, 0,(int) Utility.convertPxToDpi(20));
        
        label.setLayoutParams(p_text);
        //Font type
        Typeface tf=Typeface.createFromAsset(getContext().getAssets(), "fonts/"+Versioning.getIstance().getValue("splash_text_font"));
        label.setTypeface(tf);
        
        //Font size
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, (Integer.parseInt(Versioning.getIstance().getValue("splash_text_font_size"))));
        label.setGravity(Gravity.LEFT);
        ObjectAnimator.ofFloat(label, "alpha", 1, 0).setDuration(0).start();
        
        // A near-zero radius, with offsets of minus and plus the stroke width, gives a hard shadow
        // down and to the left in the stroke colour.
        label.setShadowLayer(0.001f,-(Integer.parseInt(Versioning.getIstance().getValue("splash_text_font_stroke_width"))),
                (Integer.parseInt(Versioning.getIstance().getValue("splash_text_font_stroke_width"))), Utility.convertHexToColor(Versioning.getIstance().getValue("splash_text_font_stroke_color")));
        
        return label;
    }
  
    
    /**
     * Advances before reading, so the first call from index 0 returns entry 1; with 3 entries the
     * order is 1, 2, 0, 1. An empty list makes images.get(0) throw IndexOutOfBoundsException.
     */
    private HashMap getNextElement(){
        currentItem++;
        if(currentItem>=images.size()){
            currentItem = 0;
        }
        
        return (HashMap) images.get(currentItem);
    }
}
