/*
 * Describes one undoable edit as rows of address and previous byte, together with the resources
 * and values involved, for use by the undo history.
 */
package changes;

import editors.KiddEd;
import editors.KiddEd.TransactionObject;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class Change
{
    /**
     * Each row is {address, byte}; the array is stored and returned as given, not copied.
     */
    private final int[][] oldData;
    private final List<TransactionObject> transactionObjects;
    private final int data;

    /**
     * Null inputs become an empty list or an empty array, so the getters never return null.
     */
    private Change(List<TransactionObject> objs, int[][] data, int value)
    {
        transactionObjects = (objs == null)
                ? Collections.emptyList()
                : Collections.unmodifiableList(objs);
        this.oldData = (data == null) ? new int[0][0] : data;
        this.data = value;
    }

    public Change(List<TransactionObject> objs, int[][] oldData)
    {
        this(objs, oldData, -1);
    }

    public Change(List<TransactionObject> objs, int[] addresses)
    {
        this(objs, oldDataFromAddresses(addresses), -1);
    }

    /**
     * Reads the byte currently at each address in KiddEd.getROM()[0], so it must run before those
     * addresses are overwritten; an address 16 holding 7 yields the row {16, 7}.
     */
    private static int[][] oldDataFromAddresses(int[] addresses)
    {
        int[][] data = new int[addresses.length][2];
        for(int i = 0; i < addresses.length; i++)
        {
            data[i][0] = addresses[i];
            data[i][1] = KiddEd.getROM()[0][addresses[i]];
        }
        return data;
    }

    public Change(Changable resource, int value, int[][] oldData)
    {
        this(Arrays.asList(new TransactionObject(resource, value)), oldData, value);
    }

    /**
     * Carries only a value: with no transaction objects, getChangableObject returns null and
     * getData returns this value for any resource.
     */
    public Change(int data)
    {
        this(null, null, data);
    }

    public int[][] getOldData()
    {
        return oldData;
    }

    public Changable getChangableObject()
    {
        return getTransactionObjects().isEmpty()
                ? null
                : getTransactionObjects().get(0).getObject();
    }

    public List<TransactionObject> getTransactionObjects()
    {
        return transactionObjects;
    }

    /**
     * Matches by identity; an unmatched resource gets the first object's data, or the stored value
     * when the list is empty (-1 from the list constructors).
     */
    public int getData(Changable resource)
    {
        for(TransactionObject object : getTransactionObjects())
            if(object.getObject() == resource)
                return object.getData();
        return getTransactionObjects().isEmpty() ? data : getTransactionObjects().get(0).getData();
    }
}
