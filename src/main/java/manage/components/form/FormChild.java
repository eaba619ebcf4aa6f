/*
 * Adds nothing to RelativeLayout; field types extend it and place their own views inside.
 */
package manage.components.form;

import android.content.Context;
import android.widget.RelativeLayout;

/**
 * Base container of a form field; the field adds its own views to it.
 */
public class FormChild extends RelativeLayout {
    public FormChild(Context context) {
        super(context);
    }
}
