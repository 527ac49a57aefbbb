package deit;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The ResourceLoader loads the index of a game file (offsets and types of the assets and the list of resources) and opens streams for files addressed
 * as file://, offset://, rms:// or remote:// names.
 */
public final class ResourceLoader
{
	private static Constants factory = null;
	public static int[] offsets = null;
	public static byte[] types = null;
	public static Task[] resources = null;
	public static byte[] refCounts = null;

	/**
	 * Loads the resource index from the supplied game file and creates the resources through the factory. Read errors are ignored.
	 * 
	 * @param gameFile
	 *            The path and file name of the game file
	 */
	public static void load( String gameFile, Constants factory )
	{
		ResourceLoader.factory = factory;
		InputStream stream = null;
		// Load the resource offset constants and types
		try
		{
			stream = openStream( gameFile );
			DataInputStream dis = new DataInputStream( stream );

			// File layout: a short count of entries, each a type byte and a big-endian 32-bit
			// offset; then a byte count of resources, each a type byte and a name ended by '|'.
			int resourceNumber = dis.readShort();
			offsets = new int[ resourceNumber ];
			types = new byte[ resourceNumber ];

			for ( int i = 0; i < resourceNumber; i++ )
			{
				byte resourceType = dis.readByte();
				int offset = ( dis.readUnsignedByte() << 24 ) + ( dis.readUnsignedByte() << 16 ) + ( dis.readUnsignedByte() << 8 ) + ( dis.readUnsignedByte() );
				offsets[ i ] = offset;
				types[ i ] = resourceType;
			}

			// Load the resources and the state vectors
			int resourceCount = dis.readUnsignedByte();
			resources = new Task[ resourceCount ];
			refCounts = new byte[ resourceCount ];

			// Initialize the resources with their respective data files
			System.out.println( "ResourceCount = " + resourceCount );
			for ( int i = 0; i < resourceCount; i++ )
			{
				byte rscType = dis.readByte();
				byte data = 0;
				String str = "";
				while ( ( data = dis.readByte() ) != '|' )
				{
					// Each byte is taken as one character, so names are single-byte text only.
					str += ( char )data;
				}
				resources[ i ] = ResourceLoader.factory.createResource( rscType );
				if ( resources[ i ] != null )
				{
					resources[ i ].name = str;
				}
				else
				{
					System.out.println( "resource " + str + " " + rscType + " nor created" );
				}
			}
		}
		catch ( IOException ioe )
		{
		}
		finally
		{
			try
			{
				if ( stream != null ) stream.close();
			}
			catch ( IOException ioe )
			{
			}
		}
	}

	// Updates the reference count based on two references lists, a list of old dependencies and another of new dependencies.
	public static final void updateRefCounts( byte[] oldRefs, byte[] newRefs )
	{
		if ( oldRefs != null )
		{
			for ( int i = oldRefs.length - 1; i >= 0; i-- )
			{
				// Old references never drop below zero; new references are added without an upper
				// bound, and the byte counts wrap past 127.
				if ( refCounts[ oldRefs[ i ] ] > 0 )
				{
					refCounts[ oldRefs[ i ] ]--;
				}
			}
		}
		if ( newRefs != null )
		{
			for ( int i = newRefs.length - 1; i >= 0; i-- )
			{
				refCounts[ newRefs[ i ] ]++;
			}
		}
	}

	public static void unloadAll()
	{
		byte resource = 0;

		for ( int i = 0; i < resources.length; i++ )
		{
			resource = ( byte )i;

			if ( resource < 0 || resource >= resources.length ) continue;

			Task task = resources[ resource ];
			if ( task != null && task.isLoaded() )
			{
				task.unload();
				refCounts[ resource ]--;
			}
		}
		resources = null;
		offsets = null;
		types = null;

		System.gc();
	}

	/**
	 * Opens an input stream for the specified file.
	 * 
	 * @param filename
	 *            The file name, prefixed by its scheme
	 * 
	 * @return The input stream for the specified file, or null for an unknown scheme or a remote file
	 */
	public static InputStream openStream( String filename ) throws IOException
	{
		if ( filename.startsWith( "file://" ) )
		{
			String file = filename.substring( "file://".length() );
			// Reads from the application jar through a system class; a missing file gives null.
			return ( ( Object ) ( new Integer( 0 ) ) ).getClass().getResourceAsStream( file );
		}
		else if ( filename.startsWith( "offset://" ) )
		{
			int offset = 0;
			String file = filename.substring( "offset://".length() );
			// Try to find the offset
			if ( file.lastIndexOf( ':' ) != -1 )
			{
				String number = file.substring( file.lastIndexOf( ':' ) + 1, file.length() );
				file = file.substring( 0, file.lastIndexOf( ':' ) );
				try
				{
					offset = Integer.parseInt( number );
				}
				catch ( NumberFormatException nfe )
				{
					offset = 0;
				}
			}
			InputStream stream = ( ( Object ) ( new Integer( 0 ) ) ).getClass().getResourceAsStream( file );
			// A missing jar file gives a null stream here and a NullPointerException.
			// skip may skip fewer bytes than asked, so it is repeated until the offset is reached.
			long left = offset, skipped;
			while ( left > 0 && ( skipped = stream.skip( left ) ) > 0 ) left -= skipped;
			return stream;
		}
		else if ( filename.startsWith( "rms://" ) )
		{
			String file = filename.substring( "rms://".length() );
			StorageHelper.init();
			if ( StorageHelper.instance.exists( file ) )
			{
				return new ByteArrayInputStream( StorageHelper.instance.read( file ) );
			}
			else
			{
				throw new IOException( "File " + file + " not found in VirtualDisk (RMS)" );
			}
		}
		else if ( filename.startsWith( "remote://" ) )
		{
			// Remote files are not loaded; falls through to null
			String file = filename.substring( "remote://".length(), filename.length() );
		}
		return null;
	}

	/**
	 * Deletes the specified file if it is stored in RMS; other schemes are ignored.
	 */
	public static void deleteRmsFile( String filename )
	{
		if ( filename.startsWith( "rms://" ) )
		{
			String file = filename.substring( "rms://".length() );
			try
			{
				StorageHelper.init();
				StorageHelper.instance.delete( file );
			}
			catch ( IOException ioe )
			{
			}
		}
	}

	/**
	 * Reads the whole contents of the specified file.
	 * 
	 * @param resourcePath
	 *            The file name, prefixed by its scheme
	 * 
	 * @return A byte array with the file contents
	 * 
	 * @throws IOException
	 *             Thrown if the specified file can not be opened or read
	 */
	public static byte[] readAll( String resourcePath ) throws IOException
	{
		InputStream stream = openStream( resourcePath );
		if ( stream == null )
		{
			throw new IOException( "file not found" );
		}
		StringBuffer output = new StringBuffer();
		try
		{
			int val = stream.read();
			while ( val != -1 )
			{
				// Each byte is kept as a char and later re-encoded with the platform charset, so only
				// single-byte content round-trips unchanged.
				output.append( ( char )val );
				val = stream.read();
			}
		}
		finally
		{
			stream.close();
		}
		return output.toString().getBytes();
	}

	public static String stripScheme( String filename )
	{
		if ( filename.startsWith( "file://" ) )
		{
			String file = filename.substring( "file://".length() );
			return file;
		}
		else if ( filename.startsWith( "offset://" ) )
		{
			String file = filename.substring( "offset://".length() );
			return file;
		}
		else if ( filename.startsWith( "rms://" ) )
		{
			String file = filename.substring( "rms://".length() );
			return file;
		}
		else if ( filename.startsWith( "remote://" ) )
		{
			String file = filename.substring( "remote://".length() );
			return file;
		}
		// Names with no known scheme give an empty string, not the input.
		return "";
	}
}
