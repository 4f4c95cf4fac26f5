/*
 * Base for panels whose scale follows a scale parent: each registers with its parent as a
 * ScaleListener, and changes to its own scale or preferred scale are pushed to its own listeners,
 * so a scale flows down a chain of panels.
 */
package panels;

import java.util.LinkedList;

import javax.swing.JPanel;

public abstract class ScalablePanel extends JPanel implements Scalable {
	private float preferredScale, prevPreferredScale;
	private boolean integerScaling;
	private Scalable scaleParent = this;
	private final LinkedList<ScaleListener> listeners = new LinkedList<>();
	
	@Override
	public final float getPreferredScale() {
		return preferredScale <= 0 ? getScale() : preferredScale;
	}
	
	@Override
	public final boolean isIntegerScaling() {
		return integerScaling;
	}
	
	@Override
	public final void setScaleParent(Scalable scalable) {
		if (scalable == null) {
			throw new IllegalArgumentException("ScaleParent must not be null.");
		} else {
			// The default parent is the panel itself, so the first call removes nothing, and
			// passing this throws from addScaleListener. Adding pushes the parent's scale at once.
			if (scalable != scaleParent && scaleParent != null)
				scaleParent.removeScaleListener(this);
			scaleParent = scalable;
			prevPreferredScale = 0;
			scaleParent.addScaleListener(this);
		}
	}

	@Override
	public final void setPreferredScale(float scale) {
		// While showing, a request above both the current and the previous preferred scale is
		// capped at the current scale; the 0 set by setScaleParent skips the cap once.
		if (isShowing() && getScale() < scale && getScale() < prevPreferredScale)
			scale = getScale();
		prevPreferredScale = preferredScale;
		preferredScale = scale;
		revalidate();
		repaint();
		notifyListeners(scale);
	}
	
	@Override
	public final void setIntegerScaling(boolean integerScaling) {
		this.integerScaling = integerScaling;
		// E.g. a scale of 16.7 sets the preferred scale to 16.
		if (integerScaling)
			setPreferredScale((int) getScale());
	}
	
	protected void scaleUpdated() {
		notifyListeners(getScale());
		revalidate();
		repaint();
	}
	
	private void notifyListeners(float scale) {
		for (ScaleListener l : listeners)
			l.setPreferredScale(scale);
	}
		
	@Override
	public final void addScaleListener(ScaleListener listener) {
		if (listener == this)
			throw new IllegalArgumentException("A scalable must not listen to itself.");
		if (!listeners.contains(listener)) {
			listeners.add(listener);
			listener.setPreferredScale(getScale());
		}
	}

	@Override
	public final void removeScaleListener(ScaleListener listener) {
		listeners.remove(listener);
	}
}
