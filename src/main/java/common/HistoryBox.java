/*
 * Editable combo box of recently used strings, newest first and capped at historySize.
 * rememberCurrentText moves the typed text to the front, and loadHistory and saveHistory map the
 * list to properties named historyName followed by the index. Opening the popup selects the first
 * entry that starts with the typed text, ignoring case.
 */
package common;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.ComboBoxEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.text.JTextComponent;

public class HistoryBox extends JComboBox<String>
{
    private final DefaultComboBoxModel<String> history = new DefaultComboBoxModel<>();
    private final String historyName;
    private final int historySize;

    public HistoryBox(String historyName, int historySize)
    {
        // The editor exists from the super constructor, so it can be captured before the model is
        // set.
        final JTextComponent editor = getEditorComponent();
        setModel(history);
        this.historyName = historyName;
        this.historySize = historySize;

        setEditable(true);
        addPopupMenuListener(new PopupMenuListener()
        {
            @Override
            public void popupMenuWillBecomeVisible(PopupMenuEvent e)
            {
                String text = getText();
                String bestMatch = text.toUpperCase();
                Object current_item = getSelectedItem();
                if(current_item != null && current_item.toString().toUpperCase().startsWith(bestMatch))
                    return;
                for(int i = 0; i < getItemCount(); i++)
                {
                    String item = getItemAt(i);
                    if(item.toUpperCase().startsWith(bestMatch))
                    {
                        setSelectedIndex(i);
                        return;
                    }
                }
                // When nothing matches, the selection is cleared and the typed text is written
                // back, since the selection change can replace it.
                setSelectedIndex(-1);
                editor.setText(text);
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
    }

    /**
     * Removing the text first makes a repeat move to the front rather than appear twice. With size
     * 3 and [a, b, c], remembering d gives [d, a, b, c] and then drops c, while remembering b
     * gives [b, a, c]. Empty or null text is ignored.
     */
    public void rememberCurrentText()
    {
        String s = getText();
        if(s != null && !s.isEmpty())
        {
            history.removeElement(s);
            history.insertElementAt(s, 0);
            setSelectedIndex(0);
            if(history.getSize() > historySize)
            {
                history.removeElementAt(history.getSize() - 1);
            }
        }
    }

    public String getText()
    {
        return getEditorComponent().getText();
    }

    public void selectAll()
    {
        getEditorComponent().selectAll();
    }

    public void loadHistory(java.util.Properties properties)
    {
        history.removeAllElements();
        // Reads historyName0, historyName1 and so on, stopping at the first missing index or after
        // historySize entries.
        for(int i = 0; i < historySize; i++)
        {
            String val = properties.getProperty(historyName + i);
            if(val == null)
                break;
            history.addElement(val);
        }
        if(getItemCount() > 0)
            setSelectedIndex(0);
    }

    public void saveHistory(java.util.Properties properties)
    {
        for(int i = 0; i < history.getSize(); i++)
        {
            properties.setProperty(historyName + i, history.getElementAt(i));
        }
    }

    private JTextComponent getEditorComponent()
    {
        return (JTextComponent) getEditor().getEditorComponent();
    }

    /**
     * Later editors are ignored without error, so the listeners attached in the constructor stay
     * on the first editor component.
     */
    public void setEditor(ComboBoxEditor comboBoxEditor)
    {
        if(getEditor() != null)
            return;
        super.setEditor(comboBoxEditor);
    }
}
