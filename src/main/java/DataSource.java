import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

/**
 * The file store: files and folders under the JSR-75 FileConnection roots.
 * Paths are "root1/dir/name" (a leading '/' or "file:///" is accepted), folders end with '/'.
 * Handles are open FileConnections, closed with {@link #release}.
 */
public final class DataSource
{
	private static DataSource instance = null;

	private DataSource()
	{
	}

	public static DataSource getInstance()
	{
		if( instance == null )
			{
			instance = new DataSource();
			}
		return instance;
	}

	private static String url( String path )
	{
		if( path.startsWith( "file:" ) )
			{
			return path;
			}
		return "file:///" + ( path.startsWith( "/" ) ? path.substring( 1 ) : path );
	}

	/** mode 0: read and write, else a Connector mode; null if the file does not exist */
	public final Object open( String path, int mode )
	{
		FileConnection fc = null;
		try
			{
			// Connector modes start at READ = 1, so 0 is free to mean read and write.
			fc = (FileConnection)Connector.open( url( path ), mode == 0 ? Connector.READ_WRITE : mode );
			if( fc.exists() )
				{
				return fc;
				}
			}
		catch( Exception e )
			{
			}
		// fc can be null here; release then just returns false.
		release( fc );
		return null;
	}

	/** the connection to a file to write, created if it does not exist yet */
	public final Object openFile( String path )
	{
		FileConnection fc = null;
		try
			{
			fc = (FileConnection)Connector.open( url( path ), Connector.READ_WRITE );
			if( !fc.exists() )
				{
				fc.create();
				}
			return fc;
			}
		catch( Exception e )
			{
			// fc is null when Connector.open itself failed; release then just returns false.
			release( fc );
			return null;
			}
	}

	public final InputStream openInputStream( Object handle )
	{
		try
			{
			return ((FileConnection)handle).openInputStream();
			}
		catch( Exception e )
			{
			return null;
			}
	}

	public final boolean release( Object handle )
	{
		try
			{
			((FileConnection)handle).close();
			return true;
			}
		catch( Exception e )
			{
			return false;
			}
	}

	/** "file:///" URL of a short path on a memory (a root name; the first root if none) */
	public final String resolve( String shortPath, String memory )
	{
		Enumeration roots = FileSystemRegistry.listRoots();
		while( roots.hasMoreElements() )
			{
			String root = (String)roots.nextElement();
			if( memory == null || root.equals( memory ) || root.equals( memory + "/" ) )
				{
				return "file:///" + root + ( shortPath.startsWith( "/" ) ? shortPath.substring( 1 ) : shortPath );
				}
			}
		return null;
	}

	/** names in a folder, folders ending with '/'; "/" lists the roots */
	public final Enumeration list( String path )
	{
		if( path.equals( "/" ) )
			{
			return FileSystemRegistry.listRoots();
			}
		FileConnection fc = (FileConnection)open( path, Connector.READ );
		try
			{
			// A missing path gives a null fc, and the exception is caught, so the result is null.
			return fc.list();
			}
		catch( Exception e )
			{
			return null;
			}
		finally
			{
			release( fc );
			}
	}

	// 1 directory, 2 hidden, 3 readable, 4 writable, else a file
	private boolean test( String path, int what )
	{
		FileConnection fc = (FileConnection)open( path, Connector.READ );
		if( fc == null )
			{
			// A missing path is false for every test.
			return false;
			}
		try
			{
			switch( what )
				{
				case 1: return fc.isDirectory();
				case 2: return fc.isHidden();
				case 3: return fc.canRead();
				case 4: return fc.canWrite();
				// Anything that is not a directory counts as a file.
				default: return !fc.isDirectory();
				}
			}
		finally
			{
			release( fc );
			}
	}

	public final boolean isDirectory( String path )
	{
		return test( path, 1 );
	}

	public final boolean isFile( String path )
	{
		return test( path, 0 );
	}

	public final boolean isHidden( String path )
	{
		return test( path, 2 );
	}

	public final boolean isReadable( String path )
	{
		return test( path, 3 );
	}

	public final boolean isWritable( String path )
	{
		return test( path, 4 );
	}

	/** size in bytes of the file at a path (a String), or of the files in a folder; -1 if it cannot be read */
	public final long fileSize( Object path )
	{
		FileConnection fc = (FileConnection)open( (String)path, Connector.READ );
		try
			{
			// false leaves out subfolders. A missing path ends up in the catch and gives -1.
			return fc.isDirectory() ? fc.directorySize( false ) : fc.fileSize();
			}
		catch( Exception e )
			{
			return -1;
			}
		finally
			{
			release( fc );
			}
	}

	/** time of the last change in ms, 0 if unknown */
	public final long lastModified( String path )
	{
		FileConnection fc = (FileConnection)open( path, Connector.READ );
		try
			{
			return fc.lastModified();
			}
		catch( Exception e )
			{
			// A missing path gives 0 through the catch.
			return 0;
			}
		finally
			{
			release( fc );
			}
	}

	/** a handle for a file that does not exist yet, or Integer 0: it exists, 1: no such folder, 2: access denied */
	public final Object probe( String path )
	{
		FileConnection fc = null;
		try
			{
			fc = (FileConnection)Connector.open( url( path ), Connector.READ_WRITE );
			// folderOf works on a handle whose file does not exist yet, which lets this check the
			// parent folder.
			if( fc.exists() || !isDirectory( folderOf( fc ) ) )
				{
				Integer code = new Integer( fc.exists() ? 0 : 1 );
				release( fc );
				return code;
				}
			// The handle is returned open; the caller must release it.
			return fc;
			}
		catch( SecurityException e )
			{
			release( fc );
			return new Integer( 2 );
			}
		catch( Exception e )
			{
			release( fc );
			return new Integer( 1 );
			}
	}

	/** the folder of a handle, in the form of the paths given: "root1/dir/" */
	public final String folderOf( Object handle )
	{
		String u = ((FileConnection)handle).getURL();
		return u.substring( "file:///".length(), u.lastIndexOf( '/' ) + 1 );
	}

	/** free bytes on the file system of a handle, asked of its folder (the host gives 0 for a file not created yet) */
	public final long availableSize( Object handle )
	{
		FileConnection fc = (FileConnection)open( folderOf( handle ), Connector.READ );
		try
			{
			return fc.availableSize();
			}
		catch( Exception e )
			{
			return -1;
			}
		finally
			{
			release( fc );
			}
	}

	/** writes from a byte offset; the file is created if missing */
	public final OutputStream openOutputStream( Object handle, int offset )
	{
		try
			{
			FileConnection fc = (FileConnection)handle;
			if( !fc.exists() )
				{
				fc.create();
				}
			return fc.openOutputStream( offset );
			}
		catch( Exception e )
			{
			return null;
			}
	}

	/** deletes the file of a handle; true when it is gone */
	public final boolean remove( Object handle )
	{
		try
			{
			FileConnection fc = (FileConnection)handle;
			if( fc.exists() )
				{
				fc.delete();
				}
			// Also true when the file was already absent.
			return true;
			}
		catch( Exception e )
			{
			return false;
			}
	}

	/** renames the file of a handle within its folder */
	public final boolean rename( Object handle, String name )
	{
		try
			{
			((FileConnection)handle).rename( name );
			return true;
			}
		catch( Exception e )
			{
			return false;
			}
	}
}
