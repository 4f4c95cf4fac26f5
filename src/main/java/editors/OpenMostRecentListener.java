package editors;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBoxMenuItem;

class KiddEd$31$1 implements ActionListener {
    final KiddEd$31 this$0;
    
    private final JCheckBoxMenuItem val$mi;

    KiddEd$31$1(KiddEd$31 paramAnonymous31, JCheckBoxMenuItem paramJCheckBoxMenuItem) 
    {
      this.this$0 = paramAnonymous31;
      this.val$mi = paramJCheckBoxMenuItem;
    }

    /**
     * Saved as the text "true" or "false", which line 245 reads back with parseBoolean.
     */
    public void actionPerformed(ActionEvent ae) {
      KiddEd.properties.setProperty("OpenMostRecentOnStartup", new StringBuilder().append(this.val$mi.isSelected()).toString());
    }
  }
