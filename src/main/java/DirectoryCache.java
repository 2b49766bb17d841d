/*
 * Builds query-filtered, optionally sorted directory listings from a DataSource, keeps them in a
 * static table under caller-chosen keys and serves them back to a SceneRunner session. loadListing
 * parses the query into FolderRule results, filterPaths collapses their path prefixes, and
 * collectEntries walks each prefix through collectDir, then applies the query's limit. bindRows
 * and setProperty push listed paths or file attributes into the session and start nodes.
 * getInstance creates the single instance and fills the static keyword tables that every parse
 * needs; each loadListing overwrites the sort and limit fields.
 */
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;

/**
 * Caches directory listings obtained from a {@link DataSource}.
 *
 * <p>Each listing is stored as three parallel {@link Vector}s — directory
 * paths, entry names, and "directoryIndex:nameIndex" pairs — so that the
 * full path of any entry at a given index can be looked up.
 *
 * <p>The listing is filtered and sorted according to the rules parsed from
 * a query string.
 *
 * <ul>
 *   <li>{@link #bindRows} — writes the paths of a range of listed entries
 *       into the session and starts the given nodes.</li>
 *   <li>{@link #setProperty} — reads a metadata attribute of a file and writes
 *       its value to the session via {@link SceneRunner#setTextContent},
 *       {@link SceneRunner#startNode} or {@link SceneRunner#setNodeActivity}.</li>
 * </ul>
 */
public final class DirectoryCache
{
	/**
	 * Maps each key to a three-element Vector array of folders, names and rows; entries stay until
	 * invalidate or invalidateAll, and a new load under the same key replaces them.
	 */
	private static Hashtable cache;
	/**
	 * Twenty query keywords, slot i matching FolderRule.operatorIds[i]; null until the first
	 * getInstance call fills it.
	 */
	private static String[] operatorWords;
	/**
	 * Seventeen column names, slot i matching FolderRule.columnIds[i]; filled together with the
	 * keywords.
	 */
	private static String[] columnNames;
	private DataSource source;
	/**
	 * Sort keys kept in step with the rows vector by SortOrder.insertSorted; cleared before every
	 * listing is collected.
	 */
	private Vector sortValues;
	/**
	 * Starts as ascending on FULLNAME and is replaced only when a parsed query has its own sort
	 * order, so an earlier query's order carries over to later queries that give none.
	 */
	private SortOrder sorter;
	/**
	 * Column id copied from the sorter at each load; while it is -1, rows are appended in
	 * discovery order and no attribute is read.
	 */
	private int sortBy;
	/**
	 * Row cap from the last parsed query; -1 leaves the listing uncut.
	 */
	private int maxItems;
	private SceneRunner session;
	private static DirectoryCache instance;
	/**
	 * sortBy stays -1 until the first loadListing copies the default sorter's column.
	 */
	private DirectoryCache(DataSource source, SceneRunner session)
	{
		this.sortValues = new Vector();
		this.sorter = null;
		this.sortBy = -1;
		this.maxItems = -1;
		this.source = source;
		this.session = session;
		(this.sorter = new SortOrder("BY_ASC")).setColumn("FULLNAME");
	}
	
	static
	{
		cache = new Hashtable();
		operatorWords = null;
		columnNames = null;
		instance = null;
	}
	
	/**
	 * The arguments matter only on the first call; later calls return the existing instance with
	 * its original source and session.
	 */
	public static DirectoryCache getInstance(DataSource dataSource, SceneRunner sceneRunner)
	{
		if (instance == null)
		{
			instance = new DirectoryCache(dataSource, sceneRunner);
			initOperators();
			initColumns();
		}
		return instance;
	}
	
	private static void initOperators()
	{
		DirectoryCache.operatorWords = new String[20];
		for (int i = 19; i >= 0; --i)
		{
			DirectoryCache.operatorWords[i] = FieldRules.keywordOf(FolderRule.operatorIds[i]);
		}
	}
	
	private static void initColumns()
	{
		DirectoryCache.columnNames = new String[17];
		for (int i = 16; i >= 0; --i)
		{
			DirectoryCache.columnNames[i] = FieldFilter.nameOf(FolderRule.columnIds[i]);
		}
	}
	
	/**
	 * Loads the listing of a directory in the cache.
	 *
	 * @param key Key the listing is cached under
	 * @param query Query whose rules filter and sort the list elements
	 */
	public final void loadListing(String key, String query)
	{
		// With a null key or query nothing is parsed and any listing already cached stays.
		if (key != null && query != null)
		{
			final Vector[] listing = {new Vector(), new Vector(), new Vector()};
			final QueryParser queryParser;
			(queryParser = new QueryParser(this.session, new FolderRule())).parse(query, DirectoryCache.operatorWords, DirectoryCache.columnNames);
			final Registry[] results = queryParser.getResults();
			if (queryParser.sortOrder != null)
			{
				this.sorter = queryParser.sortOrder;
			}
			// Taken on every load, so a query without a limit replaces the previous cap with
			// whatever the parser reports.
			this.maxItems = queryParser.limit;
			this.sortValues.removeAllElements();
			if (this.sorter != null)
			{
				this.sortBy = this.sorter.column;
			}
			// When parsing yields no rules, the cache keeps any older listing under this key.
			if (results != null)
			{
				this.collectEntries(results, filterPaths(results), listing);
				DirectoryCache.cache.put(key, listing);
			}
		}
	}
	
	/**
	 * Invalidates a directory listing in the cache.
	 *
	 * @param path The key whose listing in the cache is to be invalidated
	 */
	public static void invalidate(String path)
	{
		DirectoryCache.cache.remove (path);
		System.gc();
	}
	
	/**
	 * Invalidates the whole cache.
	 */
	public static void invalidateAll()
	{
		DirectoryCache.cache.clear();
		System.gc();
	}
	
	private static Vector filterPaths(Registry[] rules)
	{
		final Vector paths = new Vector();
		for (int i = 0; i < rules.length; ++i)
		{
			final String pathPrefix;
			if ((pathPrefix = ((FolderRule)rules[i]).getPathPrefix()).endsWith("*"))
			{
				if (pathPrefix.compareTo("/*") == 0)
				{
					paths.removeAllElements();
					paths.addElement(pathPrefix);
					break;
				}
				final Vector covered = new Vector();
				for (int j = 0; j < paths.size(); ++j)
				{
					final String path;
					if ((path = (String)paths.elementAt(j)).startsWith(pathPrefix.substring(0, pathPrefix.length() - 1)))
					{
						covered.addElement(path);
					}
				}
				for (int k = covered.size() - 1; k >= 0; --k)
				{
					paths.removeElement(covered.elementAt(k));
				}
			}
			paths.addElement(pathPrefix);
		}
		return paths;
	}
	
	/**
	 * A trailing star on a path means its subfolders are walked too.
	 */
	private void collectEntries(Registry[] rules, Vector paths, Vector[] listing)
	{
		final Enumeration elements = paths.elements();
		this.sortValues.removeAllElements();
		while (elements.hasMoreElements())
		{
			boolean recursive = false;
			String path = (String)elements.nextElement();
			if (path.endsWith("*"))
			{
				recursive = true;
				path = path.substring(0, path.length() - 1);
			}
			this.collectDir(path, rules, recursive, listing);
		}
		final Vector rows;
		// Keeps the first maxItems rows in sorted or discovery order, e.g. a cap of 2 over 5 rows
		// keeps rows 0 and 1; folders and names are left whole, since rows refer to them by index.
		if (this.maxItems != -1 && this.maxItems < (rows = listing[2]).size())
		{
			final Vector limited = new Vector (this.maxItems);
			for (int i = 0; i < this.maxItems; ++i)
			{
				limited.insertElementAt(rows.elementAt(i), i);
			}
			listing[2] = limited;
		}
	}
	
	/**
	 * Lists one folder and records each child that any rule accepts. In recursive mode a child
	 * ending in "/" is walked before it is matched itself. Child paths are plain concatenations,
	 * so folder is expected to end in "/": "/a/" with "b/" gives "/a/b/", and the root "/" with
	 * "b/" gives "b/".
	 */
	private void collectDir(String folder, Registry[] rules, boolean recursive, Vector[] listing)
	{
		final Enumeration children = this.source.list(folder);
		final Vector folders = listing[0];
		final Vector names = listing[1];
		final Vector rows = listing[2];
		while (children != null && children.hasMoreElements())
		{
			String name = (String)children.nextElement();
			if (recursive && name.endsWith("/")) this.collectDir(
				new StringBuffer().
					append(folder.equals("/") ? "" : folder).
					append(name).
					toString(),
					rules, true, listing);
			// Every rule is tried for every child; when several accept it, the repeated row string
			// is dropped by the contains check.
			for (int i = 0; i < rules.length; ++i)
			{
				final FolderRule folderRule;
				if ((folderRule = (FolderRule)rules[i]) != null && folderRule.matchesPath(folder) && folderRule.checkAll(folder, name, this.source))
				{
					String dir = folder;
					// Folders are stored without a leading slash, so entryAt rebuilds paths such
					// as "a/b/c".
					if (folder.startsWith("/"))
					{
						dir = dir.substring(1, folder.length());
					}
					int folderIndex;
					// Folder and name strings are pooled separately, so a name found in several
					// folders is stored once and told apart by the row pair.
					if ((folderIndex = folders.indexOf(dir)) == -1)
					{
						folders.addElement(dir);
						folderIndex = folders.size() - 1;
					}
					if (name.endsWith("/"))
					{
						name = name.substring(0, name.length() - 1);
					}
					int nameIndex;
					if ((nameIndex = names.indexOf(name)) == -1)
					{
						names.addElement(name);
						nameIndex = names.size() - 1;
					}
					// Row key "folderIndex:nameIndex", e.g. folder 2 and name 5 give "2:5".
					final StringBuffer sb;
					(sb = new StringBuffer ()).append(folderIndex);
					sb.append(":");
					sb.append(nameIndex);
					final String row;
					if (!rows.contains(row = sb.toString()))
					{
						if (this.sorter != null && this.sortBy != -1)
						{
							final Object sortValue;
							// Sorts on the sortBy attribute of dir plus name; a missing attribute
							// sorts as the empty string, keeping sortValues as long as rows.
							if ((sortValue = FolderRule.evaluateAttribute(new StringBuffer().append(dir).append(name).toString(), FieldFilter.nameOf(this.sortBy), this.source)) != null)
							{
								this.sorter.insertSorted(rows, row, this.sortValues, sortValue.toString());
							}
							else
							{
								this.sorter.insertSorted(rows, row, this.sortValues, "");
							}
						}
						else
						{
							rows.addElement(row);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Tests one path against a freshly parsed query without touching the cache or sort state.
	 * After slash normalisation and a trailing slash for directories, the path splits after its
	 * last slash: "/a/b\c" gives folder "/a/b/" and name "c", a directory "/a/b" gives folder
	 * "/a/b/" and an empty name. True when any rule's checkAll accepts.
	 */
	public final boolean hasEntry(String path, String query)
	{
		boolean found = false;
		String file;
		if (!(file = path.replace('\\', '/')).endsWith("/") && this.source.isDirectory(file))
		{
			final StringBuffer sb;
			(sb = new StringBuffer()).append(file);
			sb.append("/");
			file = sb.toString();
		}
		int nameStart;
		// Empty body: each pass moves nameStart past the next slash, ending one after the last.
		for (nameStart = 0; file.indexOf("/", nameStart) != -1; nameStart = file.indexOf("/", nameStart) + 1){}
		final int i;
		final String folder = file.substring(0, (i = nameStart - 1) + 1);
		final String name = file.substring(i + 1);
		final QueryParser queryParser;
		(queryParser = new QueryParser(this.session, new FolderRule())).parse(query, DirectoryCache.operatorWords, DirectoryCache.columnNames);
		final Registry[] results;
		if ((results = queryParser.getResults()) != null)
		{
			for (int j = 0; j < results.length; ++j)
			{
				found = found || ((FolderRule)results[j]).checkAll(folder, name, this.source);
			}
			return found;
		}
		return false;
	}
	
	/**
	 * Writes a window of cached paths into session variables and starts linked nodes. Only two
	 * argument shapes pass: keyName alone, whose variable gives the first row, or keyValue with
	 * keyOffset, starting at keyValue's row minus the offset and stored into keyName if given.
	 * Example: row 7, offset 2 starts at row 5 for variables.length rows. links and altLinks must
	 * be at least as long as variables. Returns how many real entries had a link.
	 */
	public final int bindRows(String key, String keyName, String keyValue, Integer keyOffset, String[] variables, String[] links, String[] altLinks) 
	{
		final Vector[] listing;
		if ((listing = (Vector[])DirectoryCache.cache.get(key)) == null || ((keyName == null || keyValue != null || keyOffset != null) && (keyValue == null || keyOffset == null)))
		{
			return 0;
		}
		boolean positioned = false;
		int start = 0;
		if (keyName != null && keyValue == null && keyOffset == null)
		{
			try
			{
				// Any exception from the lookup leaves positioned false, so the call returns 0.
				start = this.session.getVariable(keyName).intValue();
				positioned = true;
			}
			catch (Exception ex)
			{
				positioned = false;
			}
		}
		else if ((start = this.indexOfEntry(key, keyValue)) != -1)
		{
			// The offset can push start below zero; such rows come back from entryAt as "NULLID".
			start -= keyOffset.intValue();
			if (keyName != null)
			{
				try
				{
					this.session.setVariable(keyName, new Integer(start));
				}
				catch (Exception ex2)
				{}
			}
			positioned = true;
		}
		if (positioned)
		{
			int linksFound = 0;
			for (int row = start; row < start + variables.length; ++row)
			{
				String link = null;
				final String entry;
				// "NULLID" marks a row outside the listing; such rows take the alternative link
				// and are not counted.
				if ((entry = entryAt(key, row)) != null && entry.equals("NULLID"))
				{
					if (altLinks != null && !altLinks[row - start].equals("NULLID"))
					{
						link = altLinks[row - start];
					}
				}
				else if (entry != null && links != null && !links[row - start].equals("NULLID"))
				{
					++linksFound;
					link = links[row - start];
				}
				// startNode is called even when no link was chosen; any exception only skips to
				// the next row.
				try
				{
					if (!entry.equals("NULLID") && !variables[row - start].equals("NULLID"))
					{
						this.session.setTextContent(variables[row - start], entry);
					}
					this.session.startNode(link);
				}
				catch (Exception ex3)
				{
					continue;
				}
			}
			return linksFound;
		}
		return 0;
	}
	
	/**
	 * Reads attribute name of the file or folder at id, applies it to target according to field,
	 * then starts onSuccess or onFailure. The path is opened as given, then with a trailing slash.
	 * With field null or "STRING" non-Boolean values become text; "STARTTIME" starts target on
	 * Boolean true, "ACTIVE" sets its activity from a Boolean; other combinations change nothing
	 * yet count as success.
	 */
	public final void setProperty(final String id, final String name, final String target, final String field, final String onSuccess, final String onFailure, final String dateFormat) 
	{
		String path = id.replace('\\', '/');
		String next = onSuccess;
		Object value = null;
		Object handle;
		if ((handle = this.source.open(path, Connector.READ)) == null)
		{
			if (!path.endsWith("/"))
			{
				final StringBuffer sb;
				(sb = new StringBuffer ()).append(path);
				sb.append("/");
				path = sb.toString();
			}
			handle = this.source.open(path, Connector.READ);
		}
		if (handle != null)
		{
			if ((value = FolderRule.evaluateAttribute(path, name, this.source)) == null)
			{
				next = onFailure;
			}
			this.source.release(handle);
		}
		else
		{
			next = onFailure;
		}
		if (handle != null && value !=null)
		{
			if (field != null && !field.equals("STRING"))
			{
				if (field.equals("STARTTIME"))
				{
					if (value instanceof Boolean)
					{
						try
						{
							if (((Boolean)value).booleanValue()) this.session.startNode(target);
						}
						catch (Exception ex3)
						{
							next = onFailure;
						}
					}
				}
				else if (field.equals("ACTIVE") && value instanceof Boolean)
				{
					try
					{
						this.session.setNodeActivity(target, ((Boolean)value).booleanValue());
					}
					catch (Exception ex4)
					{
						next = onFailure;
					}
				}
			}
			else if (!value.equals(Boolean.FALSE) && !value.equals(Boolean.TRUE))
			{
				try
				{
					if (value.toString() != null && (name.equals("CREATIONDATE") || name.equals("ACCESSDATE") || name.equals("MODIFICATIONDATE")) && dateFormat != null)
					{
						// Date attributes are parsed as a long; a non-numeric value throws and
						// selects onFailure.
						value = new DatePatternFormatter(dateFormat, Long.parseLong(value.toString())).format();
					}
					this.session.setTextContent(target, value.toString());
				}
				catch (Exception ex2)
				{
					next = onFailure;
				}
			}
		}
		try
		{
			// The chosen follow-up node is started in every case, with failures ignored.
			this.session.startNode(next);
		}
		catch (Exception ex5)
		{}
	}
	
	/**
	 * Returns a path's row under key, or -1. It rebuilds the row key from the PATH attribute plus
	 * "/" and the FULLNAME attribute, so a match needs those strings to equal what collectDir
	 * pooled; a missing folder or name gives index -1 and a key no row holds.
	 */
	private int indexOfEntry(String key, String path)
	{
		final Vector[] listing;
		final Vector folders = (listing = (Vector[])DirectoryCache.cache.get(key))[0];
		final Vector names = listing[1];
		final Vector rows = listing[2];
		String folder;
		if ((folder = (String)FolderRule.evaluateAttribute(path, "PATH", this.source)).length() > 0)
		{
			final StringBuffer sb;
			(sb = new StringBuffer ()).append(folder);
			sb.append("/");
			folder = sb.toString();
		}
		final String fileName = (String)FolderRule.evaluateAttribute(path, "FULLNAME", this.source);
		final StringBuffer sb2;
		(sb2 = new StringBuffer()).append(folders.indexOf(folder));
		sb2.append(":");
		sb2.append(names.indexOf(fileName));
		return rows.indexOf(sb2.toString());
	}
	
	/**
	 * Turns a row back into folder plus name, e.g. "2:5" with folder "a/b/" and name "c" gives
	 * "a/b/c"; indexes outside the rows give "NULLID".
	 */
	private static String entryAt(String key, int index)
	{
		final Vector[] listing;
		final Vector folders = (listing = (Vector[])DirectoryCache.cache.get(key))[0];
		final Vector names = listing[1];
		final Vector rows = listing[2];
		if (index >= rows.size() || index < 0)
		{
			return "NULLID";
		}
		final String row;
		final int folderIndex = Integer.parseInt((row = (String)rows.elementAt(index)).substring(0, row.indexOf(":")));
		final int nameIndex = Integer.parseInt(row.substring(row.indexOf(":") + 1));
		final StringBuffer sb;
		(sb = new StringBuffer ()).append(folders.elementAt(folderIndex));
		sb.append(names.elementAt(nameIndex));
		return sb.toString();
	}
	
}
