/*
 * Loads a count-prefixed list of three-short records from a named resource stream into a
 * two-dimensional array, and drops the array on demand. The array is the only state the three
 * methods share; isLoaded just tests it for null.
 */
package deit;

import java.io.DataInputStream;

/**
 * Holds triples of shorts read from the named resource. load() reads the data, unload() drops
 * it, and isLoaded() reports whether data exists.
 */
public final class CompoundObjectResource extends Task
{
    private short[][] data = null;

    public CompoundObjectResource()
    {
    	
    }

    public final void unload()
    {
        data = null;
        System.gc();
    }

    public final void load()
    {
        System.out.println("Laod compound object " + name + "");
        try
        {
            DataInputStream dataInputstream = new DataInputStream(ResourceLoader.openStream(name));

            // The count is a signed big-endian short, as DataInputStream reads it, so at most
            // 32767 records fit. A negative value makes the array allocation throw, and the catch
            // below logs it.
            int count = dataInputstream.readShort();
            data = new short[count][3];

            for (int i = 0; i < count ; i++)
            {
                data[i][0] = dataInputstream.readShort();
                data[i][1] = dataInputstream.readShort();
                data[i][2] = dataInputstream.readShort();
            }
            System.out.println("Laod compound object " + name + "- OK");

            dataInputstream.close();
        }
        catch (Exception ex)
        {
            System.out.println("Laod compound object " + name + "- ERROR");
            System.out.println("ResourceCompoundObject.Load() : exception " + ex );
        }
    }

    public final boolean isLoaded()
    {
        if (data != null)
        {
            return true;
        }

        return false;
    }
}
