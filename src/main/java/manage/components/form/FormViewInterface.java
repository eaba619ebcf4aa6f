/*
 * Fields implement it so a form can read, write and focus each one.
 */
package manage.components.form;

/**
 * A form field holding a value of type T.
 */
public interface FormViewInterface<T> {
    T getValue();

    void setValue(T value);

    /**
     * Id of the view that takes the focus for this field.
     */
    int getFocusId();
}
