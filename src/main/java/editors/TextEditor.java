/*
 * Provides a single shared dialog for editing the messages held by a TextData: a combo box picks a
 * message, a TextPanel renders it, and a text area below shows its raw text for direct editing.
 * Edits in the text area are filtered, then written back to TextData through
 * KiddEd.startTransaction, while change listeners on TextData push outside edits back into the
 * text area. Two boolean flags stop these two paths from feeding each other. The static open,
 * close, destroy and saveState methods manage the one instance and its window position and size in
 * Properties.
 */
package editors;

import changes.Change;
import changes.ChangeListener;

import common.MenuItem;
import common.Properties;
import common.ScreenUtilities;

import data.Palette;
import data.TextData;
import data.TextData.TextHandle;
import data.Tiles;
import data.Tileset;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.util.Vector;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

import panels.TextPanel;

/**
 * Only one instance exists at a time, held in the static editor field; open builds it on first use
 * and later just rebinds it to new data.
 */
@SuppressWarnings("serial")
public class TextEditor extends JDialog {
    
    /**
     * Null until the first open and again after destroy; close only hides it.
     */
    private static TextEditor editor;
    
        private JComboBox<TextHandle> textSelection;
        private TextPanel textPanel;
        /**
         * Its document is replaced in the constructor by a filtering PlainDocument, so every
         * insert, including setText, is cleaned and case-adjusted.
         */
        private final JTextArea rawTextArea = new JTextArea();
        /**
         * Shows parse errors from setRawText in red; otherwise holds a single space, which keeps
         * the label from collapsing to zero height.
         */
        private final JLabel rawTextInfo = new JLabel();
        /**
         * Captured before any error recoloring, so a later successful edit can restore the
         * original color.
         */
        private final Color defaultForegroundRawTextInfo = rawTextInfo.getForeground();
        
        /**
         * Set while code fills the text area itself, so the document listener does not send that
         * text back to TextData as a user edit.
         */
        private boolean dontUpdateRawText;
        /**
         * Set while a user edit is being written to TextData, so rawTextChangeListener does not
         * rewrite the text area being typed in.
         */
        private boolean dontUpdateRawTextArea;
    
        private TextData textData;
        private ChangeListener rawTextChangeListener;
        /**
         * The same Vector backs the combo box model, so open can refill it in place to change the
         * listed messages without building a new combo box.
         */
        private Vector<TextHandle> textHandles;
        /**
         * After any change to TextData the selected handle refreshes its name and the combo box
         * repaints, so the shown label follows edits.
         */
        private final ChangeListener textDataChangeListener = new ChangeListener() {
            @Override
            public void changeOccurred(Change change) {
                ((TextHandle)textSelection.getSelectedItem()).updateName();
                textSelection.repaint();
            }
        };
    
    private TextEditor(final TextData textData, Tileset tileset, Palette palette, Tiles tiles) {
        
        setTitle(TextProvider.get("TitleText"));
        
        this.textData = textData;
        textData.addChangeListener(textDataChangeListener);
        
        JMenuBar bar = new JMenuBar();
        setJMenuBar(bar);
        
        // MENU EDIT //
        bar.add(makeMenuEdit());
        
        // MAIN PART //
        textHandles = textData.getTextHandles();
            
            textSelection = new JComboBox<TextHandle>(textHandles);
            textSelection.setFocusable(false);
            // On each selection the panel shows the chosen message and the text area is reloaded;
            // a null raw text disables editing for that message.
            textSelection.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent arg0) {
                    textPanel.setMessageToShow((TextHandle)textSelection.getSelectedItem());
                    // Guards the setText below so loading a message is not treated as an edit of
                    // it.
                    dontUpdateRawText = true;
                    String text = TextEditor.this.textData.getRawText((TextHandle)textSelection.getSelectedItem());
                    rawTextArea.setText(text);
                    rawTextArea.setEnabled(text != null);
                    rawTextArea.setEditable(text != null);
                    dontUpdateRawText = false;
                }
            });
            // Kept in a field so open can detach it from one TextData and attach it to another.
            textData.addChangeListener(rawTextChangeListener = new ChangeListener() {
                @Override
                public void changeOccurred(Change change) {
                    if (dontUpdateRawTextArea) {
                        return;
                    }
                    // The update is deferred to the Swing event thread; the equality check skips
                    // setText when nothing differs, leaving the caret and document untouched.
                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            String text = TextEditor.this.textData.getRawText((TextHandle)textSelection.getSelectedItem());
                            if (!rawTextArea.getText().equals(text)) {
                                dontUpdateRawText = true;
                                rawTextArea.setText(text);
                                dontUpdateRawText = false;
                            }
                        }
                    });
                }
            });
            
            JPanel panel = new JPanel(new BorderLayout());
            panel.add(textSelection, BorderLayout.NORTH);
            
            textPanel = new TextPanel(textData, tileset, palette, tiles);
            panel.add(textPanel, BorderLayout.CENTER);
            
            JPanel panel2 = new JPanel(new BorderLayout());
            panel2.add(new JScrollPane(rawTextArea), BorderLayout.CENTER);
            panel2.add(rawTextInfo, BorderLayout.SOUTH);
            final JSplitPane splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, panel, panel2);
            add(splitPane);
            
        // --------- //
        
        rawTextArea.setDocument(new PlainDocument() {
            @Override
            public void insertString(int offset, String s, AttributeSet a) throws BadLocationException {
                
                // Drop unsupported characters; backslash is only kept when control codes are supported.
                s = s.replaceAll("[^A-Za-z0-9 \\n!\"#$%&'\\(\\)\\*\\+,\\-\\./:;<=>\\?@"
                        + (textPanel.supportsControlCodes() ? "\\\\" : "") + "]", "");
                
                // After filtering, each kept character is uppercased unless the character before
                // it is a backslash, in which case it is lowercased. The check starts from the
                // character before the insert point, so typing right after an existing backslash
                // also lowercases. Example: inserting "ab\cd" at offset 0 gives "AB\cD".
                char[] chars = new char[s.length()];
                s.getChars(0, s.length(), chars, 0);
                
                boolean nextLowercase = (offset > 0 && getText(offset - 1, 1).charAt(0) == '\\');
                for (int i = 0; i < chars.length; i++) {
                    if (nextLowercase) {
                        chars[i] = Character.toLowerCase(chars[i]);
                    } else {
                        chars[i] = Character.toUpperCase(chars[i]);
                    }
                    // A backslash only affects the character right after it; the flag is
                    // recomputed on every character.
                    nextLowercase = (chars[i] == '\\');
                }
                
                super.insertString(offset, new String(chars), a);
                
            }
        });
        
        // The initial text is loaded after the filtering document is installed, so it is filtered
        // too, and before the document listener is added, so loading it is not written back.
        rawTextArea.setText(textData.getRawText((TextHandle)textSelection.getSelectedItem()));
        rawTextInfo.setText(" ");
        rawTextArea.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void removeUpdate(DocumentEvent arg0) {
                updateText();
            }
            @Override
            public void insertUpdate(DocumentEvent arg0) {
                updateText();
            }
            @Override
            public void changedUpdate(DocumentEvent arg0) {
                updateText();
            }
            // Called on every insert, removal or attribute change; it clears the info label, then,
            // unless the change came from code, stores the whole text area contents as the
            // selected message's raw text.
            private void updateText() {
                // The selected handle is read before the transaction so the text is stored against
                // the message selected when the edit happened.
                final TextHandle selectedMessage = (TextHandle)textSelection.getSelectedItem();
                rawTextInfo.setText(" ");
                if (dontUpdateRawText) {
                    return;
                }
                // keep the change listener from writing back into the text area while this edit is applied
                dontUpdateRawTextArea = true;
                KiddEd.startTransaction(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            TextEditor.this.textData.setRawText(selectedMessage, rawTextArea.getText());
                            rawTextInfo.setForeground(defaultForegroundRawTextInfo);
                            rawTextInfo.setText(" ");
                        } catch (IllegalArgumentException e) {
                            rawTextInfo.setForeground(Color.RED);
                            rawTextInfo.setText("Error: " + e.getMessage());
                        }
                    }
                });
                // Cleared once startTransaction returns, reopening the path for changes made
                // elsewhere to reach the text area.
                dontUpdateRawTextArea = false;
            }
        });
        
        addMouseWheelListener(new MouseWheelListener() {
            @Override
            public void mouseWheelMoved(MouseWheelEvent e) {
                // Alt plus the wheel changes the preview scale: upward adds 1.5 and truncates,
                // downward subtracts 0.5 and truncates, never going below 1. Example: scale 2.0
                // goes to 3 upward and to 1 downward; scale 1.0 downward gives 0.5, truncated to
                // 0, then raised to 1.
                if (e.getUnitsToScroll() < 0) {
                    if (e.isAltDown()) {
                        float newScale = Math.max(1.0f, (int) (textPanel.getScale() + 1.5f));
                        textPanel.setPreferredScale(newScale);
                        // After each rescale the divider is moved to 80% of the height and the
                        // dialog is resized to its preferred size.
                        splitPane.setDividerLocation(0.8d);
                        pack();
                    }
                    
                }
                else if (e.getUnitsToScroll() > 0) {
                     if (e.isAltDown()) {
                        float newScale = Math.max(1.0f, (int) (textPanel.getScale() - 0.5f));
                        textPanel.setPreferredScale(newScale);
                        splitPane.setDividerLocation(0.8d);
                        pack();
                     }
                }    
                // The event is consumed in every case, including wheel turns without Alt.
                e.consume();
            }
        });
        
    }
    
    /**
     * Builds the Edit menu: undo and redo act on the current textData through KiddEd, while copy
     * and paste go to the text panel.
     */
    private JMenu makeMenuEdit() {
        
        JMenu menu = new JMenu(TextProvider.get("MenuEdit"));
        final MenuItem menuItemUndo;
        
            menuItemUndo = new MenuItem(TextProvider.get("MenuUndo"));
            menu.add(menuItemUndo);
            menuItemUndo.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent arg0) {
                    // Reads the field when clicked, so after open rebinds the editor, undo applies
                    // to the new TextData.
                    KiddEd.undo(textData);
                }
            });
            menuItemUndo.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Z,
                    Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
            
        final MenuItem menuItemRedo = new MenuItem(TextProvider.get("MenuRedo"));
        menu.add(menuItemRedo);
        menuItemRedo.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent arg0) {
                KiddEd.redo(textData);
            }
        });
        menuItemRedo.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Y,
                Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
        
        menu.addSeparator();
            
            MenuItem menuItemCopy = new MenuItem(TextProvider.get("Copy"));
            menu.add(menuItemCopy);
            menuItemCopy.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent arg0) {
                    textPanel.copyToClipboard();
                }
            });
            menuItemCopy.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C,
                    Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
            
        final MenuItem menuItemPaste = new MenuItem(TextProvider.get("Paste"));
        menu.add(menuItemPaste);
        menuItemPaste.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent arg0) {
                textPanel.pasteFromClipboard();
            }
        });
        menuItemPaste.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_V,
                Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
        
        // Undo, redo and paste are enabled from live checks only while the menu is open, and
        // re-enabled once it closes; copy is never disabled.
        menu.addMenuListener(new MenuListener() {
            @Override
            public void menuCanceled(MenuEvent arg0) {
            }
            @Override
            public void menuDeselected(MenuEvent arg0) {
                menuItemUndo.setEnabled(true);
                menuItemRedo.setEnabled(true);
                menuItemPaste.setEnabled(true);
            }
            @Override
            public void menuSelected(MenuEvent arg0) {
                menuItemUndo.setEnabled(KiddEd.canUndo(textData));
                menuItemRedo.setEnabled(KiddEd.canRedo(textData));
                menuItemPaste.setEnabled(textPanel.canPasteFromClipboard());
            }
            
        });
        
        return menu;
        
    }
    
    /**
     * Creates the dialog on first call and restores its saved position and size; a missing or
     * malformed value falls back to centering on the parent or to packing. Later calls move both
     * listeners from the old TextData to the new one, refill the handle list and reset the panel.
     * Every call applies the IntegerScaling setting and shows the dialog.
     */
    public static void open(JFrame parent, TextData textData, Tileset tileset, Palette palette,
            Tiles tiles, Properties properties) {
        if (editor == null) {
            editor = new TextEditor(textData, tileset, palette, tiles);
            
            try {
                // Keys are built from the class's simple name, the same way saveState writes them.
                int x = properties.getInt("Window" + editor.getClass().getSimpleName() + "X");
                int y = properties.getInt("Window" + editor.getClass().getSimpleName() + "Y");
                editor.setLocation(x, y);
            } catch (NumberFormatException e) {
                editor.setLocationRelativeTo(parent);
            }
            try {
                int width = properties.getInt("Window" + editor.getClass().getSimpleName() + "Width");
                int height = properties.getInt("Window" + editor.getClass().getSimpleName() + "Height");
                editor.setSize(width, height);
            } catch (NumberFormatException e) {
                editor.pack();
            }
            
        } else {
            
            if (editor.textData != null) {
                if (editor.textData != textData) {
                    editor.textData.removeChangeListener(editor.textDataChangeListener);
                    editor.textData.removeChangeListener(editor.rawTextChangeListener);
                }
            }
            editor.textData = textData;
            textData.addChangeListener(editor.textDataChangeListener);
            textData.addChangeListener(editor.rawTextChangeListener);
            
            // Refilling the shared Vector changes the combo box entries; selecting the first entry
            // lets the selection listener reload the panel and text area.
            editor.textHandles.clear();
            editor.textHandles.addAll(textData.getTextHandles());
            editor.textSelection.setSelectedIndex(0);
            
            editor.textPanel.setTextData(textData, tileset, palette, tiles);
        }
        
        // When getScreen returns null for the editor's position, the dialog is recentered on the
        // parent.
        if (ScreenUtilities.getScreen(editor) == null) {
            editor.setLocationRelativeTo(parent);
        }
        
        editor.textPanel.setIntegerScaling(Boolean.parseBoolean(properties.getProperty("IntegerScaling")));
        
        editor.setVisible(true);
    }
    
    /**
     * Only hides the dialog; its state and listeners are kept for the next open.
     */
    public static void close() {
        if (editor != null) {
            editor.setVisible(false);
        }
    }
    
    /**
     * Disposes the window and drops the instance, so the next open builds a new dialog and reads
     * the saved position again.
     */
    public static void destroy() {
        if (editor != null) {
            editor.dispose();
        }
        editor = null;
    }
    
    /**
     * Stores whether the dialog is visible and its position; width and height are stored only when
     * it can be resized. Nothing is written if the dialog was never created.
     */
    public static void saveState(Properties properties) {
        if (editor != null) {
            properties.setProperty("Window" + editor.getClass().getSimpleName() + "Open",
                    editor.isVisible() + "");
            properties.setProperty("Window" + editor.getClass().getSimpleName() + "X",
                    editor.getX() + "");
            properties.setProperty("Window" + editor.getClass().getSimpleName() + "Y",
                    editor.getY() + "");
            if (editor.isResizable()) {
                properties.setProperty("Window" + editor.getClass().getSimpleName() + "Width",
                        editor.getWidth() + "");
                properties.setProperty("Window" + editor.getClass().getSimpleName() + "Height",
                        editor.getHeight() + "");
            }
        }
    }
    
}
