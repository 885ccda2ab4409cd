/*
 * Drives the Swing window class through its user-facing paths from JUnit: launch, refusing bad
 * .cue selections, file drops, the version choice, building a patched image, recovering from an
 * error, and the static patch routine. Most tests build small track files and .cue sheets in a
 * temporary folder. They call the window's methods on the event dispatch thread with
 * invokeAndWait, then poll its labels, log and buttons with waitFor until background work shows a
 * result. Fields such as cue and outParent are set directly before run or create.
 */
import static org.junit.Assert.*;

import java.awt.Frame;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.io.DataInputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Runs the window's jobs through Patcher; needs a display (Xvfb). */
public class PatcherTest {
    /**
     * JUnit gives each test a fresh directory here and deletes it afterwards, so files written by
     * one test never reach another.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Polls the condition every 20 ms for up to 20 seconds and fails the test on timeout.
     */
    static void waitFor(BooleanSupplier c) throws Exception {
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            // The condition is evaluated on the event dispatch thread so it reads Swing state in
            // step with UI updates; the one-element array carries the result out of the lambda.
            boolean[] ok = new boolean[1]; SwingUtilities.invokeAndWait(() -> ok[0] = c.getAsBoolean());
            if (ok[0]) return; }
        fail("timed out");
    }
    /**
     * The window is constructed on the event dispatch thread, and the array hands the reference
     * back to the test thread.
     */
    static Patcher open() throws Exception { Patcher[] p = new Patcher[1]; SwingUtilities.invokeAndWait(() -> p[0] = new Patcher()); return p[0]; }
    File write(String name, byte[] b) throws Exception { File f = new File(tmp.getRoot(), name); Files.write(f.toPath(), b); return f; }
    /**
     * Writes one FILE line and one TRACK 01 MODE1/2352 line per track name, in ISO-8859-1; with no
     * track names the file is empty.
     */
    File cue(String name, String... tracks) throws Exception {
        StringBuilder s = new StringBuilder(); for (String t : tracks) s.append("FILE \"").append(t).append("\" BINARY\n  TRACK 01 MODE1/2352\n");
        return write(name, s.toString().getBytes(StandardCharsets.ISO_8859_1));
    }

    @Test public void mainShowsTheWindowWithCreateAndFolderDisabled() throws Exception {
        Patcher.main(new String[0]);
        waitFor(() -> Arrays.stream(Frame.getFrames()).anyMatch(f -> f instanceof Patcher && f.isShowing()));
        // findFirst has a frame to return because waitFor returned only after one was showing.
        Patcher p = (Patcher) Arrays.stream(Frame.getFrames()).filter(f -> f instanceof Patcher && f.isShowing()).findFirst().get();
        assertEquals(Patcher.GAME + " – Traduction française", p.getTitle());
        assertFalse(p.createBtn.isEnabled()); assertFalse(p.chDir.isEnabled());
    }

    /**
     * The log line and the status label are updated asynchronously after setCue, so both are
     * polled before the colour, the buttons and the ready flag are checked.
     */
    void refused(Patcher p, File cue, String message) throws Exception {
        SwingUtilities.invokeAndWait(() -> p.setCue(cue));
        waitFor(() -> p.log.getText().contains("ERREUR : " + message) && p.lStatus.getText().equals(message));
        assertEquals(Patcher.RED, p.lStatus.getForeground());
        assertFalse(p.createBtn.isEnabled()); assertFalse(p.chDir.isEnabled()); assertFalse(p.ready);
    }

    /**
     * Cases in order: an empty sheet, a track file that does not exist, a first track of the wrong
     * size, and a correctly sized first track that fails the CRC32 check.
     */
    @Test public void setCueRefusesWhatIsNotTheUntouchedImage() throws Exception {
        Patcher p = open();
        refused(p, cue("empty.cue"), "Fichier .cue illisible.");
        File missing = cue("missing.cue", "nope.bin");
        refused(p, missing, "Piste introuvable : nope.bin");
        write("small.bin", new byte[1000]); write("t2.bin", new byte[3000]);
        refused(p, cue("small.cue", "small.bin", "t2.bin"), "La piste 1 n'a pas la taille attendue : ce n'est pas l'image officielle.");
        // The size label sums all tracks, here 1000 + 3000 = 4000 bytes divided by 1048576, with
        // one decimal and the track count 2.
        assertEquals(String.format("%.1f Mo (%d pistes)", 4000 / 1048576.0, 2), p.lSize.getText());
        // Sized to exactly SIZE_TRACK01 so the size check passes and the refusal has to come from
        // the checksum.
        try (RandomAccessFile r = new RandomAccessFile(new File(tmp.getRoot(), "zeros.bin"), "rw")) { r.setLength(Patcher.SIZE_TRACK01); }
        File zeros = cue("zeros.cue", "zeros.bin");
        refused(p, zeros, "Cette image n'est pas " + Patcher.GAME + " d'origine (CRC32 différent) ou elle a déjà été modifiée.");
        // A newer selection wins over a check still running for the previous one.
        List<Thread> before = new ArrayList<>(Thread.getAllStackTraces().keySet());
        // Starts the longer CRC check on the full-size image, then selects the missing-track sheet
        // at once, before that check can finish.
        SwingUtilities.invokeAndWait(() -> p.setCue(zeros));
        refused(p, missing, "Piste introuvable : nope.bin");
        // Joins every thread started since the snapshot whose name has the default "Thread-"
        // prefix, so the earlier check has ended before the label is read.
        for (Thread t : Thread.getAllStackTraces().keySet()) if (!before.contains(t) && t.getName().startsWith("Thread-")) t.join();
        // An empty task drains the events those threads queued, so any late update has already
        // been applied.
        SwingUtilities.invokeAndWait(() -> {});
        assertEquals("Piste introuvable : nope.bin", p.lStatus.getText());
    }

    @Test public void dropHandsTheFirstCueToSetCue() throws Exception {
        Patcher p = open();
        TransferHandler th = ((JComponent) p.getContentPane()).getTransferHandler();
        File txt = write("notes.txt", new byte[1]), cue = cue("game.cue", "nope.bin");
        boolean[] r = new boolean[2];
        // The first drop holds only a .txt and is refused; the second is accepted even though its
        // .cue comes after the .txt.
        SwingUtilities.invokeAndWait(() -> { r[0] = th.importData(support(p, txt)); r[1] = th.importData(support(p, txt, cue)); });
        assertFalse(r[0]); assertTrue(r[1]);
        assertEquals("game.cue", p.lFile.getText());
    }
    /**
     * Wraps the files as a javaFileListFlavor transfer aimed at the content pane, the shape a
     * file-manager drop takes.
     */
    static TransferHandler.TransferSupport support(Patcher p, File... files) {
        return new TransferHandler.TransferSupport(p.getContentPane(), new Transferable() {
            public DataFlavor[] getTransferDataFlavors() { return new DataFlavor[]{DataFlavor.javaFileListFlavor}; }
            public boolean isDataFlavorSupported(DataFlavor f) { return DataFlavor.javaFileListFlavor.equals(f); }
            public Object getTransferData(DataFlavor f) { return Arrays.asList(files); }
        });
    }

    @Test public void versionChoiceMarksTheButtonAndRenamesTheOutputFolder() throws Exception {
        // outParent is set directly so the shown output path lies under the temporary folder.
        Patcher p = open(); p.outParent = tmp.getRoot();
        SwingUtilities.invokeAndWait(() -> p.rbPal.doClick());
        assertTrue(p.rbPal.getText().startsWith("● ")); assertEquals(Patcher.GOLD, p.rbPal.getForeground());
        assertTrue(p.rbUsa.getText().startsWith("○ "));
        assertTrue(p.lOut.getText().endsWith(new File(tmp.getRoot(), Patcher.GAME_PAL + " [FR]").getAbsolutePath()));
        SwingUtilities.invokeAndWait(() -> p.rbUsa.doClick());
        assertTrue(p.rbUsa.getText().startsWith("● ")); assertEquals(Patcher.GOLD, p.rbUsa.getForeground());
        assertTrue(p.lOut.getText().endsWith(new File(tmp.getRoot(), Patcher.GAME + " [FR]").getAbsolutePath()));
    }

    @Test public void runWritesThePalImageIntoANewFolder() throws Exception {
        Patcher p = open();
        // Bytes follow i mod 256, so a copy with shifted, missing or zeroed bytes fails the
        // comparison below.
        byte[] t2 = new byte[5000]; for (int i = 0; i < t2.length; i++) t2[i] = (byte) i;
        write("G (USA) (Track 1).bin", new byte[Patcher.SS]); write("G (USA) (Track 2).bin", t2);
        p.cue = cue("G (USA).cue", "G (USA) (Track 1).bin", "G (USA) (Track 2).bin");
        p.outParent = tmp.newFolder("out");
        SwingUtilities.invokeAndWait(() -> p.rbPal.doClick());
        // run is called on the test thread, and the assertions read the output right after it
        // returns.
        p.run();
        File dir = new File(p.outParent, Patcher.GAME_PAL + " [FR]");
        // The patch resource starts with a big-endian int giving the sector count, and the patched
        // first track must be that many sectors of SS bytes.
        int sectors; try (DataInputStream in = new DataInputStream(Patcher.class.getResourceAsStream("/patch.bin"))) { sectors = in.readInt(); }
        assertEquals((long) sectors * Patcher.SS, new File(dir, "G (PAL) (Track 1).bin").length());
        assertArrayEquals(t2, Files.readAllBytes(new File(dir, "G (PAL) (Track 2).bin").toPath()));
        String text = new String(Files.readAllBytes(new File(dir, "G (PAL).cue").toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(text.contains("FILE \"G (PAL) (Track 1).bin\"") && text.contains("FILE \"G (PAL) (Track 2).bin\"") && !text.contains("USA"));
        // The progress bar and the final log line arrive asynchronously, so they are polled.
        waitFor(() -> p.bar.getValue() == 100 && p.log.getText().endsWith("Terminé : " + dir.getAbsolutePath() + "\n"));
        // A second run into the same parent must not reuse the existing folder; it creates one
        // with a " (2)" suffix.
        p.run();
        assertTrue(new File(p.outParent, Patcher.GAME_PAL + " [FR] (2)").isDirectory());
        closeDialogs();
    }

    @Test public void createReportsAnErrorAndReenablesTheButtons() throws Exception {
        Patcher p = open();
        // outParent is an ordinary file, so no output folder can be created under it.
        p.cue = cue("g.cue", "t1.bin"); p.outParent = write("notadir", new byte[1]);
        SwingUtilities.invokeAndWait(p::create);
        waitFor(() -> p.log.getText().contains("ERREUR : Impossible de créer le dossier de sortie."));
        waitFor(() -> Arrays.stream(Window.getWindows()).anyMatch(w -> w instanceof JDialog && w.isShowing()));
        closeDialogs();
        // The buttons are checked only after the error dialog has been disposed.
        waitFor(() -> p.createBtn.isEnabled() && p.chDir.isEnabled() && p.pick.isEnabled());
    }
    static void closeDialogs() throws Exception {
        // Disposes every JDialog among all windows, on the event dispatch thread, so none stays
        // open after the test.
        SwingUtilities.invokeAndWait(() -> { for (Window w : Window.getWindows()) if (w instanceof JDialog) w.dispose(); });
    }

    @Test public void applyPatchOverwritesExactlyTheRecordedSectors() throws Exception {
        byte[] img = new byte[7 * Patcher.SS]; List<Integer> progress = new ArrayList<>();
        Patcher.applyPatch(img, "/records.bin", progress::add);
        // Scans the process's open descriptors in /proc/self/fd (Linux only) to check that the
        // records stream was closed after use.
        for (File fd : new File("/proc/self/fd").listFiles()) assertFalse(fd.getCanonicalPath().endsWith("records.bin"));
        for (int k = 0; k < 7; k++) {
            // Sectors 0, 2 and 5 must hold 1, 3 and 6 in every byte; the other four must stay
            // zero.
            byte want = (byte) (k == 0 || k == 2 || k == 5 ? k + 1 : 0);
            for (int i = 0; i < Patcher.SS; i++) assertEquals("sector " + k, want, img[k * Patcher.SS + i]);
        }
        // The progress callback must have been called exactly once, with 0.
        assertEquals(Arrays.asList(0), progress);
    }
}
