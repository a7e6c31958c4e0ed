/*
 * Swing window that finds files under a root folder whose names match a template file, lists them
 * in a sortable table and overwrites the ticked ones with the template's bytes. The template can
 * be matched by exact name, by a glob or by its extension. A replace can back up each target,
 * check it by SHA-256 and write a JSON log, and the newest backup can be copied back. Copy,
 * concatenation, duplicate-line removal, Tika extraction, rename/delete and text replacement each
 * run from their own modal dialog or helper. Most long jobs run in SwingWorkers whose done()
 * updates the UI on the event thread. The field `worker` holds the latest main-window task, and
 * the Cancel button and Escape act on it. A few settings are read from a properties file in the
 * home folder at startup and written back at every scan.
 */
package telvavik;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitOption;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.RowFilter;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.TransferHandler;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableRowSorter;

import telvavik.concat.FileConcatenationService;
import telvavik.constants.CL_Constants;
import telvavik.copy.FileCopyService;
import telvavik.dedupe.DuplicateLineService;
import telvavik.splashscreen.CL_AsyncImageLoader;
import telvavik.splashscreen.CL_SplashScreen;
import telvavik.tika.TikaExtractionService;

/**
 * VERSION is used without a qualifier and is not declared in this class, so it comes from the
 * CL_Constants interface this frame implements.
 */
public final class Main extends JFrame implements CL_Constants {

    private final JTextField sourceField = new JTextField();
    private final JTextField rootField = new JTextField();
    private final JTextField patternField = new JTextField();
    /**
     * These are default excluded folder names, compared in lower case with each visited folder's
     * own name. loadSettings replaces them with the saved value when one exists.
     */
    private final JTextField excludeField = new JTextField(".git,.svn,node_modules,target,build");
    private final JTextField filterField = new JTextField(18);

    /**
     * The code tests the selected index rather than the text. 0 means the exact file name of the
     * template, 1 means the glob typed in patternField and 2 means any name with the template's
     * extension. Reordering these labels changes what each choice does.
     */
    private final JComboBox<String> matchMode = new JComboBox<>(new String[]{
        "Nom exact du modèle", "Motif glob personnalisé", "Même extension"
    });

    /**
     * These options are read again at each scan or replace, some of them from the background
     * thread, so a change applies to the next run without restarting.
     */
    private final JCheckBox skipIdentical = new JCheckBox("Ignorer les fichiers identiques", true);
    private final JCheckBox includeHidden = new JCheckBox("Inclure les éléments cachés", false);
    private final JCheckBox followLinks = new JCheckBox("Suivre les liens symboliques", false);
    private final JCheckBox includeReadOnly = new JCheckBox("Inclure les fichiers en lecture seule", false);
    private final JCheckBox createBackup = new JCheckBox("Créer une sauvegarde", true);
    private final JCheckBox verifyCopy = new JCheckBox("Vérifier après copie", true);
    private final JCheckBox preserveDates = new JCheckBox("Conserver la date de la cible", false);

    private final JButton scanButton = new JButton("Analyser");
    private final JButton cancelButton = new JButton("Annuler");
    private final JButton replaceButton = new JButton("Remplacer la sélection");
    private final JButton undoButton = new JButton("Restaurer la dernière opération");

    private final JLabel status = new JLabel("Prêt.");
    private final JLabel summary = new JLabel("Aucun résultat");
    private final JProgressBar progress = new JProgressBar();

    private final CandidateModel model = new CandidateModel();
    private final JTable table = new JTable(model);
    /**
     * The sorter can reorder and filter rows, so a view row index must go through
     * convertRowIndexToModel before it is used with model.
     */
    private final TableRowSorter<CandidateModel> sorter = new TableRowSorter<>(model);
    private final PreferencesFile preferences = new PreferencesFile();

    /**
     * This holds the most recent main-window task: a scan, a replace or a Tika extraction. It is
     * read by Cancel, by Escape and by updateSummary's isDone() test, so starting a new task
     * replaces the one those controls act on.
     */
    private SwingWorker<?, ?> worker;
    /**
     * lastBackupRoot and lastOperationRoot are set together by a replace's done() and read
     * together by restoreLast. The first names the backup tree and the second the folder its
     * relative paths are resolved against.
     */
    private Path lastBackupRoot;
    private Path lastOperationRoot;

    /**
     * The order matters. buildUi creates the fields before loadSettings fills them, and
     * updatePatternState runs last so the glob field's enabled state follows the selected mode.
     */
    public Main() {
        super("AcmeSoft TelvaVik v" + VERSION + " — Gestionnaire avancé de fichiers");
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        setMinimumSize(new Dimension(900, 650));
        setSize(1160, 780);
        setLocationRelativeTo(null);
        buildUi();
        loadSettings();
        installDnD();
        installShortcuts();
        updatePatternState();
    }

    private void buildUi() {
        JPanel main = new JPanel(new BorderLayout(0, 10));
        main.setBorder(new EmptyBorder(14, 14, 14, 14));
        setContentPane(main);

        JPanel north = new JPanel();
        north.setLayout(new BoxLayout(north, BoxLayout.Y_AXIS));
        JLabel title = new JLabel("AcmeSoft TelvaVik v" + VERSION + " — Gestionnaire avancé de fichiers");
        title.setFont(title.getFont().deriveFont(Font.BOLD, 24f));
        title.setAlignmentX(LEFT_ALIGNMENT);
        north.add(title);
        JLabel subtitle = new JLabel("Copier, rechercher, remplacer, renommer et supprimer des fichiers ou leur contenu, en toute maîtrise.");
        subtitle.setForeground(Color.DARK_GRAY);
        subtitle.setAlignmentX(LEFT_ALIGNMENT);
        north.add(subtitle);
        north.add(Box.createVerticalStrut(10));

        JPanel form = new JPanel(new GridBagLayout());
        form.setBorder(BorderFactory.createTitledBorder("Source et périmètre"));
        form.setAlignmentX(LEFT_ALIGNMENT);
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(4, 6, 4, 6);
        c.fill = GridBagConstraints.HORIZONTAL;

        // addRow places label, field and Browse button in columns 0 to 2 of the given grid row.
        // Only the field column stretches.
        addRow(form, c, 0, "Fichier modèle", sourceField, button("Parcourir…", e -> chooseSource()));
        addRow(form, c, 1, "Dossier racine", rootField, button("Parcourir…", e -> chooseRoot()));

        // Row 2 splits the free width 35/65 between the mode combo and the glob field.
        c.gridy = 2; c.gridx = 0; c.weightx = 0; form.add(new JLabel("Correspondance"), c);
        c.gridx = 1; c.weightx = .35; form.add(matchMode, c);
        c.gridx = 2; c.weightx = .65; form.add(patternField, c);

        c.gridy = 3; c.gridx = 0; c.weightx = 0; form.add(new JLabel("Dossiers exclus"), c);
        // The GridBagConstraints object is shared by every row, so gridwidth must go back to 1
        // after the exclude field spans two columns. Otherwise later cells would span two columns
        // too.
        c.gridx = 1; c.gridwidth = 2; c.weightx = 1; form.add(excludeField, c); c.gridwidth = 1;
        north.add(form);
        north.add(Box.createVerticalStrut(6));

        JPanel options = new JPanel(new WrappingFlowLayout(FlowLayout.LEFT, 10, 1));
        options.setAlignmentX(LEFT_ALIGNMENT);
        for (JCheckBox box : new JCheckBox[]{skipIdentical, includeHidden, followLinks, includeReadOnly, createBackup, verifyCopy, preserveDates}) options.add(box);
        north.add(options);
        main.add(north, BorderLayout.NORTH);

        table.setRowSorter(sorter);
        table.setFillsViewportHeight(true);
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Columns 0, 2, 3 and 4 (checkbox, size, date, state) are capped in width, so the relative
        // path in column 1 takes the rest.
        table.getColumnModel().getColumn(0).setMaxWidth(60);
        table.getColumnModel().getColumn(2).setMaxWidth(110);
        table.getColumnModel().getColumn(3).setMaxWidth(145);
        table.getColumnModel().getColumn(4).setMaxWidth(130);
        table.addMouseListener(new MouseAdapter() {
            @Override public void mouseClicked(MouseEvent e) {
                // rowAtPoint gives -1 below the last row, which is ignored. The view index is
                // mapped to the model so a double click previews the right file while sorted or
                // filtered.
                int v = table.rowAtPoint(e.getPoint());
                if (v < 0) return;
                int r = table.convertRowIndexToModel(v);
                if (e.getClickCount() == 2) preview(model.row(r));
            }
        });
        // Both popup entries act on the table's current selection through selectedRow, not on the
        // row under the pointer.
        JPopupMenu popup = new JPopupMenu();
        popup.add(menu("Aperçu / propriétés", e -> preview(selectedRow())));
        popup.add(menu("Ouvrir le dossier", e -> openParent(selectedRow())));
        table.setComponentPopupMenu(popup);
        JScrollPane scroll = new JScrollPane(table);
        scroll.setBorder(BorderFactory.createTitledBorder("Résultats"));
        main.add(scroll, BorderLayout.CENTER);

        JPanel bottom = new JPanel(new BorderLayout(8, 7));
        JPanel tools = new JPanel(new WrappingFlowLayout(FlowLayout.LEFT, 6, 0));
        tools.add(scanButton); tools.add(cancelButton);
        tools.add(button("Tout", e -> model.selectAll(true)));
        tools.add(button("Aucun", e -> model.selectAll(false)));
        tools.add(button("Inverser", e -> model.invert()));
        tools.add(button("Par extension…", e -> selectByExtension()));
        tools.add(button("Aperçu", e -> preview(selectedRow())));
        // Each click builds a new modal dialog, so nothing typed in one is kept for the next
        // opening.
        tools.add(button("Copier…", e -> new CopyDialog().setVisible(true)));
        tools.add(button("Concaténer…", e -> new ConcatenateDialog().setVisible(true)));
        tools.add(button("Supprimer les lignes en doublon…", e -> new DuplicateLinesDialog().setVisible(true)));
        tools.add(button("Extraire texte (Tika)…", e -> extractDocumentsWithTika()));
        tools.add(button("Remplacer du texte…", e -> new TextReplaceDialog().setVisible(true)));
        tools.add(button("Renommer / supprimer…", e -> new RenameDeleteDialog().setVisible(true)));
        tools.add(button("Exporter CSV", e -> exportCsv()));
        tools.add(new JLabel("Filtrer :")); tools.add(filterField);
        bottom.add(tools, BorderLayout.NORTH);

        JPanel actions = new JPanel(new BorderLayout());
        JPanel left = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
        left.add(undoButton); left.add(summary);
        actions.add(left, BorderLayout.WEST);
        actions.add(replaceButton, BorderLayout.EAST);
        bottom.add(actions, BorderLayout.CENTER);

        JPanel info = new JPanel(new BorderLayout(8, 0));
        info.add(status, BorderLayout.CENTER);
        progress.setPreferredSize(new Dimension(250, 18));
        info.add(progress, BorderLayout.EAST);
        bottom.add(info, BorderLayout.SOUTH);
        main.add(bottom, BorderLayout.SOUTH);
        // The action buttons start disabled. setBusy and updateSummary enable them later from the
        // busy state and the current selection.
        cancelButton.setEnabled(false); replaceButton.setEnabled(false); undoButton.setEnabled(false);
        scanButton.addActionListener(e -> scan());
        // The cancel is only a request. The worker stops at its next isCancelled check. The request
        // is shown first, so that the worker's done() can then say it was cancelled.
        cancelButton.addActionListener(e -> { status.setText("Annulation demandée…"); if (worker != null) worker.cancel(true); });
        replaceButton.addActionListener(e -> replaceSelected());
        undoButton.addActionListener(e -> restoreLast());
        matchMode.addActionListener(e -> updatePatternState());
        // Every insert, remove or attribute change in the filter field reapplies the row filter,
        // so the table filters as the user types.
        DocumentListener dl = new DocumentListener() { public void insertUpdate(DocumentEvent e){filter();} public void removeUpdate(DocumentEvent e){filter();} public void changedUpdate(DocumentEvent e){filter();}};
        filterField.getDocument().addDocumentListener(dl);
    }

    private JButton button(String text, ActionListener listener) { JButton b=new JButton(text); b.addActionListener(listener); return b; }
    private JMenuItem menu(String text, ActionListener listener) { JMenuItem item=new JMenuItem(text); item.addActionListener(listener); return item; }
    private void addRow(JPanel panel, GridBagConstraints c, int y, String label, JTextField field, JButton button) {
        c.gridy=y; c.gridx=0; c.weightx=0; panel.add(new JLabel(label), c);
        c.gridx=1; c.weightx=1; panel.add(field, c);
        c.gridx=2; c.weightx=0; panel.add(button, c);
    }

    /**
     * Changing the match mode enables the glob field only for mode 1 and empties the table,
     * because the listed candidates were found under the previous rule.
     */
    private void updatePatternState() { patternField.setEnabled(matchMode.getSelectedIndex() == 1); patternField.setToolTipText("Exemple : config*.json ou *.dll"); clearResults(); }
    /**
     * The query is quoted, so characters such as '.' or '*' match literally, and it is matched
     * case-insensitively against column 1 (relative path) and column 4 (state). For example
     * "lecture" keeps rows whose state is "Lecture seule". An empty query removes the filter.
     */
    private void filter() {
        String query = filterField.getText().trim();
        if (query.isEmpty()) sorter.setRowFilter(null);
        else sorter.setRowFilter(RowFilter.regexFilter("(?i)" + Pattern.quote(query), 1, 4));
    }

    /**
     * A new source or root empties the table, since the old candidates no longer belong to the
     * inputs.
     */
    private void chooseSource() {
        JFileChooser chooser = new JFileChooser(existingParent(sourceField.getText()));
        chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) { sourceField.setText(chooser.getSelectedFile().getAbsolutePath()); clearResults(); }
    }
    private void chooseRoot() {
        JFileChooser chooser = new JFileChooser(existingParent(rootField.getText()));
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) { rootField.setText(chooser.getSelectedFile().getAbsolutePath()); clearResults(); }
    }
    // Nearest existing ancestor of the typed path, or the home folder
    private File existingParent(String text) { File f=new File(text.trim()); while(f!=null&&!f.exists()) f=f.getParentFile(); return f==null?new File(System.getProperty("user.home")):f; }

    /**
     * This returns the absolute, normalized source and root, or null after showing the error. An
     * invalid path string throws inside Paths.get and is reported through the same catch.
     */
    private Path[] validateInput() {
        try {
            Path source = Paths.get(sourceField.getText().trim()).toAbsolutePath().normalize();
            Path root = Paths.get(rootField.getText().trim()).toAbsolutePath().normalize();
            if (!Files.isRegularFile(source)) throw new IllegalArgumentException("Le fichier modèle est introuvable.");
            // The emptiness check is needed because Paths.get("") resolves to the working
            // directory, which would pass isDirectory.
            if (rootField.getText().trim().isEmpty() || !Files.isDirectory(root)) throw new IllegalArgumentException("Le dossier racine est introuvable.");
            if (matchMode.getSelectedIndex()==1 && patternField.getText().trim().isEmpty()) throw new IllegalArgumentException("Saisissez un motif glob.");
            return new Path[]{source, root};
        } catch (Exception e) { JOptionPane.showMessageDialog(this, e.getMessage(), getTitle(), JOptionPane.ERROR_MESSAGE); return null; }
    }

    /**
     * The excluded names, the matcher and the settings are taken on the event thread before the
     * worker starts. The table is emptied and the controls locked so no stale rows can be replaced
     * during the walk.
     */
    private void scan() {
        Path[] paths = validateInput(); if (paths == null) return;
        Path source = paths[0], root = paths[1];
        Set<String> excluded = excludedNames(); PathMatcher matcher = matcher(source); saveSettings(); clearResults(); setBusy(true); progress.setIndeterminate(true); status.setText("Analyse en cours…");
        worker = new SwingWorker<List<Candidate>,Integer>() {
            @Override protected List<Candidate> doInBackground() throws Exception {
                // The source hash sits in a one-element array because the anonymous visitor can
                // only capture effectively final locals, yet the hash must be filled in lazily.
                List<Candidate> out=new ArrayList<>(); byte[][] sourceHash = new byte[1][];
                // With FOLLOW_LINKS, linked folders are walked as well. The depth limit of
                // Integer.MAX_VALUE means there is no depth limit.
                EnumSet<FileVisitOption> opts = followLinks.isSelected()?EnumSet.of(FileVisitOption.FOLLOW_LINKS):EnumSet.noneOf(FileVisitOption.class);
                Files.walkFileTree(root,opts,Integer.MAX_VALUE,new SimpleFileVisitor<Path>(){
                    @Override public FileVisitResult preVisitDirectory(Path dir,BasicFileAttributes a) throws IOException {
                        if(isCancelled()) return FileVisitResult.TERMINATE;
                        // The root itself is never skipped, even if its name is in the exclude
                        // list or is hidden. Any other folder is pruned, with its whole subtree,
                        // when its lower-cased name is excluded or when it is hidden and hidden
                        // items are off.
                        if(!dir.equals(root)&&(excluded.contains(dir.getFileName().toString().toLowerCase(Locale.ROOT))||(!includeHidden.isSelected()&&isHidden(dir)))) return FileVisitResult.SKIP_SUBTREE;
                        return FileVisitResult.CONTINUE;
                    }
                    @Override public FileVisitResult visitFile(Path file,BasicFileAttributes a) throws IOException {
                        if(isCancelled()) return FileVisitResult.TERMINATE;
                        // Only the file name is matched. isSameFile keeps the template out of its
                        // own results even when it is reached through a different path spelling.
                        // If isSameFile or sha256 throws, the IOException ends the walk and
                        // reaches done() as an error.
                        if(matcher.matches(file.getFileName())&&!Files.isSameFile(file,source)&&(includeHidden.isSelected()||!isHidden(file))){
                            boolean readOnly=!Files.isWritable(file); boolean identical=false;
                            // The source hash is computed lazily, only once a same-sized file turns up
                            if(skipIdentical.isSelected()&&a.size()==Files.size(source)){ if(sourceHash[0]==null) sourceHash[0]=sha256(source); identical=Arrays.equals(sourceHash[0],sha256(file)); }
                            // selectable becomes the row's initial tick. An identical file is
                            // never ticked, and a read-only one only when read-only files are
                            // included. For example, a same-sized file with a different hash is
                            // ticked unless it is read-only.
                            boolean selectable=!identical&&(!readOnly||includeReadOnly.isSelected());
                            out.add(new Candidate(file,root.relativize(file).toString(),a.size(),a.lastModifiedTime().toMillis(),identical,readOnly,selectable));
                            // Each hit publishes the running count. process shows only the last
                            // value of each batch, because publish calls can be merged.
                            publish(out.size());
                        }
                        return FileVisitResult.CONTINUE;
                    }
                    // A file or folder that cannot be read is passed over silently instead of
                    // ending the scan.
                    @Override public FileVisitResult visitFileFailed(Path file,IOException e){return FileVisitResult.CONTINUE;}
                });
                return out;
            }
            @Override protected void process(List<Integer> values){status.setText("Analyse… "+values.get(values.size()-1)+" fichier(s) trouvé(s)");}
            // On success the whole list replaces the model's rows. Cancel and errors only set the
            // status. The finally block always unlocks the controls and recounts the summary,
            // which also decides whether Replace is enabled.
            @Override protected void done(){
                try{model.setRows(get());status.setText("Analyse terminée.");}
                catch(CancellationException e){status.setText("Analyse annulée.");}
                catch(Exception e){showError("Analyse impossible",rootCause(e));}
                finally{progress.setIndeterminate(false);progress.setValue(0);setBusy(false);updateSummary();}
            }
        };
        worker.execute();
    }
    /**
     * Mode 0 compares the file name string exactly and case-sensitively. Mode 2 builds a glob from
     * the last dot: "report.final.docx" gives "*.docx", "Makefile" (no dot) gives "Makefile", and
     * ".bashrc" gives "*.bashrc".
     */
    private PathMatcher matcher(Path source){
        if(matchMode.getSelectedIndex()==0){ String exact=source.getFileName().toString(); return p->p.toString().equals(exact); }
        String glob;
        if(matchMode.getSelectedIndex()==1) glob=patternField.getText().trim();
        else { String name=source.getFileName().toString(); int dot=name.lastIndexOf('.'); glob=dot<0?name:"*"+name.substring(dot); }
        return FileSystems.getDefault().getPathMatcher("glob:"+glob);
    }
    /**
     * Entries are split on commas or semicolons, trimmed and lower-cased, and blanks are dropped.
     * For example " Target; .GIT," gives {"target", ".git"}.
     */
    private Set<String> excludedNames(){Set<String> s=new HashSet<>();for(String p:excludeField.getText().split("[,;]"))if(!p.trim().isEmpty())s.add(p.trim().toLowerCase(Locale.ROOT));return s;}
    /**
     * A name starting with a dot counts as hidden on every platform, and the OS hidden flag is
     * consulted as well. If that check throws, the item is treated as visible.
     */
    private static boolean isHidden(Path p){try{return p.getFileName().toString().startsWith(".")||Files.isHidden(p);}catch(IOException e){return false;}}

    private void replaceSelected() {
        // The inputs are validated again here, since the fields may have been edited after the
        // scan. An empty selection returns without asking.
        Path[] paths=validateInput(); if(paths==null)return; Path source=paths[0], root=paths[1]; List<Candidate> selected=model.selected(); if(selected.isEmpty())return;
        String warning=createBackup.isSelected()?"Une sauvegarde permettra de restaurer l'opération.":"ATTENTION : aucune restauration ne sera possible.";
        if(JOptionPane.showConfirmDialog(this,"Remplacer "+selected.size()+" fichier(s) ?\n\n"+warning,getTitle(),JOptionPane.YES_NO_OPTION,JOptionPane.WARNING_MESSAGE)!=JOptionPane.YES_OPTION)return;
        boolean backup=createBackup.isSelected(), verify=verifyCopy.isSelected(), keepDate=preserveDates.isSelected();
        // The stamp has one-second resolution. The backup folder lies inside the root with a
        // dot-prefixed name, so a later scan skips it as hidden unless hidden items are included.
        String stamp=new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date()); Path backupRoot=root.resolve(".jfile-backup-"+stamp); setBusy(true); progress.setMaximum(selected.size()); progress.setValue(0);
        worker=new SwingWorker<Result,Integer>(){
            @Override protected Result doInBackground(){
                // The template is hashed once for the whole batch. If that hash fails it stays
                // null, and the check at the end of each iteration then skips verification for
                // every file.
                Result result=new Result(); byte[] sourceHash=null; try{if(verify)sourceHash=sha256(source);}catch(IOException ignored){}
                // Cancellation is tested before each file, so the file being written always
                // finishes. Each file gets its own Record whether it succeeds or fails.
                for(int i=0;i<selected.size()&&!isCancelled();i++){Candidate c=selected.get(i); Record record=new Record(c.path.toString());
                    try{
                        Path target=c.path.toAbsolutePath().normalize();
                        // Each target is checked again to lie under the root and to still match
                        // the current rule. A row outside it is recorded as an error and left
                        // untouched.
                        if(!target.startsWith(root)||!matcher(source).matches(target.getFileName())) throw new IOException("La cible ne correspond plus aux critères");
                        // The target's old modification time is read before it is overwritten, for
                        // the optional keep-date step.
                        long oldDate=Files.getLastModifiedTime(target).toMillis();
                        // The backup mirrors the target's path relative to the root. For example,
                        // root /r and target /r/a/b.txt give /r/.jfile-backup-STAMP/a/b.txt.
                        // record.backup is only filled once the copy has succeeded.
                        if(backup){Path b=backupRoot.resolve(root.relativize(target));Files.createDirectories(b.getParent());Files.copy(target,b,StandardCopyOption.REPLACE_EXISTING,StandardCopyOption.COPY_ATTRIBUTES);record.backup=b.toString();}
                        // Write into a temp file beside the target, then move it over the target (atomically when supported)
                        Path temp=Files.createTempFile(target.getParent(),"."+target.getFileName(),".tmp");
                        // COPY_ATTRIBUTES gives the temp file the template's timestamps. With
                        // keep-date on, its modification time is then set to the target's old
                        // value.
                        try{Files.copy(source,temp,StandardCopyOption.REPLACE_EXISTING,StandardCopyOption.COPY_ATTRIBUTES);if(keepDate)Files.setLastModifiedTime(temp,FileTime.fromMillis(oldDate));
                            // After a successful move the temp path no longer exists, so
                            // deleteIfExists does nothing. If the copy or move failed, it removes
                            // the leftover temp file.
                            try{Files.move(temp,target,StandardCopyOption.REPLACE_EXISTING,StandardCopyOption.ATOMIC_MOVE);}catch(AtomicMoveNotSupportedException e){Files.move(temp,target,StandardCopyOption.REPLACE_EXISTING);}}finally{Files.deleteIfExists(temp);}
                        // Verification hashes the target as it is on disk after the move. A
                        // mismatch is reported as an error for that file, but the new content
                        // stays in place.
                        if(verify&&sourceHash!=null&&!Arrays.equals(sourceHash,sha256(target))) throw new IOException("Échec de la vérification SHA-256");
                        // "replaced" and "error" are the only status values, and they go unescaped
                        // into the JSON log.
                        record.status="replaced"; result.success++;
                    }catch(Exception e){record.status="error"; record.error=e.getMessage(); result.errors++;}
                    result.records.add(record); publish(i+1);
                }
                // cancelled counts the files never attempted. For example, 10 ticked and a cancel
                // after 4 gives 6. The log is written to the root with the same stamp, and if
                // writing fails result.log stays null and the summary leaves out the journal line.
                result.cancelled=selected.size()-result.records.size(); Path log=root.resolve("jfile-operation-"+stamp+".json");
                try{Files.write(log,result.toJson(source,root,backup?backupRoot:null).getBytes(StandardCharsets.UTF_8));result.log=log;}catch(IOException ignored){}
                return result;
            }
            @Override protected void process(List<Integer> values){int n=values.get(values.size()-1);progress.setValue(n);status.setText("Remplacement "+n+"/"+selected.size()+"…");}
            @Override protected void done(){
                // Undo is offered only when a backup was made and at least one file was actually
                // replaced, or, after a cancel, when the backup folder was made. Each replace
                // overwrites lastBackupRoot, so only the latest operation can be restored.
                try{Result result=get();if(backup&&result.success>0){lastBackupRoot=backupRoot;lastOperationRoot=root;undoButton.setEnabled(true);}
                    // The summary dialog shows a warning icon when any file failed, otherwise an
                    // information icon.
                    JOptionPane.showMessageDialog(Main.this,result.success+" remplacé(s), "+result.errors+" erreur(s), "+result.cancelled+" annulé(s)."+(result.log==null?"":"\n\nJournal : "+result.log),getTitle(),result.errors>0?JOptionPane.WARNING_MESSAGE:JOptionPane.INFORMATION_MESSAGE);status.setText("Opération terminée.");
                }catch(CancellationException e){status.setText("Remplacement annulé.");if(backup&&Files.isDirectory(backupRoot)){lastBackupRoot=backupRoot;lastOperationRoot=root;undoButton.setEnabled(true);}}
                catch(Exception e){showError("Remplacement impossible",rootCause(e));}
                finally{setBusy(false);scan();}
            }
        }; worker.execute();
    }

    /**
     * Every file under the backup tree is copied back over the same relative path under the
     * recorded root. Folders are created as needed, and one failed copy only adds to the error
     * count. This runs on the event thread. If listing the backup fails, the method returns at
     * once and undo stays enabled. Otherwise undo is disabled afterwards even when some files
     * failed, and the backup folder is left on disk.
     */
    private void restoreLast(){
        if(lastBackupRoot==null||!Files.isDirectory(lastBackupRoot))return; if(JOptionPane.showConfirmDialog(this,"Restaurer tous les fichiers de la dernière sauvegarde ?",getTitle(),JOptionPane.YES_NO_OPTION)!=JOptionPane.YES_OPTION)return;
        int ok=0,errors=0;
        try{List<Path>files=new ArrayList<>();Files.walkFileTree(lastBackupRoot,new SimpleFileVisitor<Path>(){@Override public FileVisitResult visitFile(Path file,BasicFileAttributes attrs){files.add(file);return FileVisitResult.CONTINUE;}}); for(Path b:files){try{Path t=lastOperationRoot.resolve(lastBackupRoot.relativize(b));Files.createDirectories(t.getParent());Files.copy(b,t,StandardCopyOption.REPLACE_EXISTING,StandardCopyOption.COPY_ATTRIBUTES);ok++;}catch(IOException e){errors++;}}}
        catch(IOException e){showError("Restauration impossible",e);return;}
        JOptionPane.showMessageDialog(this,ok+" fichier(s) restauré(s), "+errors+" erreur(s).");undoButton.setEnabled(false);scan();
    }

    /**
     * Content is shown only for files of at most 262144 bytes (256 × 1024) that look like text.
     * readAllLines fails on bytes that are not valid UTF-8, and that failure is swallowed, so only
     * the properties appear.
     */
    private void preview(Candidate c){
        if(c==null)return;StringBuilder text=new StringBuilder("Chemin : ").append(c.path).append("\nTaille : ").append(size(c.bytes)).append("\nModifié : ").append(date(c.modified)).append("\nÉtat : ").append(c.state());
        try{if(c.bytes<=262144&&isProbablyText(c.path)){List<String>lines=Files.readAllLines(c.path,StandardCharsets.UTF_8);text.append("\n\nAperçu (20 premières lignes) :\n");for(int i=0;i<Math.min(20,lines.size());i++)text.append(lines.get(i)).append('\n');}}catch(Exception ignored){}
        JTextArea area=new JTextArea(text.toString(),24,80);area.setEditable(false);area.setCaretPosition(0);area.setFont(new Font(Font.MONOSPACED,Font.PLAIN,12));JOptionPane.showMessageDialog(this,new JScrollPane(area),"Aperçu",JOptionPane.INFORMATION_MESSAGE);
    }
    // A NUL byte within the first 512 bytes marks the file as binary
    private static boolean isProbablyText(Path p)throws IOException{byte[]b=new byte[512];try(InputStream in=Files.newInputStream(p)){int n=in.read(b);for(int i=0;i<n;i++)if(b[i]==0)return false;return true;}}
    /**
     * This returns null when no row is selected, which preview and openParent treat as nothing to
     * do.
     */
    private Candidate selectedRow(){int v=table.getSelectedRow();return v<0?null:model.row(table.convertRowIndexToModel(v));}
    private void openParent(Candidate c){if(c!=null)try{Desktop.getDesktop().open(c.path.getParent().toFile());}catch(Exception e){showError("Ouverture impossible",e);}}

    /**
     * The CSV uses semicolons and quotes the path, doubling any quote inside it: a"b becomes
     * "a""b". Rows come from model.rows, so the table's current sort and filter do not change what
     * is exported. The file is written as UTF-8.
     */
    private void exportCsv(){
        if(model.getRowCount()==0)return;JFileChooser chooser=new JFileChooser();chooser.setSelectedFile(new File("resultats-jfile.csv"));if(chooser.showSaveDialog(this)!=JFileChooser.APPROVE_OPTION)return;
        try(Writer w=new OutputStreamWriter(new FileOutputStream(chooser.getSelectedFile()),StandardCharsets.UTF_8)){w.write("selection;chemin;taille;modifie;etat\n");for(Candidate c:model.rows)w.write(c.selected+";\""+c.path.toString().replace("\"","\"\"")+"\";"+c.bytes+";"+date(c.modified)+";"+c.state()+"\n");status.setText("Export CSV créé : "+chooser.getSelectedFile());}
        catch(IOException e){showError("Export impossible",e);}
    }
    private void selectByExtension(){
        // The chosen extensions replace the current selection rather than adding to it: rows whose
        // extension is not listed are unticked. Cancelling the prompt returns null and changes
        // nothing.
        if(model.getRowCount()==0)return;String value=JOptionPane.showInputDialog(this,"Extensions à sélectionner (séparées par des virgules) :\nExemple : txt, .java, jpg","Sélection par extension",JOptionPane.QUESTION_MESSAGE);if(value==null)return;Set<String>exts=parseExtensions(value);if(exts.isEmpty()){JOptionPane.showMessageDialog(this,"Saisissez au moins une extension.");return;}model.selectExtensions(exts);
    }
    private void extractDocumentsWithTika(){
        // The extractor is located through the jar path the service reports. If that file is
        // missing, the method stops before any chooser opens.
        Path jar = TikaExtractionService.defaultJar();
        if (!Files.isRegularFile(jar)) {
            showError("Apache Tika indisponible", new IOException("JAR introuvable : " + jar));
            return;
        }
        JFileChooser files = new JFileChooser();
        files.setMultiSelectionEnabled(true);
        files.setFileSelectionMode(JFileChooser.FILES_ONLY);
        files.setDialogTitle("Documents à extraire");
        if (files.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) return;
        File[] chosen = files.getSelectedFiles();
        // If the chooser returns an empty multi-selection, the single selected file is used
        // instead, so one picked document is not lost.
        if (chosen.length == 0 && files.getSelectedFile() != null) chosen = new File[] { files.getSelectedFile() };
        List<Path> documents = new ArrayList<>();
        for (File f : chosen) documents.add(f.toPath());
        JFileChooser destinationChooser = new JFileChooser();
        destinationChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        destinationChooser.setDialogTitle("Dossier de sortie");
        if (destinationChooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) return;
        Path output = destinationChooser.getSelectedFile().toPath();
        boolean metadata = JOptionPane.showConfirmDialog(this, "Extraire aussi les métadonnées ?", "Apache Tika", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION;
        setBusy(true);
        progress.setMaximum(documents.size());
        progress.setValue(0);
        status.setText("Extraction Tika en cours…");
        worker = new SwingWorker<TikaExtractionService.Result, Integer>() {
            @Override protected TikaExtractionService.Result doInBackground() throws Exception {
                // The service receives the worker's isCancelled as its stop test and a callback
                // that publishes how many documents are done. The path and total it reports are
                // not used here.
                return new TikaExtractionService(jar).extractAll(documents, output, metadata, () -> isCancelled(), (path, done, total) -> publish(done));
            }
            @Override protected void process(List<Integer> values) {
                int n = values.get(values.size() - 1);
                progress.setValue(n);
                status.setText("Extraction Tika " + n + " / " + documents.size());
            }
            @Override protected void done() {
                try {
                    TikaExtractionService.Result result = get();
                    String message = result.extracted + " document(s) extrait(s), " + result.errors + " erreur(s).\nSortie : " + output;
                    // Only the first service message is appended, which keeps the dialog short
                    // when many documents fail.
                    if (!result.messages.isEmpty()) message += "\n\n" + result.messages.get(0);
                    JOptionPane.showMessageDialog(Main.this, message, "Apache Tika", result.errors == 0 ? JOptionPane.INFORMATION_MESSAGE : JOptionPane.WARNING_MESSAGE);
                    status.setText("Extraction terminée.");
                } catch (CancellationException e) {
                    status.setText("Extraction Tika annulée.");
                } catch (Exception e) {
                    showError("Extraction Tika impossible", rootCause(e));
                } finally {
                    progress.setValue(0);
                    setBusy(false);
                }
            }
        };
        worker.execute();
    }

    /**
     * The text is split on commas, semicolons or spaces, lower-cased, and leading "*." and "." are
     * stripped repeatedly. For example "*.TXT, .java jpg" gives {"txt", "java", "jpg"}.
     */
    private static Set<String> parseExtensions(String value){Set<String>s=new HashSet<>();for(String p:value.split("[,; ]")){p=p.trim().toLowerCase(Locale.ROOT);while(p.startsWith("*."))p=p.substring(2);while(p.startsWith("."))p=p.substring(1);if(!p.isEmpty())s.add(p);}return s;}
    /**
     * Only the part after the last dot counts, in lower case. "archive.tar.gz" gives "gz", while
     * ".bashrc" (dot at index 0) and "file." (dot at the end) both give "".
     */
    private static String extension(Path p){String n=p.getFileName().toString();int dot=n.lastIndexOf('.');return dot>0&&dot<n.length()-1?n.substring(dot+1).toLowerCase(Locale.ROOT):"";}

    /**
     * One handler is shared by both fields. Only the first dropped item is used: a folder always
     * goes to the root field and a file to the template field, whichever field it was dropped on.
     * The table is then emptied.
     */
    private void installDnD(){
        TransferHandler handler=new TransferHandler(){
            @Override public boolean canImport(TransferSupport s){return s.isDataFlavorSupported(DataFlavor.javaFileListFlavor);}
            @Override public boolean importData(TransferSupport s){try{@SuppressWarnings("unchecked")List<File>files=(List<File>)s.getTransferable().getTransferData(DataFlavor.javaFileListFlavor);if(files.isEmpty())return false;File file=files.get(0);if(file.isDirectory())rootField.setText(file.getAbsolutePath());else sourceField.setText(file.getAbsolutePath());clearResults();return true;}catch(Exception e){return false;}}
        };
        sourceField.setTransferHandler(handler); rootField.setTransferHandler(handler);
    }
    private void installShortcuts(){
        // F5 scans and Escape cancels whatever task `worker` currently holds.
        // WHEN_IN_FOCUSED_WINDOW limits both keys to the main window, so they do not act while a
        // modal dialog has focus.
        getRootPane().registerKeyboardAction(e->scan(),KeyStroke.getKeyStroke(KeyEvent.VK_F5,0),JComponent.WHEN_IN_FOCUSED_WINDOW);
        getRootPane().registerKeyboardAction(e->{if(worker!=null)worker.cancel(true);},KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE,0),JComponent.WHEN_IN_FOCUSED_WINDOW);
    }
    /**
     * Replace is enabled only when idle and at least one row is ticked. The template and root
     * fields are locked while busy so the inputs cannot shift under a running task.
     */
    private void setBusy(boolean busy){scanButton.setEnabled(!busy);cancelButton.setEnabled(busy);replaceButton.setEnabled(!busy&&!model.selected().isEmpty());sourceField.setEnabled(!busy);rootField.setEnabled(!busy);}
    private void clearResults(){model.setRows(Collections.emptyList());updateSummary();}
    /**
     * The summary counts found, ticked, identical and read-only rows. Replace stays disabled while
     * a task in `worker` is still running. The model calls this after every change to the ticks.
     */
    private void updateSummary(){int identical=0,ro=0;for(Candidate c:model.rows){if(c.identical)identical++;if(c.readOnly)ro++;}summary.setText(model.getRowCount()+" trouvé(s) • "+model.selected().size()+" sélectionné(s) • "+identical+" identique(s) • "+ro+" lecture seule");replaceButton.setEnabled(worker==null||worker.isDone()?!model.selected().isEmpty():false);}
    /**
     * rootCause follows getCause to the innermost exception. For example, an ExecutionException
     * from get() that wraps an IOException gives the IOException, whose message is then shown.
     */
    private void showError(String title,Throwable e){status.setText("Erreur.");JOptionPane.showMessageDialog(this,title+" :\n"+(e.getMessage()==null?e:e.getMessage()),getTitle(),JOptionPane.ERROR_MESSAGE);}    private static Throwable rootCause(Throwable e){while(e.getCause()!=null)e=e.getCause();return e;}
    /**
     * The file is read in 1 MiB chunks. Any failure, including a missing SHA-256 algorithm, is
     * rethrown as an IOException so callers handle a single exception type.
     */
    private static byte[] sha256(Path p)throws IOException{try{MessageDigest d=MessageDigest.getInstance("SHA-256");byte[]b=new byte[1048576];try(InputStream in=Files.newInputStream(p)){int n;while((n=in.read(b))>=0)if(n>0)d.update(b,0,n);}return d.digest();}catch(Exception e){throw new IOException(e);}}
    /**
     * Each step divides by 1024, up to To, and the French locale gives a decimal comma. For
     * example 1536 gives "1,5 Ko" and 512 gives "512 o". Dates are formatted in the local time
     * zone.
     */
    private static String size(long n){String[]u={"o","Ko","Mo","Go","To"};double v=n;int i=0;while(v>=1024&&i<u.length-1){v/=1024;i++;}return String.format(Locale.FRANCE,i==0?"%.0f %s":"%.1f %s",v,u[i]);}    private static String date(long n){return new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date(n));}
    /**
     * Only source, root, exclude, backup and verify are kept between runs. A missing key falls
     * back to the default, with backup and verify defaulting to true. The other checkboxes start
     * at their built-in values on every launch.
     */
    private void loadSettings(){Properties p=preferences.load();sourceField.setText(p.getProperty("source",""));rootField.setText(p.getProperty("root",""));excludeField.setText(p.getProperty("exclude",excludeField.getText()));createBackup.setSelected(Boolean.parseBoolean(p.getProperty("backup","true")));verifyCopy.setSelected(Boolean.parseBoolean(p.getProperty("verify","true")));}
    /**
     * A fresh Properties object is written each time, so the file holds exactly these five keys. A
     * failed write is ignored.
     */
    private void saveSettings(){Properties p=new Properties();p.setProperty("source",sourceField.getText());p.setProperty("root",rootField.getText());p.setProperty("exclude",excludeField.getText());p.setProperty("backup",String.valueOf(createBackup.isSelected()));p.setProperty("verify",String.valueOf(verifyCopy.isSelected()));preferences.save(p);}

    /**
     * This dialog builds an ordered list of files and hands it to
     * FileConcatenationService.concatenate on a worker. The list's order is the output order.
     */
    private final class ConcatenateDialog extends JDialog {
        /**
         * The separator field starts with the two characters backslash and n, and decodedSeparator
         * turns them into a newline. concatTask is this dialog's own task, apart from Main.worker.
         */
        final DefaultListModel<Path>files=new DefaultListModel<>();final JList<Path>fileList=new JList<>(files);final JTextField output=new JTextField();final JTextField glob=new JTextField("*");final JComboBox<String>mode=new JComboBox<>(new String[]{"Binaire (octets inchangés)","Texte"});final JComboBox<String>charset=new JComboBox<>(new String[]{"UTF-8","ISO-8859-1","windows-1252","UTF-16"});final JTextField separator=new JTextField("\\n");final JCheckBox headers=new JCheckBox("Ajouter le nom de chaque fichier");final JCheckBox append=new JCheckBox("Ajouter à la fin du fichier existant");final JCheckBox recursive=new JCheckBox("Parcourir les sous-dossiers",true);final JCheckBox hiddenFiles=new JCheckBox("Inclure les fichiers cachés");final JLabel info=new JLabel("L'ordre affiché sera l'ordre de concaténation.");final JProgressBar concatProgress=new JProgressBar();final JButton run=new JButton("Concaténer");final JButton stop=new JButton("Annuler");SwingWorker<FileConcatenationService.Result,Integer>concatTask;
        ConcatenateDialog(){
            super(Main.this,"Concaténer des fichiers",true);setSize(850,650);setLocationRelativeTo(Main.this);setLayout(new BorderLayout(8,8));((JComponent)getContentPane()).setBorder(new EmptyBorder(12,12,12,12));
            JPanel top=new JPanel(new GridBagLayout());GridBagConstraints c=new GridBagConstraints();c.insets=new Insets(4,5,4,5);c.fill=GridBagConstraints.HORIZONTAL;
            addConcatRow(top,c,0,"Fichier de sortie",output,button("Parcourir…",e->chooseConcatOutput()));addConcatRow(top,c,1,"Filtre des dossiers",glob,new JLabel("glob, ex. *.txt ou **/*.java"));
            c.gridy=2;c.gridx=0;c.weightx=0;top.add(new JLabel("Mode"),c);c.gridx=1;c.weightx=.5;top.add(mode,c);c.gridx=2;c.weightx=.5;top.add(charset,c);
            c.gridy=3;c.gridx=0;top.add(new JLabel("Séparateur texte"),c);c.gridx=1;c.gridwidth=2;top.add(separator,c);c.gridwidth=1;
            c.gridy=4;c.gridx=1;c.gridwidth=2;JPanel options=new JPanel(new WrappingFlowLayout(FlowLayout.LEFT,8,0));options.add(headers);options.add(append);options.add(recursive);options.add(hiddenFiles);top.add(options,c);add(top,BorderLayout.NORTH);
            fileList.setVisibleRowCount(14);add(new JScrollPane(fileList),BorderLayout.CENTER);
            JPanel south=new JPanel(new BorderLayout(6,6));JPanel buttons=new JPanel(new FlowLayout(FlowLayout.LEFT,6,0));buttons.add(button("Ajouter des fichiers…",e->addConcatFiles()));buttons.add(button("Ajouter un dossier…",e->addConcatFolder()));buttons.add(button("Monter",e->moveConcat(-1)));buttons.add(button("Descendre",e->moveConcat(1)));buttons.add(button("Retirer",e->removeConcat()));buttons.add(button("Vider",e->files.clear()));south.add(buttons,BorderLayout.NORTH);
            JPanel state=new JPanel(new BorderLayout(8,0));concatProgress.setStringPainted(true);concatProgress.setPreferredSize(new Dimension(260,20));state.add(info,BorderLayout.CENTER);state.add(concatProgress,BorderLayout.EAST);south.add(state,BorderLayout.CENTER);
            // Fermer does nothing while the concatenation task is still running.
            JPanel actions=new JPanel(new FlowLayout(FlowLayout.RIGHT));stop.setEnabled(false);actions.add(stop);actions.add(run);actions.add(button("Fermer",e->{if(concatTask==null||concatTask.isDone())dispose();}));south.add(actions,BorderLayout.SOUTH);add(south,BorderLayout.SOUTH);
            mode.addActionListener(e->updateConcatMode());run.addActionListener(e->runConcatenation());stop.addActionListener(e->{if(concatTask!=null)concatTask.cancel(true);info.setText("Annulation demandée…");});updateConcatMode();
        }
        void addConcatRow(JPanel panel,GridBagConstraints c,int y,String label,JTextField field,Component tail){c.gridy=y;c.gridx=0;c.gridwidth=1;c.weightx=0;panel.add(new JLabel(label),c);c.gridx=1;c.weightx=1;panel.add(field,c);c.gridx=2;c.weightx=0;panel.add(tail,c);}
        // Charset, separator and headers only apply in text mode
        void updateConcatMode(){boolean text=mode.getSelectedIndex()==1;charset.setEnabled(text);separator.setEnabled(text);headers.setEnabled(text);}
        void chooseConcatOutput(){JFileChooser chooser=new JFileChooser(existingParent(output.getText()));if(chooser.showSaveDialog(this)==JFileChooser.APPROVE_OPTION)output.setText(chooser.getSelectedFile().getAbsolutePath());}
        void addConcatFiles(){JFileChooser chooser=new JFileChooser(existingParent(output.getText()));chooser.setMultiSelectionEnabled(true);chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);if(chooser.showOpenDialog(this)!=JFileChooser.APPROVE_OPTION)return;File[]chosen=chooser.getSelectedFiles();if(chosen.length==0&&chooser.getSelectedFile()!=null)chosen=new File[]{chooser.getSelectedFile()};for(File f:chosen)addConcatPath(f.toPath());info.setText(files.size()+" fichier(s) dans la liste.");}
        /**
         * An empty filter means "*". An invalid glob is reported and nothing is added.
         */
        void addConcatFolder(){JFileChooser chooser=new JFileChooser(existingParent(output.getText()));chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);if(chooser.showOpenDialog(this)!=JFileChooser.APPROVE_OPTION)return;Path root=chooser.getSelectedFile().toPath();PathMatcher matcher;try{matcher=FileSystems.getDefault().getPathMatcher("glob:"+(glob.getText().trim().isEmpty()?"*":glob.getText().trim()));}catch(Exception e){JOptionPane.showMessageDialog(this,"Motif glob invalide : "+e.getMessage(),getTitle(),JOptionPane.ERROR_MESSAGE);return;}
            List<Path>found=new ArrayList<>();
            try{Files.walkFileTree(root,new SimpleFileVisitor<Path>(){
                    // With recursion off, every subfolder below the chosen one is skipped. Hidden
                    // subfolders are skipped unless hidden files are included.
                    @Override public FileVisitResult preVisitDirectory(Path d,BasicFileAttributes a)throws IOException{if(!d.equals(root)&&(!recursive.isSelected()||(!hiddenFiles.isSelected()&&isHidden(d))))return FileVisitResult.SKIP_SUBTREE;return FileVisitResult.CONTINUE;}
                    // A file is kept when the glob matches either its bare name or its path
                    // relative to the chosen folder. For example "*.txt" matches by name at any
                    // depth, while a pattern containing "/" can match through the relative path.
                    @Override public FileVisitResult visitFile(Path p,BasicFileAttributes a){Path relative=root.relativize(p);if((hiddenFiles.isSelected()||!isHidden(p))&&(matcher.matches(p.getFileName())||matcher.matches(relative)))found.add(p.toAbsolutePath().normalize());return FileVisitResult.CONTINUE;}
                });Collections.sort(found);for(Path p:found)addConcatPath(p);info.setText(found.size()+" fichier(s) ajouté(s), "+files.size()+" au total.");}
            catch(IOException e){showError("Lecture du dossier impossible",e);}
        }
        /**
         * Paths are compared absolute and normalized, so the same file reached through ".." or a
         * relative spelling is added only once.
         */
        void addConcatPath(Path p){Path normalized=p.toAbsolutePath().normalize();for(int i=0;i<files.size();i++)if(files.get(i).equals(normalized))return;files.addElement(normalized);}
        /**
         * delta is -1 for up and +1 for down. A move past either end, or with nothing selected,
         * does nothing. For example, index 0 with -1 gives -1 and is ignored.
         */
        void moveConcat(int delta){int i=fileList.getSelectedIndex();int j=i+delta;if(i>=0&&j>=0&&j<files.size()){Path p=files.remove(i);files.add(j,p);fileList.setSelectedIndex(j);}}
        void removeConcat(){for(Path p:fileList.getSelectedValuesList())files.removeElement(p);}
        // Turns the typed escapes \r, \n and \t into real control characters
        String decodedSeparator(){return separator.getText().replace("\\r","\r").replace("\\n","\n").replace("\\t","\t");}
        void concatBusy(boolean busy){run.setEnabled(!busy);stop.setEnabled(busy);fileList.setEnabled(!busy);output.setEnabled(!busy);}
        /**
         * An existing output file triggers an overwrite question only when append is off. In
         * append mode the output is extended without asking.
         */
        void runConcatenation(){if(files.isEmpty()){JOptionPane.showMessageDialog(this,"Ajoutez au moins un fichier.",getTitle(),JOptionPane.WARNING_MESSAGE);return;}if(output.getText().trim().isEmpty()){JOptionPane.showMessageDialog(this,"Choisissez un fichier de sortie.",getTitle(),JOptionPane.WARNING_MESSAGE);return;}
            // The list is copied before the task starts, so later edits to the dialog cannot
            // change what is being concatenated.
            List<Path>selected=Collections.list(files.elements());Path target;try{target=Paths.get(output.getText().trim()).toAbsolutePath().normalize();if(Files.exists(target)&&!append.isSelected()&&JOptionPane.showConfirmDialog(this,"Le fichier existe. L'écraser ?",getTitle(),JOptionPane.YES_NO_OPTION)!=JOptionPane.YES_OPTION)return;}catch(Exception e){JOptionPane.showMessageDialog(this,e.getMessage(),getTitle(),JOptionPane.ERROR_MESSAGE);return;}
            // The charset names come straight from the combo and are resolved with
            // Charset.forName. Charset and separator are filled even in binary mode, where the
            // options only use them when textMode is set.
            FileConcatenationService.Options options=new FileConcatenationService.Options();options.textMode=mode.getSelectedIndex()==1;options.charset=Charset.forName((String)charset.getSelectedItem());options.separator=decodedSeparator();options.addHeaders=headers.isSelected();options.append=append.isSelected();concatBusy(true);concatProgress.setMaximum(selected.size());concatProgress.setValue(0);info.setText("Concaténation en cours…");
            concatTask=new SwingWorker<FileConcatenationService.Result,Integer>(){
                // The cancellation callback reads concatTask, which is assigned before execute(),
                // so it is never null when the service calls it.
                @Override protected FileConcatenationService.Result doInBackground()throws Exception{return FileConcatenationService.concatenate(selected,target,options,new FileConcatenationService.Cancellation(){@Override public boolean isCancelled(){return concatTask.isCancelled();}},new FileConcatenationService.Progress(){@Override public void update(Path p,int n,int total){publish(n);}});}
                @Override protected void process(List<Integer>values){int n=values.get(values.size()-1);concatProgress.setValue(n);concatProgress.setString(n+" / "+selected.size());info.setText("Concaténation : "+n+" / "+selected.size());}
                // result.cancelled is the service's own report that it stopped early. A cancel
                // that makes get() throw goes to the CancellationException branch instead.
                @Override protected void done(){try{FileConcatenationService.Result result=get();String message=result.files+" fichier(s) concaténé(s), "+Main.size(result.bytes)+" écrit(s)."+(result.cancelled?" Opération annulée.":"");info.setText(message);JOptionPane.showMessageDialog(ConcatenateDialog.this,message,getTitle(),JOptionPane.INFORMATION_MESSAGE);}catch(CancellationException e){info.setText("Concaténation annulée.");}catch(Exception e){showError("Concaténation impossible",rootCause(e));info.setText("Échec de la concaténation.");}finally{concatBusy(false);}}
            };concatTask.execute();
        }
    }

    /**
     * This dialog copies a list of files and folders into one destination through FileCopyService.
     * The destination starts from the main window's root field at the moment the dialog opens.
     */
    private final class CopyDialog extends JDialog {
        private static final long serialVersionUID = 1L;
        final DefaultListModel<Path> sources=new DefaultListModel<>(); final JList<Path> sourceList=new JList<>(sources); final JTextField destination=new JTextField(rootField.getText()); final JComboBox<String> conflicts=new JComboBox<>(new String[]{"Fusionner et écraser","Ignorer les éléments existants","Conserver les deux (renommer la copie)"}); final JCheckBox attributes=new JCheckBox("Conserver dates et attributs",true); final JCheckBox hidden=new JCheckBox("Inclure les éléments cachés",true); final JCheckBox links=new JCheckBox("Suivre les liens symboliques"); final JCheckBox verify=new JCheckBox("Vérifier chaque fichier (SHA-256)"); final JLabel info=new JLabel("Ajoutez un ou plusieurs fichiers ou dossiers."); final JProgressBar copyProgress=new JProgressBar(); final JButton start=new JButton("Copier"); final JButton cancel=new JButton("Annuler"); SwingWorker<FileCopyService.Result,Integer> task;
        CopyDialog(){
            super(Main.this,"Copier des fichiers et des dossiers",true);setSize(820,600);setLocationRelativeTo(Main.this);setLayout(new BorderLayout(8,8));((JComponent)getContentPane()).setBorder(new EmptyBorder(12,12,12,12));
            JPanel top=new JPanel(new GridBagLayout());GridBagConstraints c=new GridBagConstraints();c.insets=new Insets(4,5,4,5);c.fill=GridBagConstraints.HORIZONTAL;c.gridx=0;c.gridy=0;c.weightx=0;top.add(new JLabel("Destination"),c);c.gridx=1;c.weightx=1;top.add(destination,c);c.gridx=2;c.weightx=0;top.add(button("Parcourir…",e->chooseCopyDestination()),c);c.gridx=0;c.gridy=1;c.weightx=0;top.add(new JLabel("Si l'élément existe"),c);c.gridx=1;c.gridwidth=2;c.weightx=1;top.add(conflicts,c);c.gridwidth=1;
            c.gridx=1;c.gridy=2;c.gridwidth=2;JPanel opts=new JPanel(new WrappingFlowLayout(FlowLayout.LEFT,8,0));opts.add(attributes);opts.add(hidden);opts.add(links);opts.add(verify);top.add(opts,c);add(top,BorderLayout.NORTH);
            // Entries are labelled using NOFOLLOW_LINKS, so a symbolic link to a folder is shown
            // as a file.
            sourceList.setVisibleRowCount(12);sourceList.setCellRenderer(new DefaultListCellRenderer(){@Override public Component getListCellRendererComponent(JList<?> list,Object value,int index,boolean selected,boolean focused){JLabel label=(JLabel)super.getListCellRendererComponent(list,value,index,selected,focused);Path path=(Path)value;label.setText((Files.isDirectory(path,LinkOption.NOFOLLOW_LINKS)?"[Dossier] ":"[Fichier] ")+path);return label;}});JScrollPane pane=new JScrollPane(sourceList);pane.setBorder(BorderFactory.createTitledBorder("Sources"));add(pane,BorderLayout.CENTER);
            JPanel south=new JPanel(new BorderLayout(6,6));JPanel addButtons=new JPanel(new FlowLayout(FlowLayout.LEFT,6,0));addButtons.add(button("Ajouter des fichiers…",e->chooseCopySources(false)));addButtons.add(button("Ajouter un dossier…",e->chooseCopySources(true)));addButtons.add(button("Retirer",e->removeCopySources()));addButtons.add(button("Vider",e->sources.clear()));south.add(addButtons,BorderLayout.NORTH);
            JPanel state=new JPanel(new BorderLayout(8,0));copyProgress.setStringPainted(true);copyProgress.setPreferredSize(new Dimension(280,20));state.add(info,BorderLayout.CENTER);state.add(copyProgress,BorderLayout.EAST);south.add(state,BorderLayout.CENTER);
            JPanel actions=new JPanel(new FlowLayout(FlowLayout.RIGHT));cancel.setEnabled(false);actions.add(cancel);actions.add(start);actions.add(button("Fermer",e->{if(task==null||task.isDone())dispose();}));south.add(actions,BorderLayout.SOUTH);add(south,BorderLayout.SOUTH);
            start.addActionListener(e->startCopy());cancel.addActionListener(e->{if(task!=null)task.cancel(true);info.setText("Annulation demandée…");});
        }
        /**
         * Multi-selection is allowed only for files, so folders are added one at a time. Each path
         * is normalized and skipped if already listed.
         */
        void chooseCopySources(boolean directory){JFileChooser chooser=new JFileChooser(existingParent(destination.getText()));chooser.setFileSelectionMode(directory?JFileChooser.DIRECTORIES_ONLY:JFileChooser.FILES_ONLY);chooser.setMultiSelectionEnabled(!directory);if(chooser.showOpenDialog(this)!=JFileChooser.APPROVE_OPTION)return;File[]chosen=chooser.getSelectedFiles();if(chosen.length==0&&chooser.getSelectedFile()!=null)chosen=new File[]{chooser.getSelectedFile()};for(File f:chosen){Path p=f.toPath().toAbsolutePath().normalize();if(!containsSource(p))sources.addElement(p);}info.setText(sources.size()+" source(s) sélectionnée(s).");}
        boolean containsSource(Path p){for(int i=0;i<sources.size();i++)if(sources.get(i).equals(p))return true;return false;}        void removeCopySources(){for(Path p:sourceList.getSelectedValuesList())sources.removeElement(p);}
        void chooseCopyDestination(){JFileChooser chooser=new JFileChooser(existingParent(destination.getText()));chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);if(chooser.showOpenDialog(this)==JFileChooser.APPROVE_OPTION)destination.setText(chooser.getSelectedFile().getAbsolutePath());}
        void busyCopy(boolean busy){start.setEnabled(!busy);cancel.setEnabled(busy);sourceList.setEnabled(!busy);destination.setEnabled(!busy);conflicts.setEnabled(!busy);}
        /**
         * Only an empty destination is rejected here. Whether the folder exists or can be created
         * is left to the copy service.
         */
        void startCopy(){if(sources.isEmpty()){JOptionPane.showMessageDialog(this,"Ajoutez au moins une source.",getTitle(),JOptionPane.WARNING_MESSAGE);return;}Path dest;try{if(destination.getText().trim().isEmpty())throw new IllegalArgumentException("Choisissez un dossier de destination.");dest=Paths.get(destination.getText().trim()).toAbsolutePath().normalize();}catch(Exception e){JOptionPane.showMessageDialog(this,e.getMessage(),getTitle(),JOptionPane.ERROR_MESSAGE);return;}
            // Combo index 0 maps to REPLACE, 1 to SKIP and 2 to RENAME, so these must follow the
            // combo's order.
            List<Path>selected=Collections.list(sources.elements());FileCopyService.Options options=new FileCopyService.Options();options.conflictPolicy=conflicts.getSelectedIndex()==0?FileCopyService.ConflictPolicy.REPLACE:conflicts.getSelectedIndex()==1?FileCopyService.ConflictPolicy.SKIP:FileCopyService.ConflictPolicy.RENAME;options.preserveAttributes=attributes.isSelected();options.includeHidden=hidden.isSelected();options.followLinks=links.isSelected();options.verify=verify.isSelected();busyCopy(true);copyProgress.setIndeterminate(true);info.setText("Préparation de la copie…");
            task=new SwingWorker<FileCopyService.Result,Integer>(){
                // The progress callback runs on the worker thread, so the new maximum is posted to
                // the event thread. Math.max keeps it at least 1 when the service reports a total
                // of 0.
                @Override protected FileCopyService.Result doInBackground()throws Exception{return FileCopyService.copy(selected,dest,options,new FileCopyService.Cancellation(){@Override public boolean isCancelled(){return task.isCancelled();}},new FileCopyService.Progress(){@Override public void update(Path s,Path t,int done,int total){SwingUtilities.invokeLater(()->copyProgress.setMaximum(Math.max(1,total)));publish(done);}});}
                // The bar leaves indeterminate mode at the first progress batch. Its text uses the
                // current maximum, which can lag one posted update behind.
                @Override protected void process(List<Integer>values){copyProgress.setIndeterminate(false);int n=values.get(values.size()-1);copyProgress.setValue(n);copyProgress.setString(n+" / "+copyProgress.getMaximum());info.setText("Copie en cours : "+n+" élément(s)…");}
                // When there are errors, at most the first 10 are listed in the dialog, after the
                // counts.
                @Override protected void done(){try{FileCopyService.Result result=get();String message=result.copiedFiles+" fichier(s) copié(s), "+result.createdDirectories+" dossier(s) créé(s), "+result.skipped+" ignoré(s), "+result.errors.size()+" erreur(s)."+(result.cancelled?"\nCopie annulée.":"");if(!result.errors.isEmpty()){StringBuilder details=new StringBuilder(message).append("\n\n");for(int i=0;i<Math.min(10,result.errors.size());i++)details.append("• ").append(result.errors.get(i)).append('\n');JOptionPane.showMessageDialog(CopyDialog.this,details.toString(),getTitle(),JOptionPane.WARNING_MESSAGE);}else JOptionPane.showMessageDialog(CopyDialog.this,message,getTitle(),JOptionPane.INFORMATION_MESSAGE);info.setText(message);}catch(CancellationException e){info.setText("Copie annulée.");}catch(Exception e){showError("Copie impossible",rootCause(e));info.setText("Échec de la copie.");}finally{copyProgress.setIndeterminate(false);busyCopy(false);}}
            };task.execute();
        }
    }

    /**
     * Works in two steps on the event thread. Analysis stores each file's DuplicateLineService
     * result, including the cleaned content. Applying then writes that stored content back, so the
     * files are not read again at that point.
     */
    private final class DuplicateLinesDialog extends JDialog {
        /**
         * The LinkedHashMap keeps results in list order. A file whose analysis failed has no
         * entry, so apply never touches it.
         */
        final DefaultListModel<Path>files=new DefaultListModel<>();final JList<Path>list=new JList<>(files);final JComboBox<String>charset=new JComboBox<>(new String[]{"UTF-8","windows-1252","ISO-8859-1"});final JCheckBox trim=new JCheckBox("Ignorer les espaces en début et fin");final JCheckBox ignoreCase=new JCheckBox("Ignorer la casse");final JCheckBox empty=new JCheckBox("Dédupliquer aussi les lignes vides");final JCheckBox backup=new JCheckBox("Créer une sauvegarde .bak",true);final JLabel info=new JLabel("Ajoutez les fichiers texte à traiter.");final JButton analyse=new JButton("Analyser");final JButton apply=new JButton("Supprimer les doublons");final Map<Path,DuplicateLineService.Result>results=new LinkedHashMap<>();
        DuplicateLinesDialog(){super(Main.this,"Supprimer les lignes en doublon",true);setSize(820,600);setLocationRelativeTo(Main.this);setLayout(new BorderLayout(8,8));((JComponent)getContentPane()).setBorder(new EmptyBorder(12,12,12,12));JPanel top=new JPanel(new WrappingFlowLayout(FlowLayout.LEFT,8,0));top.add(new JLabel("Encodage"));top.add(charset);top.add(trim);top.add(ignoreCase);top.add(empty);top.add(backup);add(top,BorderLayout.NORTH);list.setCellRenderer(new DefaultListCellRenderer(){@Override public Component getListCellRendererComponent(JList<?>l,Object value,int i,boolean s,boolean f){JLabel label=(JLabel)super.getListCellRendererComponent(l,value,i,s,f);Path p=(Path)value;DuplicateLineService.Result r=results.get(p);label.setText(p+(r==null?"":"  —  "+r.removedLines+" doublon(s) sur "+r.totalLines+" ligne(s)"));return label;}});add(new JScrollPane(list),BorderLayout.CENTER);JPanel south=new JPanel(new BorderLayout(6,6));JPanel left=new JPanel(new FlowLayout(FlowLayout.LEFT));left.add(button("Ajouter des fichiers…",e->chooseDuplicateFiles()));left.add(button("Retirer",e->removeDuplicateFiles()));left.add(button("Vider",e->{files.clear();results.clear();apply.setEnabled(false);}));south.add(left,BorderLayout.NORTH);south.add(info,BorderLayout.CENTER);JPanel right=new JPanel(new FlowLayout(FlowLayout.RIGHT));right.add(analyse);right.add(apply);right.add(button("Fermer",e->dispose()));south.add(right,BorderLayout.EAST);add(south,BorderLayout.SOUTH);apply.setEnabled(false);analyse.addActionListener(e->analyseDuplicates());apply.addActionListener(e->removeDuplicates());}
        /**
         * Adding files discards earlier results and disables apply, because the analysis would no
         * longer match the list.
         */
        void chooseDuplicateFiles(){JFileChooser chooser=new JFileChooser(existingParent(rootField.getText()));chooser.setMultiSelectionEnabled(true);chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);if(chooser.showOpenDialog(this)!=JFileChooser.APPROVE_OPTION)return;File[]chosen=chooser.getSelectedFiles();if(chosen.length==0&&chooser.getSelectedFile()!=null)chosen=new File[]{chooser.getSelectedFile()};for(File f:chosen){Path p=f.toPath().toAbsolutePath().normalize();if(!containsDuplicateFile(p))files.addElement(p);}results.clear();apply.setEnabled(false);info.setText(files.size()+" fichier(s) sélectionné(s).");}
        boolean containsDuplicateFile(Path p){for(int i=0;i<files.size();i++)if(files.get(i).equals(p))return true;return false;}        void removeDuplicateFiles(){for(Path p:list.getSelectedValuesList())files.removeElement(p);results.clear();apply.setEnabled(false);}
        DuplicateLineService.Options duplicateOptions(){DuplicateLineService.Options options=new DuplicateLineService.Options();options.charset=Charset.forName((String)charset.getSelectedItem());options.trimBeforeComparison=trim.isSelected();options.ignoreCase=ignoreCase.isSelected();options.removeDuplicateEmptyLines=empty.isSelected();return options;}
        /**
         * A file that fails to analyse only adds to the error count. Apply is enabled only when at
         * least one duplicate line was found in total.
         */
        void analyseDuplicates(){if(files.isEmpty()){JOptionPane.showMessageDialog(this,"Ajoutez au moins un fichier.",getTitle(),JOptionPane.WARNING_MESSAGE);return;}results.clear();int errors=0,total=0;DuplicateLineService.Options options=duplicateOptions();for(int i=0;i<files.size();i++){Path p=files.get(i);try{DuplicateLineService.Result r=DuplicateLineService.analyse(p,options);results.put(p,r);total+=r.removedLines;}catch(Exception e){errors++;}}list.repaint();apply.setEnabled(total>0);info.setText(total+" ligne(s) en doublon dans "+results.size()+" fichier(s)"+(errors==0?".":", "+errors+" erreur(s)."));}
        /**
         * The optional backup is the file name plus ".bak" beside it, replaced if it already
         * exists. The stored content is encoded with the charset selected when applying, written
         * to a temp file in the same folder and moved over the original.
         */
        void removeDuplicates(){int count=0;for(DuplicateLineService.Result r:results.values())count+=r.removedLines;if(count==0)return;if(JOptionPane.showConfirmDialog(this,"Supprimer "+count+" ligne(s) en doublon dans "+results.size()+" fichier(s) ?",getTitle(),JOptionPane.YES_NO_OPTION,JOptionPane.WARNING_MESSAGE)!=JOptionPane.YES_OPTION)return;int ok=0,errors=0;for(Map.Entry<Path,DuplicateLineService.Result>entry:results.entrySet()){Path p=entry.getKey();try{if(backup.isSelected())Files.copy(p,p.resolveSibling(p.getFileName()+".bak"),StandardCopyOption.REPLACE_EXISTING,StandardCopyOption.COPY_ATTRIBUTES);Path temp=Files.createTempFile(p.getParent(),".jfile-dedupe-",".tmp");try{Files.write(temp,entry.getValue().content.getBytes(Charset.forName((String)charset.getSelectedItem())));try{Files.move(temp,p,StandardCopyOption.REPLACE_EXISTING,StandardCopyOption.ATOMIC_MOVE);}catch(AtomicMoveNotSupportedException e){Files.move(temp,p,StandardCopyOption.REPLACE_EXISTING);}}finally{Files.deleteIfExists(temp);}ok++;}catch(Exception e){errors++;}}
            // Results are cleared afterwards, so applying again needs a fresh analysis.
            JOptionPane.showMessageDialog(this,ok+" fichier(s) modifié(s), "+errors+" erreur(s)."+(backup.isSelected()?"\nLes originaux sont conservés dans des fichiers .bak.":""),getTitle(),errors>0?JOptionPane.WARNING_MESSAGE:JOptionPane.INFORMATION_MESSAGE);results.clear();apply.setEnabled(false);list.repaint();info.setText("Terminé.");}
    }

    /**
     * Renames, moves to a trash folder or deletes files and folders whose names match a pattern
     * under a root. The operation index decides which: 0 renames, 1 moves into a dated trash
     * folder inside the root, 2 deletes permanently. Analysis builds the NameHit list and applying
     * acts on it.
     */
    private final class RenameDeleteDialog extends JDialog {
        final JTextField dir=new JTextField(rootField.getText());final JTextField findName=new JTextField();final JTextField replaceName=new JTextField();final JTextField extensions=new JTextField();final JTextField excludes=new JTextField(excludeField.getText());final JComboBox<String>operation=new JComboBox<>(new String[]{"Renommer","Supprimer (déplacement en corbeille)","Supprimer définitivement"});final JCheckBox files=new JCheckBox("Fichiers",true);final JCheckBox folders=new JCheckBox("Dossiers",true);final JCheckBox regex=new JCheckBox("Expression régulière");final JCheckBox caseSensitive=new JCheckBox("Respecter la casse",true);final JCheckBox hidden=new JCheckBox("Inclure les éléments cachés");final DefaultListModel<NameHit>hits=new DefaultListModel<>();final JList<NameHit>list=new JList<>(hits);final JLabel info=new JLabel("Prêt.");final JButton analyse=new JButton("Analyser");final JButton apply=new JButton("Appliquer");
        /**
         * Changing the operation clears the hits, because destinations were computed for the
         * previous operation. The new-name field is enabled only for renaming.
         */
        RenameDeleteDialog(){super(Main.this,"Renommer ou supprimer",true);setSize(880,650);setLocationRelativeTo(Main.this);setLayout(new BorderLayout(8,8));((JComponent)getContentPane()).setBorder(new EmptyBorder(12,12,12,12));JPanel top=new JPanel(new GridBagLayout());GridBagConstraints c=new GridBagConstraints();c.insets=new Insets(4,5,4,5);c.fill=GridBagConstraints.HORIZONTAL;rdRow(top,c,0,"Dossier racine",dir,button("Parcourir…",e->{JFileChooser chooser=new JFileChooser(existingParent(dir.getText()));chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);if(chooser.showOpenDialog(this)==JFileChooser.APPROVE_OPTION)dir.setText(chooser.getSelectedFile().getAbsolutePath());}));rdRow(top,c,1,"Opération",operation,new JLabel("La suppression reste récupérable"));rdRow(top,c,2,"Nom recherché",findName,new JLabel("facultatif si une extension est indiquée"));rdRow(top,c,3,"Nouveau nom",replaceName,new JLabel("groupes regex : $1, $2…"));rdRow(top,c,4,"Extensions",extensions,new JLabel("ex. txt, .java, jpg,png ; vide = toutes"));rdRow(top,c,5,"Dossiers exclus",excludes,new JLabel("séparés par virgules"));c.gridx=1;c.gridy=6;c.gridwidth=2;JPanel options=new JPanel(new WrappingFlowLayout(FlowLayout.LEFT,8,0));options.add(files);options.add(folders);options.add(regex);options.add(caseSensitive);options.add(hidden);top.add(options,c);add(top,BorderLayout.NORTH);list.setCellRenderer(new DefaultListCellRenderer(){@Override public Component getListCellRendererComponent(JList<?>l,Object value,int i,boolean s,boolean f){JLabel label=(JLabel)super.getListCellRendererComponent(l,value,i,s,f);NameHit hit=(NameHit)value;label.setText(hit.relative+(hit.destination==null?"  →  corbeille":"  →  "+hit.destination.getFileName()));return label;}});add(new JScrollPane(list),BorderLayout.CENTER);JPanel south=new JPanel(new BorderLayout());JPanel buttons=new JPanel(new FlowLayout(FlowLayout.RIGHT));buttons.add(analyse);buttons.add(apply);buttons.add(button("Fermer",e->dispose()));south.add(info,BorderLayout.CENTER);south.add(buttons,BorderLayout.EAST);add(south,BorderLayout.SOUTH);apply.setEnabled(false);analyse.addActionListener(e->scanNames());apply.addActionListener(e->applyNames());operation.addActionListener(e->{replaceName.setEnabled(operation.getSelectedIndex()==0);hits.clear();apply.setEnabled(false);});}
        void rdRow(JPanel panel,GridBagConstraints c,int y,String label,Component field,Component tail){c.gridy=y;c.gridx=0;c.gridwidth=1;c.weightx=0;panel.add(new JLabel(label),c);c.gridx=1;c.weightx=1;panel.add(field,c);c.gridx=2;c.weightx=0;panel.add(tail,c);}
        /**
         * The emptiness test is needed because an empty path resolves to the working directory,
         * which exists.
         */
        Path rdRoot(){Path p=Paths.get(dir.getText().trim()).toAbsolutePath().normalize();if(dir.getText().trim().isEmpty()||!Files.isDirectory(p))throw new IllegalArgumentException("Le dossier racine est introuvable.");return p;}
        /**
         * With no name given, an extension filter is required, and every name matches through
         * ".+", once as a whole. Without the regex option the text is quoted, so it matches literally.
         */
        Pattern namePattern(){String query=findName.getText();if(query.isEmpty()){if(parseExtensions(extensions.getText()).isEmpty())throw new IllegalArgumentException("Indiquez un nom ou au moins une extension.");query=".+";}else if(!regex.isSelected())query=Pattern.quote(query);int flags=caseSensitive.isSelected()?0:Pattern.CASE_INSENSITIVE|Pattern.UNICODE_CASE;return Pattern.compile(query,flags);}        Set<String>rdExcluded(){Set<String>s=new HashSet<>();for(String p:excludes.getText().split("[,;]"))if(!p.trim().isEmpty())s.add(p.trim().toLowerCase(Locale.ROOT));return s;}
        void scanNames(){Path root;Pattern pattern;try{root=rdRoot();pattern=namePattern();if(!files.isSelected()&&!folders.isSelected())throw new IllegalArgumentException("Sélectionnez fichiers et/ou dossiers.");}catch(Exception e){JOptionPane.showMessageDialog(this,e.getMessage(),getTitle(),JOptionPane.ERROR_MESSAGE);return;}
            // The extension set and the deleting flag are fixed before the walk. Later changes to
            // the operation combo do not affect the running analysis.
            hits.clear();analyse.setEnabled(false);info.setText("Analyse…");Set<String>excluded=rdExcluded();Set<String>allowedExtensions=parseExtensions(extensions.getText());boolean deleting=operation.getSelectedIndex()!=0;
            // This task lives in a local variable, not in Main.worker, so the main window's cancel
            // controls do not reach it.
            SwingWorker<List<NameHit>,NameHit>worker=new SwingWorker<List<NameHit>,NameHit>(){
                @Override protected List<NameHit>doInBackground()throws Exception{List<NameHit>out=new ArrayList<>();Files.walkFileTree(root,new SimpleFileVisitor<Path>(){
                    boolean accept(Path p){if(!hidden.isSelected()&&isHidden(p))return false;return true;}
                    // Null when the name does not match or the new name is not a plain file name
                    NameHit hit(Path p){String name=p.getFileName().toString();Matcher matcher=pattern.matcher(name);if(!matcher.find())return null;Path destination=null;if(!deleting){String replacement=regex.isSelected()?matcher.replaceAll(replaceName.getText()):matcher.replaceAll(Matcher.quoteReplacement(replaceName.getText()));if(replacement.isEmpty()||replacement.equals(".")||replacement.equals("..")||replacement.contains("/")||replacement.contains("\\"))return null;destination=p.resolveSibling(replacement);}return new NameHit(p,root.relativize(p).toString(),destination,Files.isDirectory(p));}
                    // A folder can only be a hit when no extension filter is set. A folder matched
                    // for deletion is not entered, since it goes as a whole. A folder matched for
                    // renaming is still walked, so its children are listed under their current
                    // paths.
                    @Override public FileVisitResult preVisitDirectory(Path dir,BasicFileAttributes attrs)throws IOException{if(dir.equals(root))return FileVisitResult.CONTINUE;if(excluded.contains(dir.getFileName().toString().toLowerCase(Locale.ROOT))||!accept(dir))return FileVisitResult.SKIP_SUBTREE;if(folders.isSelected()&&allowedExtensions.isEmpty()){NameHit hit=hit(dir);if(hit!=null){out.add(hit);publish(hit);if(deleting)return FileVisitResult.SKIP_SUBTREE;}}return FileVisitResult.CONTINUE;}
                    // The extension filter applies to files only, and an empty filter accepts
                    // every file.
                    @Override public FileVisitResult visitFile(Path file,BasicFileAttributes attrs){if(files.isSelected()&&accept(file)&&(allowedExtensions.isEmpty()||allowedExtensions.contains(extension(file)))){NameHit hit=hit(file);if(hit!=null){out.add(hit);publish(hit);}}return FileVisitResult.CONTINUE;}
                    @Override public FileVisitResult visitFileFailed(Path file,IOException e){return FileVisitResult.CONTINUE;}
                });return out;}
                @Override protected void process(List<NameHit>values){for(NameHit h:values)hits.addElement(h);info.setText(hits.size()+" élément(s)…");}
                // If the walk failed, the partial hits are removed so nothing can be applied from
                // an incomplete list.
                @Override protected void done(){try{get();}catch(Exception e){hits.clear();showError("Analyse impossible",rootCause(e));}analyse.setEnabled(true);apply.setEnabled(hits.size()>0);info.setText(hits.size()+" élément(s) concerné(s).");}
            };worker.execute();
        }
        // Deepest paths are handled first so children move before their parents
        void applyNames(){if(hits.isEmpty())return;boolean deleting=operation.getSelectedIndex()!=0;boolean direct=operation.getSelectedIndex()==2;String action=direct?"SUPPRESSION DÉFINITIVE de "+hits.size()+" élément(s) ?\n\nCette action est irréversible.":deleting?"Déplacer "+hits.size()+" élément(s) dans une corbeille récupérable ?":"Renommer "+hits.size()+" élément(s) ?";if(JOptionPane.showConfirmDialog(this,action,getTitle(),JOptionPane.YES_NO_OPTION,JOptionPane.WARNING_MESSAGE)!=JOptionPane.YES_OPTION)return;Path root;try{root=rdRoot();}catch(Exception e){JOptionPane.showMessageDialog(this,e.getMessage());return;}List<NameHit>items=Collections.list(hits.elements());items.sort((a,b)->Integer.compare(b.path.getNameCount(),a.path.getNameCount()));Path trash=root.resolve(".jfile-trash-"+new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date()));int ok=0,errors=0;for(NameHit h:items){try{if(direct)deleteRecursively(h.path);else{Path destination=deleting?trash.resolve(root.relativize(h.path)):h.destination;if(deleting)Files.createDirectories(destination.getParent());else if(Files.exists(destination))throw new FileAlreadyExistsException(destination.toString());Files.move(h.path,destination);}ok++;}catch(Exception e){errors++;}}
            // deleteRecursively walks a real folder bottom-up, deleting files and then each folder
            // after its contents. A failure to read a folder is rethrown. A symbolic link is
            // deleted itself, never its target.
            JOptionPane.showMessageDialog(this,ok+" élément(s) traité(s), "+errors+" erreur(s)."+(deleting&&!direct?"\n\nCorbeille : "+trash:""),getTitle(),errors>0?JOptionPane.WARNING_MESSAGE:JOptionPane.INFORMATION_MESSAGE);hits.clear();apply.setEnabled(false);info.setText("Terminé.");}        void deleteRecursively(Path target)throws IOException{if(Files.isDirectory(target,LinkOption.NOFOLLOW_LINKS))Files.walkFileTree(target,new SimpleFileVisitor<Path>(){@Override public FileVisitResult visitFile(Path file,BasicFileAttributes attrs)throws IOException{Files.delete(file);return FileVisitResult.CONTINUE;}@Override public FileVisitResult postVisitDirectory(Path dir,IOException error)throws IOException{if(error!=null)throw error;Files.delete(dir);return FileVisitResult.CONTINUE;}});else Files.delete(target);}
    }
    /**
     * destination is null for both delete operations, which the renderer shows as trash even for
     * permanent deletion.
     */
    private static final class NameHit{final Path path;final Path destination;final String relative;final boolean directory;NameHit(Path path,String relative,Path destination,boolean directory){this.path=path;this.relative=relative;this.destination=destination;this.directory=directory;}@Override public String toString(){return relative;}}

    /**
     * Finds text or a regex in files matched by a glob and replaces it. Analysis lists files with
     * their match counts; replacing reads each listed file again and rewrites it.
     */
    private final class TextReplaceDialog extends JDialog {
        final JTextField dir=new JTextField(rootField.getText());final JTextField glob=new JTextField("*.txt");final JTextField excludes=new JTextField(excludeField.getText());final JTextArea find=new JTextArea(5,50);final JTextArea replacement=new JTextArea(5,50);final JCheckBox regex=new JCheckBox("Expression régulière");final JCheckBox caseSensitive=new JCheckBox("Respecter la casse",true);final JCheckBox wholeWord=new JCheckBox("Mots entiers");final JCheckBox hidden=new JCheckBox("Inclure les fichiers cachés");final JCheckBox backup=new JCheckBox("Créer une sauvegarde",true);final DefaultListModel<TextHit>hits=new DefaultListModel<>();final JList<TextHit>list=new JList<>(hits);final JLabel info=new JLabel("Prêt.");final JButton analyse=new JButton("Analyser");final JButton apply=new JButton("Remplacer dans les fichiers");SwingWorker<?,?>task;
        /**
         * The whole-word box is disabled in regex mode, because expression only adds the word
         * guards around literal text.
         */
        TextReplaceDialog(){super(Main.this,"Remplacer un bloc de texte",true);setSize(900,720);setLocationRelativeTo(Main.this);setLayout(new BorderLayout(8,8));((JComponent)getContentPane()).setBorder(new EmptyBorder(12,12,12,12));JPanel top=new JPanel(new GridBagLayout());GridBagConstraints c=new GridBagConstraints();c.insets=new Insets(3,5,3,5);c.fill=GridBagConstraints.HORIZONTAL;addTextRow(top,c,0,"Dossier",dir,button("Parcourir…",e->{JFileChooser chooser=new JFileChooser(existingParent(dir.getText()));chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);if(chooser.showOpenDialog(this)==JFileChooser.APPROVE_OPTION)dir.setText(chooser.getSelectedFile().getAbsolutePath());}));addTextRow(top,c,1,"Fichiers (glob)",glob,new JLabel("ex. *.java, **/*.json"));addTextRow(top,c,2,"Dossiers exclus",excludes,new JLabel("séparés par virgules"));c.gridx=0;c.gridy=3;c.weightx=0;c.anchor=GridBagConstraints.NORTHWEST;top.add(new JLabel("Texte / regex"),c);c.gridx=1;c.gridwidth=2;c.weightx=1;top.add(new JScrollPane(find),c);c.gridx=0;c.gridy=4;c.gridwidth=1;c.weightx=0;top.add(new JLabel("Remplacement"),c);c.gridx=1;c.gridwidth=2;c.weightx=1;top.add(new JScrollPane(replacement),c);c.gridx=1;c.gridy=5;c.gridwidth=2;JPanel opts=new JPanel(new WrappingFlowLayout(FlowLayout.LEFT,8,0));opts.add(regex);opts.add(caseSensitive);opts.add(wholeWord);opts.add(hidden);opts.add(backup);top.add(opts,c);add(top,BorderLayout.NORTH);list.setCellRenderer(new DefaultListCellRenderer(){@Override public Component getListCellRendererComponent(JList<?>l,Object value,int i,boolean s,boolean f){JLabel label=(JLabel)super.getListCellRendererComponent(l,value,i,s,f);TextHit h=(TextHit)value;label.setText(h.relative+"  —  "+h.count+" occurrence(s)");return label;}});add(new JScrollPane(list),BorderLayout.CENTER);JPanel south=new JPanel(new BorderLayout());JPanel buttons=new JPanel(new FlowLayout(FlowLayout.RIGHT));buttons.add(analyse);buttons.add(apply);buttons.add(button("Fermer",e->dispose()));south.add(info,BorderLayout.CENTER);south.add(buttons,BorderLayout.EAST);add(south,BorderLayout.SOUTH);apply.setEnabled(false);analyse.addActionListener(e->scanText());apply.addActionListener(e->replaceText());regex.addActionListener(e->wholeWord.setEnabled(!regex.isSelected()));}
        void addTextRow(JPanel panel,GridBagConstraints c,int y,String label,JTextField field,Component tail){c.gridy=y;c.gridx=0;c.gridwidth=1;c.weightx=0;panel.add(new JLabel(label),c);c.gridx=1;c.weightx=1;panel.add(field,c);c.gridx=2;c.weightx=0;panel.add(tail,c);}
        /**
         * The whole-word guards reject a neighbouring letter, digit or underscore. For example
         * "cat" matches in "cat." but not in "concat" or "cat_1". MULTILINE lets ^ and $ match at
         * each line in regex mode.
         */
        Pattern expression(){String query=find.getText();if(query.isEmpty())throw new IllegalArgumentException("Le texte recherché est vide.");if(!regex.isSelected())query=Pattern.quote(query);if(wholeWord.isSelected()&&!regex.isSelected())query="(?<![\\p{L}\\p{N}_])"+query+"(?![\\p{L}\\p{N}_])";int flags=Pattern.MULTILINE;if(!caseSensitive.isSelected())flags|=Pattern.CASE_INSENSITIVE|Pattern.UNICODE_CASE;return Pattern.compile(query,flags);}
        Path rootPath(){Path p=Paths.get(dir.getText().trim()).toAbsolutePath().normalize();if(dir.getText().trim().isEmpty()||!Files.isDirectory(p))throw new IllegalArgumentException("Dossier introuvable.");return p;}
        Set<String>excluded(){Set<String>s=new HashSet<>();for(String p:excludes.getText().split("[,;]"))if(!p.trim().isEmpty())s.add(p.trim().toLowerCase(Locale.ROOT));return s;}
        void busy(boolean on){analyse.setEnabled(!on);apply.setEnabled(!on&&hits.size()>0);}
        // Files over 50 MB or containing a NUL byte are skipped
        void scanText(){Path root;Pattern pattern;PathMatcher matcher;try{root=rootPath();pattern=expression();String g=glob.getText().trim();if(g.isEmpty())throw new IllegalArgumentException("Le filtre de fichiers est vide.");matcher=FileSystems.getDefault().getPathMatcher("glob:"+g);}catch(Exception e){JOptionPane.showMessageDialog(this,e.getMessage(),getTitle(),JOptionPane.ERROR_MESSAGE);return;}hits.clear();busy(true);info.setText("Analyse…");Set<String>ex=excluded();task=new SwingWorker<List<TextHit>,TextHit>(){@Override protected List<TextHit>doInBackground()throws Exception{List<TextHit>out=new ArrayList<>();Files.walkFileTree(root,new SimpleFileVisitor<Path>(){@Override public FileVisitResult preVisitDirectory(Path d,BasicFileAttributes a)throws IOException{if(isCancelled())return FileVisitResult.TERMINATE;if(!d.equals(root)&&(ex.contains(d.getFileName().toString().toLowerCase(Locale.ROOT))||(!hidden.isSelected()&&isHidden(d))))return FileVisitResult.SKIP_SUBTREE;return FileVisitResult.CONTINUE;}@Override public FileVisitResult visitFile(Path f,BasicFileAttributes a)throws IOException{if(!(matcher.matches(f.getFileName())||matcher.matches(root.relativize(f)))||a.size()>50*1024*1024||(!hidden.isSelected()&&isHidden(f)))return FileVisitResult.CONTINUE;byte[]bytes=Files.readAllBytes(f);for(byte b:bytes)if(b==0)return FileVisitResult.CONTINUE;String content=new String(bytes,charsetOf(bytes));Matcher m=pattern.matcher(content);int n=0;while(m.find())n++;if(n>0){TextHit hit=new TextHit(f,root.relativize(f).toString(),n);out.add(hit);publish(hit);}return FileVisitResult.CONTINUE;}@Override public FileVisitResult visitFileFailed(Path f,IOException e){return FileVisitResult.CONTINUE;}});return out;}@Override protected void process(List<TextHit>values){for(TextHit h:values)hits.addElement(h);info.setText(hits.size()+" fichier(s) concerné(s)…");}@Override protected void done(){busy(false);info.setText(hits.size()+" fichier(s), "+total()+" occurrence(s).");}};task.execute();}
        /**
         * This sums the scan's counts, which also appear in the replace confirmation.
         */
        int total(){int n=0;for(int i=0;i<hits.size();i++)n+=hits.get(i).count;return n;}
        // A file that is not valid UTF-8 is read and written back as ISO-8859-1, which keeps each of its bytes
        Charset charsetOf(byte[]bytes){try{StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes));return StandardCharsets.UTF_8;}catch(CharacterCodingException e){return StandardCharsets.ISO_8859_1;}}
        /**
         * The replacement is recomputed from each file's current content, not from the counts
         * found by the scan, and written in the charset the file was read in; a replacement that
         * charset cannot hold is an error and leaves the file as it was. A backup of the original
         * bytes is taken before the temp file replaces the file.
         */
        void replaceText(){Pattern pattern;Path root;try{pattern=expression();root=rootPath();}catch(Exception e){JOptionPane.showMessageDialog(this,e.getMessage());return;}if(JOptionPane.showConfirmDialog(this,"Remplacer "+total()+" occurrence(s) dans "+hits.size()+" fichier(s) ?\n\n"+(backup.isSelected()?"Une sauvegarde sera créée.":"Aucune sauvegarde ne sera créée."),getTitle(),JOptionPane.YES_NO_OPTION,JOptionPane.WARNING_MESSAGE)!=JOptionPane.YES_OPTION)return;List<TextHit>targets=Collections.list(hits.elements());String replacementText=replacement.getText();String stamp=new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date());Path backupRoot=root.resolve(".jfile-text-backup-"+stamp);busy(true);task=new SwingWorker<int[],Integer>(){@Override protected int[]doInBackground(){int ok=0,errors=0;for(int i=0;i<targets.size();i++){TextHit h=targets.get(i);try{byte[]bytes=Files.readAllBytes(h.path);Charset charset=charsetOf(bytes);String old=new String(bytes,charset);String value=regex.isSelected()?pattern.matcher(old).replaceAll(replacementText):pattern.matcher(old).replaceAll(Matcher.quoteReplacement(replacementText));if(!charset.newEncoder().canEncode(value))throw new CharacterCodingException();if(backup.isSelected()){Path b=backupRoot.resolve(root.relativize(h.path));Files.createDirectories(b.getParent());Files.copy(h.path,b,StandardCopyOption.REPLACE_EXISTING,StandardCopyOption.COPY_ATTRIBUTES);}Path temp=Files.createTempFile(h.path.getParent(),".jfile-text-",".tmp");try{Files.write(temp,value.getBytes(charset));try{Files.move(temp,h.path,StandardCopyOption.REPLACE_EXISTING,StandardCopyOption.ATOMIC_MOVE);}catch(AtomicMoveNotSupportedException e){Files.move(temp,h.path,StandardCopyOption.REPLACE_EXISTING);}}finally{Files.deleteIfExists(temp);}ok++;}catch(Exception e){errors++;}publish(i+1);}return new int[]{ok,errors};}@Override protected void process(List<Integer>values){info.setText("Remplacement "+values.get(values.size()-1)+"/"+targets.size()+"…");}@Override protected void done(){try{int[]r=get();JOptionPane.showMessageDialog(TextReplaceDialog.this,r[0]+" fichier(s) modifié(s), "+r[1]+" erreur(s)."+(backup.isSelected()?"\nSauvegarde : "+backupRoot:""));hits.clear();info.setText("Terminé.");}catch(Exception e){showError("Remplacement de texte impossible",rootCause(e));}finally{busy(false);}}};task.execute();}
    }
    /**
     * count is the number of matches at scan time. It is used for display and the confirmation
     * total only.
     */
    private static final class TextHit{final Path path;final String relative;final int count;TextHit(Path path,String relative,int count){this.path=path;this.relative=relative;this.count=count;}@Override public String toString(){return relative;}}

    /**
     * Only selected can change, and only the model's tick rules change it. state() puts identical
     * before read-only, so an identical read-only file shows "Déjà identique".
     */
    private static final class Candidate{final Path path;final String relative;final long bytes;final long modified;final boolean identical;final boolean readOnly;boolean selected;Candidate(Path path,String relative,long bytes,long modified,boolean identical,boolean readOnly,boolean selected){this.path=path;this.relative=relative;this.bytes=bytes;this.modified=modified;this.identical=identical;this.readOnly=readOnly;this.selected=selected;}String state(){return identical?"Déjà identique":readOnly?"Lecture seule":"À remplacer";}}
    /**
     * This is an inner class so its tick rules can read includeReadOnly and call updateSummary on
     * the window. setRows copies the incoming list.
     */
    private final class CandidateModel extends AbstractTableModel{final String[]cols={"Inclure","Chemin relatif","Taille","Modifié","État"};List<Candidate>rows=new ArrayList<>();
        /**
         * Only column 0 is editable, and only under the same rule as the scan's initial tick:
         * never for identical files, and for read-only ones only when they are included.
         */
        @Override public int getRowCount(){return rows.size();}@Override public int getColumnCount(){return cols.length;}@Override public String getColumnName(int c){return cols[c];}@Override public Class<?> getColumnClass(int c){return c==0?Boolean.class:String.class;}@Override public boolean isCellEditable(int r,int c){return c==0&&!rows.get(r).identical&&(!rows.get(r).readOnly||includeReadOnly.isSelected());}
        @Override public Object getValueAt(int r,int c){Candidate k=rows.get(r);switch(c){case 0:return k.selected;case 1:return k.relative;case 2:return size(k.bytes);case 3:return date(k.modified);default:return k.state();}}
        /**
         * Boolean.TRUE.equals turns a null value into an untick. Every accepted edit recounts the
         * summary.
         */
        @Override public void setValueAt(Object v,int r,int c){if(c==0&&isCellEditable(r,c)){rows.get(r).selected=Boolean.TRUE.equals(v);fireTableCellUpdated(r,c);updateSummary();}}
        /**
         * selectAll and invert skip rows that cannot be ticked, so identical files stay unticked
         * and read-only ones do too unless included.
         */
        Candidate row(int i){return rows.get(i);}void setRows(List<Candidate>n){rows=new ArrayList<>(n);fireTableDataChanged();}List<Candidate>selected(){List<Candidate>r=new ArrayList<>();for(Candidate c:rows)if(c.selected)r.add(c);return r;}void selectAll(boolean v){for(Candidate c:rows)if(!c.identical&&(!c.readOnly||includeReadOnly.isSelected()))c.selected=v;fireTableDataChanged();updateSummary();}void invert(){for(Candidate c:rows)if(!c.identical&&(!c.readOnly||includeReadOnly.isSelected()))c.selected=!c.selected;fireTableDataChanged();updateSummary();}
        /**
         * Each row's tick is set from scratch: the extension must be listed and the row must be
         * tickable.
         */
        void selectExtensions(Set<String>exts){for(Candidate c:rows)c.selected=exts.contains(extension(c.path))&&!c.identical&&(!c.readOnly||includeReadOnly.isSelected());fireTableDataChanged();updateSummary();}
    }
    /**
     * status is always set to "replaced" or "error". backup stays null when no copy was made, and
     * error holds the exception message.
     */
    private static final class Record{final String target;String status;String backup;String error;Record(String t){target=t;}}
    /**
     * The JSON is built by hand. esc handles only backslash, double quote, CR and LF; for example
     * C:\a"b becomes C:\\a\"b. The date is local time with no zone. A missing backup root is
     * written as null.
     */
    private static final class Result{int success;int errors;int cancelled;Path log;final List<Record>records=new ArrayList<>();String toJson(Path source,Path root,Path backup){StringBuilder b=new StringBuilder();b.append("{\n  \"date\": \"").append(esc(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date()))).append("\",\n");b.append("  \"source\": \"").append(esc(source.toString())).append("\",\n");b.append("  \"root\": \"").append(esc(root.toString())).append("\",\n");b.append("  \"backupRoot\": ").append(backup==null?"null":"\""+esc(backup.toString())+"\"").append(",\n  \"records\": [\n");for(int i=0;i<records.size();i++){Record r=records.get(i);b.append("    {\"target\": \"").append(esc(r.target)).append("\", \"status\": \"").append(r.status).append("\", \"backup\": ").append(r.backup==null?"null":"\""+esc(r.backup)+"\"").append(", \"error\": ").append(r.error==null?"null":"\""+esc(r.error)+"\"").append("}").append(i+1<records.size()?",":"").append("\n");}b.append("  ]\n}\n");return b.toString();}static String esc(String t){return t.replace("\\","\\\\").replace("\"","\\\"").replace("\r","\\r").replace("\n","\\n");}}
    /**
     * The file sits in the home folder. load returns an empty set when the file is missing or
     * unreadable, and save overwrites it, ignoring write errors.
     */
    private static final class PreferencesFile{final Path file=Paths.get(System.getProperty("user.home"),".jfile-replacement.properties");Properties load(){Properties p=new Properties();if(Files.isRegularFile(file))try(InputStream in=Files.newInputStream(file)){p.load(in);}catch(IOException ignored){}return p;}void save(Properties p){try(OutputStream out=Files.newOutputStream(file)){p.store(out,"JFile Studio");}catch(IOException ignored){}}}
    /**
     * A FlowLayout whose panel asks for the height of all the lines it wraps onto, at the width it
     * has, and for no more than that width. Its parents size it before it is laid out, so each new
     * width makes it ask them again.
     */
    private static final class WrappingFlowLayout extends FlowLayout{private int width=-1;WrappingFlowLayout(int align,int hgap,int vgap){super(align,hgap,vgap);}
        @Override public Dimension preferredLayoutSize(Container target){return wrapped(target,super.preferredLayoutSize(target));}
        @Override public Dimension minimumLayoutSize(Container target){return wrapped(target,super.minimumLayoutSize(target));}
        /**
         * Before the first layout the width is 0, so the single-row size is returned. For example,
         * width 300, no insets and hgap 10 give max 280; two components 150 wide do not fit
         * together (300 > 280), so the height covers two rows plus the vertical gaps.
         */
        private Dimension wrapped(Container target,Dimension line){if(target.getWidth()==0)return line;Insets in=target.getInsets();int max=target.getWidth()-in.left-in.right-2*getHgap(),x=0,lineHeight=0,height=0;for(Component c:target.getComponents()){if(!c.isVisible())continue;Dimension d=c.getPreferredSize();if(x>0&&x+d.width>max){height+=lineHeight+getVgap();x=0;lineHeight=0;}x+=(x>0?getHgap():0)+d.width;lineHeight=Math.max(lineHeight,d.height);}return new Dimension(Math.min(line.width,target.getWidth()),height+lineHeight+in.top+in.bottom+2*getVgap());}
        /**
         * width starts at -1, so the first layout always schedules one revalidate. An unchanged
         * width schedules none, which prevents a layout loop.
         */
        @Override public void layoutContainer(Container target){super.layoutContainer(target);if(target.getWidth()!=width){width=target.getWidth();SwingUtilities.invokeLater(target::revalidate);}}
    }

    /**
     * The splash stays up for a fixed 3 seconds on the main thread, however far the image loader
     * has got, and is hidden before the window is built.
     */
    public static void main(String[] args){
		 	CL_SplashScreen splash = new CL_SplashScreen();
	        splash.setUndecorated(true);
	        splash.positionAtCenter(1, 1);
			splash.setVisible(true);
			CL_AsyncImageLoader loader = new CL_AsyncImageLoader(splash);
			loader.start();
			try {
				Thread.sleep(3000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			splash.setVisible(false);

        // Opens the publisher's page in the browser on about one launch in twenty
        if(new Random().nextInt(20) == 0 && Desktop.isDesktopSupported()){
      		   Desktop desktop = Desktop.getDesktop();
      		   if (desktop.isSupported(Desktop.Action.BROWSE)) {
      		    // If browsing fails, the stack trace is printed and startup continues.
      		    try {
      		         desktop.browse(new URI("https://redirections.acmesoft.example/redirections.aspx?SOFTWARE=KF0"));
      		      } catch (Exception e1) {
      		         e1.printStackTrace();
      		      }
      		   }
        }
        // The look and feel is set on the event thread before Main is built, so its components
        // take it. If setting it fails, the default is kept.
        SwingUtilities.invokeLater(()->{try{UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());}catch(Exception ignored){}new Main().setVisible(true);});
    }
}
