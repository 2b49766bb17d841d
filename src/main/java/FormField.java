public final class FormField {
    private TypedValue valueSource = null;
    private String fieldName = null;

    private FormField() {
    }

    public FormField(FormRequest req, FormFieldTag snapshot) {
        this();
    }

    public static String setFieldName(FormField field, String next) {
        field.fieldName = next;
        return next;
    }

    public static TypedValue setValueSource(FormField field, TypedValue next) {
        field.valueSource = next;
        return next;
    }

    public static String getFieldName(FormField field) {
        return field.fieldName;
    }

    public static TypedValue getValueSource(FormField field) {
        return field.valueSource;
    }
}
