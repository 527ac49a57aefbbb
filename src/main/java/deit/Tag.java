package deit;

/**
 * 
 * Marker interface for tagged objects
 * 
 */

public interface Tag {
}
