package deit;

import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

public final class ResourceImage extends Task
{
	public Image image;

	public final void load()
	{
		try
		{
			System.out.print("Laod image " + name);
			
			if (name.startsWith("file://"))
			{
				// The scheme is stripped so only the resource path reaches Image.createImage.
				image = Image.createImage(ResourceLoader.stripScheme(name));
				System.out.println(" - OK");
			}
			else if (name.startsWith("offset://"))
			{
				// The stream begins with a big-endian four-byte length; e.g. a length of 1024
				// makes readFully read exactly 1024 image bytes, throwing if fewer remain.
				DataInputStream in = new DataInputStream(ResourceLoader.openStream(name));
				int size = in.readInt();
				byte[] b = new byte[size];
				in.readFully(b);
				in.close();
				image = Image.createImage(b, 0, size);
				System.out.println(" - OK");
			}
			else
			{
				// An unknown prefix leaves image untouched, so isLoaded stays false after a first
				// attempt.
				System.out.println(" - ERROR: unknown protocol");
			}
		}
		catch (Exception e)
		{
			// image is assigned only after a successful decode, so any failure keeps the previous
			// value.
			System.out.println(" - ERROR");
			System.out.println("ResourceImage.Load() : exception " + e);
		}
	}
	
	/**
	 * This releases the image, so isLoaded() then reports false until the next load.
	 */
	public final void unload()
	{
		if(image!=null)
		{
			System.out.println("Free image " + name);
			image=null;
			System.gc();
		}
	}


	public final boolean isLoaded()
	{
		if(image!=null) return true;

		return false;
	}
}
