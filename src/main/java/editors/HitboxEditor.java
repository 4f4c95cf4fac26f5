/*
 * Edits a table of 54 four-byte hitbox records stored in bank 0 of the ROM at 0x91d0, each holding
 * X, width, Y and height. One non-modal dialog is kept in a static field: open builds it once and
 * shows it, close writes the fields back and drops it, and destroy disposes it without writing. A
 * combo box picks the record and four integer fields show it. Edits are written back to the
 * previously selected record whenever the selection changes or the window closes. Below them, a
 * read-only text area lists the sprites passed in, one row per index.
 */
package editors;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import widgets.IntegerTextField;

public class HitboxEditor extends JDialog {
	
	private static HitboxEditor editor;
	
	/**
	 * Index of the record the text fields currently show. It starts at 0 to match the combo box's
	 * initial selection, and saveChanges writes to this slot.
	 */
	private int prevSelection;
	
	private final IntegerTextField[] textFields = new IntegerTextField[4];
	
	public static void close() {
		if(editor != null) {
			editor.saveChanges();
			editor.setVisible(false);
			editor = null;
		}
	}
	
	public static void destroy() {
		if(editor != null) editor.dispose();
		editor = null;
	}
	
	private void saveChanges() {
		// Record i starts at 0x91d0 + 4*i, so index 2 writes bytes 0x91d8 to 0x91db.
		KiddEd.getROM()[0][0x91d0 + 4*prevSelection] = textFields[0].getValue();
		KiddEd.getROM()[0][0x91d0 + 4*prevSelection+1] = textFields[1].getValue();
		KiddEd.getROM()[0][0x91d0 + 4*prevSelection+2] = textFields[2].getValue();
		KiddEd.getROM()[0][0x91d0 + 4*prevSelection+3] = textFields[3].getValue();
	}
	
	public static void open(final JFrame frame, List<?>[] sprites) {
		if(editor == null) editor = new HitboxEditor(frame, sprites);
		editor.setVisible(true);
	}
	
	private HitboxEditor(final JFrame frame, List<?>[] sprites) {
		super(frame, TextProvider.get("TitleHitbox"), false);
		
		//Selector
		String[] items = new String[54];
		for(int i = 0; i < items.length; i++) {
			// X and Y are read as signed bytes and width and height as stored, so a stored X of
			// 0xFE is shown as -2.
			byte x = (byte)KiddEd.getROM()[0][0x91d0+4*i];
			int width = KiddEd.getROM()[0][0x91d0+4*i+1];
			byte y = (byte)KiddEd.getROM()[0][0x91d0+4*i+2];
			int height = KiddEd.getROM()[0][0x91d0+4*i+3];
			items[i] = String.format("%02X: ", i) + TextProvider.get("Hitbox") +
				": [" + x + ", " + width + ", " + y + ", " + height + "]";
		}
		
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) { saveChanges(); }
		});
		final JComboBox hitboxSelection = new JComboBox(items);
		hitboxSelection.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				// The fields are flushed into the old record before the new one is loaded, because
				// prevSelection still names the old index at this point.
				saveChanges();
				
				byte x = (byte)KiddEd.getROM()[0][0x91d0+4*hitboxSelection.getSelectedIndex()];
				int width = KiddEd.getROM()[0][0x91d0+4*hitboxSelection.getSelectedIndex()+1];
				byte y = (byte)KiddEd.getROM()[0][0x91d0+4*hitboxSelection.getSelectedIndex()+2];
				int height = KiddEd.getROM()[0][0x91d0+4*hitboxSelection.getSelectedIndex()+3];
				
				textFields[0].setValue(x);
				textFields[1].setValue(width);
				textFields[2].setValue(y);
				textFields[3].setValue(height);
				
				prevSelection = hitboxSelection.getSelectedIndex();
			}
		});
		hitboxSelection.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent evt) {
				switch(evt.getKeyCode()) {
					case KeyEvent.VK_P:
						// Pressing P prints the selected record's ROM offset in hex; for example,
						// index 1 prints 91d4.
						System.out.println(Integer.toHexString(0x91d0+4*hitboxSelection.getSelectedIndex()));
						break;
				}
			}
		});
		
		setLayout(new BorderLayout());
		add(hitboxSelection, BorderLayout.NORTH);
		
		//Integer controls
		JPanel integerControls = new JPanel(new GridLayout(2, 4, 4, 4));
		for(int i = 0; i < textFields.length; i++) {
			// The third argument is true only for X and Y (the even indices), the two values read
			// as signed bytes.
			textFields[i] = new IntegerTextField(1, 0, (i & 1) == 0);
		}
		// Show the values of the initially selected hitbox
		textFields[0].setValue((byte)KiddEd.getROM()[0][0x91d0]);
		textFields[1].setValue(KiddEd.getROM()[0][0x91d0+1]);
		textFields[2].setValue((byte)KiddEd.getROM()[0][0x91d0+2]);
		textFields[3].setValue(KiddEd.getROM()[0][0x91d0+3]);
		integerControls.add(new JLabel("X:"));
		integerControls.add(textFields[0]);
		integerControls.add(new JLabel(TextProvider.get("Width") + ":"));
		integerControls.add(textFields[1]);
		integerControls.add(new JLabel("Y:"));
		integerControls.add(textFields[2]);
		integerControls.add(new JLabel(TextProvider.get("Height") + ":"));
		integerControls.add(textFields[3]);
		add(integerControls, BorderLayout.CENTER);
		
		//Sprite list
		JTextArea spriteList = new JTextArea() {
			public Dimension getPreferredScrollableViewportSize() {
				return new Dimension(600, 400);
			}
		};
		spriteList.setEditable(false);
		for(int i = 0; i < sprites.length; i++) {
			spriteList.append(String.format("%02X: ", i));
			
			if(sprites[i] != null) {
				boolean firstItem = true;
				// Each non-null entry is cast to LinkedList and its elements are joined with
				// commas, giving rows such as "03: a, b".
				for(Object mapSprite : (LinkedList)sprites[i]) {
					if(!firstItem) {
						spriteList.append(", ");
					}
					spriteList.append(mapSprite.toString());
					firstItem = false;
				}
			}
			
			// No newline follows the last row, so the text has no trailing blank line.
			if(i < sprites.length-1) {
				spriteList.append("\n");
			}
		}
		// The caret moves back to the start so the scroll pane opens at the top after all the
		// appends.
		spriteList.setCaretPosition(0);
		add(new JScrollPane(spriteList), BorderLayout.SOUTH);
		
		pack();
		setLocationRelativeTo(frame);
	}
}
