/*
 * Edits a table of 0x48 entity-type bytes starting at address, drawn as a 6 by 12 grid in which
 * each cell has a sprite panel above a hex field. It also sets, for each of 17 boxes, which table
 * slot the box uses; that slot is the byte at addressBoxIndices plus the box index. Picking a box
 * reads its slot byte and highlights that panel. Clicking a panel writes the slot at once, but
 * type edits reach the table only on OK. A single shared dialog is built by open, hidden by close
 * and released by destroy, and saveState records its window state.
 */
package editors;

import common.Properties;
import common.ScreenUtilities;

import data.LevelSpriteTileset;
import data.Palette;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

import panels.EntityPanel;

import widgets.HexTextField;

public class BoxContentEditor extends JDialog {
	/**
	 * Shared instance: null until the first open and again after destroy.
	 */
	private static BoxContentEditor editor = null;
	
	/**
	 * Field i edits the byte at address + i, and entityPanels uses the same indices, so the two
	 * arrays must stay the same length.
	 */
	private final HexTextField[] textFields = new HexTextField[0x48];
	private final EntityPanel[] entityPanels = new EntityPanel[0x48];
	/**
	 * Index of the highlighted panel, which is also the slot byte stored for the current box.
	 */
	private int selectedBox;
	private LevelSpriteTileset tileset;
	private Palette palette;
	private final JComboBox<String> levelSelection;
	
	private BoxContentEditor(int address, int addressBoxIndices, LevelSpriteTileset tileset, Palette palette, int levelIndex) {
		super();
		setTitle(TextProvider.get("TitleBoxContent"));
		this.tileset = tileset;
		this.palette = palette;
		
		setLayout(new BorderLayout());

		// Labels count from 1 in uppercase hex, so entry 0 shows "1" and entry 16 shows "11", put
		// in place of "{}" in the localized text.
		String[] boxes = new String[17];
		for (int i = 0; i < boxes.length; i++)
			boxes[i] = TextProvider.get("BoxIndex").replace("{}", Integer.toHexString(i + 1).toUpperCase());
		levelSelection = new JComboBox<>(boxes);
		levelSelection.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				// The old panel is unhighlighted before the new slot is read; the byte read must
				// be below 0x48 to index the panel array.
				entityPanels[selectedBox].setSelected(false);
				selectedBox = KiddEd.readByte(addressBoxIndices + levelSelection.getSelectedIndex());
				entityPanels[selectedBox].setSelected(true);
			}
		});
		add(levelSelection, BorderLayout.NORTH);

		// Six rows of twelve give exactly the 72 cells the table needs.
		JPanel panel = new JPanel(new GridLayout(6, 12, 4, 4));
		add(panel, BorderLayout.CENTER);
		
		for (int i = 0; i < textFields.length; i++) {
			JPanel pnl = new JPanel(new BorderLayout());

			final EntityPanel entityPanel = new EntityPanel(KiddEd.readByte(address + i), 0, 20, tileset, palette);
			entityPanel.setMaximumSize(new Dimension(32, 32));
			// Final copy of i so the listeners below keep this cell's index.
			final int index = i;
			entityPanels[index] = entityPanel;
			entityPanel.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent event) {
					entityPanels[selectedBox].setSelected(false);
					// The slot byte is written immediately rather than on OK, so Cancel does not
					// undo it.
					KiddEd.writeByte(addressBoxIndices + levelSelection.getSelectedIndex(), index);
					selectedBox = index;
					entityPanels[selectedBox].setSelected(true);
				}
			});
			pnl.add(entityPanel, BorderLayout.CENTER);

			// The field's action redraws this cell's panel with the new type, using the tileset
			// and palette held now, which open may have replaced.
			textFields[i] = createHexTextField(1, KiddEd.readByte(address + i), new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent event) {
					HexTextField textField = (HexTextField)event.getSource();
					entityPanel.setEntityType(textField.getValue(), 0, 20, BoxContentEditor.this.tileset, BoxContentEditor.this.palette);
				}
			});
			// Up adds one to the type and keeps adding while the panel reports itself invalid,
			// never going past 0x63; starting at 0x63 or above it does nothing.
			textFields[i].registerKeyboardAction(
				new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent event) {
						int entityType = textFields[index].getValue();
						if (entityType < 0x63)
							do
								textFields[index].setText(Integer.toHexString(++entityType));
							while (entityType < 0x63 && !entityPanel.isValid());
					}
				},
				KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0),
				JComponent.WHEN_FOCUSED
			);
			// Down mirrors Up, subtracting one while the panel is invalid, with 0x10 as the floor.
			textFields[i].registerKeyboardAction(
				new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent event) {
						int entityType = textFields[index].getValue();
						if (entityType > 0x10)
							do
								textFields[index].setText(Integer.toHexString(--entityType));
							while (entityType > 0x10 && !entityPanel.isValid());
					}
				},
				KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0),
				JComponent.WHEN_FOCUSED
			);
			pnl.add(textFields[i], BorderLayout.SOUTH);

			pnl.setBorder(BorderFactory.createEtchedBorder());

			panel.add(pnl);
		}

		JPanel ok = new JPanel(new FlowLayout());
		JButton button = new JButton(TextProvider.get("ButtonOK"));
		button.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				// All 72 field values are written back in index order, changed or not.
				for (int i = 0; i < textFields.length; i++)
					KiddEd.writeByte(address + i, textFields[i].getValue());
				setVisible(false);
			}
		});
		JButton cancel = new JButton(TextProvider.get("ButtonCancel"));
		cancel.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				setVisible(false);
			}
		});
		ok.add(button);
		ok.add(cancel);
		add(ok, BorderLayout.SOUTH);

		setResizable(false);
	}
	
	/**
	 * The focus listener clamps the value and rewrites it as length * 2 uppercase hex digits; with
	 * length 1, a value of 1 becomes "02" and 0x7F becomes "63".
	 */
	private static HexTextField createHexTextField(final int length, final int value, final ActionListener action) {
		HexTextField textField = new HexTextField(length, value, action);
		textField.addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent e) {
				// clamp the entered entity type to the range 0x02..0x63
				int value = ((HexTextField)e.getComponent()).getValue();
				if (value < 2)
					value = 2;
				else if (value > 0x63)
					value = 0x63;
				((HexTextField)e.getComponent()).setText(String.format("%0" + (length * 2) + "X", value));
			}
		});
		return textField;
	}
	
	/**
	 * The first call builds the dialog and restores its saved position and size; if reading them
	 * throws NumberFormatException, it centers on frame or packs instead. Later calls keep the
	 * same dialog, swap in the new tileset and palette, and reload every field from address.
	 */
	public static void open(JFrame frame, int address, int addressBoxIndices, LevelSpriteTileset tileset, Palette palette, int levelIndex, Properties properties) {
		if (editor == null) {
			editor = new BoxContentEditor(address, addressBoxIndices, tileset, palette, levelIndex);
			try {
				editor.setLocation(properties.getInt("Window" + editor.getClass().getSimpleName() + "X"), properties.getInt("Window" + editor.getClass().getSimpleName() + "Y"));
			} catch (NumberFormatException e) {
				editor.setLocationRelativeTo(frame);
			}
			try {
				editor.setSize(properties.getInt("Window" + editor.getClass().getSimpleName() + "Width"), properties.getInt("Window" + editor.getClass().getSimpleName() + "Height"));
			} catch (NumberFormatException e) {
				editor.pack();
			}
		} else {
			editor.tileset = tileset;
			editor.palette = palette;
			for (int i = 0; i < editor.entityPanels.length; i++)
				editor.textFields[i].setValue(KiddEd.readByte(address + i));
		}
		// Selecting the level fires the combo box's listener, which reads that box's slot and
		// highlights its panel.
		editor.levelSelection.setSelectedIndex(levelIndex);
		// When no screen is found for the window's position, it is centered on frame again.
		if (ScreenUtilities.getScreen(editor) == null)
			editor.setLocationRelativeTo(frame);
		editor.setVisible(true);
	}

	public static void close() {
		if (editor != null)
			editor.setVisible(false);
	}
	
	/**
	 * After destroy the next open builds a fresh dialog with the addresses it is given.
	 */
	public static void destroy() {
		if (editor != null)
			editor.dispose();
		editor = null;
	}
	
	/**
	 * Width and height are saved only for resizable windows, so for this fixed-size dialog only
	 * Open, X and Y are written.
	 */
	public static void saveState(Properties properties) {
		if (editor != null) {
			properties.setProperty("Window" + editor.getClass().getSimpleName() + "Open", editor.isVisible() + "");
			properties.setProperty("Window" + editor.getClass().getSimpleName() + "X", editor.getX() + "");
			properties.setProperty("Window" + editor.getClass().getSimpleName() + "Y", editor.getY() + "");
			if (editor.isResizable()) {
				properties.setProperty("Window" + editor.getClass().getSimpleName() + "Width", editor.getWidth() + "");
				properties.setProperty("Window" + editor.getClass().getSimpleName() + "Height", editor.getHeight() + "");
			}
		}
	}

}
