package widgets;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.util.LinkedList;

import javax.swing.ImageIcon;
import javax.swing.JComponent;

import panels.Scalable;
import panels.ScaleListener;

/**
 * An image icon that implements scalable functionality.
 */
public class ScalableIcon extends ImageIcon implements Scalable
{
	
	/** The base image, unscaled. */
	protected BufferedImage image;
	
	/** The current scale factor. */
	private float preferredScale = 1.0f;
	
	/** The previous scale factor. */
	private float prevPreferredScale;
	
	/** The previous previous scale factor. */
	private float prevPrevPreferredScale;
	
	/** Whether scaling is fixed to integer factors, for pixel-fitting. */
	private boolean integerScaling;
	
	/** The parent in scale update forwarding. */
	private Scalable scaleParent = this;
	
	/** The component that owns this icon, which will update the image when a new image is set. */
	private JComponent owner;
	
	/** The scale listeners, which will be updated when the scale is changed internally. */
	private final LinkedList<ScaleListener> listeners = new LinkedList<ScaleListener>();
	
	/**
	 * Constructor.
	 */
	protected ScalableIcon()
	{
	}
	
	/**
	 * Constructor.
	 * 
	 * @param image  the base image
	 */
	public ScalableIcon(BufferedImage image)
	{
		this.image = image;
	}
	
	/**
	 * Derives this scalable icon, and returns the newly generated icon.
	 * 
	 * @return  a new scalable icon that is derived from this icon
	 */
	public ScalableIcon derive()
	{
		// The derived icon reads this icon's base image and rescales itself whenever this icon
		// sets a new image, so both show the same picture.
		ScalableIcon derived = new ScalableIcon()
		{
			@Override
			protected BufferedImage getBaseImage()
			{
				return ScalableIcon.this.getBaseImage();
			}
		};
		
		this.addScaleListener(new ScaleListener()
		{
			@Override
			public void setPreferredScale(float scale)
			{
				derived.setPreferredScale(derived.getScale());
			}
			
			@Override
			public void setIntegerScaling(boolean integralScaling)
			{
			}
		});
		
		return derived;
	}
	
	/**
	 * Sets the component that owns this icon, which will update this label when images are set.
	 * 
	 * @param owner  the component that owns this image
	 */
	public void setOwner(JComponent owner)
	{
		this.owner = owner;
	}
	
	@Override
	public float getScale()
	{
		return preferredScale;
	}
	
	@Override
	public final float getPreferredScale()
	{
		// Falls back to getScale() when the preferred scale is zero or negative.
		return (preferredScale <= 0.0f) ? getScale() : preferredScale;
	}
	
	@Override
	public final boolean isIntegerScaling()
	{
		return integerScaling;
	}
	
	@Override
	public final void setScaleParent(Scalable scaleParent)
	{
		if (scaleParent == null)
			throw new IllegalArgumentException("ScaleParent must not be null.");
		
		// Moves this icon's listener from the old parent to the new one; clearing the history
		// keeps the first scale from the new parent from being filtered out.
		if (scaleParent != this.scaleParent && this.scaleParent != null)
			this.scaleParent.removeScaleListener(this);
		this.scaleParent = scaleParent;
		this.prevPreferredScale = 0.0f;
		this.prevPrevPreferredScale = 0.0f;
		scaleParent.addScaleListener(this);
	}
	
	@Override
	public final void setPreferredScale(float preferredScale)
	{
		/* Ensure that the scale does not flip-flop when it goes out of range. */
		if (preferredScale < this.prevPreferredScale || preferredScale != this.prevPrevPreferredScale)
			this.preferredScale = preferredScale;
		this.prevPrevPreferredScale = this.prevPreferredScale;
		this.prevPreferredScale = preferredScale;
		
		BufferedImage baseImage = getBaseImage();
		
		// The scaled size is truncated to whole pixels; a 16-pixel image at scale 1.5 becomes 24
		// pixels.
		BufferedImage scaledImage = new BufferedImage(
				(int)(baseImage.getWidth() * this.preferredScale), (int)(baseImage.getHeight() * this.preferredScale),
				baseImage.getType());
		Graphics2D g = scaledImage.createGraphics();
		
		g.drawImage(baseImage, 0, 0, scaledImage.getWidth(), scaledImage.getHeight(), null);
		g.dispose();
		
		setImage(scaledImage);
	}
	
	/**
	 * Returns the base image that this icon holds, which may be subclassed.
	 * 
	 * @return  the buffered base image that this icon holds
	 */
	protected BufferedImage getBaseImage()
	{
		return this.image;
	}
	
	@Override
	public void setImage(Image image)
	{
		super.setImage(image);
		
		// Listeners are told on every new image, which keeps derived icons current.
		for (ScaleListener listener : listeners)
			listener.setPreferredScale(getScale());
		
		if (owner != null)
		{
			owner.revalidate();
			owner.repaint();
		}
	}
	
	@Override
	public final void setIntegerScaling(boolean integerScaling)
	{
		this.integerScaling = integerScaling;
	}
	
	@Override
	public final void addScaleListener(ScaleListener listener)
	{
		// Refused because the icon would call itself back when the image changes.
		if (listener == this)
			throw new IllegalArgumentException("A scalable must not listen to itself.");
		
		if (!listeners.contains(listener))
		{
			listeners.add(listener);
			// A new listener gets the current scale right away.
			listener.setPreferredScale(getScale());
		}
	}
	
	@Override
	public final void removeScaleListener(ScaleListener listener)
	{
		listeners.remove(listener);
	}
}
