/*
 * Callback that components invoke with themselves and an action code.
 */
package deit;

public interface ActionListener {

    public void onAction(Component component, byte action);
}
