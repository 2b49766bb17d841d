/**
 * Pairs a form field name with the reference whose node supplies its value. FormRequest builds one
 * per field while reading and reads both back through the static accessors when composing a URL.
 * The two-argument constructor stores neither of its arguments.
 */
public final class FormField {
    private TypedValue valueSource = null;
    private String fieldName = null;

    private FormField() {
    }

    public FormField(FormRequest request, FormFieldTag tag) {
        this();
    }

    public static String setFieldName(FormField field, String name) {
        field.fieldName = name;
        return name;
    }

    public static TypedValue setValueSource(FormField field, TypedValue source) {
        field.valueSource = source;
        return source;
    }

    public static String getFieldName(FormField field) {
        return field.fieldName;
    }

    public static TypedValue getValueSource(FormField field) {
        return field.valueSource;
    }
}
