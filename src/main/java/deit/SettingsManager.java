package deit;

import java.io.IOException;

import javax.microedition.io.ConnectionNotFoundException;

/**
 * Класс для управления локальными настройками.
 */
public final class
SettingsManager
{
	private static SettingsManager instance = null;
	/**
	 * Created lazily on the first call; every later call returns the same instance.
	 */
	public static SettingsManager getInstance()
	{
		if (instance == null)
			instance = new SettingsManager();
		return instance;
	}

	public JsonMap settings = null;

	/**
	 * Загружает настройки из персистентного хранилища.
	 */
	public final void load()
	{
		// A null result means the stored file is missing, unreadable or not valid JSON. An empty
		// map is then saved so the next load finds a file.
		settings = readSettings("rms://settings.json");
		if (settings == null)
		{
			settings = new JsonMap();
			save();
		}
		GameScreen.getInstance().logDebug("s:" + settings.toString());
	}
	
	/**
	 * Загружает настройки из указанного URI.
	 * В отличие от load, не ставит переменную экземпляра, а просто читает данные.
	 * @param uri Путь к файлу настроек json формата.
	 * @return загруженные данные или null.
	 */
	private static JsonMap readSettings(final String uri)
	{
		// A read failure returns null without logging; a parse failure is logged as a warning and
		// also returns null.
		JsonMap result = null;
		try
		{
			byte[] buf = ResourceLoader.readAll(uri);
			result = new JsonMap(new String(buf));
		}
		catch (IOException ignore) { }
		catch (JsonException e)
		{
			GameScreen.getInstance().logWarn("e:" + e);
		}
		return result;
	}
	
	/**
	 * Сохраняет настройки в хранилище.
	 */
	private void save()
	{
		try
		{
			// init() runs before every write, so saving does not depend on anything having set up
			// storage first.
			StorageHelper.init();
			StorageHelper.instance.write("settings.json", settings.toString().getBytes());
		}
		catch (IOException e)
		{
			GameScreen.getInstance().logError("e:" + e);
		}
	}
	
	/**
	 * Устанавливает значение настройки и тут же сохраняет настройки.
	 * @param key Идентификатор настройки.
	 * @param value Новое значение настройки.
	 */
	public final void setValue(final String key, final String value)
	{
		// Before load() has run the map is null, and changes are dropped without saving.
		if (settings == null)
			return;
		try
		{
			// The stored copy is taken first, since getUid and the setters below write the file
			// directly. If put throws, nothing is saved.
			JsonMap stored = readSettings("rms://settings.json");
			if (stored != null) settings = stored;
			settings.put(key, value);
			save();
		}
		catch (JsonException ignore) { }
	}
	
	/**
	 * Удаляет значение настройки и тут же сохраняет настройки.
	 * @param key Идентификатор настройки.
	 */
	public final void removeValue(final String key)
	{
		if (settings == null)
			return;
		JsonMap stored = readSettings("rms://settings.json");
		if (stored != null) settings = stored;
		settings.remove(key);
		save();
	}

	/**
	 * Метод пытается сформировать уникальный идентификатор данного мидлета или пользователя.
	 * Не влияет на значение "settings".
	 */
	public final String getUid()
	{
		JsonMap settings;
		// This reads the stored copy rather than the in-memory map. The lookup order is the stored
		// settings, then the bundled fs.json, and only then a new value.
		if((settings = readSettings("rms://settings.json")) != null && settings.has("uid"))
			return settings.getString("uid");
		JsonMap fileSettings;
		if((fileSettings = readSettings("file:///res/fs.json")) != null && fileSettings.has("uid"))
			return fileSettings.getString("uid");
		// Random fallback is 'r' plus the absolute value of a random long.
		// Math.abs(Long.MIN_VALUE) stays negative, so "r-9223372036854775808" is possible.
		String result = new StringBuffer().append('r').append(Math.abs(Engine.random.nextLong())).toString();
		String vendorImei = null;
		// Platform properties are tried in this fixed order, and the first non-null value wins.
		if((vendorImei = System.getProperty("phone.imei")) == null)
			if((vendorImei = System.getProperty("com.nokia.IMEI")) == null)
				if((vendorImei = System.getProperty("com.nokia.mid.imei")) == null)
					if((vendorImei = System.getProperty("com.sonyericsson.imei")) == null)
						if((vendorImei = System.getProperty("com.siemens.IMEI")) == null)
							if((vendorImei = System.getProperty("com.samsung.imei")) == null)
								if((vendorImei = System.getProperty("IMEI")) == null)
									vendorImei = System.getProperty("com.motorola.IMEI");
		// A device property, when present, replaces the random value.
		if(vendorImei != null)
			result = vendorImei;
		String uid = result;
		// The uid goes into the freshly read copy and is written straight to storage; setValue and
		// removeValue read that copy again before they save.
		if(settings == null) settings = new JsonMap();
		try
		{
			settings.put("uid", uid);
			StorageHelper.init();
			StorageHelper.instance.write("settings.json", settings.toString().getBytes());
		}
		catch (JsonException e) { GameScreen.reportError("getMidletUid() " + e); }
		catch (IOException e) { GameScreen.reportError("getMidletUid() " + e); }
		return uid;
	}

	public static String getPlatformInfo()
	{
		StringBuffer result = new StringBuffer();
		// Missing properties are appended as the text "null".
		result.append(System.getProperty("microedition.platform"));
		result.append("_");
		result.append(System.getProperty("microedition.configuration"));
		result.append("_");
		result.append(System.getProperty("microedition.locale"));
		return result.toString();
	}

	public static boolean openUpdatePage()
	{
		try
		{
			// The query is built before reset() so that it still carries the current statistics.
			String params = StatReporter.getInstance().buildQueryString(true);
			Main.getInstance().platformRequest("http://vendor.example/midlet/j2me/update.php?" + params);
			// Statistics are reset and the game is stopped only when the platform accepted the
			// request. If it refuses, the method returns false with nothing changed.
			StatReporter.getInstance().reset();
			GameScreen.getInstance().stopGame(null);
			return true;
		}
		catch(ConnectionNotFoundException e) { }
		return false;
	}

	/**
	 * Метод запрашивает данные о последней версии из конфига.
	 * Не влияет на значение "settings".
	 * @return Версия или null, если не удалось получить данные.
	 */
	public final String getLastVersion()
	{
		JsonMap settings;
		// has() is checked first, so a missing key and a missing file both give null.
		if((settings = readSettings("rms://settings.json")) != null && settings.has("lmv"))
			return settings.optString("lmv", null);
		return null;
	}

	/**
	 * Метод запрашивает данные о последней версии из конфига.
	 * Не влияет на значение "settings".
	 * @return Номер версии или null, если не удалось получить данные.
	 */
	public final String getLastVersionCode()
	{
		JsonMap settings;
		if((settings = readSettings("rms://settings.json")) != null && settings.has("lmvc"))
			return settings.optString("lmvc", null);
		return null;
	}

	/**
	 * Метод сохраняет последнюю версию.
	 * @param version версия.
	 */
	public final void setLastVersion(final String version)
	{
		JsonMap settings;
		// Each setter does its own read, change and write, so keys saved by the other setters are
		// kept.
		if((settings = readSettings("rms://settings.json")) == null)
			settings = new JsonMap();
		try
		{
			settings.put("lmv", version);
			StorageHelper.init();
			StorageHelper.instance.write("settings.json", settings.toString().getBytes());
		}
		catch (JsonException e) { GameScreen.reportError("getMidletUid() " + e); }
		catch (IOException e) { GameScreen.reportError("getMidletUid() " + e); }
	}

	/**
	 * Метод сохраняет номер последней версии.
	 * @param version номер версии.
	 */
	public final void setLastVersionCode(final String version)
	{
		JsonMap settings;
		if((settings = readSettings("rms://settings.json")) == null)
			settings = new JsonMap();
		try
		{
			settings.put("lmvc", version);
			StorageHelper.init();
			StorageHelper.instance.write("settings.json", settings.toString().getBytes());
		}
		catch (JsonException e) { GameScreen.reportError("getMidletUid() " + e); }
		catch (IOException e) { GameScreen.reportError("getMidletUid() " + e); }
	}

	/**
	 * Проверяет наличие отметки "touok" в сохранённых настройках.
	 */
	public final boolean isTouAccepted()
	{
		JsonMap settings;
		// Only the presence of the key counts; its stored value is never read.
		if((settings = readSettings("rms://settings.json")) != null && settings.has("touok"))
			return true;
		return false;
	}

	/**
	 * Сохраняет отметку "touok" в настройках.
	 */
	public final void setTouAccepted()
	{
		JsonMap settings;
		if((settings = readSettings("rms://settings.json")) == null)
			settings = new JsonMap();
		try
		{
			settings.putInt("touok", 1);
			StorageHelper.init();
			StorageHelper.instance.write("settings.json", settings.toString().getBytes());
		}
		catch (JsonException e) { GameScreen.reportError("getMidletUid() " + e); }
		catch (IOException e) { GameScreen.reportError("getMidletUid() " + e); }
	}

}
