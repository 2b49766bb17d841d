/**
 * Marks a table payload that lives only until the table is flushed (ObjectHashtable.removeFlushed drops it).
 */
public interface TransientValue {
}
