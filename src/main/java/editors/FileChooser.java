/*
 * A file chooser that asks before a save overwrites an existing file; each constructor just passes
 * its arguments to JFileChooser.
 */
package editors;

import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileSystemView;

public class FileChooser extends JFileChooser {
	public FileChooser() {
		super();
	}

	public FileChooser(File currentDirectory) {
		super(currentDirectory);
	}

	public FileChooser(FileSystemView fileSystemView) {
		super(fileSystemView);
	}

	public FileChooser(String currentDirectoryPath) {
		super(currentDirectoryPath);
	}

	public FileChooser(File currentDirectory, FileSystemView fileSystemView) {
		super(currentDirectory, fileSystemView);
	}

	public FileChooser(String currentDirectoryPath, FileSystemView fileSystemView) {
		super(currentDirectoryPath, fileSystemView);
	}

	@Override
	public void approveSelection() {
		// Only save dialogs ask for confirmation. Any answer other than Yes returns without
		// approving, so the chooser stays open for another choice.
		if (getDialogType() == JFileChooser.SAVE_DIALOG) {
			if (getSelectedFile().exists()) {
				int result = JOptionPane.showConfirmDialog(
					this,
					getSelectedFile().getName() + " " + TextProvider.get("MessageAlreadyExists"),
					TextProvider.get("TitleApproveSaveAs"),
					JOptionPane.YES_NO_OPTION
				);
				if (result != JOptionPane.YES_OPTION)
					return;
			}
		}
		super.approveSelection();
	}
}
