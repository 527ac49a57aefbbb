package deit;

import java.io.IOException;

// JSON document loader

public final class JsonLoader
{
	/**
	 * Returns null on a read or parse failure; the error is only logged. The bytes are decoded
	 * with the platform default charset.
	 */
	public static JsonMap loadJson(String n_sFileName)
	{
		JsonMap result = null;
		
		try
		{
			//* Read the whole resource.
			byte byf_script[] = ResourceLoader.readAll(n_sFileName);
			
			//* Parse JSON text
			result = new JsonMap(new String(byf_script));
			
			System.out.println("loadJSON(" + n_sFileName + ") - ok ");
		}
		
		//*
		//* LOAD EXCEPTIONS
		//*
		
		catch (IOException e)
		{
        System.out.println("loadJSON(" + n_sFileName + "): " + e);
		}
		catch (JsonException jsonError)
		{
        System.out.println("loadJSON(" + n_sFileName + "): " + jsonError);
		}
		
		return result;
	}
}
