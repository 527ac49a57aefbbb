package deit;

/**
 * Base class for a resource that is loaded from a named file and freed again.
 */
public abstract class
Task
{
	/**
	 * Set by callers; the subclasses load from the file of this name.
	 */
	public String name;

	/** Frees the loaded data. */
	public abstract void unload();

	/** Loads the data from the named file. */
	public abstract void load();

	/**
	 * Indicates whether the data is loaded.
	 * @return True if the data is loaded, false otherwise.
	 */
	public abstract boolean isLoaded();
}
