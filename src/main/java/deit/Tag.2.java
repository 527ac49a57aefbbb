package deit;

/**
 * Marker interface.
 */
public interface Tag
{
}
