/*
 * Tests InputText: the EditText it wraps, the hint taken from the constructor label, value
 * formatting with capitalisation, the empty check, input-type modes and disabled copy and paste.
 * field builds a new activity with the InputText as its content for each test, so no state carries
 * between tests.
 */
package manage.components.form;

import android.app.Activity;
import android.text.InputType;
import android.widget.EditText;

import com.dravato.vnp2.AppTestCase;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** Job 33: InputText's field, its modes, the empty check and copy and paste turned off. */
public class InputTextTest extends AppTestCase {

    private InputText field() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        InputText in = new InputText(a, "Name");
        a.setContentView(in);
        return in;
    }

    @Test
    public void fieldModesEmptyCheckAndNoCopyPaste() {
        InputText in = field();
        EditText e = in.getEditText();
        assertSame(e, in.textInputLayout.getEditText());
        assertEquals("Name", e.getHint().toString());
        assertEquals(e.getId(), in.getFocusId());
        assertTrue(in.isEmpty());

        in.setCapitalizeFirstChar(true);
        // With capitalisation on, each word's first letter is raised, so "john smith" becomes
        // "John Smith", and CAP_WORDS is set on the input type.
        in.setValue("john smith");
        assertEquals("John Smith", in.getValue());
        assertTrue(in.hasValue());
        assertTrue((e.getInputType() & InputType.TYPE_TEXT_FLAG_CAP_WORDS) != 0);

        in.setAsPasswordField(true);
        // Password mode replaces the whole input type, dropping CAP_WORDS, and number mode then
        // switches it to the phone class.
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, e.getInputType());
        in.setAsNumberField(true);
        assertEquals(InputType.TYPE_CLASS_PHONE, e.getInputType());

        // Long click is turned off and the selection action mode refuses to start, so no copy or
        // paste menu can appear.
        in.disableCopyAndPaste();
        assertFalse(e.isLongClickable());
        assertFalse(e.performLongClick());
        assertFalse(e.getCustomSelectionActionModeCallback().onCreateActionMode(null, null));
    }

    @Test
    public void capitalisesOnlyWhenAskedAndBlankIsEmpty() {
        InputText in = field();
        in.setValue("john smith");
        assertEquals("john smith", in.getValue());
        in.setCapitalizeFirstChar(true);
        // Turning capitalisation off again clears the flag and stops the reformatting of later
        // values.
        in.setCapitalizeFirstChar(false);
        in.setValue("ann lee");
        assertEquals("ann lee", in.getValue());
        assertEquals(0, in.getEditText().getInputType() & InputType.TYPE_TEXT_FLAG_CAP_WORDS);

        // Whitespace alone counts as empty, but getValue returns it unchanged, and a null value
        // reads back as "".
        in.setValue("   ");
        assertTrue(in.isEmpty());
        assertEquals("   ", in.getValue());
        in.setValue(null);
        assertEquals("", in.getValue());

        in.setAsPasswordField(true);
        // Turning password mode off leaves plain TYPE_CLASS_TEXT.
        in.setAsPasswordField(false);
        assertEquals(InputType.TYPE_CLASS_TEXT, in.getEditText().getInputType());
    }
}
