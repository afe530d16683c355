/*
 * Shows a Swing window for choosing a PPML input file, an optional preload file, a page range and
 * conversion options, then runs the conversion as a separate JVM that executes manifest.jar. The
 * constructor builds three tabs plus a logo column and seeds most controls from a per-user
 * Preferences node. actionPerformed routes every button, checkbox, radio and combo event by its
 * action command string. For most toggles it writes the new value back to the same node. On
 * Convert it builds the child command line from the current control state, waits for the child,
 * loads its log into the Messages tab and can open the produced PDF in a platform viewer; message
 * shows modal alerts along the way.
 */
package net.dalvebex.gui.checkPPML;

import com.ice.jni.registry.Registry;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileReader;
import java.util.Vector;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import net.dalvebex.checkPPML.ManifestGenerator;
import net.dalvebex.checkPPML.PDFContent;

/**
 * Frame for checking a PPML file.
 */
public class CheckPPML extends JFrame implements ActionListener {
    
  /**
   * Input widgets that actionPerformed reads directly when it assembles the child command line, so
   * their contents at click time decide the run.
   */
  private JTextField inputFileName;
  private JTextField preloadFileName;
  private JCheckBox showOutput;
  private JCheckBox outputManifestFile;
  private JCheckBox checkEPS;
  private JRadioButton distiller;
  private JRadioButton ghostscript;
  private JCheckBox fixProlog;
  /**
   * Index 0 is "Default", which adds no -Xmx flag; every other entry is passed as the heap size,
   * e.g. "512m" becomes -Xmx512m.
   */
  private JComboBox memorySelector;
  private JTextField fileNameSuffix;
  private JTextField fromPage;
  private JTextField toPage;
  private JTextArea messages;
  /**
   * Tab index 2 is the Messages tab, which the convert handler selects whenever it has loaded log
   * text.
   */
  private JTabbedPane tabs;
  
  /**
   * One node shared by the constructor, which reads initial values with fallbacks, and
   * actionPerformed, which stores choices under keys such as useDistiller, checkEPS, memorySize,
   * lastDir and lastPreloadDir.
   */
  private Preferences prefs = Preferences.userNodeForPackage(CheckPPML.class);
  
  /**
   * The constructor packs and shows the frame itself, so constructing it is enough to start the
   * GUI.
   */
  public static void main(String[] args){
      new CheckPPML();
  }
    
  /**
   * Resolves the Windows .pdf association in two steps: the default value of
   * HKEY_CLASSES_ROOT\.pdf names a handler, and that handler's Shell\Open\Command default value is
   * the command template containing %1. Any exception during the lookup, such as a missing key, is
   * swallowed and yields null, as does a non-Windows system.
   */
  public String getViewer() {
      if (runningOnWindows())
	  try {
	      String handler =
		  Registry.HKEY_CLASSES_ROOT.openSubKey(".pdf").getDefaultValue();
	      return Registry.
		      HKEY_CLASSES_ROOT.openSubKey(handler).
		      openSubKey("Shell").openSubKey("Open").openSubKey("Command").getDefaultValue();
	  } catch (Exception e) {}
      return null;
  }
  
  /**
   * Calls PDFContent.useDistiller before PDFContent.getPath and returns true only when the path is
   * non-null; the constructor uses the result as the default for the useDistiller preference.
   */
  static boolean distillerInstalled() { 
    PDFContent.useDistiller();
    if (PDFContent.getPath() != null)
      return true;
    return false;
    }
    
  /**
   * Recursively sets opacity on c and on each JComponent descendant, so the tab backgrounds show
   * through the panels. JTextField children and anything beneath them are skipped and keep their
   * own painted background; non-JComponent children are skipped too.
   */
  public void makeOpaque(JComponent c, boolean opaque) {
    int count = c.getComponentCount();
    c.setOpaque(opaque);
    for (int i=0;i<count;i++) {
      Component child = c.getComponent(i);
      if (!(child instanceof JTextField) && child instanceof JComponent)
	makeOpaque((JComponent)child,opaque);
      }
    }
    
  /**
   * Builds every panel first, then assembles the tabs and content pane, wires the buttons, and
   * only then packs and shows the frame, so sizes are computed from the finished tree.
   */
  public CheckPPML(){
    super("CheckPPML - " + ManifestGenerator.getVersion());
    
    // Input section
    JLabel inputSection = new JLabel("Input:");
    Font normalFont = inputSection.getFont();
    // Section headings are 1.2 times the default label size, e.g. a 12-point font becomes 14.4
    // points.
    Font headerFont = normalFont.deriveFont(normalFont.getSize2D() * 1.2F);
    inputSection.setFont(headerFont);
    inputSection.setAlignmentX(Component.LEFT_ALIGNMENT);
    
    // File name panel
    JPanel filePanel = new JPanel();
    filePanel.setLayout(new BoxLayout(filePanel,BoxLayout.X_AXIS));
    filePanel.setAlignmentX(Component.LEFT_ALIGNMENT);
    JLabel inputLabel = new JLabel("File:");
    // The fixed width of 60 gives every row label the same width so the fields beside them line up
    // in one column; getHeight is still 0 here because the label has not been laid out.
    inputLabel.setPreferredSize(new Dimension(60,inputLabel.getHeight()));
    inputFileName = new JTextField("",30);
    JButton browseButton = new JButton("...");
    filePanel.add(Box.createRigidArea(new Dimension(10,0)));
    filePanel.add(inputLabel);
    filePanel.add(Box.createRigidArea(new Dimension(5,0)));
    filePanel.add(inputFileName);
    filePanel.add(Box.createRigidArea(new Dimension(5,0)));
    filePanel.add(browseButton);
    // Width may grow to 2000, but height is pinned to the preferred height so the vertical
    // BoxLayout of the input panel does not stretch this row.
    filePanel.setMaximumSize(
      new Dimension(2000,(int)filePanel.getPreferredSize().getHeight()));
    
    // Preload file name panel
    JPanel preloadPanel = new JPanel();
    preloadPanel.setLayout(new BoxLayout(preloadPanel,BoxLayout.X_AXIS));
    preloadPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
    JLabel preloadLabel = new JLabel("Preload:");
    preloadLabel.setPreferredSize(
      new Dimension(60,preloadLabel.getHeight()));
    preloadFileName = new JTextField("",30);
    JButton preloadBrowseButton = new JButton("...");
    preloadPanel.add(Box.createRigidArea(new Dimension(10,0)));
    preloadPanel.add(preloadLabel);
    preloadPanel.add(Box.createRigidArea(new Dimension(5,0)));
    preloadPanel.add(preloadFileName);
    preloadPanel.add(Box.createRigidArea(new Dimension(5,0)));
    preloadPanel.add(preloadBrowseButton);
    preloadPanel.setMaximumSize(
      new Dimension(2000,(int)preloadPanel.getPreferredSize().getHeight()));
      
    // Print range panel
    JPanel rangePanel = new JPanel();
    rangePanel.setLayout(new BoxLayout(rangePanel,BoxLayout.Y_AXIS));
    rangePanel.setAlignmentX(Component.LEFT_ALIGNMENT);
    JLabel rangeLabel = new JLabel("Print range:");
    rangeLabel.setFont(headerFont);
    
    JPanel rangeStartPanel = new JPanel();
    rangeStartPanel.setLayout(new BoxLayout(rangeStartPanel,BoxLayout.X_AXIS));
    rangeStartPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
    JLabel fromPageLabel = new JLabel("From:");
    // Starts at page 1 when no value is stored; the convert handler always sends this text after
    // -from.
    fromPage = new JTextField(prefs.get("fromPage","1"),5);
    fromPageLabel.setPreferredSize(
      new Dimension(60,fromPageLabel.getHeight()));
    rangeStartPanel.add(Box.createRigidArea(new Dimension(10,0)));
    rangeStartPanel.add(fromPageLabel); 
    rangeStartPanel.add(Box.createRigidArea(new Dimension(5,0)));
    rangeStartPanel.add(fromPage);
    rangeStartPanel.add(Box.createRigidArea(new Dimension(5,0)));
    // Pinning the maximum to the preferred size keeps BoxLayout from widening this short row.
    rangeStartPanel.setMaximumSize(rangeStartPanel.getPreferredSize());

    JPanel rangeEndPanel = new JPanel();
    rangeEndPanel.setLayout(new BoxLayout(rangeEndPanel,BoxLayout.X_AXIS));
    rangeEndPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
    JLabel toPageLabel = new JLabel("To:");
    toPageLabel.setPreferredSize(
      new Dimension(60,toPageLabel.getHeight()));
    // An empty default means the convert handler sends no -to flag, leaving the end of the range
    // open.
    toPage = new JTextField(prefs.get("toPage",""),5);
    rangeEndPanel.add(Box.createRigidArea(new Dimension(10,0)));
    rangeEndPanel.add(toPageLabel);
    rangeEndPanel.add(Box.createRigidArea(new Dimension(5,0)));
    rangeEndPanel.add(toPage);
    rangeEndPanel.add(Box.createRigidArea(new Dimension(5,0)));
    rangeEndPanel.setMaximumSize(rangeEndPanel.getPreferredSize());

    rangePanel.add(Box.createRigidArea(new Dimension(0,5)));
    rangePanel.add(rangeLabel);
    rangePanel.add(Box.createRigidArea(new Dimension(0,5)));
    rangePanel.add(rangeStartPanel);
    rangePanel.add(Box.createRigidArea(new Dimension(0,5)));
    rangePanel.add(rangeEndPanel);
    rangePanel.add(Box.createRigidArea(new Dimension(0,5)));
      
    // Combine input panels
    JPanel inputPanel = new JPanel();
    inputPanel.setLayout(new BoxLayout(inputPanel,BoxLayout.Y_AXIS));
    inputPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
    inputPanel.add(inputSection);
    inputPanel.add(Box.createRigidArea(new Dimension(0,5)));
    inputPanel.add(filePanel);
    inputPanel.add(Box.createRigidArea(new Dimension(0,5)));
    inputPanel.add(preloadPanel);
    inputPanel.add(Box.createRigidArea(new Dimension(0,5)));
    inputPanel.add(rangePanel);
    
    // Convert Button
    JButton convertButton = new JButton("Convert");
    convertButton.setAlignmentX(Component.LEFT_ALIGNMENT);
    // The glue absorbs spare vertical space so the Convert button sits at the bottom of the tab.
    inputPanel.add(Box.createVerticalGlue());
    inputPanel.add(Box.createRigidArea(new Dimension(0,10)));
    inputPanel.add(convertButton);
    inputPanel.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
      
    // Both logos are loaded as class-path resources through the class loader, so the image files
    // must be packaged alongside the classes.
    JLabel CompanyLogo = new JLabel(new ImageIcon(
      getClass().getClassLoader().getResource("logos/Dalvebex-logo.gif"),"Dalvebex logo"));
    CompanyLogo.setBorder(BorderFactory.createEmptyBorder(10,15,5,20));
    CompanyLogo.setAlignmentX(Component.LEFT_ALIGNMENT);
    
    JLabel PPMLLogo = new JLabel(new ImageIcon(
       getClass().getClassLoader().getResource("logos/PPMLlogo.gif"),"PPML logo"));
    PPMLLogo.setAlignmentX(Component.LEFT_ALIGNMENT);
    PPMLLogo.setBorder(BorderFactory.createEmptyBorder(5,45,10,45));

    JPanel logoPanel = new JPanel();
    logoPanel.setLayout(new BoxLayout(logoPanel,BoxLayout.Y_AXIS));
    logoPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
    logoPanel.add(Box.createRigidArea(new Dimension(0,5)));
    logoPanel.add(CompanyLogo);
    logoPanel.add(Box.createRigidArea(new Dimension(0,20)));
    logoPanel.add(Box.createVerticalGlue());
    logoPanel.add(PPMLLogo);
    logoPanel.add(Box.createRigidArea(new Dimension(0,5)));
    logoPanel.setBackground(Color.white);
    logoPanel.setBorder(BorderFactory.createLineBorder(Color.black));

    JPanel logoContainer = new JPanel();
    logoContainer.setLayout(new BoxLayout(logoContainer,BoxLayout.Y_AXIS));
    logoContainer.setAlignmentX(Component.LEFT_ALIGNMENT);
    // Only on Mac does the logo column get an extra empty border around it.
    if (ManifestGenerator.isMac)
      logoContainer.setBorder(BorderFactory.createEmptyBorder(15,5,10,10));
    logoContainer.add(logoPanel);
    
    // Setup panel
    JLabel ps2pdfLabel = new JLabel("PostScript to PDF converter:");
    ps2pdfLabel.setFont(headerFont);
    ps2pdfLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
    // A stored value wins. Otherwise Distiller is preselected when it is installed or the platform
    // is Mac. The default expression is evaluated either way, so distillerInstalled runs on every
    // start.
    boolean hasDistiller =
      prefs.getBoolean("useDistiller",distillerInstalled() | ManifestGenerator.isMac);
    // The two radio buttons share no ButtonGroup; the useDistiller and useGhostScript branches of
    // actionPerformed keep exactly one selected. On Mac the Distiller choice is labelled Built-in.
    distiller = new JRadioButton(ManifestGenerator.isMac?"Built-in":"Distiller",hasDistiller);
    distiller.setAlignmentX(Component.LEFT_ALIGNMENT);
    ghostscript = new JRadioButton("GhostScript",!hasDistiller);
    ghostscript.setAlignmentX(Component.LEFT_ALIGNMENT);
    checkEPS = new JCheckBox("Strict EPS checking",prefs.getBoolean("checkEPS",false));
    checkEPS.setAlignmentX(Component.LEFT_ALIGNMENT);
    fixProlog = new JCheckBox("Convert ProcSet to Prolog",prefs.getBoolean("fixProlog",false));
    fixProlog.setAlignmentX(Component.LEFT_ALIGNMENT);
    distiller.addActionListener(this);
    distiller.setActionCommand("useDistiller");
    ghostscript.addActionListener(this);
    ghostscript.setActionCommand("useGhostScript");
    checkEPS.addActionListener(this);
    checkEPS.setActionCommand("checkEPS");
    fixProlog.addActionListener(this);
    fixProlog.setActionCommand("fixProlog");
    
    JLabel outputSection = new JLabel("Output:");
    outputSection.setFont(headerFont);
    outputSection.setAlignmentX(Component.LEFT_ALIGNMENT);
    showOutput = new JCheckBox("Launch viewer",prefs.getBoolean("launchViewer",true));
    showOutput.setAlignmentX(Component.LEFT_ALIGNMENT);
    outputManifestFile =
      new JCheckBox("Generate manifest",prefs.getBoolean("generateManifest",false));
    outputManifestFile.setAlignmentX(Component.LEFT_ALIGNMENT);
    showOutput.addActionListener(this);
    showOutput.setActionCommand("changeLaunchViewer");
    outputManifestFile.addActionListener(this);
    outputManifestFile.setActionCommand("changeGenerateManifest");
    
    JLabel suffixLabel = new JLabel("Suffix:");
    suffixLabel.setPreferredSize(
      new Dimension(60,suffixLabel.getHeight()));
    // The suffix, "-output" by default, is appended to the input name minus its extension to form
    // every output name.
    fileNameSuffix = new JTextField(prefs.get("outputSuffix","-output"),20);
    JPanel suffixPanel = new JPanel();
    suffixPanel.setLayout(new BoxLayout(suffixPanel,BoxLayout.X_AXIS));
    suffixPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
    suffixPanel.add(Box.createRigidArea(new Dimension(10,0)));
    suffixPanel.add(suffixLabel);
    suffixPanel.add(Box.createRigidArea(new Dimension(5,0)));
    suffixPanel.add(fileNameSuffix);
    suffixPanel.add(Box.createRigidArea(new Dimension(5,0)));
    suffixPanel.setMaximumSize(suffixPanel.getPreferredSize());

    JLabel memorySection = new JLabel("Memory:");
    memorySection.setFont(headerFont);
    memorySection.setAlignmentX(Component.LEFT_ALIGNMENT);
    String[] sizes = new String[] {"Default","256m","512m","1024m","1536m","2048m"};
    memorySelector = new JComboBox(sizes);
    // A stored size that is not among the entries is ignored by the non-editable combo, which then
    // keeps its first entry, "Default".
    memorySelector.setSelectedItem(prefs.get("memorySize",sizes[0]));
    // The listener is attached after the stored selection is restored, so restoring it does not
    // trigger a write back to the preferences.
    memorySelector.setActionCommand("setMemory");
    memorySelector.addActionListener(this);
    JLabel memoryLabel = new JLabel("Size:");
    memoryLabel.setPreferredSize(
      new Dimension(60,memoryLabel.getHeight()));
    JPanel memoryPanel = new JPanel();
    memoryPanel.setLayout(new BoxLayout(memoryPanel,BoxLayout.X_AXIS));
    memoryPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
    memoryPanel.add(Box.createRigidArea(new Dimension(10,0)));
    memoryPanel.add(memoryLabel);
    memoryPanel.add(Box.createRigidArea(new Dimension(5,0)));
    memoryPanel.add(memorySelector);
    memoryPanel.add(Box.createRigidArea(new Dimension(5,0)));
    memoryPanel.setMaximumSize(memoryPanel.getPreferredSize());

    JPanel setupPanel = new JPanel();
    setupPanel.setLayout(new BoxLayout(setupPanel,BoxLayout.Y_AXIS));
    setupPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
    setupPanel.add(Box.createRigidArea(new Dimension(0,5)));
    setupPanel.add(ps2pdfLabel);
    setupPanel.add(Box.createRigidArea(new Dimension(0,5)));
    setupPanel.add(distiller);
    setupPanel.add(Box.createRigidArea(new Dimension(0,5)));
    setupPanel.add(ghostscript);
    setupPanel.add(Box.createRigidArea(new Dimension(0,5)));
    setupPanel.add(checkEPS);
    setupPanel.add(Box.createRigidArea(new Dimension(0,5)));
    setupPanel.add(fixProlog);
    setupPanel.add(Box.createRigidArea(new Dimension(0,5)));
    setupPanel.add(outputSection);
    setupPanel.add(Box.createRigidArea(new Dimension(0,5)));
    setupPanel.add(showOutput);
    setupPanel.add(Box.createRigidArea(new Dimension(0,5)));
    setupPanel.add(outputManifestFile);
    setupPanel.add(Box.createRigidArea(new Dimension(0,5)));
    setupPanel.add(suffixPanel);
    setupPanel.add(Box.createRigidArea(new Dimension(0,5)));
    setupPanel.add(memorySection);
    setupPanel.add(Box.createRigidArea(new Dimension(0,5)));
    setupPanel.add(memoryPanel);
    setupPanel.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
    
    // Messages panel
    messages = new JTextArea();
    messages.setEditable(false);
    messages.setLineWrap(true);
    JPanel messagesPanel = new JPanel();
    messagesPanel.setLayout(new BoxLayout(messagesPanel,BoxLayout.Y_AXIS));
    messagesPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
    messagesPanel.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
    messagesPanel.add(new JScrollPane(messages));
    
    // Combine tabs
    makeOpaque(setupPanel,false);
    makeOpaque(inputPanel,false);
    makeOpaque(messagesPanel,false);
    tabs = new JTabbedPane();
    tabs.addTab("Conversion",inputPanel);
    tabs.addTab("Setup",setupPanel);
    tabs.addTab("Messages",messagesPanel);

    // A horizontal content pane places the tabs on the left and the logo column on the right,
    // separated by a 5-pixel strut.
    JPanel content = new JPanel();
    setContentPane(content);
    content.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
    BoxLayout layout = new BoxLayout(content,BoxLayout.X_AXIS);
    content.setLayout(layout);
    setResizable(true);
    
    content.add(tabs);
    content.add(Box.createRigidArea(new Dimension(5,0)));
    content.add(logoContainer);
    // The minimum is fixed at the packed-together preferred size, so the resizable frame cannot
    // shrink below its initial layout.
    content.setMinimumSize(content.getPreferredSize());
    
    preloadBrowseButton.setActionCommand("preloadBrowse");
    preloadBrowseButton.addActionListener(this);
    browseButton.setActionCommand("inputBrowse");
    browseButton.addActionListener(this);
    convertButton.setActionCommand("convert");
    convertButton.addActionListener(this);

    pack();    
    setVisible(true);
    // Closing the window disposes it and then ends the whole JVM via System.exit.
    addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent e) {
        setVisible(false);
        dispose();
          System.exit(0);
        } });
    }
  
  /**
   * Events are dispatched purely by action command string; the toggle branches persist the new
   * state right away, while the convert branches read it at click time.
   */
  public void actionPerformed(ActionEvent e) {
    String action = e.getActionCommand();
    if (action.equals("changeLaunchViewer"))
      prefs.putBoolean("launchViewer",showOutput.isSelected());
    else if (action.equals("changeGenerateManifest"))
      prefs.putBoolean("generateManifest",outputManifestFile.isSelected());
    else if (action.equals("useDistiller")) {
      // Deselecting the other button first, then forcing this one on, keeps exactly one converter
      // selected even if the user clicks an already-selected button.
      ghostscript.setSelected(false);
      distiller.setSelected(true);
      prefs.putBoolean("useDistiller",true);
      }
    else if (action.equals("useGhostScript")) {
      distiller.setSelected(false);
      ghostscript.setSelected(true);
      prefs.putBoolean("useDistiller",false);
      }
    else if (action.equals("setMemory"))
      prefs.put("memorySize",(String)memorySelector.getSelectedItem());
    else if (action.equals("checkEPS"))
      prefs.putBoolean("checkEPS",checkEPS.isSelected());
    else if (action.equals("fixProlog"))
      prefs.putBoolean("fixProlog",fixProlog.isSelected());
    else if (action.equals("inputBrowse")) {
      // The start directory is tried in order from the stored lastDir value, then the current
      // input field, then the preload field, and finally "."; lastDir holds the full path of the
      // last chosen file.
      String dir = prefs.get("lastDir",inputFileName.getText());
      if (dir == null || dir.length() == 0)
        dir = preloadFileName.getText();
      if (dir == null || dir.length() == 0)
        dir = ".";
      JFileChooser browse = new JFileChooser(dir);
      browse.setDialogTitle("Input PPML File");
      browse.addChoosableFileFilter(new PPMLFileFilter());
      if (browse.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
	File fileName = browse.getSelectedFile();
	if (fileName != null) {
	  inputFileName.setText(fileName.toString());
	  prefs.put("lastDir",fileName.toString());
	  }
	}
      }
    else if (action.equals("preloadBrowse")) {
      // Same fallback chain as inputBrowse, but the stored key is checked first, then the preload
      // field, then the input field.
      String dir = prefs.get("lastPreloadDir",preloadFileName.getText());
      if (dir == null || dir.length() == 0)
        dir = inputFileName.getText();
      if (dir == null || dir.length() == 0)
        dir = ".";
      JFileChooser browse = new JFileChooser(dir);
      browse.setDialogTitle("Preload PPML File");
      browse.addChoosableFileFilter(new PPMLFileFilter());
      if (browse.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
	File fileName = browse.getSelectedFile();
	if (fileName != null) {
	  preloadFileName.setText(fileName.toString());
	  prefs.put("lastPreloadDir",fileName.toString());
	  }
	}
      }
    else if (action.equals("convert") || action.equals("debugconvert") || action.equals("skipconvert")) {
      Cursor old = getCursor();
      messages.setText("");
      try {
        // Flushes the stored preferences before the child JVM starts; any failure is ignored.
        prefs.sync();
        } catch (Exception e2) {}
      String fileName = inputFileName.getText();
      // With no input the handler returns before changing the cursor, so nothing needs restoring.
      if (fileName.length() == 0) //no input file specified
	return;
      // Example: input C:\jobs\a.ppml with suffix -output gives base C:\jobs\a-output, so outputs
      // go to a-output.pdf, a-output.log and, if requested, a-output-manifest.xml. A name with no
      // dot, such as job, gives job-output.
      int index = fileName.lastIndexOf('.');
      if (index < 0)
	index = fileName.length();
      String baseName = fileName.substring(0,index) + fileNameSuffix.getText();
      // Removing the old PDF and log lets the later exists() and length() checks reflect only this
      // run.
      File pdfFile = new File(baseName+".pdf");
      if (pdfFile.exists())
	pdfFile.delete();
      new File(baseName+".log").delete();
      try {
        // The child runs as "java [-Xmx..] [-Xdock:name=CheckPPML] -jar <install>/manifest.jar
        // -pdf <base>.pdf ..." followed by the options below, ending with -log <base>.log and the
        // input file path as the final argument.
        Vector args = new Vector();
        args.add("java");
        if (memorySelector.getSelectedIndex() > 0)
          args.add("-Xmx"+memorySelector.getSelectedItem());
        if (ManifestGenerator.isMac)
        args.add("-Xdock:name=CheckPPML");
        args.add("-jar");
        args.add(
          ManifestGenerator.getInstallationPath()+
          System.getProperty("file.separator")+"manifest.jar");
        args.add("-pdf");
        args.add(baseName+".pdf");
        if (outputManifestFile.isSelected()) {
          args.add("-o");
          args.add(baseName+"-manifest.xml");
          }
        if (e.getActionCommand().equals("debugconvert"))
          args.add("-debug");
        if (e.getActionCommand().equals("skipconvert"))
          args.add("-skip");
        // The directory passed after -s is the parent of the absolute base path, i.e. the folder
        // holding the outputs; a non-empty preload path follows directly after it.
        args.add("-s");
        args.add(new File(baseName).getAbsoluteFile().getParent());
        if (preloadFileName.getText().length() > 0)
          args.add(preloadFileName.getText());
        // A converter flag is added only when the choice differs from the platform default:
        // -distiller for Distiller off Mac, -gs for GhostScript on Mac.
        if (distiller.isSelected()) {
	  if (!ManifestGenerator.isMac) {
	    args.add("-distiller");
	  }
	}
	else {
	  if (ManifestGenerator.isMac) {
	    args.add("-gs");
	  }
	}
        if (checkEPS.isSelected())
	  args.add("-checkEPS");
        if (fixProlog.isSelected())
	  args.add("-fixprolog");
        // -from is always sent with the field's text as typed, even when that text is empty.
        args.add("-from");
        args.add(fromPage.getText());
        if (toPage.getText().length() > 0) {
	  args.add("-to");
	  args.add(toPage.getText());
        }
        args.add("-log");
        args.add(baseName+".log");
        args.add(inputFileName.getText());
        // The wait cursor stays on while waitFor blocks this handler until the child JVM exits.
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        try {
          Process p = Runtime.getRuntime().exec((String[])args.toArray(new String[0]));
          int exitCode = p.waitFor();
          // A non-zero exit only raises an alert; the handler still loads the log and may still
          // launch the viewer.
          if (exitCode != 0)
            message("Conversion terminated abnormally with exit code "+exitCode);
          } catch (Exception exception) { message("Conversion failed: "+exception); }
        // File.length returns 0 for a missing file, so the log is read and the Messages tab shown
        // only when the child wrote something.
        if (new File(baseName+".log").length() > 0) {
          FileReader messagesFile = new FileReader(baseName+".log");
	  messages.read(messagesFile,null);
	  messagesFile.close();
          tabs.setSelectedIndex(2);
          }
        // The viewer is started only if the child actually produced the PDF, since any older copy
        // was deleted beforehand.
        if (showOutput.isSelected() && pdfFile.exists()) {
          try {
            if (runningOnWindows()) {
		// The registry template's %1 is replaced by the PDF path, and the resulting single string
		// is passed to exec, which splits it into arguments on whitespace.
		String cmd = getViewer();
                if (cmd != null) {
		    Runtime.getRuntime().exec(
						  cmd.replace("%1",baseName+".pdf"));
		} else {
		    message("No viewer detected");
		}
	      }
            else if (ManifestGenerator.isMac)
              Runtime.getRuntime().exec(new String[] {"/usr/bin/open",baseName+".pdf"});
            else
              Runtime.getRuntime().exec(new String[] {"acroread",baseName+".pdf"});
            } catch (Exception exception) { message("Failed to execute viewer for "+baseName+".pdf: "+exception); }
          }
        } catch(Throwable exception) {
         // On any unexpected error the handler still tries to show whatever log exists before
         // reporting the failure; errors while reading the log are ignored.
         try {
           FileReader messagesFile = new FileReader(baseName+".log");
	   messages.read(messagesFile,null);
           messagesFile.close();
           tabs.setSelectedIndex(2);
           } catch (Exception e2) {}
         message("Conversion failed: "+exception);
         }
      // Restores the cursor saved before the run on every path that reached the wait cursor.
      setCursor(old);
      } 
    }
    
  /**
   * Shows msg in a modal dialog owned by this frame; setVisible blocks the caller until OK
   * disposes the dialog.
   */
  public void message(String msg) {
    final JDialog box = new JDialog(this,"Alert",true);  
    Container content = box.getContentPane();
    BoxLayout layout = new BoxLayout(content,BoxLayout.Y_AXIS);
    content.setLayout(layout);
    box.setResizable(true);
    JLabel label = new JLabel(msg,JLabel.CENTER);
    label.setAlignmentX(Component.CENTER_ALIGNMENT);
    JButton okButton = new JButton("OK");
    okButton.setAlignmentX(Component.CENTER_ALIGNMENT);
    content.add(Box.createRigidArea(new Dimension(0,5)));
    content.add(label);
    content.add(Box.createVerticalGlue());
    content.add(Box.createRigidArea(new Dimension(0,5)));
    content.add(okButton);
    content.add(Box.createRigidArea(new Dimension(0,5)));
    okButton.setActionCommand("OK");
    okButton.addActionListener(
      new ActionListener() {
	// The button's top-level ancestor is the dialog itself, so disposing it closes the alert and
	// releases the blocked setVisible call.
	public void actionPerformed(ActionEvent e) {
	  ((Window)((JButton)e.getSource()).getTopLevelAncestor()).dispose();
	  }
	}
      );
    box.pack();    
    // Resizing is allowed while packing and turned off afterwards, so the alert stays at its
    // packed size.
    box.setResizable(false);
    box.setVisible(true);
    }

  /**
   * Windows is detected by the backslash file separator, which also decides whether getViewer
   * consults the registry.
   */
  private boolean runningOnWindows() {
    return System.getProperty("file.separator").equals("\\");
  }
  
    
    }
