/**
 * An empty class with no members; FormRequest passes null where this type is expected.
 */
public final class FormFieldTag {
}
