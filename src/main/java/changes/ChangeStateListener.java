/*
 * Callback run without arguments whenever a change state is set.
 */
package changes;

public interface ChangeStateListener
{
    public void changeStateChanged();
}
