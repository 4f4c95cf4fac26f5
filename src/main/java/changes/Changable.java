/*
 * Contract for editable resources that name their edits and notify change listeners.
 */
package changes;

public interface Changable
{
    public String getChangeName();

    public void fireChangeOccurred(Change change);

    public void addChangeListener(ChangeListener listener);

    public void removeChangeListener(ChangeListener listener);
}
