package editors;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;

class EnglishLanguageListener implements ActionListener {
    final LanguageMenuListener menuListener;

    EnglishLanguageListener(LanguageMenuListener menuListener)
    {
      this.menuListener = menuListener;
    }

    /**
     * No Language property means English, as the language menu shows. It is cleared even when the restart
     * is declined.
     */
    public void actionPerformed(ActionEvent ae) {
      KiddEd.properties.remove("Language");
      // The removal reaches the settings file once restart or exit saves the settings.
      if (JOptionPane.showConfirmDialog(KiddEd.window, TextProvider.get("MessageLanguageRestart"), TextProvider.get("TitleLanguageRestart"), JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
        KiddEd.restart();
    }
  }
