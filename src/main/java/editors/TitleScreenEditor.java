/*
 * A single shared Swing dialog for editing a title screen: it wraps a TitleScreenPanel and
 * forwards every toolbar button, Edit menu item, key and mouse-wheel action to that panel. The
 * static open method builds the dialog on first use, placing and sizing it from stored properties,
 * and on later calls points the existing dialog at new data. close only hides it, destroy disposes
 * it and clears the reference so the next open builds a new one, and saveState writes its
 * visibility and geometry back. A global key dispatcher, added in the constructor and removed in
 * dispose, lets Tab toggle between entity mode (0) and layout mode (1).
 */
package editors;

import common.MenuItem;
import common.Properties;
import common.ScreenUtilities;

import data.NameTable;
import data.Palette;
import data.SpriteContainer;
import data.Tiles;
import data.Tileset;
import data.TitleScreen;

import java.awt.BorderLayout;
import java.awt.Insets;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

import panels.TitleScreenPanel;

import widgets.ScalableIcon;

public class TitleScreenEditor extends JDialog {

	/**
	 * The constructor sets these icons to scale with the panel, and makeToolbar ties each one to
	 * its button.
	 */
	private final ScalableIcon ICON_LAYOUT_EDITING = KiddEd.getIcon("ICON_LAYOUT_EDITING");
	private final ScalableIcon ICON_ENTITY_EDITING = KiddEd.getIcon("ICON_ENTITY_EDITING");
	private final ScalableIcon ICON_ERASE = KiddEd.getIcon("ICON_ERASE");
	/**
	 * The one shared dialog; null until the first open and again after destroy.
	 */
	private static TitleScreenEditor editor;

	private JToggleButton buttonLayoutEditing;
	private JToggleButton buttonEntityEditing;

	private TitleScreenPanel titleScreenPanel;
	private TitleScreen titleScreen;
	private Tileset tileset;
	private Palette palette;
	private JButton eraseButton;

	// Tab switches between entity and layout editing mode while this editor has the focus
	private final KeyEventDispatcher keyEventDispatcher = new KeyEventDispatcher() {
		@Override
		public boolean dispatchKeyEvent(KeyEvent e) {
			// Reads the static instance, which is this dialog while the dispatcher is registered;
			// without this check, Tab pressed in any other window would also switch the mode.
			if (!editor.isFocused()) {
				return false;
			}
			if (e.getKeyCode() == KeyEvent.VK_TAB && e.getID() == KeyEvent.KEY_PRESSED) {
				// The button group keeps exactly one of the two buttons selected, and doClick runs
				// its action listener, so the panel mode and the erase button's visibility change
				// along with the selection.
				if (buttonEntityEditing.isSelected()) {
					buttonLayoutEditing.doClick();
				}
				else if (buttonLayoutEditing.isSelected()) {
					buttonEntityEditing.doClick();
				}
			}
			// Returning false lets the key event carry on through normal dispatch instead of being
			// swallowed here.
			return false;
		}
	};

	private TitleScreenEditor(final JFrame owner, TitleScreen titleScreen, Tileset tileset, Palette palette, NameTable[] nameTables, Tiles tiles, Tiles masks, SpriteContainer[] sprites) {
		super();
		setTitle(TextProvider.get("TitleTitleScreen"));
		this.titleScreen = titleScreen;
		this.tileset = tileset;
		this.palette = palette;
		setLayout(new BorderLayout());
		titleScreenPanel = new TitleScreenPanel(
				titleScreen, tileset, palette, nameTables, tiles, masks, sprites);
		// Opens a name table editor for the selected name table
		titleScreenPanel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Does nothing while no name table is selected; the tileset and palette are read
				// through the outer instance when clicked, so after open has rebound the dialog
				// the new ones are passed on.
				if (titleScreenPanel.getSelectedNameTable() != null) {
					KiddEd.openNameTableEditor(owner,
							new NameTable[] {titleScreenPanel.getSelectedNameTable()},
							new Tileset[] {TitleScreenEditor.this.tileset},
							new Palette[] {TitleScreenEditor.this.palette});
				}
			}
		});
		// Ties icon size to the panel's scale, so toolbar icons grow and shrink with the zoom.
		ICON_ENTITY_EDITING.setScaleParent(titleScreenPanel);
		ICON_LAYOUT_EDITING.setScaleParent(titleScreenPanel);
		ICON_ERASE.setScaleParent(titleScreenPanel);
		add(titleScreenPanel, BorderLayout.CENTER);
		// Delete and Backspace both remove the selected entity, and Left and Right step between
		// screens; Up and Down are handled by the Edit menu accelerators instead.
		addKeyListener(new KeyAdapter() {

			@Override
			public void keyPressed(KeyEvent e) {
				switch (e.getKeyCode()) {
				case KeyEvent.VK_DELETE:
				case KeyEvent.VK_BACK_SPACE:
					titleScreenPanel.removeSelectedEntity();
					break;
				case KeyEvent.VK_LEFT:
					titleScreenPanel.decreaseScreenNumber();
					break;
				case KeyEvent.VK_RIGHT:
					titleScreenPanel.increaseScreenNumber();
					break;
				}
			}

		});
		add(makeToolbar(), BorderLayout.PAGE_START);

		JMenuBar menuBar = new JMenuBar();
		setJMenuBar(menuBar);
		menuBar.add(makeMenuEdit());

		// The mouse wheel navigates between screens, or zooms while Alt is held
		addMouseWheelListener(new MouseWheelListener() {

			@Override
			public void mouseWheelMoved(MouseWheelEvent e) {
				if (e.getUnitsToScroll() < 0) {
					if (e.isAltDown()) {
						// Zooming in rounds to the next whole scale: 2.0 becomes (int)3.5 = 3 and
						// 2.5 becomes (int)4.0 = 4; pack then resizes the dialog to the panel's
						// new preferred size.
						float newScale = Math.max(1, (int)(titleScreenPanel.getScale()+1.5f));
						titleScreenPanel.setPreferredScale(newScale);
						TitleScreenEditor.this.pack();
					}
					else {
						titleScreenPanel.decreaseScreenNumber();
					}
				}
				else if (e.getUnitsToScroll() > 0) {
					if (e.isAltDown()) {
						// Zooming out drops to the lower whole scale and never below 1: 3.0 gives
						// (int)2.5 = 2, and 1.0 gives 0, which Math.max raises back to 1.
						float newScale = Math.max(1, (int)(titleScreenPanel.getScale()-0.5f));
						titleScreenPanel.setPreferredScale(newScale);
						TitleScreenEditor.this.pack();
					}
					else {
						titleScreenPanel.increaseScreenNumber();
					}
				}
				// Consumed so the wheel event is not handled a second time by another listener.
				e.consume();
			}

		});

		// The dispatcher is global to the focus manager and not tied to this dialog, so it stays
		// registered until dispose removes it.
		KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(keyEventDispatcher);

	}

	@Override
	public void dispose() {
		super.dispose();
		KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(keyEventDispatcher);
	}

	private JMenu makeMenuEdit() {
		JMenu menu = new JMenu(TextProvider.get("MenuEdit"));
		menu.setMnemonic('e');

		// Undo and redo act on whatever titleScreen field is current when clicked, which open may
		// have replaced.
		MenuItem menuItemUndo = new MenuItem(TextProvider.get("MenuUndo"), 'u');
		menu.add(menuItemUndo);
		menuItemUndo.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				KiddEd.undo(titleScreen);
			}
		});
		// The menu shortcut mask is Ctrl on most platforms and Command on macOS, giving the usual
		// Ctrl+Z and Ctrl+Y bindings.
		menuItemUndo.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Z,
				Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));

		MenuItem menuItemRedo = new MenuItem(TextProvider.get("MenuRedo"), 'r');
		menu.add(menuItemRedo);
		menuItemRedo.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				KiddEd.redo(titleScreen);
			}
		});
		menuItemRedo.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Y,
				Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));

		menu.addSeparator();

		final MenuItem menuItemPrevScreen = new MenuItem(TextProvider.get("MenuPreviousScreen"), 'p');
		menu.add(menuItemPrevScreen);
		menuItemPrevScreen.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				titleScreenPanel.decreaseScreenNumber();
			}
		});
		// Plain Up and Down with no modifier act as accelerators even while the menu is closed.
		menuItemPrevScreen.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0));

		final MenuItem menuItemNextScreen = new MenuItem(TextProvider.get("MenuNextScreen"), 'n');
		menu.add(menuItemNextScreen);
		menuItemNextScreen.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				titleScreenPanel.increaseScreenNumber();
			}
		});
		menuItemNextScreen.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0));

		// Add a listener enabling or disabling the menu items
		menu.addMenuListener(new MenuListener() {

			@Override
			public void menuSelected(MenuEvent e) {
				// Enabled states are computed only when the menu opens, from the undo history and
				// the panel's screen bounds.
				menuItemUndo.setEnabled(KiddEd.canUndo(titleScreen));
				menuItemRedo.setEnabled(KiddEd.canRedo(titleScreen));
				menuItemPrevScreen.setEnabled(titleScreenPanel.canDecreaseScreenNumber());
				menuItemNextScreen.setEnabled(titleScreenPanel.canIncreaseScreenNumber());
			}

			@Override
			public void menuDeselected(MenuEvent e) {
				// Everything is re-enabled on close because a disabled item ignores its
				// accelerator, which would otherwise keep Ctrl+Z or Up blocked after the menu last
				// showed them as unavailable.
				menuItemUndo.setEnabled(true);
				menuItemRedo.setEnabled(true);
				menuItemPrevScreen.setEnabled(true);
				menuItemNextScreen.setEnabled(true);
			}

			@Override
			public void menuCanceled(MenuEvent e) {				
			}
			
		});
		return menu;
	}
	
	private JToolBar makeToolbar() {
		JToolBar toolBar = new JToolBar();
		toolBar.setFloatable(false);
		// Groups the two mode buttons so selecting one deselects the other, which the Tab
		// dispatcher depends on.
		ButtonGroup buttonGroup = new ButtonGroup();
		// Starts selected, so the dialog opens in entity mode with the erase button visible; the
		// buttons are not focusable so keyboard focus stays with the dialog and its key listener.
		buttonEntityEditing = new JToggleButton(ICON_ENTITY_EDITING, true);
		ICON_ENTITY_EDITING.setOwner(buttonEntityEditing);
		buttonEntityEditing.setFocusable(false);
		buttonEntityEditing.setMargin(new Insets(0, 0, 0, 0));
		buttonEntityEditing.setToolTipText(TextProvider.get("ToolbarModeEntity"));
		buttonEntityEditing.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				titleScreenPanel.setMode(0);
				eraseButton.setVisible(true);
			}
		});
		buttonGroup.add(buttonEntityEditing);
		toolBar.add(buttonEntityEditing);
		buttonLayoutEditing = new JToggleButton(ICON_LAYOUT_EDITING);
		ICON_LAYOUT_EDITING.setOwner(buttonLayoutEditing);
		buttonLayoutEditing.setFocusable(false);
		buttonLayoutEditing.setMargin(new Insets(4, 0, 4, 0));
		buttonLayoutEditing.setToolTipText(TextProvider.get("ToolbarModeLayout"));
		buttonLayoutEditing.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The erase button is hidden in layout mode since it only removes entities.
				titleScreenPanel.setMode(1);
				eraseButton.setVisible(false);
			}
		});
		buttonGroup.add(buttonLayoutEditing);
		toolBar.add(buttonLayoutEditing);
		toolBar.addSeparator();
		eraseButton = new JButton(ICON_ERASE);
		ICON_ERASE.setOwner(eraseButton);
		eraseButton.setFocusable(false);
		eraseButton.setMargin(new Insets(0, 0, 0, 0));
		eraseButton.setToolTipText(TextProvider.get("ToolbarDelete"));
		eraseButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				titleScreenPanel.removeSelectedEntity();
			}
		});
		toolBar.add(eraseButton);
		return toolBar;
	}

	public static void open(JFrame owner, TitleScreen titleScreen, Tileset tileset,
			Palette palette, NameTable[] nameTables, Tiles tiles, Tiles masks,
			SpriteContainer[] sprites, Properties properties) {
		// Key names are built from the class name, for example "WindowTitleScreenEditorX".
		if (editor == null) {
			editor = new TitleScreenEditor(owner, titleScreen, tileset, palette, nameTables, tiles, masks, sprites);
			try {
				// If reading the stored coordinates throws NumberFormatException, the dialog is
				// centered on the owner instead.
				editor.setLocation(properties.getInt("Window" + editor.getClass().getSimpleName() + "X"), properties.getInt("Window" + editor.getClass().getSimpleName() + "Y"));
			}
			catch (NumberFormatException e) {
				editor.setLocationRelativeTo(owner);
			}
			try {
				editor.setSize(properties.getInt("Window" + editor.getClass().getSimpleName() + "Width"), properties.getInt("Window" + editor.getClass().getSimpleName() + "Height"));
			}
			catch (NumberFormatException e) {
				// Without a usable stored size, pack sizes the dialog to its preferred layout.
				editor.pack();
			}
		}
		else {
			// Rebinding the fields keeps undo, redo and the name table editor working on the new
			// data, while the panel reloads its view.
			editor.titleScreen = titleScreen;
			editor.tileset = tileset;
			editor.palette = palette;
			editor.titleScreenPanel.setTitleScreen(titleScreen, tileset, palette, nameTables, tiles, masks, sprites);
		}
		// Recenter the editor if its stored position lies on no available screen
		if (ScreenUtilities.getScreen(editor) == null) {
			editor.setLocationRelativeTo(owner);
		}
		// Read again on every open; parseBoolean gives false for a missing value or anything other
		// than "true", ignoring case.
		editor.titleScreenPanel.setIntegerScaling(Boolean.parseBoolean(properties.getProperty("IntegerScaling")));
		editor.setVisible(true);
	}

	/**
	 * Only hides the dialog, so the next open reuses it and saveState can still record it as
	 * closed.
	 */
	public static void close() {
		if (editor != null) {
			editor.setVisible(false);
		}
	}

	/**
	 * Clears the reference even when it is already null, so the next open always builds a new
	 * dialog.
	 */
	public static void destroy() {
		if (editor != null) {
			editor.dispose();
		}
		editor = null;
	}
	
	/**
	 * Does nothing if no dialog exists; width and height are saved only for a resizable dialog,
	 * while visibility and position are always saved.
	 */
	public static void saveState(Properties properties) {
		if (editor != null) {
			properties.setProperty("Window" + editor.getClass().getSimpleName() + "Open", Boolean.toString(editor.isVisible()));
			properties.setProperty("Window" + editor.getClass().getSimpleName() + "X", Integer.toString(editor.getX()));
			properties.setProperty("Window" + editor.getClass().getSimpleName() + "Y", Integer.toString(editor.getY()));
			if (editor.isResizable()) {
				properties.setProperty("Window" + editor.getClass().getSimpleName() + "Width", Integer.toString(editor.getWidth()));
				properties.setProperty("Window" + editor.getClass().getSimpleName() + "Height", Integer.toString(editor.getHeight()));
			}
		}
	}
	
}
