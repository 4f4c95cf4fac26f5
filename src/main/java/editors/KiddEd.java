package editors;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;
import javax.swing.filechooser.FileNameExtensionFilter;

import changes.Changable;
import changes.Change;
import changes.ChangeStateListener;
import changes.ChangeWatcher;
import common.MenuItem;
import common.Properties;
import common.RecentFilesList;
import common.SourceUtilities;
import data.GameSettings;
import data.Physics;
import patching.IPS;
import util.io.IOUtilities;

/**
 * The main class: holds the ROM being edited beside the original, the undo history of its
 * transactions, the settings and the main window.
 */
public class KiddEd {
	public static final String TITLE = "KiddEd 1.0";
	public static final String[] LEVEL_NAMES = new String[17];
	public static final Runnable NOP = new Runnable() {
		public void run() {
		}
	};
	public static Properties properties = new Properties(createDefaults());
	public static RecentFilesList recentFiles = new RecentFilesList("RecentFile", 8, new RecentFilesList.MenuItemActions() {
		public boolean isSelected(File file) {
			return file.equals(currentFile);
		}

		public void actionPerformed(File file) {
			if (askToSave())
				open(file);
		}
	});
	public static JFrame window;

	static final String SETTINGS_FILE = "KiddEd.properties";
	/** A patch that changes more than this share of the ROM gets a warning before it is applied. */
	static final int BIG_PATCH_DIVISOR = 4;
	private static final int UNDO_SIZE = 100;
	/** The update site the texts name; the UpdateSite setting points elsewhere. */
	static final String DEFAULT_UPDATE_SITE = "http://updates.example";
	/** On the update site: the newest version's number, and the program. */
	static final String UPDATE_VERSION = "version", UPDATE_PROGRAM = "kidded.jar";
	private static final int UPDATE_TIMEOUT = 10000;

	private static int[] rom = new int[0];
	private static int[] original = new int[0];
	private static File originalFile;
	private static File currentFile;
	private static final ChangeWatcher changeWatcher = new ChangeWatcher(UNDO_SIZE);
	/** The open transaction: written to by runnables and by the writes that commit() records. */
	private static Transaction transaction;
	private static int depth;
	/** Set while undo, redo or a rollback writes old bytes back, which are not recorded again. */
	private static boolean replaying;
	private static MenuItem undoItem, redoItem;
	private static JMenu editors;

	// the data of the loaded ROM that the editors show
	private static GameSettings gameSettings;
	private static Physics physics;

	static {
		for (int i = 0; i < LEVEL_NAMES.length; i++)
			LEVEL_NAMES[i] = TextProvider.get("LevelName" + i);
	}

	private static Properties createDefaults() {
		Properties defaults = new Properties();
		defaults.setProperty("PhysicsUnit", "0");
		defaults.setProperty("UpdateSite", DEFAULT_UPDATE_SITE);
		defaults.setProperty("UpdateBehaviour", "" + CheckUpdatesDialog.UPDATE_AUTOCHECK);
		return defaults;
	}

	/**
	 * A Changable with the code it was registered with for a transaction.
	 */
	public static class TransactionObject {
		private final Changable object;
		private final int data;

		public TransactionObject(Changable object, int data) {
			this.object = object;
			this.data = data;
		}

		public Changable getObject() {
			return object;
		}

		public int getData() {
			return data;
		}
	}

	/**
	 * A change that keeps growing while its transaction is open: the Change sees the object list
	 * as a view, and the old bytes are read from the map whenever it is undone.
	 */
	private static final class Transaction extends Change {
		private final List<TransactionObject> objects;
		private final Map<Integer, Integer> oldValues = new LinkedHashMap<>();
		private boolean recorded;

		Transaction() {
			this(new ArrayList<TransactionObject>());
		}

		private Transaction(List<TransactionObject> objects) {
			super(objects, (int[][]) null);
			this.objects = objects;
		}

		@Override
		public int[][] getOldData() {
			int[][] data = new int[oldValues.size()][];
			int i = 0;
			for (Map.Entry<Integer, Integer> entry : oldValues.entrySet())
				data[i++] = new int[] { entry.getKey(), entry.getValue() };
			return data;
		}
	}

	// ROM access

	public static int[][] getROM() {
		return new int[][] { rom, original };
	}

	public static int readByte(int address) {
		return rom[address];
	}

	public static int readWord(int address) {
		return rom[address] | rom[address + 1] << 8;
	}

	public static int[] readBytes(int[] data, int address) {
		System.arraycopy(rom, address, data, 0, data.length);
		return data;
	}

	/**
	 * Writes a byte and records the old one in the open transaction. Returns the old value.
	 */
	public static int writeByte(int address, int value) {
		int old = rom[address];
		if (!replaying) {
			if (transaction == null)
				transaction = new Transaction();
			if (!transaction.oldValues.containsKey(address))
				transaction.oldValues.put(address, old);
		}
		rom[address] = value & 0xFF;
		return old;
	}

	public static void writeWord(int address, int value) {
		writeByte(address, value & 0xFF);
		writeByte(address + 1, value >> 8 & 0xFF);
	}

	public static void writeBytes(int[] data, int address) {
		for (int i = 0; i < data.length; i++)
			writeByte(address + i, data[i]);
	}

	/** Fills from (inclusive) to (exclusive). */
	public static void fill(int from, int to, int value) {
		for (int i = from; i < to; i++)
			writeByte(i, value);
	}

	public static void copyBytes(int from, int to, int length) {
		writeBytes(Arrays.copyOfRange(rom, from, from + length), to);
	}

	public static void flipBitInByte(int address, int bit) {
		writeByte(address, rom[address] ^ 1 << bit);
	}

	public static void shiftByteRight(int address, int count) {
		writeByte(address, rom[address] >> count);
	}

	public static void orByteWith(int address, int value) {
		writeByte(address, rom[address] | value);
	}

	public static void incByte(int address) {
		writeByte(address, rom[address] + 1);
	}

	/** Whether the byte differs from the original ROM. */
	public static boolean isChanged(int address) {
		return address >= original.length || rom[address] != original[address];
	}

	/** Whether any byte from (inclusive) to (exclusive) differs from the original ROM. */
	public static boolean isChanged(int from, int to) {
		for (int i = from; i < to; i++)
			if (isChanged(i))
				return true;
		return false;
	}

	public static void restoreBytes(int address, int length) {
		for (int i = address; i < address + length; i++)
			writeByte(i, original[i]);
	}

	/** Writes every byte the patch touches, growing the ROM when the patch reaches past it. */
	public static void applyPatch(IPS patch) {
		int[] patched = patch.apply(rom);
		if (patched.length > rom.length)
			rom = Arrays.copyOf(rom, patched.length);
		for (int address : patch.getAffectedLocations())
			writeByte(address, patched[address]);
	}

	// Banks and addresses

	public static int READ_BYTE(int address, int bank) {
		return readByte(RESOLVE_ADDRESS(address, bank));
	}

	public static int READ_WORD(int address, int bank) {
		return readWord(RESOLVE_ADDRESS(address, bank));
	}

	/** A Z80 address in the fixed area stays as it is; one in slot 2 lies in the given bank. */
	public static int RESOLVE_ADDRESS(int address, int bank) {
		if (address < 0x8000)
			return address;
		return RESOLVE_ADDRESS1(address, bank);
	}

	/** An address in any slot taken as an offset into the given bank. */
	public static int RESOLVE_ADDRESS1(int address, int bank) {
		return (bank & 0x3F) * 0x4000 + (address & 0x3FFF);
	}

	public static void copyFromROM(int romAddress, int[] memory, int memoryAddress, int length) {
		System.arraycopy(rom, romAddress, memory, memoryAddress, Math.max(0, Math.min(length, rom.length - romAddress)));
	}

	/** Maps a bank into slot 1 the way a write to 0xFFFE does, and keeps the value there. */
	public static void loadBank1(int[] memory, int bank) {
		copyFromROM(RESOLVE_ADDRESS1(0, bank), memory, 0x4000, 0x4000);
		memory[0xFFFE] = bank;
	}

	/** Maps a bank into slot 2 the way a write to 0xFFFF does, and keeps the value there. */
	public static void loadBank2(int[] memory, int bank) {
		copyFromROM(RESOLVE_ADDRESS1(0, bank), memory, 0x8000, 0x4000);
		memory[0xFFFF] = bank;
	}

	// Transactions

	/**
	 * Runs the runnable as one undoable change. A nested call joins the running one. When the
	 * runnable throws, its writes are rolled back and the exception is dropped.
	 */
	public static void startTransaction(Runnable runnable) {
		if (depth > 0) {
			runnable.run();
			return;
		}
		closeTransaction();
		Transaction t = new Transaction();
		transaction = t;
		depth = 1;
		try {
			runnable.run();
		} catch (RuntimeException e) {
			depth = 0;
			transaction = null;
			rollback(t);
			return;
		} finally {
			depth = 0;
		}
		finish(t);
		// Only the drag idiom startTransaction(NOP) ... commit() keeps the transaction open.
		if (runnable != NOP)
			transaction = null;
	}

	/** Records the writes made since the transaction started in its undo entry. */
	public static void commit() {
		if (transaction != null)
			finish(transaction);
	}

	public static void addTransactionObject(Changable object, int data) {
		if (transaction == null)
			transaction = new Transaction();
		for (TransactionObject o : transaction.objects)
			if (o.getObject() == object && o.getData() == data)
				return;
		transaction.objects.add(new TransactionObject(object, data));
	}

	private static void finish(Transaction t) {
		// A change that no object names gets no undo entry: its bytes are kept as written.
		if (t.objects.isEmpty())
			return;
		if (!t.recorded) {
			t.recorded = true;
			changeWatcher.addChange(t);
		}
		fireChange(t);
	}

	private static void closeTransaction() {
		if (transaction != null && !transaction.recorded)
			finish(transaction);
		transaction = null;
	}

	private static void rollback(Transaction t) {
		for (int[] old : t.getOldData())
			rom[old[0]] = old[1];
		fireChange(t);
	}

	private static void fireChange(Change change) {
		List<Changable> fired = new ArrayList<>();
		for (TransactionObject o : change.getTransactionObjects())
			if (!fired.contains(o.getObject())) {
				fired.add(o.getObject());
				o.getObject().fireChangeOccurred(change);
			}
	}

	public static void undo(Changable resource) {
		replay(() -> changeWatcher.undo(resource));
	}

	public static void redo(Changable resource) {
		replay(() -> changeWatcher.redo(resource));
	}

	static void undo() {
		replay(changeWatcher::undo);
	}

	static void redo() {
		replay(changeWatcher::redo);
	}

	/** Runs an undo or redo, whose writes of old bytes are not recorded again. */
	private static void replay(Runnable undoOrRedo) {
		closeTransaction();
		replaying = true;
		try {
			undoOrRedo.run();
		} finally {
			replaying = false;
		}
	}

	public static boolean canUndo(Changable resource) {
		return changeWatcher.canUndo(resource);
	}

	public static boolean canRedo(Changable resource) {
		return changeWatcher.canRedo(resource);
	}

	// Files

	private static int[] readFile(File file) throws IOException {
		InputStream in = new FileInputStream(file);
		try {
			byte[] bytes = IOUtilities.toByteArray(in);
			int[] data = new int[bytes.length];
			for (int i = 0; i < bytes.length; i++)
				data[i] = bytes[i] & 0xFF;
			return data;
		} finally {
			in.close();
		}
	}

	/**
	 * Whether the Master System header at 0x7FF0 holds "TMR SEGA" and a checksum that matches
	 * the range its size code names (the header itself left out).
	 */
	static boolean hasValidChecksum(int[] data) {
		if (data.length < 0x8000)
			return false;
		for (int i = 0; i < 8; i++)
			if (data[0x7FF0 + i] != "TMR SEGA".charAt(i))
				return false;
		int size;
		switch (data[0x7FFF] & 0x0F) {
		case 0xA: size = 0x2000; break;
		case 0xB: size = 0x4000; break;
		case 0xC: size = 0x8000; break;
		case 0xD: size = 0xC000; break;
		case 0xE: size = 0x10000; break;
		case 0xF: size = 0x20000; break;
		case 0x0: size = 0x40000; break;
		case 0x1: size = 0x80000; break;
		case 0x2: size = 0x100000; break;
		default: return false;
		}
		if (size > data.length)
			return false;
		// a ROM of 32 KiB or less leaves out its last 16 bytes, where the header would be
		int end = size <= 0x8000 ? size - 0x10 : size;
		int sum = 0;
		for (int i = 0; i < end; i++)
			if (i < 0x7FF0 || i >= 0x8000)
				sum += data[i];
		return (sum & 0xFFFF) == (data[0x7FFA] | data[0x7FFB] << 8);
	}

	/** Takes the file as the original ROM and keeps its path in the settings. */
	static void loadOriginalROM(File file) throws IOException {
		original = readFile(file);
		originalFile = file;
		properties.setProperty("OriginalROM", file.getAbsolutePath());
	}

	/** Starts a new game from the original ROM's bytes. */
	static void newROM() {
		load(original.clone(), null);
	}

	/** Opens a ROM file as it is, or an .ips patch applied to the original ROM. */
	static void openFile(File file) throws IOException {
		int[] data;
		if (isPatch(file))
			data = new IPS(file).apply(original);
		else {
			data = readFile(file);
			if (originalFile == null) {
				original = data.clone();
				originalFile = file;
			}
		}
		load(data, file);
		recentFiles.add(file);
	}

	private static void load(int[] data, File file) {
		rom = data;
		currentFile = file;
		transaction = null;
		changeWatcher.reset();
		destroyEditors();
		gameSettings = new GameSettings();
		physics = new Physics();
	}

	/** Closes the editors for good, so that they show the new ROM when opened again. */
	private static void destroyEditors() {
		GameSettingsEditor.destroy();
		PhysicsEditor.destroy();
	}

	/** Writes the ROM, or an IPS patch against the original ROM when the name ends in .ips. */
	static void saveFile(File file) throws IOException {
		closeTransaction();
		if (isPatch(file))
			new IPS(rom, originalFile).writeToFile(file);
		else {
			byte[] bytes = new byte[rom.length];
			for (int i = 0; i < rom.length; i++)
				bytes[i] = (byte) rom[i];
			OutputStream out = new FileOutputStream(file);
			try {
				out.write(bytes);
			} finally {
				out.close();
			}
		}
		currentFile = file;
		changeWatcher.clearChangesFlag();
		recentFiles.add(file);
	}

	/** Applies a patch onto the current ROM; it can't be undone, so the history is dropped. */
	static void applyPatchFile(IPS patch) {
		closeTransaction();
		applyPatch(patch);
		transaction = null;
		changeWatcher.hideChanges();
	}

	static boolean isBigPatch(IPS patch) {
		return patch.getAffectedLocations().length > rom.length / BIG_PATCH_DIVISOR;
	}

	private static boolean isPatch(File file) {
		return file.getName().toLowerCase().endsWith(".ips");
	}

	// Settings

	/** The folder of the running jar, or of the classes when run from a build. */
	public static File getHomeDirectory() {
		File location = SourceUtilities.getLocation(KiddEd.class);
		if (location == null)
			return new File(".");
		return location.isFile() ? location.getAbsoluteFile().getParentFile() : location;
	}

	static void loadSettings() {
		File file = new File(getHomeDirectory(), SETTINGS_FILE);
		if (file.exists())
			try {
				InputStream in = new FileInputStream(file);
				properties.load(in);
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		recentFiles.load(properties);
	}

	static void saveSettings() {
		recentFiles.save(properties);
		GameSettingsEditor.saveState(properties);
		PhysicsEditor.saveState(properties);
		try {
			OutputStream out = new FileOutputStream(new File(getHomeDirectory(), SETTINGS_FILE));
			properties.store(out, TITLE);
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** Saves the settings and starts the program again in a new process. */
	public static void restart() {
		saveSettings();
		try {
			new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
					System.getProperty("java.class.path"), KiddEd.class.getName()).inheritIO().start();
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		System.exit(0);
	}

	// Updates

	private static URLConnection openUpdateSite(String name) throws IOException {
		URLConnection connection = new URL(properties.getProperty("UpdateSite") + "/" + name).openConnection();
		connection.setConnectTimeout(UPDATE_TIMEOUT);
		connection.setReadTimeout(UPDATE_TIMEOUT);
		return connection;
	}

	/** Whether the update site has a newer version than TITLE's; throws when it can't be reached. */
	public static boolean isUpdateAvailable() throws IOException {
		InputStream in = openUpdateSite(UPDATE_VERSION).getInputStream();
		try {
			String[] newest = new String(IOUtilities.toByteArray(in), "UTF-8").trim().split("\\.");
			String[] running = TITLE.substring(TITLE.lastIndexOf(' ') + 1).split("\\.");
			for (int i = 0; i < Math.max(newest.length, running.length); i++) {
				int difference = (i < newest.length ? Integer.parseInt(newest[i]) : 0) - (i < running.length ? Integer.parseInt(running[i]) : 0);
				if (difference != 0)
					return difference > 0;
			}
			return false;
		} catch (NumberFormatException e) {
			throw new IOException("Invalid version: " + e.getMessage());
		} finally {
			in.close();
		}
	}

	/** Downloads the program from the update site and puts it in place of the file given. */
	static void installUpdate(File program) throws IOException {
		File download = new File(program.getAbsoluteFile().getParentFile(), UPDATE_PROGRAM + ".download");
		InputStream in = openUpdateSite(UPDATE_PROGRAM).getInputStream();
		try {
			Files.copy(in, download.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} finally {
			in.close();
		}
		Files.move(download.toPath(), program.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	/**
	 * Checks for a newer version and installs it, asking first unless install is set. Silent keeps
	 * it from telling anything when there is nothing to do or the check fails.
	 */
	public static void checkUpdates(boolean install, boolean silent) {
		String failed = TextProvider.get("MessageUpdateFailed").replace("{}", TITLE);
		try {
			if (!isUpdateAvailable()) {
				if (!silent)
					JOptionPane.showMessageDialog(window, TITLE + " " + TextProvider.get("UpdateUpToDate") + ".");
				return;
			}
		} catch (IOException e) {
			if (!silent)
				JOptionPane.showMessageDialog(window, failed + "\n" + e.getMessage(), TextProvider.get("TitleUpdateFailed"), JOptionPane.ERROR_MESSAGE);
			return;
		}
		if (!install && JOptionPane.showConfirmDialog(window, TextProvider.get("MessageUpdateAvailable").replace("{}", TITLE),
				TextProvider.get("TitleUpdateAvailable"), JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION)
			return;
		try {
			File program = SourceUtilities.getLocation(KiddEd.class);
			if (program == null || !program.isFile())
				throw new IOException("Not started from a program file.");
			installUpdate(program);
			JOptionPane.showMessageDialog(window, TextProvider.get("MessageUpdateSuccessful"));
		} catch (IOException e) {
			JOptionPane.showMessageDialog(window, failed + "\n" + e.getMessage(), TextProvider.get("TitleUpdateFailed"), JOptionPane.ERROR_MESSAGE);
		}
	}

	public static JPanel wrapComponent(Component component) {
		JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
		panel.add(component);
		return panel;
	}

	// The main window

	public static void main(String[] args) {
		loadSettings();
		if (properties.getProperty("Language") != null)
			TextProvider.setLanguage(properties.getProperty("Language"));
		if (properties.getProperty("OriginalROM") != null)
			try {
				loadOriginalROM(new File(properties.getProperty("OriginalROM")));
			} catch (IOException e) {
				e.printStackTrace();
			}
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				createWindow();
				final int updates = properties.getInt("UpdateBehaviour");
				if (updates != CheckUpdatesDialog.UPDATE_NEVERCHECK)
					new Thread(new Runnable() {
						public void run() {
							checkUpdates(updates == CheckUpdatesDialog.UPDATE_AUTOINSTALL, true);
						}
					}).start();
				if (Boolean.parseBoolean(properties.getProperty("OpenMostRecentOnStartup")) && !recentFiles.isEmpty())
					open(recentFiles.iterator().next());
			}
		});
	}

	private static MenuItem addMenuItem(JMenu menu, String key, int accelerator, ActionListener listener) {
		MenuItem item = new MenuItem(TextProvider.get(key));
		if (accelerator != 0)
			item.setAccelerator(KeyStroke.getKeyStroke(accelerator, java.awt.Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()));
		item.addActionListener(listener);
		menu.add(item);
		return item;
	}

	private static void createWindow() {
		window = new JFrame();
		window.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		window.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				exit();
			}
		});
		JMenuBar bar = new JMenuBar();
		JMenu file = new JMenu(TextProvider.get("MenuFile"));
		addMenuItem(file, "MenuSelectROM", 0, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				selectOriginalROM();
			}
		});
		addMenuItem(file, "MenuNew", KeyEvent.VK_N, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (askToSave() && (originalFile != null || selectOriginalROM())) {
					newROM();
					updateWindow();
				}
			}
		});
		addMenuItem(file, "MenuOpen", KeyEvent.VK_O, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (!askToSave())
					return;
				JFileChooser chooser = createChooser("TitleOpenGame", "FilterAllSupported", "sms", "ips");
				if (chooser.showOpenDialog(window) == JFileChooser.APPROVE_OPTION)
					open(chooser.getSelectedFile());
			}
		});
		JMenu recent = new JMenu(TextProvider.get("MenuOpenRecent"));
		recent.addMenuListener(new KiddEd$31(recent));
		file.add(recent);
		addMenuItem(file, "MenuSave", KeyEvent.VK_S, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				save(currentFile);
			}
		});
		addMenuItem(file, "MenuSaveAs", 0, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				save(null);
			}
		});
		addMenuItem(file, "MenuApplyPatch", 0, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JFileChooser chooser = createChooser("TitleOpenGame", "FilterIPS", "ips");
				if (chooser.showOpenDialog(window) != JFileChooser.APPROVE_OPTION)
					return;
				try {
					IPS patch = new IPS(chooser.getSelectedFile());
					if (!isBigPatch(patch) || JOptionPane.showConfirmDialog(window, TextProvider.get("MessageWarningBigPatch"),
							TextProvider.get("TitleWarningBigPatch"), JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
						applyPatchFile(patch);
				} catch (IOException ex) {
					JOptionPane.showMessageDialog(window, TextProvider.get("MessageErrorLoadFile"), TextProvider.get("TitleErrorLoadFile"), JOptionPane.ERROR_MESSAGE);
				}
				updateWindow();
			}
		});
		file.addSeparator();
		addMenuItem(file, "MenuExit", KeyEvent.VK_Q, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				exit();
			}
		});
		bar.add(file);

		final JMenu edit = new JMenu(TextProvider.get("MenuEdit"));
		undoItem = addMenuItem(edit, "MenuUndo", KeyEvent.VK_Z, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				undo();
			}
		});
		redoItem = addMenuItem(edit, "MenuRedo", KeyEvent.VK_Y, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				redo();
			}
		});
		edit.addMenuListener(new MenuListener() {
			public void menuSelected(MenuEvent e) {
				closeTransaction();
				updateWindow();
			}

			public void menuDeselected(MenuEvent e) {
			}

			public void menuCanceled(MenuEvent e) {
			}
		});
		bar.add(edit);

		editors = new JMenu(TextProvider.get("MenuEditors"));
		addMenuItem(editors, "MenuGameSettings", 0, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				GameSettingsEditor.open(window, gameSettings, properties);
			}
		});
		addMenuItem(editors, "MenuPhysics", 0, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				PhysicsEditor.open(window, physics, properties);
			}
		});
		bar.add(editors);

		JMenu settings = new JMenu(TextProvider.get("MenuSettings"));
		JMenu language = new JMenu(TextProvider.get("MenuLanguage"));
		language.addMenuListener(new KiddEd$68(language));
		settings.add(language);
		bar.add(settings);

		JMenu help = new JMenu(TextProvider.get("MenuHelp"));
		addMenuItem(help, "MenuConfigureUpdates", 0, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				properties.setProperty("UpdateBehaviour", "" + new CheckUpdatesDialog(window, properties.getInt("UpdateBehaviour")).getResult());
			}
		});
		bar.add(help);
		window.setJMenuBar(bar);

		JPanel content = new JPanel(new BorderLayout());
		content.setPreferredSize(new Dimension(768, 576));
		window.setContentPane(content);
		changeWatcher.addChangeStateListener(new ChangeStateListener() {
			public void changeStateChanged() {
				updateWindow();
			}
		});
		updateWindow();
		window.pack();
		window.setLocationRelativeTo(null);
		window.setVisible(true);
	}

	private static void updateWindow() {
		if (window == null)
			return;
		window.setTitle(TextProvider.get("Title") + (currentFile == null ? "" : " - " + currentFile.getName())
				+ (changeWatcher.hasChanges() ? " *" : ""));
		editors.setEnabled(rom.length > 0);
		undoItem.setEnabled(changeWatcher.canUndo());
		undoItem.setText(TextProvider.get("MenuUndo") + (changeWatcher.canUndo() ? " " + changeWatcher.getUndoChangeName() : ""));
		redoItem.setEnabled(changeWatcher.canRedo());
		redoItem.setText(TextProvider.get("MenuRedo") + (changeWatcher.canRedo() ? " " + changeWatcher.getRedoChangeName() : ""));
	}

	private static JFileChooser createChooser(String title, String filter, String... extensions) {
		JFileChooser chooser = new FileChooser(currentFile != null ? currentFile.getParentFile() : originalFile);
		chooser.setDialogTitle(TextProvider.get(title));
		chooser.setFileFilter(new FileNameExtensionFilter(TextProvider.get(filter), extensions));
		return chooser;
	}

	/**
	 * Asks for the original ROM until the user keeps one; a wrong checksum asks whether to choose
	 * another. Returns whether one was taken.
	 */
	static boolean selectOriginalROM() {
		while (true) {
			JFileChooser chooser = createChooser("TitleSelectROM", "FilterROM", "sms");
			if (chooser.showOpenDialog(window) != JFileChooser.APPROVE_OPTION)
				return false;
			try {
				int[] data = readFile(chooser.getSelectedFile());
				if (!hasValidChecksum(data) && JOptionPane.showConfirmDialog(window, TextProvider.get("MessageWarningLoadROM"),
						TextProvider.get("TitleWarningLoadROM"), JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
					continue;
				loadOriginalROM(chooser.getSelectedFile());
				return true;
			} catch (IOException e) {
				JOptionPane.showMessageDialog(window, TextProvider.get("MessageErrorLoadROM"), TextProvider.get("TitleErrorLoadROM"), JOptionPane.ERROR_MESSAGE);
			}
		}
	}

	private static void open(File file) {
		try {
			if (isPatch(file) && originalFile == null && !selectOriginalROM())
				return;
			openFile(file);
		} catch (IOException e) {
			JOptionPane.showMessageDialog(window, TextProvider.get("MessageErrorLoadFile"), TextProvider.get("TitleErrorLoadFile"), JOptionPane.ERROR_MESSAGE);
		}
		updateWindow();
	}

	/** Saves to the file, or asks for one when it is null. Returns whether it was saved. */
	private static boolean save(File file) {
		if (rom.length == 0)
			return false;
		if (file == null) {
			JFileChooser chooser = createChooser("TitleSaveGameAs", "FilterAllSupported", "sms", "ips");
			chooser.setDialogType(JFileChooser.SAVE_DIALOG);
			if (chooser.showSaveDialog(window) != JFileChooser.APPROVE_OPTION)
				return false;
			file = chooser.getSelectedFile();
		}
		try {
			saveFile(file);
			updateWindow();
			return true;
		} catch (IOException e) {
			JOptionPane.showMessageDialog(window, TextProvider.get("MessageErrorSave") + ": " + e.getMessage(), TextProvider.get("TitleErrorSave"), JOptionPane.ERROR_MESSAGE);
			return false;
		}
	}

	/** Asks whether to save unsaved changes. Returns false when the user cancels. */
	private static boolean askToSave() {
		closeTransaction();
		if (!changeWatcher.hasChanges())
			return true;
		int answer = JOptionPane.showConfirmDialog(window, TextProvider.get("MessageUnsavedChanges"), TextProvider.get("Title"), JOptionPane.YES_NO_CANCEL_OPTION);
		if (answer == JOptionPane.YES_OPTION)
			return save(currentFile);
		return answer == JOptionPane.NO_OPTION;
	}

	private static void exit() {
		if (!askToSave())
			return;
		saveSettings();
		window.dispose();
		System.exit(0);
	}
}
