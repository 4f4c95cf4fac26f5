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
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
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
import data.BonusLevel;
import data.CompressedNameTable;
import data.CompressedTiles;
import data.GameSettings;
import data.Level;
import data.LevelPalette;
import data.LevelSpriteTileset;
import data.LevelTileset;
import data.MetaTileset;
import data.NameTable;
import data.Shop;
import data.TextData;
import data.TitleScreen;
import data.Palette;
import data.PaletteCycle;
import data.Tileset;
import data.Physics;
import data.Sound;
import data.Sprite;
import data.SpriteContainer;
import data.SpriteTileset;
import data.Tiles;
import panels.EntityPanel;
import panels.LevelPanel;
import panels.MetaTilesetPanel;
import widgets.HexTextField;
import widgets.ScalableIcon;
import mivovik.MivoVikExporter;
import patching.IPS;
import util.io.IOUtilities;

/**
 * The main class: holds the ROM being edited beside the original, the undo history of its
 * transactions, the settings and the main window.
 */
public class KiddEd {
	/**
	 * isUpdateAvailable takes the version from after the last space, here 1.0, so the title must
	 * end in a dotted number.
	 */
	public static final String TITLE = "KiddEd 1.0";
	/**
	 * Its length, 17, is the number of levels everywhere. The level arrays have two more entries,
	 * 17 and 18, for the bonus levels.
	 */
	public static final String[] LEVEL_NAMES = new String[17];
	/**
	 * Compared by identity in startTransaction: only this runnable leaves its transaction open for
	 * a later commit.
	 */
	public static final Runnable NOP = new Runnable() {
		public void run() {
		}
	};
	public static Properties properties = new Properties(createDefaults());
	/**
	 * Keeps the eight newest files. A recent file is opened only after any unsaved changes have
	 * been dealt with.
	 */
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

	/**
	 * Each byte is held as 0-255. An empty ROM means none is loaded, and saving and the Editors
	 * menu are then refused.
	 */
	private static int[] rom = new int[0];
	/**
	 * What isChanged compares with. A ROM opened with no original set becomes its own original.
	 */
	private static int[] original = new int[0];
	private static File originalFile;
	private static File currentFile;
	private static final ChangeWatcher changeWatcher = new ChangeWatcher(UNDO_SIZE);
	/** The open transaction: written to by runnables and by the writes that commit() records. */
	private static Transaction transaction;
	/**
	 * Only ever 0 or 1: a nested startTransaction runs inside the outer one without raising it.
	 */
	private static int depth;
	/** Set while undo, redo or a rollback writes old bytes back, which are not recorded again. */
	private static boolean replaying;
	private static MenuItem undoItem, redoItem;
	private static JMenu editors, expandMenu;
	private static MenuItem exportItem;

	// the data of the loaded ROM that the editors show
	private static GameSettings gameSettings;
	private static Physics physics;
	// the 17 levels, then the bonus levels of levels 3 and 17, with what each is drawn from
	static Level[] levels = new Level[0];
	static LevelTileset[] levelTilesets;
	static MetaTileset[] metaTilesets;
	static LevelPalette[] levelPalettes;
	static LevelSpriteTileset[] levelSpriteTilesets;
	static SpriteTileset[] spriteTilesets;
	/**
	 * Empty until a ROM is loaded, so the counts and getFixedTiles work on length 0.
	 */
	private static Tiles[] levelMainTiles = new Tiles[0], levelAdditionalTiles = new Tiles[0];
	// where each of those Tiles is named: the main tileset table and the LD HL operands of the level code
	private static final Map<Tiles, List<Integer>> tilesPointers = new LinkedHashMap<>();

	/** The bonus levels' descriptors, in the form BonusLevel reads. */
	static final int ADDRESS_BONUS_LEVEL_3 = 0x6300, ADDRESS_BONUS_LEVEL_17 = 0x6310;
	/** The routines that load the sprite tilesets, and each level's code that calls those it uses. */
	static final int ADDRESS_SPRITE_TILESETS = 0x6380, NUMBER_OF_SPRITE_TILESETS = 8, ADDRESS_LEVEL_SPRITES = 0x63A0;
	/** The sprite and item tiles, in different banks: a sprite tileset's routine tells them apart by the bank it pages in. */
	static final int SOURCE_SPRITE_TILES = 0x1C000, SOURCE_ITEM_TILES = 0x1B800;
	/** Level tiles: the loader's code table, the main tileset table in bank 3 and their loaders. */
	static final int ADDRESS_LEVEL_TILESET_CODE = 0x0E7D, ADDRESS_MAIN_TILESETS = 0x8480, BANK_LEVEL_TILES = 3;
	static final int MAX_LEVEL_TILESET_CODE = 0x100;
	static final int ADDRESS_LOAD_TILES = 0x0293, ADDRESS_LOAD_MAIN_TILESET = 0x106E, ADDRESS_LOAD_LEVEL_TILESET_PER_LEVEL = 0x1067;
	/** LD A,0x85 where the game pages in the meta tilesets; a per-level ROM loads the level's bank there. */
	static final int ADDRESS_META_TILESET_BANK = 0x1100;
	/** How far down Alex walks into a shop entrance: 8 when he walks into the ground. */
	static final int ADDRESS_SHOP_ENTRANCE_VPOS = 0x1102;
	static final int MAX_ROM_SIZE = 0x100000;
	/** The names of the entity types, beside the program. */
	static final String ENTITIES_FILE = "Entities.txt";
	// what the palette, tile, tileset and meta tileset editors show
	static Palette[] palettes;
	static Tiles[] tiles;
	private static Tileset[] tilesets;
	static SpriteContainer[] sprites;
	static NameTable[] nameTables;
	static Tileset[] nameTableTilesets;
	static Palette[] nameTablePalettes;
	static TitleScreen titleScreen;
	static Shop shop;
	static Sound sound;
	static TextData textData;
	private static boolean readingOriginal;

	/** The palette pointers of the title screen, shop, map and Hirotta stone. */
	static final int[] ADDRESS_PALETTES = { 0x6700, 0x6702, 0x6704, 0x6706 };
	/** The LD HL operands that load the palette cycles of the title screen, water and invincibility. */
	static final int[] ADDRESS_PALETTE_CYCLES = { 0x6709, 0x670C, 0x670F };
	/** The loader of the shop's tiles, and of the tiles a level may clear its tileset with. */
	static final int ADDRESS_LOAD_SHOP_TILES = 0x1160, ADDRESS_LOAD_CLEAR_TILES = 0x105C;
	/** The Janken match's loader (29788), its follow-up (17277), and an empty tile stream for the first. */
	static final int ADDRESS_LOAD_JANKEN_TILES = 0x745C, SOURCE_NO_TILES = 0x1D840;
	static final int LOAD_3BPP = 0, LOAD_1BPP = 0x30, LOAD_RAW = 0x0145, LOAD_JANKEN = -1;
	/**
	 * The tiles the Tile Editor lists before the level tilesets (Alex Kidd, sprites, items, boxes,
	 * liquids, digits, cloud and coin bag) and after them (Alex eating, score, Hirotta stone, shop,
	 * shop exit, map, font, title screen, then the Janken match's six): loader, ROM source, VRAM
	 * destination, length in VRAM bytes (bytes read for 1 bpp), colour of 1 bpp tiles.
	 */
	static final int[][] TILES = {
		{ LOAD_3BPP, 0x10341, 0x6000, 0x400, 0 }, { LOAD_RAW, SOURCE_SPRITE_TILES, 0x6000, 0x800, 0 },
		{ LOAD_RAW, SOURCE_ITEM_TILES, 0x6000, 0x100, 0 }, { ADDRESS_LOAD_TILES, 0x1C800, 0x4000, 0, 0 },
		{ LOAD_RAW, 0x1C910, 0x4000, 0x100, 0 }, { LOAD_1BPP, 0x1CA10, 0x4000, 80, 15 }, { LOAD_RAW, 0x1CA60, 0x6000, 0x100, 0 },
		{ LOAD_RAW, 0x1CB60, 0x6000, 0x80, 0 }, { LOAD_1BPP, 0x1CBE0, 0x4000, 32, 15 }, { ADDRESS_LOAD_TILES, 0x1CC00, 0x4000, 0, 0 },
		{ ADDRESS_LOAD_TILES, 0x1CD10, 0x4000, 0, 0 }, { ADDRESS_LOAD_TILES, 0x1CF20, 0x4000, 0, 0 },
		{ ADDRESS_LOAD_TILES, 0x1D030, 0x4000, 0, 0 }, { LOAD_RAW, 0x1E100, 0x5600, 0x800, 0 }, { ADDRESS_LOAD_TILES, 0x1D330, 0x4000, 0, 0 },
		{ LOAD_JANKEN, 0, 0x4000, 0, 0 }, { LOAD_JANKEN, 1, 0x4080, 0, 0 }, { LOAD_JANKEN, 2, 0x4100, 0, 0 },
		{ LOAD_JANKEN, 3, 0x4180, 0, 0 }, { LOAD_JANKEN, 4, 0x4200, 0, 0 }, { LOAD_JANKEN, 5, 0x4280, 0, 0 },
	};
	static final int NUMBER_OF_TILES_BEFORE_LEVELS = 7;
	/** The structures that load the title screen's name tables, then the shop's, shop exit's, map's and Hirotta stone's. */
	static final int[] ADDRESS_NAME_TABLES = { 0x7C00, 0x7C12, 0x7C24, 0x7C36, 0x7C48, 0x7C5A, 0x7C6C, 0x7C7E, 0x7CA0, 0x7CB2, 0x7CC4, 0x7CD6 };
	/** The loaders the structures end in: name table rows to VRAM, and a compressed name table to RAM. */
	static final int ADDRESS_LOAD_NAME_TABLE = 0x0193, ADDRESS_DECOMPRESS_NAME_TABLE = 0x0E41;
	/** The title screen's code, which the title screen object runs before each screen's. */
	static final int ADDRESS_TITLE_SCREEN = 0x0850;
	/** The game's code that sets a message up (message number in 0xC011). */
	static final int ADDRESS_MESSAGES = 0x7EF1;
	/** The game's sound update, called once a frame (bank 2). */
	static final int ADDRESS_UPDATE_SOUND = 0x984F;
	/** A RET here when the castles' breakable blocks are switched off. */
	static final int ADDRESS_CASTLE_BREAKABLES = 0x1103;
	/** The entity type in each of the 0x48 box contents, and the box content each of the 17 levels' boxes uses. */
	static final int ADDRESS_BOX_CONTENTS = 0x6720, ADDRESS_BOX_INDICES = 0x6770;
	/** Alex's sprites, one a frame one after another, and the game's: the sprite of each entity type. */
	static final int ADDRESS_ALEX_SPRITES = 0x8300, NUMBER_OF_ALEX_FRAMES = 28, ADDRESS_ENTITY_SPRITES = 0x6600, NUMBER_OF_ENTITY_TYPES = 64;

	private static LevelPanel levelPanel;
	private static MetaTilesetPanel metaTilePicker;
	private static JComboBox<String> levelSelector;
	private static JPanel levelView;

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
		/**
		 * The same list the Change was built with, so objects added while the transaction is open
		 * reach the Change too.
		 */
		private final List<TransactionObject> objects;
		/**
		 * One entry per address, holding the byte from before the first write. Later writes leave
		 * the entry alone, so an undo returns to the state before the transaction. Insertion order
		 * keeps the order of first writes.
		 */
		private final Map<Integer, Integer> oldValues = new LinkedHashMap<>();
		/**
		 * Set once the history holds this change, so a commit made several times adds it only
		 * once.
		 */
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
			// As {address, old byte} pairs: writing 0x12 at 0x5000 over 0x34 gives {0x5000, 0x34}.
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
		// No bounds check: an address past the ROM throws.
		return rom[address];
	}

	public static int readWord(int address) {
		// Little-endian: bytes 0x34, 0x12 give 0x1234.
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
		// The byte before this write is returned on every call, recorded or not.
		int old = rom[address];
		if (!replaying) {
			// writes outside any transaction are one change, finished once the current event has
			// been handled unless something closed it first (off the event thread, by the next close)
			if (transaction == null) {
				Transaction loose = transaction = new Transaction();
				if (SwingUtilities.isEventDispatchThread())
					SwingUtilities.invokeLater(() -> {
						// A later transaction may have taken this one's place by then; that one is
						// left open.
						if (transaction == loose)
							closeTransaction();
					});
			}
			if (!transaction.oldValues.containsKey(address))
				transaction.oldValues.put(address, old);
		}
		// Masking lets callers pass out-of-range values: incByte on 0xFF writes 0x00, and -1
		// writes 0xFF.
		rom[address] = value & 0xFF;
		return old;
	}

	public static void writeWord(int address, int value) {
		// Low byte first: 0x1234 puts 0x34 at address and 0x12 after it.
		writeByte(address, value & 0xFF);
		writeByte(address + 1, value >> 8 & 0xFF);
	}

	public static void writeBytes(int[] data, int address) {
		for (int i = 0; i < data.length; i++)
			writeByte(address + i, data[i]);
	}

	/** Fills from (inclusive) to (exclusive). */
	public static void fill(int from, int to, int value) {
		// Nothing is written when from is not below to.
		for (int i = from; i < to; i++)
			writeByte(i, value);
	}

	public static void copyBytes(int from, int to, int length) {
		// The source is copied out before any write, so overlapping ranges copy the old bytes.
		writeBytes(Arrays.copyOfRange(rom, from, from + length), to);
	}

	public static void flipBitInByte(int address, int bit) {
		// bit is 0-7; flipping bit 7 of 0x01 gives 0x81.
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
		// Bytes past the original's end, as after an expansion, always count as changed.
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
		// The range must lie inside the original ROM.
		for (int i = address; i < address + length; i++)
			writeByte(i, original[i]);
	}

	/** Writes every byte the patch touches, growing the ROM when the patch reaches past it. */
	public static void applyPatch(IPS patch) {
		// patch.apply gives the whole patched ROM, but only the bytes the patch touches are
		// written back, so only those enter the transaction.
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
		// Below 0x8000 lie slots 0 and 1, which this code reads straight from the ROM.
		if (address < 0x8000)
			return address;
		return RESOLVE_ADDRESS1(address, bank);
	}

	/** An address in any slot taken as an offset into the given bank. */
	public static int RESOLVE_ADDRESS1(int address, int bank) {
		// 0x3F keeps 64 banks, 1 MiB in all, which is MAX_ROM_SIZE. Bank 3 with 0x8480 gives 3 *
		// 0x4000 + 0x0480 = 0xC480.
		return (bank & 0x3F) * 0x4000 + (address & 0x3FFF);
	}

	public static void copyFromROM(int romAddress, int[] memory, int memoryAddress, int length) {
		// A bank that reaches past the ROM's end copies only what the ROM has; the rest of memory
		// keeps its bytes.
		System.arraycopy(rom, romAddress, memory, memoryAddress, Math.max(0, Math.min(length, rom.length - romAddress)));
	}

	/** Maps a bank into slot 1 the way a write to 0xFFFE does, and keeps the value there. */
	public static void loadBank1(int[] memory, int bank) {
		// memory must cover the whole 64 KiB address space, since 0xFFFE and 0xFFFF are written.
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
		// A nested call joins the open transaction. An exception from it reaches the outer call,
		// which rolls everything back.
		if (depth > 0) {
			runnable.run();
			return;
		}
		// Loose writes made before this are closed first, so they don't become part of this
		// change.
		closeTransaction();
		Transaction t = new Transaction();
		transaction = t;
		depth = 1;
		try {
			runnable.run();
		} catch (RuntimeException e) {
			// Cleared before the rollback, so writes that listeners make in response start a
			// change of their own.
			depth = 0;
			transaction = null;
			// The rollback writes to the ROM directly, so none of it is recorded.
			rollback(t);
			return;
		} finally {
			depth = 0;
		}
		// Reached only when the runnable returned normally.
		finish(t);
		// Only the drag idiom startTransaction(NOP) ... commit() keeps the transaction open.
		if (runnable != NOP)
			transaction = null;
	}

	/** Records the writes made since the transaction started in its undo entry. */
	public static void commit() {
		// May be called many times during a drag. The first call adds the change to the history;
		// every call tells the listeners.
		if (transaction != null)
			finish(transaction);
	}

	public static void addTransactionObject(Changable object, int data) {
		// A transaction opened here stays open until startTransaction, undo, redo, a save, a patch
		// or the Edit menu closes it.
		if (transaction == null)
			transaction = new Transaction();
		// The same object with the same code is named once. The same object with another code is a
		// separate entry.
		for (TransactionObject o : transaction.objects)
			if (o.getObject() == object && o.getData() == data)
				return;
		transaction.objects.add(new TransactionObject(object, data));
	}

	private static void finish(Transaction t) {
		// A change that no object names gets no undo entry: its bytes are kept as written, and the
		// ROM stays marked changed as after a patch. One that wrote nothing has nothing to undo.
		if (t.objects.isEmpty() && t.oldValues.entrySet().stream().anyMatch(e -> rom[e.getKey()] != e.getValue()))
			changeWatcher.hideChanges();
		if (t.objects.isEmpty() || t.oldValues.isEmpty())
			return;
		// finish runs again on every commit; the history takes the change only the first time.
		if (!t.recorded) {
			t.recorded = true;
			changeWatcher.addChange(t);
		}
		fireChange(t);
	}

	private static void closeTransaction() {
		// A recorded transaction is already in the history and is not fired again here.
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
		// Each object is told once, even when it is named with several codes.
		List<Changable> fired = new ArrayList<>();
		// a listener may add to the transaction it hears of
		for (TransactionObject o : new ArrayList<>(change.getTransactionObjects()))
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
		// An open transaction is recorded first, so the undo takes back the latest writes too.
		closeTransaction();
		replaying = true;
		try {
			undoOrRedo.run();
		} finally {
			// Reset even when the undo throws; otherwise every later write would go unrecorded.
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
		// The header lies at 0x7FF0-0x7FFF, so a smaller file has none.
		if (data.length < 0x8000)
			return false;
		for (int i = 0; i < 8; i++)
			if (data[0x7FF0 + i] != "TMR SEGA".charAt(i))
				return false;
		int size;
		// The low nibble of the last header byte is the size code; 0x3-0x9 name no size.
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
		// A size code bigger than the file fails.
		if (size > data.length)
			return false;
		// a ROM of 32 KiB or less leaves out its last 16 bytes, where the header would be
		int end = size <= 0x8000 ? size - 0x10 : size;
		int sum = 0;
		for (int i = 0; i < end; i++)
			if (i < 0x7FF0 || i >= 0x8000)
				sum += data[i];
		// The stored checksum is the little-endian word at 0x7FFA, and only the low 16 bits of the
		// sum count.
		return (sum & 0xFFFF) == (data[0x7FFA] | data[0x7FFB] << 8);
	}

	/** Takes the file as the original ROM and keeps its path in the settings. */
	static void loadOriginalROM(File file) throws IOException {
		original = readFile(file);
		originalFile = file;
		// Kept as an absolute path, so main loads the same file on the next start.
		properties.setProperty("OriginalROM", file.getAbsolutePath());
	}

	/** Starts a new game from the original ROM's bytes. */
	static void newROM() {
		// A copy, so edits never reach the original's array.
		load(original.clone(), null);
	}

	/** Opens a ROM file as it is, or an .ips patch applied to the original ROM. */
	static void openFile(File file) throws IOException {
		int[] data;
		// A patch is applied to the original, not to the ROM currently open.
		if (isPatch(file))
			data = new IPS(file).apply(original);
		else {
			data = readFile(file);
			// With no original chosen, the first ROM opened becomes it, so its own bytes count as
			// unchanged.
			if (originalFile == null) {
				original = data.clone();
				originalFile = file;
			}
		}
		load(data, file);
		// Listed only once the file has loaded; an IOException above skips this.
		recentFiles.add(file);
	}

	private static void load(int[] data, File file) {
		rom = data;
		currentFile = file;
		// An open transaction of the previous ROM is dropped unrecorded, and the history goes with
		// it.
		transaction = null;
		changeWatcher.reset();
		// Done before the new data is built, so no open editor keeps objects of the old ROM.
		destroyEditors();
		gameSettings = new GameSettings();
		physics = new Physics();
		buildLevels();
		showLevels();
	}

	// Levels

	private static void buildLevels() {
		// Built first, because each LevelSpriteTileset below takes this array.
		spriteTilesets = new SpriteTileset[NUMBER_OF_SPRITE_TILESETS];
		for (int i = 0; i < spriteTilesets.length; i++)
			spriteTilesets[i] = new SpriteTileset(readWord(ADDRESS_SPRITE_TILESETS + 2 * i));
		levels = new Level[LEVEL_NAMES.length + 2];
		for (int i = 0; i < LEVEL_NAMES.length; i++)
			levels[i] = new Level(i);
		// Index 17 is level 3's bonus level and 18 is level 17's. Their parents, 2 and 16, are
		// used again below to share drawing data.
		levels[17] = new BonusLevel(levels[2], ADDRESS_BONUS_LEVEL_3, 2);
		levels[18] = new BonusLevel(levels[16], ADDRESS_BONUS_LEVEL_17, 0x10);
		// Must come before the level tilesets, which take levelMainTiles and levelAdditionalTiles.
		buildLevelTiles();
		levelTilesets = new LevelTileset[levels.length];
		metaTilesets = new MetaTileset[levels.length];
		levelPalettes = new LevelPalette[levels.length];
		levelSpriteTilesets = new LevelSpriteTileset[levels.length];
		for (int i = 0; i < LEVEL_NAMES.length; i++) {
			levelTilesets[i] = new LevelTileset(i + 1, levelMainTiles, levelAdditionalTiles);
			listenToMainTileset(levelTilesets[i]);
			metaTilesets[i] = new MetaTileset(levels[i].getMetaTilesetPointerAddress(), levels[i].getBankAddress());
			levelPalettes[i] = new LevelPalette(i);
			levelSpriteTilesets[i] = new LevelSpriteTileset(readWord(ADDRESS_LEVEL_SPRITES + 2 * i), spriteTilesets);
		}
		// Must come after levelPalettes is filled, since the palette list starts with the first 17
		// of them.
		buildTilesAndPalettes();
		// a bonus level is drawn with its level's tiles and colours
		for (int i = LEVEL_NAMES.length; i < levels.length; i++) {
			int parent = i == 17 ? 2 : 16;
			levelTilesets[i] = levelTilesets[parent];
			metaTilesets[i] = metaTilesets[parent];
			levelPalettes[i] = levelPalettes[parent];
			levelSpriteTilesets[i] = levelSpriteTilesets[parent];
		}
	}

	/** The lists the palette, tile and tileset editors take, in the order they name their entries. */
	private static void buildTilesAndPalettes() {
		// The palette list: 0-16 are the levels', 17-20 the title screen, shop, map and Hirotta
		// stone, 21-23 the cycles. Other code picks palettes[17] to [20] by these places.
		List<Palette> p = new ArrayList<>(Arrays.asList(levelPalettes).subList(0, LEVEL_NAMES.length));
		for (int address : ADDRESS_PALETTES)
			p.add(new Palette(address));
		for (int address : ADDRESS_PALETTE_CYCLES)
			p.add(new PaletteCycle(address));
		palettes = p.toArray(new Palette[0]);
		List<Tiles> t = new ArrayList<>();
		for (int[] d : TILES) {
			// The level tilesets go between the first seven entries of TILES and the rest. This
			// keeps tiles[0], [1] and [2] as Alex's, the sprites' and the items' tiles.
			if (t.size() == NUMBER_OF_TILES_BEFORE_LEVELS) {
				t.addAll(Arrays.asList(levelMainTiles));
				t.addAll(Arrays.asList(levelAdditionalTiles));
			}
			// Bit 13 of the VRAM destination marks sprite tiles: 0x6000 has it, while 0x4000 and
			// 0x5600 don't.
			boolean sprite = (d[2] & 0x2000) != 0;
			if (d[0] == LOAD_JANKEN)
				t.add(new LoaderTiles(ADDRESS_LOAD_TILES, SOURCE_NO_TILES, d[2], false, null, false));
			else if (d[0] == ADDRESS_LOAD_TILES)
				t.add(new CompressedTiles(ADDRESS_LOAD_TILES, d[1], d[2], sprite, TILES_DECOMPRESSOR));
			else
				t.add(new Tiles(d[0], d[1], d[2], d[3], d[4], sprite));
		}
		tiles = t.toArray(new Tiles[0]);
		// 35 entries: level i's tileset at 2i, its sprite tileset at 2i + 1, and the shop's last.
		tilesets = new Tileset[2 * LEVEL_NAMES.length + 1];
		for (int i = 0; i < LEVEL_NAMES.length; i++) {
			tilesets[2 * i] = levelTilesets[i];
			tilesets[2 * i + 1] = levelSpriteTilesets[i];
		}
		tilesets[tilesets.length - 1] = new Tileset(ADDRESS_LOAD_SHOP_TILES);
		// Alex's frames, then the sprite of each entity type once, all sharing one Sprite an address
		HashMap<Integer, Sprite> shared = new HashMap<>();
		List<SpriteContainer> containers = new ArrayList<>();
		for (int frame = 0, address = ADDRESS_ALEX_SPRITES; frame < NUMBER_OF_ALEX_FRAMES; frame++) {
			containers.add(new SpriteContainer(address, shared));
			// The next frame starts where this frame's sprite ends.
			address += shared.get(address).getLength();
		}
		List<Integer> addresses = new ArrayList<>();
		for (int type = 0; type < NUMBER_OF_ENTITY_TYPES; type++) {
			int address = readWord(ADDRESS_ENTITY_SPRITES + 2 * type);
			// 0 and 0xFFFF mean no sprite. A sprite shared by several types is listed once.
			if (address != 0 && address != 0xFFFF && !addresses.contains(address)) {
				addresses.add(address);
				containers.add(new SpriteContainer(address, shared));
			}
		}
		sprites = containers.toArray(new SpriteContainer[0]);
		buildNameTablesAndShop();
	}

	/** One of the tiles the Tile Editor lists around the level tilesets, by its place in TILES. */
	private static Tiles getFixedTiles(int index) {
		// index is a place in TILES, not in tiles: from 7 on, the level tilesets in between are
		// skipped.
		return tiles[index < NUMBER_OF_TILES_BEFORE_LEVELS ? index : index + levelMainTiles.length + levelAdditionalTiles.length];
	}

	/**
	 * The name tables, the tilesets and palettes they are drawn with in the slots the Name Table
	 * Editor reads (the title screen's, the shop's, the map's, the Hirotta stone's), the title
	 * screen and the shops.
	 */
	private static void buildNameTablesAndShop() {
		// The first eight are the title screen's. The one right after them, the shop's, is
		// compressed.
		int titles = getNumTitleScreenNameTables();
		nameTables = new NameTable[ADDRESS_NAME_TABLES.length];
		for (int i = 0; i < nameTables.length; i++)
			nameTables[i] = i == titles ? new CompressedNameTable(ADDRESS_NAME_TABLES[i], ADDRESS_DECOMPRESS_NAME_TABLE, NAME_TABLE_DECOMPRESSOR)
					: new NameTable(ADDRESS_NAME_TABLES[i], ADDRESS_LOAD_NAME_TABLE);
		// getFixedTiles(14), (12) and (9) are the title screen's, map's and Hirotta stone's tiles,
		// matching the order of nameTablePalettes.
		nameTableTilesets = new Tileset[] { new Tileset(getFixedTiles(14)), tilesets[tilesets.length - 1], new Tileset(getFixedTiles(12)),
				new Tileset(getFixedTiles(9)) };
		nameTablePalettes = new Palette[] { palettes[17], palettes[18], palettes[19], palettes[20] };
		titleScreen = new TitleScreen(ADDRESS_TITLE_SCREEN);
		shop = new Shop();
		sound = new Sound(ADDRESS_UPDATE_SOUND);
		textData = new TextData(ADDRESS_MESSAGES);
	}

	// Sounds

	public static boolean shouldCompressPSG() {
		return Boolean.parseBoolean(properties.getProperty("CompressPSG"));
	}

	public static File showImportSoundChooser(Component parent) {
		JFileChooser chooser = createChooser("TitleSelectSound", "FilterSoundAllSupported", "psg", "vgm", "vgz");
		chooser.addChoosableFileFilter(new FileNameExtensionFilter(TextProvider.get("FilterPSG"), "psg"));
		chooser.addChoosableFileFilter(new FileNameExtensionFilter(TextProvider.get("FilterVGM"), "vgm", "vgz"));
		return chooser.showOpenDialog(parent) == JFileChooser.APPROVE_OPTION ? chooser.getSelectedFile() : null;
	}

	public static File showExportSoundChooser(Component parent, File suggestedFile) {
		JFileChooser chooser = createChooser("TitleExportSoundAs", "FilterPSG", "psg");
		chooser.setSelectedFile(suggestedFile);
		return chooser.showSaveDialog(parent) == JFileChooser.APPROVE_OPTION ? chooser.getSelectedFile() : null;
	}

	/** Free blocks of these sizes in one bank, apart from each other, in the same order; null when they don't all fit. */
	public static int[] findFreeBlocks(int[] sizes, int bank) {
		int[] starts = new int[sizes.length];
		// the blocks found are taken in a copy, so that the next ones are found apart from them
		int[] data = rom.clone();
		for (int i = 0; i < sizes.length; i++) {
			starts[i] = findFreeBlock(data, sizes[i], bank);
			if (starts[i] < 0)
				return null;
			Arrays.fill(data, starts[i], starts[i] + sizes[i], 0);
		}
		return starts;
	}

	/** Whether blocks of these sizes fit in the free space of the ROM, expanding it when the user agrees. */
	public static boolean ensureFreeBlocks(int[] sizes) {
		while (true) {
			// Banks 0 and 1 are never searched.
			for (int bank = 2; bank < rom.length / 0x4000; bank++)
				if (findFreeBlocks(sizes, bank) != null)
					return true;
			// Without a window, the ROM is expanded without asking.
			if (!canExpand() || window != null && JOptionPane.showConfirmDialog(window, TextProvider.get("MessageExpand"),
					TextProvider.get("TitleExpand"), JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION)
				return false;
			// Doubles the ROM or adds one 16 KiB bank, by the ExpandToPowerOf2 setting. expand
			// caps at MAX_ROM_SIZE, and canExpand ends the loop once that is reached.
			expand(Boolean.parseBoolean(properties.getProperty("ExpandToPowerOf2")) ? rom.length * 2 : rom.length + 0x4000);
		}
	}

	/**
	 * Moves the levels' layouts that lie where the game's own sound code goes back in this bank
	 * (0x984F on, 0x1AB6 bytes) to free space elsewhere.
	 */
	public static void relocateAssetsInBank(int bank) {
		// In bank 2 this range is 0x984F to 0xB305, the same numbers as the Z80 addresses.
		int start = RESOLVE_ADDRESS1(0x984F, bank), end = start + 0x1AB6;
		for (int i = 0; i < LEVEL_NAMES.length; i++) {
			int layout = RESOLVE_ADDRESS(levels[i].getLayoutPointer(), levels[i].getBank());
			if (layout >= start && layout < end) {
				int size = levels[i].calcRequiredSize(), address = -1;
				// Searches any bank but this one, from bank 2 on. A level with no room anywhere
				// stays where it is.
				for (int b = 2; b < rom.length / 0x4000 && address < 0; b++)
					if (b != bank)
						address = findFreeBlock(size, b);
				if (address >= 0)
					levels[i].moveTo(address);
			}
		}
	}

	// Swapping levels

	/** Levels with a bonus level stay where they are. */
	public static boolean canSwapLevels(int level1, int level2) {
		// Indices 2 and 16 own the bonus levels at 17 and 18, which are built on them. Bonus
		// levels themselves can't be swapped.
		return level1 != level2 && level1 < LEVEL_NAMES.length && level2 < LEVEL_NAMES.length && level1 != 2 && level2 != 2
				&& level1 != 16 && level2 != 16;
	}

	/** Swaps everything of two levels: descriptors, music, tiles, sprites and boxes. */
	public static void swapLevels(int level1, int level2) {
		if (!canSwapLevels(level1, level2))
			return;
		for (Level level : new Level[] { levels[level1], levels[level2] }) {
			// Every object is named before the first write, so the undo entry lists them all.
			addTransactionObject(level, -1);
			addTransactionObject(level, -5);
		}
		addTransactionObject(levelTilesets[level1], -1);
		addTransactionObject(levelTilesets[level2], -1);
		addTransactionObject(levelSpriteTilesets[level1], -1);
		addTransactionObject(levelSpriteTilesets[level2], -1);
		addTransactionObject(metaTilesets[level1], -1);
		addTransactionObject(metaTilesets[level2], -1);
		// The descriptors' bytes are swapped in place; the pointers to them stay.
		int d1 = readWord(Level.ADDRESS_LEVELS + 2 * level1), d2 = readWord(Level.ADDRESS_LEVELS + 2 * level2);
		swapBytes(d1, d2, Level.OFFSET_SHOP_TEXTS + 2);
		swapBytes(Level.ADDRESS_MUSIC + level1, Level.ADDRESS_MUSIC + level2, 1);
		swapBytes(ADDRESS_LEVEL_TILESET_CODE + 2 * level1, ADDRESS_LEVEL_TILESET_CODE + 2 * level2, 2);
		int main = RESOLVE_ADDRESS(ADDRESS_MAIN_TILESETS, BANK_LEVEL_TILES);
		swapBytes(main + 2 * level1, main + 2 * level2, 2);
		// Each level's sprite tileset code: room for six CALLs and a RET, 19 bytes.
		swapBytes(readWord(ADDRESS_LEVEL_SPRITES + 2 * level1), readWord(ADDRESS_LEVEL_SPRITES + 2 * level2), 3 * LevelSpriteTileset.MAX_SUB_TILESETS + 1);
		swapBytes(ADDRESS_BOX_INDICES + level1, ADDRESS_BOX_INDICES + level2, 1);
		// After the swap, each level's main tileset pointer names the other level's tiles, so the
		// tilesets are matched to them again.
		listenToMainTileset(levelTilesets[level1]);
		listenToMainTileset(levelTilesets[level2]);
	}

	private static void swapBytes(int a, int b, int length) {
		// Read first, because the copy overwrites a.
		int[] first = readBytes(new int[length], a);
		copyBytes(b, a, length);
		writeBytes(first, b);
	}

	public static boolean isCastleBreakablesDisabled() {
		// 0xC9 is RET.
		return rom[ADDRESS_CASTLE_BREAKABLES] == 0xC9;
	}

	public static int getNumTitleScreenNameTables() {
		return 8;
	}

	public static void openNameTableEditor(JFrame parent, NameTable[] nameTables, Tileset[] tilesets, Palette[] palettes) {
		NameTableEditor.open(parent, nameTables, tilesets, palettes, properties);
	}

	/** Gives the shops the handles of the items the original ROM's shops have and theirs lack. */
	public static void addMissingOriginalItemHandles(HashMap<Integer, Shop.ItemHandle> itemHandles) {
		if (readingOriginal || original.length == 0)
			return;
		// The original is swapped in so that the Shop built here reads the original's shops. No
		// ROM write may happen before the finally puts rom back, or it would land in the original.
		int[] current = rom;
		rom = original;
		// A call that arrives while the original is swapped in returns at once.
		readingOriginal = true;
		try {
			new Shop().addMissingOriginalItemHandles(itemHandles);
		} finally {
			rom = current;
			readingOriginal = false;
		}
	}

	/**
	 * The tile editor on the sprite or item tiles that a sprite tileset loaded the characters
	 * from that tiles names (256 + character code, -1 for none).
	 */
	public static void openSpriteTileEditor(Tileset tileset, int[][] tiles, Palette palette) {
		for (Tiles source : new Tiles[] { KiddEd.tiles[1], KiddEd.tiles[2] }) {
			int[][] selection = tileset.getTiles(tiles, source);
			boolean inside = true;
			for (int[] row : selection)
				for (int index : row)
					inside &= index == -1 || index >= 0 && index < source.getLength() / 32;
			if (inside) {
				TileEditor.open(window, new Tiles[] { source }, new Palette[] { palette }, 0, selection, properties);
				return;
			}
		}
	}

	/** The tile editor on Alex's tiles, on the characters given. */
	public static void openAlexTileEditor(int[][] tiles, Palette palette) {
		TileEditor.open(window, new Tiles[] { KiddEd.tiles[0] }, new Palette[] { palette }, 0, tiles, properties);
	}

	public static int getNumLevelMainTilesets() {
		return levelMainTiles.length;
	}

	public static int getNumLevelAdditionalTilesets() {
		return levelAdditionalTiles.length;
	}

	public static void openTileEditor(JFrame parent, Tiles[] tiles, Palette[] palettes, int selectedPalette, int[][] selectedTiles) {
		TileEditor.open(parent, tiles, palettes, selectedPalette, selectedTiles, properties);
	}

	// The level tileset code: instructions up to the JP that closes it

	private static int getLevelIndex(LevelTileset tileset) {
		return Arrays.asList(levelTilesets).indexOf(tileset);
	}

	private static int instructionLength(int op) {
		// Z80 opcodes: LD HL/DE/BC,nn, CALL, JP and LD A,(nn) take 3 bytes; LD A/B/L,n take 2. Any
		// other is counted as 1 byte, as RST 10H and RET are.
		return op == 0x21 || op == 0x11 || op == 0xCD || op == 0xC3 || op == 0x3A || op == 0x01 ? 3 : op == 0x3E || op == 0x06 || op == 0x2E ? 2 : 1;
	}

	private static List<int[]> readLevelTilesetCode(LevelTileset tileset) {
		return readLevelTilesetCode(getLevelIndex(tileset));
	}

	private static List<int[]> readLevelTilesetCode(int level) {
		List<int[]> code = new ArrayList<>();
		int start = readWord(ADDRESS_LEVEL_TILESET_CODE + 2 * level);
		// a level's code is a few loads; reading stops after 0x100 bytes without its end
		for (int p = start, op = rom[p]; p < start + MAX_LEVEL_TILESET_CODE; op = rom[p]) {
			code.add(readBytes(new int[instructionLength(op)], p));
			p += instructionLength(op);
			// JP or RET ends the code, and that closing instruction is kept in the list.
			if (op == 0xC3 || op == 0xC9)
				break;
		}
		return code;
	}

	private static boolean isTilesLoader(int address) {
		return address == ADDRESS_LOAD_TILES || address == ADDRESS_LOAD_MAIN_TILESET;
	}

	private static int codeSize(List<int[]> code) {
		int size = 0;
		for (int[] instruction : code)
			size += instruction.length;
		return size;
	}

	/** Writes the level's code where it is when it fits there, else in free space of bank 1. */
	private static void writeLevelTilesetCode(LevelTileset tileset, List<int[]> code) {
		int pointer = ADDRESS_LEVEL_TILESET_CODE + 2 * getLevelIndex(tileset), start = readWord(pointer);
		int oldSize = codeSize(readLevelTilesetCode(tileset)), size = codeSize(code);
		addTransactionObject(tileset, -1);
		// The old code is freed first, so new code of no more than its size finds its own place
		// free again.
		fill(start, start + oldSize, 0xFF);
		if (!isFree(start, size)) {
			// Bank 1 sits in slot 1, so the ROM offset found is also the Z80 address the pointer
			// needs.
			start = findFreeBlock(size, 1);
			if (start < 0)
				throw new IllegalStateException("No room for the level's tileset code.");
			writeWord(pointer, start);
		}
		for (int[] instruction : code) {
			writeBytes(instruction, start);
			start += instruction.length;
		}
		tileset.updateMemory();
	}

	private static boolean isFree(int start, int size) {
		for (int a = start; a < start + size; a++)
			if (rom[a] != 0xFF)
				return false;
		return true;
	}

	private static boolean hasRoomForLevelTilesetCode(int growth) {
		return findFreeBlock(codeSize(readLevelTilesetCode(levelTilesets[0])) + growth + 12, 1) >= 0;
	}

	public static boolean canAddClearTiles() {
		// 3 bytes: one CALL.
		return hasRoomForLevelTilesetCode(3);
	}

	public static void addClearTiles(LevelTileset tileset) {
		if (tileset.hasClearTiles())
			return;
		List<int[]> code = readLevelTilesetCode(tileset);
		// The CALL goes first, before any load.
		code.add(0, new int[] { 0xCD, ADDRESS_LOAD_CLEAR_TILES & 0xFF, ADDRESS_LOAD_CLEAR_TILES >> 8 });
		writeLevelTilesetCode(tileset, code);
	}

	public static void removeClearTiles(LevelTileset tileset) {
		List<int[]> code = readLevelTilesetCode(tileset);
		// Only a first instruction that calls the clear tiles loader is taken out.
		if (code.get(0)[0] == 0xCD && (code.get(0)[2] << 8 | code.get(0)[1]) == ADDRESS_LOAD_CLEAR_TILES) {
			code.remove(0);
			writeLevelTilesetCode(tileset, code);
		}
	}

	public static boolean canAddMainTileset() {
		// 7 bytes: LD A,(nn), LD DE,nn and RST 10H.
		return hasRoomForLevelTilesetCode(7);
	}

	/** LD A,(C023) / LD DE,4000 / RST 10H before the closing JP: the main tileset of the level. */
	public static void addMainTileset(LevelTileset tileset) {
		if (tileset.hasMainTileset())
			return;
		List<int[]> code = readLevelTilesetCode(tileset);
		// a closing JP to the loader becomes a CALL, and the main tileset comes before the jump that closes code
		if (code.get(code.size() - 1)[0] == 0xC3 && isTilesLoad(code, code.size() - 1)) {
			// A JP to a loader doesn't return, so code placed after it would never run. It becomes
			// a CALL, and the level gets a closing jump taken from another level's code.
			code.get(code.size() - 1)[0] = 0xCD;
			code.add(findClosingJump());
		}
		// Inserted before the last instruction, which is the closing one.
		code.addAll(code.size() - 1, Arrays.asList(new int[] { 0x3A, 0x23, 0xC0 }, new int[] { 0x11, 0x00, 0x40 }, new int[] { 0xD7 }));
		writeLevelTilesetCode(tileset, code);
	}

	public static void removeMainTileset(LevelTileset tileset) {
		List<int[]> code = readLevelTilesetCode(tileset);
		for (int i = 0; i < code.size(); i++)
			if (code.get(i)[0] == 0xD7) {
				// Only the first RST 10H is removed, along with the LD DE and LD A,(nn) right
				// before it when present.
				code.remove(i);
				if (i > 0 && code.get(i - 1)[0] == 0x11)
					code.remove(--i);
				if (i > 0 && code.get(i - 1)[0] == 0x3A)
					code.remove(--i);
				writeLevelTilesetCode(tileset, code);
				return;
			}
	}

	public static boolean canAddAdditionalTileset() {
		// 9 bytes: LD HL,nn, LD DE,nn and CALL.
		return levelAdditionalTiles.length > 0 && hasRoomForLevelTilesetCode(9);
	}

	/** LD HL / LD DE / CALL 0x0293 after the clear tiles: one more additional tileset, the first there is. */
	public static void addAdditionalTileset(LevelTileset tileset) {
		List<int[]> code = readLevelTilesetCode(tileset);
		Tiles t = levelAdditionalTiles[0];
		// Inserted after the clear tiles CALL when the code starts with one, else first.
		int at = code.get(0)[0] == 0xCD && !isTilesLoad(code, 0) ? 1 : 0;
		// HL is the slot-2 address of the source: 0xC480 gives 0x8480. DE sets bit 6 of the
		// destination's high byte: 0x0800 gives 0x4800.
		code.addAll(at, Arrays.asList(new int[] { 0x21, 0x8000 | t.getSource() & 0xFF, (0x8000 | t.getSource() & 0x3FFF) >> 8 },
				new int[] { 0x11, t.getDestination() & 0xFF, 0x40 | t.getDestination() >> 8 }, new int[] { 0xCD, ADDRESS_LOAD_TILES & 0xFF, ADDRESS_LOAD_TILES >> 8 }));
		writeLevelTilesetCode(tileset, code);
	}

	private static boolean isTilesLoad(List<int[]> code, int i) {
		// A loader call counts as a load only when the instruction two before it is LD HL, the LD
		// HL / LD DE / CALL pattern. i > 1 keeps that lookback inside the list.
		return i > 1 && code.get(i - 2)[0] == 0x21 && isTilesLoader(code.get(i)[2] << 8 | code.get(i)[1]);
	}

	/** The JP that closes a level's code where it is no jump to a loader, as the first level with one has it, else a RET. */
	private static int[] findClosingJump() {
		for (int level = 0; level < LEVEL_NAMES.length; level++) {
			List<int[]> code = readLevelTilesetCode(level);
			int[] last = code.get(code.size() - 1);
			if (last[0] == 0xC3 && !isTilesLoader(last[2] << 8 | last[1]))
				return last.clone();
		}
		// Used when no level has such a jump.
		return new int[] { 0xC9 };
	}

	/** Takes out the LD HL / LD DE / CALL of additional tileset index; a closing JP to the loader gives way to the jump that closes code. */
	public static void removeAdditionalTileset(LevelTileset tileset, int index) {
		List<int[]> code = readLevelTilesetCode(tileset);
		for (int i = 0, n = 0; i < code.size(); i++)
			if ((code.get(i)[0] == 0xCD || code.get(i)[0] == 0xC3) && isTilesLoad(code, i) && n++ == index) {
				boolean last = code.get(i)[0] == 0xC3;
				// Removes the LD HL, the LD DE and the call.
				code.subList(i - 2, i + 1).clear();
				if (last)
					code.add(findClosingJump());
				writeLevelTilesetCode(tileset, code);
				return;
			}
	}

	/**
	 * The level main tilesets (the table in bank 3 that RST 10H loads from) and the additional
	 * ones (each LD HL operand in the levels' tileset code that a loader call follows), once each.
	 */
	private static void buildLevelTiles() {
		tilesPointers.clear();
		Map<Integer, Tiles> main = new LinkedHashMap<>(), additional = new LinkedHashMap<>();
		for (int level = 0; level < LEVEL_NAMES.length; level++) {
			int pointer = RESOLVE_ADDRESS(ADDRESS_MAIN_TILESETS + 2 * level, BANK_LEVEL_TILES);
			int p = readWord(ADDRESS_LEVEL_TILESET_CODE + 2 * level), hl = -1, de = -1, destination = -1;
			List<int[]> loads = new ArrayList<>();
			// LD HL,nn / LD DE,nn / CALL or JP loader, and LD DE,nn / RST 10H
			for (int[] instruction : readLevelTilesetCode(level)) {
				int op = instruction[0];
				// hl is the address of the LD HL operand, not its value: that is where
				// updateTilesSource writes.
				if (op == 0x21)
					hl = p + 1;
				else if (op == 0x11)
					de = instruction[2] << 8 | instruction[1];
				else if (op == 0xD7)
					destination = de;
				else if ((op == 0xCD || op == 0xC3) && hl >= 0 && isTilesLoader(instruction[2] << 8 | instruction[1])) {
					loads.add(new int[] { hl, de });
					// Each LD HL is used by one load only.
					hl = -1;
				}
				p += instruction.length;
			}
			if (destination >= 0)
				addTiles(main, pointer, ADDRESS_LOAD_MAIN_TILESET, destination);
			for (int[] load : loads)
				addTiles(additional, load[0], ADDRESS_LOAD_TILES, load[1]);
		}
		levelMainTiles = main.values().toArray(new Tiles[0]);
		levelAdditionalTiles = additional.values().toArray(new Tiles[0]);
	}

	private static void addTiles(Map<Integer, Tiles> tiles, int pointer, int loader, int destination) {
		// The pointer word is a slot-2 address, read in bank 3: 0x8480 gives 0xC480.
		int source = RESOLVE_ADDRESS(readWord(pointer), BANK_LEVEL_TILES);
		if (!tiles.containsKey(source))
			tiles.put(source, new CompressedTiles(loader, source, destination, false, TILES_DECOMPRESSOR));
		// Every pointer that names the tiles is kept, from all levels.
		tilesPointers.computeIfAbsent(tiles.get(source), t -> new ArrayList<>()).add(pointer);
	}

	/** The main window's view of the selected level: the level, a meta tile picker and a toolbar. */
	private static void showLevels() {
		// Nothing to show before a ROM is loaded or while the window isn't built.
		if (window == null || levels.length == 0)
			return;
		JPanel content = (JPanel) window.getContentPane();
		content.removeAll();
		levelPanel = new LevelPanel(levels[0], metaTilesets[0], levelTilesets[0], levelSpriteTilesets[0], levelPalettes[0],
				new SpriteContainer[0], new FileEntityLabelProvider(new File(getHomeDirectory(), ENTITIES_FILE)));
		levelPanel.setShowTileAttributes(Boolean.parseBoolean(properties.getProperty("ShowTileAttributes")));
		levelPanel.setIntegerScaling(Boolean.parseBoolean(properties.getProperty("IntegerScaling")));
		metaTilePicker = new MetaTilesetPanel(metaTilesets[0], levelTilesets[0], levelPalettes[0]);
		metaTilePicker.setShowTileAttributes(Boolean.parseBoolean(properties.getProperty("ShowTileAttributes")));
		metaTilePicker.addActionListener(e -> levelPanel.setSelectedMetaTile(metaTilePicker.getSelectedMetaTileIndex()));
		levelPanel.addActionListener(e -> {
			metaTilePicker.setSelectedMetaTile(levelPanel.getSelectedTileMetaTile());
			levelPanel.setSelectedMetaTile(levelPanel.getSelectedTileMetaTile());
		});
		levelSelector = new JComboBox<>();
		for (String name : LEVEL_NAMES)
			levelSelector.addItem(name);
		// Items 17 and 18 match levels[17] and levels[18].
		levelSelector.addItem(TextProvider.get("LevelNameBonus") + " (" + LEVEL_NAMES[2] + ")");
		levelSelector.addItem(TextProvider.get("LevelNameBonus") + " (" + LEVEL_NAMES[16] + ")");
		levelSelector.addActionListener(e -> {
			int i = levelSelector.getSelectedIndex();
			levelPanel.setLevel(levels[i], metaTilesets[i], levelTilesets[i], levelSpriteTilesets[i], levelPalettes[i], new SpriteContainer[0]);
			LevelSettingsEditor.setSelectedLevel(i);
			metaTilePicker.setTileset(metaTilesets[i], levelTilesets[i], levelPalettes[i]);
		});
		JToolBar toolbar = new JToolBar(), modeBar = new JToolBar();
		toolbar.setFloatable(false);
		modeBar.setFloatable(false);
		toolbar.add(levelSelector);
		JButton previous = new JButton(TextProvider.get("MenuPreviousScreen"));
		previous.addActionListener(e -> levelPanel.decreaseScreenNumber());
		toolbar.add(previous);
		JButton next = new JButton(TextProvider.get("MenuNextScreen"));
		next.addActionListener(e -> levelPanel.increaseScreenNumber());
		toolbar.add(next);
		ButtonGroup modes = new ButtonGroup();
		final JToggleButton entityMode = addToolbarButton(modeBar, modes, "ToolbarModeEntity", "ICON_ENTITY_EDITING");
		final JToggleButton layoutMode = addToolbarButton(modeBar, modes, "ToolbarModeLayout", "ICON_LAYOUT_EDITING");
		final JToggleButton addHidden = addToolbarButton(modeBar, modes, "ToolbarAddHiddenTiles", "ICON_ADD_HIDDEN_TILES");
		final JToggleButton removeHidden = addToolbarButton(modeBar, modes, "ToolbarRemoveHiddenTiles", "ICON_REMOVE_HIDDEN_TILES");
		entityMode.setSelected(true);
		ActionListener mode = e -> {
			levelPanel.setMode(entityMode.isSelected() ? LevelPanel.MODE_ENTITY_EDITING : LevelPanel.MODE_LAYOUT_EDITING);
			levelPanel.setEditHiddenTiles(addHidden.isSelected() || removeHidden.isSelected(), addHidden.isSelected());
		};
		for (JToggleButton button : new JToggleButton[] { entityMode, layoutMode, addHidden, removeHidden })
			button.addActionListener(mode);
		JButton delete = new JButton(TextProvider.get("ToolbarDelete"), getIcon("ICON_ERASE"));
		delete.addActionListener(e -> levelPanel.removeSelectedEntity());
		modeBar.add(delete);
		JPanel bars = new JPanel(new java.awt.GridLayout(2, 1));
		bars.add(toolbar);
		bars.add(modeBar);
		content.add(bars, BorderLayout.NORTH);
		content.add(levelPanel, BorderLayout.CENTER);
		content.add(new JScrollPane(metaTilePicker), BorderLayout.EAST);
		content.revalidate();
		content.repaint();
	}

	/** The level shown in the main window; a bonus level's is its level's. */
	private static int getShownLevel() {
		// -1, when nothing is selected, is taken as 0.
		int i = levelSelector == null ? 0 : Math.max(0, levelSelector.getSelectedIndex());
		return i == 17 ? 2 : i == 18 ? 16 : i;
	}

	private static JToggleButton addToolbarButton(JToolBar toolbar, ButtonGroup group, String key, String icon) {
		JToggleButton button = new JToggleButton(TextProvider.get(key), getIcon(icon));
		group.add(button);
		toolbar.add(button);
		return button;
	}

	/** So that the level's tiles follow edits of its main tileset. */
	private static void listenToMainTileset(LevelTileset tileset) {
		for (Tiles t : levelMainTiles)
			if ((0x8000 | t.getSource() & 0x3FFF) == tileset.getMainTilesetAddress())
				tileset.setMainTileset(t);
	}

	public static boolean isLevelMainTileset(Tiles tiles) {
		return Arrays.asList(levelMainTiles).contains(tiles);
	}

	public static void updateAdditionalTilesets(LevelTileset tileset) {
		tileset.updateAdditionalTilesets(levelMainTiles, levelAdditionalTiles);
	}

	/**
	 * After tiles moved, points the code that loads them at their new place; after an undo put
	 * that code back, moves the tiles with it.
	 */
	public static void updateTilesSource(CompressedTiles tiles) {
		List<Integer> pointers = tilesPointers.get(tiles);
		if (pointers == null)
			return;
		// The first pointer stands for all of them; the list is never empty.
		int pointer = RESOLVE_ADDRESS(readWord(pointers.get(0)), BANK_LEVEL_TILES);
		// During an undo, the pointers come back from the history and the tiles follow them.
		// Otherwise the pointers follow the tiles, and words already right are not written, so
		// nothing is recorded for them.
		if (replaying && pointer != tiles.getSource())
			tiles.setSource(pointer);
		else if (!replaying)
			for (int p : pointers)
				if (readWord(p) != (0x8000 | tiles.getSource() & 0x3FFF))
					writeWord(p, 0x8000 | tiles.getSource() & 0x3FFF);
	}

	/** The bytes compressed tiles of that length take with every plane stored as copy blocks. */
	private static int calcTilesSize(int length) {
		// Per plane of four: length/4 bytes, a header for every 127 of them and a closing 0. 32
		// bytes give 4 * (8 + 1 + 1) = 40; 0x2000 give 4 * (2048 + 17 + 1) = 8264.
		return 4 * (length / 4 + ((length - 4) / 4 / 0x7F + 1) + 1);
	}

	/** Where tiles of length as copy blocks fit in their bank: in their place, or in a free block; -1 if nowhere. */
	private static int findTilesBlock(Tiles tiles, int length) {
		// Anything over 0x2000 bytes (256 tiles) is refused, as is anything other than compressed
		// tiles.
		if (!(tiles instanceof CompressedTiles) || length <= 0 || length > 0x2000)
			return -1;
		int size = calcTilesSize(length), source = tiles.getSource(), end = source + tiles.getSize();
		// The block must not cross into the next bank and must end inside the ROM. The bytes it
		// grows into past the current end must be free.
		boolean fits = (source + size - 1) / 0x4000 == source / 0x4000 && source + size <= rom.length;
		for (int a = end; fits && a < source + size; a++)
			fits = rom[a] == 0xFF;
		// Searches only the same bank, as the pointers give only the address within a bank.
		return fits ? source : findFreeBlock(size, source / 0x4000);
	}

	/**
	 * Rewrites tiles stored with run blocks as copy blocks, the form their edits address: in their
	 * place when the free bytes after them make room, else in a free block of their bank when the
	 * pointers that name them are known, which follow when the change is fired. The level code
	 * reads level tiles from bank 3 alone, so expanding the ROM makes no room for them.
	 */
	private static final CompressedTiles.TileDecompressor TILES_DECOMPRESSOR = tiles -> {
		int address = findTilesBlock(tiles, tiles.getLength());
		// Moving needs known pointers to follow the tiles; tiles that stay in place are always
		// rewritten.
		if (address == tiles.getSource() || address >= 0 && tilesPointers.containsKey(tiles))
			tiles.rewrite(address, tiles.getLength());
	};

	/**
	 * Rewrites a name table stored with run blocks as copy blocks, the tiles' stream then the
	 * flags', in a free block (expanding the ROM when there is none and the user agrees), points its
	 * structure there and frees the old bytes.
	 */
	private static final CompressedNameTable.NameTableDecompressor NAME_TABLE_DECOMPRESSOR = table -> {
		int address = findFreeBlock(table.getSize());
		// With no window, it expands without asking.
		if (address < 0 && canExpand() && (window == null || JOptionPane.showConfirmDialog(window, TextProvider.get("MessageNameTableExpand"),
				TextProvider.get("TitleExpand"), JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION))
			address = findFreeBlock(table.getSize(), true);
		if (address < 0)
			return;
		// Taken before setSource, while the table still decodes from the old bytes.
		int[] vram = table.getVRAM();
		int entries = table.getLength() / 2, old = table.getSource();
		// The old blocks are freed by their own length, measured from the headers still there.
		fill(old, old + blocksSize(old, 2), 0xFF);
		// the whole table is rewritten, named as setTiles names it, so that its views redraw
		addTransactionObject(table, 0);
		table.setSource(address);
		for (int stream = 0; stream < 2; stream++) {
			for (int n = 0; n < entries; n++) {
				// A header every 127 entries: 768 entries get 7 headers, so a stream takes 768 + 7
				// + 1 = 776 bytes.
				if (n % 127 == 0)
					writeByte(address++, 0x80 | Math.min(127, entries - n));
				// VRAM holds two bytes per entry; stream 0 takes the first of each, stream 1 the
				// second.
				writeByte(address++, vram[table.getDestination() + 2 * n + stream]);
			}
			writeByte(address++, 0);
		}
	};

	/** The bytes that streams of blocks take from address: a header with bit 7 set and that many bytes, or a count and one byte; 0 ends a stream. */
	private static int blocksSize(int address, int streams) {
		int p = address;
		for (int s = 0; s < streams; s++, p++)
			while (rom[p] != 0)
				p += (rom[p] & 0x80) != 0 ? (rom[p] & 0x7F) + 1 : 2;
		return p - address;
	}

	public static boolean canAddTileToTileset(Tiles tiles) {
		// One more tile is 32 bytes.
		return findTilesBlock(tiles, tiles.getLength() + 32) >= 0;
	}

	public static void addTileToTileset(Tiles tiles) {
		int address = findTilesBlock(tiles, tiles.getLength() + 32);
		if (address >= 0)
			tiles.rewrite(address, tiles.getLength() + 32);
	}

	public static void removeTileFromTileset(Tiles tiles) {
		// Only tiles already stored as copy blocks, and never the last tile.
		if (tiles instanceof CompressedTiles && !tiles.isCompressed() && tiles.getLength() > 32)
			tiles.rewrite(tiles.getSource(), tiles.getLength() - 32);
	}

	public static int getSourceOfSpriteTiles() {
		return SOURCE_SPRITE_TILES;
	}

	public static int getSourceOfItemTiles() {
		return SOURCE_ITEM_TILES;
	}

	/** A ROM whose levels load their own tilesets has its level code call the per-level loader. */
	public static boolean hasLevelTilesetsPerLevel() {
		for (int level = 0; level < LEVEL_NAMES.length; level++)
			for (int[] instruction : readLevelTilesetCode(level))
				if ((instruction[0] == 0xCD || instruction[0] == 0xC3) && (instruction[2] << 8 | instruction[1]) == ADDRESS_LOAD_LEVEL_TILESET_PER_LEVEL)
					return true;
		return false;
	}

	public static boolean hasMetaTilesetsPerLevel() {
		// LD A,n (0x3E) still in place means the shared bank; anything else is taken as per-level.
		return rom[ADDRESS_META_TILESET_BANK] != 0x3E;
	}

	/** Meta tilesets are edited where they are: in the shared bank, or in each level's own. */
	public static boolean moveMetaTilesets() {
		return true;
	}

	public static boolean isAlexWalkingToShopInGround() {
		return rom[ADDRESS_SHOP_ENTRANCE_VPOS] == 8;
	}

	// Free space

	/** The first run of size free (0xFF) bytes inside one bank, from bank 2 on; -1 if there is none. */
	public static int findFreeBlock(int size) {
		// Banks 0 and 1 are left out, and the first fit in the lowest bank wins.
		for (int bank = 2; bank < rom.length / 0x4000; bank++) {
			int address = findFreeBlock(size, bank);
			if (address >= 0)
				return address;
		}
		return -1;
	}

	/** The same, expanding the ROM when there is none and expand is set. */
	public static int findFreeBlock(int size, boolean expand) {
		int address = findFreeBlock(size);
		if (address < 0 && expand && canExpand()) {
			expand(Boolean.parseBoolean(properties.getProperty("ExpandToPowerOf2")) ? rom.length * 2 : rom.length + 0x4000);
			address = findFreeBlock(size);
		}
		return address;
	}

	public static int findFreeBlock(int size, int bank) {
		return findFreeBlock(rom, size, bank);
	}

	private static int findFreeBlock(int[] data, int size, int bank) {
		int end = Math.min(data.length, (bank + 1) * 0x4000);
		for (int start = bank * 0x4000, run = 0, a = start; a < end; a++) {
			// A block never crosses a bank. FF FF 00 FF FF FF from the bank's start, with size 3,
			// gives start + 3.
			run = data[a] == 0xFF ? run + 1 : 0;
			if (run == size)
				return a - size + 1;
		}
		return -1;
	}

	public static boolean canExpand() {
		return rom.length < MAX_ROM_SIZE;
	}

	/** Grows the ROM to size bytes of free space at its end. */
	static void expand(int size) {
		int length = rom.length;
		// The ROM never grows past MAX_ROM_SIZE and never shrinks.
		size = Math.min(MAX_ROM_SIZE, size);
		if (size <= length)
			return;
		rom = Arrays.copyOf(rom, size);
		// New bytes are 0xFF, so they count as free space.
		Arrays.fill(rom, length, size, 0xFF);
		// the history can't take the growth back
		changeWatcher.hideChanges();
		updateWindow();
	}

	public static ScalableIcon getIcon(String name) {
		// no art comes with the program: a blank icon of the toolbar's size
		java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(16, 16, java.awt.image.BufferedImage.TYPE_INT_ARGB);
		ScalableIcon icon = new ScalableIcon(image);
		icon.setImage(image);
		return icon;
	}

	/** The Modify Entity dialog: changes entityData {type, vpos, hpos, extra} and slot[0] in place. */
	public static void openModifyEntityDialog(int[] entityData, int[] slot, boolean[] validSlots, boolean hasOctopusTentacle,
			LevelSpriteTileset spriteTileset, LevelPalette palette) {
		HexTextField type = new HexTextField(2, entityData[0]), extra = new HexTextField(2, entityData[3]);
		JComboBox<Integer> slots = new JComboBox<>();
		// Slot 0 is never offered.
		for (int i = 1; i < validSlots.length; i++)
			if (i == slot[0] || !validSlots[i])
				slots.addItem(i);
		slots.setSelectedItem(slot[0]);
		final EntityPanel entity = new EntityPanel(entityData[0], entityData[3], slot[0], spriteTileset, palette);
		ActionListener preview = e -> entity.setEntityType(type.getValue(), extra.getValue(), (Integer) slots.getSelectedItem(), spriteTileset, palette);
		type.addActionListener(preview);
		extra.addActionListener(preview);
		JPanel fields = new JPanel(new java.awt.GridLayout(0, 2, 4, 4));
		fields.add(new javax.swing.JLabel(TextProvider.get("Type")));
		fields.add(type);
		fields.add(new javax.swing.JLabel(TextProvider.get("ExtraData")));
		fields.add(extra);
		JPanel content = new JPanel(new BorderLayout(8, 8));
		JPanel left = new JPanel(new BorderLayout());
		left.add(wrapComponent(entity), BorderLayout.CENTER);
		left.add(slots, BorderLayout.SOUTH);
		content.add(left, BorderLayout.WEST);
		content.add(fields, BorderLayout.CENTER);
		// The dialog opens again after an invalid type; Cancel leaves entityData and slot as they
		// were.
		while (JOptionPane.showConfirmDialog(window, content, TextProvider.get("TitleModifyEntity"),
				JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) == JOptionPane.OK_OPTION) {
			// Types 10-63 are accepted; there are 64 entity types.
			if (type.getValue() >= 10 && type.getValue() <= 63) {
				entityData[0] = type.getValue();
				entityData[3] = extra.getValue();
				slot[0] = (Integer) slots.getSelectedItem();
				return;
			}
			JOptionPane.showMessageDialog(window, TextProvider.get("MessageInvalidType"), TextProvider.get("TitleInvalidType"),
					JOptionPane.WARNING_MESSAGE);
		}
	}

	/** Closes the editors for good, so that they show the new ROM when opened again. */
	private static void destroyEditors() {
		if (levelPanel != null)
			levelPanel.dispose();
		levelPanel = null;
		GameSettingsEditor.destroy();
		PaletteEditor.destroy();
		TileEditor.destroy();
		TilesetEditor.destroy();
		SpriteTilesetEditor.destroy();
		MetaTilesetEditor.destroy();
		SpriteEditor.destroy();
		BoxContentEditor.destroy();
		NameTableEditor.destroy();
		TitleScreenEditor.destroy();
		ShopEditor.destroy();
		ItemEditor.destroy();
		LevelSettingsEditor.destroy();
		SoundEditor.destroy();
		TextEditor.destroy();
		HitboxEditor.destroy();
		PhysicsEditor.destroy();
	}

	/** Writes the ROM, or an IPS patch against the original ROM when the name ends in .ips. */
	static void saveFile(File file) throws IOException {
		// Writes still open are recorded first, so the change flag cleared below covers them.
		closeTransaction();
		// A patch is written against the original file on disk, not the array in memory.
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
		// Reached only when writing succeeded; a failed save keeps the old file and the change
		// flag.
		currentFile = file;
		changeWatcher.clearChangesFlag();
		recentFiles.add(file);
	}

	/** Applies a patch onto the current ROM; it can't be undone, so the history is dropped. */
	static void applyPatchFile(IPS patch) {
		closeTransaction();
		// the patch's writes are taken as one change, which the history then drops
		transaction = new Transaction();
		applyPatch(patch);
		transaction = null;
		changeWatcher.hideChanges();
	}

	static boolean isBigPatch(IPS patch) {
		// A 512 KiB ROM warns above 131072 touched bytes.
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
		// A jar's folder, or the classes folder itself.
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
		// Recent files are read even without a settings file.
		recentFiles.load(properties);
	}

	static void saveSettings() {
		recentFiles.save(properties);
		// The editors put their state into properties before it is stored.
		GameSettingsEditor.saveState(properties);
		PaletteEditor.saveState(properties);
		TileEditor.saveState(properties);
		TilesetEditor.saveState(properties);
		SpriteTilesetEditor.saveState(properties);
		MetaTilesetEditor.saveState(properties);
		SpriteEditor.saveState(properties);
		BoxContentEditor.saveState(properties);
		NameTableEditor.saveState(properties);
		TitleScreenEditor.saveState(properties);
		ShopEditor.saveState(properties);
		LevelSettingsEditor.saveState(properties);
		SoundEditor.saveState(properties);
		TextEditor.saveState(properties);
		PhysicsEditor.saveState(properties);
		try {
			OutputStream out = new FileOutputStream(new File(getHomeDirectory(), SETTINGS_FILE));
			properties.store(out, TITLE);
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** Saves the settings and starts the program again in a new process, unless the user cancels saving the ROM. */
	public static void restart() {
		if (!askToSave())
			return;
		saveSettings();
		try {
			// Starts the same Java with the same class path and main class, its output going to
			// this console.
			new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
					System.getProperty("java.class.path"), KiddEd.class.getName()).inheritIO().start();
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		// Reached only after the new process has started.
		System.exit(0);
	}

	// Updates

	private static URLConnection openUpdateSite(String name) throws IOException {
		URLConnection connection = new URL(properties.getProperty("UpdateSite") + "/" + name).openConnection();
		// 10 s for the connection and again for the read.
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
				// Missing parts count as 0: 1.0.1 is newer than 1.0, and 1.0.0 equals it.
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
		// Downloaded beside the program first, so a failed download never touches the program; the
		// move then replaces it.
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
		// install skips the question. silent is not used from here on, so install failures are
		// always shown.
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
		// Set before the window is built, so its texts are in the chosen language.
		if (properties.getProperty("Language") != null)
			TextProvider.setLanguage(properties.getProperty("Language"));
		if (properties.getProperty("OriginalROM") != null)
			try {
				// A missing file only prints the error; File, New then asks for one.
				loadOriginalROM(new File(properties.getProperty("OriginalROM")));
			} catch (IOException e) {
				e.printStackTrace();
			}
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				createWindow();
				// Runs off the event thread, so the check can wait on the network without freezing
				// the window.
				final int updates = properties.getInt("UpdateBehaviour");
				if (updates != CheckUpdatesDialog.UPDATE_NEVERCHECK)
					new Thread(new Runnable() {
						public void run() {
							checkUpdates(updates == CheckUpdatesDialog.UPDATE_AUTOINSTALL, true);
						}
					}).start();
				// Opened after the window is built, so errors can be shown over it.
				if (Boolean.parseBoolean(properties.getProperty("OpenMostRecentOnStartup")) && !recentFiles.isEmpty())
					open(recentFiles.iterator().next());
			}
		});
	}

	private static MenuItem addMenuItem(JMenu menu, String key, int accelerator, ActionListener listener) {
		MenuItem item = new MenuItem(TextProvider.get(key));
		// The platform's menu shortcut key, Ctrl or Command; 0 means no shortcut.
		if (accelerator != 0)
			item.setAccelerator(KeyStroke.getKeyStroke(accelerator, java.awt.Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()));
		item.addActionListener(listener);
		menu.add(item);
		return item;
	}

	private static void createWindow() {
		window = new JFrame();
		// Closing goes through exit, so unsaved changes can stop it.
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
				// New needs an original and asks for one when none is set.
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
		recent.addMenuListener(new RecentFilesMenuListener(recent));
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
		exportItem = addMenuItem(file, "MenuExportLevel", 0, e -> {
			JFileChooser chooser = createChooser("TitleExportLevelAs", "FilterAllSupported", "inc");
			if (chooser.showSaveDialog(window) == JFileChooser.APPROVE_OPTION) {
				int i = Math.max(0, levelSelector.getSelectedIndex());
				MivoVikExporter.export(chooser.getSelectedFile(), levelPalettes[i], levelTilesets[i], metaTilesets[i], levels[i]);
			}
		});
		final JMenu expand = expandMenu = new JMenu(TextProvider.get("MenuExpand"));
		expand.addMenuListener(new MenuListener() {
			public void menuSelected(MenuEvent e) {
				expand.removeAll();
				// Offers 256 KiB, 512 KiB and 1 MiB, but only the sizes bigger than the ROM.
				for (int size = 0x40000; size <= MAX_ROM_SIZE; size *= 2)
					if (size > rom.length) {
						final int newSize = size;
						JMenuItem item = new JMenuItem(size / 1024 + " KB");
						item.addActionListener(event -> expand(newSize));
						expand.add(item);
					}
			}

			public void menuDeselected(MenuEvent e) {
			}

			public void menuCanceled(MenuEvent e) {
			}
		});
		file.add(expand);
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
		edit.addSeparator();
		final MenuItem[] levelItems = {
			addMenuItem(edit, "MenuStartScreen", 0, e -> levelPanel.setStartScreen()),
			addMenuItem(edit, "MenuCopyEntity", 0, e -> levelPanel.copySelectedEntityToClipboard()),
			addMenuItem(edit, "MenuPasteEntity", 0, e -> levelPanel.pasteEntityFromClipboard()),
			addMenuItem(edit, "MenuRemoveEntity", 0, e -> levelPanel.removeSelectedEntity()),
			addMenuItem(edit, "MenuCopyLayout", 0, e -> levelPanel.copyLayoutToClipboard()),
			addMenuItem(edit, "MenuPasteLayout", 0, e -> levelPanel.pasteLayoutFromClipboard()),
			addMenuItem(edit, "MenuCopyScreen", 0, e -> levelPanel.copyCurrentScreenToClipboard()),
			addMenuItem(edit, "MenuPasteScreen", 0, e -> levelPanel.pasteScreenFromClipboard()),
			addMenuItem(edit, "MenuAddScreen", 0, e -> levelPanel.addScreen()),
			addMenuItem(edit, "MenuRemoveScreen", 0, e -> levelPanel.removeCurrentScreen()) };
		edit.addMenuListener(new MenuListener() {
			public void menuSelected(MenuEvent e) {
				// The open transaction goes into the history first, so Undo names the latest
				// change.
				closeTransaction();
				updateWindow();
				boolean[] can = levelPanel == null ? new boolean[levelItems.length] : new boolean[] { levelPanel.canSetStartScreen(),
						levelPanel.canCopySelectedEntity(), levelPanel.canPasteEntityFromClipboard(), levelPanel.canRemoveSelectedEntity(),
						levelPanel.canCopyLayoutToClipboard(), levelPanel.canPasteLayoutFromClipboard(),
						levelPanel.canCopyCurrentScreenToClipboard(), levelPanel.canPasteScreenFromClipboard(), levelPanel.canAddScreen(),
						levelPanel.canRemoveCurrentScreen() };
				for (int i = 0; i < levelItems.length; i++)
					levelItems[i].setEnabled(can[i]);
			}

			public void menuDeselected(MenuEvent e) {
			}

			public void menuCanceled(MenuEvent e) {
			}
		});
		bar.add(edit);

		JMenu view = new JMenu(TextProvider.get("MenuView"));
		addMenuItem(view, "MenuPreviousScreen", KeyEvent.VK_LEFT, e -> {
			if (levelPanel != null)
				levelPanel.decreaseScreenNumber();
		});
		addMenuItem(view, "MenuNextScreen", KeyEvent.VK_RIGHT, e -> {
			if (levelPanel != null)
				levelPanel.increaseScreenNumber();
		});
		view.add(createSettingItem("MenuShowTileAttributes", "ShowTileAttributes", selected -> {
			if (levelPanel != null) {
				levelPanel.setShowTileAttributes(selected);
				metaTilePicker.setShowTileAttributes(selected);
			}
		}));
		bar.add(view);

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
		addMenuItem(editors, "MenuPalette", 0, e -> PaletteEditor.open(window, palettes, getShownLevel(), properties));
		addMenuItem(editors, "MenuTile", 0, e -> TileEditor.open(window, tiles, palettes, getShownLevel(), new int[][] { { 0 } }, properties));
		addMenuItem(editors, "MenuTileset", 0, e -> TilesetEditor.open(window, tilesets, levelMainTiles, levelAdditionalTiles, spriteTilesets,
				palettes, getShownLevel(), properties));
		addMenuItem(editors, "MenuSpriteTileset", 0, e -> SpriteTilesetEditor.open(window, spriteTilesets, tiles[1], tiles[2],
				levelPalettes[getShownLevel()], properties));
		addMenuItem(editors, "MenuNameTable", 0, e -> NameTableEditor.open(window, nameTables, nameTableTilesets, nameTablePalettes, properties));
		addMenuItem(editors, "MenuTitleScreen", 0, e -> TitleScreenEditor.open(window, titleScreen, nameTableTilesets[0], palettes[17],
				Arrays.copyOf(nameTables, getNumTitleScreenNameTables()), tiles[0], getFixedTiles(15), sprites, properties));
		addMenuItem(editors, "MenuShop", 0, e -> ShopEditor.open(window, shop, tilesets[tilesets.length - 1], palettes[18],
				nameTables[getNumTitleScreenNameTables()], getFixedTiles(10), properties));
		addMenuItem(editors, "MenuItem", 0, e -> ItemEditor.open(window, shop, tilesets[tilesets.length - 1], palettes[18],
				tilesets[tilesets.length - 1].getVRAM()));
		addMenuItem(editors, "MenuLevelSettings", 0, e -> LevelSettingsEditor.open(window, levels, shop, sound,
				Math.max(0, levelSelector.getSelectedIndex()), properties));
		addMenuItem(editors, "MenuSound", 0, e -> SoundEditor.open(window, sound, ADDRESS_UPDATE_SOUND, properties));
		addMenuItem(editors, "MenuText", 0, e -> TextEditor.open(window, textData, new Tileset(getFixedTiles(13)), palettes[17],
				getFixedTiles(13), properties));
		addMenuItem(editors, "MenuBoxContent", 0, e -> BoxContentEditor.open(window, ADDRESS_BOX_CONTENTS, ADDRESS_BOX_INDICES,
				levelSpriteTilesets[getShownLevel()], levelPalettes[getShownLevel()], getShownLevel(), properties));
		addMenuItem(editors, "MenuSprite", 0, e -> SpriteEditor.open(window, sprites, levelPalettes[getShownLevel()], spriteTilesets, tiles[0], properties));
		addMenuItem(editors, "MenuMetaTileset", 0, e -> MetaTilesetEditor.open(window, Arrays.copyOf(metaTilesets, LEVEL_NAMES.length),
				tilesets, palettes, getShownLevel(), properties));
		bar.add(editors);

		JMenu settings = new JMenu(TextProvider.get("MenuSettings"));
		JMenu language = new JMenu(TextProvider.get("MenuLanguage"));
		language.addMenuListener(new LanguageMenuListener(language));
		settings.add(language);
		settings.add(createSettingItem("SettingsExpandToPowerOf2", "ExpandToPowerOf2", selected -> {
		}));
		settings.add(createSettingItem("SettingsIntegerScaling", "IntegerScaling", selected -> {
			if (levelPanel != null)
				levelPanel.setIntegerScaling(selected);
		}));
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
		content.setPreferredSize(new Dimension(1024, 640));
		window.setContentPane(content);
		changeWatcher.addChangeStateListener(new ChangeStateListener() {
			public void changeStateChanged() {
				updateWindow();
			}
		});
		showLevels();
		updateWindow();
		window.pack();
		window.setLocationRelativeTo(null);
		window.setVisible(true);
	}

	/** A check box item kept in a boolean property. */
	private static JCheckBoxMenuItem createSettingItem(String key, final String property, final java.util.function.Consumer<Boolean> action) {
		final JCheckBoxMenuItem item = new JCheckBoxMenuItem(TextProvider.get(key), Boolean.parseBoolean(properties.getProperty(property)));
		item.addActionListener(e -> {
			properties.setProperty(property, "" + item.isSelected());
			action.accept(item.isSelected());
		});
		return item;
	}

	private static void updateWindow() {
		if (window == null)
			return;
		window.setTitle(TextProvider.get("Title") + (currentFile == null ? "" : " - " + currentFile.getName())
				+ (changeWatcher.hasChanges() ? " *" : ""));
		editors.setEnabled(rom.length > 0);
		expandMenu.setEnabled(rom.length > 0 && canExpand());
		exportItem.setEnabled(levels.length > 0);
		undoItem.setEnabled(changeWatcher.canUndo());
		undoItem.setText(TextProvider.get("MenuUndo") + (changeWatcher.canUndo() ? " " + changeWatcher.getUndoChangeName() : ""));
		redoItem.setEnabled(changeWatcher.canRedo());
		redoItem.setText(TextProvider.get("MenuRedo") + (changeWatcher.canRedo() ? " " + changeWatcher.getRedoChangeName() : ""));
	}

	private static JFileChooser createChooser(String title, String filter, String... extensions) {
		// Starts in the current file's folder, else at the original ROM.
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
				// Yes on a bad checksum means choosing another file; No keeps this one.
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
			// A patch needs the original; declining to choose one opens nothing.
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

	/** Whether the ROM differs from the file it was last opened from or saved to. */
	static boolean hasUnsavedChanges() {
		closeTransaction();
		return changeWatcher.hasChanges();
	}

	/** Asks whether to save unsaved changes. Returns false when the user cancels. */
	private static boolean askToSave() {
		if (!hasUnsavedChanges())
			return true;
		int answer = JOptionPane.showConfirmDialog(window, TextProvider.get("MessageUnsavedChanges"), TextProvider.get("Title"), JOptionPane.YES_NO_CANCEL_OPTION);
		// A failed or cancelled save stops whatever asked from going on.
		if (answer == JOptionPane.YES_OPTION)
			return save(currentFile);
		// Closing the dialog counts as cancel.
		return answer == JOptionPane.NO_OPTION;
	}

	private static void exit() {
		if (!askToSave())
			return;
		// Reached only once the ROM question is answered, so a cancel keeps the window and the
		// settings as they are.
		saveSettings();
		window.dispose();
		System.exit(0);
	}
}
