/*
 * Finds the screen device that contains a given point or a window's top-left corner, or returns
 * the default screen. Both lookups return null when there is no local graphics environment, and
 * getScreenAt also returns null when no screen's bounds contain the point.
 */
package common;

import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Window;

public class ScreenUtilities {

	private ScreenUtilities() {
	}

	public static final GraphicsDevice getScreen(final Window window) {
		if (window == null) {
			return null;
		}
		// Only the window's origin is tested, so a window spanning two screens is attributed to
		// the one holding its top-left corner.
		return getScreenAt(window.getX(), window.getY());
	}

	public static final GraphicsDevice getScreenAt(final int x, final int y) {
		final GraphicsEnvironment layout = GraphicsEnvironment.getLocalGraphicsEnvironment();
		if (layout == null) {
			return null;
		}
		Rectangle bounds;
		for (final GraphicsDevice screen : layout.getScreenDevices()) {
			final GraphicsConfiguration configuration = screen.getDefaultConfiguration();
			if (configuration != null) {
				bounds = configuration.getBounds();
				// Bounds are inclusive on every edge, since getMaxX is x + width; for screens at 0
				// to 1920 and 1920 to 3840, x = 1920 matches whichever device is listed first.
				if (x >= bounds.getMinX() && x <= bounds.getMaxX() && y >= bounds.getMinY() && y <= bounds.getMaxY()) {
					return screen;
				}
			}
		}
		return null;
	}

	public static final GraphicsDevice getDefaultScreen() {
		final GraphicsEnvironment layout = GraphicsEnvironment.getLocalGraphicsEnvironment();
		if (layout == null) {
			return null;
		}
		return layout.getDefaultScreenDevice();
	}

}
