/*
 * Builds one shared dialog that edits the settings of a chosen level: the water color update, the
 * tile animation code, the music, the shop, swapping with another level and layout conversion. The
 * top combo box picks which of nineteen levels is edited. Its listener reloads every control from
 * that level and moves the level change listener onto it. Each control's own listener writes its
 * value back inside a KiddEd transaction. From index 17 on, the water color, animation, shop and
 * swap target controls are disabled. The static methods manage the single instance, and a modal
 * DimensionSelector asks for a size before conversions whose mask has the 0x80 bit.
 */
package editors;

import changes.Change;
import changes.ChangeListener;

import common.Properties;
import common.ScreenUtilities;

import data.Level;
import data.Shop;
import data.Sound;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.LinkedList;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;

public class LevelSettingsEditor extends JDialog
{
	/**
	 * The single instance, or null when none exists; open creates it and destroy clears it.
	 */
	private static LevelSettingsEditor editor;

	private Level[] levels;
	private Shop shop;
	private Sound sound;

	private final JComboBox<String> settingsSelection;
	private final JComboBox<String> animateLevelTilesSelection;
	private final JComboBox<String> shopSelection;
	private final JComboBox<String> swapWithLevel;
	/**
	 * One button per layout mask, in the same order as the masks tested in updateLayoutComponents.
	 */
	private final JButton[] convertLayoutButtons = new JButton[7];
	private final JButton swapLevel = new JButton(TextProvider.get("SwapWith") + ":");
	private final JCheckBox updateWaterColor;
	private final JComboBox<String> music;
	/**
	 * True while this code sets the music selection itself, so the music listener does not write
	 * that value back into the level.
	 */
	private boolean settingMusicSelection;
	/**
	 * Candidate update-level-tiles code addresses; animation combo index i stands for entry i,
	 * both when reading a level and when writing one.
	 */
	private final int[] ADDRESSES_UPDATE_LEVEL_TILES = {5586, 5599, 5612, 5625, 5650, 5663};

	/**
	 * The music list length follows the sound count, so any sound change rebuilds the names.
	 */
	private final ChangeListener soundChangeListener = new ChangeListener()
	{
		@Override
		public void changeOccurred(Change change)
		{
			updateMusicNames();
		}
	};
	/**
	 * Attached only to the level being edited, so its changes refresh which conversion buttons are
	 * enabled.
	 */
	private final ChangeListener levelChangeListener = new ChangeListener()
	{
		@Override
		public void changeOccurred(Change change)
		{
			updateLayoutComponents();
		}
	};

	private LevelSettingsEditor(Level[] levels, Shop shop, Sound sound, int index)
	{
		super();
		setTitle(TextProvider.get("TitleLevelSettings"));

		this.levels = levels;
		this.shop = shop;
		this.sound = sound;
		sound.addChangeListener(soundChangeListener);

		setLayout(new BorderLayout());

		// Nineteen labels that show the level number as two hex digits, so entry 9 reads "Level 0A
		// Settings".
		String[] settings = new String[19];

		for(int i = 0; i < settings.length; i++)
			settings[i] = String.format("%s %02X %s", TextProvider.get("Level"), i + 1, TextProvider.get("Settings"));
		settingsSelection = new JComboBox<>(settings);
		// The index is selected before the listener below is added, so no selection event runs
		// while the controls it reads are still unassigned.
		settingsSelection.setSelectedIndex(index);

		levels[index].addChangeListener(levelChangeListener);
		settingsSelection.addActionListener(new ActionListener()
		{
			// Index of the level that holds levelChangeListener from this listener; it starts at
			// -1, so the first event removes nothing.
			private int prevSelectionIndex = -1;

			@Override
			public void actionPerformed(ActionEvent e)
			{
				updateWaterColor.setEnabled(settingsSelection.getSelectedIndex() < 17);
				if(updateWaterColor.isEnabled())
					updateWaterColor.setSelected(isUpdateWaterColor());
				// Maps the low seven bits of the sound control value to a music entry: 0x83 gives
				// 2, 0x88 gives 7 and is clamped to 5, 0xB4 gives 51 and becomes 6, and 0 gives -1
				// and is clamped to 0.
				int currSongIndex = (LevelSettingsEditor.this.levels[settingsSelection.getSelectedIndex()].getSoundControlValue() & 0x7F) - 1;
				if(currSongIndex >= 51)
					currSongIndex += 6 - 51;
				else if(currSongIndex > 5)
					currSongIndex = 5;
				else if(currSongIndex < 0)
					currSongIndex = 0;
				// Raised around the call because setting the selection fires the music listener,
				// which would otherwise start a transaction.
				settingMusicSelection = true;
				music.setSelectedIndex(currSongIndex);
				settingMusicSelection = false;
				animateLevelTilesSelection.setEnabled(settingsSelection.getSelectedIndex() < 17);
				if(animateLevelTilesSelection.isEnabled())
				{
					for(int i = 0; i < ADDRESSES_UPDATE_LEVEL_TILES.length; i++)
					{
						// When no address matches, the combo keeps its previous selection.
						if(LevelSettingsEditor.this.levels[settingsSelection.getSelectedIndex()].getUpdateLevelTilesCodeAddress() ==
						   ADDRESSES_UPDATE_LEVEL_TILES[i])
						{
							animateLevelTilesSelection.setSelectedIndex(i);
							break;
						}
					}
				}
				int shopIndex;
				shopIndex = 0;
				shopSelection.setEnabled(settingsSelection.getSelectedIndex() < 17);
				if(shopSelection.isEnabled())
				{
					for(Shop.ShopHandle handle : LevelSettingsEditor.this.shop.getShopHandles())
					{
						// Only the low 14 bits of the shop address are kept and bit 15 is set
						// before comparing, so 0x1A123 compares as 0xA123.
						if(LevelSettingsEditor.this.levels[settingsSelection.getSelectedIndex()].getShopDataAddress() ==
						   (LevelSettingsEditor.this.shop.getShopDataAddress(handle) & 0x3FFF | 0x8000))
						{
							shopSelection.setSelectedIndex(shopIndex);
							break;
						}
						shopIndex++;
					}
				}
				updateLayoutComponents();

				// Moves the listener from the previously edited level to the new one, so edits to
				// other levels do not refresh these buttons.
				if(prevSelectionIndex >= 0)
					LevelSettingsEditor.this.levels[prevSelectionIndex].removeChangeListener(levelChangeListener);
				LevelSettingsEditor.this.levels[settingsSelection.getSelectedIndex()].addChangeListener(levelChangeListener);
				prevSelectionIndex = settingsSelection.getSelectedIndex();

				swapWithLevel.setEnabled(settingsSelection.getSelectedIndex() < 17);
				if(swapWithLevel.isEnabled())
					swapWithLevel.setSelectedIndex(settingsSelection.getSelectedIndex());
				// Runs after the swap target is reset, which may enable the button through its
				// listener, so switching levels always leaves the swap button disabled.
				swapLevel.setEnabled(false);
			}
		});
		JPanel panel;
		JPanel panel2;
		panel = new JPanel(new BorderLayout());
		panel2 = new JPanel();
		panel.add(panel2,BorderLayout.NORTH);
		add(panel, BorderLayout.CENTER);

		// Reads the level at index, which is already selected.
		updateWaterColor = new JCheckBox(TextProvider.get("CheckBoxUpdateWaterColor"), isUpdateWaterColor());
		updateWaterColor.setEnabled(index < 17);
		updateWaterColor.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				setUpdateWaterColor(updateWaterColor.isSelected());
			}
		});
		panel2.add(updateWaterColor);

		String[] animation = new String[ADDRESSES_UPDATE_LEVEL_TILES.length];
		// The text key is built from the address in upper-case hex, so 5586 gives the key
		// "AnimateLevelTiles@15D2".
		for(int i = 0; i < animation.length; i++)
			animation[i] = TextProvider.get("AnimateLevelTiles@" +
										    Integer.toHexString(ADDRESSES_UPDATE_LEVEL_TILES[i]).toUpperCase());
		animateLevelTilesSelection = new JComboBox<>(animation);
		animateLevelTilesSelection.setEnabled(index < 17);
		if(animateLevelTilesSelection.isEnabled())
		{
			for(int i = 0; i < ADDRESSES_UPDATE_LEVEL_TILES.length; i++)
			{
				if(levels[index].getUpdateLevelTilesCodeAddress() == ADDRESSES_UPDATE_LEVEL_TILES[i])
				{
					animateLevelTilesSelection.setSelectedIndex(i);
					break;
				}
			}
		}
		animateLevelTilesSelection.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// The level is read from the current selection when the transaction runs, not when
				// the listener was built.
				KiddEd.startTransaction(new Runnable()
				{
					@Override
					public void run()
					{
						LevelSettingsEditor.this.levels[settingsSelection.getSelectedIndex()].setUpdateLevelTilesCodeAddress(
							ADDRESSES_UPDATE_LEVEL_TILES[animateLevelTilesSelection.getSelectedIndex()]);
					}
				});
			}
		});
		panel2.add(animateLevelTilesSelection);

		String name;
		// Six fixed entries, then one per sound past the first 48; a sound count of 50 gives 8
		// entries.
		String[] musicNames = new String[6 + sound.getSoundCount() - 48];
		musicNames[0] = "00 No Music";
		for(int i = 1; i <= 7; i++)
		{
			name = TextProvider.get("SoundName" + i);
			// Entries 1 to 4 get codes 82 to 85. Slot 5 is written for i = 5, 6 and 7 in turn, and
			// ends holding code 88 with the seventh name.
			musicNames[i > 5 ? 5 : i] = String.format("%02X %s", 0x80 | i + 1, name);
		}
		for(int i = 0; i < sound.getSoundCount() - 48; i++)
			musicNames[6 + i] = String.format("%02X %s", 0x80 | 48 + i + 3 + 1,
												TextProvider.get("AdditionalMusic") + " " + (i + 1));
		music = new JComboBox<>(musicNames);
		int currSongIndex = (levels[index].getSoundControlValue() & 0x7F) - 1;
		if(currSongIndex >= 51)
			currSongIndex += 6 - 51;
		else if(currSongIndex > 5)
			currSongIndex = 5;
		else if(currSongIndex < 0)
			currSongIndex = 0;
		// Selected before the listener exists, so no value is written back here.
		music.setSelectedIndex(currSongIndex);
		music.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				if(settingMusicSelection)
					return;
				KiddEd.startTransaction(new Runnable()
				{
					@Override
					public void run()
					{
						LevelSettingsEditor.this.levels[settingsSelection.getSelectedIndex()].setSoundControlValue(
							Integer.parseInt(music.getSelectedItem().toString().substring(0, 2), 16));
					}
				});
			}
		});
		panel2.add(music);

		LinkedList<Shop.ShopHandle> shopList = shop.getShopHandles();
		String[] shops = new String[shopList.size()];
		for(int i = 0; i < shops.length; i++)
			shops[i] = TextProvider.get("Shop") + " " + (i + 1);
		shopSelection = new JComboBox<>(shops);
		shopSelection.setEnabled(index < 17);
		if(shopSelection.isEnabled())
		{
			int temp = 0;
			// The combo index counts handles in getShopHandles order, the same order the shop
			// listener uses to look a handle up.
			for(Shop.ShopHandle handle : shopList)
			{
				if(levels[index].getShopDataAddress() == (shop.getShopDataAddress(handle) & 0x3FFF | 0x8000))
				{
					shopSelection.setSelectedIndex(temp);
					break;
				}
				temp++;
			}
		}
		shopSelection.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				KiddEd.startTransaction(new Runnable()
				{
					@Override
					public void run()
					{
						Shop s = LevelSettingsEditor.this.shop;
						Shop.ShopHandle handle = s.getShopHandles().get(shopSelection.getSelectedIndex());
						LevelSettingsEditor.this.levels[settingsSelection.getSelectedIndex()].setShopDataAddresses(
							s.getShopDataAddress(handle), s.getShopWindowNameTableDescAddress(handle));
					}
				});
			}
		});
		panel2.add(shopSelection);

		// Starts a new row for the swap controls, which is placed in the centre of the outer
		// panel.
		panel2 = new JPanel();

		swapLevel.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				KiddEd.startTransaction(new Runnable()
				{
					@Override
					public void run()
					{
						KiddEd.swapLevels(settingsSelection.getSelectedIndex(), swapWithLevel.getSelectedIndex());
					}
				});
			}
		});
		// Enabled only after the user picks a target that canSwapLevels accepts.
		swapLevel.setEnabled(false);
		panel2.add(swapLevel);

		// Only the first 17 levels can be swap targets, matching the indices below 17 that enable
		// the combo.
		String[] levelNames = new String[17];
		for(int i = 0; i < levelNames.length; i++)
			levelNames[i] = KiddEd.LEVEL_NAMES[i];
		swapWithLevel = new JComboBox<>(levelNames);
		swapWithLevel.setEnabled(index < 17);
		if(swapWithLevel.isEnabled())
			swapWithLevel.setSelectedIndex(index);
		swapWithLevel.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				swapLevel.setEnabled(KiddEd.canSwapLevels(swapWithLevel.getSelectedIndex(), settingsSelection.getSelectedIndex()));
			}
		});
		panel2.add(swapWithLevel);
		panel.add(panel2, BorderLayout.CENTER);

		JPanel panelConvertLayout = new JPanel(new FlowLayout());
		JPanel panelConvertLayout2 = new JPanel(new FlowLayout());
		JPanel convertLayoutAll = new JPanel(new GridLayout(2,1));
		convertLayoutAll.add(panelConvertLayout);
		convertLayoutAll.add(panelConvertLayout2);

		add(convertLayoutAll, BorderLayout.SOUTH);

		// Convert to Vertical Layout Button
		convertLayoutButtons[0] = new JButton(TextProvider.get("ButtonConvertToVerticalLayout"));
		convertLayoutButtons[0].addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				convertToScrollability(1);
				// Refreshes the buttons so they show which conversions are still allowed for the
				// new layout.
				updateLayoutComponents();
			}
		});
		panelConvertLayout.add(convertLayoutButtons[0]);

		// Convert to Horizontal Layout Button
		convertLayoutButtons[1] = new JButton(TextProvider.get("ButtonConvertToHorizontalLayout"));
		convertLayoutButtons[1].addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				convertToScrollability(0x08);
				updateLayoutComponents();
			}
		});
		panelConvertLayout.add(convertLayoutButtons[1]);

		// Convert to Reverse Horizontal Layout Button
		convertLayoutButtons[2] = new JButton(TextProvider.get("ButtonConvertToHorizontalReverseLayout"));
		convertLayoutButtons[2].addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				convertToScrollability(0x04);
				updateLayoutComponents();
			}
		});
		panelConvertLayout.add(convertLayoutButtons[2]);

		// Convert to L-Layout Button
		convertLayoutButtons[3] = new JButton(TextProvider.get("ButtonConvertToLshapeLayout"));
		convertLayoutButtons[3].addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				convertToScrollability(0x81);
				updateLayoutComponents();
			}
		});
		panelConvertLayout2.add(convertLayoutButtons[3]);

		// Convert to Jar-Layout Button
		convertLayoutButtons[4] = new JButton(TextProvider.get("ButtonConvertToJarLayout"));
		convertLayoutButtons[4].addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				convertToScrollability(0x28);
				updateLayoutComponents();
			}
		});
		panelConvertLayout2.add(convertLayoutButtons[4]);

		// Convert to River-Layout Button
		convertLayoutButtons[5] = new JButton(TextProvider.get("ButtonConvertToRiverLayout"));
		convertLayoutButtons[5].addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				convertToScrollability(0x48);
				updateLayoutComponents();
			}
		});
		panelConvertLayout2.add(convertLayoutButtons[5]);

		// Convert to Castle-Layout Button
		convertLayoutButtons[6] = new JButton(TextProvider.get("ButtonConvertToCastleLayout"));
		convertLayoutButtons[6].addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				convertToScrollability(0x80);
				updateLayoutComponents();
			}
		});
		panelConvertLayout2.add(convertLayoutButtons[6]);


		// Sets the starting enabled state of the buttons, since no selection event has run yet.
		updateLayoutComponents();

		setResizable(false);
	}

	/**
	 * Enables each conversion button only when the edited level reports that its mask can be
	 * converted to.
	 */
	private void updateLayoutComponents()
	{
		Level l = levels[settingsSelection.getSelectedIndex()];
		convertLayoutButtons[0].setEnabled(l.canConvertToScrollability(0x01));
		convertLayoutButtons[1].setEnabled(l.canConvertToScrollability(0x08));
		convertLayoutButtons[2].setEnabled(l.canConvertToScrollability(0x04));
		convertLayoutButtons[3].setEnabled(l.canConvertToScrollability(0x81));
		convertLayoutButtons[4].setEnabled(l.canConvertToScrollability(0x28));
		convertLayoutButtons[5].setEnabled(l.canConvertToScrollability(0x48));
		convertLayoutButtons[6].setEnabled(l.canConvertToScrollability(0x80));
	}

	/**
	 * Rebuilds the music entries exactly as the constructor does and installs them as a fresh
	 * model. It restores the selected index rather than the selected item.
	 */
	private void updateMusicNames()
	{
		String name;
		String[] musicNames = new String[6 + sound.getSoundCount() - 48];
		musicNames[0] = "00 No Music";
		for(int i = 1; i <= 7; i++)
		{
			name = TextProvider.get("SoundName" + i);
			musicNames[i > 5 ? 5 : i] = String.format("%02X %s", 0x80 | i + 1, name);
		}
		for(int i = 0; i < sound.getSoundCount() - 48; i++)
			musicNames[6 + i] = String.format("%02X %s", 0x80 | 48 + i + 3 + 1,
												TextProvider.get("AdditionalMusic") + " " + (i + 1));
		int index = music.getSelectedIndex();
		music.setModel(new JComboBox<>(musicNames).getModel());
		music.setSelectedIndex(index);
	}

	/**
	 * Does nothing unless the level accepts the mask. Masks without the 0x80 bit convert with
	 * width and height 0. Masks with it first ask for a size and stop if the dialog is cancelled.
	 */
	private void convertToScrollability(int scrollability)
	{
		final Level level = levels[settingsSelection.getSelectedIndex()];
		if(level.canConvertToScrollability(scrollability))
		{
			int width = 0;
			int height = 0;
			if((scrollability & 0x80) != 0)
			{
				int sw = 1;
				int sh = 0;
				// Starting from a 0x80 layout, the initial size is the extent of the valid
				// screens. For example, valid screens only at (0,0) and (2,1) give width 3 and
				// height 2. The rows scanned are capped at 6 unless castle breakables are
				// disabled.
				if(level.getScrollability() == 0x80)
				{
					sh = 0;
					sw = 1;
					for(int y = 0; y < (KiddEd.isCastleBreakablesDisabled() ?
										 level.getMaxVerticalScreenNumber() + 1 : 6); y++)
						for(int x = sw - 1; x < level.getMaxHorizontalScreenNumber() + 1; x++)
							if(level.isValidScreen(x, y))
							{
								if(y + 1 > sh)
									sh = y + 1;
								if(x + 1 > sw)
									sw = x + 1;
							}
				}
				else
				{
					// Any other current layout starts from its maximum screen numbers plus one.
					sh = level.getMaxVerticalScreenNumber() + 1;
					sw = level.getMaxHorizontalScreenNumber() + 1;
				}
				final DimensionSelector dim;
				// When the mask also has bit 0x01, both limits equal the screen count and width
				// plus height is kept at count + 1, so 5 screens allow 3 by 3 or 5 by 1.
				if((scrollability & 0x01) != 0)
				{
					dim = new DimensionSelector(sw, sh, level.calcScreenCount(),
													    level.calcScreenCount(), true);
				}
				else
				{
					// Otherwise the limits are 8 wide by 6 high, or 16 by 16 when castle
					// breakables are disabled.
					dim = new DimensionSelector(sw, sh, KiddEd.isCastleBreakablesDisabled() ? 16 : 8,
															KiddEd.isCastleBreakablesDisabled() ? 16 : 6, false);
				}
				// The constructor blocks until the modal dialog closes, so the result is final
				// here.
				if(!dim.isOK())
					return;

				height = dim.getLayoutHeight();
				width = dim.getLayoutWidth();
			}

			// The values are copied into final locals so the transaction runnable can capture
			// them.
			final int w = width;
			final int h = height;

			KiddEd.startTransaction(new Runnable()
			{
				@Override
				public void run()
				{
					level.convertToScrollability(scrollability, w, h);
					JOptionPane.showMessageDialog(LevelSettingsEditor.this, TextProvider.get("MessageConvertLayoutSuccessful"));
				}
			});
		}
	}

	private boolean isUpdateWaterColor()
	{
		// True only for the one update colors code address, 0x1089; any other value shows the box
		// unchecked.
		if(levels[settingsSelection.getSelectedIndex()].getUpdateColorsCodeAddress() == 0x1089)
			return true;
		return false;
	}

	private void setUpdateWaterColor(final boolean updateWaterColor)
	{
		KiddEd.startTransaction(new Runnable()
		{
			@Override
			public void run()
			{
				// Checking the box writes 0x1089 and unchecking it writes 0x10B0, so only these
				// two values ever come from this box.
				if(updateWaterColor)
					levels[settingsSelection.getSelectedIndex()].setUpdateColorsCodeAddress(0x1089);
				else
					levels[settingsSelection.getSelectedIndex()].setUpdateColorsCodeAddress(0x10B0);
			}
		});
	}

	/**
	 * Switching the level goes through the selection listener, which reloads every control;
	 * nothing happens while the editor is not open.
	 */
	public static void setSelectedLevel(int index)
	{
		if(editor != null)
			editor.settingsSelection.setSelectedIndex(index);
	}

	/**
	 * Reuses the existing editor if there is one, and builds one otherwise.
	 */
	public static void open(JFrame parent, Level[] levels, Shop shop, Sound sound, int index, Properties properties)
	{
		if(editor == null)
		{
			editor = new LevelSettingsEditor(levels, shop, sound, index);
			try
			{
				// Restores the saved position; if reading it throws NumberFormatException, the
				// dialog is centred on the parent instead.
				editor.setLocation(properties.getInt("Window" + editor.getClass().getSimpleName() + "X"),
								   properties.getInt("Window" + editor.getClass().getSimpleName() + "Y"));
			}
			catch(NumberFormatException e)
			{
				editor.setLocationRelativeTo(parent);
			}
			try
			{
				// saveState stores no size for this non-resizable dialog, so unless the properties
				// hold these keys, reading them fails and pack sizes the dialog.
				editor.setSize(properties.getInt("Window" + editor.getClass().getSimpleName() + "Width"),
				               properties.getInt("Window" + editor.getClass().getSimpleName() + "Height"));
			}
			catch(NumberFormatException e)
			{
				editor.pack();
			}
		}
		else
		{
			// Reopening may bring new data. The sound listener moves only when the sound object
			// differs, then the music names are rebuilt for the new sound count.
			editor.levels = levels;
			editor.shop = shop;
			if(editor.sound != sound)
				editor.sound.removeChangeListener(editor.soundChangeListener);
			editor.sound = sound;
			editor.sound.addChangeListener(editor.soundChangeListener);
			editor.updateMusicNames();
			// Selecting the index runs the selection listener, which reloads the controls from the
			// new level array.
			editor.settingsSelection.setSelectedIndex(index);
		}
		// Recentres the editor when getScreen finds no screen for it.
		if(ScreenUtilities.getScreen(editor) == null)
			editor.setLocationRelativeTo(parent);
		editor.setVisible(true);
	}

	public static void close()
	{
		destroy();
	}

	/**
	 * Disposes the dialog and clears the instance, so the next open builds a fresh one with new
	 * listeners.
	 */
	public static void destroy()
	{
		if(editor != null)
			editor.dispose();
		editor = null;
	}

	/**
	 * Writes the visibility and position under keys built from the class name, such as
	 * WindowLevelSettingsEditorX; the size keys are written only when the dialog is resizable.
	 */
	public static void saveState(Properties properties)
	{
		if(editor != null)
		{
			properties.setProperty("Window" + editor.getClass().getSimpleName() + "Open", editor.isVisible() + "");
			properties.setProperty("Window" + editor.getClass().getSimpleName() + "X", editor.getX() + "");
			properties.setProperty("Window" + editor.getClass().getSimpleName() + "Y", editor.getY() + "");
			if(editor.isResizable())
			{
				properties.setProperty("Window" + editor.getClass().getSimpleName() + "Width", editor.getWidth() + "");
				properties.setProperty("Window" + editor.getClass().getSimpleName() + "Height", editor.getHeight() + "");
			}
		}
	}

	/**
	 * A modal dialog with a width slider and a height slider. Its constructor shows it and returns
	 * only after OK or Cancel, or after the window is closed, which leaves result false.
	 */
	private class DimensionSelector extends JDialog
	{
		private boolean result;
		private final JLabel widthLabel = new JLabel();
		private final JLabel heightLabel = new JLabel();
		private final JSlider sliderWidth;
		private final JSlider sliderHeight;

		public DimensionSelector(int w, int h, final int maxWidth, final int maxHeight, final boolean enforeSum)
		{
			super(LevelSettingsEditor.this, TextProvider.get("LevelDimensions"), true);
			// Excess height moves into the width, capped at the maximum, and then excess width
			// moves into the height. For example, w 2 and h 7 with limits 8 and 6 become w 3 and h
			// 6.
			if(h > maxHeight)
			{
				w = Math.min(maxWidth, w + h - maxHeight);
				h = maxHeight;
			}
			if(w > maxWidth)
			{
				h = Math.min(maxHeight, h + w - maxWidth);
				w = maxWidth;
			}
			sliderWidth = new JSlider(1, maxWidth);
			sliderHeight = new JSlider(1, maxHeight);
			sliderWidth.addChangeListener(new javax.swing.event.ChangeListener()
			{
				@Override
				public void stateChanged(ChangeEvent e)
				{
					widthLabel.setText(Integer.toString(sliderWidth.getValue()));
					// With enforeSum set, a change to either slider sets the other so the two add
					// up to the limit + 1; both limits are equal in that case.
					if(enforeSum && sliderWidth.getValue() + sliderHeight.getValue() != maxWidth + 1)
						sliderHeight.setValue(maxWidth + 1 - sliderWidth.getValue());
				}
			});
			sliderHeight.addChangeListener(new javax.swing.event.ChangeListener()
			{
				@Override
				public void stateChanged(ChangeEvent e)
				{
					heightLabel.setText(Integer.toString(sliderHeight.getValue()));
					if(enforeSum && sliderHeight.getValue() + sliderWidth.getValue() != maxHeight + 1)
						sliderWidth.setValue(maxHeight + 1 - sliderHeight.getValue());
				}
			});

			JPanel panel = new JPanel(new GridLayout(2, 2, 4, 4));

			JPanel labelPanelW = new JPanel(new GridLayout(1, 2, 4, 4));
			// Each setValue fires the listeners above. With 5 screens and a start of 2 by 2, the
			// width change first moves height from its default 3 to 4, then setting the height to
			// 2 moves the width to 4, giving 4 by 2.
			sliderWidth.setValue(w);
			widthLabel.setText(Integer.toString(sliderWidth.getValue()));
			labelPanelW.add(new JLabel(TextProvider.get("Width") + ":"));
			labelPanelW.add(widthLabel);
			panel.add(labelPanelW);
			panel.add(sliderWidth);
			JPanel labelPanelH = new JPanel(new GridLayout(1, 2, 4, 4));
			sliderHeight.setValue(h);
			heightLabel.setText(Integer.toString(sliderHeight.getValue()));
			labelPanelH.add(new JLabel(TextProvider.get("Height") + ":"));
			labelPanelH.add(heightLabel);
			panel.add(labelPanelH);
			panel.add(sliderHeight);

			add(panel, BorderLayout.CENTER);

			JButton okay = new JButton(TextProvider.get("ButtonOK"));
			JPanel panel2 = new JPanel(new FlowLayout());
			okay.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					// Only OK sets result to true; Cancel and closing the window both count as
					// cancelled.
					result = true;
					dispose();
				}
			});
			JButton cancel = new JButton(TextProvider.get("ButtonCancel"));
			cancel.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					result = false;
					dispose();
				}
			});
			panel2.add(okay);
			panel2.add(cancel);

			add(panel2, BorderLayout.SOUTH);

			setLocationRelativeTo(LevelSettingsEditor.this);
			pack();
			// Blocks here until dispose, because the dialog is modal.
			setVisible(true);
		}

		public boolean isOK()
		{
			return result;
		}

		public int getLayoutWidth()
		{
			return sliderWidth.getValue();
		}

		public int getLayoutHeight()
		{
			return sliderHeight.getValue();
		}
	}
}
