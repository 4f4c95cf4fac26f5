/*
 * A single-instance dialog for editing a Shop. The combo box chooses which shop handle the
 * ShopPanel shows, four buttons move the item selection or step the selected item, and the Edit
 * menu undoes and redoes through KiddEd. Every change the Shop reports repaints the panel. open
 * builds the dialog once and shows it again afterwards, close hides it, destroy disposes it, and
 * saveState stores its position.
 */
package editors;

import changes.Change;
import changes.ChangeListener;

import common.MenuItem;
import common.Properties;

import data.NameTable;
import data.Palette;
import data.Shop;
import data.Tiles;
import data.Tileset;

import java.awt.BorderLayout;
import java.awt.event.KeyEvent;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

import panels.ShopPanel;

/**
 * The shops of the ROM: pick one, pick an item in its window and change it with the arrows.
 */
public class ShopEditor extends JDialog {
	/**
	 * The one instance the static methods share; it is null before the first open and again after
	 * destroy.
	 */
	private static ShopEditor editor;
	private final Shop shop;
	private final ShopPanel shopPanel;
	private final JComboBox<String> shopSelection = new JComboBox<>();

	private ShopEditor(JFrame owner, Shop shop, Tileset tileset, Palette palette, NameTable nameTable, Tiles itemTiles) {
		super(owner);
		setTitle(TextProvider.get("TitleShop"));
		this.shop = shop;
		setLayout(new BorderLayout());
		// There is one entry per shop handle, labelled from 1, so the combo index is the shop
		// index that setShop receives.
		for (int i = 0; i < shop.getShopHandles().size(); i++)
			shopSelection.addItem(TextProvider.get("Shop") + " " + (i + 1));
		shopPanel = new ShopPanel(shop, tileset, palette, nameTable, itemTiles);
		shopSelection.addActionListener(e -> shopPanel.setShop(shopSelection.getSelectedIndex()));
		add(shopSelection, BorderLayout.NORTH);
		add(shopPanel, BorderLayout.CENTER);
		JPanel buttons = new JPanel();
		String[] labels = { "<", ">", "-", "+" };
		// These pair by position with labels: the arrows move the item selection, and minus and
		// plus step the selected item, so both arrays must keep the same length.
		Runnable[] actions = { shopPanel::selectPrevItem, shopPanel::selectNextItem, shopPanel::prevItem, shopPanel::nextItem };
		for (int i = 0; i < labels.length; i++) {
			// The loop index is not effectively final, so each action is copied into a local the
			// lambda can capture.
			final Runnable action = actions[i];
			JButton button = new JButton(labels[i]);
			button.addActionListener(e -> action.run());
			buttons.add(button);
		}
		add(buttons, BorderLayout.SOUTH);
		JMenuBar bar = new JMenuBar();
		JMenu edit = new JMenu(TextProvider.get("MenuEdit"));
		final MenuItem undo = new MenuItem(TextProvider.get("MenuUndo"), 'u');
		undo.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Z, KeyEvent.CTRL_DOWN_MASK));
		undo.addActionListener(e -> KiddEd.undo(this.shop));
		final MenuItem redo = new MenuItem(TextProvider.get("MenuRedo"), 'r');
		redo.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Y, KeyEvent.CTRL_DOWN_MASK));
		redo.addActionListener(e -> KiddEd.redo(this.shop));
		edit.add(undo);
		edit.add(redo);
		edit.addMenuListener(new MenuListener() {
			// Undo and redo are enabled from KiddEd's history for this shop only while the menu is
			// open.
			public void menuSelected(MenuEvent e) {
				undo.setEnabled(KiddEd.canUndo(ShopEditor.this.shop));
				redo.setEnabled(KiddEd.canRedo(ShopEditor.this.shop));
			}

			// Both are re-enabled on close, because a disabled item ignores its accelerator, and
			// Ctrl+Z and Ctrl+Y must keep working.
			public void menuDeselected(MenuEvent e) {
				undo.setEnabled(true);
				redo.setEnabled(true);
			}

			public void menuCanceled(MenuEvent e) {
			}
		});
		bar.add(edit);
		setJMenuBar(bar);
		shop.addChangeListener(new ChangeListener() {
			public void changeOccurred(Change change) {
				shopPanel.repaint();
			}
		});
	}

	public static void open(JFrame owner, Shop shop, Tileset tileset, Palette palette, NameTable nameTable, Tiles itemTiles,
			Properties properties) {
		// The arguments are used only when the dialog is created; while it exists, later calls
		// just show it again.
		if (editor == null) {
			editor = new ShopEditor(owner, shop, tileset, palette, nameTable, itemTiles);
			try {
				// When reading the saved coordinates raises NumberFormatException, the dialog is
				// placed relative to the owner instead.
				editor.setLocation(properties.getInt("WindowShopEditorX"), properties.getInt("WindowShopEditorY"));
			} catch (NumberFormatException e) {
				editor.setLocationRelativeTo(owner);
			}
			editor.pack();
		}
		editor.setVisible(true);
	}

	public static void close() {
		if (editor != null)
			editor.setVisible(false);
	}

	public static void destroy() {
		if (editor != null)
			editor.dispose();
		// The field is cleared even when the dialog is already null, so the next open always
		// builds a new dialog.
		editor = null;
	}

	public static void saveState(Properties properties) {
		// Without a dialog nothing is written, so any position saved earlier stays in place.
		if (editor != null) {
			properties.setProperty("WindowShopEditorX", "" + editor.getX());
			properties.setProperty("WindowShopEditorY", "" + editor.getY());
		}
	}
}
