/*
 * Keeps one shared map of usage counters that persists in storage and is turned into a query
 * string. load() must run first: it reads the saved JSON, or starts an empty map and saves it when
 * reading or parsing fails. increment() and reset() change the map and save it each time, and
 * buildQueryString() joins the stored counters with device and app details.
 */
package deit;

import java.io.IOException;
import java.util.Date;

public final class StatReporter
{
	private static StatReporter instance = null;
	private JsonMap stats = null;

	public static StatReporter getInstance()
	{
		if ( instance == null )
		{
			instance = new StatReporter();
		}
		return instance;
	}

	public void load()
	{
		stats = loadStats( "rms://stat.json" );
		if ( stats == null )
		{
			stats = new JsonMap();
			save();
		}
	}

	private static JsonMap loadStats( String name )
	{
		JsonMap _stats = null;
		try
		{
			byte[] buffer = ResourceLoader.readAll( name );
			_stats = new JsonMap( new String( buffer ) );
		}
		catch ( IOException e )
		{
		}
		catch ( JsonException e )
		{
			GameScreen.getInstance().logWarn( "e:" + e );
		}
		return _stats;
	}

	private void save()
	{
		try
		{
			StorageHelper.init();
			StorageHelper.instance.write( "stat.json", stats.toString().getBytes() );
		}
		catch ( IOException e )
		{
			GameScreen.getInstance().logError( "e:" + e );
		}
	}

	public void increment( String key )
	{
		// Calls made before load() are ignored; an absent key counts as 0, so its first increment
		// stores 1 and saves at once.
		if ( stats == null ) return;
		try
		{
			int val = stats.optInt( key, 0 );
			val++;
			stats.putInt( key, val );
			save();
		}
		catch ( JsonException e )
		{
		}
	}

	public void reset()
	{
		stats.remove( "sb" );
		stats.remove( "sm" );
		stats.remove( "tco" );
		stats.remove( "sco" );
		stats.remove( "plo" );
		stats.remove( "upi" );
		stats.remove( "upc" );
		stats.remove( "upo" );
		stats.remove( "log" );
		save();
	}

	public String buildQueryString( boolean wap )
	{
		if ( stats == null ) return "";

		String statsStr = "";
		// Counters are added only when present, so after reset() only dt, uid, di, w, h, mv and
		// the optional wap flag remain.
		statsStr += "dt=" + ( new Date ()).getTime();
		statsStr += "&uid=" + SettingsManager.getInstance().getUid();
		statsStr += "&di=" + SettingsManager.getInstance().getPlatformInfo();
		if ( stats.has( "sm" ) )
		{
			statsStr += "&sm=" + stats.getString( "sm" );
		}
		if ( stats.has( "sb" ) )
		{
			statsStr += "&sb=" + stats.getString( "sb" );
		}
		if ( stats.has( "sco" ) )
		{
			statsStr += "&sco=" + stats.getString( "sco" );
		}
		if ( stats.has( "tco" ) )
		{
			statsStr += "&tco=" + stats.getString( "tco" );
		}
		if ( stats.has( "plo" ) )
		{
			statsStr += "&plo=" + stats.getString( "plo" );
		}
		if ( stats.has( "upi" ) )
		{
			statsStr += "&upi=" + stats.getString( "upi" );
		}
		if ( stats.has( "upo" ) )
		{
			statsStr += "&upo=" + stats.getString( "upo" );
		}
		if ( stats.has( "upc" ) )
		{
			statsStr += "&upc=" + stats.getString( "upc" );
		}
		statsStr += "&w=" + Engine.getScreenWidth() + "&h=" + Engine.getScreenHeight();
		statsStr += "&mv=" + Main.getInstance().getAppProperty( "MIDlet-Version" );
		if ( wap ) statsStr += "&wap=true";

		return statsStr;
	}
}
