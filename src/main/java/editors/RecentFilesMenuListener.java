/*
 * Rebuilds the recent files menu on each opening: the recent file entries, a separator, then a
 * check box for opening the most recent file at startup.
 */
package editors;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

class RecentFilesMenuListener implements MenuListener {
    private final JMenu menu;

    RecentFilesMenuListener(JMenu menu) 
    {
      this.menu = menu;
    }

    public void menuSelected(MenuEvent me) {
      this.menu.removeAll();
      for (JRadioButtonMenuItem mi : KiddEd.recentFiles.generateMenuItems())
        this.menu.add(mi);
      this.menu.addSeparator();
      // parseBoolean gives false for a missing property, so the box starts unchecked until first
      // set.
      JCheckBoxMenuItem mi = new JCheckBoxMenuItem(TextProvider.get("MenuOpenMostRecentOnStartup"), Boolean.parseBoolean(KiddEd.properties.getProperty("OpenMostRecentOnStartup")));
      mi.addActionListener(new OpenMostRecentListener(this, mi));
      this.menu.add(mi);
    }

    public void menuDeselected(MenuEvent me)
    {
    }

    public void menuCanceled(MenuEvent me)
    {
    }
  }
