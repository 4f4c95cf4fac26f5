/*
 * Shows a shop's items in a grid, each with its picture and a BCD price field. Each field's action
 * writes the new price to the shop inside a KiddEd transaction. One non-modal dialog is kept in a
 * static field. Close only hides it, while open either builds it or, if it already exists, reloads
 * every price field from the shop in item-handle order before showing it again.
 */
package editors;

import data.Palette;
import data.Shop;
import data.Tileset;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.LinkedList;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;

import panels.ItemPanel;

import widgets.BCDTextField;

public class ItemEditor extends JDialog {
	
	private static ItemEditor editor;
	
	private BCDTextField[] textFields;
	private ItemPanel[] itemPanels;
	
	public static void close() {
		if(editor != null) editor.setVisible(false);
	}
	
	public static void destroy() {
		if(editor != null) editor.dispose();
		editor = null;
	}
	
	public static void open(JFrame frame, final Shop shop, Tileset tileset, Palette palette, int[] iconPalette) {
		if(editor != null) {
			// Fields are matched to handles by position, so the shop must list its items in the
			// same order and count as when the dialog was built.
			int j = 0;
			for(Shop.ItemHandle item : shop.getItemHandles()) {
				editor.textFields[j++].setValue(shop.getItemPrice(item));
			}
		} else {
			editor = new ItemEditor(frame, shop, tileset, palette, iconPalette);
		}
		editor.setVisible(true);
	}
	
	private ItemEditor(JFrame frame, final Shop shop, Tileset tileset, Palette palette, int[] iconPalette) {
		super(frame, TextProvider.get("TitleItem"), false);
		
		// Create the panel controls
		LinkedList itemHandles = shop.getItemHandles();
		itemPanels = new ItemPanel[itemHandles.size()];
		textFields = new BCDTextField[itemPanels.length];
		// Uses four columns with one row per four items; for example, 8 items give 2 rows of 4.
		setLayout(new GridLayout(itemPanels.length/0x4, 0x4));
		
		int index = 0;
		for(final Shop.ItemHandle item : (LinkedList<Shop.ItemHandle>)itemHandles) {
			JPanel panel = new JPanel(new BorderLayout());
			itemPanels[index] = new ItemPanel(iconPalette, shop, item, tileset, palette);
			panel.add(itemPanels[index], BorderLayout.CENTER);
			textFields[index] = new BCDTextField(1, shop.getItemPrice(item), true, new ActionListener() {
				public void actionPerformed(ActionEvent evt) {
					// The field is taken from the event source rather than the array, so each
					// listener writes the value of the field that fired.
					final BCDTextField textField = (BCDTextField)evt.getSource();
					KiddEd.startTransaction(new Runnable() {
						public void run() {
							shop.setItemPrice(item, textField.getValue());
						}
					});
				}
			});
			panel.add(textFields[index], BorderLayout.SOUTH);
			panel.setBorder(BorderFactory.createEtchedBorder());
			add(panel);
			
			index++;
		}
		
		// Open the window
		setResizable(false);
		pack();
		setLocationRelativeTo(frame);
	}
}
