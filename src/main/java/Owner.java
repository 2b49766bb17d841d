/**
 * The owner of table entries: ObjectHashtable.removeByOwner drops the entries put with an equal owner.
 */
public interface Owner {
}
