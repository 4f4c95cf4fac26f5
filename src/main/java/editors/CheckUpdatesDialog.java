/*
 * A modal dialog for choosing update behaviour and for checking for an update on demand. The
 * constructor builds the layout, selects the radio button that matches the given result, then
 * packs and shows itself. Because the dialog is modal, the constructor returns only once it is
 * hidden or disposed. OK stores the chosen constant and hides the dialog. Cancel, Escape and the
 * close box dispose it without touching result, so getResult then returns the value passed in,
 * which is -1 from the one-argument constructor.
 */
package editors;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.KeyStroke;

public class CheckUpdatesDialog extends JDialog {
	public static final int UPDATE_NEVERCHECK = 0; // don't check for updates
	public static final int UPDATE_AUTOCHECK = 1;
	public static final int UPDATE_AUTOINSTALL = 2; // check for updates and auto install

	/**
	 * Starts as the constructor argument and is overwritten only by OK.
	 */
	private int result;
	private final JRadioButton autoInstall = new JRadioButton(TextProvider.get("UpdateAuto"));
	private final JRadioButton autoCheck = new JRadioButton(TextProvider.get("UpdateManual"));
	private final JRadioButton neverCheck = new JRadioButton(TextProvider.get("UpdateNever"));
	private final JLabel updateStatus = new JLabel(TextProvider.get("UpdateStatus") + ": " + TextProvider.get("Unknown"));
	private final JButton checkForUpdates = new JButton(TextProvider.get("UpdateCheck"));
	private final JButton updateNow = new JButton(TextProvider.get("UpdateNow"));
	/**
	 * Holds the check and update-now buttons, which swap visibility once an update is found.
	 */
	private final JPanel northNorth = new JPanel();

	public CheckUpdatesDialog(JFrame parent) {
		this(parent, -1);
	}

	public CheckUpdatesDialog(JFrame parent, int result) {
		super(parent, KiddEd.TITLE + " - " + TextProvider.get("UpdateBehaviour"), true);
		JPanel north = new JPanel(new BorderLayout());
		north.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		add(north, BorderLayout.NORTH);

		north.add(northNorth, BorderLayout.NORTH);
		northNorth.add(checkForUpdates);
		northNorth.add(updateNow);
		updateNow.setVisible(false);
		north.add(updateStatus, BorderLayout.CENTER);

		// Local final copies of the fields, used by the anonymous listeners below; they refer to
		// the same components.
		final JRadioButton autoInstall = this.autoInstall;
		final JRadioButton autoCheck = this.autoCheck;
		final JLabel updateStatus = this.updateStatus;
		final JButton checkForUpdates = this.checkForUpdates;
		final JButton updateNow = this.updateNow;
		checkForUpdates.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ae) {
				try {
					// The check runs inside the button's listener on the event thread, so the
					// dialog waits until KiddEd.isUpdateAvailable returns; any exception's message
					// goes to the status label.
					if (KiddEd.isUpdateAvailable()) {
						updateStatus.setText("Update Status: An update is available");
						checkForUpdates.setVisible(false);
						updateNow.setVisible(true);
					}
					else
						updateStatus.setText(TextProvider.get("UpdateStatus") + ": " + KiddEd.TITLE + " " + TextProvider.get("UpdateUpToDate") + ".");
				} catch (Exception e) {
					updateStatus.setText(TextProvider.get("UpdateCouldntCheck") + ":\n" + e.getMessage());
				}
				// Repack so the window fits the new status text or the swapped buttons.
				pack();
			}
		});
		updateNow.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				KiddEd.checkUpdates(true, false);
			}
		});

		JButton ok = new JButton(TextProvider.get("ButtonOK"));
		Action cancelAction = new AbstractAction(TextProvider.get("ButtonCancel")) {
			@Override
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		};
		JButton cancel = new JButton(cancelAction);
		// Escape is bound to the same action as Cancel, which disposes the dialog.
		this.getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "Cancel");
		this.getRootPane().getActionMap().put("Cancel", cancel.getAction());
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);

		JPanel updateGrp = new JPanel(new GridLayout(3, 1));
		updateGrp.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		ButtonGroup buttonGroup = new ButtonGroup();
		buttonGroup.add(autoInstall);
		buttonGroup.add(autoCheck);
		buttonGroup.add(neverCheck);
		updateGrp.add(autoInstall);
		updateGrp.add(autoCheck);
		updateGrp.add(neverCheck);
		add(updateGrp, BorderLayout.CENTER);

		JPanel buttonPanel = new JPanel();
		buttonPanel.add(ok);
		buttonPanel.add(cancel);
		add(buttonPanel, BorderLayout.SOUTH);

		ok.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				if (autoInstall.isSelected())
					CheckUpdatesDialog.this.result = UPDATE_AUTOINSTALL;
				else if (autoCheck.isSelected())
					CheckUpdatesDialog.this.result = UPDATE_AUTOCHECK;
				else
					CheckUpdatesDialog.this.result = UPDATE_NEVERCHECK;
				CheckUpdatesDialog.this.setVisible(false);
			}
		});
		// Enter presses OK.
		this.getRootPane().setDefaultButton(ok);

		this.result = result;
		// All three are cleared before the switch, which selects one. Any value other than the
		// three constants, such as -1, selects auto install.
		autoInstall.setSelected(false);
		autoCheck.setSelected(false);
		neverCheck.setSelected(false);
		switch (result) {
		case UPDATE_AUTOINSTALL: autoInstall.setSelected(true); break;
		case UPDATE_AUTOCHECK: autoCheck.setSelected(true); break;
		case UPDATE_NEVERCHECK: neverCheck.setSelected(true); break;
		default: autoInstall.setSelected(true); break;
		}

		pack();
		setLocationRelativeTo(parent);
		// Execution waits here until the dialog is hidden or disposed.
		setVisible(true);
		// dialog is modal, so we don't need to do anything else
	}

	public int getResult() {
		return result;
	}
}
