/*
 * Builds a fixed-height bar with a centred title and a back arrow, using the colour, font and size
 * values from Versioning. The constructor stores the height and the delegate before load() builds
 * the views, because load() reads the height and the arrow's click calls the delegate's
 * navigationBarBack. setTitle and getTitle use the label that load() creates.
 */
package com.dravato.vnp2.menu;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import manage.Utility;
import manage.Versioning;
import manage.server.ResourceVersioning;

public class TopBackNavigationBar extends RelativeLayout {
    int height;
    public TopBackNavigationBar(Context context,int height,TopNavigationBarBackButton delegate) {
        super(context);
        // The height has to be set before load(), which uses it for the bar's layout parameters.
        this.height=height;
        viewDelegate=delegate;
        load();
    }

    private TopNavigationBarBackButton viewDelegate;
    private TextView label;
    public void setTitle(String t){
        label.setText(t);
    }

    public String getTitle(){
        return label.getText().toString();
    }


    private void load(){
        setBackgroundColor(Color.TRANSPARENT);

        this.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));


        // The setting holds the colour digits without the "#". Color.parseColor throws if the
        // result is malformed.
        String color="#"+ Versioning.getIstance().getValue("navigationbar_backgroundcolor");
        RelativeLayout layout=new RelativeLayout(getContext());
        layout.setBackgroundColor(Color.parseColor(color));
        layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        addView(layout);

        label=new TextView(getContext());
        label.setBackgroundColor(Color.TRANSPARENT);

        // The font named in the settings is loaded from the assets' fonts folder, so that file
        // must exist there.
        Typeface tf= Typeface.createFromAsset(getContext().getAssets(),"fonts/"+ Versioning.getIstance().getValue("navigationbar_font"));
        label.setTypeface(tf);
        label.setTextSize(TypedValue.COMPLEX_UNIT_DIP,Versioning.getIstance().getFloatValue("navigationbar_font_size"));
        label.setTextColor(Versioning.getIstance().getColorValue("navigationbar_font_color"));
        label.setGravity(Gravity.CENTER);
        // The label spans the whole bar, so Gravity.CENTER centres the title on the full width
        // whatever the arrow's size.
        label.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        // This placeholder text shows until setTitle is called.
        label.setText("View");
        addView(label);


        ImageView b_back=new ImageView(getContext());
        b_back.setScaleType(ImageView.ScaleType.FIT_CENTER);
        b_back.setImageBitmap(ResourceVersioning.imageforResource("back"));
        // The arrow is a 24-unit square, inset 10 units from the left and centred vertically.
        RelativeLayout.LayoutParams b_back_layout=new RelativeLayout.LayoutParams((int)Utility.convertPxToDpi(24),(int)Utility.convertPxToDpi(24));
        b_back_layout.setMargins((int)Utility.convertPxToDpi(10),0,0,0);
        b_back_layout.addRule(RelativeLayout.CENTER_VERTICAL);
        b_back.setLayoutParams(b_back_layout);
        b_back.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, final MotionEvent event) {
                // A press tints the arrow. Release, cancel or hover exit switches it to a white
                // tint.
                switch(event.getAction())
                {
                    case MotionEvent.ACTION_DOWN:
                        ImageView image = (ImageView) v;
                        image.setColorFilter(0xE0CCCCCC, PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();
                        break;

                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_HOVER_EXIT:
                        image = (ImageView) v;
                        image.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();
                        break;
                }

                // Returning false leaves the event unconsumed, so the view's own handling still
                // runs and the OnClickListener below still fires.
                return false;
            }
        });
        b_back.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The delegate passed to the constructor must not be null, since every tap calls
                // it.
                viewDelegate.navigationBarBack();
            }
        });
        addView(b_back);
    }

    /**
     * Implemented by the owner of the bar to handle the back tap.
     */
    public interface TopNavigationBarBackButton {
        public void navigationBarBack();

    }
}
