/*
 * Rebuilds the language menu each time it opens: an English entry first, then one check box entry
 * per .ini file in the lang folder of the home directory, each wired to a listener that saves that
 * choice.
 */
package editors;

import java.io.File;
import java.util.HashSet;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

class LanguageMenuListener
    implements MenuListener
{
    private final JMenu menu;

    LanguageMenuListener(JMenu menu)
    {
      this.menu = menu;
    }

    public void menuSelected(MenuEvent me) {
      this.menu.removeAll();
      HashSet<String> haveLanguage = new HashSet<>();
      // Seeding the set with English keeps a lang/English.ini file from adding a second English
      // entry.
      haveLanguage.add("English");
      String s = TextProvider.get("MenuLanguageEnglish");
      if (s == null)
        s = "English";
      JCheckBoxMenuItem mi = new JCheckBoxMenuItem(s, KiddEd.properties.getProperty("Language") == null);
      this.menu.add(mi);
      mi.addActionListener(new EnglishLanguageListener(this));

      File[] list = new File(KiddEd.getHomeDirectory(), "lang").listFiles();
      if (list != null)
        for (File fi : list)
          if (fi.getName().toLowerCase().endsWith(".ini")) {
            // The name up to the last dot is the language, so French.ini gives French; without a
            // MenuLanguageFrench text the raw name is shown.
            String n = fi.getName().substring(0, fi.getName().lastIndexOf('.'));
            if (!haveLanguage.contains(n)) {
              haveLanguage.add(n);
              s = TextProvider.get("MenuLanguage" + n);
              if (s == null)
                s = n;
              mi = new JCheckBoxMenuItem(s, n.equals(KiddEd.properties.getProperty("Language")));
              this.menu.add(mi);
              mi.addActionListener(new LanguageListener(this, n));
            }
          }
    }

    public void menuDeselected(MenuEvent me)
    {
    }

    public void menuCanceled(MenuEvent me)
    {
    }
}
