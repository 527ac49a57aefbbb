/*
 * Reads the stream named by name into frames, indexed by frameset and then frame. Each frame is an
 * int array whose slot 0 packs a header and whose later slots hold one readInt value each.
 * isLoaded reports whether frames is set, and unload clears it.
 */
package deit;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Ресурс спрайта
 */
public final class SpriteResource extends Task
{    
    public int[][][] frames = null;
    
    public SpriteResource()
    {
        super();
    }

    /**
     * Drops any previously loaded frames. isLoaded stays false until load sets frames again.
     */
    public final void unload()
    {
        frames = null;
        System.gc();
    }
    
    public final void load()
    {
        System.out.println("Laod sprite " + name);
        DataInputStream is = null;
        
        try
        {
            is = new DataInputStream(ResourceLoader.openStream(name));
            
            // Counts are signed bytes; a negative one makes the array allocation throw, which the
            // catch turns into an unloaded sprite.
            byte framesetCount = is.readByte();
            
            frames = new int[framesetCount][][];
            
            for (int set = 0; set < framesetCount; set++)
            {
                byte frameCount = is.readByte();
                frames[set] = new int[frameCount][];
                
                for (int frame = 0; frame < frameCount; frame++)
                {
                    byte quadCount = is.readByte();
                    // One extra slot holds the packed header.
                    frames[set][frame] = new int[quadCount + 1];
                    int a = is.readByte();
                    int b = is.readByte();
                    int c = is.readShort();
                    // For a=1, b=2, c=3 the word is (1<<24) + (2<<16) + 3 = 16908291.
                    frames[set][frame][0] = (a << 24) + (b << 16) + c;
                    
                    for (int quad = 1; quad < quadCount + 1;++quad)
                    {
                        frames[set][frame][quad] = is.readInt();
                    }
                }
            }
            System.out.println("Laod sprite " + name + " - OK");
        }
        catch (Exception e)
        {
            // A partly read sprite is dropped, so isLoaded reports it as not loaded.
            frames = null;
            System.out.println("Laod sprite " + name + " - ERROR");
            System.out.println("ResourceSprite.Load() : exception " + e);
        }
        finally
        {
            try
            {
                // A failure while closing is ignored so it can't change the load result.
                if (is != null) is.close();
            }
            catch (IOException e)
            {
            }
        }
    }    
    
    public final boolean isLoaded()
    {
        if(frames != null)
        {
            return true;
        }
        return false;
    }
}
