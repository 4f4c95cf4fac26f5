/*
 * Shows one message of the text data as a 256x192 screen of 32 by 24 character cells and lets the
 * user edit it in place. update() pulls the message's screen memory for the current textScroll,
 * renders every cell with the tileset's patterns and the cached colours into textImage, and syncs
 * the scroll bar. paintComponent then scales that image and draws the cursor over it.
 * selectedCharacter is a cell index (row * 32 + column, -1 for none) shared by the mouse, key,
 * scroll and edit handlers, and edits run inside KiddEd transactions.
 */
package panels;

import changes.Change;
import changes.ChangeListener;

import data.Palette;
import data.TextData;
import data.Tiles;
import data.Tileset;

import editors.KiddEd;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.LinkedList;

import javax.swing.JScrollBar;

import mastersystem.Renderer;

public class TextPanel extends ScalablePanel {
	/**
	 * Off-screen buffer holding the rendered characters at 1:1; 256x192 pixels is exactly 32x24
	 * cells of 8x8.
	 */
	private BufferedImage textImage = new BufferedImage(256, 192, BufferedImage.TYPE_INT_RGB);
	/**
	 * Palette entries converted to AWT colours, indexed like the palette; each 6-bit value holds 2
	 * bits per channel scaled to 0-255, so 0x1B becomes (255, 170, 85).
	 */
	private Color[] colors = new Color[32];
	private Tileset tileset;
	private TextData textData;
	private Palette palette;
	private Tiles fontTiles;
	private TextData.TextHandle messageToShow;
	/**
	 * selectedCharacter is the cursor cell; textScroll counts rows scrolled and never drops below
	 * 0; offsetX and offsetY are where paintComponent last placed the image and are used to map
	 * mouse points back to cells.
	 */
	private int selectedCharacter = -1, textScroll, offsetX, offsetY;
	/**
	 * Current display scale, moved gradually toward the fitting scale by paintComponent; mouse
	 * mapping divides by it.
	 */
	private float scale = 1;
	private final JScrollBar verticalScrollBar = new JScrollBar(JScrollBar.VERTICAL);
	private final LinkedList<ActionListener> listeners = new LinkedList<ActionListener>();
	private final ChangeListener tilesetChangeListener = new ChangeListener() {
		@Override
		public void changeOccurred(Change change) {
			// Only change values from 1 to 255 cause a redraw; all others are ignored.
			if (change.getData(tileset) > 0 && change.getData(tileset) < 256) {
				update();
			}
		}
	};
	private final ChangeListener paletteChangeListener = new ChangeListener() {
		@Override
		public void changeOccurred(Change change) {
			// A negative value names a whole colour group as -value - 1 (for example -1 is group
			// 0); a non-negative value is the index of one changed entry.
			int value = change.getData(palette);
			if (value < 0) {
				switch (-value - 1) {
				// Group 1 needs no redraw here; any other group reloads the first 2^bpp colours
				// the font tiles use, e.g. 4 entries at 2 bits per pixel.
				case 1:
					break;
				default:
					for (int i = 0; i < 1 << fontTiles.getBPP(); ++i) {
						int colVal = palette.getColors()[i];
						colors[i] = new Color((colVal & 3) * 255 / 3,
								((colVal & 0xC) >> 2) * 255 / 3, ((colVal & 0x30) >> 4) * 255
										/ 3);
					}
					update();
					break;
				}
			} else {
				// A single entry is only refreshed when it lies within the font's colour count.
				if (value < 1 << fontTiles.getBPP()) {
					int colVal = palette.getColors()[value];
					colors[value] = new Color((colVal & 3) * 255 / 3, ((colVal & 0xC) >> 2) * 255
							/ 3, ((colVal & 0x30) >> 4) * 255 / 3);
					update();
				}
			}
		}
	};
	private final ChangeListener textDataChangeListener = new ChangeListener() {
		@Override
		public void changeOccurred(Change change) {
			int vramAddress = change.getData(textData);
			// A non-negative change value is taken as the cell to put the cursor on; the panel
			// redraws either way.
			if (vramAddress >= 0) {
				selectedCharacter = vramAddress;
			}
			update();
		}
	};
	private final ChangeListener tilesChangeListener = new ChangeListener() {
		@Override
		public void changeOccurred(Change change) {
			update();
		}
	};

	/**
	 * Creates a message panel for a certain message.
	 * 
	 * @param textData The text data.
	 * @param tileset The tileset used.
	 * @param palette The palette used.
	 * @param fontTiles The font tiles used.
	 */
	public TextPanel(TextData textData, Tileset tileset, Palette palette, Tiles fontTiles) {
		// The default cursor is captured before the listeners exist so mouseMoved can switch back
		// to it.
		final Cursor defaultCursor = getCursor();
		final Cursor handCursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
		// Registers the data listeners and shows the first message, so textData is set before any
		// mouse or key handler can run.
		setTextData(textData, tileset, palette, fontTiles);
		addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				// Maps the point to an unscaled pixel, then to a cell: at scale 2 with no offset,
				// (70, 30) becomes (35, 15), cell 1 * 32 + 4 = 36. Clicks on non-editable cells
				// keep the old cursor but still take focus for keys.
				int vramAddress = (toScreenY(e.getY()) / 8) * 32 + (toScreenX(e.getX()) / 8);
				if (TextPanel.this.textData.isCharacter(vramAddress)) {
					selectedCharacter = vramAddress;
				}
				repaint();
				requestFocusInWindow();
			}
		});
		addMouseMotionListener(new MouseMotionAdapter() {
			@Override
			public void mouseMoved(MouseEvent e) {
				int vramAddress = (toScreenY(e.getY()) / 8) * 32 + (toScreenX(e.getX()) / 8);
				if (TextPanel.this.textData.isCharacter(vramAddress)) {
					setCursor(handCursor);
				} else {
					setCursor(defaultCursor);
				}
			};
		});
		addMouseWheelListener(new MouseWheelListener() {
			@Override
			public void mouseWheelMoved(MouseWheelEvent e) {
				// With Alt held the event is left unconsumed and nothing scrolls; otherwise each
				// wheel direction scrolls one row, and only while the scroll bar is visible.
				if (e.isAltDown()) {
					return;
				}
				if (verticalScrollBar.isVisible()) {
					if (e.getUnitsToScroll() > 0) {
						doScrollDown();
					} else if (e.getUnitsToScroll() < 0) {
						doScrollUp();
					}
				}
				e.consume();
			}
		});
		addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				// Page keys scroll one row; arrow keys move the cursor between editable cells,
				// scrolling when it would leave the screen.
				switch (e.getKeyCode()) {
				case KeyEvent.VK_PAGE_UP:
					doScrollUp();
					break;
				case KeyEvent.VK_PAGE_DOWN:
					doScrollDown();
					break;
				case KeyEvent.VK_LEFT:
					moveLeft();
					break;
				case KeyEvent.VK_UP:
					moveUp();
					break;
				case KeyEvent.VK_RIGHT:
					moveRight();
					break;
				case KeyEvent.VK_DOWN:
					moveDown();
					break;
				}
			}

			@Override
			public void keyTyped(KeyEvent e) {
				// Every typed character is first offered to characterTyped; backspace (8) and
				// delete (127) are then handled on top of that.
				characterTyped(e.getKeyChar());
				if (e.getKeyChar() == '\b') {
					backspaceTyped();
				} else if (e.getKeyChar() == 127) {
					deleteTyped();
				}
			};
		});
		setLayout(new BorderLayout());

		verticalScrollBar.addAdjustmentListener(new AdjustmentListener() {
			@Override
			public void adjustmentValueChanged(AdjustmentEvent e) {
				// Each adjustment event scrolls one row toward the bar's new value; update() then
				// sets the bar back to textScroll, so the comparison finds no difference on that
				// event.
				if (textScroll < e.getValue()) {
					doScrollDown();
				} else if (textScroll > e.getValue()) {
					doScrollUp();
				}
			}
		});
		add(verticalScrollBar, BorderLayout.EAST);
	}

	/**
	 * Listeners are removed only from sources being replaced by a different object, then each new
	 * source gets its listener. The first text handle is shown at the end, so textData must hold
	 * at least one.
	 */
	public void setTextData(TextData textData, Tileset tileset, Palette palette, Tiles fontTiles) {
		if (this.tileset != null && this.tileset != tileset) {
			this.tileset.removeChangeListener(tilesetChangeListener);
		}
		if (this.palette != null && this.palette != palette) {
			this.palette.removeChangeListener(paletteChangeListener);
		}
		if (this.textData != null && this.textData != textData) {
			this.textData.removeChangeListener(textDataChangeListener);
		}
		if (this.fontTiles != null && this.fontTiles != fontTiles) {
			this.fontTiles.removeChangeListener(tilesChangeListener);
		}
		this.tileset = tileset;
		this.textData = textData;
		this.palette = palette;
		this.fontTiles = fontTiles;
		int index = 0;
		// Converts every palette entry in order into colors, which has 32 slots.
		for (int colVal : palette.getColors()) {
			colors[index++] = new Color((colVal & 3) * 255 / 3,
					((colVal & 0xC) >> 2) * 255 / 3, ((colVal & 0x30) >> 4) * 255 / 3);
		}
		tileset.addChangeListener(tilesetChangeListener);
		palette.addChangeListener(paletteChangeListener);
		textData.addChangeListener(textDataChangeListener);
		fontTiles.addChangeListener(tilesChangeListener);
		setMessageToShow(textData.getTextHandles().firstElement());
	}

	/**
	 * Walks back to the previous editable cell. Reaching cell 0 scrolls up one row when possible,
	 * and the cursor then lands on the last editable cell of the newly revealed top row.
	 */
	private void moveLeft() {
		if (selectedCharacter > 0) {
			do {
				--selectedCharacter;
			} while (selectedCharacter > 0 && !textData.isCharacter(selectedCharacter));
			// scrollUp has already added 32, so the cursor now sits at cell 32, the old cell 0 in
			// its new position.
			if (selectedCharacter == 0 && scrollUp()) {
				if (!textData.isCharacter(selectedCharacter)) {
					while (selectedCharacter < 768
							&& !textData.isCharacter(selectedCharacter)) {
						++selectedCharacter;
					}
				}
				update();
				// Setting the cursor to 32 puts it just past the end of the newly shown row 0.
				// The loop below then walks back to that row's last editable cell.
				selectedCharacter = 32;
				do {
					--selectedCharacter;
				} while (selectedCharacter > 0 && !textData.isCharacter(selectedCharacter));
			}
			// If the walk stopped at cell 0 on a non-editable cell, the cursor moves forward to
			// the first editable cell instead, ending at 768 if there is none.
			if (!textData.isCharacter(selectedCharacter)) {
				while (selectedCharacter < 768
						&& !textData.isCharacter(selectedCharacter)) {
					++selectedCharacter;
				}
			}
		}
		repaint();
	}

	/**
	 * Advances to the next editable cell; reaching 768 means the search ran off the bottom of the
	 * screen.
	 */
	private void moveRight() {
		do {
			++selectedCharacter;
		} while (selectedCharacter < 768
				&& !textData.isCharacter(selectedCharacter));
		if (selectedCharacter == 768) {
			// Each successful scroll already moved the cursor up one row; it is pulled up one more
			// row and the forward search resumes on the redrawn screen, stopping at the first
			// editable cell found.
			while (scrollDown()) {
				update();
				selectedCharacter -= 32;
				do {
					++selectedCharacter;
				} while (selectedCharacter < 768
						&& !textData.isCharacter(selectedCharacter));
				if (selectedCharacter != 768) {
					break;
				}
			}
			// When scrolling is exhausted, the cursor walks back to the last editable cell on
			// screen.
			if (selectedCharacter == 768) {
				do {
					--selectedCharacter;
				} while (selectedCharacter > 0 && !textData.isCharacter(selectedCharacter));
			}
		}
		repaint();
	}

	/**
	 * Moves up two rows (64 cells). Near the top it scrolls up first, once or twice as needed:
	 * cursor 40 scrolls once to 72 and lands on 8. If the first scroll fails the cursor stays put.
	 */
	private void moveUp() {
		if (selectedCharacter - 64 < 0) {
			if (scrollUp()
					&& (selectedCharacter - 64 >= 0 || scrollUp())) {
				selectedCharacter -= 64;
				update();
				// Snaps to the nearest editable cell, preferring earlier cells and falling forward
				// when none precede it.
				while (selectedCharacter > 0 && !textData.isCharacter(selectedCharacter)) {
					--selectedCharacter;
				}
				while (selectedCharacter < 768
						&& !textData.isCharacter(selectedCharacter)) {
					++selectedCharacter;
				}
			}
		} else {
			selectedCharacter -= 64;
			if (!textData.isCharacter(selectedCharacter)) {
				moveLeft();
			}
		}
		repaint();
	}

	/**
	 * Moves down two rows, scrolling down once or twice when the target would be at or past cell
	 * 768.
	 */
	private void moveDown() {
		if (selectedCharacter + 64 >= 768) {
			if (scrollDown()
					&& (selectedCharacter + 64 < 768 || scrollDown())) {
				selectedCharacter += 64;
				update();
				while (selectedCharacter > 0 && !textData.isCharacter(selectedCharacter)) {
					--selectedCharacter;
				}
				while (selectedCharacter < 768
						&& !textData.isCharacter(selectedCharacter)) {
					++selectedCharacter;
				}
			}
		} else {
			int lastIndex = selectedCharacter;
			selectedCharacter += 64;
			if (!textData.isCharacter(selectedCharacter)) {
				moveLeft();
				// The result of moveLeft is kept only when it stays after the starting cell;
				// otherwise moveRight searches forward from there.
				if (lastIndex < 0 || selectedCharacter <= lastIndex) {
					moveRight();
				}
			}
		}
		repaint();
	}

	/**
	 * Deletes the character under the cursor if possible.
	 */
	private void deleteTyped() {
		// Delete blanks the cell with a space and leaves the cursor in place.
		if (textData.isCharacter(selectedCharacter)) {
			KiddEd.startTransaction(new Runnable() {
				@Override
				public void run() {
					textData.setCharacter(selectedCharacter, ' ');
				}
			});
		}
	}

	/**
	 * Moves the cursor backwards and deletes there if possible.
	 */
	private void backspaceTyped() {
		// Backspace does nothing at cell 0 or with no cursor.
		if (selectedCharacter > 0) {
			moveLeft();
			if (textData.isCharacter(selectedCharacter)) {
				KiddEd.startTransaction(new Runnable() {
					@Override
					public void run() {
						textData.setCharacter(selectedCharacter, ' ');
					}
				});
			} else {
				while (selectedCharacter < 768
						&& !textData.isCharacter(selectedCharacter)) {
					++selectedCharacter;
				}
			}
		}
	}

	/**
	 * Sets the typed character and moves the cursor.
	 * 
	 * @param character The character.
	 */
	private void characterTyped(final char character) {
		if (selectedCharacter >= 0) {
			// A one-element array lets the transaction's Runnable report back; the cursor advances
			// only when setCharacter accepts the character.
			final boolean[] success = new boolean[1];
			KiddEd.startTransaction(new Runnable() {
				@Override
				public void run() {
					success[0] = textData.setCharacter(selectedCharacter, character);
				}
			});
			if (success[0]) {
				moveRight();
			}
		}
	}

	/**
	 * Scrolls the text content up by one step.
	 */
	private void doScrollUp() {
		// A scroll up moves the cursor down a row; if that pushes it to 768 or beyond, moveUp
		// brings it back on screen.
		scrollUp();
		update();
		if (selectedCharacter >= 768) {
			moveUp();
		}
	}

	/**
	 * Scrolls the text content down by one step.
	 */
	private void doScrollDown() {
		// A scroll down can likewise push the cursor above the top, which moveDown corrects.
		scrollDown();
		update();
		if (selectedCharacter < 0) {
			moveDown();
		}
	}

	/**
	 * Gets if the text supports control codes.
	 * 
	 * @return Control codes are supported.
	 */
	public boolean supportsControlCodes() {
		return textData.supportsControlCodes(messageToShow);
	}

	/**
	 * Copies the message to the clip board.
	 */
	public void copyToClipboard(int index) {
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new Transferable() {
			private final Object data;
			{
				// The text is read once, when the transferable is built, and that object is
				// returned for every request.
				data = textData.getText();
			}

			@Override
			public boolean isDataFlavorSupported(DataFlavor flavor) {
				return DataFlavor.stringFlavor.equals(flavor);
			}

			@Override
			public DataFlavor[] getTransferDataFlavors() {
				return new DataFlavor[] { DataFlavor.stringFlavor };
			}

			@Override
			public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException,
					IOException {
				if (!isDataFlavorSupported(flavor)) {
					throw new UnsupportedFlavorException(flavor);
				}
				return data;
			}
		}, null);
	}

	/**
	 * Gets if the clipboard contains a string.
	 * 
	 * @return The clipboard contains a string.
	 */
	public boolean canPasteFromClipboard() {
		return Toolkit.getDefaultToolkit().getSystemClipboard()
				.isDataFlavorAvailable(DataFlavor.stringFlavor);
	}

	/**
	 * Pastes the message from the clip board.
	 * 
	 * @param beginIndex The index to paste to.
	 */
	public void pasteFromClipboard(final int beginIndex) {
		final Clipboard cb = Toolkit.getDefaultToolkit().getSystemClipboard();
		try {
			if (cb.isDataFlavorAvailable(DataFlavor.stringFlavor)) {
				// The whole paste is one transaction writing the clipboard string from beginIndex;
				// clipboard read failures are only printed.
				final String text = (String) cb.getData(DataFlavor.stringFlavor);
				KiddEd.startTransaction(new Runnable() {
					@Override
					public void run() {
						textData.setText(text, beginIndex);
					}
				});
			}
		} catch (UnsupportedFlavorException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Copies the message to the clip board.
	 */
	public void copyToClipboard() {
		copyToClipboard(Math.max(0, selectedCharacter));
	}

	/**
	 * Pastes the message from the clip board.
	 */
	public void pasteFromClipboard() {
		// With no cursor (-1) the paste starts at cell 0.
		pasteFromClipboard(Math.max(0, selectedCharacter));
	}

	/**
	 * Resets to the top of the message before redrawing, then puts the cursor on the first
	 * editable cell after cell 0, or 768 if there is none.
	 */
	public void setMessageToShow(TextData.TextHandle messageToShow) {
		textScroll = 0;
		this.messageToShow = messageToShow;
		update();
		selectedCharacter = 0;
		do {
			++selectedCharacter;
		} while (selectedCharacter < 768
				&& !textData.isCharacter(selectedCharacter));
	}

	private void update() {
		int[] vram = textData.getVRAM(messageToShow, textScroll);
		int[] vramTiles = tileset.getVRAM();
		// Entries 0 and 16 are set to black only while rendering and restored afterwards, so the
		// palette-derived colours stay intact.
		Color temp0 = colors[0];
		Color temp16 = colors[16];
		if (textData.hasBlackBackground(messageToShow)) {
			colors[0] = Color.black;
			colors[16] = Color.black;
		}
		for (int y = 0; y < 24; ++y) {
			for (int x = 0; x < 32; ++x) {
				// Entry address: offset 14336 plus 64 bytes per row and 2 bytes per column, with
				// the row shifted by the vertical scroll in whole cells and wrapped over 28 rows;
				// e.g. y = 23 with vertical scroll 48 gives row (23 + 6) % 28 = 1.
				int vi = 14336
						+ (((y + textData.getVerticalScroll() / 8) % 28) << 6 | x << 1);
				// vi is even, so vi | 1 is the next byte; its low 4 bits become bits 8-11 of the
				// entry and vi supplies bits 0-7.
				Renderer.renderCharacter(vramTiles, ((vram[vi | 1] & 0xF) << 8 | vram[vi]), x * 8,
						y * 8, colors, textImage);
			}
		}
		colors[0] = temp0;
		colors[16] = temp16;
		updateScrollBar();
		repaint();
	}

	/**
	 * Updates the scroll bar.
	 */
	private void updateScrollBar() {
		// Enabled only when scrolling is possible in either direction; the value is textScroll
		// with a visible extent of 1.
		verticalScrollBar.setEnabled(canScrollUp() || canScrollDown());
		verticalScrollBar.setValues(textScroll, 1, 0, textData.getMaxTextScroll());
	}

	/**
	 * Determines if the current message can be scrolled up.
	 * 
	 * @return If scrolling up is possible.
	 */
	private boolean canScrollUp() {
		if (textScroll > 0) {
			return true;
		}
		return false;
	}

	/**
	 * Scrolls the message up if possible.
	 * 
	 * @return If scrolling was possible.
	 */
	private boolean scrollUp() {
		if (canScrollUp()) {
			--textScroll;
			// Showing one earlier row moves the text down a row, so the cursor moves 32 cells with
			// it; scrollDown does the reverse. Neither redraws, so callers must call update().
			selectedCharacter += 32;
			return true;
		}
		return false;
	}

	/**
	 * Determines if the current message can be scrolled down.
	 * 
	 * @return If scrolling down is possible.
	 */
	private boolean canScrollDown() {
		return textData.canScrollDown();
	}

	/**
	 * Scrolls the message down if possible.
	 * 
	 * @return If scrolling was possible.
	 */
	private boolean scrollDown() {
		if (canScrollDown()) {
			++textScroll;
			selectedCharacter -= 32;
			return true;
		}
		return false;
	}

	@Override
	public Dimension getPreferredSize() {
		int scrollWidth = verticalScrollBar.getPreferredSize().width;
		// Preferred size is the image at the preferred scale plus the scroll bar's width.
		return new Dimension((int) (textImage.getWidth() * getPreferredScale()) + scrollWidth,
				(int) (textImage.getHeight() * getPreferredScale()));
	}

	private int toScreenX(int componentX) {
		// Casting truncates toward zero, so points left of the image subtract 1 to stay negative:
		// at scale 2, a point 1 pixel left maps to -1 instead of 0.
		return componentX >= offsetX ? (int) ((componentX - offsetX) / scale)
				: (int) ((componentX - offsetX) / scale) - 1;
	}

	private int toScreenY(int componentY) {
		return componentY >= offsetY ? (int) ((componentY - offsetY) / scale)
				: (int) ((componentY - offsetY) / scale) - 1;
	}

	@Override
	public float getScale() {
		return scale;
	}

	/**
	 * Action listeners receive a null event.
	 */
	protected final void fireActionPerformed() {
		for (ActionListener listener : listeners) {
			listener.actionPerformed(null);
		}
	}

	/**
	 * Adds an action listener.
	 * 
	 * @param listener The listener to add.
	 */
	public final void addActionListener(ActionListener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	/**
	 * Removes an action listener.
	 * 
	 * @param listener The listener to remove.
	 */
	public final void removeActionListener(ActionListener listener) {
		listeners.remove(listener);
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		// The cursor goes onto a fresh copy so textImage keeps only rendered characters: a white
		// 8x8 box at column cell % 32, row cell / 32.
		BufferedImage img = new BufferedImage(textImage.getWidth(), textImage.getHeight(),
				textImage.getType());
		Graphics2D d = img.createGraphics();
		d.drawImage(textImage, 0, 0, null);
		if (selectedCharacter >= 0) {
			d.setColor(Color.WHITE);
			d.drawRect((selectedCharacter % 32) * 8, (selectedCharacter / 32) * 8, 8, 8);
		}
		Insets insets = getInsets();
		int width = getWidth() - (insets.left + insets.right + verticalScrollBar.getWidth());
		int height = getHeight() - (insets.top + insets.bottom);
		// Largest scale that fits the space left beside the scroll bar.
		float scaleTarget = Math.min((float) width / img.getWidth(),
				(float) height / img.getHeight());
		if (isIntegerScaling()) {
			// Integer mode steps at most one unit per paint and only when the target lies outside
			// [scale, scale + 1): scale 1 with target 3.4 gives 2 now and 3 on a later paint,
			// never below 1.
			if (!(scaleTarget - scale >= 0 && scaleTarget - scale < 1)) {
				float newScale = Math
						.max(1,
								(int) (scale + Math.max(
										-1,
										Math.min(1,
												(scaleTarget - scale) * 1.0F))));
				if (scale != newScale) {
					scale = newScale;
					scaleUpdated();
				}
			}
		} else {
			// Free mode halves the gap to the target each paint, but only while the gap exceeds 2
			// pixels on both axes.
			if (Math.abs(scaleTarget - scale) * img.getWidth() > 2
					&& Math.abs(scaleTarget - scale) * img.getHeight() > 2) {
				scale += (scaleTarget - scale) * 0.5F;
				scaleUpdated();
			}
		}
		// Centres the scaled image in the free area, never left of or above the insets; mouse
		// mapping reuses these offsets.
		offsetX = Math.max(0, (int) ((width - img.getWidth() * scale) / 2)) + insets.left;
		offsetY = Math.max(0, (int) ((height - img.getHeight() * scale) / 2)) + insets.top;
		g.drawImage(img, offsetX, offsetY, (int) (img.getWidth() * scale),
				(int) (img.getHeight() * scale), null);
	}

}
