/*
 * A form field that builds an EditText, wraps it in a TextInputLayout and adds that layout to this
 * FormChild, exposing the typed text as a String value through FormViewInterface. The constructor
 * styles the EditText and then calls hintColor, which relies on both views already existing.
 * setCapitalizeFirstChar, setAsPasswordField and setAsNumberField each replace the whole input
 * type, so whichever of them runs last decides the keyboard. The capitalizeFirstChar flag links
 * setCapitalizeFirstChar to setValue, and private fields of TextView and TextInputLayout are
 * changed through reflection, with any failure caught.
 */
package manage.components.form;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.InputType;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.view.ViewCompat;

import com.google.android.material.textfield.TextInputLayout;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import manage.Utility;
import manage.components.Style;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.text.WordUtils;

public class InputText extends FormChild implements FormViewInterface<String>{
    EditText editText;
    public TextInputLayout textInputLayout;
    private boolean capitalizeFirstChar;
    public InputText(Context context) {
        this(context,null);
    }
    public InputText(Context context, String hint) {
        super(context);
        this.editText = new EditText(getContext());
        // The width fills the parent and the height is 44 passed through
        // Utility.convertPxToDpiInt.
        editText.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Utility.convertPxToDpiInt(44)));
        if(hint != null){
            editText.setHint(hint);
        }
        editText.setGravity(Gravity.CENTER_VERTICAL);
        // getFocusId returns this id, so the id must be set before the form asks for it.
        editText.setId(Utility.getNextViewId());
        editText.setTypeface(Style.getFontMedium());
        editText.setTextColor(Color.parseColor("#002251"));
        editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        editText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        editText.setCursorVisible(true);
        // This goes through reflection and quietly does nothing if the private cursor fields
        // cannot be found.
        setCursorColor(editText, Color.WHITE);
        editText.setBackgroundColor(Color.TRANSPARENT);
        editText.setText("");
        textInputLayout = new TextInputLayout(getContext());
        textInputLayout.setPadding(Utility.convertPxToDpiInt(10), Utility.convertPxToDpiInt(0), Utility.convertPxToDpiInt(0), 0);
        textInputLayout.setHintEnabled(false);
        textInputLayout.setHintAnimationEnabled(true);
        textInputLayout.setId(View.generateViewId());
        RelativeLayout.LayoutParams textInputLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        textInputLayout.setLayoutParams(textInputLayoutParams);
        textInputLayout.addView(editText);
        addView(textInputLayout);

        // This has to come after textInputLayout is created and editText is added to it, because
        // hintColor uses both.
        hintColor(Color.parseColor("#262D72"));

        Drawable wrappedDrawable = DrawableCompat.wrap(editText.getBackground());
        DrawableCompat.setTint(wrappedDrawable.mutate(), Color.WHITE);
        editText.setBackgroundColor(Color.TRANSPARENT);

        // This assignment is the input type in effect after construction, replacing the
        // no-suggestions-only type set earlier.
        editText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
                | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);

    }


    /**
     * The rounded rectangle is the background of this container, not of the EditText, and its
     * corner radius is 15 passed through Utility.convertPxToDpi.
     */
    public void setBackgroundRadius(int color){
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(color);
        shape.setShape(GradientDrawable.RECTANGLE);
        shape.setCornerRadius(Utility.convertPxToDpi(15));
        this.setBackground(shape);
    }

    /**
     * The color becomes a tint and SRC_ATOP filter on the EditText background and, through
     * reflection, the layout's hint text color. The focus listener applies the same filter on
     * gaining and on losing focus, so the color stays the same in both states, and it replaces any
     * focus listener set before. mutate() keeps the filter from reaching other drawables that
     * share the same constant state.
     */
    public void hintColor(@ColorInt int color){
        ColorStateList colorStateList = ColorStateList.valueOf(color);
        editText.setBackgroundTintList(colorStateList);
        setInputTextLayoutColor(color, textInputLayout);

        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus){
                    editText.getBackground().mutate().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
                }else{
                    editText.getBackground().mutate().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
                }
            }
        });
        Drawable d= editText.getBackground();
        d.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        ViewCompat.setBackgroundTintList(editText, colorStateList);
        editText.setBackground(d);
    }
    /**
     * An empty state array matches every view state, so the single-entry list gives one color
     * whether or not the field is focused. If a later step throws, the steps before it stay
     * applied, and the exception is only printed.
     */
    private void setInputTextLayoutColor(int color, TextInputLayout textInputLayout) {
        try {
            Field fFocusedTextColor = textInputLayout.getClass().getDeclaredField("mFocusedTextColor");
            fFocusedTextColor.setAccessible(true);
            int[][] states = new int[][] {
                    new int[] {}
            };
            int[] colors = new int[] {
                    color
            };
            ColorStateList colorStateList = new ColorStateList(states, colors);
            fFocusedTextColor.set(textInputLayout, colorStateList);

            Field fDefaultTextColor = TextInputLayout.class.getDeclaredField("mDefaultTextColor");
            fDefaultTextColor.setAccessible(true);
            fDefaultTextColor.set(textInputLayout, colorStateList);

            Method method = textInputLayout.getClass().getDeclaredMethod("updateLabelState", boolean.class);
            method.setAccessible(true);
            // Calling updateLabelState(true) makes the layout redraw with the newly written
            // colors.
            method.invoke(textInputLayout, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isCapitalizeFirstChar() {
        return capitalizeFirstChar;
    }

    /**
     * CAP_WORDS capitalizes words while the user types, and setValue applies the same rule to text
     * set in code.
     */
    public void setCapitalizeFirstChar(boolean capitalizeFirstChar) {
        if(capitalizeFirstChar){
            editText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS |
                    InputType.TYPE_TEXT_FLAG_CAP_WORDS |
                    InputType.TYPE_CLASS_TEXT);
        }else {
            editText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS |
                    InputType.TYPE_CLASS_TEXT);
        }
        this.capitalizeFirstChar = capitalizeFirstChar;
    }

    public void setAsPasswordField(boolean isPasswordField){
        // Passing false sets plain TYPE_CLASS_TEXT, which also drops the no-suggestions flag.
        editText.setInputType(isPasswordField ? (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD) : InputType.TYPE_CLASS_TEXT);
    }

    public void setAsNumberField(boolean isNumberField){
        // The phone class gives a keyboard with digits and phone symbols rather than a strictly
        // numeric one.
        editText.setInputType(isNumberField ? InputType.TYPE_CLASS_PHONE : InputType.TYPE_CLASS_TEXT);
    }
    @Override
    public int getFocusId(){
        return editText.getId();
    }
    public boolean isEmpty(){
        // isBlank counts whitespace-only text as empty, so "   " makes isEmpty true and hasValue
        // false.
        return StringUtils.isBlank(editText.getText().toString());
    }
    public boolean hasValue(){
        return !isEmpty();
    }
    public EditText getEditText(){
        return editText;
    }
    @Override
    public String getValue(){
        return editText.getText().toString();
    }
    @Override
    public void setValue(String text){
        // A null value clears the field; with capitalizing on, "john smith" is set as "John
        // Smith".
        if(text == null){
            text = "";
        }
        if(isCapitalizeFirstChar()){
            text = WordUtils.capitalize(text);
        }
        editText.setText(text);
    }
    public void disableCopyAndPaste(){
        // Returning false from onCreateActionMode stops the selection action mode from starting,
        // so no cut, copy or paste menu appears.
        editText.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
                return false;//show nothing
            }
            @Override
            public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
                return false;
            }
            @Override
            public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
                return false;
            }
            @Override
            public void onDestroyActionMode(ActionMode actionMode) {
            }
        });
        // Turning off long click and text selection removes the other ways to start a selection.
        editText.setLongClickable(false);
        editText.setTextIsSelectable(false);
    }
    /**
     * The cursor drawable's resource id is read from TextView and loaded, then given an SRC_IN
     * filter so its shape stays and takes the color. That drawable is stored twice in the Editor's
     * cursor array. Any exception is swallowed.
     */
    public static void setCursorColor(EditText editText, int color) {
        try {
            Field mCursorDrawableRes = TextView.class.getDeclaredField("mCursorDrawableRes");
            mCursorDrawableRes.setAccessible(true);
            Drawable drawable = getDrawable(editText.getContext(),mCursorDrawableRes.getInt(editText));
            if(drawable == null){
                return;
            }
            drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            Field editorField = TextView.class.getDeclaredField("mEditor");
            editorField.setAccessible(true);
            Object editor = editorField.get(editText);
            Field mCursorDrawable = editor.getClass().getDeclaredField("mCursorDrawable");
            mCursorDrawable.setAccessible(true);
            mCursorDrawable.set(editor, new Drawable[]{drawable, drawable});
        } catch (Exception ignored) {

        }
    }
    private static Drawable getDrawable(Context context, int id) {
        return context.getDrawable(id);
    }
}
