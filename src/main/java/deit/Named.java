package deit;

/**
 * 
 * Objects with names
 * 
 */

public interface Named {
   /**
    * Returns the object's name.
    */
   String name();
}
