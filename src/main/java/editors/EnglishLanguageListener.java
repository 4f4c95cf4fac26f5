package editors;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;

class KiddEd$68$1 implements ActionListener {
    final KiddEd$68 this$0;

    KiddEd$68$1(KiddEd$68 paramAnonymous68)
    {
      this.this$0 = paramAnonymous68;
    }

    /**
     * No Language property means English, as line 333 shows. It is cleared even when the restart
     * is declined.
     */
    public void actionPerformed(ActionEvent ae) {
      KiddEd.properties.remove("Language");
      if (JOptionPane.showConfirmDialog(KiddEd.window, TextProvider.get("MessageLanguageRestart"), TextProvider.get("TitleLanguageRestart"), 0) == 0)
        KiddEd.restart();
    }
  }
