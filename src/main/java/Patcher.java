/*
 * Builds a Swing window that checks a user-supplied CUE/BIN disc image and writes a translated
 * copy of it into a new folder. Choosing or dropping a .cue calls setCue, which checks the tracks
 * on a background thread: every listed track must exist, and track 1 must have the expected length
 * and CRC32. Only then are the create and folder buttons enabled. create runs run on another
 * thread, which overlays sector records from bundled patch resources onto track 1, copies the
 * other tracks and rewrites the cue, optionally renamed for the PAL variant. Worker threads touch
 * widgets only through say, status and prog, which hand the update to the event thread.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.datatransfer.DataFlavor;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.IntConsumer;
import java.util.zip.CRC32;
import java.util.zip.InflaterInputStream;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * 3 Ninjas Kick Back (USA) - french translation patcher, for the Mega-CD.
 * Java GUI that writes a NEW multi-track BIN+CUE holding the patched image
 * and leaves the original USA dump untouched.
 */
public class Patcher extends JFrame {

    /**
     * Raw sector size in bytes; patch records hold exactly one sector, and a record for sector
     * index k is written at byte offset k * SS.
     */
    static final int SS = 2352;
    /**
     * Expected CRC32 of the untouched first track; setCue compares this against a full read of
     * that file.
     */
    static final long CRC_TRACK01 = 1212352554L;
    /**
     * Expected byte length of the first track, checked before the CRC so a wrong-sized file is
     * rejected without being read.
     */
    static final long SIZE_TRACK01 = 78657936L;
    static final String GAME = "3 Ninjas Kick Back (USA)";
    static final String GAME_PAL = "3 Ninjas Kick Back (PAL)";

    // Modern dark palette (flat, high-contrast)
    static final Color BG      = new Color(10, 10, 16);
    /**
     * Panel fill used by box() and the log area, one step lighter than BG so each section stands
     * out from the window background.
     */
    static final Color BOX     = new Color(11, 11, 18);
    static final Color GOLD    = new Color(224, 170, 20);
    static final Color RED     = new Color(214, 48, 48);
    static final Color GREEN   = new Color(34, 176, 74);
    static final Color FG      = new Color(236, 236, 240);
    static final Color DIM     = new Color(150, 152, 164);

    /**
     * cue is the selected .cue file. outParent is the folder in which run creates the output
     * directory; it stays null until a cue passes verification or a folder is chosen.
     */
    volatile File cue, outParent;
    /**
     * Reset to false on every new selection and set true only after all of setCue's checks pass.
     */
    boolean ready;
    BufferedImage banner;

    // widgets
    final JLabel lFile = val("—"), lSize = val("—"), lStatus = val("Aucune image sélectionnée"),
                 lOut = new JLabel("Dossier de sortie : —");
    /**
     * The create and folder buttons start disabled further down and are enabled only by a
     * successful setCue.
     */
    final JButton pick = btn("Choisir le .cue de " + GAME, RED), createBtn = btn("▶  CRÉER MON JEU", GREEN),
                  chDir = btn("Changer le dossier…", new Color(52, 54, 66));
    /**
     * The two radio buttons are mutually exclusive through a ButtonGroup; pal() reads rbPal to
     * decide both the output name and whether the PAL patch is applied.
     */
    final JRadioButton rbUsa = new JRadioButton("États-Unis – NTSC 60 Hz (BIOS USA)", true),
                       rbPal = new JRadioButton("Europe – PAL 50 Hz (BIOS européen)");
    final JProgressBar bar = new JProgressBar(0, 100);
    final JTextArea log = new JTextArea("En attente.");

    static JLabel val(String s){ JLabel l=new JLabel(s); l.setForeground(DIM); l.setFont(l.getFont().deriveFont(Font.PLAIN,12f)); return l; }
    static JButton btn(String t, Color bg){ JButton b=new JButton(t);
        b.setBackground(bg); b.setForeground(Color.WHITE); b.setFocusPainted(false);
        b.setFont(b.getFont().deriveFont(Font.BOLD,13f));
        b.setBorder(BorderFactory.createEmptyBorder(10,14,10,14));
        b.setOpaque(true); b.setContentAreaFilled(true); b.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)); return b; }
    static JLabel lab(String s, Color c, float size, int style){ JLabel l=new JLabel(s); l.setForeground(c); l.setFont(l.getFont().deriveFont(style,size)); return l; }
    /**
     * Builds a vertical section panel with a 2-pixel accent outline inside padding. When title is
     * non-null it adds a bold title in the same accent colour and a 10-pixel gap.
     */
    static JPanel box(Color accent, String title){
        JPanel p=new JPanel(); p.setLayout(new BoxLayout(p,BoxLayout.Y_AXIS)); p.setBackground(BOX);
        p.setBorder(BorderFactory.createCompoundBorder(new LineBorder(accent,2), new EmptyBorder(12,14,12,14)));
        if(null!=title){ JLabel t=lab(title,accent,13f,Font.BOLD); t.setAlignmentX(LEFT_ALIGNMENT); p.add(t); p.add(Box.createVerticalStrut(10)); }
        return p; }
    /**
     * A fixed CSS width makes the JLabel wrap its HTML at w pixels; #ececf0 is FG written in hex
     * (236, 236, 240).
     */
    static JLabel html(String html, int w){ JLabel l=new JLabel("<html><body style='width:"+w+"px;color:#ececf0'>"+html+"</body></html>");
        l.setFont(l.getFont().deriveFont(Font.PLAIN,12f)); l.setAlignmentX(LEFT_ALIGNMENT); l.setVerticalAlignment(SwingConstants.TOP); return l; }
    /** gold-colored markup helper */
    static String gold(String s){ return "<b><font color='#e0aa14'>"+s+"</font></b>"; }

    Patcher(){
        super(GAME + " – Traduction française");
        setDefaultCloseOperation(EXIT_ON_CLOSE);
        // A missing or unreadable banner.png leaves banner null, and both image labels below then
        // show no icon instead of failing.
        try { banner = ImageIO.read(Patcher.class.getResourceAsStream("/banner.png")); } catch (Exception e) { banner = null; }

        JPanel root = new JPanel(new GridBagLayout());
        root.setBackground(BG); root.setBorder(new EmptyBorder(14,14,14,14));
        GridBagConstraints g = new GridBagConstraints(); g.fill = GridBagConstraints.BOTH; g.insets = new Insets(0,0,10,0);

        // ---------- HEADER : banner x1, title, subtitle ----------
        JPanel header = new JPanel(new BorderLayout(18,0));
        header.setBorder(new LineBorder(GOLD, 2)); header.setBackground(new Color(18,14,8));
        JLabel ic = new JLabel();
        if (banner != null) ic.setIcon(new ImageIcon(banner.getScaledInstance(320,180,Image.SCALE_SMOOTH)));
        ic.setBorder(new EmptyBorder(6,6,6,0));
        header.add(ic, BorderLayout.WEST);
        JPanel txt = new JPanel(); txt.setOpaque(false); txt.setLayout(new BoxLayout(txt,BoxLayout.Y_AXIS));
        txt.add(Box.createVerticalGlue());
        txt.add(centered(lab("MEGA-CD  ●  SEGA CD", FG, 12f, Font.BOLD)));
        txt.add(centered(lab("TRADUCTION", FG, 34f, Font.BOLD | Font.ITALIC)));
        txt.add(centered(lab("FRANÇAISE", FG, 34f, Font.BOLD | Font.ITALIC)));
        JLabel byline = new JLabel("<html><font color='#e0aa14'><b>PATCHER</b></font> <b>XX00 / GROUPE EXEMPLE</b></html>"); byline.setHorizontalAlignment(SwingConstants.CENTER); byline.setMaximumSize(new Dimension(Integer.MAX_VALUE, 24)); byline.setForeground(FG); byline.setFont(byline.getFont().deriveFont(Font.PLAIN, 14f));
        txt.add(Box.createVerticalStrut(4)); txt.add(centered(byline));
        txt.add(Box.createVerticalGlue());
        header.add(txt, BorderLayout.CENTER);
        // The header spans all three grid columns; gridwidth stays 3 for the next row as well, so
        // section 1 is also full width.
        g.gridx=0; g.gridy=0; g.gridwidth=3; g.weightx=1; g.weighty=0; root.add(header, g);

        // ---------- Section 1 : pick the official image (full width) ----------
        JPanel secPick = box(RED, "1. SÉLECTION DE L'IMAGE OFFICIELLE");
        JPanel sr = new JPanel(new BorderLayout(18,0)); sr.setOpaque(false); sr.setAlignmentX(LEFT_ALIGNMENT);
        { JPanel wbp = new JPanel(new BorderLayout()); wbp.setOpaque(false);
          pick.addActionListener(ev -> choose());
          JPanel wrapP = new JPanel(new FlowLayout(FlowLayout.LEFT,0,0)); wrapP.setOpaque(false); wrapP.add(pick); wbp.add(wrapP, BorderLayout.NORTH); sr.add(wbp, BorderLayout.WEST); }
        { JPanel grid = new JPanel(new GridLayout(3,2,8,6)); grid.setOpaque(false);
          grid.add(lab("Fichier sélectionné :", FG, 12f, Font.BOLD)); grid.add(lFile);
          grid.add(lab("Taille :", FG, 12f, Font.BOLD)); grid.add(lSize);
          grid.add(lab("Statut :", FG, 12f, Font.BOLD)); grid.add(lStatus);
          sr.add(grid, BorderLayout.CENTER); }
        { JLabel previewL = new JLabel();
          if (banner != null) previewL.setIcon(new ImageIcon(banner.getScaledInstance(160,90,Image.SCALE_SMOOTH)));
          previewL.setBorder(new LineBorder(RED, 1));
          JPanel east = new JPanel(new FlowLayout(FlowLayout.RIGHT,0,0)); east.setOpaque(false); east.add(previewL);
          sr.add(east, BorderLayout.EAST); }
        secPick.add(sr);
        g.gridy=1; root.add(secPick, g);

        // ---------- col 1 : What was done ----------
        JPanel boxOk = box(GOLD, "2. CE QUI A ÉTÉ FAIT");
        boxOk.add(html(gold("Traduction française :") + "<br>• Tous les textes, menus et options du jeu<br>"
                            + "• Sous-titres français sur toutes les<br>&nbsp;&nbsp;vidéos et cinématiques<br>"
                            + gold("Menu BONUS (écran titre) :") + "<br>• 14 scènes et vidéos rejouables<br>"
                            + "• Bande-annonce du film<br>"
                            + "• Triches OUI/NON : temps infini,<br>&nbsp;&nbsp;vies infinies, invincibilité<br>"
                            + gold("Image de sortie :") + "<br>• Nouveau .cue + les 12 pistes réécrites", 235));
        boxOk.add(Box.createVerticalGlue());

        // ---------- col 2 : game version choice ----------
        JPanel boxGame = box(GOLD, "3. VERSION À CRÉER");
        boxGame.add(html(gold("Version de jeu"), 235));
        boxGame.add(Box.createVerticalStrut(8));
        rbUsa.setOpaque(false); rbUsa.setForeground(FG); rbUsa.setFocusable(false); rbUsa.setAlignmentX(LEFT_ALIGNMENT);
        rbPal.setOpaque(false); rbPal.setForeground(FG); rbPal.setFocusable(false); rbPal.setAlignmentX(LEFT_ALIGNMENT);
        {   Icon invisible = new ImageIcon(new BufferedImage(1,1,BufferedImage.TYPE_INT_ARGB));
            for (JRadioButton rb : new JRadioButton[]{rbUsa, rbPal}){
                rb.setIcon(invisible); rb.setSelectedIcon(invisible); rb.setRolloverIcon(invisible); rb.setPressedIcon(invisible);
                rb.setFont(rb.getFont().deriveFont(Font.BOLD, 12f)); }
        }
        ButtonGroup gv = new ButtonGroup(); gv.add(rbUsa); gv.add(rbPal);
        // refreshOut must run after every selection change to redraw the markers and the output
        // path; the direct call below sets the initial ○/● text.
        rbUsa.addActionListener(ev -> refreshOut()); rbPal.addActionListener(ev -> refreshOut());
        refreshOut();
        boxGame.add(rbUsa); boxGame.add(Box.createVerticalStrut(4)); boxGame.add(rbPal);
        boxGame.add(Box.createVerticalStrut(12));
        boxGame.add(html("<font color='#969ba8'>Dans les deux cas, ton image<br>officielle américaine sert de base<br>"
                         + "(pistes audio identiques). La<br>version PAL a le code région<br>"
                         + "européen et des sous-titres<br>recalés sur 50 Hz.</font>", 235));
        boxGame.add(Box.createVerticalGlue());

        // ---------- col 3 : creation ----------
        JPanel boxCreate = box(GREEN, "4. CRÉATION");
        createBtn.setEnabled(false); createBtn.setAlignmentX(LEFT_ALIGNMENT); createBtn.setMaximumSize(new Dimension(Integer.MAX_VALUE,40));
        createBtn.addActionListener(ev -> create());
        boxCreate.add(createBtn);
        boxCreate.add(Box.createVerticalStrut(10));
        bar.setStringPainted(true); bar.setString(""); bar.setAlignmentX(LEFT_ALIGNMENT); bar.setMaximumSize(new Dimension(Integer.MAX_VALUE,22));
        bar.setForeground(GREEN); bar.setBackground(new Color(30,30,40));
        boxCreate.add(bar);
        boxCreate.add(Box.createVerticalStrut(8));
        lOut.setForeground(FG); lOut.setFont(lOut.getFont().deriveFont(Font.PLAIN,12f)); lOut.setAlignmentX(LEFT_ALIGNMENT);
        boxCreate.add(lOut);
        boxCreate.add(Box.createVerticalStrut(8));
        chDir.setEnabled(false); chDir.setAlignmentX(LEFT_ALIGNMENT);
        chDir.addActionListener(ev -> chooseDir());
        boxCreate.add(chDir);
        boxCreate.add(Box.createVerticalStrut(8));
        boxCreate.add(html("Espace nécessaire : environ 360 Mo", 235));
        boxCreate.add(Box.createVerticalStrut(6));
        boxCreate.add(html("<font color='#969ba8'>Une nouvelle image multi-BIN + CUE<br>"
                         + "est créée dans un nouveau dossier.<br>"
                         + "Ton image officielle n'est jamais<br>modifiée.</font>", 235));
        boxCreate.add(Box.createVerticalGlue());

        // Row 2 holds the three columns and gets all extra vertical space (weighty 1). The
        // right-hand gap is set to 0 on the last column so the row stays flush with the full-width
        // rows.
        g.gridwidth=1; g.gridy=2; g.weighty=1;
        g.insets = new Insets(0,0,10,10); g.gridx=0; g.weightx=1; root.add(boxOk, g);
        g.gridx=1; root.add(boxGame, g);
        g.gridx=2; g.insets = new Insets(0,0,10,0); root.add(boxCreate, g);

        // ---------- bottom row : log | credits ----------
        JPanel boxLog = box(RED, "JOURNAL");
        log.setEditable(false); log.setBackground(BOX); log.setForeground(FG);
        log.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 11)); log.setRows(4);
        JScrollPane sc = new JScrollPane(log); sc.setBorder(null); sc.setAlignmentX(LEFT_ALIGNMENT); sc.getViewport().setBackground(BOX);
        boxLog.add(sc);
        JPanel boxCred = box(RED, "CRÉDITS");
        boxCred.add(html("Traduction française, sous-titrage,<br>bande-annonce et patcher :<br>" + gold("XX00 / Groupe Exemple")
                         + "<br><br>Le patcher ne contient aucun jeu<br>commercial : il faut ton propre dump<br>"
                         + "de " + GAME + ".", 235));
        // Bottom row: the log spans the first two columns and the credits take the third, with
        // weighty back to 0.
        g.gridy=3; g.weighty=0;
        g.insets = new Insets(0,0,0,10); g.gridx=0; g.gridwidth=2; root.add(boxLog, g);
        g.gridx=2; g.gridwidth=1; g.insets = new Insets(0,0,0,0); root.add(boxCred, g);

        // drag & drop of the .cue
        root.setTransferHandler(new TransferHandler(){
            @Override public boolean canImport(TransferSupport s){ return s.isDataFlavorSupported(DataFlavor.javaFileListFlavor); }
            // Takes the first dropped file whose name ends in .cue, ignoring case, and hands it to
            // setCue. A drop with no such file, or any exception while reading the transfer,
            // returns false and changes nothing.
            @Override @SuppressWarnings("unchecked") public boolean importData(TransferSupport s){
                try { List<File> fs = (List<File>) s.getTransferable().getTransferData(DataFlavor.javaFileListFlavor);
                      for (File f : fs) if (f.getName().toLowerCase().endsWith(".cue")) { setCue(f); return true; } }
                catch (Exception e){ } return false; }
        });

        // Packs to the preferred size, then forces the width to 1010 and the height to at least
        // 800 pixels, and centres the window on screen.
        setContentPane(root); pack(); setSize(1010, Math.max(getHeight(), 800)); setMinimumSize(new Dimension(960, 760)); setLocationRelativeTo(null);
    }

    static JComponent centered(JComponent c){ c.setAlignmentX(Component.CENTER_ALIGNMENT); return c; }

    /**
     * Runs on the event thread from any caller. The first message replaces the "En attente."
     * placeholder rather than being appended after it, and the caret moves to the end so the log
     * scrolls to the newest line.
     */
    void say(String s){ SwingUtilities.invokeLater(() -> { if (log.getText().equals("En attente.")) log.setText(""); log.append(s + "\n"); log.setCaretPosition(log.getDocument().getLength()); }); }

    void choose(){
        JFileChooser fc = new JFileChooser(); fc.setDialogTitle("Image officielle " + GAME + " – fichier .cue");
        fc.setFileFilter(new FileNameExtensionFilter("Fichier CUE", "cue"));
        if (fc.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) return;
        setCue(fc.getSelectedFile());
    }
    void chooseDir(){
        // Opens in the current output parent; with outParent still null the chooser starts in its
        // default directory.
        JFileChooser fc = new JFileChooser(outParent);
        fc.setDialogTitle("Dossier dans lequel créer la version française");
        fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        if (fc.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) return;
        outParent = fc.getSelectedFile(); refreshOut();
    }
    /**
     * Returns the names inside the quotes of each line that starts with FILE, in file order, so
     * index 0 is treated as track 1. For example, FILE "a b.bin" BINARY gives a b.bin. The match
     * is case-sensitive, and a FILE line with no quotes makes substring throw.
     */
    List<String> cueFiles(File cue) throws IOException {
        List<String> out = new ArrayList<>();
        // ISO-8859-1 maps every byte to one char, so any byte in a track name decodes without
        // error.
        for (String line : Files.readAllLines(cue.toPath(), StandardCharsets.ISO_8859_1)) {
            String l = line.trim();
            if (l.startsWith("FILE")) out.add(l.substring(l.indexOf('"') + 1, l.lastIndexOf('"')));
        }
        return out;
    }

    boolean pal(){ return rbPal.isSelected(); }
    /**
     * The output folder name, for example "3 Ninjas Kick Back (PAL) [FR]" when PAL is selected.
     */
    String outName(){ return (pal() ? GAME_PAL : GAME) + " [FR]"; }
    void refreshOut(){
        rbUsa.setForeground(rbUsa.isSelected() ? GOLD : FG);
        rbPal.setForeground(rbPal.isSelected() ? GOLD : FG);
        rbUsa.setText((rbUsa.isSelected() ? "● " : "○ ") + "États-Unis – NTSC 60 Hz (BIOS USA)");
        rbPal.setText((rbPal.isSelected() ? "● " : "○ ") + "Europe – PAL 50 Hz (BIOS européen)");
        // The path label is only updated once outParent is known, so before verification it keeps
        // its "—" placeholder.
        if (outParent != null) lOut.setText("Dossier de sortie : " + new File(outParent, outName()).getAbsolutePath());
    }

    void status(String t, Color c){ SwingUtilities.invokeLater(() -> { lStatus.setText(t); lStatus.setForeground(c); }); }

    /**
     * Called on the event thread, so the first widget updates are direct; the checks run on a new
     * thread. The buttons stay disabled unless every check passes, and any failure shows its
     * message in red in the status label and in the log.
     */
    void setCue(File cue){
        this.cue = cue; ready = false;
        lFile.setText(cue.getName()); lSize.setText("—"); status("Vérification…", DIM);
        createBtn.setEnabled(false); chDir.setEnabled(false);
        new Thread(() -> {
            try {
                File dir = cue.getParentFile();
                List<String> files = cueFiles(cue);
                // A cue with no FILE lines gives an empty list and is reported as unreadable.
                if (files.isEmpty()) throw new IOException("Fichier .cue illisible.");
                long total = 0;
                for (String fn : files) {
                    File f = new File(dir, fn);
                    if (!f.exists()) throw new IOException("Piste introuvable : " + fn);
                    total += f.length();
                }
                final long totalFinal = total;
                // 1048576 is 2^20, so for example 377487360 bytes shows as 360.0 Mo.
                SwingUtilities.invokeLater(() -> { if (this.cue == cue) lSize.setText(String.format("%.1f Mo (%d pistes)", totalFinal / 1048576.0, files.size())); });

                File t01 = new File(dir, files.get(0));
                if (t01.length() != SIZE_TRACK01) throw new IOException("La piste 1 n'a pas la taille attendue : ce n'est pas l'image officielle.");
                CRC32 crc = new CRC32();
                try (InputStream in = new BufferedInputStream(new FileInputStream(t01), 1 << 20)) {
                    // Reads the whole track in 1 MiB chunks, feeding each chunk to the CRC.
                    byte[] buf = new byte[1 << 20]; int n; while ((n = in.read(buf)) > 0) crc.update(buf, 0, n);
                }
                if (crc.getValue() != CRC_TRACK01)
                    throw new IOException("Cette image n'est pas " + GAME + " d'origine (CRC32 différent) ou elle a déjà été modifiée.");

                if (this.cue != cue) return; // a newer selection replaced this one
                ready = true;
                // The default output parent is the folder above the one holding the cue. For a cue
                // in /games/usa, output goes under /games; a cue at a root directory uses that
                // directory itself.
                outParent = dir.getParentFile() != null ? dir.getParentFile() : dir;
                status("Image officielle reconnue ✔", GREEN);
                SwingUtilities.invokeLater(() -> { if (this.cue != cue) return; refreshOut(); createBtn.setEnabled(true); chDir.setEnabled(true); });
                say("Image reconnue : " + cue.getName());
            } catch (Exception e) { if (this.cue != cue) return; status(e.getMessage(), RED); say("ERREUR : " + e.getMessage()); }
        }).start();
    }

    void create(){
        // All three buttons stay disabled while run works; they are re-enabled on the event thread
        // either in the catch below or at the end of run.
        createBtn.setEnabled(false); chDir.setEnabled(false); pick.setEnabled(false);
        new Thread(() -> {
            try { run(); }
            catch (Exception e){
                say("ERREUR : " + e.getMessage());
                SwingUtilities.invokeLater(() -> { JOptionPane.showMessageDialog(this, e.getMessage(), "Erreur", JOptionPane.ERROR_MESSAGE); createBtn.setEnabled(true); chDir.setEnabled(true); pick.setEnabled(true); });
            }
        }).start();
    }

    /**
     * Sets the bar value (0 to 100) and its caption on the event thread.
     */
    void prog(int p, String t){ SwingUtilities.invokeLater(() -> { bar.setValue(p); bar.setString(t); }); }

    /** Decodes a list of (sector index -> 2352-byte sector) records from resource
        and writes them into img. Progress is reported from 0 to 20. */
    static void applyPatch(byte[] img, String resourceName, IntConsumer progressReport) throws IOException {
        DataInputStream ds = new DataInputStream(Patcher.class.getResourceAsStream(resourceName));
        ds.readInt();
        int n = ds.readInt();
        try (DataInputStream inf = new DataInputStream(new BufferedInputStream(new InflaterInputStream(ds)))) {
            byte[] rec = new byte[SS];
            for (int i = 0; i < n; i++) {
                int lba = inf.readInt();
                inf.readFully(rec);
                System.arraycopy(rec, 0, img, lba * SS, SS);
                // Reports only on every 1024th record (i = 0, 1024, 2048, …) to limit the number of
                // event-thread updates.
                if ((i & 0x3FF) == 0) progressReport.accept(20 * i / n);
            }
        }
    }

    /**
     * Runs on a worker thread and expects setCue to have set cue and outParent. Steps: make a
     * fresh output folder, patch track 1 in memory, write it, copy the other tracks, then write
     * the cue. Progress is 3 to 23 for patching, 25 to 98 for copying and 100 at the end.
     */
    void run() throws Exception {
        boolean usePal = pal();
        File dir = cue.getParentFile();
        List<String> files = cueFiles(cue);
        File t01 = new File(dir, files.get(0));

        String baseName = outName();
        File outDir = new File(outParent, baseName);
        // Never reuses a folder: if "X [FR]" exists it tries "X [FR] (2)", then "(3)", and so on
        // until a free name is found.
        for (int n = 2; outDir.exists(); n++) outDir = new File(outParent, baseName + " (" + n + ")");
        if (!outDir.mkdirs()) throw new IOException("Impossible de créer le dossier de sortie.");

        say("Application du patch sur la piste 1…");
        prog(3, "Patch de la piste 1");
        byte[] img = Files.readAllBytes(t01.toPath());
        // The patch header gives the sector count of the patched track;
        // the track is resized to it when its length differs.
        DataInputStream dsz = new DataInputStream(Patcher.class.getResourceAsStream("/patch.bin"));
        int trackSectors = dsz.readInt();
        dsz.close();
        // The cast to long keeps the comparison from overflowing. Arrays.copyOf pads with zero
        // bytes when growing and truncates when shrinking, so img ends up exactly trackSectors
        // sectors long.
        if ((long) trackSectors * SS != img.length) {
            img = Arrays.copyOf(img, trackSectors * SS);
        }
        // The callback shifts applyPatch's 0 to 20 range onto the bar, giving 3 to 23.
        applyPatch(img, "/patch.bin", p -> prog(3 + p, "Patch de la piste 1"));
        if (usePal) {
            say("Adaptation PAL (code région européen, sous-titres 50 Hz)…");
            // Applied after the base patch, so any sector present in both ends up with the PAL
            // content. Its progress is not reported.
            applyPatch(img, "/patch_pal.bin", p -> { });
        }

        // Track names: straight copy, except in PAL that become "(PAL)".
        List<String> outNames = new ArrayList<>();
        // Only "(USA)" is rewritten; a name without it is kept as is. The cue text gets the same
        // replacement below, so its FILE lines still name the written tracks.
        for (String fn : files) outNames.add(usePal ? fn.replace("(USA)", "(PAL)") : fn);

        say("Écriture de " + outNames.get(0));
        // The track is written from the patched buffer, never from the source file; the source
        // image is only read.
        Files.write(new File(outDir, outNames.get(0)).toPath(), img);
        prog(25, "Copie des pistes");

        for (int i = 1; i < files.size(); i++) {
            say("Écriture de " + outNames.get(i));
            // Files.copy without options fails if the target exists, which cannot happen in the
            // freshly created folder unless two cue entries name the same file.
            Files.copy(new File(dir, files.get(i)).toPath(), new File(outDir, outNames.get(i)).toPath());
            // With 12 tracks, i = 1 gives 25 + 73/12 = 31 and i = 11 gives 25 + 803/12 = 91.
            prog(25 + 73 * i / files.size(), outNames.get(i));
        }

        // Decoding and re-encoding with ISO-8859-1 round-trips every byte, so the cue is copied
        // byte for byte apart from the PAL renaming.
        String cueText = new String(Files.readAllBytes(cue.toPath()), StandardCharsets.ISO_8859_1);
        String cueName = cue.getName();
        if (usePal) { cueText = cueText.replace("(USA)", "(PAL)"); cueName = cueName.replace("(USA)", "(PAL)"); }
        Files.write(new File(outDir, cueName).toPath(), cueText.getBytes(StandardCharsets.ISO_8859_1));
        prog(100, "Terminé");

        say("Terminé : " + outDir.getAbsolutePath());
        final File fOut = outDir;
        SwingUtilities.invokeLater(() -> {
            JOptionPane.showMessageDialog(this,
                "Image française créée dans :\n" + fOut.getAbsolutePath());
            createBtn.setEnabled(true); chDir.setEnabled(true); pick.setEnabled(true);
        });
    }

    /**
     * Switches to the cross-platform look and feel before any widget exists, keeping the default
     * when that fails. The frame is then built and shown on the event thread.
     */
    public static void main(String[] a){
        try { UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName()); } catch (Exception e){}
        SwingUtilities.invokeLater(() -> new Patcher().setVisible(true));
    }
}
