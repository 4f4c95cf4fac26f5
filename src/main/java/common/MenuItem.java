/*
 * JMenuItem whose constructors pass straight through and whose clicks skip the visible press
 * delay.
 */
package common;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JMenuItem;

public class MenuItem extends JMenuItem
{
    public MenuItem()
    {
        super();
    }

    public MenuItem(Action a)
    {
        super(a);
    }

    public MenuItem(Icon icon)
    {
        super(icon);
    }

    public MenuItem(String text)
    {
        super(text);
    }

    public MenuItem(String text, Icon icon)
    {
        super(text, icon);
    }

    public MenuItem(String text, int mnemonic)
    {
        super(text, mnemonic);
    }

    // Ignores the requested press time and clicks immediately.
    public void doClick(int pressTime)
    {
        // AbstractButton's no-argument doClick passes a press time into this method, so it skips
        // the delay as well.
        super.doClick(0);
    }
}
