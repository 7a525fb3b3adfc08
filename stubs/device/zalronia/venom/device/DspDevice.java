/*
 * STAND-IN, not part of the app: a plain stand-in of the DSP amplifier for Robolectric (test source root
 * stubs/device, compiled with the tests only). It is a device, not rebuilt: it lets the app's own code run
 * against Robolectric's Bluetooth shadows and answers on the RFCOMM socket in the app's own formats.
 *
 * - pair() makes a bonded BluetoothDevice named "Diamond Audio DSP" (passes AppUtils.isVenomDevice), turns the
 *   shadow adapter on and grants the permissions the app checks; pair(name) pairs any name.
 * - Robolectric hands out ONE shared BluetoothSocket for every device (ShadowBluetoothDevice). The stand-in takes
 *   it over: the app's writes go into the stand-in's output stream (ShadowBluetoothSocket.setOutputStream), its
 *   replies go into the socket's input feeder (getInputStreamFeeder), written and flushed from the stand-in's own
 *   long-lived thread (a piped stream whose last writer thread has ended reports "Write end dead" to its reader,
 *   and the app writes from short-lived threads; the socket's own output sink would also wake its reader only
 *   once a second because the app never flushes). The last paired device owns the socket.
 * - Every frame the app sends is 0x55, len, payload..., checksum (byte sum of payload). Replies:
 *     {05,00} handshake            -> single byte 0x11
 *     {05,01} init/status          -> 55 07 | 01 source main sub scene occ(slots 2..9, bit7=slot2) occ(slot0=bit1,
 *                                     slot1=bit0) | sum   (the 10-byte frame MainActivity.handleReadProfile reads)
 *     {05,02,s} {05,03,v} {05,04,v} {05,05,scene}  source / main / sub (25 = mute) / scene -> 0xFF
 *     {05,06} read source          -> 55 02 | 06 source | sum
 *     {05,07} read current profile, {05,08,i} read profile i (i = 9: the 110-byte names file)
 *                                  -> file frames read by AppUtils.DSP_ParseResponse:
 *                                     start {01,lenHi,lenLo}, data {02, up to 64 bytes}..., end {03,lenHi,lenLo}
 *     {03,51} password read        -> 55 0A | 51 pw(3 bytes, 2 digits each) phone(6 bytes) | sum (13 bytes, as
 *                                     AppInfo.setPasswordInfo reads: bytes 3..5 password, 6..11 phone)
 *     {03,50,pw×3,phone×6}         password set (all zero = clear) -> 0xFF
 *     {02,20..25,...}              HPF, LPF, EQ, EQ enable, delay, gain register writes -> 0xFF
 *     slot write (ProfileBurnFragment): {02,01,00,06,x,00,55,slot+1} step 1 opens a write for the slot;
 *       settings (02,2x) ; {} (empty payload) ends a block; {02,01,00,04|05,x,00,55,target+1} opens a file block
 *       (target 9 = names file, else the slot's coefficient file); {04,data...} packages append to it;
 *       {02,FC} commits: the names and the file are stored, the slot is marked saved. Each -> 0xFF.
 *   A bad checksum, a wrong length, an unknown command or a refused frame -> single byte 0x00.
 * - Empty start state: source BT (0), main volume 0, sub volume 12 (0 dB), scene 0, no password (zeros), every
 *   slot unsaved with an all-zero 811-byte coefficient image (flag 0, so the app keeps its own defaults; a zeroed
 *   image with flag 'a' would load 0 Hz / Q 0 filters), names all zero (the app shows MEM1..MEM10).
 * - Every frame received is recorded (payload, reply) for tests and runs: frames(), frames(prefix...), transcript().
 * - When the app closes its streams (stopService / closeConnection) the stand-in closes the feeder so the app's
 *   blocked read ends at once, as on a phone, and offers a fresh socket for the next connect; disconnect() drops
 *   the link from the device side (the app's read fails within ~3 s and it rescans).
 *
 * API: DspDevice d = DspDevice.pair();  (or pair("JBL Flip 5"))  presets d.setSource(2).setMainVolume(25)
 *   .setSubVolume(14).setScene(1).setSlot(0, "Rock", ceoffBytes).setSlotName(1, "Jazz").setPassword("123456", "555");
 *   state d.source() mainVolume() subVolume() subMuted() scene() password() phone() hasPassword() slotSaved(i)
 *   slotFile(i) slotName(i) names() connected(); frames d.frames() frames(5, 3) lastFrame(...) clearFrames();
 *   faults d.refuseNext(prefix...) (answered 0x00, not applied), d.dropNext(prefix...) (never answered);
 *   waiting (test/main thread) DspDevice.awaitIdle(() -> cond, ms), DspDevice.idleFor(ms), d.awaitFrame(ms, prefix...).
 */
package zalronia.venom.device;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PipedOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

public final class DspDevice {

    public static final String DEFAULT_NAME = "Diamond Audio DSP";
    public static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /** Packed DspCeoff: flag + peq[6][7][3] + cross_over[6][8] + gain[8] + mute[8] + delay[6] + phase[6] + 2. */
    public static final int CEOFF_LENGTH = 1 + 6 * 7 * 3 * 4 + 6 * 8 * 4 + 8 * 4 + 8 * 4 + 6 * 4 + 6 * 4 + 1 + 1;
    public static final int NAMES_LENGTH = 110;
    public static final int NAME_SIZE = 11;
    /** Read index / write target of the names file. */
    public static final int NAMES_INDEX = 9;
    public static final int SLOTS = 10;

    public static final byte HANDSHAKE_REPLY = 0x11;
    public static final byte ACK = (byte) 0xFF;
    public static final byte NAK = 0x00;
    private static final int PACKET_DATA = 64;

    /** Permissions the app and the Bluetooth shadows check. */
    public static final String[] PERMISSIONS = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.BLUETOOTH,
            Manifest.permission.BLUETOOTH_ADMIN,
            Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.BLUETOOTH_SCAN,
    };

    // ---- what the device holds ----
    private int source = 0;
    private int mainVolume = 0;
    private int subVolume = 12;
    private int scene = 0;
    private final byte[] password = new byte[9]; // 3 password bytes + 6 phone bytes, as the app sends them
    private final byte[][] slotFiles = new byte[SLOTS][];
    private final boolean[] saved = new boolean[SLOTS];
    private final byte[] names = new byte[NAMES_LENGTH];
    private Session session;

    private final BluetoothDevice device;
    private final List<Frame> frames = new CopyOnWriteArrayList<>();
    private final List<Fault> faults = new ArrayList<>();
    private volatile Link link;

    private DspDevice(BluetoothDevice device) {
        this.device = device;
        for (int i = 0; i < SLOTS; i++) {
            slotFiles[i] = new byte[CEOFF_LENGTH];
        }
    }

    // =====================================================================================
    // pairing
    // =====================================================================================

    /** A bonded, SPP-answering amplifier named "Diamond Audio DSP"; Bluetooth on, permissions granted. */
    public static DspDevice pair() {
        return pair(DEFAULT_NAME);
    }

    /** Same, with any name (a name AppUtils.isVenomDevice refuses is never connected by the app). */
    public static DspDevice pair(String name) {
        grantPermissions();
        BluetoothAdapter adapter = enableBluetooth();
        Set<BluetoothDevice> bonded = new HashSet<>();
        Set<BluetoothDevice> old = adapter.getBondedDevices();
        if (old != null) {
            bonded.addAll(old);
        }
        String address = String.format(Locale.ROOT, "00:11:22:33:44:%02X", 0x10 + bonded.size());
        BluetoothDevice bt = adapter.getRemoteDevice(address);
        ShadowBluetoothDevice shadowDevice = Shadow.extract(bt);
        shadowDevice.setName(name);
        shadowDevice.setBondState(BluetoothDevice.BOND_BONDED);
        bonded.add(bt);
        shadow(adapter).setBondedDevices(bonded);
        DspDevice dsp = new DspDevice(bt);
        dsp.listen();
        return dsp;
    }

    /** Grants every permission the app asks for (location, storage) and the Bluetooth shadows check. */
    public static void grantPermissions() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowApplication shadowApp = Shadow.extract(app);
        shadowApp.grantPermissions(PERMISSIONS);
    }

    public static BluetoothAdapter enableBluetooth() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadow(adapter).setEnabled(true);
        return adapter;
    }

    private static ShadowBluetoothAdapter shadow(BluetoothAdapter adapter) {
        return Shadow.extract(adapter);
    }

    /** Announces the device as found by discovery (BluetoothDevice.ACTION_FOUND), the app's third search path. */
    public void announce() {
        Intent found = new Intent(BluetoothDevice.ACTION_FOUND);
        found.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
        RuntimeEnvironment.getApplication().sendBroadcast(found);
    }

    public BluetoothDevice bluetoothDevice() {
        return device;
    }

    public String name() {
        return device.getName();
    }

    /** Whether the app has connected the RFCOMM socket while this device answers on it. */
    public boolean connected() {
        Link l = link;
        try {
            return l != null && l.socket.isConnected() && l.socket.getOutputStream() == l.capture;
        } catch (IOException e) {
            return false;
        }
    }

    // =====================================================================================
    // state (as held by the device)
    // =====================================================================================

    public synchronized int source() { return source; }

    public synchronized int mainVolume() { return mainVolume; }

    /** Raw sub (bass) volume, 0..24 (12 = 0 dB); 25 means muted. */
    public synchronized int subVolume() { return subVolume; }

    public synchronized boolean subMuted() { return subVolume == 25; }

    /** Main volume 0 is what the app sends for mute. */
    public synchronized boolean mainMuted() { return mainVolume == 0; }

    /** Current scene (memory slot index) as last switched. */
    public synchronized int scene() { return scene; }

    /** Six digits, "000000" when none is set. */
    public synchronized String password() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 3; i++) {
            sb.append((password[i] >> 4) & 0x0F).append(password[i] & 0x0F);
        }
        return sb.toString();
    }

    public synchronized boolean hasPassword() {
        return !"000000".equals(password());
    }

    /** Phone digits, padding nibbles (0xA) dropped, as AppInfo reads them. */
    public synchronized String phone() {
        StringBuilder sb = new StringBuilder();
        for (int i = 3; i < 9; i++) {
            int hi = (password[i] >> 4) & 0x0F;
            int lo = password[i] & 0x0F;
            if (hi != 10) sb.append(hi);
            if (lo != 10) sb.append(lo);
        }
        return sb.toString();
    }

    public synchronized boolean slotSaved(int slot) { return saved[slot]; }

    /** The slot's coefficient file as stored (all zero when never written). */
    public synchronized byte[] slotFile(int slot) { return slotFiles[slot].clone(); }

    /** Slot name from the names file ("" when empty). */
    public synchronized String slotName(int slot) {
        int start = slot * NAME_SIZE;
        int end = start;
        while (end < start + NAME_SIZE && names[end] != 0) end++;
        return new String(names, start, end - start, StandardCharsets.UTF_8);
    }

    public synchronized byte[] names() { return names.clone(); }

    // ---- presets: state as if written to the device earlier (e.g. by its own remote or another phone) ----

    public synchronized DspDevice setSource(int value) { source = value; return this; }

    public synchronized DspDevice setMainVolume(int value) { mainVolume = value; return this; }

    public synchronized DspDevice setSubVolume(int value) { subVolume = value; return this; }

    public synchronized DspDevice setScene(int value) { scene = value; return this; }

    /** 6-digit password and phone (up to 12 digits), encoded as DspCommandManager.setPassword sends them. */
    public synchronized DspDevice setPassword(String pw, String phoneNumber) {
        for (int i = 0; i < 3; i++) {
            password[i] = (byte) ((digit(pw.charAt(2 * i)) << 4) | digit(pw.charAt(2 * i + 1)));
        }
        int[] nibbles = new int[12];
        Arrays.fill(nibbles, 10);
        int pos = 12 - phoneNumber.length();
        for (int i = 0; i < phoneNumber.length(); i++) nibbles[pos + i] = digit(phoneNumber.charAt(i));
        for (int i = 0; i < 6; i++) password[3 + i] = (byte) ((nibbles[2 * i] << 4) | nibbles[2 * i + 1]);
        return this;
    }

    /** Name in the names file (max 11 bytes). */
    public synchronized DspDevice setSlotName(int slot, String name) {
        Arrays.fill(names, slot * NAME_SIZE, slot * NAME_SIZE + NAME_SIZE, (byte) 0);
        byte[] b = name.getBytes(StandardCharsets.UTF_8);
        System.arraycopy(b, 0, names, slot * NAME_SIZE, Math.min(b.length, NAME_SIZE));
        return this;
    }

    /** A saved slot: name plus coefficient file (null: the all-zero image). */
    public synchronized DspDevice setSlot(int slot, String name, byte[] ceoff) {
        setSlotName(slot, name);
        slotFiles[slot] = ceoff == null ? new byte[CEOFF_LENGTH] : ceoff.clone();
        saved[slot] = true;
        return this;
    }

    // =====================================================================================
    // frames and faults
    // =====================================================================================

    /** Every frame received, in order. */
    public List<Frame> frames() { return new ArrayList<>(frames); }

    /** Frames whose payload starts with the given bytes. */
    public List<Frame> frames(int... prefix) {
        List<Frame> out = new ArrayList<>();
        for (Frame f : frames) if (f.startsWith(prefix)) out.add(f);
        return out;
    }

    /** Last frame whose payload starts with prefix, or null. */
    public Frame lastFrame(int... prefix) {
        List<Frame> l = frames(prefix);
        return l.isEmpty() ? null : l.get(l.size() - 1);
    }

    public void clearFrames() { frames.clear(); }

    /** All frames received, one a line: payload -> reply. */
    public String transcript() {
        StringBuilder sb = new StringBuilder();
        for (Frame f : frames) sb.append(f).append('\n');
        return sb.toString();
    }

    /** The next frame (whose payload starts with prefix, if given) is answered 0x00 and not applied. */
    public synchronized DspDevice refuseNext(int... prefix) {
        faults.add(new Fault(prefix, false));
        return this;
    }

    /** The next frame (matching prefix) is recorded but never answered (the app's wait times out). */
    public synchronized DspDevice dropNext(int... prefix) {
        faults.add(new Fault(prefix, true));
        return this;
    }

    /** One received frame. */
    public static final class Frame {
        public final byte[] payload;
        public final boolean checksumOk;
        /** Reply bytes sent, null when not answered. */
        public volatile byte[] reply;

        Frame(byte[] payload, boolean checksumOk) {
            this.payload = payload;
            this.checksumOk = checksumOk;
        }

        public boolean startsWith(int... prefix) {
            if (prefix.length > payload.length) return false;
            for (int i = 0; i < prefix.length; i++) if ((payload[i] & 0xFF) != (prefix[i] & 0xFF)) return false;
            return true;
        }

        /** Payload byte i, unsigned. */
        public int at(int i) { return payload[i] & 0xFF; }

        public boolean acked() { return reply != null && reply.length == 1 && reply[0] == ACK; }

        public boolean refused() { return reply != null && reply.length == 1 && reply[0] == NAK; }

        @Override
        public String toString() {
            String r;
            if (reply == null) {
                r = "(no reply)";
            } else if (reply.length <= 16) {
                r = hex(reply);
            } else {
                r = hex(Arrays.copyOf(reply, 12)) + " ... (" + reply.length + " bytes)";
            }
            return "{" + hex(payload) + "}" + (checksumOk ? "" : " bad-sum") + " -> " + r;
        }
    }

    public static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < b.length; i++) {
            if (i > 0) sb.append(' ');
            sb.append(String.format(Locale.ROOT, "%02X", b[i] & 0xFF));
        }
        return sb.toString();
    }

    private static final class Fault {
        final int[] prefix;
        final boolean drop;

        Fault(int[] prefix, boolean drop) {
            this.prefix = prefix;
            this.drop = drop;
        }
    }

    // =====================================================================================
    // waiting (main looper + wall clock)
    // =====================================================================================

    /**
     * Runs the main looper until condition holds or timeoutMs (wall clock) pass; Robolectric's clock follows the
     * wall clock meanwhile, so the app's postDelayed steps (scan 300 ms, paired 1 s, handshake 200 ms) and its
     * timeouts run as on a phone. Call on the test (main) thread. Returns the condition's last value.
     */
    public static boolean awaitIdle(BooleanSupplier condition, long timeoutMs) {
        long start = System.nanoTime();
        long last = start;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) return true;
            if (System.nanoTime() - start > timeoutMs * 1_000_000L) return false;
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return condition.getAsBoolean();
            }
            long now = System.nanoTime();
            long ms = Math.max(1, (now - last) / 1_000_000L);
            last = now;
            ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
        }
    }

    /** Runs the main looper (clock following the wall clock) for ms. */
    public static void idleFor(long ms) {
        awaitIdle(() -> false, ms);
    }

    /**
     * Waits until a frame starting with prefix has been received and answered (or dropped) and the app's main
     * looper has had 200 ms to take the reply; returns that frame or null on timeout.
     */
    public Frame awaitFrame(long timeoutMs, int... prefix) {
        int before = frames(prefix).size();
        boolean ok = awaitIdle(() -> frames(prefix).size() > before, timeoutMs);
        idleFor(200);
        return ok ? lastFrame(prefix) : null;
    }

    // =====================================================================================
    // the link: the shared RFCOMM socket's streams
    // =====================================================================================

    private void listen() {
        try {
            BluetoothSocket socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
            link = new Link(socket);
        } catch (IOException e) {
            throw new IllegalStateException("no RFCOMM socket from the Bluetooth shadow", e);
        }
    }

    /** Drops the link the way a lost radio connection does: the app's reader fails, the app rescans. */
    public void disconnect() {
        Link l = link;
        if (l != null) l.stop(true);
    }

    /** Queue markers: the device drops the link / the app closed its side. */
    private static final byte[] CLOSED = new byte[0];
    private static final byte[] APP_CLOSED = new byte[0];

    /** The app's side of the socket: what it writes lands here (synchronously, on the app's thread). */
    private static final class Capture extends PipedOutputStream {
        final LinkedBlockingQueue<byte[]> inbox;
        volatile boolean closed;

        Capture(LinkedBlockingQueue<byte[]> inbox) {
            this.inbox = inbox;
        }

        @Override
        public void write(int b) throws IOException {
            write(new byte[]{(byte) b}, 0, 1);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            if (closed) throw new IOException("socket closed");
            if (len > 0) inbox.add(Arrays.copyOfRange(b, off, off + len));
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() {
            if (!closed) {
                closed = true;
                inbox.add(APP_CLOSED);
            }
        }
    }

    private final class Link implements Runnable {
        final BluetoothSocket socket;
        final PipedOutputStream feeder;
        final LinkedBlockingQueue<byte[]> inbox = new LinkedBlockingQueue<>();
        final Capture capture = new Capture(inbox);
        final Thread thread;
        volatile boolean running = true;
        // frame parser state
        int state;
        int length;
        ByteArrayOutputStream payload;

        Link(BluetoothSocket socket) {
            this.socket = socket;
            ShadowBluetoothSocket shadowSocket = Shadow.extract(socket);
            feeder = shadowSocket.getInputStreamFeeder();
            shadowSocket.setOutputStream(capture);
            thread = new Thread(this, "DspDevice " + device.getAddress());
            thread.setDaemon(true);
            thread.start();
        }

        void stop(boolean rearm) {
            this.rearm = rearm;
            running = false;
            inbox.add(CLOSED);
        }

        volatile boolean rearm;

        @Override
        public void run() {
            try {
                while (running) {
                    byte[] chunk = inbox.take();
                    if (chunk == CLOSED) {
                        break; // disconnect(): this writer thread ends, so the app's read fails ("Pipe broken")
                    }
                    if (chunk == APP_CLOSED) {
                        // The app closed its streams (stopService / closeConnection): as on a phone its blocked
                        // read must end now. Closing the feeder wakes it (one -1, then "Pipe closed", since the
                        // app closed its input first). A new connection gets a new socket.
                        try {
                            feeder.close();
                        } catch (IOException ignored) {
                        }
                        rearm = true;
                        break;
                    }
                    for (byte b : chunk) feed(b);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            running = false;
            if (rearm && link == this) {
                ShadowBluetoothDevice.reset();
                listen();
            }
        }

        private void feed(byte b) {
            int v = b & 0xFF;
            switch (state) {
                case 0:
                    if (v == 0x55) state = 1;
                    break;
                case 1:
                    length = v;
                    payload = new ByteArrayOutputStream();
                    state = length == 0 ? 3 : 2;
                    break;
                case 2:
                    payload.write(v);
                    if (payload.size() >= length) state = 3;
                    break;
                case 3:
                    state = 0;
                    byte[] p = payload.toByteArray();
                    byte sum = 0;
                    for (byte x : p) sum += x;
                    handle(new Frame(p, sum == b));
                    break;
                default:
                    state = 0;
            }
        }

        private void handle(Frame frame) {
            byte[] reply = answer(frame);
            frames.add(frame);
            if (reply == null) return;
            frame.reply = reply;
            try {
                feeder.write(reply);
                feeder.flush();
            } catch (IOException e) {
                // the app's reader is gone (closed or ended): nobody hears the reply
            }
        }
    }

    // =====================================================================================
    // the protocol
    // =====================================================================================

    /** A slot write (ProfileBurnFragment): staged, stored on commit {02,FC}. */
    private static final class Session {
        final int slot;
        int target = -1;
        ByteArrayOutputStream block;
        byte[] stagedNames;
        int stagedFileSlot = -1;
        byte[] stagedFile;

        Session(int slot) {
            this.slot = slot;
        }
    }

    private synchronized byte[] answer(Frame frame) {
        byte[] p = frame.payload;
        if (!frame.checksumOk) return nak();
        for (int i = 0; i < faults.size(); i++) {
            Fault f = faults.get(i);
            if (frame.startsWith(f.prefix)) {
                faults.remove(i);
                return f.drop ? null : nak();
            }
        }
        if (p.length == 0) return endBlock();
        int cls = p[0] & 0xFF;
        int op = p.length > 1 ? p[1] & 0xFF : -1;
        switch (cls) {
            case 0x05:
                return settings(p, op);
            case 0x03:
                if (op == 0x51 && p.length == 2) return passwordFrame();
                if (op == 0x50 && p.length == 11) {
                    System.arraycopy(p, 2, password, 0, 9);
                    return ack();
                }
                return nak();
            case 0x02:
                return register(p, op);
            case 0x04:
                if (session == null || session.block == null) return nak();
                session.block.write(p, 1, p.length - 1);
                return ack();
            default:
                return nak();
        }
    }

    private byte[] settings(byte[] p, int op) {
        switch (op) {
            case 0x00:
                if (p.length != 2) return nak();
                return new byte[]{HANDSHAKE_REPLY};
            case 0x01:
                if (p.length != 2) return nak();
                return statusFrame();
            case 0x02:
                if (p.length != 3 || (p[2] & 0xFF) > 3) return nak();
                source = p[2];
                return ack();
            case 0x03:
                if (p.length != 3 || (p[2] & 0xFF) > 40) return nak();
                mainVolume = p[2];
                return ack();
            case 0x04:
                if (p.length != 3 || (p[2] & 0xFF) > 25) return nak();
                subVolume = p[2];
                return ack();
            case 0x05:
                if (p.length != 3 || (p[2] & 0xFF) >= SLOTS) return nak();
                scene = p[2];
                return ack();
            case 0x06:
                if (p.length != 2) return nak();
                return frame(new byte[]{0x06, (byte) source});
            case 0x07:
                if (p.length != 2) return nak();
                return fileFrames(slotFiles[scene]);
            case 0x08: {
                if (p.length != 3) return nak();
                int i = p[2] & 0xFF;
                if (i >= SLOTS) return nak();
                return fileFrames(i == NAMES_INDEX ? names : slotFiles[i]);
            }
            default:
                return nak();
        }
    }

    private byte[] register(byte[] p, int op) {
        switch (op) {
            case 0x01: { // slot-write step: {02,01,00,kind,x,00,55,target+1}
                if (p.length != 8 || (p[6] & 0xFF) != 0x55) return nak();
                int target = (p[7] & 0xFF) - 1;
                if (target < 0 || target >= SLOTS) return nak();
                if ((p[3] & 0xFF) == 0x06) { // step 1: open a write for the slot
                    session = new Session(target);
                    return ack();
                }
                if (session == null) return nak();
                session.target = target; // steps 3 / 6: open a file block
                session.block = new ByteArrayOutputStream();
                return ack();
            }
            case 0x20: // HPF {02,20,ch,enable,order,ftype,fcHi,fcLo}
            case 0x21: // LPF
                return setting(p.length == 8);
            case 0x22: // EQ {02,22,ch,band,fcHi,fcLo,qHi,qLo,gHi,gLo}
                return setting(p.length == 10);
            case 0x23: // EQ enable {02,23,en}
                return setting(p.length == 3);
            case 0x24: // delay {02,24,idx,dHi,dLo}
                return setting(p.length == 5);
            case 0x25: // gain {02,25,ch,gHi,gLo,mute,phase}
                return setting(p.length == 7);
            case 0xFC: { // step 8: commit the slot write
                if (p.length != 2 || session == null) return nak();
                Session s = session;
                session = null;
                if (s.stagedNames != null) {
                    Arrays.fill(names, (byte) 0);
                    System.arraycopy(s.stagedNames, 0, names, 0, Math.min(NAMES_LENGTH, s.stagedNames.length));
                }
                if (s.stagedFile != null) {
                    slotFiles[s.stagedFileSlot] = s.stagedFile;
                    saved[s.stagedFileSlot] = true;
                }
                return ack();
            }
            default:
                return nak();
        }
    }

    private byte[] setting(boolean lengthOk) {
        if (!lengthOk) return nak();
        return ack();
    }

    /** Empty payload: ends the open block (steps 2 and 5); outside a write it is "save parameters". */
    private byte[] endBlock() {
        Session s = session;
        if (s != null && s.block != null) {
            byte[] data = s.block.toByteArray();
            if (s.target == NAMES_INDEX) {
                s.stagedNames = data;
            } else {
                s.stagedFile = data;
                s.stagedFileSlot = s.target;
            }
            s.block = null;
            s.target = -1;
        }
        return ack();
    }

    private byte[] statusFrame() {
        int occHigh = 0; // slots 2..9: slot i+2 -> bit (7 - i)
        for (int i = 0; i < 8; i++) if (saved[i + 2]) occHigh |= 1 << (7 - i);
        int occLow = (saved[0] ? 2 : 0) | (saved[1] ? 1 : 0);
        return frame(new byte[]{0x01, (byte) source, (byte) mainVolume, (byte) subVolume, (byte) scene,
                (byte) occHigh, (byte) occLow});
    }

    private byte[] passwordFrame() {
        byte[] p = new byte[10];
        p[0] = 0x51;
        System.arraycopy(password, 0, p, 1, 9);
        return frame(p);
    }

    /** A file as the app's DSP_ParseResponse reads it: start, data packets of 64 bytes, end. */
    private static byte[] fileFrames(byte[] file) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte hi = (byte) (file.length >> 8), lo = (byte) file.length;
        byte[] start = frame(new byte[]{0x01, hi, lo});
        out.write(start, 0, start.length);
        for (int off = 0; off < file.length; off += PACKET_DATA) {
            int n = Math.min(PACKET_DATA, file.length - off);
            byte[] p = new byte[n + 1];
            p[0] = 0x02;
            System.arraycopy(file, off, p, 1, n);
            byte[] f = frame(p);
            out.write(f, 0, f.length);
        }
        byte[] end = frame(new byte[]{0x03, hi, lo});
        out.write(end, 0, end.length);
        return out.toByteArray();
    }

    private static byte[] frame(byte[] payload) {
        byte[] f = new byte[payload.length + 3];
        f[0] = 0x55;
        f[1] = (byte) payload.length;
        byte sum = 0;
        for (int i = 0; i < payload.length; i++) {
            f[2 + i] = payload[i];
            sum += payload[i];
        }
        f[f.length - 1] = sum;
        return f;
    }

    private static byte[] ack() { return new byte[]{ACK}; }

    private static byte[] nak() { return new byte[]{NAK}; }

    private static int digit(char c) {
        if (c < '0' || c > '9') throw new IllegalArgumentException("not a digit: " + c);
        return c - '0';
    }

    @Override
    public String toString() {
        return "DspDevice{" + device.getName() + ", source=" + source() + ", main=" + mainVolume()
                + ", sub=" + subVolume() + ", scene=" + scene() + ", password=" + password() + "}";
    }
}
