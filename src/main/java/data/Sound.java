/*
 * Reads, converts and rewrites the sound data of a ROM held by KiddEd, in one of two modes that
 * isNativeEngine tells apart. In native mode, getPSGdata runs the game's own update routine on a
 * Z80 emulator frame by frame and records the PSG register writes as a byte stream. In patched
 * mode, each sound is a small stub in bank 2 that loads a bank and a pointer and jumps into the
 * player, and its data is read or replaced in place. Conversion between the modes, adding sounds,
 * relocation, priorities and repeat flags all find their jump tables (play, request, stopped) by
 * scanning bank-2 code for byte patterns. Sound numbers 48 and up skip three table slots, so index
 * i maps to slot i+3 there.
 */
package data;

import changes.Changable;
import changes.Change;
import changes.ChangeListener;

import editors.KiddEd;
import editors.TextProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.zip.CRC32;

import mastersystem.OutputListener;
import mastersystem.Z80;

import patching.IPS;

import psg.PSGTools;

import util.io.IOUtilities;

import vgm.VGMInterpreter;

/**
 * Implements Changable so that edits can be recorded as undo transactions through
 * KiddEd.addTransactionObject and announced to listeners.
 */
public class Sound implements Changable {
    /**
     * Entry address that getPSGdata executes once per emulated frame; it is supplied at
     * construction instead of being found by a scan.
     */
    private final int addressUpdateSound;
    /**
     * Index of the 32-byte channel block claimed by the last emulated sound, or -1 before one is
     * seen; values above 3 mark an effect (see isSFX()); only valid right after a native
     * getPSGdata call.
     */
    private int metaChannel;
    /**
     * Set by each native getPSGdata call: true when the emulation stopped with the program counter
     * at 0xC000, the looping case.
     */
    private boolean repeat;
    /**
     * RAM byte that priority handlers refer to; getPriorities recognises handlers by an LD HL or
     * LD A, (nn) with this address.
     */
    private final int RAM_EFFECT_PRIORITY			= 0xC113;
    /**
     * Start of seven 32-byte per-channel blocks in emulated RAM; music stubs also store their bank
     * byte here with LD (0xC118), A.
     */
    private final int RAM_BANK_PSG					= 0xC118;
    /**
     * Bank byte stored by effect stubs; isSFX(int) recognises them by the 0x19 low byte at stub
     * offset 3.
     */
    private final int RAM_BANK_PSG_SFX				= 0xC119;
    /**
     * Lazily built cache mapping request-handler address to priority; it is cleared whenever the
     * engine is replaced, because handler addresses move.
     */
    private HashMap<Integer, Integer> priorities;
    /**
     * Reverse cache mapping priority to handler address; when two handlers share a priority, the
     * later table entry wins.
     */
    private HashMap<Integer, Integer> priorityAddresses;

    /**
     * Registered change listeners, kept free of duplicates by addChangeListener.
     */
    private final LinkedList<ChangeListener> listeners = new LinkedList<ChangeListener>();

    public Sound(int addressUpdateSound) {
        this.addressUpdateSound = addressUpdateSound;
    }

    /**
     * The pointer block sits at 0x99D4 when the byte at 0x99D3 is RET (0xC9), otherwise at 0x9E08;
     * the four getters below return the addresses of its four words: repeat, no-repeat, effect and
     * looping-effect jump targets.
     */
    private static int getAddressPointers(){
        if(KiddEd.readByte(0x99D3) == 0xC9)
            return 0x99D4;
        else
            return 0x9E08;
    }

    private static int getPointerRepeat(){
        return getAddressPointers();
    }
    private static int getPointerNoRepeat(){
        return getAddressPointers()+2;
    }
    private static int getPointerSfx(){
        return getAddressPointers()+4;
    }
    private static int getPointerSfxLoop(){
        return getAddressPointers()+6;
    }

    /**
     * Returns the sound as a zero-terminated PSG stream of at most 0x4000 values: latch bytes
     * 0x80|reg<<4|nibble, data bytes 0x40|high bits, waits 0x38–0x3F for one to eight frames, and,
     * in stored data, bytes 0x08–0x37 followed by two more bytes. An unrecognised stub yields an
     * empty array.
     */
    private int[] getPSGdata(int soundIndex){
        // Example: index 48 reads table slot 51 and is requested natively as 0x80|52 = 0xB4.
        if(soundIndex >= 48)
            soundIndex += 3;
        int[] soundBuffer = new int[0x4000];
        int length = 0;
        if(isNativeEngine()){
            // Register number of the last latch byte, held in a one-element array so the listener
            // can change it; -1 means no latch yet, and data bytes that arrive before any latch
            // are ignored.
            final int[] latchedRegister = {-1};
            int[] frameRegs = new int[8], previousRegs = new int[8];
            // Full 64 KiB emulated address space: the first 0x8000 ROM bytes plus the sound bank
            // loaded by loadBank2.
            final int[] memory = new int[0x10000];
            KiddEd.copyFromROM(0, memory, 0, 0x8000);
            KiddEd.loadBank2(memory, getBank());
            final Z80 cpu = new Z80(memory);
            memory[0x9D06] = 0;
            memory[0x9D07] = 0;
            // Receives the emulated CPU's output events: values inside the channel blocks identify
            // the block the sound uses, port 0x7F carries PSG writes, and 0xFFFF pages in a new
            // bank.
            cpu.addOutputListener(new OutputListener() {

                public void outputAvailable(int port, int value, int cycles) {
                    if(port >= (RAM_BANK_PSG) && port < RAM_BANK_PSG+32*7-1){
                        // Only the first report whose port equals DE picks the channel;
                        // metaChannel then stays fixed for the rest of the run.
                        if(metaChannel < 0 && port == cpu.getDE()){
                            metaChannel = (port-RAM_BANK_PSG)/32;
                            // For music, a routine is built at 0x4000 and the word at 0x9CEE is
                            // redirected to it: it takes bits 4–6 of IX's low byte, jumps to
                            // 0xC000 when they are below 3, and otherwise restores AF and
                            // continues at the original target saved from 0x9CEE. Effects redirect
                            // 0x9CEE straight to 0xC000. Reaching 0xC000 is later read as the
                            // repeat case.
                            if(!isSFX()){
                                memory[0x4000] = 0xF5; //PUSH AF
                                memory[0x4001] = 0xE5; //PUSH HL
                                memory[0x4002] = 0xDD; //PUSH IX
                                memory[0x4003] = 0xE5;
                                memory[0x4004] = 0xE1; //POP HL
                                memory[0x4005] = 0x7D; //LD A, L
                                memory[0x4006] = 0xE1; //POP HL
                                memory[0x4007] = 0x0F; //RRCA
                                memory[0x4008] = 0x0F;
                                memory[0x4009] = 0x0F;
                                memory[0x400A] = 0x0F;
                                memory[0x400B] = 0x0F;
                                memory[0x400C] = 0xE6; //AND 0x07
                                memory[0x400D] = 0x07;
                                memory[0x400E] = 0xFE; //CP 0x03
                                memory[0x400F] = 0x03;
                                memory[0x4010] = 0xDA; //JP C, 0xC000
                                memory[0x4011] = 0x00;
                                memory[0x4012] = 0xC0;
                                memory[0x4013] = 0xF1; //POP AF

                                memory[0x4014] = 0xC3; //JP
                                memory[0x4015] = memory[0x9CEE]; //addr
                                memory[0x4016] = memory[0x9CEF];
                                memory[0x9CEE] = 0x00; //addr
                                memory[0x9CEF] = 0x40;
                            } else {
                                memory[0x9CEE] = 0x00; //addr
                                memory[0x9CEF] = 0xC0;
                            }
                        }
                    } else if(port == 0x7F){
                        // Latch byte: bits 4–6 pick the register. Odd registers are volumes and
                        // keep only the nibble. Register 6 (noise) gets 0x400 added so it differs
                        // from the stored previous value and is emitted even when rewritten
                        // unchanged. Tone registers replace only their low nibble.
                        if((value&0x80) != 0){
                            latchedRegister[0] = (value&0x70)>>4;
                            if((latchedRegister[0]&0x01) != 0)
                                frameRegs[latchedRegister[0]] = (value&0x0F);
                            else if(latchedRegister[0]>>1 == 3)
                                frameRegs[latchedRegister[0]] = 0x400+(value&0x0F);
                            else
                                frameRegs[latchedRegister[0]] = (frameRegs[latchedRegister[0]]&0x3F0)+(value&0x0F);
                        } else if(latchedRegister[0] >= 0){
                            // Data byte for the latched register: volume takes the nibble, noise
                            // keeps its 0x400 flag, and tone registers take six high bits above
                            // the kept low nibble, e.g. 0x1A after a latch nibble of 0x3 gives
                            // 0x1A3.
                            if((latchedRegister[0]&0x01) != 0)
                                frameRegs[latchedRegister[0]] = (value&0x0F);
                            else if(latchedRegister[0]>>1 == 3)
                                frameRegs[latchedRegister[0]] = (frameRegs[latchedRegister[0]]&0x400)+(value&0x0F);
                            else
                                frameRegs[latchedRegister[0]] = ((value&0x3F)<<4)+(frameRegs[latchedRegister[0]]&0x0F);
                        }
                    } else if(port == 0xFFFF){
                        // A write to 0xFFFF pages a new bank into the emulated memory, as the
                        // cartridge mapper would.
                        KiddEd.loadBank2(memory, value);
                    }
                }
            });
            // Both arrays start at -1, so a register the sound never writes compares equal and
            // produces no byte.
            Arrays.fill(previousRegs, -1);
            System.arraycopy(previousRegs, 0, frameRegs, 0, previousRegs.length);
            metaChannel = -1;
            // Request byte for the sound; index 0 gives 0x81.
            memory[0xC110] = 0x80|(soundIndex+1);
            boolean stopped = false;
            repeat = false;
            boolean silence;
            // One iteration per emulated frame: run the update routine, emit the changed
            // registers, then add one frame of wait.
            do {
                // A false return ends the capture; stopping with the PC at 0xC000 marks the sound
                // as looping.
                if(!cpu.execute(addressUpdateSound)){
                    stopped = true;
                    repeat = cpu.getPC() == 0xC000;
                }
                // Emits a latch byte for every changed register, and for tone registers 0, 2 and 4
                // also a data byte when the bits above the low nibble changed; e.g. register 2
                // going to 0x1A3 gives 0xA3 followed by 0x5A.
                for(int regn = 0; regn < previousRegs.length && length < soundBuffer.length; regn++){
                    if(previousRegs[regn] != frameRegs[regn]){
                        soundBuffer[length++] = 0x80|(regn<<4)|frameRegs[regn]&0x0F;
                        if((regn&1) == 0 && regn>>1 < 3 && ((previousRegs[regn]&~0x0F) != (frameRegs[regn]&~0x0F))){
                            if(length < soundBuffer.length){
                                soundBuffer[length++] = 0x40|frameRegs[regn]>>4;
                            }
                        }
                    }
                    // Masking off the 0x400 noise flag here makes the next noise latch differ
                    // again.
                    frameRegs[regn] &= 0x3FF;
                    previousRegs[regn] = frameRegs[regn];
                }
                // The sound is still playing while any channel block has bit 7 set in its first
                // byte and a nonzero byte at offset 10 or 11.
                silence = true;
                for(int channel = 0; channel < 7 && silence; channel++){
                    if((memory[RAM_BANK_PSG+32*channel]&0x80) != 0 && (memory[RAM_BANK_PSG+32*channel+10]|memory[RAM_BANK_PSG+32*channel+11]) != 0)
                        silence = false;
                }
                // Each frame adds a wait: 0x38 is one frame, and a trailing wait is raised up to
                // 0x3F (eight frames) before a new one starts, so three quiet frames give 0x3A.
                if(length > 0 && (soundBuffer[length-1]&0xF8) == 0x38 && (soundBuffer[length-1]&0x07) < 0x07)
                    soundBuffer[length-1]++;
                else if(length < soundBuffer.length)
                    soundBuffer[length++] = 0x38;
            } while (!silence && length < soundBuffer.length && !stopped);
            // Terminates the stream, overwriting the last byte when the buffer is full.
            if(length < soundBuffer.length)
                soundBuffer[length++] = 0;
            else soundBuffer[soundBuffer.length-1] = 0;
        } else {
            // Stored-data path: the stub must start with LD A, bank (0x3E) and hold a pointer of
            // at least 0x4000 at offset 6; the pointer and the bank give the ROM position.
            int address = READ_WORD(findJumpTablePlaySound()+2*soundIndex);
            if(READ_BYTE(address) == 0x3E && READ_WORD(address+6) >= 0x4000){
                int pointer = RESOLVE_ADDRESS(READ_WORD(address+6), READ_BYTE(address+1));
                // Copies until the zero terminator; bytes 0x08–0x37 bring their two following
                // bytes along, so those bytes are never tested as a terminator.
                while(KiddEd.readByte(pointer) > 0){
                    if(KiddEd.readByte(pointer) < 0x38 && KiddEd.readByte(pointer) >= 0x08){
                        soundBuffer[length++] = KiddEd.readByte(pointer++);
                        soundBuffer[length++] = KiddEd.readByte(pointer++);
                    }
                    soundBuffer[length++] = KiddEd.readByte(pointer++);
                }
                soundBuffer[length++] = 0;
            }
        }
        // Trims the working buffer to the bytes actually produced.
        int psgData[] = new int[length];
        System.arraycopy(soundBuffer, 0, psgData, 0, length);
        return psgData;
    }

    /**
     * Converts with no supplied data, so every sound is extracted from the native engine.
     */
    public void replaceNativeEngineByPSGlib() throws IOException {
        replaceNativeEngineByPSGlib(null);
    }

    /**
     * Installs the PSGlib patch and rebuilds each sound as a stub. All sounds are extracted while
     * the native engine is still in place, and the space check throws before the patch is applied.
     * Stubs are written with zero bank and pointer bytes, which the final replaceSound calls fill
     * in.
     */
    public void replaceNativeEngineByPSGlib(int[][] sounds) throws IOException {
        if(!isNativeEngine())
            return;
        if(sounds == null)
            sounds = new int[getSoundCount()][];
        boolean[] sfx = new boolean[sounds.length], repeat = new boolean[sounds.length];
        int[] sizes = new int[sounds.length];
        File ips = new File(new File(KiddEd.getHomeDirectory(), "PSGlib"), "PSGlibKiddEd.ips");
        CRC32 crc = new CRC32();
        // The patch file must match a fixed CRC-32; otherwise an IOException with a localised
        // message is thrown.
        crc.update(IOUtilities.toByteArray(new FileInputStream(ips)));
        if(crc.getValue() != 0x68FBDB34L)
            throw new IOException(TextProvider.get("MessageErrorPSGlibWrongChecksum"));
        IPS patch = new IPS(ips);
        for(int i = 0; i < sounds.length; i++){
            // getPSGdata also runs for supplied data, because its side effects on metaChannel and
            // this.repeat provide the effect and repeat flags read just after.
            if(sounds[i] == null)
                sounds[i] = getPSGdata(i);
            else
                getPSGdata(i);
            sfx[i] = isSFX();
            repeat[i] = this.repeat;
            sizes[i] = sounds[i].length;
        }
        if(!KiddEd.ensureFreeBlocks(sizes))
            throw new IOException(TextProvider.get("MessageErrorNotEnoughSpace"));
        KiddEd.applyPatch(patch);

        int tableJumpPlaySound = findJumpTablePlaySound();

        for(int i = 0; i < getSoundCount(); i++){
            int code[];
            // Effect stub: LD A, bank; LD (0xC119), A; LD HL, pointer; LD C, mask; JP to the
            // effect or looping-effect target. Bytes 1, 6, 7 and 9 stay zero here.
            if(sfx[i]){
                int target = READ_WORD(getPointerSfx());
                if(repeat[i])
                    target = READ_WORD(getPointerSfxLoop());
                code = new int[13];
                code[0] = 0x3E;//LD A, bank
                code[2] = 0x32;//LD (psgSfxBank), A
                code[3] = 0x19;
                code[4] = 0xC1;
                code[5] = 0x21;//LD HL, pointer
                code[8] = 0x0E;//LD C, ... => sfx
                code[10] = 0xC3;//JMP
                code[11] = target&0x00FF;//pointer - lo
                code[12] = target>>8;//pointer - hi
            } else {
                int target = READ_WORD(getPointerNoRepeat());
                if(repeat[i])
                    target = READ_WORD(getPointerRepeat());
                code = new int[11];
                code[0] = 0x3E;//LD A, bank
                code[2] = 0x32;//LD (psgBank), A
                code[3] = 0x18;
                code[4] = 0xC1;
                code[5] = 0x21;//LD HL, pointer
                code[8] = 0xC3;//JMP
                code[9] = target&0x00FF;//pointer - lo
                code[10] = target>>8;//pointer - hi
            }

            // The stub goes into free space in bank 2, and its address becomes the play-table
            // entry for the sound's slot.
            int startAddress = KiddEd.findFreeBlock(code.length, getBank());

            for(int j = 0; j < code.length; j++){
                KiddEd.writeByte(startAddress+j, code[j]);
            }

            // Slot mapping again: sound 48 writes table slot 51, low byte first.
            KiddEd.writeByte(tableJumpPlaySound+2*(i >= 48 ? i+3 : i), startAddress&0xFF);
            KiddEd.writeByte(tableJumpPlaySound+2*(i >= 48 ? i+3 : i)+1, startAddress>>8);
        }
        // Adds sounds until the tables hold one entry per supplied sound.
        while (getSoundCount() < sounds.length)
            addSound();

        // With preserveUndoInfo set to true, no per-sound undo transaction is recorded here.
        for(int i = 0; i < sounds.length; i++)
            replaceSound(i, sounds[i], true);
        // Handler addresses have changed, so the priority caches are dropped and rebuilt on next
        // use.
        priorities = null;
        priorityAddresses = null;
    }

    /**
     * Reverts to the native engine: erases each sound's data, blanks its stub with 0xFF, lets
     * KiddEd relocate the remaining assets in bank 2, and restores the original 0x1AB6 bytes from
     * 0x984F, which reach up to 0xB305, the limit used by the table scans.
     */
    public void replacePSGlibByNativeEngine(){
        if(isNativeEngine())
            return;
        for(int i = 0; i < getSoundCount(); i++){
            int sndno = i >= 48 ? i+3 : i;
            removeSound(sndno);
            int startAddress = READ_WORD(findJumpTablePlaySound()+2*sndno);
            // Walks the stub by instruction length. RET counts as two bytes because removeSound
            // writes it over the LD A opcode and leaves the bank byte behind. The stub is blanked
            // up to and including a JP into 0x8000–0xBFFF; any other opcode stops the walk with a
            // message on stderr and leaves the stub as it is.
            for(int j = 0; startAddress+j < 0xC000; j++){
                int op = KiddEd.readByte(startAddress+j);
                if(op == 0x3E || op == 0x0E || op == 0xC9)//LD A,...; LD C, ...; RET
                    j += 1;
                else if(op == 0x32 || op == 0x21)//LD (...), A; LD HL, ...
                    j += 2;
                else if(op == 0xC3 && KiddEd.readWord(startAddress+j+1) >= 0x8000 && KiddEd.readWord(startAddress+j+1) < 0xC000){//JMP ...
                    KiddEd.fill(startAddress, startAddress+j+3, 0xFF);
                    break;
                } else {
                    System.err.println("Failed to remove code because "+Integer.toHexString(op)+" was encountered at "+Integer.toHexString(startAddress+j)+".");
                    break;
                }
            }
        }
        KiddEd.relocateAssetsInBank(getBank());
        KiddEd.restoreBytes(0x984F, 0x1AB6);
        priorities = null;
        priorityAddresses = null;
    }

    /**
     * Available when 0x9852 holds CALL and the called routine's first instruction has the operand
     * 0xC11A (RAM_BANK_PSG+2).
     */
    public boolean canAdjustTempo(){
        if(KiddEd.readByte(0x9852) == 0xCD){
            return (KiddEd.readWord(KiddEd.readWord(0x9853)+1) == RAM_BANK_PSG+2);
        }
        return false;
    }

    /**
     * Upgrade is offered for patched ROMs, except those that can already grow their tables and
     * have CALLs at 0x9852 and 0x9855 and a non-RET byte at 0x99D3.
     */
    public boolean canUpgradePSGlibEngine(){
        if(isNativeEngine())
            return false;
        if(canAddSound() && KiddEd.readByte(0x9852) == 0xCD && KiddEd.readByte(0x9855) == 0xCD && KiddEd.readByte(0x99D3) != 0xC9)
            return false;
        return true;
    }

    /**
     * Reinstalls the patch while keeping per-sound settings. Data, stopped handlers, priorities
     * and repeat flags are saved first; the engine is reverted and reinstalled with the saved
     * data; then the settings are written back. Stopped handlers inside 0x984F–0xB304 are not
     * kept, because the revert restores that region.
     */
    public void upgradePSGlibEngine() throws IOException {
        if(isNativeEngine())
            return;
        int[] soundOffsets = new int[getSoundCount()], sounds[] = new int[getSoundCount()][];
        int[] soundPriorities = new int[getSoundCount()];
        boolean[] soundRepeats = new boolean[getSoundCount()];
        for(int i = 0; i < sounds.length; i++){
            sounds[i] = getPSGdata(i);
            int addr = getSoundStoppedCodeAddress(i);
            if(addr >= 0x984F && addr < 0xB305)
                soundOffsets[i] = -1;
            else
                soundOffsets[i] = addr;
            if(hasPriority(i))
                soundPriorities[i] = getPriority(i);
            else
                soundPriorities[i] = -1;
            soundRepeats[i] = isRepeat(i);
        }
        replacePSGlibByNativeEngine();
        replaceNativeEngineByPSGlib(sounds);
        for(int i = 0; i < sounds.length; i++){
            if(soundOffsets[i] >= 0)
                setSoundStoppedCodeAddress(i, soundOffsets[i]);
            if(soundPriorities[i] >= 0)
                setPriority(i, soundPriorities[i]);
            setRepeat(i, soundRepeats[i]);
        }
    }

    /**
     * Patched mode is recognised only when KiddEd reports changes both for the range from 0x984F
     * and for 0x99D3; any other state counts as native.
     */
    public boolean isNativeEngine(){
        if(KiddEd.isChanged(0x984F, 0x9856) && KiddEd.isChanged(0x99D3))
            return false;
        return true;
    }

    /**
     * Follows the CALL operand at 0x9853: tempo adjustment is on when the target is below 0xC000
     * and starts with LD HL (0x21).
     */
    public boolean isAdjustTempo(){
        int addr = READ_WORD(0x9853);
        if(addr < 0xC000 && READ_BYTE(addr) == 0x21)//LD HL, ...
            return true;
        return false;
    }

    /**
     * Toggles adjustment by rewriting the called routine's first byte: 0x21 lets it run, while
     * 0xC9 (RET) makes it return at once.
     */
    public void setAdjustTempo(boolean adjust){
        KiddEd.writeByte(READ_WORD(0x9853), adjust ? 0x21 : 0xC9);
    }

    /**
     * Frees room in a bank by moving away the first sound there whose data (terminator included)
     * is at least size bytes long. It returns where that data used to start, or -1 in native mode
     * or when no sound is large enough. replaceSound picks the new block before removeSound erases
     * the old data.
     */
    public int makeSpace(int size, int bank){
        if(isNativeEngine())
            return -1;
        int table = findJumpTablePlaySound();
        int count = getSoundCount();
        for(int i = 0; i < count; i++){
            int sndno = i >= 0x30 ? i+3 : i;
            int addr = READ_WORD(table+2*sndno);
            if(READ_BYTE(addr) == 0x3E && READ_BYTE(addr+1) == bank){
                int[] data = getPSGdata(i);
                if(data.length >= size){
                    int startAddress = RESOLVE_ADDRESS(READ_WORD(addr+6), READ_BYTE(addr+1));
                    replaceSound(i, data, true);
                    return startAddress;
                }
            }
        }
        return -1;
    }

    /**
     * Moves every sound whose stub loads the given bank to newly found free space.
     */
    public void relocateSoundsInBank(int bank){
        if(isNativeEngine())
            return;
        int table = findJumpTablePlaySound();
        int count = getSoundCount();
        for(int i = 0; i < count; i++){
            int sndno = i >= 0x30 ? i+3 : i;
            int addr = READ_WORD(table+2*sndno);
            if(READ_BYTE(addr) == 0x3E && READ_BYTE(addr+1) == bank)
                replaceSound(i, getPSGdata(i), true);
        }
    }

    /**
     * Moves each sound whose data overlaps [startAddress, endAddress); a sound ending exactly at
     * startAddress also counts. Only the banks of the first and last byte are checked; e.g.
     * 0x7F00–0x8100 checks banks 1 and 2.
     */
    public void relocateSoundsInRange(int startAddress, int endAddress){
        if(isNativeEngine())
            return;
        int bank0 = startAddress/0x4000;
        int bank1 = (endAddress-1)/0x4000;
        int table = findJumpTablePlaySound();
        int count = getSoundCount();
        for(int i = 0; i < count; i++){
            int sndno = i >= 0x30 ? i+3 : i;
            int addr = READ_WORD(table+2*sndno);
            int bank = READ_BYTE(addr+1);
            if(READ_BYTE(addr) == 0x3E && (bank == bank0 || bank == bank1)){
                int[] data = getPSGdata(i);
                int start = RESOLVE_ADDRESS(KiddEd.readWord(addr+6), bank);
                if(start+data.length >= startAddress && start < endAddress)
                    replaceSound(i, data, true);
            }
        }
    }

    /**
     * Debug listing to stdout of each stub's data range and length, found by the same walk as
     * getPSGdata; invalid data is reported and skipped.
     */
    public void printSounds(){
        if(isNativeEngine()){
            System.out.println("Native");
            return;
        }
        int table = findJumpTablePlaySound();
        for(int i = 0; i < getSoundCount(); i++){
            int addr = READ_WORD(table + 2 * i);
            if(addr > 0 && READ_BYTE(addr) == 0x3E && READ_WORD(addr+6) >= 0x4000){
                int pos = RESOLVE_ADDRESS(READ_WORD(addr+6), READ_BYTE(addr+1));
                if(!isSoundValid(i)){
                    System.out.println("\t"+Integer.toHexString(pos)+" invalid");
                    continue;
                }
                int origPos = pos;
                while(KiddEd.readByte(pos) > 0){
                    if(KiddEd.readByte(pos) < 0x38 && KiddEd.readByte(pos) >= 0x08)
                        pos += 2;
                    pos++;
                }
                pos++;
                // The label is the request byte, e.g. 0xB4 for i = 48.
                System.out.println("\t"+String.format("%02X ", 0x80|(i >= 0x30 ? i+3+1 : i+1))+Integer.toHexString(origPos)+"-"+Integer.toHexString(pos)+" ("+(pos-origPos)+" Bytes)");
            }
        }
    }

    /**
     * Checks that the data reached through table slot sndno can be walked safely; native mode and
     * non-matching stubs count as valid.
     */
    public boolean isSoundValid(int sndno){
        if(isNativeEngine())
            return true;
        int table = findJumpTablePlaySound();
        int pos, addr = READ_WORD(table+2*sndno);
        if(addr > 0 && READ_BYTE(addr) == 0x3E && READ_WORD(addr+6) >= 0x4000){
            pos = RESOLVE_ADDRESS(READ_WORD(addr+6), READ_BYTE(addr+1));
            int start = pos;
            int bank = pos/0x4000;
            int c = 0;
            while(KiddEd.readByte(pos) > 0){
                if(KiddEd.readByte(pos) == 0xFF)
                    c++;
                else
                    c = 0;
                // Four 0xFF bytes in a row look like data erased by removeSound, and leaving the
                // start bank means the walk has run off the data.
                if(c >= 4 || pos/0x4000 != bank)
                    return false;
                if(KiddEd.readByte(pos) < 0x38 && KiddEd.readByte(pos) >= 0x08){
                    // The two bytes after a 0x08–0x37 byte are an offset from the data start and
                    // must point inside the same bank.
                    if((start+KiddEd.readWord(pos+1))/0x4000 != bank)
                        return false;
                    pos += 2;
                }
                pos++;
            }
            return true;
        } else
            return true;
    }

    /**
     * Erases the data of table slot sndno with 0xFF, terminator included, and silences the stub;
     * it throws first if the data cannot be walked.
     */
    public void removeSound(int sndno){
        if(!isSoundValid(sndno))
            throw new IllegalArgumentException("Cannot remove sound "+Integer.toHexString(0x80|(sndno >= 0x30 ? sndno+3 : sndno)+1)+" because it is invalid.");
        int table = findJumpTablePlaySound();
        int pos, addr = READ_WORD(table+2*sndno);
        if(addr > 0 && READ_BYTE(addr) == 0x3E && READ_WORD(addr+6) >= 0x4000){
            pos = RESOLVE_ADDRESS(READ_WORD(addr+6), READ_BYTE(addr+1));
            while(KiddEd.readByte(pos) > 0){
                if(KiddEd.readByte(pos) < 0x38 && KiddEd.readByte(pos) >= 0x08){
                    KiddEd.writeByte(pos++, 0xFF);
                    KiddEd.writeByte(pos++, 0xFF);
                }
                KiddEd.writeByte(pos++, 0xFF);
            }
            KiddEd.writeByte(pos, 0xFF);
            // RET over the LD A opcode turns the stub into a no-op; the bank and pointer bytes
            // stay, which replacePSGlibByNativeEngine relies on when it walks the stub.
            KiddEd.writeByte(addr, 0xC9);
        }
    }

    /**
     * Scans the code from the address stored at 0x9850: the byte sequence FE 30 30 03 before the
     * first RET (0xC9) means the tables cannot grow; reaching a RET or the end of the region means
     * they can.
     */
    public boolean canAddSound(){
        if(isNativeEngine())
            return false;
        for(int i = READ_WORD(0x9850); i < 0xB305; i++){
            if(READ_BYTE(i) == 0xFE && READ_BYTE(i+1) == 0x30 && READ_BYTE(i+2) == 0x30 && READ_BYTE(i+3) == 0x03)
                return false;
            if(READ_BYTE(i) == 0xC9) //RET
                return true;
        }
        return true;
    }

    /**
     * Grows the engine by one sound. Each of the three jump tables is copied to a new block two
     * bytes longer, its pointer is redirected, the old table is filled with 0xFF, and the
     * sound-number limit is incremented. Example: a limit byte of 0xB5 gives index 0x34 and tables
     * of 0x6A bytes, 0x68 copied plus the new entry. Nothing changes when the free blocks cannot
     * be found.
     */
    public void addSound(){
        if(!canAddSound())
            return;
        int i;
        int endAddress = findMaxSoundNumber();
        int index = READ_BYTE(endAddress)-0x80-1;
        int routineLength = (index)*2+2;
        int target = READ_WORD(getPointerRepeat());
        int code[] = new int[11];//empty sound
        code[0] = 0x3E;//LD A, bank
        code[2] = 0x32;//LD (psgBank), A
        code[3] = 0x18;
        code[4] = 0xC1;
        code[5] = 0x21;//LD HL, pointer
        code[8] = 0xC3;//JMP
        code[9] = target&0x00FF;//pointer - lo
        code[10] = target>>8;//pointer - hi
        int lengths[] = new int[]{routineLength, routineLength, routineLength, code.length};
        int startAddresses[] = KiddEd.findFreeBlocks(lengths, getBank());
        if(startAddresses == null)
            return;
        int[] addrs = new int[]{findJumpTablePlaySoundAddr(), findJumpTableHandleSoundRequestAddr(), findJumpTableHandleSoundStoppedAddr()};
        KiddEd.addTransactionObject(this, index);
        KiddEd.incByte(endAddress);
        // The new stub starts with RET, so the sound stays silent until replaceSound fills it in.
        code[0] = 0xC9;//RET
        KiddEd.writeBytes(code, startAddresses[addrs.length]);
        for(i = 0; i < addrs.length; i++){
            int relocate = READ_WORD(addrs[i]);
            KiddEd.writeByte(addrs[i], startAddresses[i]&0xFF);
            // Table addresses are written into the 0x8000–0xBFFF window: the high byte keeps six
            // bits and gains bit 7, so 0x5A40 becomes 0x9A40.
            KiddEd.writeByte(addrs[i]+1, 0x80 | ((startAddresses[i]>>8)&0x3f));
            KiddEd.copyBytes(relocate, startAddresses[i], routineLength-2);
            // While index is at most 0x33, the last six bytes of the old play table are left in
            // place and the matching six bytes of the copy are zeroed; the other tables are
            // cleared whole.
            if(i == 0 && index <= 0x33){
                KiddEd.fill(relocate, relocate+routineLength-2-6, 0xFF);
                KiddEd.fill(startAddresses[0]+routineLength-2-6, startAddresses[0]+routineLength-2, 0x00);
            } else
                KiddEd.fill(relocate, relocate+routineLength-2, 0xFF);
        }
        // the new table entries go into the last two bytes of each relocated table
        KiddEd.writeByte(startAddresses[0]+routineLength-2, startAddresses[addrs.length]&0xFF);
        KiddEd.writeByte(startAddresses[0]+routineLength-2+1, 0x80 | ((startAddresses[addrs.length]>>8)&0x3f));
        // The request and stopped entries for the new sound reuse the handler of table entry 0.
        int relocate = READ_WORD(findJumpTableHandleSoundRequest());
        KiddEd.writeByte(startAddresses[1]+routineLength-2, relocate&0xFF);
        KiddEd.writeByte(startAddresses[1]+routineLength-2+1, 0x80 | ((relocate>>8)&0x3f));
        relocate = READ_WORD(findJumpTableHandleSoundStopped());
        KiddEd.writeByte(startAddresses[2]+routineLength-2, relocate&0xFF);
        KiddEd.writeByte(startAddresses[2]+routineLength-2+1, 0x80 | ((relocate>>8)&0x3f));
    }

    /**
     * The count is the limit byte minus 0x81, minus the three skipped numbers: 0xB5 gives 0x34 - 3
     * = 49.
     */
    public int getSoundCount(){
        return READ_BYTE(findMaxSoundNumber())-0x80-1-3;
    }

    /**
     * Temporarily restores the original sound code region to count its sounds; the current bytes
     * are written back in finally, even if counting throws.
     */
    public boolean canRestoreSound(int sndno){
        if(isNativeEngine())
            return false;
        int[] patch = new int[0x1AB6];//Sound code size
        KiddEd.readBytes(patch, 0x984F);
        KiddEd.restoreBytes(0x984F, patch.length);
        try {
            return sndno < getSoundCount();
        } finally {
            KiddEd.writeBytes(patch, 0x984F);
        }
    }

    /**
     * Extracts the sound from the temporarily restored original code, writes the current bytes
     * back, then inserts the data as an undoable replacement.
     */
    public void restoreSound(int sndno){
        if(!canRestoreSound(sndno))
            return;
        int[] patch = new int[0x1AB6];//Sound code size
        KiddEd.readBytes(patch, 0x984F);
        KiddEd.restoreBytes(0x984F, patch.length);
        int[] data;
        try {
            data = getPSGdata(sndno);
        } finally {
            KiddEd.writeBytes(patch, 0x984F);
        }
        replaceSound(sndno, data, false);
    }

    /**
     * Writes one byte per stream value; I/O errors are printed, not thrown.
     */
    public void exportSound(int sndno, File f){
        try{
            OutputStream out = new FileOutputStream(f);
            int[] data = getPSGdata(sndno);
            byte[] bt = new byte[data.length];
            for(int i = 0; i < bt.length; i++)
                bt[i] = (byte)data[i];
            out.write(bt);
            out.close();
        } catch(IOException ex){
            ex.printStackTrace();
        }
    }

    public boolean replaceSound(int sndno, File f) throws IOException {
        if(isNativeEngine())
            throw new IOException(TextProvider.get("MessageErrorSoundOriginalEngine"));
        int data[];
        // Files ending in .vgm or .vgz are rendered to a PSG stream by PSGTools; any other file is
        // read as raw bytes, at most 0x8000 of them.
        if(f.getName().endsWith(".vgm") || f.getName().endsWith(".vgz")){
            VGMInterpreter player = new VGMInterpreter(f);
            data = PSGTools.getPSGdata(player, 735);
            player.close();
        } else {
            if(f.length() >= 0x8001)
                throw new IOException(TextProvider.get("MessageErrorInputDataTooLong"));
            byte[] bt = IOUtilities.toByteArray(new FileInputStream(f));
            data = new int[bt.length];
            for(int i = 0; i < bt.length; i++)
                data[i] = (bt[i]&0xFF);
        }
        // Only data over 0x4000 bytes is compressed here; the result must then fit in 0x4000
        // bytes, be non-empty and end with the 0 terminator.
        if(data.length > 0x4000 && KiddEd.shouldCompressPSG())
            data = PSGTools.compressPSG(data);
        if(data.length <= 0)
            throw new IOException(TextProvider.get("MessageErrorInputDataEmpty"));
        if(data.length > 0x4000)
            throw new IOException(TextProvider.get("MessageErrorInputDataTooLong"));
        if(data[data.length-1] != 0)
            throw new IOException(TextProvider.get("MessageErrorInputDataInvalid"));
        return replaceSound(sndno, data, false);
    }

    /**
     * Writes data to a new free block and points the stub at it. It returns false in native mode,
     * for data over 0x4000 bytes, or when no block is free; empty data turns the stub into RET.
     * The stored pointer maps the offset into 0x4000–0x7FFF, e.g. 0x9A40 becomes bank 2, pointer
     * 0x5A40.
     */
    private boolean replaceSound(int sndno, int[] data, boolean preserveUndoInfo){
        if(isNativeEngine())
            return false;
        if(data.length <= 0x4000){
            if(data.length > 0 && data[data.length-1] != 0)
                throw new IllegalArgumentException("Sound to insert is invalid.");
            if(!isSoundValid(sndno))
                throw new IllegalArgumentException("Cannot replace sound "+Integer.toHexString(0x80|(sndno >= 0x30 ? sndno+3 : sndno)+1)+" because it is invalid.");
            // The effect check uses the unmapped number, before the slot adjustment below.
            boolean sfx = isSFX(sndno);
            if(sndno >= 0x30)
                sndno += 3;
            int table = READ_WORD(findJumpTablePlaySound() + 2*sndno);
            if(data.length <= 0)
                KiddEd.writeByte(table, 0xC9);//RET
            else {
                int newAddress = KiddEd.findFreeBlock(data.length);
                if(newAddress < 0)
                    return false;
                else {
                    if(!preserveUndoInfo)
                        KiddEd.addTransactionObject(this, sndno);
                    removeSound(sndno);
                    KiddEd.writeByte(table, 0x3E);//LD A, bank
                    KiddEd.writeByte(table+1, newAddress/0x4000);//bank
                    KiddEd.writeByte(table+6, newAddress&0xFF);//pointer - lo
                    KiddEd.writeByte(table+7, 0x40|(newAddress >> 8)&0x3f);//pointer - hi
                    // For effects, the LD C operand gets a channel mask built from the data. Bit 0
                    // is set when channel 2 has a volume below 15 or a noise write has low bits 3;
                    // bit 1 is set when channel 3 has a volume below 15; channels 0 and 1 add
                    // nothing. The scan stops once both bits are set.
                    if(sfx){
                        int patch = 0;
                        int lastv = -1;
                        int vol[] = new int[]{15, 15, 15, 15};
                        for(int i = 0; i < data.length && patch != 3; i++){
                            if(data[i] < 0x38 && data[i] >= 0x08)
                                i += 2;
                            else if((data[i]&0xC0) != 0){
                                if((data[i]&0x80) != 0)
                                    lastv = (data[i]&0x70)>>4;
                                if(lastv == 6 && (data[i]&3) == 3)
                                    patch |= 0x01;
                                else if(lastv >= 0 && (lastv&1) != 0)
                                    vol[lastv>>1] = data[i]&0x0F;
                                if(lastv >= 0 && vol[lastv>>1] < 0x0F)
                                    patch |= Math.max(0, (lastv>>1)-1);
                            }
                        }
                        KiddEd.writeByte(table+9, patch);
                        // The stream is then filtered to the channels in the mask. Dropped writes
                        // can leave waits next to each other, so they are merged: 0x3E then 0x3A
                        // (7 + 3 frames) become 0x3F 0x39. Data containing a 0x08–0x37 byte is
                        // kept unfiltered.
                        int[] data2 = new int[data.length];
                        int p = 0, lastPlayingChannel = -1;
                        for(int i = 0; i < data.length; i++){
                            if(data[i] < 0x38 && data[i] >= 0x08){
                                p = data.length;
                                break;
                            } else if(p > 0 && (data[i]&0xF8) == 0x38 && (data2[p-1]&0xF8) == 0x38){
                                int sum = (data[i]&0x07)+1 + (data2[p-1]&0x07)+1;
                                data2[p-1] = 0x38+Math.min(0x07, sum-1);
                                sum -= (data2[p-1]&0x07)+1;
                                if(sum > 0)
                                    data2[p++] = 0x38+sum-1;
                            } else {
                                if((data[i]&0x80) != 0)
                                    lastPlayingChannel = ((data[i]&0x70)>>5);
                                if((data[i]&0xC0) == 0 || (Math.max(0, lastPlayingChannel-1)&patch) != 0)
                                    data2[p++] = data[i];
                            }
                        }
                        if(p < data.length){
                            data = new int[p];
                            System.arraycopy(data2, 0, data, 0, data.length);
                        }
                    }
                    KiddEd.writeBytes(KiddEd.shouldCompressPSG() ? PSGTools.compressPSG(data) : data, newAddress);
                    return true;
                }
            }
        } else
            return false;
        return true;
    }

    /**
     * Returns the stopped-table entry for a sound number, with 48 and up shifted by three slots.
     */
    private int getSoundStoppedCodeAddress(int sndno){
        if(sndno >= 48)
            sndno += 3;
        return KiddEd.readWord(findJumpTableHandleSoundStopped()+sndno*2);
    }

    /**
     * Rejects addresses outside 0–0xBFFF before writing the stopped-table entry.
     */
    private void setSoundStoppedCodeAddress(int sndno, int address){
        if(address < 0 || address >= 0xC000)
            throw new IllegalArgumentException("Address to call after sound stopped must be in ROM.");
        if(sndno >= 48)
            sndno += 3;
        KiddEd.writeWord(findJumpTableHandleSoundStopped()+sndno*2, address);
    }

    /**
     * Finds the operand address of LD HL, nn (nn at least 0x8000) followed by RST 0x20 (0xE7),
     * scanning from the address stored at 0x9850; it throws when none is found.
     */
    private int findJumpTableHandleSoundRequestAddr(){
        if(isNativeEngine())
            throw new UnsupportedOperationException();
        for(int i = READ_WORD(0x9850); i < 0xB305; i++){
            if(READ_BYTE(i) == 0x21 && READ_WORD(i+1) >= 0x8000 && READ_BYTE(i+3) == 0xE7){
                return i+1;
            }
        }
        throw new IllegalStateException("Couldn't find jump table for handleSoundRequest");
    }

    /**
     * The native engine uses a fixed table at 0x993D.
     */
    private int findJumpTableHandleSoundRequest(){
        if(isNativeEngine())
            return 0x993D;
        return READ_WORD(findJumpTableHandleSoundRequestAddr());
    }

    /**
     * The search starts at the first request handler and looks for LD HL, nn (nn at least 0x8000)
     * whose bytes at +4 and +5 read 0x20, 0x00.
     */
    private int findJumpTablePlaySoundAddr(){
        if(isNativeEngine())
            throw new UnsupportedOperationException();
        for(int i = READ_WORD(findJumpTableHandleSoundRequest()); i < 0xB305; i++){
            if(READ_BYTE(i) == 0x21 && READ_WORD(i+1) >= 0x8000 && READ_WORD(i+4) == 0x20){
                return i+1;
            }
        }
        throw new IllegalStateException("Couldn't find jump table for playSound");
    }

    private int findJumpTablePlaySound(){
        return READ_WORD(findJumpTablePlaySoundAddr());
    }

    /**
     * Follows the first CALL NZ (0xC4) whose target is at least 0x8000, then looks there for the
     * same LD HL pattern as the play table. If that routine has none, the search stops and throws
     * instead of trying later CALLs.
     */
    private int findJumpTableHandleSoundStoppedAddr(){
        if(isNativeEngine())
            throw new UnsupportedOperationException();
        for(int i = 0x984F; i < 0xB305; i++){
            if(READ_BYTE(i) == 0xC4 && READ_WORD(i+1) >= 0x8000){
                i = READ_WORD(i+1);
                for(; i < 0xB305; i++){
                    if(READ_BYTE(i) == 0x21 && READ_WORD(i+1) >= 0x8000 && READ_WORD(i+4) == 0x20){
                        return i+1;
                    }
                }
                break;
            }
        }
        throw new IllegalStateException("Couldn't find jump table for handleSoundStopped");
    }

    private int findJumpTableHandleSoundStopped(){
        return READ_WORD(findJumpTableHandleSoundStoppedAddr());
    }

    /**
     * Address of the operand of CP n (n at least 0x80) that is followed five bytes later by SUB
     * 0x81; getSoundCount reads that operand and addSound increments it.
     */
    private static int findMaxSoundNumber(){
        for(int i = READ_WORD(0x9850); i < 0xB305; i++){
            if(READ_BYTE(i) == 0xFE && READ_BYTE(i+1) >= 0x80 && READ_BYTE(i+5) == 0xD6 && READ_BYTE(i+6) == 0x80+1){
                return i+1;
            }
        }
        throw new IllegalStateException("Couldn't find max sound number");
    }

    /**
     * Only meaningful right after a native getPSGdata call; channel blocks 4–6 belong to effects.
     */
    private boolean isSFX(){
        if(!isNativeEngine())
            throw new UnsupportedOperationException();
        if(metaChannel > 3)
            return true;
        return false;
    }

    /**
     * Native mode emulates the sound to find its channel; patched mode checks the stub for LD C at
     * offset 8 and the 0x19 of the 0xC119 store at offset 3.
     */
    public boolean isSFX(int sndno){
        if(isNativeEngine()){
            getPSGdata(sndno);
            return isSFX();
        }
        if(sndno >= 48)
            sndno += 3;
        int table = findJumpTablePlaySound();
        int addr = READ_WORD(table + 2 * sndno);
        if(KiddEd.readByte(addr+8) == 0x0E && KiddEd.readByte(addr+3) == 0x19)//LD C, ... and LD (psgSfxBank), A
            return true;
        return false;
    }

    /**
     * Compares the stub's JP target (offset 11 for effects, 9 for music) with the looping target
     * from the pointer block.
     */
    public boolean isRepeat(int sndno){
        boolean sfx = isSFX(sndno);
        if(sndno >= 48)
            sndno += 3;
        int table = findJumpTablePlaySound();
        int addr = READ_WORD(table + 2 * sndno);
        if(sfx){
            if(READ_WORD(addr+11) == READ_WORD(getPointerSfxLoop()))
                return true;
        } else {
            if(READ_WORD(addr+9) == READ_WORD(getPointerRepeat()))
                return true;
        }
        return false;
    }

    /**
     * Rewrites the stub's JP target to the matching repeat or non-repeat target for the sound's
     * kind.
     */
    public void setRepeat(int sndno, boolean repeat){
        if(isNativeEngine())
            throw new UnsupportedOperationException();
        boolean sfx = isSFX(sndno);
        if(sndno >= 48)
            sndno += 3;
        int dest = READ_WORD(sfx ? (repeat ? getPointerSfxLoop() : getPointerSfx()) : (repeat ? getPointerRepeat() : getPointerNoRepeat()));
        int table = findJumpTablePlaySound();
        int addr = READ_WORD(table + 2 * sndno);
        if(sfx)
            KiddEd.writeWord(addr+11, dest);
        else
            KiddEd.writeWord(addr+9, dest);
    }
    
    public Integer[] getPriorities(){
        if(priorities == null){
            priorities = new HashMap<Integer, Integer>();
            priorityAddresses = new HashMap<Integer, Integer>();
            for(int i = 0; i < getSoundCount(); i++){
                int table = findJumpTableHandleSoundRequest();
                int addr = READ_WORD(table + 2 * i);
                // A handler starts with a one- or two-byte instruction. nextAddr is where a JR may
                // follow it, and callAddr is where the priority check sits: right after the first
                // instruction, or at the JR target. For example, a JR at addr+2 with offset 5
                // gives addr+9.
                int nextAddr = addr+1;
                int callAddr;
                if(KiddEd.readByte(nextAddr) != 0x18)
                    nextAddr++;
                callAddr = addr+2;
                if(KiddEd.readByte(nextAddr) == 0x18)//JR 
                    callAddr = nextAddr+KiddEd.readByte(nextAddr+1)+2;
                if(KiddEd.readByte(addr) == 0xBB && isNativeEngine())
                    callAddr = addr;
                // Only handlers that check with LD HL, RAM_EFFECT_PRIORITY, or native handlers
                // starting with CP E (0xBB), are treated as priority handlers.
                if((KiddEd.readByte(callAddr) == 0x21 && KiddEd.readWord(callAddr+1) == (RAM_EFFECT_PRIORITY)) || (KiddEd.readByte(callAddr) == 0xBB && isNativeEngine())){
                    int priorityRaw = 0;
                    // The priority is the high nibble of an immediate LD A, n, so LD A, 0x50 gives
                    // 5. LD A, (RAM_EFFECT_PRIORITY) and native CP E count as 0x90, priority 9.
                    // XOR A gives 0, and any other first instruction skips the entry.
                    if(KiddEd.readByte(addr) == 0x3E)
                        priorityRaw = KiddEd.readByte(addr+1);
                    else if((KiddEd.readByte(addr) == 0x3A && KiddEd.readWord(addr+1) == (RAM_EFFECT_PRIORITY)) || callAddr == addr)
                        priorityRaw = 0x90;
                    else if(KiddEd.readByte(addr) == 0xAF);//XOR A: priority 0
                    else continue;
                    int priority = priorityRaw>>4;
                    priorities.put(addr, priority);
                    priorityAddresses.put(priority, addr);
                }
            }
        }
        // Returns the distinct priorities in ascending order.
        ArrayList<Integer> priorityList = new ArrayList<Integer>(priorityAddresses.keySet());
        Collections.sort(priorityList);
        return priorityList.toArray(new Integer[priorityList.size()]);
    }

    /**
     * Builds the caches on first use and returns the live cache map itself.
     */
    public HashMap<Integer, Integer> getPriorityAddresses() {
        if(priorityAddresses == null)
            getPriorities();
        return priorityAddresses;
    }

    /**
     * Looks up the sound's request handler in the cache built by getPriorities.
     */
    public boolean hasPriority(int sndno){
        if(sndno >= 48)
            sndno += 3;
        getPriorities();
        return priorities.containsKey(READ_WORD(findJumpTableHandleSoundRequest() + 2 * sndno));
    }

    /**
     * Fails with an exception when the sound's handler has no priority, so callers check
     * hasPriority first.
     */
    public int getPriority(int sndno){
        if(sndno >= 48)
            sndno += 3;
        getPriorities();
        return priorities.get(READ_WORD(findJumpTableHandleSoundRequest() + 2 * sndno));
    }

    /**
     * Points the sound's request entry at the handler that stands for the priority, recording an
     * undo transaction only when the entry actually changes; the priority must be one returned by
     * getPriorities.
     */
    public void setPriority(int sndno, int priority){
        if(sndno >= 48)
            sndno += 3;
        int index = 2*sndno, addr = findJumpTableHandleSoundRequest()+index;
        int requestedAddr = getPriorityAddresses().get(priority);
        if(KiddEd.readWord(addr) != requestedAddr){
            KiddEd.addTransactionObject(this, sndno);
            KiddEd.writeWord(addr, requestedAddr);
        }
    }

    /**
     * Every table read and every stub or table allocation in this class uses bank 2.
     */
    private static int getBank(){
          return 2;
    }

    private static final int READ_BYTE(int address){
        return KiddEd.READ_BYTE(address, getBank());
    }

    private static final int READ_WORD(int address){
        return KiddEd.READ_WORD(address, getBank());
    }

    private static final int RESOLVE_ADDRESS(int address, int bank){
        return KiddEd.RESOLVE_ADDRESS1(address, bank);
    }

    public String getChangeName() {
        return TextProvider.get("ChangeSound");
    }

    /**
     * Iterates over a copy, so a listener may add or remove listeners while it is being notified.
     */
    public void fireChangeOccurred(Change change){
        for(ChangeListener l : new LinkedList<ChangeListener>(listeners))
            l.changeOccurred(change);
    }

    /**
     * Duplicates are ignored; new listeners go to the front of the list and are notified first.
     */
    public void addChangeListener(ChangeListener l){
        if(!listeners.contains(l))
            listeners.addFirst(l);
    }

    public void removeChangeListener(ChangeListener l){
        listeners.remove(l);
    }
}
