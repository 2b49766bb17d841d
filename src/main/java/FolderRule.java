/*
 * Filters file paths with per-column filters for seventeen attribute columns. checkAll joins
 * folder and file into a path, then for each column filter and each of its operators derives the
 * attribute through evaluateAttribute and a DataSource and matches its string form, failing on the
 * first mismatch. evaluateAttribute computes path pieces (parent, last segment, extension, stem)
 * or asks the DataSource about type, permissions, hidden state, modification time and size.
 * getPathPrefix derives a cached prefix from column 0 values that matchesPath uses as an exact,
 * wildcard or match-all test.
 */
import java.util.Enumeration;
import java.util.Hashtable;

public final class FolderRule extends Registry {

	public static final int[] columnIds = new int[] {
		0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16
	};
	
	public static final int[] operatorIds = new int[] {
		0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19
	};
	
/**
 * Computed on the first getPathPrefix call and then reused, so later changes to entries don't
 * alter it.
 */
private String cachedPrefix;

	public FolderRule () {
		super();
		cachedPrefix = null;
		entries = new Hashtable();
	}

	public Registry create () {
		return new FolderRule();
	}
	
	public Registry copy () {
		Hashtable elements;
		Registry copy;

		copy = new FolderRule();
		elements = entries;

		Enumeration keys;
		keys = elements.keys();
		while (keys.hasMoreElements()) {
			FieldFilter value;

			Integer key = (Integer)keys.nextElement();

			// Copy the filter.
			value = ((FieldFilter)elements.get(key))
				.copy();

			// Store the copy.
			copy.entries.put(key, value);
		}

		return copy;
	}
	
public boolean merge (Registry domain) {
		for (int i = 0; i < columnIds.length; i++) {
			FieldFilter filter = (FieldFilter)entries.get(new Integer(columnIds[i]));
			FieldFilter domainFilter = (FieldFilter)domain.entries.get(new Integer(columnIds[i]));
			if (filter != null) {
				// When both registries have a filter, the local filter merges the other; a false
				// result returns at once and leaves earlier columns changed.
				if (domainFilter == null || filter.merge(domainFilter, this)) continue;
				return false;
			}
			if (domainFilter == null) continue;
			// A filter present only in the other registry is shared here as the same object.
			entries.put(new Integer(columnIds[i]), domainFilter);
		}
		return true;
	}
	
public int operatorCount(){
	return operatorIds.length;
}

public int operatorAt(int index) {
	return operatorIds[index];
}

public String getPathPrefix() {
	if (cachedPrefix == null) {
		cachedPrefix = "/*";
		Object[] pathValues = findValues(0, 2);
		if (pathValues != null && pathValues.length > 0 )  {
			// Operator 2 values take priority over operator 0; a first value "/docs" gives the
			// prefix "/docs/".
			cachedPrefix = pathValues[0]+"/";
		}
		else {
			Object[] equalValues = findValues(0, 0);
			if (equalValues != null && equalValues.length > 0) {
				cachedPrefix = equalValues[0]+"/";
			}
		}
	}
	return cachedPrefix;
}

public boolean matchesPath(String path) {
	boolean status = false;
	String prefix = getPathPrefix();
	if (prefix.equals("/*")) status = true;
	else if (prefix.endsWith("*"))
	{
		String subPrefix = prefix.substring(0, prefix.length()-1);
		if (path.startsWith(subPrefix)) status = true;
	}
	else if (prefix.equals(path))	status = true;
	return status;
}

/**
 * Returns the value array stored under the operator key of the column's filter, or null when the
 * filter, the key or any element is missing.
 */
private Object[] findValues(int column, int op)
{
	FieldFilter filter = (FieldFilter)entries.get(new Integer(column));
	if (filter != null)
	{
		Object[] values = (Object[])filter.values.get(new Integer(op));
		if (values != null && values.length > 0 ) {
			return values;
		}
	}
	return null;
}

	public boolean checkAll (String folder, String file, DataSource client) {
		Enumeration columns;
		Enumeration ops;

		if ((columns = entries.keys()) == null)
			return false;

		while (columns.hasMoreElements()) {
			Integer column = (Integer)columns.nextElement();
			FieldFilter filter = (FieldFilter)entries.get(column);
			ops = filter.values.keys();
			while (ops.hasMoreElements()) {
				Integer op = (Integer)ops.nextElement();
				if (!checkOne(folder, file, column.intValue(), op.intValue(), client)) {
					return false;
				}
			}
		}
		return true;
	}

public static Object evaluateAttribute (String path, String columnName, DataSource client) {
	String name, basename;
	int 	index;
	int column = FieldFilter.indexOfName(columnName);
	// A trailing slash is stripped first, then everything before the last slash is kept: "/a/b/"
	// becomes "/a/b" and then "/a"; a path without a slash gives "".
	if (column == 0) {
		path = path.endsWith("/") ? path.substring(0, path.lastIndexOf('/')) :
			path;
		index = path.lastIndexOf('/');
		return (index != -1)?
			path.substring(0, path.lastIndexOf('/')):
			"";
	}
	else if (column == 1) {
		// Keeps the last segment: "/a/b.txt" and "/a/b.txt/" both give "b.txt".
		name = path.endsWith("/") ? path.substring(0, path.lastIndexOf('/')) :
			path;
		index = name.lastIndexOf('/');
		return  (index != -1)?
			name.substring(name.lastIndexOf('/')+1) :
			name;
	}
	else if (column == 2) {
		// Directories have no extension and yield null, which makes the check fail; otherwise the
		// text after the last dot of the last segment is returned, so "/a/b.tar.gz" gives "gz" and
		// a name without a dot gives "".
		if (client.isDirectory(path)) {
			return null;
		}
		name = path.substring(path.lastIndexOf('/')+1);
		index = name.lastIndexOf('.');
		return (index != -1)?
			name.substring(index+1): "";
	}
	else if (column == 3) {
		basename = path.endsWith("/") ? path.substring(0, path.lastIndexOf('/')) :
			path;
		return basename;
	}
	else if (column == 4) {
		// Keeps the last segment up to its last dot: "/a/b.tar.gz" gives "b.tar".
		basename = path.endsWith("/") ? path.substring(0, path.lastIndexOf('/')) :
			path;
		name = basename.substring(basename.lastIndexOf('/')+1);
		index = name.lastIndexOf('.');
		return (index != -1)? name.substring(0, index) : name;
	}
	else if (column == 5) {
		if (client.isDirectory(path)) return new Boolean(true);
		else return new Boolean(false);

	}
	else if (column == 6) {
		if (client.isFile(path)) return new Boolean(true);
		else return new Boolean(false);
	}
	else if (column == 7) {
		// Columns 7, 10 and 11 return the negation of the DataSource answer, while 8, 9 and 12
		// return it as is.
		if (!client.isReadable(path)) return new Boolean(true);
		else return new Boolean(false);
	}
	else if (column == 8) {
		if (client.isReadable(path)) return new Boolean(true);
		else return new Boolean(false);
	}
	else if (column == 9) {
		if (client.isHidden(path)) return new Boolean(true);
		else return new Boolean(false);
	}
	else if (column == 10) {
		if (!client.isHidden(path)) return new Boolean(true);
		else return new Boolean(false);
	}
	else if (column == 11) {
		if (!client.isWritable(path)) return new Boolean(true);
		else return new Boolean(false);
	}
	else if (column == 12) {
		if (client.isWritable(path)) return new Boolean(true);
		else return new Boolean(false);
	}
	else if (column == 13) {
		// Columns 13, 14 and 15 all yield the DataSource modification time as decimal text.
		return (client.lastModified(path) +"");
	}
	else if (column == 14) {
		return (client.lastModified(path) +"");
	}
	else if (column == 15) {
		return (client.lastModified(path) +"");
	}
	else if (column == 16) {
		long size = client.fileSize(path);
		// A negative size from the DataSource is reported as Integer 0; other sizes are returned
		// as Long.
		if (size < 0) {
			return new Integer(0);
		}
		else {
			return new Long(size);
		}
	}

	// Column ids outside 0 to 16 yield null.
	return null;

}


private boolean checkOne (String folder, 
		String file, 
		int column, 
		int op, 
		DataSource client) {
	Object  value;
	String	result;
	FieldFilter filter;

	if ((filter = (FieldFilter)entries.get(new Integer(column))) == null) {
		return true;
	}

	// Folder and file are concatenated without a separator, so folder must already end with '/'
	// for the path pieces to split correctly; the column id is passed by its name because
	// evaluateAttribute takes a name.
	if ((value = evaluateAttribute(new StringBuffer().append(folder).append(file).toString(), FieldFilter.nameOf(column), client)) != null) {
		result = value.toString();
		if (value instanceof Boolean) {
			// Boolean text is uppercased, so true is matched as "TRUE".
			result = result.toUpperCase();
		}
		return filter.matchesValue(
				result, 
				op);
	}
	else {
		// A null attribute, such as a directory's extension, fails the check.
		return false;
	}
}
}
