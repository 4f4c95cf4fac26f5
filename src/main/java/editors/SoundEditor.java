/*
 * A dialog for editing the game's sound table: choosing between the original engine and PSGlib,
 * and switching to or upgrading PSGlib. It also adds, imports, exports, removes and restores
 * sounds and sets per-sound priority, repeat and tempo options. One shared instance is created by
 * open and reused until destroy; close only hides it. A preview emulates the update routine on a
 * Z80 over a copy of the ROM, sends PSG writes to an SN76489 and feeds that to a SoundPlayer, one
 * frame per loop pass, on its own thread. The volatile playing flag is the stop signal, set from
 * the Swing thread or by the emulated code's status writes. Changes to the Sound come back through
 * a change listener that rebuilds the selection names.
 */
package editors;

import changes.Change;
import changes.ChangeListener;

import common.Properties;
import common.ScreenUtilities;

import data.Sound;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import mastersystem.OutputListener;
import mastersystem.SN76489;
import mastersystem.SoundPlayer;
import mastersystem.Z80;

@SuppressWarnings("serial")
public class SoundEditor extends JDialog
{
	/**
	 * RAM addresses inside the emulated 64K memory; the preview seeds the bank and tempo bytes
	 * before starting, and the output listener compares written addresses against the two status
	 * bytes.
	 */
	private static final int PSGLIB_BANK_PSG = 0xC118;
	private static final int PSGLIB_BANK_PSG_SFX = 0xC119;
	private static final int PSGLIB_TEMPO_ADJUSTMENT = 0xC11A;
	private static final int PSGLIB_PSG_MUSIC_STATUS = 0xC11B;
	private static final int PSGLIB_PSG_SFX_STATUS = 0xC132;

	/**
	 * The single dialog shared by the static methods; null until open and again after destroy.
	 */
	private static SoundEditor editor;

	private Sound sound;
	/**
	 * Entry address passed to cpu.execute once per emulated frame during a preview.
	 */
	private final int addressUpdateSound;
	private final JComboBox<String> soundSelection;
	private final JComboBox<String> engine = new JComboBox<String>(new String[] { TextProvider.get("SoundEngineOriginal"), TextProvider.get("SoundEnginePSGlib") });
	private final JButton buttonImport = new JButton(TextProvider.get("ButtonSoundImport")), buttonRemove = new JButton(TextProvider.get("ButtonSoundRemove")), buttonRestore = new JButton(TextProvider.get("ButtonSoundRestore"));
	private SoundPlayer soundPlayer = new SoundPlayer(44100, 200);

	/**
	 * Volatile because the Swing thread clears it while the player thread polls it in its loop.
	 */
	private volatile boolean playing;

	/**
	 * Registered on the current Sound by open; it only renames when the sound count has changed.
	 */
	private final ChangeListener soundChangeListener = new ChangeListener()
	{
		@Override
		public void changeOccurred(final Change change)
		{
			updateSoundNames();
		}
	};

	/**
	 * The glyph follows playerThread: a triangle while no preview runs, a square while one does,
	 * so the button is repainted whenever the thread starts or ends.
	 */
	private final JButton play = new JButton(new Icon()
	{
		@Override
		public void paintIcon(final Component component, final Graphics graphics, final int x, final int y)
		{
			graphics.setColor(component.getForeground());
			if (playerThread == null)
				graphics.fillPolygon(new int[] { x + 2, x + 2, x + 14 }, new int[] { y + 2, y + 14, y + 8 }, 3);
			else
				graphics.fillRect(x + 2, y + 2, 12, 12);
		}

		@Override
		public int getIconWidth()
		{
			return 16;
		}

		@Override
		public int getIconHeight()
		{
			return 16;
		}
	});

	private final JButton add = new JButton(new Icons.AddIcon(true));

	/**
	 * Non-null while a preview runs; the play button starts a thread when this is null and
	 * otherwise only clears playing.
	 */
	private Thread playerThread;

	private Runnable player = new Runnable()
	{
		// Extra frames to keep running after a status write of 0, so the sound can fade out; a
		// value of 30 gives 29 more frames, since the loop test pre-decrements. It lives in the
		// shared Runnable, so it carries over between previews; a stop from the UI with it at 0
		// decrements it to -1 and ends at once.
		private int shutdownCounter;

		@Override
		public void run()
		{
			// Addresses 0x0000 to 0xBFFF come from the ROM; the rest starts as zeroed RAM.
			final int memory[] = new int[65536];
			KiddEd.copyFromROM(0, memory, 0, 0xC000);

			// Setup PSGlib library
			memory[PSGLIB_BANK_PSG] = 1;
			memory[PSGLIB_BANK_PSG_SFX] = 1;
			// The selected sound's id goes into the byte 8 below the bank byte, using the same
			// index-to-id mapping as the names list: index 0 gives 0x81, index 47 gives 0xB0,
			// index 48 gives 0x80 | 52 = 0xB4, skipping three ids.
			if (soundSelection.getSelectedIndex() >= 48)
				memory[PSGLIB_BANK_PSG - 8] = 0x80 | (soundSelection.getSelectedIndex() + 3 + 1);
			else
				memory[PSGLIB_BANK_PSG - 8] = 0x80 | (soundSelection.getSelectedIndex() + 1);
			memory[PSGLIB_TEMPO_ADJUSTMENT] = 128;

			final Z80 cpu = new Z80(memory);
			// A new PSG per preview, reset and attached to the player before the CPU runs.
			final SN76489 psg = new SN76489(3579545, 60);
			psg.reset();
			soundPlayer.setPSG(psg);
			soundPlayer.setSoundEnabled(true);
			cpu.addOutputListener(new OutputListener()
			{
				@Override
				public void outputAvailable(final int address, final int value, final int argument)
				{
					// Writes to 0xFFFE and 0xFFFF remap banks in the shared memory array. A 0
					// status write ends playback only under PSGlib. Addresses 0x40 to 0x7F with
					// non-negative values go to the PSG.
					if (address == 0xFFFE)
						KiddEd.loadBank1(memory, value);
					else if (address == 0xFFFF)
						KiddEd.loadBank2(memory, value);
					else if (address == PSGLIB_PSG_MUSIC_STATUS || address == PSGLIB_PSG_SFX_STATUS)
					{
						// PSG music / SFX status
						if (value == 0 && !sound.isNativeEngine())
						{
							playing = false;
							shutdownCounter = 30;
						}
					}
					else if ((address >> 6) == 1 && value >= 0)
						psg.processInput(address, value, argument);
				}
			});
			// Set only after the listener is attached; each pass runs one call of the update
			// routine and then closes one audio frame.
			playing = true;
			while (playing || --shutdownCounter > 0)
			{
				try
				{
					cpu.execute(addressUpdateSound);
				}
				catch (final IllegalArgumentException exception)
				{
					// An IllegalArgumentException from the emulator stops the preview the same way
					// a UI stop does.
					playing = false;
				}
				soundPlayer.finishFrame();
			}
			// Clearing playerThread before the repaint makes the icon go back to the triangle and
			// lets the next press start a new thread.
			soundPlayer.setSoundEnabled(false);
			playerThread = null;
			play.repaint();
		}
	};

	/**
	 * Builds three regions: top rows for engine, tempo and selection; a centre with repeat,
	 * priority and play; and a 2x2 button grid at the bottom. Control visibility is set from the
	 * Sound at the end.
	 */
	private SoundEditor(final Sound sound, final int addressUpdateSound)
	{
		setTitle(TextProvider.get("TitleSound"));

		this.sound = sound;
		this.addressUpdateSound = addressUpdateSound;

		setLayout(new BorderLayout());

		final JButton apply = new JButton(TextProvider.get("ButtonApply"));

		final JPanel topPanel = new JPanel(new GridLayout(3, 1));

		final JPanel enginePanel = new JPanel();

		final JPanel optionsPanel = new JPanel();
		final JCheckBox repeat = new JCheckBox(TextProvider.get("SoundRepeat"));

		final JPanel priority = new JPanel();
		final JComboBox<Integer> prioritySelection;
		{
			// The priority list is shown in reverse, so priorities [1, 2, 3] appear as 3, 2, 1.
			final Integer priorities[] = sound.getPriorities();
			final Integer selectedPriorities[] = new Integer[priorities.length];

			for (int index = 0; index < priorities.length; ++index)
				selectedPriorities[index] = priorities[priorities.length - 1 - index];

			prioritySelection = new JComboBox<Integer>(selectedPriorities);
		}
		final JCheckBox adjustTempo = new JCheckBox(TextProvider.get("AdjustTempoOnPAL"), sound.isAdjustTempo());
		adjustTempo.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(final ActionEvent event)
			{
				SoundEditor.this.sound.setAdjustTempo(adjustTempo.isSelected());
			}
		});
		final JPanel tempoAdjustment = KiddEd.wrapComponent(adjustTempo);

		topPanel.add(enginePanel);

		engine.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(final ActionEvent event)
			{
				// == binds tighter than ^, so apply is enabled only when the combo disagrees with
				// the current engine: native with index 0 gives true ^ true = false. A possible
				// PSGlib upgrade overrides this and relabels the button.
				apply.setEnabled(SoundEditor.this.sound.isNativeEngine() ^ engine.getSelectedIndex() == 0);
				if (engine.getSelectedIndex() != 0 && SoundEditor.this.sound.canUpgradePSGlibEngine())
				{
					apply.setText(TextProvider.get("ButtonUpgrade"));
					apply.setEnabled(true);
				}
				else
					apply.setText(TextProvider.get("ButtonApply"));
				buttonImport.setEnabled(!SoundEditor.this.sound.isNativeEngine());
				buttonRemove.setEnabled(buttonImport.isEnabled());
			}
		});
		enginePanel.add(engine);

		apply.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(final ActionEvent event)
			{
				// Three cases: native becomes PSGlib; PSGlib with original chosen becomes native
				// after confirmation; PSGlib with PSGlib chosen is upgraded. A load error on the
				// first case returns before the controls are refreshed.
				if (SoundEditor.this.sound.isNativeEngine())
				{
					// Replace original engine by PSGlib library
					try
					{
						SoundEditor.this.sound.replaceNativeEngineByPSGlib();
					}
					catch (final IOException exception)
					{
						JOptionPane.showMessageDialog(SoundEditor.this, TextProvider.get("MessageErrorLoadFile") + "\n" + exception.getMessage(), TextProvider.get("TitleErrorLoadFile"), JOptionPane.ERROR_MESSAGE);
						return;
					}
				}
				else
				{
					if (engine.getSelectedIndex() == 0)
					{
						// Replace PSGlib library by original engine
						if (JOptionPane.showConfirmDialog(SoundEditor.this, TextProvider.get("MessageWarningSoundReplace"), TextProvider.get("TitleWarning"), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) == JOptionPane.YES_OPTION)
						{
							KiddEd.startTransaction(new Runnable()
							{
								@Override
								public void run()
								{
									SoundEditor.this.sound.replacePSGlibByNativeEngine();
								}
							});
						}
					}
					else
					{
						// Upgrade PSGlib library
						KiddEd.startTransaction(new Runnable()
						{
							@Override
							public void run()
							{
								try
								{
									SoundEditor.this.sound.upgradePSGlibEngine();
									apply.setText(TextProvider.get("ButtonApply"));
								}
								catch (final IOException exception)
								{
									JOptionPane.showMessageDialog(SoundEditor.this, TextProvider.get("MessageErrorLoadFile") + "\n" + exception.getMessage(), TextProvider.get("TitleErrorLoadFile"), JOptionPane.ERROR_MESSAGE);
									// The message is shown first, then the IOException is wrapped
									// because Runnable.run cannot throw checked exceptions.
									throw new RuntimeException(exception);
								}
							}
						});

						// If an upgrade is still possible afterwards, the upgrade is treated as
						// failed and the refresh below is skipped.
						if (SoundEditor.this.sound.canUpgradePSGlibEngine())
						{
							JOptionPane.showMessageDialog(SoundEditor.this, TextProvider.get("MessageErrorUpgradePSGlib"), TextProvider.get("TitleError"), JOptionPane.ERROR_MESSAGE);
							return;
						}
					}
				}
				// Resynchronises every control with the Sound's new state, using the same enable
				// rule as the engine combo plus the upgrade case; pack resizes for the visibility
				// changes.
				apply.setEnabled(SoundEditor.this.sound.isNativeEngine() ^ engine.getSelectedIndex() == 0 || engine.getSelectedIndex() != 0 && SoundEditor.this.sound.canUpgradePSGlibEngine());
				buttonImport.setEnabled(!SoundEditor.this.sound.isNativeEngine());
				add.setEnabled(SoundEditor.this.sound.canAddSound());
				buttonRemove.setEnabled(buttonImport.isEnabled());
				repeat.setVisible(!SoundEditor.this.sound.isNativeEngine());
				priority.setVisible(SoundEditor.this.sound.hasPriority(soundSelection.getSelectedIndex()));
				if (priority.isVisible())
					prioritySelection.setSelectedItem(SoundEditor.this.sound.getPriority(soundSelection.getSelectedIndex()));
				if (repeat.isVisible())
					repeat.setSelected(SoundEditor.this.sound.isRepeat(soundSelection.getSelectedIndex()));
				tempoAdjustment.setVisible(SoundEditor.this.sound.canAdjustTempo());
				if (tempoAdjustment.isVisible())
					adjustTempo.setSelected(SoundEditor.this.sound.isAdjustTempo());
				buttonRestore.setEnabled(SoundEditor.this.sound.canRestoreSound(soundSelection.getSelectedIndex()));
				pack();
			}
		});
		enginePanel.add(apply);

		final JPanel selectionPanel = new JPanel();
		soundSelection = new JComboBox<String>();
		// Runs before the selection listener is attached, so filling the list during construction
		// does not trigger that handler.
		updateSoundNames();
		soundSelection.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(final ActionEvent event)
			{
				// The player reads the selection only when it starts, so a running preview is
				// stopped rather than left playing the old sound.
				if (playerThread != null)
					playing = false;
				buttonRestore.setEnabled(SoundEditor.this.sound.canRestoreSound(soundSelection.getSelectedIndex()));
				repeat.setVisible(!SoundEditor.this.sound.isNativeEngine());
				priority.setVisible(SoundEditor.this.sound.hasPriority(soundSelection.getSelectedIndex()));
				if (priority.isVisible())
					prioritySelection.setSelectedItem(SoundEditor.this.sound.getPriority(soundSelection.getSelectedIndex()));
				if (repeat.isVisible())
					repeat.setSelected(SoundEditor.this.sound.isRepeat(soundSelection.getSelectedIndex()));
				pack();
			}
		});
		selectionPanel.add(soundSelection);

		selectionPanel.add(add);
		add.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(final ActionEvent event)
			{
				KiddEd.startTransaction(new Runnable()
				{
					@Override
					public void run()
					{
						SoundEditor.this.sound.addSound();
					}
				});
				// Selects the last entry, which is the new sound if the change notification
				// appended its name.
				soundSelection.setSelectedIndex(soundSelection.getItemCount() - 1);
			}
		});
		add.setDisabledIcon(new Icons.AddIcon(false));

		priority.add(new JLabel(TextProvider.get("Priority")));

		priority.add(prioritySelection);
		prioritySelection.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(final ActionEvent event)
			{
				KiddEd.startTransaction(new Runnable()
				{
					@Override
					public void run()
					{
						SoundEditor.this.sound.setPriority(soundSelection.getSelectedIndex(), (Integer) prioritySelection.getSelectedItem());
					}
				});
			}
		});

		topPanel.add(tempoAdjustment);
		topPanel.add(selectionPanel);

		add(topPanel, BorderLayout.NORTH);

		optionsPanel.add(repeat);
		optionsPanel.add(priority);

		repeat.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(final ActionEvent event)
			{
				SoundEditor.this.sound.setRepeat(soundSelection.getSelectedIndex(), repeat.isSelected());
			}
		});

		final JPanel playPanel = new JPanel();
		play.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(final ActionEvent event)
			{
				if (playerThread == null)
				{
					// Each start makes a new Thread around the same Runnable.
					playerThread = new Thread(player, "Sound Player");
					playerThread.start();
				}
				else
					playing = false;
				play.repaint();
			}
		});

		playPanel.add(play);

		final JPanel centerPanel = new JPanel(new BorderLayout());
		centerPanel.add(optionsPanel, BorderLayout.NORTH);
		centerPanel.add(playPanel, BorderLayout.CENTER);

		add(centerPanel, BorderLayout.CENTER);

		final JPanel buttonPanel = new JPanel(new GridLayout(2, 2));
		buttonPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

		buttonImport.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(final ActionEvent event)
			{
				// Clearing playing is harmless when no preview is running.
				playing = false;
				final File file = KiddEd.showImportSoundChooser(SoundEditor.this);
				if (file != null)
				{
					KiddEd.startTransaction(new Runnable()
					{
						@Override
						public void run()
						{
							try
							{
								// A false result shows the load error without any exception
								// detail.
								if (!SoundEditor.this.sound.replaceSound(soundSelection.getSelectedIndex(), file))
									JOptionPane.showMessageDialog(SoundEditor.this, TextProvider.get("MessageErrorLoadFile"), TextProvider.get("TitleErrorLoadFile"), JOptionPane.ERROR_MESSAGE);
							}
							catch (final IOException exception)
							{
								JOptionPane.showMessageDialog(SoundEditor.this, TextProvider.get("MessageErrorLoadFile") + "\n" + exception.getMessage(), TextProvider.get("TitleErrorLoadFile"), JOptionPane.ERROR_MESSAGE);
							}
						}
					});
				}
			}
		});
		buttonPanel.add(buttonImport);

		final JButton buttonExport = new JButton(TextProvider.get("ButtonSoundExport"));
		buttonExport.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(final ActionEvent event)
			{
				// The default file name is the shown item with whitespace turned into underscores,
				// so "81 Title" becomes "81_Title.psg".
				final File file = KiddEd.showExportSoundChooser(SoundEditor.this, new File(soundSelection.getSelectedItem().toString().replaceAll("\\s", "_") + ".psg"));
				if (file != null)
					SoundEditor.this.sound.exportSound(soundSelection.getSelectedIndex(), file);
			}
		});
		buttonPanel.add(buttonExport);

		buttonRemove.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(final ActionEvent event)
			{
				if (playerThread != null)
					playing = false;
				// The selection index is moved into id space before removal: index 48 becomes 51,
				// the same three-id gap used for the names.
				int index = soundSelection.getSelectedIndex();
				if (index >= 48)
					index += 3;
				SoundEditor.this.sound.removeSound(index);
			}
		});
		buttonPanel.add(buttonRemove);

		buttonRestore.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(final ActionEvent event)
			{
				if (playerThread != null)
					playing = false;
				KiddEd.startTransaction(new Runnable()
				{
					@Override
					public void run()
					{
						SoundEditor.this.sound.restoreSound(soundSelection.getSelectedIndex());
					}
				});
			}
		});
		buttonPanel.add(buttonRestore);

		add(buttonPanel, BorderLayout.SOUTH);

		// Closing only stops the preview; a JDialog hides by default, so the shared instance
		// survives for the next open.
		addWindowListener(new WindowAdapter()
		{
			@Override
			public void windowClosing(final WindowEvent event)
			{
				if (playerThread != null)
					playing = false;
			}
		});

		repeat.setVisible(!sound.isNativeEngine());
		priority.setVisible(sound.hasPriority(soundSelection.getSelectedIndex()));
		tempoAdjustment.setVisible(sound.canAdjustTempo());

		setResizable(false);
	}

	/**
	 * Rebuilds the names only when the sound count differs from the item count. Names for indexes
	 * that still exist are kept; new ones are generated as a hex id plus text. Indexes from 48 are
	 * numbered additional music from 1, and earlier ones without text get a numbered unused-effect
	 * name.
	 */
	private void updateSoundNames()
	{
		final int itemCount = soundSelection.getItemCount();
		if (sound.getSoundCount() != itemCount)
		{
			final String names[] = new String[sound.getSoundCount()];
			for (int index = 0; index < itemCount && index < names.length; ++index)
				names[index] = soundSelection.getItemAt(index);

			for (int index = 0, unmapped = 0; index < names.length; ++index)
				if (index >= itemCount)
				{
					String name;
					if (index >= 48)
						name = TextProvider.get("AdditionalMusic") + " " + (index - 48 + 1);
					else
					{
						// A null result falls back to the numbered unused-effect name; unmapped
						// counts only names made in this call.
						name = TextProvider.get("SoundName" + index, true);
						if (name == null)
							name = TextProvider.get("UnusedSoundEffect") + " " + (++unmapped);
					}
					if (index >= 48)
						names[index] = String.format("%02X %s", 0x80 | (index + 3 + 1), name);
					else
						names[index] = String.format("%02X %s", 0x80 | (index + 1), name);
				}

			int selectedIndex = soundSelection.getSelectedIndex();
			// The items are replaced through a throwaway combo box's model; the old selection is
			// kept if it is still in range, otherwise the first entry is selected.
			soundSelection.setModel(new JComboBox<String>(names).getModel());
			if (selectedIndex < 0 || selectedIndex >= soundSelection.getItemCount())
				selectedIndex = 0;

			soundSelection.setSelectedIndex(selectedIndex);
		}
	}

	/**
	 * Creates the dialog once and restores its position from properties, centring on the frame if
	 * that fails. The size is restored the same way, falling back to pack. On every call it
	 * re-centres when the dialog is on no screen, moves the change listener to the given Sound and
	 * syncs the engine choice and button states before showing.
	 */
	public static void open(final JFrame frame, final Sound sound, final int addressUpdateSound, final Properties properties)
	{
		if (editor == null)
		{
			editor = new SoundEditor(sound, addressUpdateSound);
			try
			{
				editor.setLocation(properties.getInt("Window" + editor.getClass().getSimpleName() + "X"), properties.getInt("Window" + editor.getClass().getSimpleName() + "Y"));
			}
			catch (final NumberFormatException exception)
			{
				editor.setLocationRelativeTo(frame);
			}
			try
			{
				editor.setSize(properties.getInt("Window" + editor.getClass().getSimpleName() + "Width"), properties.getInt("Window" + editor.getClass().getSimpleName() + "Height"));
			}
			catch (final NumberFormatException exception)
			{
				editor.pack();
			}
		}
		if (ScreenUtilities.getScreen(editor) == null)
			editor.setLocationRelativeTo(frame);
		// Detaches from a previous Sound so its changes no longer rename this dialog's list; on
		// the first open the fields already match and only the add below happens.
		if (editor.sound != null && editor.sound != sound)
			editor.sound.removeChangeListener(editor.soundChangeListener);
		editor.sound = sound;
		editor.sound.addChangeListener(editor.soundChangeListener);
		editor.updateSoundNames();
		editor.engine.setSelectedIndex(sound.isNativeEngine() ? 0 : 1);
		editor.buttonImport.setEnabled(!editor.sound.isNativeEngine());
		editor.add.setEnabled(editor.sound.canAddSound());
		editor.buttonRemove.setEnabled(editor.buttonImport.isEnabled());
		editor.buttonRestore.setEnabled(sound.canRestoreSound(editor.soundSelection.getSelectedIndex()));
		editor.setVisible(true);
	}

	/**
	 * Hides the dialog and stops a preview but keeps the instance for a later open.
	 */
	public static void close()
	{
		if (editor != null)
		{
			if (editor.playerThread != null)
				editor.playing = false;
			editor.setVisible(false);
		}
	}

	/**
	 * Unlike close, this disposes the dialog and drops the instance, so the next open builds a new
	 * one.
	 */
	public static void destroy()
	{
		if (editor != null)
		{
			if (editor.playerThread != null)
				editor.playing = false;
			editor.dispose();
		}
		editor = null;
	}

	public static void saveState(final Properties properties)
	{
		if (editor != null)
		{
			properties.setProperty("Window" + editor.getClass().getSimpleName() + "Open", editor.isVisible() + "");
			properties.setProperty("Window" + editor.getClass().getSimpleName() + "X", editor.getX() + "");
			properties.setProperty("Window" + editor.getClass().getSimpleName() + "Y", editor.getY() + "");
			// The constructor makes the dialog non-resizable, so the size keys are not written
			// here and open falls back to pack unless they were stored elsewhere.
			if (editor.isResizable())
			{
				properties.setProperty("Window" + editor.getClass().getSimpleName() + "Width", editor.getWidth() + "");
				properties.setProperty("Window" + editor.getClass().getSimpleName() + "Height", editor.getHeight() + "");
			}
		}
	}
}
