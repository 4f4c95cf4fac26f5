/*
 * Serves interface texts by key from one static Properties table. Its chained defaults hold
 * built-in English strings, and its own entries come from a language file read by setLanguage. The
 * static initializer fills the defaults once when the class loads, so get works at any time and
 * falls back to the default for any key a loaded file lacks. A value starting with '$' is a
 * composite: get splits it at each '$', looks each piece up again as a key and joins the results
 * with spaces, so composites follow the current language. The two write methods dump either the
 * merged texts or only the keys still served from the defaults into .ini files in the
 * application's home directory.
 */
package editors;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * This class contains functions to deal with text.
 */
public final class TextProvider {
    /** Properties containing the current texts, backed by the default text values. */
    private static Properties properties;

    // DEFAULTS
    static {
        // This local table shadows the static field and becomes the defaults table. The field is
        // assigned only after the last entry, as a new Properties chained to this one. Keeping the
        // two tables apart lets setLanguage clear loaded texts without losing any built-in text,
        // and lets properties.get tell a loaded entry from a default.
        Properties properties = new Properties();
        // Each setProperty call stores one key/value pair in the defaults table. Keys are matched
        // exactly and case-sensitively. Lookups happen later in get, so a '$' value may refer to a
        // key that is set only further down this block.
        properties.setProperty( "Title", "KiddEd" );
        properties.setProperty( "TitleBoxContent", "KiddEd - Box Content Editor" );
        properties.setProperty( "TitleGameSettings", "Game Settings" );
        properties.setProperty( "TitlePhysics", "KiddEd - Physics Editor" );
        properties.setProperty( "TitleLevelSettings", "Level Settings" );
        properties.setProperty( "TitleMetaTileset", "KiddEd - Metatileset Editor" );
        properties.setProperty( "TitleModifyEntity", "Modify Entity" );
        properties.setProperty( "TitleNameTable", "KiddEd - Name Table Editor" );
        properties.setProperty( "TitlePalette", "KiddEd - Palette Editor" );
        properties.setProperty( "TitleColorChooser", "Color Chooser" );
        properties.setProperty( "TitleTileset", "KiddEd - Tileset Editor" );
        properties.setProperty( "TitleSpriteTileset", "KiddEd - Sprite Tileset Editor" );
        properties.setProperty( "TitleTile", "KiddEd - Tile Editor" );
        properties.setProperty( "TitleTitleScreen", "KiddEd - Title Screen Editor" );
        properties.setProperty( "TitleShop", "KiddEd - Shop Editor" );
        properties.setProperty( "TitleRiddle", "KiddEd - Riddle Editor" );
        properties.setProperty( "TitleJankenMatch", "KiddEd - Janken Match Editor" );
        properties.setProperty( "TitleSound", "KiddEd - Sound Editor" );
        properties.setProperty( "TitleItem", "KiddEd - Item Editor" );
        properties.setProperty( "TitleText", "KiddEd - Text Editor" );
        properties.setProperty( "TitleSprite", "KiddEd - Sprite Editor" );
        properties.setProperty( "TitleHitbox", "KiddEd - Hitbox Editor" );
        properties.setProperty( "TitleSelectROM", "Select Alex Kidd ROM File" );
        properties.setProperty( "TitleSaveGameAs", "Save Game As" );
        properties.setProperty( "TitleExportSoundAs", "Export Sound As" );
        properties.setProperty( "TitleOpenGame", "Select Game File" );
        properties.setProperty( "TitleSelectEmulator", "Select Emulator" );
        // The Title… error and warning entries pair by name with Message… entries further down,
        // for example TitleErrorSave with MessageErrorSave. Nothing in this class links them, so a
        // language file must supply each half on its own or that half falls back to English.
        properties.setProperty( "TitleErrorLoadROM", "Error Loading ROM File" );
        properties.setProperty( "TitleErrorLoadFile", "Error Loading File" );
        properties.setProperty( "TitleErrorSave", "Error Saving File" );
        properties.setProperty( "TitleWarningBigPatch", "Patch is unusually big" );
        properties.setProperty( "TitleWarningLoadROM", "ROM File Checksum does not match" );
        properties.setProperty( "TitleCannotAddScreen", "Cannot add screen" );
        properties.setProperty( "TitleApproveSaveAs", "Approve Save As" );
        properties.setProperty( "TitleStartingLevelInvalid", "Starting Level Invalid" );
        properties.setProperty( "TitleInvalidType", "Invalid Type" );
        properties.setProperty( "TitleExpand", "Expand ROM?" );
        properties.setProperty( "TitleSpriteAlign", "Align sprite tiles?" );
        properties.setProperty( "TitleLanguageRestart", "Restart?" );
        properties.setProperty( "TitleUpdateAvailable", "update available!" );
        properties.setProperty( "TitleUpdateFailed", "update failed!" );
        properties.setProperty( "TitleSelectSound", "Select Sound File" );
        properties.setProperty( "TitleError", "Error" );
        properties.setProperty( "TitleWarning", "Warning" );
        properties.setProperty( "TitleExportLevelAs", "Export Level As" );

        // These are plain values with no leading '$', so get returns them exactly as stored. When
        // a language file is loaded but lacks one of them, get still returns this English text and
        // reports the key as a missing translation unless called silently.
        properties.setProperty( "ToolbarModeEntity", "Entity Editing Mode" );
        properties.setProperty( "ToolbarModeLayout", "Layout Editing Mode" );
        properties.setProperty( "ToolbarAddHiddenTiles", "Add hidden tiles" );
        properties.setProperty( "ToolbarRemoveHiddenTiles", "Remove hidden tiles" );
        properties.setProperty( "ToolbarDelete", "Delete" );
        properties.setProperty( "ToolbarHitbox", "Show Hitbox" );

        // Renaming a key in this block without renaming it in a language file leaves that file's
        // entry unused. The renamed key then falls back to the English text given here.
        properties.setProperty( "MenuFile", "File" );
        properties.setProperty( "MenuOpen", "Open" );
        properties.setProperty( "MenuApplyPatch", "Apply Patch" );
        properties.setProperty( "MenuSave", "Save" );
        properties.setProperty( "MenuSaveAs", "Save As" );
        properties.setProperty( "MenuExpand", "Expand ROM to" );
        properties.setProperty( "MenuRunInEmulator", "Run In Emulator" );
        properties.setProperty( "MenuRunROMinEmulator", "Run ROM In Emulator" );
        properties.setProperty( "MenuRunROMinEmulatorAndStartLevel", "Run ROM In Emulator And Start Level" );
        properties.setProperty( "MenuSelectEmulator", "Select Emulator" );
        properties.setProperty( "MenuNew", "New" );
        properties.setProperty( "MenuSelectROM", "Select Original ROM" );
        properties.setProperty( "MenuExit", "Exit" );
        properties.setProperty( "MenuOpenRecent", "Open Recent" );
        properties.setProperty( "MenuOpenMostRecentOnStartup", "Open most recent on startup" );

        // Blank lines and groupings in this block mean nothing to Properties. The table is a hash
        // table that keeps no insertion order, so the grouping exists only in this source.
        properties.setProperty( "MenuEdit", "Edit" );
        properties.setProperty( "MenuUndo", "Undo" );
        properties.setProperty( "MenuRedo", "Redo" );
        properties.setProperty( "MenuStartScreen", "Set Start Screen" );
        properties.setProperty( "MenuCopyEntity", "Copy Entity" );
        properties.setProperty( "MenuPasteEntity", "Paste Entity" );
        properties.setProperty( "MenuRemoveEntity", "Remove Entity" );
        properties.setProperty( "MenuCopyLayout", "Copy Layout" );
        properties.setProperty( "MenuPasteLayout", "Paste Layout" );
        properties.setProperty( "MenuCopyScreen", "Copy Screen" );
        properties.setProperty( "MenuPasteScreen", "Paste Screen" );
        properties.setProperty( "MenuAddScreen", "Add Screen" );
        properties.setProperty( "MenuRemoveScreen", "Remove Screen" );
        properties.setProperty( "MenuNextScreen", "Next Screen" );
        properties.setProperty( "MenuPreviousScreen", "Previous Screen" );

        // A key set here with an empty value would skip the '$' check in get and be returned as an
        // empty string rather than reported as missing.
        properties.setProperty( "MenuView", "View" );
        properties.setProperty( "MenuAnimations", "Animations" );
        properties.setProperty( "MenuShowTileAttributes", "Tile Attributes" );

        // The labels in this group differ from the Title… entries above, which hold the longer
        // prefixed texts. Changing one does not change the other.
        properties.setProperty( "MenuEditors", "Editors" );
        properties.setProperty( "MenuPalette", "Palette Editor" );
        properties.setProperty( "MenuTileset", "Tileset Editor" );
        properties.setProperty( "MenuSpriteTileset", "Sprite Tileset Editor" );
        properties.setProperty( "MenuTile", "Tile Editor" );
        properties.setProperty( "MenuMetaTileset", "Metatileset Editor" );
        properties.setProperty( "MenuBoxContent", "Box Content Editor" );
        properties.setProperty( "MenuPhysics", "Physics Editor" );
        properties.setProperty( "MenuGameSettings", "Game Settings" );
        properties.setProperty( "MenuLevelSettings", "Level Settings" );
        properties.setProperty( "MenuNameTable", "Name Table Editor" );
        properties.setProperty( "MenuTitleScreen", "Title Screen Editor" );
        properties.setProperty( "MenuShop", "Shop Editor" );
        properties.setProperty( "MenuRiddle", "Riddle Editor" );
        properties.setProperty( "MenuJankenMatch", "Janken Match Editor" );
        properties.setProperty( "MenuSound", "Sound Editor" );
        properties.setProperty( "MenuItem", "Item Editor" );
        properties.setProperty( "MenuText", "Text Editor" );
        properties.setProperty( "MenuSprite", "Sprite Editor" );
        properties.setProperty( "MenuHitbox", "Hitbox Editor" );

        // These are only display names. The file read for a language is chosen by the string
        // passed to setLanguage, which appends ".ini", and not by these labels.
        properties.setProperty( "MenuSettings", "Settings" );
        properties.setProperty( "MenuLanguage", "Language" );
        properties.setProperty( "MenuLanguageEnglish", "English" );
        properties.setProperty( "MenuLanguageFrench", "French" );
        properties.setProperty( "MenuLanguagePortuguese", "Portuguese" );

        // This entry stands alone and is a plain value. It is written to Missing.ini whenever the
        // loaded language file does not define it.
        properties.setProperty( "MenuHacks", "Hacks" );

        // Like the other plain entries, these help texts are returned verbatim by get, including
        // any translation loaded over them.
        properties.setProperty( "MenuHelp", "Help" );
        properties.setProperty( "MenuVisitHomepage", "Visit Homepage" );
        properties.setProperty( "MenuReportBug", "Report a bug" );
        properties.setProperty( "MenuContactAuthor", "Contact the author" );
        properties.setProperty( "MenuJoinCommunity", "Chat with the community" );
        properties.setProperty( "MenuConfigureUpdates", "Configure Updates" );

        // The unit labels here are plain texts. This class does no unit conversion.
        properties.setProperty( "MenuExportLevel", "Export Level to MivoVik" );
        properties.setProperty( "MenuUnits", "Units" );
        properties.setProperty( "MenuSubpixelsPerFrame", "Subpixels per Frame" );
        properties.setProperty( "MenuPixelsPerFrame", "Pixels per Frame" );

        // The Hack… descriptions are plain strings with no '$'. writeMissingTranslationsFile
        // therefore includes any of them that a loaded language file leaves out.
        properties.setProperty( "HackSkipMapOnLevelTransition", "Skip map on level transition" );
        properties.setProperty( "HackSkipTitleScreen", "Skip Title Screen" );
        properties.setProperty( "HackRemoveDemoPlay", "Remove demo play" );
        properties.setProperty( "HackSwapButtons", "Swap buttons" );
        properties.setProperty( "HackContinueIfPossible", "Continue if possible" );
        properties.setProperty( "HackAllowPauseInJankenMatch", "Allow pause in janken match" );
        properties.setProperty( "HackHideLevelCursorInPauseScreen", "Hide level cursor in pause screen" );
        properties.setProperty( "HackDisableItemRespawnProtection", "Disable collectible item respawn protection" );
        properties.setProperty( "HackMakeShopItemsStay", "Make shop items stay" );
        properties.setProperty( "HackShockingWaveOfDestructionHitOnlyOnce", "Make shocking waves of destruction hit only once" );
        properties.setProperty( "HackDontWalkFromStartInCastleLayout", "Don't walk from start in castle layout" );
        properties.setProperty( "HackMegaDriveStartButtonForPause", "Use Mega Drive start button for pause" );
        properties.setProperty( "HackMakeAlexFlashDuringInvincibility", "Make Alex flash during invincibility" );
        properties.setProperty( "HackMakeItemsFlashBeforeVanish", "Make items flash before they vanish" );

        // The Filter… texts are descriptions only. No file extensions are stored or checked in
        // this class.
        properties.setProperty( "FilterROM", "Master System Games" );
        properties.setProperty( "FilterPSG", "PSGlib Sound Files" );
        properties.setProperty( "FilterVGM", "Video Game Music Files" );
        properties.setProperty( "FilterAllSupported", "All supported level files" );
        properties.setProperty( "FilterExecutable", "Executables" );
        properties.setProperty( "FilterSoundAllSupported", "All supported sound files" );
        properties.setProperty( "FilterIPS", "IPS patches" );


        // The \n sequences are real newline characters in these Java strings. When the write
        // methods save them, Properties.store escapes them back to \n, so reading such a file with
        // setLanguage restores the same multi-line text.
        properties.setProperty( "MessageUnsavedChanges", "There are unsaved changes!\nDo you want to save them?" );
        properties.setProperty( "MessageErrorLoadROM", "An error occurred while trying to load the ROM file!\nUntil now only the Alex Kidd in Miracle World [v1] ROM is supported!" );
        properties.setProperty( "MessageErrorLoadFile", "An error occurred while trying to load this file." );
        properties.setProperty( "MessageErrorSave", "An error occurred while saving" );
        properties.setProperty( "MessageErrorSoundOriginalEngine", "Cannot replace sound in original engine." );
        properties.setProperty( "MessageErrorInputDataEmpty", "Input data is empty." );
        properties.setProperty( "MessageErrorInputDataTooLong", "Input data is too long." );
        properties.setProperty( "MessageErrorInputDataInvalid", "Input data is invalid." );
        properties.setProperty( "MessageErrorNotEnoughSpace", "There is not enough space." );
        properties.setProperty( "MessageErrorPSGlibWrongChecksum", "The version of PSGlib is outdated. Contact the author of KiddEd to receive the correct version." );
        properties.setProperty( "MessageErrorUpgradePSGlib", "Failed to upgrade the PSGlib Engine.\nContact the author of KiddEd for support." );
        properties.setProperty( "MessageWarningBigPatch", "The selected patch is unusually big.\nAre you sure you have selected the correct patch?" );
        properties.setProperty( "MessageWarningLoadROM", "The checksum of the selected ROM file doesn't match.\nKiddEd might not work correctly.\nFor best results make sure to select the Alex Kidd in Miracle World [v1] ROM.\nDo you want to select another ROM?" );
        properties.setProperty( "MessageCannotAddScreen", "There is not enough space left to add a screen to this level." );
        // This value starts mid-sentence. get returns it exactly as stored and adds nothing in
        // front of it.
        properties.setProperty( "MessageAlreadyExists", "already exists.\nDo you want to overwrite it?" );
        // The numeric ranges in this and the next message are plain text. This class neither
        // enforces them nor derives them from anything, so they change only when the wording
        // changes.
        properties.setProperty( "MessageStartingLevelInvalid", "Starting level has to be between 1 and 11!" );
        properties.setProperty( "MessageInvalidType", "Type has to be between 10 and 63!" );
        properties.setProperty( "MessageLevelExpand", "To enable layout editing for this level the ROM needs to be expanded.\nDo you want to expand it now?" );
        properties.setProperty( "MessageTileExpand", "To enable tile editing for this tileset the ROM needs to be expanded.\nDo you want to expand it now?" );
        properties.setProperty( "MessageNameTableExpand", "To enable tile editing for this nametable the ROM needs to be expanded.\nDo you want to expand it now?" );
        properties.setProperty( "MessageExpand", "To perfom this action the ROM needs to be expanded.\nDo you want to expand it now?" );
        properties.setProperty( "MessageConvertLayoutSuccessful", "Successfully converted level layout!" );
        properties.setProperty( "MessageSpriteAlign", "The tiles of this sprite are unaligned.\nDo you want to align them now?" );
        properties.setProperty( "MessageLanguageRestart", "You need to restart the application for the changes to take effect.\nDo you want to restart now?" );
        properties.setProperty( "MessageUpdateSuccessful", "Update successful!" );
        // get hands back the {} marker untouched. Any filling in of that marker happens outside
        // this class, so a translation has to keep the marker for it to appear.
        properties.setProperty( "MessageUpdateFailed", "Update failed!\nYou can manually update {}\nby overwriting the files with the most recent version found on\nhttp://updates.example" );
        properties.setProperty( "MessageUpdateAvailable", "An update for {} is available!\nInstall now?" );
        properties.setProperty( "MessageWarningSoundReplace", "Applying this sound engine will restore all sounds to the orignal ones.\nAll replaced sounds will be lost.\nDo you want to continue?" );

        // The Change… entries are plain labels, separate from the Menu… and Title… texts with
        // similar names.
        properties.setProperty( "ChangeTileset", "Tileset Change" );
        properties.setProperty( "ChangeTiles", "Tile Change" );
        properties.setProperty( "ChangePalette", "Palette Change" );
        properties.setProperty( "ChangeMetatileset", "Metatileset Change" );
        properties.setProperty( "ChangeLevel", "Level Change" );
        properties.setProperty( "ChangeEntity", "Entity Change" );
        properties.setProperty( "ChangeNameTable", "Name Table Change" );
        properties.setProperty( "ChangeTitleScreen", "Title Screen Change" );
        properties.setProperty( "ChangeShop", "Shop Change" );
        properties.setProperty( "ChangeRiddle", "Riddle Change" );
        properties.setProperty( "ChangeJankenMatch", "Janken Match Change" );
        properties.setProperty( "ChangeText", "Text Change" );
        properties.setProperty( "ChangeSprite", "Sprite Change" );
        properties.setProperty( "ChangeSound", "Sound Change" );
        properties.setProperty( "ChangeGameSettings", "Game Settings Change" );
        properties.setProperty( "ChangePhysics", "Physics Change" );

        // Button texts are short plain values and are returned without any expansion.
        properties.setProperty( "ButtonApply", "Apply" );
        properties.setProperty( "ButtonUpgrade", "Upgrade" );
        properties.setProperty( "ButtonOK", "OK" );
        properties.setProperty( "ButtonCancel", "Cancel" );
        properties.setProperty( "ButtonConvertToHorizontalLayout", "Convert To Horizontal Layout" );
        properties.setProperty( "ButtonConvertToVerticalLayout", "Convert To Vertical Layout" );
        properties.setProperty( "ButtonConvertToHorizontalReverseLayout", "Convert To Horizontal Reverse Layout" );
        properties.setProperty( "ButtonConvertToLshapeLayout", "Convert To L Shape Layout" );
        properties.setProperty( "ButtonConvertToJarLayout", "Convert To Jar Layout" );
        properties.setProperty( "ButtonConvertToRiverLayout", "Convert To River Layout" );
        properties.setProperty( "ButtonConvertToCastleLayout", "Convert To Castle Layout" );

        // These four sound button labels follow the same rules as the other plain entries above.
        properties.setProperty( "ButtonSoundImport", "Import Sound" );
        properties.setProperty( "ButtonSoundExport", "Export Sound" );
        properties.setProperty( "ButtonSoundRemove", "Remove Sound" );
        properties.setProperty( "ButtonSoundRestore", "Restore Sound" );

        // The key AdjustTempoOnPAL has no group prefix. Lookups must use it exactly as written
        // here.
        properties.setProperty( "CheckBoxUpdateWaterColor", "Update Water Color" );
        properties.setProperty( "AdjustTempoOnPAL", "Adjust Tempo on PAL" );

        // Several of the keys from here on, such as Palette, Settings, Shop and Map, are also the
        // targets of '$' references elsewhere. Changing one of their values changes every
        // composite that names it.
        properties.setProperty( "Score", "Score" );
        properties.setProperty( "Money", "Money" );
        properties.setProperty( "StartingLevel", "Starting Level" );
        properties.setProperty( "Lives", "Lives" );
        properties.setProperty( "ContinueLives", "Continue Lives" );
        properties.setProperty( "ContinueCost", "Continue Cost" );
        properties.setProperty( "Level", "Level" );
        properties.setProperty( "Music", "Music" );
        properties.setProperty( "LevelDimensions", "Level Dimensions" );
        properties.setProperty( "Height", "Height" );
        properties.setProperty( "Width", "Width" );
        properties.setProperty( "LevelTileset", "Level Tileset" );
        properties.setProperty( "LevelMainTileset", "Level Main Tileset" );
        properties.setProperty( "LevelAdditionalTileset", "Level Additional Tileset" );
        properties.setProperty( "LevelAdditionalTilesets", "Level Additional Tilesets" );
        properties.setProperty( "MetaTileset", "Metatileset" );
        properties.setProperty( "SpriteTileset", "Sprite Tileset" );
        properties.setProperty( "Palette", "Palette" );
        properties.setProperty( "Settings", "Settings" );
        properties.setProperty( "SwapWith", "Swap with" );
        // Like the update messages, this value carries a {} marker that get returns unchanged.
        properties.setProperty( "BoxIndex", "Level {} Box Index" );
        properties.setProperty( "Sprites", "Sprites" );
        properties.setProperty( "FlipH", "Flip H" );
        properties.setProperty( "FlipV", "Flip V" );
        properties.setProperty( "Foreground", "Foreground" );
        properties.setProperty( "Type", "Type" );
        properties.setProperty( "ExtraData", "Extra Data" );
        properties.setProperty( "Priority", "Priority" );
        properties.setProperty( "PriorityTop", "Top" );
        properties.setProperty( "HorizontalPosition", "Horizontal Position" );
        properties.setProperty( "VerticalPosition", "Vertical Position" );
        properties.setProperty( "SoundEngineOriginal", "Original Sound Engine" );
        properties.setProperty( "SoundEnginePSGlib", "PSGlib Sound Engine" );
        properties.setProperty( "SoundRepeat", "Repeat" );
        
        // The eight NameTableTitleScreen keys are numbered 0 through 7. If a key is formed by
        // appending an index, get finds only those eight here, and any other index returns null
        // with a console report.
        properties.setProperty( "NameTableTitleScreen0", "Title Screen Logo Top Left" );
        properties.setProperty( "NameTableTitleScreen1", "Title Screen Logo Bottom Right" );
        properties.setProperty( "NameTableTitleScreen2", "Title Screen Top Right Box" );
        properties.setProperty( "NameTableTitleScreen3", "Title Screen Bottom Right Box" );
        properties.setProperty( "NameTableTitleScreen4", "Title Screen Top Left Box" );
        properties.setProperty( "NameTableTitleScreen5", "Title Screen Center Left Box" );
        properties.setProperty( "NameTableTitleScreen6", "Title Screen Bottom Left Box" );
        properties.setProperty( "NameTableTitleScreen7", "Title Screen Press Button" );
        properties.setProperty( "NameTableShop", "Shop" );
        properties.setProperty( "NameTableShopExit", "Shop Exit" );
        properties.setProperty( "NameTableMap", "Map" );
        properties.setProperty( "NameTableHirotta", "Hirotta Stone" );
        properties.setProperty( "TilesetTitleScreen", "Title Screen Tileset" );
        properties.setProperty( "TilesetShop", "Shop Tileset" );
        properties.setProperty( "TilesetMap", "Map Tileset" );
        properties.setProperty( "TilesetHirotta", "Hirotta Stone Tileset" );
        properties.setProperty( "PaletteTitleScreen", "Title Screen Palette" );
        properties.setProperty( "PaletteShop", "Shop Palette" );
        properties.setProperty( "PaletteMap", "Map Palette" );
        properties.setProperty( "PaletteHirotta", "Hirotta Stone Palette" );

        // These composites are resolved at lookup time. For PaletteCycleTitleScreen, get reads
        // "$PaletteCycle$TitleScreen" and looks up PaletteCycle ("Palette Cycle") and TitleScreen
        // ("Title Screen"), giving "Palette Cycle Title Screen". Both referenced keys are set
        // later in this block, which works because resolution happens only in get.
        properties.setProperty( "PaletteCycleTitleScreen", "$PaletteCycle$TitleScreen" );
        properties.setProperty( "PaletteCycleWater", "$PaletteCycle$Water" );
        properties.setProperty( "PaletteCycleInvincibility", "$PaletteCycle$Invincibility" );
        properties.setProperty( "PaletteCycle", "Palette Cycle" );

        // The two Settings… texts are plain labels. The behaviour they describe is not stored in
        // this class.
        properties.setProperty( "SettingsExpandToPowerOf2", "Always expand ROM to a power of 2" );
        properties.setProperty( "SettingsIntegerScaling", "Always scale to integer multiples" );

        // Many of these name keys serve both as labels and as pieces of '$' composites.
        // TitleScreen, for example, feeds the palette-cycle entry above.
        properties.setProperty( "AlexKidd", "Alex Kidd" );
        properties.setProperty( "Items", "Items" );
        properties.setProperty( "Boxes", "Boxes" );
        properties.setProperty( "Liquids", "Liquids" );
        properties.setProperty( "Digits", "Digits" );
        properties.setProperty( "CloudAndCoinBag", "Cloud and Bag of Coins" );
        // AlexEating is set here and again further down with the same text. The later setProperty
        // call replaces this one, so the stored value does not change.
        properties.setProperty( "AlexEating", "Alex Eating" );
        properties.setProperty( "TilesScore", "Score Tiles" );
        properties.setProperty( "HirottaStone", "Hirotta Stone" );
        properties.setProperty( "Tiles", "Tiles" );
        properties.setProperty( "InvisibleTiles", "Invisible Tiles" );
        properties.setProperty( "MirroredTiles", "Mirrored Tiles" );
        properties.setProperty( "NumberOfInvisibleTiles", "Number of Invisible Tiles" );
        properties.setProperty( "Shop", "Shop" );
        properties.setProperty( "Map", "Map" );
        properties.setProperty( "ShopExit", "Shop Exit" );
        properties.setProperty( "Font", "Font" );
        properties.setProperty( "TitleScreen", "Title Screen" );
        properties.setProperty( "JankenMatch", "Janken Match" );
        properties.setProperty( "Janken", "Janken the Great" );
        properties.setProperty( "StoneHead", "Stone Head" );
        properties.setProperty( "ScissorsHead", "Scissors Head" );
        properties.setProperty( "PaperHead", "Paper Head" );
        properties.setProperty( "JankenPetrified", "Petrified Janken" );

        // The level names cover indexes 0 through 16 with no gaps. LevelNameBonus is a separate,
        // non-numbered key.
        properties.setProperty( "LevelName0", "Mt. Eternal" );
        properties.setProperty( "LevelName1", "Mt. Eternal 2" );
        properties.setProperty( "LevelName2", "Lake Fathom" );
        properties.setProperty( "LevelName3", "The Island of St. Nurari" );
        properties.setProperty( "LevelName4", "Lake Fathom 2" );
        properties.setProperty( "LevelName5", "The Village of Namui" );
        properties.setProperty( "LevelName6", "Mt. Kave" );
        properties.setProperty( "LevelName7", "The Blakwoods" );
        properties.setProperty( "LevelName8", "River" );
        properties.setProperty( "LevelName9", "Bingoo Lowland" );
        properties.setProperty( "LevelName10", "The Radaxian Castle" );
        properties.setProperty( "LevelName11", "The City of Radaxian" );
        properties.setProperty( "LevelName12", "Swamps" );
        properties.setProperty( "LevelName13", "The Kingdom of Nibana" );
        properties.setProperty( "LevelName14", "The Kingdom of Nibana 2" );
        properties.setProperty( "LevelName15", "Janken's Castle" );
        properties.setProperty( "LevelName16", "Cragg Lake" );
        properties.setProperty( "LevelNameBonus", "Bonus Level" );

        // The numbered sound names mix plain texts with '$' references. A plain one such as
        // SoundName0 returns "Title Screen" directly, while a '$' one is expanded in get.
        properties.setProperty( "SoundName0", "Title Screen" );
        properties.setProperty( "SoundName1", "Main Theme" );
        properties.setProperty( "SoundName2", "Underwater" );
        properties.setProperty( "SoundName3", "Castle" );
        properties.setProperty( "SoundName4", "Sukopako Motorcycle" );
        properties.setProperty( "SoundName5", "Level Start" );
        // A value with a single '$' reference resolves to exactly the text of the named key. For
        // example, SoundName7's "$Peticopter" becomes whatever Peticopter currently returns.
        properties.setProperty( "SoundName6", "$JankenMatch" );
        properties.setProperty( "SoundName7", "$Peticopter" );
        properties.setProperty( "SoundName8", "Death" );
        properties.setProperty( "SoundName9", "Punch" );
        properties.setProperty( "SoundName10", "Dirt Explosion" );
        properties.setProperty( "SoundName11", "Breaking Block" );
        properties.setProperty( "SoundName12", "Flying Head Hit" );
        properties.setProperty( "SoundName13", "Money" );
        properties.setProperty( "SoundName14", "Item" );
        properties.setProperty( "SoundName15", "Throw Magic Capsule" );
        properties.setProperty( "SoundName16", "Jump" );
        properties.setProperty( "SoundName17", "Falling Into Water" );
        properties.setProperty( "SoundName18", "Petrification" );
        properties.setProperty( "SoundName19", "Text" );
        properties.setProperty( "SoundName20", "Opponent Defeated" );
        properties.setProperty( "SoundName21", "$JankenMatchMissile" );
        properties.setProperty( "SoundName22", "$MermanBubble" );
        properties.setProperty( "SoundName23", "$MonkeyLeaf" );
        properties.setProperty( "SoundName24", "$GrizzlyBearSlashing" );
        // The numbering skips 25, 27, 28, 32 and 37. get("SoundName25") therefore returns null
        // and, unless silent, prints "Couldn't find text for SoundName25!" to the error stream.
        properties.setProperty( "SoundName26", "Falling Down From Peticopter" );
        properties.setProperty( "SoundName29", "$LightningCloudFiring" );
        properties.setProperty( "SoundName30", "Shower" );
        properties.setProperty( "SoundName31", "Disappearing Platform" );
        properties.setProperty( "SoundName33", "Falling Spike" );
        properties.setProperty( "SoundName34", "Breaking Box" );
        properties.setProperty( "SoundName35", "$ShockingWavesOfDestruction" );
        properties.setProperty( "SoundName36", "Magic Capsule A Spawn Alex Friend" );
        properties.setProperty( "SoundName38", "Alex Friend Bouncing Off Wall" );
        properties.setProperty( "SoundName39", "Fire Vehicle Missile" );
        // The two-part reference resolves as get("VehicleMissile") = "Vehicle Missile" plus a
        // space plus get("Explosion") = "Explosion", giving "Vehicle Missile Explosion".
        properties.setProperty( "SoundName40", "$VehicleMissile$Explosion" );
        properties.setProperty( "SoundName41", "Flying" );
        properties.setProperty( "SoundName42", "$Invincibility" );
        properties.setProperty( "SoundName43", "Janken Henchman Splitting Off Head" );
        properties.setProperty( "SoundName44", "Countdown" );
        properties.setProperty( "SoundName45", "Countdown Over" );
        properties.setProperty( "SoundName46", "Game Over" );
        properties.setProperty( "SoundName47", "Ending" );
        // These four entries are plain labels. Water and Invincibility are also reached through
        // the palette-cycle composites above.
        properties.setProperty( "UnusedSoundEffect", "Unused Sound Effect" );
        properties.setProperty( "AdditionalMusic", "Additional Music" );
        properties.setProperty( "Invincibility", "Invincibility" );
        properties.setProperty( "Water", "Water" );

        // The copy and paste labels are plain values and never start with '$'.
        properties.setProperty( "Copy", "Copy" );
        properties.setProperty( "Paste", "Paste" );
        properties.setProperty( "CopyTile", "Copy Selected Tiles" );
        properties.setProperty( "CopyAllTiles", "Copy All Tiles" );
        properties.setProperty( "CopyMetaTile", "Copy Metatile" );
        properties.setProperty( "CopyMetaTileset", "Copy Metatileset" );
        properties.setProperty( "PasteTile", "Paste Tile" );
        properties.setProperty( "PasteAllTiles", "Paste All Tiles" );
        properties.setProperty( "PasteMetaTile", "Paste Metatile" );
        properties.setProperty( "PasteMetaTileset", "Paste Metatileset" );
        // The 0/1 suffixes in these keys are part of the key names. get does nothing numeric with
        // them.
        properties.setProperty( "CopyPalette0", "Copy first row" );
        properties.setProperty( "CopyPalette1", "Copy second row" );
        properties.setProperty( "CopyBothPalettes", "Copy both rows" );
        properties.setProperty( "PastePalette0", "Paste first row" );
        properties.setProperty( "PastePalette1", "Paste second row" );
        properties.setProperty( "PasteBothPalettes", "Paste both rows" );
        properties.setProperty( "CopyNameTable", "Copy Nametable" );
        properties.setProperty( "PasteNameTable", "Paste Nametable" );

        // The numbered frame keys run from 0 through 27 without gaps. Plain entries and '$'
        // composites are mixed among them.
        properties.setProperty( "AlexFrame0", "Stand Right / Play Janken Match" );
        // Worked expansion: the value "$Walking$Left" has length 13 with '$' at 0 and 8. get reads
        // substring(1, 8) = "Walking" and substring(9, 13) = "Left", looks each up and joins them
        // as "Walking Left".
        properties.setProperty( "AlexFrame1", "$Walking$Left" );
        properties.setProperty( "AlexFrame2", "$Walking$Right" );
        properties.setProperty( "AlexFrame3", "$Swimming$Left" );
        properties.setProperty( "AlexFrame4", "$Swimming$Right" );
        properties.setProperty( "AlexFrame5", "$Peticopter$Left" );
        properties.setProperty( "AlexFrame6", "$Peticopter$Right" );
        properties.setProperty( "AlexFrame7", "$Motorcycle" );
        properties.setProperty( "AlexFrame8", "$Boat" );
        properties.setProperty( "AlexFrame9", "Dying" );
        properties.setProperty( "AlexFrame10", "Janken Match Countdown" );
        properties.setProperty( "AlexFrame11", "$Squatting$Left" );
        properties.setProperty( "AlexFrame12", "$Squatting$Right" );
        properties.setProperty( "AlexFrame13", "Punch Left" );
        properties.setProperty( "AlexFrame14", "Punch Right" );
        properties.setProperty( "AlexFrame15", "Swimming Punch Left" );
        properties.setProperty( "AlexFrame16", "Swimming Punch Right" );
        properties.setProperty( "AlexFrame17", "Janken Match Rock" );
        properties.setProperty( "AlexFrame18", "Janken Match Scissors" );
        properties.setProperty( "AlexFrame19", "Janken Match Paper" );
        properties.setProperty( "AlexFrame20", "$Airborne$Left" );
        properties.setProperty( "AlexFrame21", "$Airborne$Right" );
        properties.setProperty( "AlexFrame22", "$Motorcycle$Jump" );
        properties.setProperty( "AlexFrame23", "Stand Left" );
        properties.setProperty( "AlexFrame24", "Petrified" );
        properties.setProperty( "AlexFrame25", "Falling Into Water" );
        properties.setProperty( "AlexFrame26", "$Boat$Jump" );
        properties.setProperty( "AlexFrame27", "Climb" );

        // There are exactly eight Attribute keys, numbered 0 through 7.
        properties.setProperty( "Attribute0", "Passable" );
        properties.setProperty( "Attribute1", "Water" );
        properties.setProperty( "Attribute2", "Money" );
        properties.setProperty( "Attribute3", "Lethal/Interactable" );
        properties.setProperty( "Attribute4", "Solid" );
        properties.setProperty( "Attribute5", "Trigger" );
        properties.setProperty( "Attribute6", "Breakable" );
        properties.setProperty( "Attribute7", "Special" );

        // The update texts are plain values. Some of them, such as UpdateUpToDate, start
        // mid-sentence and are returned as stored.
        properties.setProperty( "UpdateBehaviour", "Update Behaviour" );
        properties.setProperty( "UpdateAuto", "Install updates automatically" );
        properties.setProperty( "UpdateManual", "Check for updates but let me decide whether to install them" );
        properties.setProperty( "UpdateNever", "Never check for updates" );

        properties.setProperty( "UpdateStatus", "Update Status" );
        properties.setProperty( "Unknown", "Unknown" );
        properties.setProperty( "UpdateCheck", "Check for updates" );
        properties.setProperty( "UpdateNow", "Update now" );
        properties.setProperty( "UpdateUpToDate", "is up to date" );
        properties.setProperty( "UpdateCouldntCheck", "Couldn't check for updates" );

        // The two monitor texts follow the same lookup rules as the labels above.
        properties.setProperty( "MonitorUpdating", "Updating" );
        properties.setProperty( "MonitorCompleted", "Completed" );

        properties.setProperty( "Hitbox", "Hitbox" );

        // The physics labels from here on are plain texts. Several of them, such as Up, Down,
        // Left, Right and Jump, are also referenced as pieces by '$' values below.
        properties.setProperty( "Acceleration", "Acceleration" );
        properties.setProperty( "OppositeAcceleration", "Opposite Acceleration" );
        
        properties.setProperty( "MinVelocity", "Min Velocity" );
        properties.setProperty( "MaxVelocity", "Max Velocity" );
        properties.setProperty( "Deceleration", "Deceleration" );
                
        properties.setProperty( "Duration", "Duration" );
        properties.setProperty( "Gravity", "Gravity" );
        properties.setProperty( "InitialJumpVelocity", "Initial Jump Velocity" );
        properties.setProperty( "JumpVelocity", "Jump Velocity" );

        properties.setProperty( "HorizontalVelocity", "Horizontal Velocity" );
        properties.setProperty( "VerticalVelocity", "Vertical Velocity" );

        properties.setProperty( "LeftVelocity", "Left Velocity" );
        properties.setProperty( "RightVelocity", "Right Velocity" );
        properties.setProperty( "Fast", "Fast" );

        // These two labels are plain values and are not referenced by any composite in this block.
        properties.setProperty( "Buoyancy", "Buoyancy" );
        properties.setProperty( "WaterSurfaceDeceleration", "Water Surface Deceleration" );

        // The name keys from here on are the main targets of the '$' references in the sound,
        // frame and Sprite@ entries. A missing or renamed key here makes those composites look up
        // a key that does not exist.
        properties.setProperty( "Vehicles", "Vehicles" );
        properties.setProperty( "Enemies", "Enemies" );
        properties.setProperty( "Missiles", "Missiles" );
        properties.setProperty( "Up", "Up" );
        properties.setProperty( "Down", "Down" );
        properties.setProperty( "Left", "Left" );
        properties.setProperty( "Right", "Right" );
        properties.setProperty( "Jump", "Jump" );
        properties.setProperty( "Walking", "Walking" );
        properties.setProperty( "Squatting", "Squatting" );
        properties.setProperty( "Airborne", "Airborne" );
        properties.setProperty( "Swimming", "Swimming" );
        properties.setProperty( "Motorcycle", "Motorcycle" );
        properties.setProperty( "Boat", "Boat" );
        properties.setProperty( "SunStone", "Sun Stone" );
        properties.setProperty( "Peticopter", "Peticopter" );
        properties.setProperty( "TeleportPowder", "Teleport Powder" );
        properties.setProperty( "OldMan", "Old Man" );
        properties.setProperty( "LetterToNibana", "Letter To Nibana" );
        // HirottaStone is also set above with the same text. This call replaces that value, and
        // the stored text stays the same.
        properties.setProperty( "HirottaStone", "Hirotta Stone" );
        properties.setProperty( "Castle", "Castle" );
        properties.setProperty( "ShockingWavesOfDestruction", "Shocking Waves Of Destruction" );
        properties.setProperty( "TelepathyBall", "Telepathy Ball" );
        properties.setProperty( "Crown", "Crown" );
        properties.setProperty( "EmptySprite", "Empty Sprite" );
        properties.setProperty( "MagicCapsuleA", "Magic Capsule A" );
        properties.setProperty( "MagicCapsuleB", "Magic Capsule B" );
        properties.setProperty( "LightGreenBrick", "Light Green Brick" );
        properties.setProperty( "YellowBrick", "Yellow Brick" );
        properties.setProperty( "Brick", "Brick" );
        properties.setProperty( "PrincessLora", "Princess Lora" );
        properties.setProperty( "PrincessLoraPetrified", "Princess Lora Petrified" );
        properties.setProperty( "CloudOfDust", "Cloud Of Dust" );
        properties.setProperty( "HugeCloudOfDust", "Huge Cloud Of Dust" );
        properties.setProperty( "MonsterBird", "Monster Bird" );
        properties.setProperty( "Merman", "Merman" );
        properties.setProperty( "Bubble", "Bubble" );
        properties.setProperty( "Scorpion", "Scorpion" );
        properties.setProperty( "FlyingFish", "Flying Fish" );
        properties.setProperty( "Nurari", "Nurari" );
        properties.setProperty( "Egle", "Egle" );
        properties.setProperty( "ImprisonedEgle", "Imprisoned Egle" );
        properties.setProperty( "MoneyBagBig", "Money Bag Big" );
        properties.setProperty( "MoneyBagSmall", "Money Bag Small" );
        properties.setProperty( "Explosion", "Explosion" );
        properties.setProperty( "KillerFish", "Killer Fish" );
        properties.setProperty( "Ox", "Ox" );
        properties.setProperty( "Hopper", "Hopper" );
        properties.setProperty( "OctopusTentacle", "Octopus Tentacle" );
        properties.setProperty( "VehicleMissile", "Vehicle Missile" );
        properties.setProperty( "Monkey", "Monkey" );
        properties.setProperty( "Leaf", "Leaf" );
        properties.setProperty( "AlexFriend", "Alex Friend" );
        properties.setProperty( "MonsterFrog", "Monster Frog" );
        properties.setProperty( "MonsterFrogCrouching", "Monster Frog Crouching" );
        properties.setProperty( "MonsterFrogJumping", "Monster Frog Jumping" );
        properties.setProperty( "Vine", "Vine" );
        properties.setProperty( "RollingRock", "Rolling Rock" );
        properties.setProperty( "Flame", "Flame" );
        properties.setProperty( "LightningCloud", "Lightning Cloud" );
        properties.setProperty( "LightningCloudFiring", "Lightning Cloud Firing" );
        properties.setProperty( "Cursor", "Cursor" );
        // The value has no space between its words. get returns it exactly as stored.
        properties.setProperty( "MoonStone", "MoonStone" );
        properties.setProperty( "GrizzlyBearWalking", "Grizzly Bear Walking" );
        properties.setProperty( "GrizzlyBearSlashing", "Grizzly Bear Slashing" );
        properties.setProperty( "Bat", "Bat" );
        properties.setProperty( "SmallPoisonousFish", "Small Poisonous Fish" );
        properties.setProperty( "SeaHorse", "Sea Horse" );
        properties.setProperty( "Life", "Life" );
        properties.setProperty( "Bracelet", "Bracelet" );
        properties.setProperty( "Ghost", "Ghost" );
        properties.setProperty( "RiceBall", "Rice Ball" );
        properties.setProperty( "Barrier", "Barrier" );
        properties.setProperty( "JankenMatchPreviewRock", "Janken Match Preview Rock" );
        properties.setProperty( "JankenMatchPreviewScissors", "Janken Match Preview Scissors" );
        properties.setProperty( "JankenMatchPreviewPaper", "Janken Match Preview Paper" );
        properties.setProperty( "OpponentStanding", "Opponent Standing" );

        // These state names are plain texts. The Sprite@ entries below refer to them by key.
        properties.setProperty( "PaperAndRockHeadCountdown", "Paper And Rock Head Countdown" );
        properties.setProperty( "PaperAndRockHeadSplittingHead", "Paper And Rock Head Splitting Head" );
        properties.setProperty( "PaperAndRockHeadHead", "Paper And Rock Head Head" );
        properties.setProperty( "PaperAndRockHeadHeadless", "Paper And Rock Head Headless" );
        properties.setProperty( "PaperAndRockHeadShowingRock", "Paper And Rock Head Showing Rock" );
        properties.setProperty( "PaperAndRockHeadShowingScissors", "Paper And Rock Head Showing Scissors" );
        properties.setProperty( "PaperAndRockHeadShowingPaper", "Paper And Rock Head Showing Paper" );

        properties.setProperty( "ScissorsHeadCountdown", "Scissors Head Countdown" );
        properties.setProperty( "ScissorsHeadSplittingHead", "Scissors Head Splitting Head" );
        properties.setProperty( "ScissorsHeadHead", "Scissors Head Head" );
        properties.setProperty( "ScissorsHeadHeadLess", "Scissors Head HeadLess" );
        properties.setProperty( "ScissorsHeadShowingRock", "Scissors Head Showing Rock" );
        properties.setProperty( "ScissorsHeadShowingScissors", "Scissors Head Showing Scissors" );
        properties.setProperty( "ScissorsHeadShowingPaper", "Scissors Head Showing Paper" );

        properties.setProperty( "JankenDancing", "Janken Dancing" );
        properties.setProperty( "JankenCountdown", "Janken Countdown" );
        properties.setProperty( "JankenAngry", "Janken Angry" );
        properties.setProperty( "JankenShowingRock", "Janken Showing Rock" );
        properties.setProperty( "JankenShowingScissors", "Janken Showing Scissors" );
        properties.setProperty( "JankenShowingPaper", "Janken Showing Paper" );
        properties.setProperty( "JankenMatchMissile", "Janken Match Missile" );
        properties.setProperty( "AlexEating", "Alex Eating" );
        // Expansion can nest. The Sprite@ entry "$GhostRight" looks up GhostRight, whose value
        // "$Ghost$Right" is expanded again to "Ghost Right". That result is then appended by the
        // outer call, so the final text is "Ghost Right".
        properties.setProperty( "AlexFriendRight", "$AlexFriend$Right" );
        properties.setProperty( "ShockingWavesOfDestructionRight", "$ShockingWavesOfDestruction$Right" );
        properties.setProperty( "ShockingWavesOfDestructionLeft", "$ShockingWavesOfDestruction$Left" );
        properties.setProperty( "AlexFriendLeft", "$AlexFriend$Left" );
        properties.setProperty( "MonsterBirdRight", "$MonsterBird$Right" );
        properties.setProperty( "GhostRight", "$Ghost$Right" );
        properties.setProperty( "MonsterBirdLeft", "$MonsterBird$Left" );
        properties.setProperty( "SmallPoisonousFishRight", "$SmallPoisonousFish$Right" );
        properties.setProperty( "GhostLeft", "$Ghost$Left" );
        properties.setProperty( "HopperRight", "$Hopper$Right" );
        properties.setProperty( "HopperLeft", "$Hopper$Left" );
        properties.setProperty( "GrizzlyBearSlashingRight", "$GrizzlyBearSlashing$Right" );
        properties.setProperty( "GrizzlyBearWalkingRight", "$GrizzlyBearWalking$Right" );
        properties.setProperty( "GrizzlyBearSlashingLeft", "$GrizzlyBearSlashing$Left" );
        properties.setProperty( "GrizzlyBearWalkingLeft", "$GrizzlyBearWalking$Left" );
        properties.setProperty( "SmallPoisonousFishLeft", "$SmallPoisonousFish$Left" );
        // Worked three-part case: "$FlyingFish$Down$Left" (length 21, '$' at 0, 11 and 16) is
        // split into FlyingFish, Down and Left. The joined result is "Flying Fish Down Left".
        properties.setProperty( "FlyingFishDownLeft", "$FlyingFish$Down$Left" );
        properties.setProperty( "FlyingFishUpLeft", "$FlyingFish$Up$Left" );
        properties.setProperty( "FlyingFishDownRight", "$FlyingFish$Down$Right" );
        properties.setProperty( "FlyingFishUpRight", "$FlyingFish$Up$Right" );
        properties.setProperty( "OxLeft", "$Ox$Left" );
        properties.setProperty( "OxRight", "$Ox$Right" );
        properties.setProperty( "ScorpionRight", "$Scorpion$Right" );
        properties.setProperty( "ScorpionLeft", "$Scorpion$Left" );
        properties.setProperty( "KillerFishRight", "$KillerFish$Right" );
        properties.setProperty( "KillerFishLeft", "$KillerFish$Left" );
        properties.setProperty( "MonkeyLeaf", "$Monkey$Leaf" );
        properties.setProperty( "MermanBubble", "$Merman$Bubble" );
        // Explosion is set above with the same text, so this call replaces it without changing the
        // stored value.
        properties.setProperty( "Explosion", "Explosion" );

        // The part of each key after '@' is taken as an exact key string and is never parsed. Each
        // value is a single '$' reference to a name key above, so the displayed text is whatever
        // that key resolves to in the current language.
        properties.setProperty( "Sprite@8000", "$SunStone" );
        properties.setProperty( "Sprite@800E", "$Peticopter" );
        properties.setProperty( "Sprite@801C", "$TeleportPowder" );
        properties.setProperty( "Sprite@802A", "$OldMan" );
        properties.setProperty( "Sprite@8057", "$LetterToNibana" );
        properties.setProperty( "Sprite@8065", "$HirottaStone" );
        properties.setProperty( "Sprite@8073", "$Castle" );
        // This entry resolves through two levels. ShockingWavesOfDestructionLeft holds
        // "$ShockingWavesOfDestruction$Left", so the final text is "Shocking Waves Of Destruction
        // Left".
        properties.setProperty( "Sprite@8093", "$ShockingWavesOfDestructionLeft" );
        properties.setProperty( "Sprite@8098", "$ShockingWavesOfDestructionRight" );
        properties.setProperty( "Sprite@80C5", "$TelepathyBall" );
        properties.setProperty( "Sprite@80D3", "$Crown" );
        properties.setProperty( "Sprite@80E1", "$EmptySprite" );
        properties.setProperty( "Sprite@80E6", "$MagicCapsuleA" );
        properties.setProperty( "Sprite@80F4", "$MagicCapsuleB" );
        properties.setProperty( "Sprite@8102", "$LightGreenBrick" );
        properties.setProperty( "Sprite@8111", "$YellowBrick" );
        properties.setProperty( "Sprite@8120", "$Brick" );
        properties.setProperty( "Sprite@812F", "$PrincessLora" );
        properties.setProperty( "Sprite@815C", "$PrincessLoraPetrified" );
        properties.setProperty( "Sprite@8170", "$CloudOfDust" );
        properties.setProperty( "Sprite@8175", "$HugeCloudOfDust" );
        properties.setProperty( "Sprite@81B7", "$MonsterBirdLeft" );
        properties.setProperty( "Sprite@81E4", "$MonsterBirdRight" );
        properties.setProperty( "Sprite@8211", "$Merman" );
        properties.setProperty( "Sprite@825C", "$Bubble" );
        properties.setProperty( "Sprite@826B", "$ScorpionLeft" );
        properties.setProperty( "Sprite@8286", "$ScorpionRight" );
        properties.setProperty( "Sprite@82A1", "$FlyingFishUpRight" );
        properties.setProperty( "Sprite@82AF", "$FlyingFishDownRight" );
        properties.setProperty( "Sprite@82BD", "$FlyingFishUpLeft" );
        properties.setProperty( "Sprite@82CB", "$FlyingFishDownLeft" );
        properties.setProperty( "Sprite@82D9", "$Nurari" );
        properties.setProperty( "Sprite@8306", "$Egle" );
        properties.setProperty( "Sprite@830B", "$ImprisonedEgle" );
        properties.setProperty( "Sprite@8359", "$MoneyBagBig" );
        properties.setProperty( "Sprite@8367", "$MoneyBagSmall" );
        properties.setProperty( "Sprite@8372", "$Explosion" );
        properties.setProperty( "Sprite@83AB", "$KillerFishLeft" );
        properties.setProperty( "Sprite@83D8", "$KillerFishRight" );
        properties.setProperty( "Sprite@8405", "$OxRight" );
        properties.setProperty( "Sprite@8453", "$OxLeft" );
        properties.setProperty( "Sprite@84A1", "$HopperLeft" );
        properties.setProperty( "Sprite@84C2", "$HopperRight" );
        properties.setProperty( "Sprite@84E3", "$OctopusTentacle" );
        properties.setProperty( "Sprite@84E8", "$VehicleMissile" );
        properties.setProperty( "Sprite@84ED", "$Monkey" );
        properties.setProperty( "Sprite@851D", "$Leaf" );
        properties.setProperty( "Sprite@8522", "$AlexFriendLeft" );
        properties.setProperty( "Sprite@8537", "$AlexFriendRight" );
        properties.setProperty( "Sprite@854C", "$MonsterFrogCrouching" );
        properties.setProperty( "Sprite@855A", "$MonsterFrogJumping" );
        properties.setProperty( "Sprite@856E", "$Vine" );
        properties.setProperty( "Sprite@8585", "$RollingRock" );
        properties.setProperty( "Sprite@85A6", "$Flame" );
        properties.setProperty( "Sprite@85D5", "$LightningCloud" );
        properties.setProperty( "Sprite@85E9", "$LightningCloudFiring" );
        properties.setProperty( "Sprite@8A18", "$Cursor" );
        properties.setProperty( "Sprite@8A27", "$MoonStone" );
        properties.setProperty( "Sprite@8A35", "$GrizzlyBearWalkingLeft" );
        properties.setProperty( "Sprite@8A3A", "$GrizzlyBearSlashingLeft" );
        properties.setProperty( "Sprite@8A3F", "$GrizzlyBearWalkingRight" );
        properties.setProperty( "Sprite@8A44", "$GrizzlyBearSlashingRight" );
        properties.setProperty( "Sprite@8BBD", "$Bat" );
        properties.setProperty( "Sprite@8BD2", "$SmallPoisonousFishLeft" );
        properties.setProperty( "Sprite@8BF3", "$SeaHorse" );
        properties.setProperty( "Sprite@8C0E", "$Life" );
        properties.setProperty( "Sprite@8C1C", "$Bracelet" );
        properties.setProperty( "Sprite@8C2A", "$GhostLeft" );
        properties.setProperty( "Sprite@8C4B", "$SmallPoisonousFishRight" );
        properties.setProperty( "Sprite@8C6C", "$GhostRight" );
        properties.setProperty( "Sprite@8CC7", "$RiceBall" );
        properties.setProperty( "Sprite@8CD2", "$Barrier" );
        properties.setProperty( "Sprite@92C8", "$JankenMatchPreviewRock" );
        properties.setProperty( "Sprite@92D6", "$JankenMatchPreviewScissors" );
        properties.setProperty( "Sprite@92E4", "$JankenMatchPreviewPaper" );
        properties.setProperty( "Sprite@92F2", "$OpponentStanding" );
        properties.setProperty( "Sprite@92F7", "$PaperAndRockHeadCountdown" );
        properties.setProperty( "Sprite@936D", "$PaperAndRockHeadSplittingHead" );
        properties.setProperty( "Sprite@9387", "$PaperAndRockHeadHead" );
        properties.setProperty( "Sprite@9395", "$PaperAndRockHeadHeadless" );
        properties.setProperty( "Sprite@93A3", "$PaperAndRockHeadShowingRock" );
        properties.setProperty( "Sprite@93C9", "$PaperAndRockHeadShowingScissors" );
        properties.setProperty( "Sprite@93EF", "$PaperAndRockHeadShowingPaper" );
        properties.setProperty( "Sprite@9415", "$ScissorsHeadCountdown" );
        properties.setProperty( "Sprite@9458", "$ScissorsHeadSplittingHead" );
        properties.setProperty( "Sprite@9472", "$ScissorsHeadHead" );
        properties.setProperty( "Sprite@9480", "$ScissorsHeadHeadLess" );
        properties.setProperty( "Sprite@948E", "$ScissorsHeadShowingRock" );
        properties.setProperty( "Sprite@94B4", "$ScissorsHeadShowingScissors" );
        properties.setProperty( "Sprite@94DA", "$ScissorsHeadShowingPaper" );
        properties.setProperty( "Sprite@9500", "$JankenDancing" );
        properties.setProperty( "Sprite@9505", "$JankenCountdown" );
        properties.setProperty( "Sprite@961A", "$JankenAngry" );
        properties.setProperty( "Sprite@965B", "$JankenShowingRock" );
        properties.setProperty( "Sprite@96AB", "$JankenShowingScissors" );
        properties.setProperty( "Sprite@96FB", "$JankenShowingPaper" );
        properties.setProperty( "Sprite@974B", "$JankenMatchMissile" );
        properties.setProperty( "Sprite@9750", "$AlexEating" );

        // These six entries are plain texts with no '$'. They count toward Missing.ini whenever a
        // loaded language file omits them.
        properties.setProperty( "AnimateLevelTiles@15D2", "Animate Water Tiles" );
        properties.setProperty( "AnimateLevelTiles@15DF", "Animate Mud Tiles" );
        properties.setProperty( "AnimateLevelTiles@15EC", "Animate Level 4 Lava Tiles" );
        properties.setProperty( "AnimateLevelTiles@15F9", "Animate Foam and Water Tiles" );
        properties.setProperty( "AnimateLevelTiles@1612", "Animate Level 7 Lava Tiles" );
        properties.setProperty( "AnimateLevelTiles@161F", "Animate No Tiles" );

        // Loaded translations go on top, the texts above serve as defaults
        TextProvider.properties = new Properties( properties );
    }
    // END OF DEFAULTS

    private TextProvider() { }

    /**
     * Gets the value of a String.
     * @param key the key to the String
     * @return the value of the String
     */
    public static String get( String key ) {
        // Delegates with silent set to false, so a key that cannot be found, or that is not yet
        // translated, is reported on System.err.
        return get( key, false );
    }

    /**
     * Gets the value of a String.
     * @param key the key to the String
     * @param silent whether to suppress the error messages in the console
     * @return the value of the String
     */
    public static String get( String key, boolean silent ) {
        // getProperty searches the loaded entries first and then the defaults table. It returns
        // null only when neither table has the key.
        String value = properties.getProperty( key );
        // The isEmpty check must come before charAt(0), since charAt on an empty string throws.
        // Any value that is null, empty or not prefixed with '$' is returned as-is, and only '$'
        // values reach the expansion loop.
        if( value == null || value.isEmpty() || value.charAt(0) != '$' ) {
            if( !silent ) {
                // properties.get is the Hashtable lookup and sees only loaded entries, never the
                // defaults. So a null there for a key that getProperty did find means the text is
                // coming from the built-in English.
                if( value == null ) {
                    System.err.println( "Couldn't find text for " + key + "!" );
                } else if( properties.size() > 0 && properties.get( key ) == null ) {
                    // Only report missing translations once a language file has been loaded
                    System.err.println( "Missing translation for " + key + "! Default: " + properties.getProperty( key ) );
                }
            }
            // The result may be null for an unknown key or empty for an empty value. The silent
            // flag changes only the console output, never the returned value.
            return value;
        }
        // Expansion starts here. The value begins with '$', and each '$' marks the start of
        // another key whose text is appended.
        StringBuilder sb = new StringBuilder();
        // k starts on the leading '$'. Throughout the loop it holds the position of the '$' in
        // front of the next piece.
        int k = 0;
        // The loop ends once the search for another '$' returns -1.
        while( k >= 0 ) {
            // A space is added only between pieces, so one piece gives no leading or trailing
            // space.
            if( sb.length() > 0 ) {
                sb.append( ' ' );
            }
            // Incrementing k steps past the '$' so that the piece starts on its first character.
            k++;
            // indexOf returns -1 when no '$' follows. -1 & Integer.MAX_VALUE is Integer.MAX_VALUE,
            // so Math.min picks value.length() and the last piece runs to the end, while a found
            // index passes through unchanged. Each piece is looked up recursively with the same
            // silent flag, so it may expand further.
            sb.append( get( value.substring( k, Math.min( value.length(), value.indexOf( '$', k ) & Integer.MAX_VALUE ) ), silent ) );
            // The search starts at the first character of the piece just read, so it finds the
            // same '$' that ended the substring, or -1 after the last piece.
            k = value.indexOf( '$', k );
        }
        // For "$Ghost$Right" the builder holds "Ghost Right" at this point.
        return sb.toString();
    }

    /**
     * Updates the current language.
     * @param parameter name of the language file, or null to use the defaults
     */
    public static void setLanguage( String parameter ) {
        // Passing null goes back to the built-in texts.
        if( parameter == null ) {
            // clear() empties only the loaded entries of the table. The defaults table is a
            // separate object chained to it, so every built-in text becomes visible again.
            properties.clear();
        } else {
            // A non-null name loads a file without clearing first. Keys from an earlier file stay
            // unless the new file redefines them.
            try {
                // The path is the lang folder inside the home directory, and the parameter plus
                // ".ini" is the file name. For example, "French" reads lang/French.ini.
                FileInputStream fis = new FileInputStream( new File( new File( KiddEd.getHomeDirectory(), "lang" ), parameter + ".ini" ) );
                // Properties.load reads the stream as ISO 8859-1 with backslash escapes. The
                // parsed entries go into the loaded table, on top of the defaults.
                properties.load( fis );
                fis.close();
            } catch( IOException e ) {
                // On failure the stack trace is printed and no exception reaches the caller.
                e.printStackTrace();
            }
        }
    }

    /**
     * Writes a file with the current English texts.
     */
    public static void writeEnglishLanguageFile() {
        // The texts are copied into a fresh table because Properties.store writes only a table's
        // own entries and skips its defaults. Storing the field directly would leave out every
        // built-in text.
        Properties out = new Properties();
        // stringPropertyNames returns the keys of both the loaded entries and the defaults.
        for( String key : properties.stringPropertyNames() ) {
            // getProperty gives the current value. A loaded translation wins over the default, so
            // the file holds English only while no language file has been loaded or after
            // setLanguage(null).
            out.setProperty( key, properties.getProperty( key ) );
        }
        try {
            // English.ini is written directly into the home directory, not into the lang folder
            // that setLanguage reads from.
            FileOutputStream fos = new FileOutputStream( new File( KiddEd.getHomeDirectory(), "English.ini" ) );
            // A null comment means store writes no comment of its own, only its timestamp line.
            // Newlines in values are escaped so that the file reads back the same way.
            out.store( fos, null );
            fos.close();
        } catch( IOException e ) {
            e.printStackTrace();
        }
        System.out.println( "English language file written!" );
    }

    /**
     * Writes a file with missing translations.
     */
    public static void writeMissingTranslationsFile() {
        // Collects keys whose text still comes only from the defaults table.
        Properties out = new Properties();
        for( String key : properties.stringPropertyNames() ) {
            // properties.get returning null means no loaded entry exists for the key. Values
            // containing '$' are skipped because get builds them from other keys, so only their
            // pieces need translating.
            if( properties.get( key ) == null && properties.getProperty( key ).indexOf( '$' ) < 0 ) {
                // The English default is written as the value, giving the next language file a
                // template to translate.
                out.setProperty( key, properties.getProperty( key ) );
            }
        }
        try {
            // Missing.ini sits in the home directory. If no language file has been loaded, it
            // lists every default without a '$'.
            FileOutputStream fos = new FileOutputStream( new File( KiddEd.getHomeDirectory(), "Missing.ini" ) );
            // As in writeEnglishLanguageFile, store is called on the filtered copy, so only the
            // selected keys appear.
            out.store( fos, null );
            fos.close();
        } catch( IOException e ) {
            e.printStackTrace();
        }
        System.out.println( "Missing translations file written!" );
    }
}
