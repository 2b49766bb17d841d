import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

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
 *   <li>{@link #applyCounts} — writes the paths of a range of listed entries
 *       into the session and starts the given nodes.</li>
 *   <li>{@link #setProperty} — reads a metadata attribute of a file and writes
 *       its value to the session via {@link SceneRunner#setTextContent},
 *       {@link SceneRunner#startNode} or {@link SceneRunner#setNodeActivity}.</li>
 * </ul>
 */
public final class DirectoryCache
{
	private static Hashtable cache;
	private static String[] directories;
	private static String[] entries;
	private DataSource source;
	private Vector match;
	private SortOrder sorter;
	private int sortBy;
	private int maxItems;
	private SceneRunner session;
	private static DirectoryCache instance;
	private DirectoryCache(DataSource source, SceneRunner session)
	{
		this.match = new Vector();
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
		directories = null;
		entries = null;
		instance = null;
	}
	
	public static DirectoryCache getInstance(DataSource dataSource, SceneRunner sceneRunner)
	{
		if (instance == null)
		{
			instance = new DirectoryCache(dataSource, sceneRunner);
			initNames();
			initTypes();
		}
		return instance;
	}
	
	private static void initNames()
	{
		DirectoryCache.directories = new String[20];
		for (int i = 19; i >= 0; --i)
		{
			DirectoryCache.directories[i] = FieldRules.keywordOf(FolderRule.valueIds[i]);
		}
	}
	
	private static void initTypes()
	{
		DirectoryCache.entries = new String[17];
		for (int i = 16; i >= 0; --i)
		{
			DirectoryCache.entries[i] = FieldFilter.nameOf(FolderRule.ruleIds[i]);
		}
	}
	
	/**
	 * Loads the listing of a directory in the cache.
	 *
	 * @param s Key the listing is cached under
	 * @param s2 Query whose rules filter and sort the list elements
	 */
	public final void loadListing(String s, String s2)
	{
		if (s != null && s2 != null)
		{
			final Vector vector;
			final Vector vector2;
			final Vector vector3;
			final Vector[] value = {
				vector = new Vector(),
				vector2 = new Vector(),
				vector3 = new Vector()};
			final QueryParser queryParser;
			(queryParser = new QueryParser(this.session, new FolderRule())).parse(s2, DirectoryCache.directories, DirectoryCache.entries);
			final Registry[] results = queryParser.getResults();
			if (queryParser.lastCondition != null)
			{
				this.sorter = queryParser.lastCondition;
			}
			this.maxItems = queryParser.limit;
			this.match.removeAllElements();
			if (this.sorter != null)
			{
				this.sortBy = this.sorter.column;
			}
			if (results != null)
			{
				this.collectEntries(results, filterPaths(results), value);
				DirectoryCache.cache.put(s, value);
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
	
	private static Vector filterPaths(Registry[] array)
	{
		final Vector vector = new Vector();
		for (int i = 0; i < array.length; ++i)
		{
			final String pathPrefix;
			if ((pathPrefix = ((FolderRule)array[i]).getPathPrefix()).endsWith("*"))
			{
				if (pathPrefix.compareTo("/*") == 0)
				{
					vector.removeAllElements();
					vector.addElement(pathPrefix);
					break;
				}
				final Vector vector2;
				final Vector vector3 = vector2 = new Vector();
				for (int j = 0; j < vector.size(); ++j)
				{
					final String s;
					if ((s = (String)vector.elementAt(j)).startsWith(pathPrefix.substring(0, pathPrefix.length() - 1)))
					{
						vector2.addElement(s);
					}
				}
				for (int k = vector3.size() - 1; k >= 0; --k)
				{
					vector.removeElement(vector3.elementAt(k));
				}
			}
			vector.addElement(pathPrefix);
		}
		return vector;
	}
	
	private void collectEntries(Registry[] array, Vector vector, Vector[] array2)
	{
		final Enumeration<String> elements = vector.elements();
		this.match.removeAllElements();
		while (elements.hasMoreElements())
		{
			boolean b = false;
			String nextElement = elements.nextElement();
			if (nextElement.endsWith("*"))
			{
				b = true;
				nextElement = nextElement.substring(0, nextElement.length() - 1);
			}
			this.collectDir(nextElement, array, b, array2);
		}
		final Vector<String> vector2;
		if (this.maxItems != -1 && this.maxItems < (vector2 = array2[2]).size())
		{
			final Vector vector3 = new Vector (this.maxItems);
			for (int i = 0; i < this.maxItems; ++i)
			{
				vector3.insertElementAt(vector2.elementAt(i), i);
			}
			array2[2] = vector3;
		}
	}
	
	private void collectDir(String s, Registry[] array, boolean b, Vector[] array2)
	{
		final Enumeration children = this.source.list(s);
		final Vector<String> vector = array2[0];
		final Vector<String> vector2 = array2[1];
		final Vector<String> vector3 = array2[2];
		while (children != null && children.hasMoreElements())
		{
			String s2 = (String)children.nextElement();
			if (b && s2.endsWith("/")) this.collectDir(
				new StringBuffer().
					append(s.equals("/") ? "" : s).
					append(s2).
					toString(),
					array, true, array2);
			for (int i = 0; i < array.length; ++i)
			{
				final FolderRule folderRule;
				if ((folderRule = (FolderRule)array[i]) != null && folderRule.matchesPath(s) && folderRule.checkAll(s, s2, this.source))
				{
					final String s3 = s;
					String s4 = s3;
					if (s3.startsWith("/"))
					{
						s4 = s4.substring(1, s.length());
					}
					int index;
					if ((index = vector.indexOf(s4)) == -1)
					{
						vector.addElement(s4);
						index = vector.size() - 1;
					}
					if (s2.endsWith("/"))
					{
						s2 = s2.substring(0, s2.length() - 1);
					}
					int index2;
					if ((index2 = vector2.indexOf(s2)) == -1)
					{
						vector2.addElement(s2);
						index2 = vector2.size() - 1;
					}
					final StringBuffer sb;
					(sb = new StringBuffer ()).append(index);
					sb.append(":");
					sb.append(index2);
					final String s5;
					if (!vector3.contains(s5 = sb.toString()))
					{
						if (this.sorter != null && this.sortBy != -1)
						{
							final Object evaluateAttribute;
							if ((evaluateAttribute = FolderRule.evaluateAttribute(new StringBuffer().append(s4).append(s2).toString(), FieldFilter.nameOf(this.sortBy), this.source)) != null)
							{
								this.sorter.insertSorted(vector3, s5, this.match, evaluateAttribute.toString());
							}
							else
							{
								this.sorter.insertSorted(vector3, s5, this.match, "");
							}
						}
						else
						{
							vector3.addElement(s5);
						}
					}
				}
			}
		}
	}
	
	public final boolean hasEntry(String path, String query)
	{
		boolean or = false;
		String replace;
		if (!(replace = path.replace('\\', '/')).endsWith("/") && this.source.isDirectory(replace))
		{
			final StringBuffer sb;
			(sb = new StringBuffer()).append(replace);
			sb.append("/");
			replace = sb.toString();
		}
		int fileIndex;
		for (fileIndex = 0; replace.indexOf("/", fileIndex) != -1; fileIndex = replace.indexOf("/", fileIndex) + 1){}
		final int i;
		final String substring = replace.substring(0, (i = fileIndex - 1) + 1);
		final String substring2 = replace.substring(i + 1);
		final QueryParser queryParser;
		(queryParser = new QueryParser(this.session, new FolderRule())).parse(query, DirectoryCache.directories, DirectoryCache.entries);
		final Registry[] results;
		if ((results = queryParser.getResults()) != null)
		{
			for (int j = 0; j < results.length; ++j)
			{
				or = or || ((FolderRule)results[j]).checkAll(substring, substring2, this.source);
			}
			return or;
		}
		return false;
	}
	
	public final int applyCounts(String s, String s2, String s3, Integer n, String[] array, String[] array2, String[] array3) 
	{
		final Vector[] array4;
		if ((array4 = (Vector[])DirectoryCache.cache.get(s)) == null || ((s2 == null || s3 != null || n != null) && (s3 == null || n == null)))
		{
			return 0;
		}
		final int n2 = 0;
		boolean b = false;
		int int1 = 0;
		if (s2 != null && s3 == null && n == null)
		{
			try
			{
				int1 = this.session.getVariable(s2);
				b = true;
			}
			catch (Exception ex)
			{
				b = false;
			}
		}
		else if ((int1 = this.indexOfEntry(s, s3)) != -1)
		{
			int1 -= n;
			if (s2 != null)
			{
				try
				{
					this.session.setVariable(s2, new Integer(int1));
				}
				catch (Exception ex2)
				{}
			}
			b = true;
		}
		if (b)
		{
			int n3 = 0;
			for (int value = int1; value < int1 + array.length; ++value)
			{
				String indexOfEntry = null;
				final String entryAt;
				if ((entryAt = entryAt(s, value)) != null && entryAt.equals("NULLID"))
				{
					if (array3 != null && !array3[value - int1].equals("NULLID"))
					{
						indexOfEntry = array3[value - int1];
					}
				}
				else if (entryAt != null && array2 != null && !array2[value - int1].equals("NULLID"))
				{
					++n3;
					indexOfEntry = array2[value - int1];
				}
				try
				{
					if (!entryAt.equals("NULLID") && !array[value - int1].equals("NULLID"))
					{
						this.session.setTextContent(array[value - int1], entryAt);
					}
					this.session.startNode(indexOfEntry);
				}
				catch (Exception ex3)
				{
					continue;
				}
			}
			return n3;
		}
		return n2;
	}
	
	public final void setProperty(final String s, final String s2, final String s3, final String s4, final String s5, final String s6, final String s7) 
	{
		String path = s.replace('\\', '/');
		String s8 = s5;
		Object evaluateAttribute = null;
		Object object;
		if ((object = this.source.open(path, 1)) == null)
		{
			if (!path.endsWith("/"))
			{
				final StringBuffer sb;
				(sb = new StringBuffer ()).append(path);
				sb.append("/");
				path = sb.toString();
			}
			object = this.source.open(path, 1);
		}
		if (object != null)
		{
			if ((evaluateAttribute = FolderRule.evaluateAttribute(path, s2, this.source)) == null)
			{
				s8 = s6;
			}
			this.source.release(object);
		}
		else
		{
			s8 = s6;
		}
		if (object != null && evaluateAttribute !=null)
		{
			if (s4 != null && !s4.equals("STRING"))
			{
				if (s4.equals("STARTTIME"))
				{
					if (evaluateAttribute instanceof Boolean)
					{
						try
						{
							if ((boolean)evaluateAttribute) this.session.startNode(s3);
						}
						catch (Exception ex3)
						{
							s8 = s6;
						}
					}
				}
				else if (s4.equals("ACTIVE") && evaluateAttribute instanceof Boolean)
				{
					try
					{
						this.session.setNodeActivity(s3, (boolean)evaluateAttribute);
					}
					catch (Exception ex4)
					{
						s8 = s6;
					}
				}
			}
			else if (!evaluateAttribute.equals(Boolean.FALSE) && !evaluateAttribute.equals(Boolean.TRUE))
			{
				try
				{
					if (evaluateAttribute.toString() != null && (s2.equals("CREATIONDATE") || s2.equals("ACCESSDATE") || s2.equals("MODIFICATIONDATE")) && s7 != null)
					{
						evaluateAttribute = new DatePatternFormatter(s7, Long.parseLong(evaluateAttribute.toString())).format();
					}
					this.session.setTextContent(s3, evaluateAttribute.toString());
				}
				catch (Exception ex2)
				{
					s8 = s6;
				}
			}
		}
		try
		{
			this.session.startNode(s8);
		}
		catch (Exception ex5)
		{}
	}
	
	private int indexOfEntry(String key, String name)
	{
		final Vector<String>[] array;
		final Vector element = (array = (Vector<String>[])(Vector[])DirectoryCache.cache.get(key))[0];
		final Vector<String> vector = array[1];
		final Vector<String> vector2 = array[2];
		String s2;
		if ((s2 = (String)FolderRule.evaluateAttribute(name, "PATH", this.source)).length() > 0)
		{
			final StringBuffer sb;
			(sb = new StringBuffer ()).append(s2);
			sb.append("/");
			s2 = sb.toString();
		}
		final String s3 = (String)FolderRule.evaluateAttribute(name, "FULLNAME", this.source);
		final StringBuffer sb2;
		(sb2 = new StringBuffer()).append(element.indexOf(s2));
		sb2.append(":");
		sb2.append(vector.indexOf(s3));
		return vector2.indexOf(sb2.toString());
	}
	
	private static String entryAt(String key, int index)
	{
		final Vector[] array;
		final Vector element = (array = (Vector[])DirectoryCache.cache.get(key))[0];
		final Vector vector = array[1];
		final Vector vector2 = array[2];
		if (index >= vector2.size() || index < 0)
		{
			return "NULLID";
		}
		final String str;
		final int intValue = Integer.valueOf((str = (String)vector2.elementAt(index)).substring(0, str.indexOf(":")));
		final int intValue2 = Integer.valueOf(str.substring(str.indexOf(":") + 1));
		final StringBuffer sb;
		(sb = new StringBuffer ()).append(element.elementAt(intValue));
		sb.append(vector.elementAt(intValue2));
		return sb.toString();
	}
	
}
