/*
 * Reads a named resource in full and parses it as a JSON object, printing whether the load worked.
 */
package deit;

import java.io.IOException;

// JSON document loader

public final class JsonLoader
{
	public static JsonMap loadJson(String fileName)
	{
		JsonMap result = null;
		
		try
		{
			//* Read the whole resource.
			byte data[] = ResourceLoader.readAll(fileName);
			
			//* Parse JSON text
			result = new JsonMap(new String(data));
			
			System.out.println("loadJSON(" + fileName + ") - ok ");
		}
		
		//*
		//* LOAD EXCEPTIONS
		//*
		
		catch (IOException e)
		{
        System.out.println("loadJSON(" + fileName + "): " + e);
		}
		catch (JsonException jsonError)
		{
        System.out.println("loadJSON(" + fileName + "): " + jsonError);
		}
		
		// Null when reading or parsing failed, so callers must check before use.
		return result;
	}
}
