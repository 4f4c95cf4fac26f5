package editors;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;

class KiddEd$68$2 implements ActionListener {
    final KiddEd$68 this$0;
    
    private final String val$n;

    KiddEd$68$2(KiddEd$68 paramAnonymous68, String paramString)
    {
      this.this$0 = paramAnonymous68;
      this.val$n = paramString;
    }

    /**
     * The choice is stored before asking, so it takes effect on the next start even if the restart
     * is declined.
     */
    public void actionPerformed(ActionEvent ae) {
      KiddEd.properties.setProperty("Language", this.val$n);
      if (JOptionPane.showConfirmDialog(KiddEd.window, TextProvider.get("MessageLanguageRestart"), TextProvider.get("TitleLanguageRestart"), 0) == 0)
        KiddEd.restart();
    }
  }
