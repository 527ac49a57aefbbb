package deit;

/**
 * Base class for a task.
 */
public abstract class
Task
{
	/**
	 * Set by callers; the abstract lifecycle methods below never read it.
	 */
	public String name;

	/** Starts the task. */
	public abstract void start();

	/** Stops the task. */
	public abstract void stop();

	/**
	 * Indicates whether the task is running.
	 * @return True if the task is running, false otherwise.
	 */
	public abstract boolean isRunning();
}
