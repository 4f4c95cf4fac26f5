package editors;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

class KiddEd$31 implements MenuListener {
    private final JMenu val$menu;

    KiddEd$31(JMenu paramJMenu) 
    {
      this.val$menu = paramJMenu;
    }

    /**
     * Rebuilt each time the menu opens, so it always shows the current recent-file list.
     */
    public void menuSelected(MenuEvent me) {
      this.val$menu.removeAll();
      for (JRadioButtonMenuItem mi : KiddEd.recentFiles.generateMenuItems())
        this.val$menu.add(mi);
      this.val$menu.addSeparator();
      // A missing property parses as false, so the box starts unchecked.
      JCheckBoxMenuItem mi = new JCheckBoxMenuItem(TextProvider.get("MenuOpenMostRecentOnStartup"), Boolean.parseBoolean(KiddEd.properties.getProperty("OpenMostRecentOnStartup")));
      mi.addActionListener(new KiddEd$31$1(this, mi));
      this.val$menu.add(mi);
    }

    public void menuDeselected(MenuEvent me)
    {
    }

    public void menuCanceled(MenuEvent me)
    {
    }
  }
