/*
 * Stores the chosen language name in the Language property, then asks for a restart and restarts
 * only on yes.
 */
package editors;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;

class LanguageListener implements ActionListener {
    final LanguageMenuListener menuListener;
    
    private final String language;

    LanguageListener(LanguageMenuListener menuListener, String language)
    {
      this.menuListener = menuListener;
      this.language = language;
    }

    public void actionPerformed(ActionEvent ae) {
      // Stored before the dialog, so the choice is kept even when the restart is declined.
      KiddEd.properties.setProperty("Language", this.language);
      if (JOptionPane.showConfirmDialog(KiddEd.window, TextProvider.get("MessageLanguageRestart"), TextProvider.get("TitleLanguageRestart"), JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
        KiddEd.restart();
    }
  }
