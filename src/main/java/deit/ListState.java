/*
 * Holds an enabled flag and a zero-based index; the constructor ignores its argument.
 */
package deit;

final class ListState
{
    boolean enabled = true;
    int index = 0;

    ListState(TableView menu)
    {
        
    }
}
