package editors;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBoxMenuItem;

/**
 * Stores the startup checkbox's state on every click. The recent-files menu reads it back each
 * time it is rebuilt.
 */
class OpenMostRecentListener implements ActionListener {
    final RecentFilesMenuListener menuListener;
    
    private final JCheckBoxMenuItem item;

    OpenMostRecentListener(RecentFilesMenuListener menuListener, JCheckBoxMenuItem item) 
    {
      this.menuListener = menuListener;
      this.item = item;
    }

    /**
     * Saved as the text "true" or "false", which the start reads back with parseBoolean.
     */
    public void actionPerformed(ActionEvent ae) {
      KiddEd.properties.setProperty("OpenMostRecentOnStartup", String.valueOf(this.item.isSelected()));
    }
  }
