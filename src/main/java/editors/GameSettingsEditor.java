/*
 * A dialog that edits a GameSettings object. Score, money and continue cost use BCD fields of
 * length 3, lives and continue lives use BCD fields of length 1, and the starting level uses a hex
 * field. OK checks the level, writes all six values inside one KiddEd.startTransaction call and
 * hides the dialog; Cancel only hides it. If getContinueCost throws IllegalStateException, the
 * continue cost field is blanked and disabled. A single shared dialog is built by open, refilled
 * on later opens, hidden by close and released by destroy, and saveState records its window state.
 */
package editors;

import common.Properties;
import common.ScreenUtilities;

import data.GameSettings;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import widgets.BCDTextField;
import widgets.HexTextField;

public class GameSettingsEditor extends JDialog {

	private static GameSettingsEditor editor = null;

	private final HexTextField score, level, lives, money, continueLives;
	/**
	 * Not final, because the constructor chooses between two ways of building it.
	 */
	private HexTextField continueCost;
	/**
	 * The object OK writes to; open replaces it each time the dialog is reused.
	 */
	private GameSettings settings;

	private GameSettingsEditor(final GameSettings settings) {
		super();
		this.settings = settings;
		setTitle(TextProvider.get("TitleGameSettings"));
		setLayout(new BorderLayout());

		// Three rows of four cells hold the six label and field pairs, two pairs per row.
		JPanel panel = new JPanel(new GridLayout(3, 4, 4, 4));
		panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		add(panel, BorderLayout.CENTER);
		panel.add(new JLabel(TextProvider.get("Score")));
		panel.add(score = new BCDTextField(3, settings.getScore(), true));
		panel.add(new JLabel(TextProvider.get("StartingLevel")));
		panel.add(level = new HexTextField(1, settings.getLevel()));
		panel.add(new JLabel(TextProvider.get("Money")));
		panel.add(money = new BCDTextField(3, settings.getMoney(), true));
		panel.add(new JLabel(TextProvider.get("Lives")));
		panel.add(lives = new BCDTextField(1, settings.getLives(), false));
		panel.add(new JLabel(TextProvider.get("ContinueCost")));
		try {
			continueCost = new BCDTextField(3, settings.getContinueCost(), true);
		} catch (IllegalStateException e) {
			// Fallback when the settings throw IllegalStateException for the continue cost: a
			// field of length 1 holding 0, shown blank and disabled.
			continueCost = new BCDTextField(1, 0, false);
			continueCost.setText("");
			continueCost.setEnabled(false);
		}
		panel.add(continueCost);
		panel.add(new JLabel(TextProvider.get("ContinueLives")));
		panel.add(continueLives = new BCDTextField(1, settings.getContinueLives(), false));

		JPanel down = new JPanel(new FlowLayout());
		JButton button = new JButton(TextProvider.get("ButtonOK"));
		button.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ae) {
				final int levelNumber = GameSettingsEditor.this.level.getValue();
				// The level must be 1 to 17, which the hex field shows as 01 to 11. Outside that
				// range an error is shown and nothing is written, and the dialog stays open.
				if (levelNumber < 1 || levelNumber > 17) {
					JOptionPane.showMessageDialog(GameSettingsEditor.this, TextProvider.get("MessageStartingLevelInvalid"), TextProvider.get("TitleStartingLevelInvalid"), JOptionPane.ERROR_MESSAGE);
					return;
				}
				// All six setters run as one transaction, and the level used is the value already
				// checked above.
				KiddEd.startTransaction(
					new Runnable() {
						@Override
						public void run() {
							GameSettings settings = GameSettingsEditor.this.settings;
							settings.setScore(GameSettingsEditor.this.score.getValue());
							settings.setLevel(levelNumber);
							settings.setLives(GameSettingsEditor.this.lives.getValue());
							settings.setMoney(GameSettingsEditor.this.money.getValue());
							settings.setContinueLives(GameSettingsEditor.this.continueLives.getValue());
							settings.setContinueCost(GameSettingsEditor.this.continueCost.getValue());
						}
					}
				);
				setVisible(false);
			}
		});
		JButton cancel = new JButton(TextProvider.get("ButtonCancel"));
		cancel.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				setVisible(false);
			}
		});
		down.add(button);
		down.add(cancel);
		add(down, BorderLayout.SOUTH);
		setResizable(false);
		this.getRootPane().setDefaultButton(button);
	}

	/**
	 * On first use this restores the saved position and size, centering on frame or packing if
	 * reading them throws NumberFormatException. Later calls reuse the same dialog.
	 */
	public static void open(JFrame frame, final GameSettings settings, Properties properties) {
		if (editor == null) {
			editor = new GameSettingsEditor(settings);
			try {
				editor.setLocation(properties.getInt("Window" + editor.getClass().getSimpleName() + "X"), properties.getInt("Window" + editor.getClass().getSimpleName() + "Y"));
			} catch (NumberFormatException e) {
				editor.setLocationRelativeTo(frame);
			}
			try {
				editor.setSize(properties.getInt("Window" + editor.getClass().getSimpleName() + "Width"), properties.getInt("Window" + editor.getClass().getSimpleName() + "Height"));
			} catch (NumberFormatException e) {
				editor.pack();
			}
		} else {
			// When the dialog is reused, the fields are refilled from the settings passed in now.
			// The OK handler writes to the settings object passed in now as well.
			editor.settings = settings;
			editor.score.setValue(settings.getScore());
			editor.level.setValue(settings.getLevel());
			editor.lives.setValue(settings.getLives());
			editor.money.setValue(settings.getMoney());
			editor.continueLives.setValue(settings.getContinueLives());
			// Same fallback as in the constructor when no continue cost can be read.
			try {
				editor.continueCost.setValue(settings.getContinueCost());
			} catch (IllegalStateException e) {
				editor.continueCost.setText("");
				editor.continueCost.setEnabled(false);
			}
		}
		// When no screen is found for the window's position, it is centered on frame again.
		if (ScreenUtilities.getScreen(editor) == null)
			editor.setLocationRelativeTo(frame);
		editor.setVisible(true);
	}

	public static void close() {
		if (editor != null)
			editor.setVisible(false);
	}

	/**
	 * After destroy the next open builds a new dialog from the settings it is given.
	 */
	public static void destroy() {
		if (editor != null)
			editor.dispose();
		editor = null;
	}

	/**
	 * Width and height are stored only for resizable windows, so for this fixed-size dialog only
	 * Open, X and Y are written.
	 */
	public static void saveState(Properties properties) {
		if (editor != null) {
			properties.setProperty("Window" + editor.getClass().getSimpleName() + "Open", editor.isVisible() + "");
			properties.setProperty("Window" + editor.getClass().getSimpleName() + "X", editor.getX() + "");
			properties.setProperty("Window" + editor.getClass().getSimpleName() + "Y", editor.getY() + "");
			if (editor.isResizable()) {
				properties.setProperty("Window" + editor.getClass().getSimpleName() + "Width", editor.getWidth() + "");
				properties.setProperty("Window" + editor.getClass().getSimpleName() + "Height", editor.getHeight() + "");
			}
		}
	}

}
