/*
 * Runs one shared dialog for editing name tables. A combo box picks the table, a NameTablePanel
 * shows it, and a TilesetPanel below it offers the tiles. The flip buttons, palette radio buttons,
 * foreground checkbox and attribute combo change the panel's current tile settings. Picking a tile
 * in the tileset sets the tile the name table places. Selecting a name table cell copies its
 * attribute bits back into those controls and selects its tile in the tileset. The static methods
 * create, show, hide, dispose and save the geometry of the one instance, which open builds on its
 * first call and refills with new arrays on later calls.
 */
package editors;

import common.MenuItem;
import common.Properties;
import common.ScreenUtilities;

import data.NameTable;
import data.Palette;
import data.Tileset;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.KeyStroke;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

import panels.NameTablePanel;
import panels.TilesetPanel;

/**
 * A class for editing NameTable objects.
 */
public class NameTableEditor extends JDialog 
{

   /** The one instance of the NameTableEditor */
   private static NameTableEditor editor;
   
   /** The nameTables to edit */
   private NameTable nameTables[];
   
   /** The choice of tilesets to use */
   private Tileset tilesets[];
   /** The palettes for the tilesets */
   private Palette palettes[];
   
   /** The panel which shows the nameTables */
   private NameTablePanel nameTable;
   /** The combo box for selecting the name table */
   private JComboBox<String> nameTableSelection;
   /** The panel which shows the tileset */
   private TilesetPanel tileset;
   
   /** A HACK for changing which tileset the name table panel uses */
   private final int TILESETS[] = {0,1,1,2,3};
   
   /**
    * Creates a new NameTableEditor
    * @param nameTables - the name table to edit
    * @param tilesets - the tilesets to use
    * @param palettes - the palette to use
    */
   private NameTableEditor(NameTable nameTables[], Tileset tilesets[], 
         Palette palettes[])
   {
      super();
      
      // TextProvider supplies every visible label, so each caption here and below is a lookup key,
      // not display text.
      setTitle(TextProvider.get("TitleNameTable"));
      
      // The arrays are kept by reference, and the listeners index into them at event time, so open
      // can swap them on an existing editor.
      this.nameTables = nameTables;
      this.tilesets = tilesets;
      this.palettes = palettes;
      
      setLayout(new BorderLayout());
      
      // make menubar
      JMenuBar menuBar = new JMenuBar();
      setJMenuBar(menuBar);
      menuBar.add(makeMenuEdit());
      
      // selecting name tables
      String s[] = new String[KiddEd.getNumTitleScreenNameTables() + 4];
      for(int i=0;i<KiddEd.getNumTitleScreenNameTables();i++)
      {
         s[i] = TextProvider.get("NameTableTitleScreen" + i);
      }
      s[KiddEd.getNumTitleScreenNameTables()] = TextProvider.get("NameTableShop");
      s[KiddEd.getNumTitleScreenNameTables()+1] = TextProvider.get("NameTableShopExit");
      s[KiddEd.getNumTitleScreenNameTables()+2] = TextProvider.get("NameTableMap");
      s[KiddEd.getNumTitleScreenNameTables()+3] = TextProvider.get("NameTableHirotta");
      nameTableSelection = new JComboBox<String>(s);
      // The dialog starts on the first name table with the first tileset and palette, whatever
      // TILESETS says for index 0.
      nameTable = new NameTablePanel(nameTables[0], 
            tilesets[0], palettes[0]);
      nameTable.setBorder(BorderFactory.createLoweredBevelBorder());
      tileset = new TilesetPanel(tilesets[0], palettes[0]);
      // setScaleParent links the name table's scale to the tileset panel.
      tileset.setMatchParentWidth(true);
      nameTable.setScaleParent(tileset);
      tileset.setSelectionEnabled(true);
      
      ActionListener al = new ActionListener()
      {
         public void actionPerformed(ActionEvent ae)
         {
            // Combo entries at or beyond the supplied nameTables array are ignored, so a short
            // array leaves the panels unchanged.
            if(nameTableSelection.getSelectedIndex() < 
                  NameTableEditor.this.nameTables.length)
            {
               try
               {
               // Maps the combo index to a TILESETS slot. With three title screen tables, indexes
               // 0 to 2 give -2, -1 and 0, all clamped to 0, so they use tileset 0. Shop (3) gives
               // 1 and shop exit (4) gives 2, both using tileset 1. Map (5) gives 3, which uses
               // tileset 2, and the last entry (6) gives 4, which uses tileset 3.
               int tsi = nameTableSelection.getSelectedIndex()-
                           KiddEd.getNumTitleScreenNameTables()+1;
               if(tsi < 0)
                  tsi = 0;
               nameTable.setNameTable(
                     NameTableEditor.this.nameTables[nameTableSelection.getSelectedIndex()],
                     NameTableEditor.this.tilesets[TILESETS[tsi]],
                     NameTableEditor.this.palettes[TILESETS[tsi]]);
               // Resets the selected cell to the first one, because the old cell position belongs
               // to the previous table.
               nameTable.setSelectedTile(0);
               tileset.setTileset(
                     NameTableEditor.this.tilesets[TILESETS[tsi]],
                     NameTableEditor.this.palettes[TILESETS[tsi]]);
               // Resizes the dialog, since tables and tilesets can differ in size.
               pack();
               }
               catch(Exception e)
               {
                  e.printStackTrace();
                  // On failure, step the selection back one entry, or forward to 1 from entry 0,
                  // and retry through the recursive call below, which passes no event. This
                  // repeats until some entry loads without error.
                  if(nameTableSelection.getSelectedIndex() > 0)
                  {
                     nameTableSelection.setSelectedIndex(nameTableSelection.getSelectedIndex()-1);
                  }
                  else if(ae != null)
                  {
                     nameTableSelection.setSelectedIndex(1);
                  }
                  else
                  {
                     // Entry 0 failing on a retry means every entry tried has failed.
                     return;
                  }
                  // Passing null marks this as a retry. If entry 0 fails on a retry, the handler
                  // returns instead of jumping to entry 1 again.
                  actionPerformed(null);
               }
            }
         }
      };
      
      tileset.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent ae)
         {
            // A tile picked in the tileset becomes the tile the name table panel places next.
            nameTable.setTile(tileset.getSelectedTile());
         }
      });
      
      nameTableSelection.addActionListener(al);
      // Switching tables only makes sense when more than one tileset is supplied, so the selector
      // is hidden otherwise.
      nameTableSelection.setVisible(tilesets.length > 1);
      
      JPanel tp = new JPanel(new BorderLayout());
      add(tp, BorderLayout.NORTH);
      tp.add(nameTableSelection, BorderLayout.NORTH);
      JPanel bp = new JPanel(new BorderLayout());
      
      // name table options
      JPanel options = new JPanel(new GridLayout(4,1));
      // The four rows of options are the flip buttons, the palette choice, the foreground checkbox
      // and the attribute combo.
      tp.add(KiddEd.wrapComponent(options), BorderLayout.SOUTH);
      
      // flip button
      JButton flipH = new JButton(TextProvider.get("FlipH"));
      flipH.addActionListener(new ActionListener()
         {
            public void actionPerformed(ActionEvent ae)
            {
               // Each flip button toggles the flip of the current tile setting, and the panel
               // handles the details.
               nameTable.flipH();
            }
         });
      JButton flipV = new JButton(TextProvider.get("FlipV"));
      flipV.addActionListener(new ActionListener()
         {
            public void actionPerformed(ActionEvent ae)
            {
               nameTable.flipV();
            }
         });
      JPanel flipp = new JPanel(new FlowLayout());
      flipp.add(flipH);
      flipp.add(flipV);
      options.add(flipp);
      // palette selector
      JPanel p = new JPanel(new GridLayout(1, 2));
      options.add(p);
      
      final JRadioButton l = new JRadioButton(TextProvider.get("Palette") + 
            " 0");
      final JRadioButton r = new JRadioButton(TextProvider.get("Palette") + 
            " 1");
            
      // The ButtonGroup keeps only one palette selected. The name table listener below sets the
      // group to match the cell that is picked.
      ButtonGroup bg = new ButtonGroup();
      bg.add(l);
      bg.add(r);
      p.add(l);
      p.add(r);
      
      l.addActionListener(new ActionListener()
         {
            public void actionPerformed(ActionEvent ae)
            {
               nameTable.setPalette(0);
            }
         });
      r.addActionListener(new ActionListener()
         {
            public void actionPerformed(ActionEvent ae)
            {
               nameTable.setPalette(1);
            }
         });
      
      final JCheckBox priority = new JCheckBox(
            TextProvider.get("Foreground"));
      options.add(priority);
      priority.addActionListener(new ActionListener()
         {
            public void actionPerformed(ActionEvent ae)
            {
               // Priority goes to the panel as a boolean, and the panel stores it as bit 0x10 of
               // the attribute byte, as the cell listener below reads it.
               nameTable.setPriority(priority.isSelected());
            }
         });
      
      JPanel p2 = new JPanel();
      String s2[] = new String[8];
      for(int i=0;i<s2.length;i++)
      {
         s2[i] = TextProvider.get("Attribute" + i);
      }
      final JComboBox<String> flags = new JComboBox<String>(s2);
      p2.add(flags);
      options.add(p2);
      
      flags.addActionListener(new ActionListener()
         {
            public void actionPerformed(ActionEvent ae)
            {
               // The attribute index fills bits 5 to 7 of the attribute byte. Index 3, for
               // example, becomes 3 << 5 = 0x60. The index can only run from 0 to 7 because the
               // combo has eight entries.
               nameTable.setFlags(flags.getSelectedIndex() << 5);
            }
         });
      
      tp.add(KiddEd.wrapComponent(nameTable), BorderLayout.CENTER);
      add(tileset, BorderLayout.CENTER);
      add(bp, BorderLayout.SOUTH);
      
      nameTable.addActionListener(new ActionListener()
         {
            public void actionPerformed(ActionEvent ae)
            {
               // s[0] is the tile index and s[1] the attribute byte. For s[1] = 0x38, bit 0x08
               // selects palette 1, bit 0x10 ticks the foreground box, and 0x38 >> 5 = 1 selects
               // attribute entry 1.
               int s[] = nameTable.getSelectedTile();
               if((s[1] & 0x08) != 0)
               {
                  r.setSelected(true);
               }
               else
               {
                  l.setSelected(true);
               }
               priority.setSelected((s[1] & 0x10) != 0);
               flags.setSelectedIndex(s[1] >> 5);
               
               // Selecting the cell's tile in the tileset keeps both panels pointing at the same
               // tile.
               tileset.setSelectedTile(s[0]);
            }
         });
      
      // Runs after the cell listener is registered, so the controls start in step with the first
      // cell.
      nameTable.setSelectedTile(0);
      
      nameTableSelection.addKeyListener(new KeyAdapter()
         {
            public void keyPressed(KeyEvent ke)
            {
               // Pressing P while the selector has focus prints the current table's source value
               // in hex to standard output.
               if(ke.getKeyCode() == KeyEvent.VK_P)
               {
                  System.out.println(Integer.toHexString(NameTableEditor.this.nameTables[
                        nameTableSelection.getSelectedIndex()]
                        .getSource()));
               }
            }
         });
      
      addMouseWheelListener(new MouseWheelListener()
         {
            public void mouseWheelMoved(MouseWheelEvent mwe)
            {
               // A negative unit count means the wheel rolled up, which zooms in. Only Alt plus
               // the wheel changes the scale, and the event is consumed in every case.
               if(mwe.getUnitsToScroll() < 0)
               {
                  if(mwe.isAltDown())
                  {
                     // Adding 1.5 and truncating moves the scale up by one step: 2.0 becomes 3.
                     // The floor of 1 keeps the scale positive.
                     tileset.setPreferredScale(Math.max(1, 
                           (int)(tileset.getScale() + 1.5f)));
                     // Matching the parent width is turned off while packing so the dialog grows
                     // to the new preferred scale. It is turned back on afterwards.
                     tileset.setMatchParentWidth(false);
                     NameTableEditor.this.pack();
                     tileset.setMatchParentWidth(true);
                  }
               }
               else if(mwe.getUnitsToScroll() > 0)
               {
                  if(mwe.isAltDown())
                  {
                     // Subtracting 0.5 and truncating moves the scale down one step: 2.0 becomes
                     // 1. A scale of 1.0 gives 0, which the floor raises back to 1.
                     tileset.setPreferredScale(Math.max(1, 
                           (int)(tileset.getScale() - 0.5f)));
                     tileset.setMatchParentWidth(false);
                     NameTableEditor.this.pack();
                     tileset.setMatchParentWidth(true);
                  }
               }
               mwe.consume();
            }
         });
   }
   
   /**
    * Creates the edit menu
    * @return the edit menu
    */
   private JMenu makeMenuEdit()
   {
      // Undo, redo, copy and paste all act on the table currently picked in the combo or shown in
      // the panel.
      JMenu edit = new JMenu(TextProvider.get("MenuEdit"));
      edit.setMnemonic('e');
      
      final MenuItem undo = new MenuItem(TextProvider.get("MenuUndo"), 
            'u');
      edit.add(undo);
      undo.addActionListener(new ActionListener()
         {
            public void actionPerformed(ActionEvent ae)
            {
               // The undo history is kept per NameTable object by KiddEd, so undo applies only to
               // the table the combo currently selects.
               KiddEd.undo(
                  nameTables[nameTableSelection.getSelectedIndex()]);
            }
         });
      undo.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Z, 
                                        Toolkit.getDefaultToolkit().
                                          getMenuShortcutKeyMask()));
                                          
      final MenuItem redo = new MenuItem(TextProvider.get("MenuRedo"), 
            'r');
      edit.add(redo);
      redo.addActionListener(new ActionListener()
         {
            public void actionPerformed(ActionEvent ae)
            {
               KiddEd.redo(
                  nameTables[nameTableSelection.getSelectedIndex()]);
            }
         });
      redo.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Y, 
                                        Toolkit.getDefaultToolkit().
                                          getMenuShortcutKeyMask()));
      edit.addSeparator();
      
      MenuItem copy = new MenuItem(TextProvider.get("CopyNameTable"), 
            'c');
      edit.add(copy);
      copy.addActionListener(new ActionListener()
         {
            public void actionPerformed(ActionEvent ae)
            {
               // The clipboard operations go through the panel, so they affect the table it
               // currently shows.
               nameTable.copyToClipboard();
            }
         });
      copy.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, 
                                        Toolkit.getDefaultToolkit().
                                          getMenuShortcutKeyMask()));
      final MenuItem paste = new MenuItem(TextProvider.get("PasteNameTable"), 
            'p');
      edit.add(paste);
      paste.addActionListener(new ActionListener()
         {
            public void actionPerformed(ActionEvent ae)
            {
               nameTable.pasteFromClipboard();
            }
         });
      paste.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_V, 
                                        Toolkit.getDefaultToolkit().
                                          getMenuShortcutKeyMask()));
      
      edit.addMenuListener(new MenuListener()
         {
            public void menuSelected(MenuEvent me)
            {
               // The enabled state is worked out only when the menu opens, based on the current
               // table's history and the clipboard contents.
               undo.setEnabled(KiddEd.canUndo(
                  nameTables[nameTableSelection.getSelectedIndex()]));
               redo.setEnabled(KiddEd.canRedo(
                  nameTables[nameTableSelection.getSelectedIndex()]));
               paste.setEnabled(nameTable.canPasteFromClipboard());
            }
            public void menuDeselected(MenuEvent me)
            {
               // Re-enabling the items when the menu closes keeps their keyboard accelerators
               // working, since Swing ignores accelerators on disabled items. Each action handles
               // an empty history or clipboard itself.
               undo.setEnabled(true);
               redo.setEnabled(true);
               paste.setEnabled(true);
            }
            public void menuCanceled(MenuEvent me) {}
         });
      
      return edit;
   }
   
   /**
    * Brings up the name table editor for use
    * @param p - the parent frame
    * @param nameTables - the name tables to edit
    * @param tilesets - the tilesets to use
    * @param palettes - the palette to use
    * @param properties - the place to store opening and closing information
    */
   public static void open(JFrame p, NameTable nameTables[], 
         Tileset tilesets[], Palette palettes[], Properties properties)
   {      
      // Only the first call builds the dialog. Later calls reuse it, so the window keeps its
      // controls and zoom between openings.
      if(editor == null)
      {
         editor = new NameTableEditor(nameTables, tilesets, palettes);
         try
         {
            // The saved position keys are built from the class's simple name, for example
            // "WindowNameTableEditorX". If either value throws NumberFormatException, the dialog
            // is centred on the parent instead.
            editor.setLocation(
                  properties.getInt("Window" + 
                                     editor.getClass().getSimpleName() + "X"),
                  properties.getInt("Window" +
                                     editor.getClass().getSimpleName() + "Y"));
         }
         catch(NumberFormatException nfe)
         {
            editor.setLocationRelativeTo(p);
         }
         try
         {
            // If the saved size can't be read, pack picks the size from the components' preferred
            // sizes.
            editor.setSize(
                  properties.getInt("Window" + 
                                     editor.getClass().getSimpleName() + "Width"),
                  properties.getInt("Window" +
                                     editor.getClass().getSimpleName() + "Height"));
         }
         catch(NumberFormatException nfe)
         {
            editor.pack();
         }
      }
      else
      {
         // The arrays are replaced before the selection is reset, so any combo event raised by
         // setSelectedIndex reads the new tables.
         editor.tilesets = tilesets;
         editor.palettes = palettes;
         editor.nameTables = nameTables;
         editor.nameTableSelection.setSelectedIndex(0);
         editor.nameTableSelection.setVisible(tilesets.length > 1);
         editor.pack();
      }
      // A saved position can lie off every current screen, for example after a monitor is removed.
      // In that case the dialog is brought back beside the parent.
      if(ScreenUtilities.getScreen(editor) == null)
      {
         editor.setLocationRelativeTo(p);
      }
      
      // The integer scaling setting is reapplied to both panels on every open, so a change made
      // while the editor was hidden takes effect. A missing property parses as false.
      editor.nameTable.setIntegerScaling(Boolean.parseBoolean(
         properties.getProperty("IntegerScaling")));
      editor.tileset.setIntegerScaling(Boolean.parseBoolean(
         properties.getProperty("IntegerScaling")));
      
      editor.setVisible(true);
   }
   
   /**
    * Closes the dialog
    */
   public static void close()
   {
      // Hiding keeps the instance and its state, so the next open reuses it.
      if(editor != null)
         editor.setVisible(false);
   }
   
   /**
    * Closes the dialog and destroys the dialog
    */
   public static void destroy()
   {
      // After disposal the reference is cleared, so the next open builds a fresh dialog from the
      // saved properties.
      if(editor != null)
         editor.dispose();
      editor = null;
   }
   
   /**
    * Saves the state of this editor
    * @param properties - the Properties to save the state information to
    */
   public static void saveState(Properties properties)
   {
      if(editor != null)
      {
         // The visibility is stored as "true" or "false" under the "Open" key, beside the
         // position, using the same key pattern that open reads.
         properties.setProperty(
            "Window" + editor.getClass().getSimpleName() + "Open", 
            editor.isVisible() + "");
         properties.setProperty(
            "Window" + editor.getClass().getSimpleName() + "X", 
            editor.getX() + "");
         properties.setProperty(
            "Window" + editor.getClass().getSimpleName() + "Y", 
            editor.getY() + "");
         // The size is saved only for a resizable dialog. Otherwise the Width and Height keys stay
         // as before, and open restores whatever they hold.
         if(editor.isResizable())
         {
            properties.setProperty(
               "Window" + editor.getClass().getSimpleName() + "Width", 
               editor.getWidth() + "");
            properties.setProperty(
               "Window" + editor.getClass().getSimpleName() + "Height", 
               editor.getHeight() + "");
         }
      }
   }
}
