package mastersystem;

/**
 * A listener interface for getting notified when a CPU writes to an IO port.
 */
public interface OutputListener {

	/**
	 * The third argument is a cycle offset. The CPU passes cyclesToExecute - cycleCount, while
	 * SN76489 always passes 0.
	 */
	public void outputAvailable(int port, int data, int cyclesToExecute);

}
