/*
 * Editable combo box that completes typed text to the first item whose text starts with it,
 * ignoring case. A replacement document drives this: each single typed character opens the popup,
 * whose visibility handler picks the match, and the document then shows the full item with the
 * untyped rest selected so the next keystroke overwrites it. Backspace rebuilds the text and runs
 * completion again, Tab accepts the part shared with the next item, and insert and remove events
 * are re-fired to document listeners registered on the box.
 */
package common;

import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.util.Collection;
import java.util.Collections;
import java.util.SortedSet;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.ComboBoxEditor;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.JTextComponent;
import javax.swing.text.PlainDocument;

public class AutoCompleteBox<E extends Comparable<? super E>> extends JComboBox<E>
{
    /**
     * Items are sorted first, so the first match is the first in sorted order.
     */
    public AutoCompleteBox(Collection<E> items)
    {
        super(asSortedVector(items));
        // The editor component already exists from the super constructor; every listener, key
        // binding and the document below are attached to it.
        final JTextComponent editor = getEditorComponent();
        setEditable(true);
        setSelectedItem(null);
        addPopupMenuListener(new PopupMenuListener()
        {
            @Override
            public void popupMenuWillBecomeVisible(PopupMenuEvent e)
            {
                // Empty text is a prefix of every item, so in that case the first item is chosen.
                String text = getText();
                int pos = editor.getCaretPosition();
                String bestMatch = text.toUpperCase();
                Object current_item = getSelectedItem();
                // A selection that still matches is kept, so typing further into the same item
                // does not jump to an earlier one.
                if(current_item != null && current_item.toString().toUpperCase().startsWith(bestMatch))
                    return;
                for(int i = 0; i < getItemCount(); i++)
                {
                    Comparable<?> item = getItemAt(i);
                    if(item.toString().toUpperCase().startsWith(bestMatch))
                    {
                        setSelectedItem(item);
                        return;
                    }
                }
                // Clearing the selection can reset the editor text, so the typed text and the
                // caret are written back.
                setSelectedItem(null);
                editor.setText(text);
                editor.setCaretPosition(pos);
            }

            public void popupMenuCanceled(PopupMenuEvent e)
            {
                // NOP
            }

            public void popupMenuWillBecomeInvisible(PopupMenuEvent e)
            {
                // NOP
            }
        });
        editor.addFocusListener(new FocusAdapter()
        {
            public void focusGained(FocusEvent e)
            {
                selectAll();
            }
        });
        // Focus traversal is turned off so that Tab reaches the MaximumMatch binding instead of
        // moving focus.
        editor.setFocusTraversalKeysEnabled(false);
        editor.getInputMap(JComponent.WHEN_FOCUSED).put(
                KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0), "MaximumMatch");
        editor.getActionMap().put("MaximumMatch", new AbstractAction()
        {
            // Moves the caret to where the current text first differs from the next item while
            // keeping the selection mark, so the shared part is accepted and the rest stays
            // selected. Typing A with items APPLE and APRICOT shows APPLE with PPLE selected; Tab
            // stops at index 2, which accepts AP. With APPLE followed by APPLET no difference is
            // found, so the caret goes to the end and all of APPLE is accepted; the same happens
            // when the next item does not start with the typed text.
            public void actionPerformed(ActionEvent e)
            {
                if(getSelectedItem() == null)
                    return;
                // When the last item is selected there is no next item to compare, so nothing
                // happens.
                int changeSelectionIndex = AutoCompleteBox.this.getSelectedIndex() + 1;
                if(changeSelectionIndex >= AutoCompleteBox.this.getItemCount())
                    return;
                String currentText = AutoCompleteBox.this.getText().toUpperCase();
                String typedText = currentText.substring(0, editor.getSelectionStart());
                String currentItem = AutoCompleteBox.this.getItemAt(changeSelectionIndex).toString().toUpperCase();
                int newCurrentPos = currentText.length();
                if(currentItem.startsWith(typedText))
                {
                    for(int i = typedText.length(); i < currentItem.length() && i < currentText.length(); i++)
                    {
                        if(currentItem.charAt(i) != currentText.charAt(i))
                        {
                            newCurrentPos = i;
                            break;
                        }
                    }
                }
                editor.moveCaretPosition(newCurrentPos);
            }
        });
        editor.setDocument(new PlainDocument()
        {
            // Set while replace runs, so text written by setText or by selection changes is
            // removed plainly instead of going through the backspace handling.
            private boolean replacing;
            // Prevents the popup from opening again if the selection change made while showing it
            // inserts text back into this document.
            private boolean triggeringPopup;

            public void insertString(int offset, String s, AttributeSet attributeSet) throws BadLocationException
            {
                super.insertString(offset, s, attributeSet);
                // Only single characters trigger completion; multi-character text is inserted as
                // is, and nothing happens before the box is displayable.
                if(!triggeringPopup && s.length() == 1 && AutoCompleteBox.this.isDisplayable())
                {
                    triggeringPopup = true;
                    AutoCompleteBox.this.showPopup();
                    triggeringPopup = false;
                    Object selectedItem = AutoCompleteBox.this.getSelectedItem();
                    if(selectedItem != null)
                    {
                        // The caret is set at the end and then moved back to just after the typed
                        // character, so the mark stays at the end and the completed tail is
                        // selected.
                        setText(selectedItem.toString());
                        editor.setCaretPosition(getLength());
                        editor.moveCaretPosition(offset + s.length());
                    }
                    else
                    {
                        AutoCompleteBox.this.hidePopup();
                    }
                }
                AutoCompleteBox.this.fireInsertUpdate(offset, s.length());
            }

            public void remove(int offs, int len) throws BadLocationException
            {
                if(replacing || !AutoCompleteBox.this.isDisplayable())
                {
                    super.remove(offs, len);
                    return;
                }
                int caretPos = offs;
                // For a partial removal, the text is cut back to before the caret and its last
                // character is re-inserted through insertString so that completion runs again;
                // anything after the caret is dropped.
                if(len < getLength())
                {
                    // When a completed tail is selected, one more character is removed. For
                    // example, AP completed to APPLE with PLE selected: backspace gives caretPos 1
                    // and text A, which completes to APPLE again.
                    if(editor.getSelectionEnd() > editor.getSelectionStart() && caretPos > 0)
                    {
                        caretPos--;
                    }
                    String s = getText(0, caretPos);
                    super.remove(0, getLength());
                    if(caretPos > 0)
                    {
                        super.insertString(0, s.substring(0, caretPos - 1), null);
                        insertString(getLength(), s.substring(caretPos - 1), null);
                    }
                    else
                    {
                        // Nothing remains before the caret, so the box is emptied and left with no
                        // selection.
                        AutoCompleteBox.this.hidePopup();
                        AutoCompleteBox.this.setSelectedItem(null);
                    }
                }
                else
                {
                    super.remove(offs, len);
                    AutoCompleteBox.this.hidePopup();
                    AutoCompleteBox.this.setSelectedItem(null);
                }
                // Listeners receive the adjusted caret position rather than the requested offset.
                AutoCompleteBox.this.fireRemoveUpdate(caretPos, len);
            }

            public void replace(int offset, int length, String string, AttributeSet attributeSet)
                    throws BadLocationException
            {
                replacing = true;
                super.replace(offset, length, string, attributeSet);
                replacing = false;
            }

            private void setText(String newText) throws BadLocationException
            {
                super.remove(0, getLength());
                super.insertString(0, newText, null);
            }
        });
    }

    /**
     * A SortedSet keeps its own order, which may come from a comparator; any other collection is
     * sorted by natural order.
     */
    private static <T extends Comparable<? super T>> Vector<T> asSortedVector(Collection<T> names)
    {
        if(names instanceof SortedSet)
            return new Vector<>(names);
        Vector<T> v = new Vector<>(names);
        Collections.sort(v);
        return v;
    }

    public void addDocumentListener(DocumentListener dl)
    {
        listenerList.add(DocumentListener.class, dl);
    }

    public void removeDocumentListener(DocumentListener dl)
    {
        listenerList.remove(DocumentListener.class, dl);
    }

    public DocumentListener[] getDocumentListeners()
    {
        return listenerList.getListeners(DocumentListener.class);
    }

    public void fireInsertUpdate(int offset, int length)
    {
        Object[] listeners = listenerList.getListenerList();
        DocumentEvent e = null;
        // EventListenerList stores class and listener in pairs, which are walked from the end; one
        // event is created lazily and shared by all listeners.
        for(int i = listeners.length - 2; i >= 0; i -= 2)
        {
            if(listeners[i] == DocumentListener.class)
            {
                if(e == null)
                    e = createDocumentEvent(offset, length, DocumentEvent.EventType.INSERT);
                ((DocumentListener) listeners[i + 1]).insertUpdate(e);
            }
        }
    }

    public void fireRemoveUpdate(int offset, int length)
    {
        Object[] listeners = listenerList.getListenerList();
        DocumentEvent e = null;
        for(int i = listeners.length - 2; i >= 0; i -= 2)
        {
            if(listeners[i] == DocumentListener.class)
            {
                if(e == null)
                    e = createDocumentEvent(offset, length, DocumentEvent.EventType.REMOVE);
                ((DocumentListener) listeners[i + 1]).removeUpdate(e);
            }
        }
    }

    private DocumentEvent createDocumentEvent(final int offset, final int length, final DocumentEvent.EventType type)
    {
        return new DocumentEvent()
        {
            public EventType getType()
            {
                return type;
            }

            public int getOffset()
            {
                return offset;
            }

            public int getLength()
            {
                return length;
            }

            public Document getDocument()
            {
                return AutoCompleteBox.this.getEditorComponent().getDocument();
            }

            // No element detail is given, so listeners can use only the type, offset, length and
            // document.
            public DocumentEvent.ElementChange getChange(Element elem)
            {
                return null;
            }
        };
    }

    public String getText()
    {
        return getEditorComponent().getText();
    }

    public void selectAll()
    {
        getEditorComponent().selectAll();
    }

    public Document getDocument()
    {
        return getEditorComponent().getDocument();
    }

    private JTextComponent getEditorComponent()
    {
        return (JTextComponent) getEditor().getEditorComponent();
    }

    /**
     * Only the first editor is accepted, since the document, key binding and listeners from the
     * constructor live on its component.
     */
    public void setEditor(ComboBoxEditor comboBoxEditor)
    {
        if(getEditor() != null)
            throw new UnsupportedOperationException("The editor of an AutoCompleteBox must not be changed.");
        super.setEditor(comboBoxEditor);
    }
}
