/*
 * Receives a preferred scale and the integer-scaling switch pushed from a Scalable.
 */
package panels;

public interface ScaleListener {
	public void setPreferredScale(float scale);
	
	public void setIntegerScaling(boolean integerScaling);
}
