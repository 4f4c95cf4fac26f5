/*
 * Contract for a panel whose scale follows a parent Scalable and passes on to its ScaleListeners.
 */
package panels;

public interface Scalable extends ScaleListener {
	public float getScale();
	
	public float getPreferredScale();
	
	public boolean isIntegerScaling();
	
	public void setScaleParent(Scalable scalable);
	
	public void addScaleListener(ScaleListener listener);
	
	public void removeScaleListener(ScaleListener listener);
}
