/*
 * Keeps a list of recently used files, newest first and capped at a fixed length. The list is read
 * from and written to a Properties object under keys made of a prefix plus an index. It also
 * builds radio-button menu items, one per file that still exists. Whether each item starts
 * selected, and what happens when it is clicked, are left to the MenuItemActions callbacks given
 * at construction.
 */
package common;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JRadioButtonMenuItem;

public class RecentFilesList implements Iterable<File> {

	/**
	 * Callbacks used by the generated menu items: isSelected sets each item's initial radio state,
	 * and actionPerformed receives the item's file when it is clicked.
	 */
	public interface MenuItemActions {
		boolean isSelected(File file);
		void actionPerformed(File file);
	}

	/**
	 * Ordered newest first; add keeps it at most size entries long.
	 */
	private final LinkedList<File> files;
	private final int size;
	/**
	 * Key prefix: entry i is stored under propertyName + i, so with size 3 the keys are
	 * propertyName0 to propertyName2.
	 */
	private final String propertyName;
	private final MenuItemActions actions;

	public RecentFilesList(final String propertyName, final int size, final MenuItemActions actions) {
		super();
		files = new LinkedList<File>();
		if (propertyName == null) {
			throw new IllegalArgumentException("propertyName must not be null.");
		}
		if (size <= 0) {
			throw new IllegalArgumentException("size must be greater than 0.");
		}
		if (actions == null) {
			throw new IllegalArgumentException("actions must not be null.");
		}
		this.propertyName = propertyName;
		this.size = size;
		this.actions = actions;
	}

	public void add(final File file) {
		if (file == null) {
			throw new IllegalArgumentException("file must not be null.");
		}
		// Removing first moves an existing equal File to the front instead of keeping two copies;
		// with size 3, adding a to [b,a,c] gives [a,b,c], while adding d to [a,b,c] gives
		// [d,a,b,c] and the last element c is dropped.
		files.remove(file);
		files.addFirst(file);
		if (files.size() > size) {
			files.removeLast();
		}
	}

	/**
	 * Reads indices 0 to size-1 and skips missing keys, so the stored order is kept even with
	 * gaps; entries are appended after any files already in the list.
	 */
	public void load(final Properties properties) {
		File file;
		for (int i = 0; i < size; i++) {
			if (properties.getProperty(propertyName + i) != null) {
				file = new File(properties.getProperty(propertyName + i));
				files.add(file);
			}
		}
	}

	public void save(final Properties properties) {
		int i = 0;
		for (final File file : files) {
			// Keys are numbered from 0 in list order, so the newest file is saved at index 0 and
			// comes back first on load.
			properties.setProperty(propertyName + i++, file.getAbsolutePath());
		}
	}

	public List<JRadioButtonMenuItem> generateMenuItems() {
		// Local copy so the anonymous listeners capture it.
		final MenuItemActions actions = this.actions;
		final List<JRadioButtonMenuItem> menuItems = new LinkedList<JRadioButtonMenuItem>();
		JRadioButtonMenuItem menuItem;
		for (final File file : files) {
			// Files missing from disk get no menu item but stay in the list, so they are still
			// saved.
			if (file.exists()) {
				menuItem = new JRadioButtonMenuItem(file.getName(), actions.isSelected(file));
				menuItem.setToolTipText(file.getAbsolutePath());
				menuItems.add(menuItem);
				menuItem.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(final ActionEvent event) {
						// Each listener passes the file of its own loop iteration.
						actions.actionPerformed(file);
					}
				});
			}
		}
		return menuItems;
	}

	public boolean isEmpty() {
		return files.isEmpty();
	}

	@Override
	public Iterator<File> iterator() {
		return files.iterator();
	}

}
