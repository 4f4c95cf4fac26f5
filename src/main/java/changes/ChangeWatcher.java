/*
 * Keeps a bounded undo and redo history of Change objects and tracks whether the data differs from
 * the last save. Undo or redo pops a change, pushes its inverse onto the opposite stack, writes
 * the old bytes back through KiddEd.writeByte and notifies each resource in the change. The undo
 * depth at the last save is remembered so that returning to it clears the unsaved flag, and every
 * flag update notifies the state listeners.
 */
package changes;

import editors.KiddEd;
import editors.KiddEd.TransactionObject;

import java.util.LinkedList;

public class ChangeWatcher
{
    /**
     * push and peek work at the front, so the newest change is first and removeLast drops the
     * oldest.
     */
    private final LinkedList<Change> undoStack = new LinkedList<>();
    private final LinkedList<Change> redoStack = new LinkedList<>();
    private final int size;
    /**
     * Undo depth that matches the saved state; -1 means no reachable depth matches, so the data
     * stays marked as changed.
     */
    private int savedStackSize;
    private boolean hasChanges;
    private final LinkedList<ChangeStateListener> listeners = new LinkedList<>();

    public ChangeWatcher(int size)
    {
        this.size = size;
    }

    /**
     * Compares the top change's resource class, not the instance, so any resource of the same
     * class can undo it.
     */
    public void undo(Changable resource)
    {
        if(canUndo(resource))
            undo();
    }

    public void undo()
    {
        if(canUndo())
            undoOrRedo(undoStack, redoStack);
    }

    public void redo(Changable resource)
    {
        if(canRedo(resource))
            redo();
    }

    public void redo()
    {
        if(canRedo())
            undoOrRedo(redoStack, undoStack);
    }

    private void undoOrRedo(LinkedList<Change> firstStack, LinkedList<Change> secondStack)
    {
        Change change = firstStack.pop();
        int[][] data = change.getOldData();
        int[] addresses = new int[data.length];
        for(int i = 0; i < data.length; i++)
            addresses[i] = data[i][0];
        // The inverse is built before the writes below so that it captures the bytes those writes
        // replace; the transaction objects are reused unchanged.
        secondStack.push(new Change(change.getTransactionObjects(), addresses));
        for(int[] address : data)
            KiddEd.writeByte(address[0], address[1]);
        for(TransactionObject object : change.getTransactionObjects())
            object.getObject().fireChangeOccurred(change);
        // Only the saved depth means nothing is unsaved; any other depth means edits.
        setHasChanges(undoStack.size() != savedStackSize);
    }

    public boolean canUndo(Changable resource)
    {
        if(!canUndo())
            return false;
        return undoStack.peek().getChangableObject().getClass().equals(resource.getClass());
    }

    public boolean canRedo(Changable resource)
    {
        if(!canRedo())
            return false;
        return redoStack.peek().getChangableObject().getClass().equals(resource.getClass());
    }

    public boolean canUndo()
    {
        return !undoStack.isEmpty();
    }

    public boolean canRedo()
    {
        return !redoStack.isEmpty();
    }

    public boolean hasChanges()
    {
        return hasChanges;
    }

    /**
     * Needs a non-empty undo stack whose top change has a resource; otherwise peek or
     * getChangableObject yields null.
     */
    public String getUndoChangeName()
    {
        return undoStack.peek().getChangableObject().getChangeName();
    }

    public String getRedoChangeName()
    {
        return redoStack.peek().getChangableObject().getChangeName();
    }

    public void reset()
    {
        undoStack.clear();
        redoStack.clear();
        savedStackSize = 0;
        setHasChanges(false);
    }

    public void clearChangesFlag()
    {
        setHasChanges(false);
        savedStackSize = undoStack.size();
    }

    /**
     * Drops all history but leaves the data marked unsaved, since -1 matches no depth until
     * clearChangesFlag or reset runs.
     */
    public void hideChanges()
    {
        undoStack.clear();
        redoStack.clear();
        savedStackSize = -1;
        setHasChanges(true);
    }

    public void addChange(Change change)
    {
        if(undoStack.size() < savedStackSize)
        {
            // Undo was after last save.
            savedStackSize = -1;
        }
        undoStack.push(change);
        redoStack.clear();
        // With size 3 and three stored changes, the fourth push makes 4, so the oldest change is
        // dropped and the saved depth is forgotten.
        if(undoStack.size() > size)
        {
            // If we have gone over the limit then we can't remember old save
            undoStack.removeLast();
            savedStackSize = -1;
        }
        setHasChanges(true);
    }

    private void setHasChanges(boolean hasChanges)
    {
        this.hasChanges = hasChanges;
        fireChangeStateChanged();
    }

    public final void fireChangeStateChanged()
    {
        // Iterates over a copy, so listeners may add or remove listeners during the callback.
        for(ChangeStateListener listener : new LinkedList<>(listeners))
        {
            listener.changeStateChanged();
        }
    }

    public final void addChangeStateListener(ChangeStateListener listener)
    {
        // Duplicates are ignored, and addFirst makes the newest listener the first one notified.
        if(!listeners.contains(listener))
            listeners.addFirst(listener);
    }

    public final void removeChangeStateListener(ChangeStateListener listener)
    {
        listeners.remove(listener);
    }
}
