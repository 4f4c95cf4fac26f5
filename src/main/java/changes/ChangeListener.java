/*
 * Callback interface that receives a Change when one occurs.
 */
package changes;

public interface ChangeListener
{
    public void changeOccurred(Change change);

}
