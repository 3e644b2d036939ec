/*
 * A Swing installer that downloads two source archives (or copies them from a local DW directory),
 * unpacks them in a temporary directory, then configures and builds them with make into the chosen
 * prefix. Pressing Install starts a background thread whose run builds an ordered list of
 * install_task steps with fillTasks and executes them one by one, advancing the progress bar after
 * each. Any step that fails calls abortTasks, which stops the loop before the next step. Shell
 * commands go through exec, which usually runs them via a generated helper script that captures
 * stdout and stderr into temporary files for the log.
 */
import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

class acircuit_install extends JFrame implements ActionListener, WindowListener, Runnable {
    private JTextField txpath;
    private JTextArea txlog;
    private JButton btinstall, br, btquit;
    private JProgressBar pb;

    /**
     * Set only by the -local command-line flag; when true, getFile copies archives from the DW
     * directory instead of fetching their URL.
     */
    private boolean local_download;

    private File stdout;
    private File stderr;
    private File temp_dir;
    private File script;
    private String stdoutfile;
    private String stderrfile;
    private String TEMP_DIR;
    private String SCRIPT;

    static final String VERSION = "v1.1";
    static final String NAME = "ACircuit Installer";
    static final String DATE = "08/02/02";

    static final String DEFAULT_PATH = "/usr/local/";
    static final String BIN_DIR = "bin/";
    static final String WEB_SITE = "http://www.downloads.example";
    static final String MKATOMS_SITE = "http://www.downloads.example";

    static final String ACIRCUIT_DIR = "/A-Circuit";
    static final String ACIRCUIT_FILE = "ACircuit.tar.gz";
    static final String ACIRCUIT_ARCH = "ACircuit.tar";
    static final String ACIRCUIT_DIST = "ACircuit";

    static final String MKATOMS_DIR = "/mkatoms/Source";
    static final String MKATOMS_FILE = "mkatoms-latest.tgz";
    static final String MKATOMS_ARCH = "mkatoms-latest.tar";
    static final String MKATOMS_DIST = "MKAtoms";

    /**
     * Cleared at the start of run and checked before each task; a task sets it through abortTasks
     * to skip all later tasks.
     */
    boolean _abortTasks;

    /**
     * Stays null until the first task reads the text field; exec relies on that to choose its PATH
     * addition.
     */
    File dest;

    acircuit_install() {
	this(false);
    }

    /**
     * Creates the temp directory, the two capture files and the helper script before any widget
     * exists, because exec needs all of them. Any failure deletes what was made and exits with
     * status 1.
     */
    acircuit_install(boolean local_download) {
	super(NAME+" "+VERSION);
	this.local_download=local_download;
	SCRIPT="";

	try {
	    temp_dir=Files.createTempDirectory("ai_dir").toFile();
	    TEMP_DIR=temp_dir.getAbsolutePath();
	    stdout=File.createTempFile("ai_out", null);
	    // The capture files and script are removed by the JVM at exit, but temp_dir is not, so
	    // terminate deletes it explicitly.
	    stdout.deleteOnExit();
	    stdoutfile=stdout.getAbsolutePath();
	    stderr=File.createTempFile("ai_err", null);
	    stderr.deleteOnExit();
	    stderrfile=stderr.getAbsolutePath();

	    script=File.createTempFile("ai_script", ".sh");
	    script.deleteOnExit();

	    // SCRIPT is still empty here, which is why writeScript runs its chmod with use_script set
	    // to false.
	    writeScript(script);
	    SCRIPT=script.getAbsolutePath();

	} catch (Exception e) {
	    System.out.println("Unable to create temporary files. Aborting.");
	    if (temp_dir!=null) {
		deleteRecursive(temp_dir);
	    }
	    System.exit(1);
	}

	Container cp=getContentPane();

	cp.setLayout(new BorderLayout());
	JPanel p;
	cp.add("North", p=new JPanel(new FlowLayout()));
	p.add(new JLabel("Install path:"));
	txpath=new JTextField(DEFAULT_PATH, 30);
	p.add(txpath);
	btinstall=new JButton("Install");
	p.add(btinstall);
	btinstall.addActionListener(this);
	btquit=new JButton("Quit");
	p.add(btquit);
	btquit.addActionListener(this);

	txlog=new JTextArea();
	txlog.setRows(20);

	cp.add("Center", new JScrollPane(txlog));

	pb=new JProgressBar();
	pb.setBorderPainted(true);
	pb.setStringPainted(true);
	cp.add("South", pb);
	pb.setVisible(false);

	addWindowListener(this);
	pack();
	clearLog();
	setVisible(true);
    }

    // Helper script: runs a command in a given directory, with an extended PATH,
    // redirecting its output to the given stdout/stderr files.
    void writeScript(File f) throws Exception, IOException {
	PrintWriter out = new PrintWriter(new FileWriter(f));

	out.println("#! /bin/sh");
	out.println("#");
	out.println("# Usage: "+f.getAbsolutePath()+" <dir> <stdout file> <stderr file> <path addition> <cmdline>");
	out.println("#");
	out.println("");
	out.println("DIR=`pwd`");
	out.println("");
	out.println("newdir=$1");
	out.println("shift");
	out.println("stdout=$1");
	out.println("shift");
	out.println("stderr=$1");
	out.println("shift");
	// After three shifts the fourth argument is prepended to PATH, so tools installed under the
	// destination bin directory can be found by later commands.
	out.println("PATH=$1:$PATH");
	out.println("export PATH");
	out.println("shift");
	out.println("");
	out.println("cd $newdir");
	// The remaining arguments become the command; $* is unquoted, so the shell splits words and
	// expands globs such as the mkatoms-* pattern.
	out.println("exec $* >$stdout 2>$stderr");

	out.close();

	// The script must be executable because exec later launches it directly as the first word of
	// the command line.
	exec("chmod a+rx "+f.getAbsolutePath(), ".", false, false);
    }

    /**
     * Always empties a directory's children with recur set to true. The recur flag only decides
     * whether f itself is deleted, so false clears a directory but keeps it.
     */
    void deleteRecursive(File f, boolean recur) {
	if (f.isDirectory()) {
	    File[] l=f.listFiles();
	    for (int i=0; i<l.length; i++) {
		deleteRecursive(l[i], true);
	    }
	}

	if (recur) {
	    f.delete();
	}
    }

    void deleteRecursive(File f) {
	deleteRecursive(f, true);
    }

    public void clearLog() {
	txlog.setText(NAME+" "+VERSION+"\n");
	txlog.append("==============\n");
	txlog.append("  Author: Jane Doe (jane.doe@example.com)\n");
	txlog.append("  Date: "+DATE+"\n");
	txlog.append("==============\n\n");
	txlog.append("Please select the path where you want the files to be installed\n");
	txlog.append("and click Install.\n\n");
	txlog.append("IMPORTANT: if you wish to install to the default path /usr/local,\n");
	txlog.append("make sure to run this installer as 'root'\n\n");
    }

    /**
     * Safe to call from the worker thread: the append and caret move are queued onto the Swing
     * event thread, and the caret move keeps the newest line in view.
     */
    public void println(String s) {
	SwingUtilities.invokeLater(() -> {
	    txlog.append(s+"\n");
	    txlog.setCaretPosition(txlog.getText().length());
	});
    }

    /**
     * Each completed task adds one to the bar, whose maximum run sets to the task count. With ten
     * tasks, an abort after the third leaves it at 3 of 10.
     */
    public void taskDone() {
	SwingUtilities.invokeLater(() -> pb.setValue(pb.getValue()+1));
    }

    /**
     * Returns whatever lines were read before an IOException, or an empty string if the file
     * cannot be opened.
     */
    String readOutputFile(String fn) {
	String s="";
	try {
	    BufferedReader in=new BufferedReader(new FileReader(fn));
	    String line;
	    while ((line=in.readLine())!=null) {
		s+=line+"\n";
	    }
	    in.close();
	} catch (IOException e) {
	}
	return s;
    }

    /**
     * Blocks the calling thread until the process exits. A nonzero exit logs the captured stdout
     * and stderr, then throws, so callers learn of failure only through the exception and any
     * normal return is false.
     */
    private boolean exec(String cmd, String dir, boolean show_stdout, boolean use_script) throws Exception {
	Process p;

	try {
	    setCursor(new Cursor(Cursor.WAIT_CURSOR));

	    if (use_script) {
		String dest_addition;

		// Before the first task sets dest, as during writeScript, the script's PATH addition falls
		// back to /bin.
		if (dest!=null) {
		    dest_addition=dest.getAbsolutePath()+"/"+BIN_DIR;
		} else {
		    dest_addition="/bin";
		}
		// Argument order must match the script: directory, stdout file, stderr file, PATH
		// addition, then the command words.
		p=Runtime.getRuntime().exec(SCRIPT+" "+dir+" "+stdoutfile+" "+stderrfile+" "+dest_addition+" "+cmd);
	    } else {
		p=Runtime.getRuntime().exec(cmd);
	    }
	    p.waitFor();

	} catch (Exception err) {
	    setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
	    println("Error while trying to execute \""+cmd+"\".\n"+err);
	    throw err;
	}
	setCursor(new Cursor(Cursor.DEFAULT_CURSOR));

	boolean show_errfile=false;
	String s;

	// With use_script, this is the script's exit status, which exec passes through from the
	// command.
	int ev=p.exitValue();
	if (ev!=0) {
	    s="Error number "+ev+" while executing \""+cmd+"\"";
	    show_errfile=true;
	} else {
	    s="Successful execution of \""+cmd+"\"";
	}

	if (show_errfile||show_stdout) {
	    println(s+"\n\nStdout:\n"+"-------\n"+readOutputFile(stdoutfile)+"\nStderr:\n"+"-------\n"+readOutputFile(stderrfile));
	}

	if (show_errfile) {
	    throw new Exception();
	}
	return show_errfile;
    }

    private boolean exec(String cmd, String dir, boolean show_stdout) throws Exception {
	return exec(cmd, dir, show_stdout, true);
    }

    private boolean exec(String cmd) throws Exception {
	return exec(cmd, ".", false);
    }

    private boolean exec(String cmd, String dir) throws Exception {
	return exec(cmd, dir, false);
    }

    private boolean exec_verbose(String cmd) throws Exception {
	return exec(cmd, ".", true);
    }

    private boolean exec_verbose(String cmd, String dir) throws Exception {
	return exec(cmd, dir, true);
    }

    /**
     * The URL is built from site, dir and file even in local mode, so a malformed URL still fails
     * there. Downloaded bytes go to dest/fn in 1 KB chunks.
     */
    void getFile(String site, String dir, String fn, String dest) throws MalformedURLException, IOException, Exception {
	try {
	    URL u=new URL(site+"/"+dir+"/"+fn);
	    // Local mode copies DW/fn relative to the process's working directory, using the helper
	    // script.
	    if (local_download) {
		exec("cp DW/"+fn+" "+dest);
	    } else {
		try (InputStream in=u.openStream();
		     FileOutputStream out=new FileOutputStream(dest+"/"+fn)) {
		    byte[] buf=new byte[1024];
		    int len=in.read(buf);
		    while (len!=-1) {
			out.write(buf, 0, len);
			len=in.read(buf);
		    }
		}
	    }
	} catch (MalformedURLException e) {
	    println(e.toString());
	    throw e;
	} catch (IOException e) {
	    println(e.toString());
	    throw e;
	} catch (Exception e) {
	    println(e.toString());
	    throw e;
	}
    }

    /**
     * Disabled while tasks run so Install cannot start a second worker, and re-enabled when the
     * run ends or a directory check fails.
     */
    void setEnabledAll(boolean b) {
	SwingUtilities.invokeLater(() -> {
	    btinstall.setEnabled(b);
	    btquit.setEnabled(b);
	    txpath.setEnabled(b);
	});
    }

    public String getPath(String path, String file) {
	return (new File(path, file).getPath());
    }

    public void abortTasks() {
	_abortTasks=true;
    }

    /**
     * Tasks run in the order added and share dest and TEMP_DIR. MKAtoms is configured and
     * installed before ACircuit, so its binaries are under dest/bin when ACircuit's steps run.
     */
    public void fillTasks(Vector tasks) {
	tasks.addElement(new install_task() {
		public void run() {
		    // Empties the temp directory without removing it, so a second Install starts from no
		    // leftover archives or unpacked trees.
		    deleteRecursive(temp_dir, false);
		    dest=new File(txpath.getText());
		    SwingUtilities.invokeLater(() -> clearLog());
		    if (!dest.exists()) {
			println("Creating directory "+dest.getAbsolutePath());
			dest.mkdirs();
		    }
		    // Also catches mkdirs failing, since dest then still does not exist and is not a
		    // directory.
		    if (!dest.isDirectory()) {
			println("Error: "+dest.getPath()+" is not a directory.");
			setEnabledAll(true);
			abortTasks();
		    }
		}
	    });

	tasks.addElement(new install_task() {
		public void run() {
		    try {
			println("Starting installation for directory "+dest.getAbsolutePath()+"...");
			println("Downloading "+ACIRCUIT_FILE+"...");
			getFile(WEB_SITE, ACIRCUIT_DIR, ACIRCUIT_FILE, TEMP_DIR);
			println(ACIRCUIT_FILE+" downloaded.");
			println("");
		    } catch (Exception e) {
			abortTasks();
		    }
		}
	    });

	tasks.addElement(new install_task() {
		public void run() {
		    try {
			println("Downloading "+MKATOMS_FILE+"...");
			getFile(MKATOMS_SITE, MKATOMS_DIR, MKATOMS_FILE, TEMP_DIR);
			println(MKATOMS_FILE+" downloaded.");
			println("");
		    } catch (Exception e) {
			abortTasks();
		    }
		}
	    });

	tasks.addElement(new install_task() {
		public void run() {
		    try {
			println("Unpacking "+ACIRCUIT_FILE+"...");
			exec("gunzip "+getPath(TEMP_DIR, ACIRCUIT_FILE), TEMP_DIR);
			exec("tar -xf "+getPath(TEMP_DIR, ACIRCUIT_ARCH), TEMP_DIR);
			println(ACIRCUIT_FILE+" unpacked.");
			println("");
		    } catch (Exception e) {
			abortTasks();
		    }
		}
	    });

	tasks.addElement(new install_task() {
		public void run() {
		    try {
			println("Unpacking "+MKATOMS_FILE+"...");
			exec("gunzip "+getPath(TEMP_DIR, MKATOMS_FILE), TEMP_DIR);
			exec("tar -xf "+getPath(TEMP_DIR, MKATOMS_ARCH), TEMP_DIR);
			exec("rm "+getPath(TEMP_DIR, MKATOMS_ARCH), TEMP_DIR);
			exec("mv "+MKATOMS_FILE.substring(0, 8)+"*"+"/ "+getPath(TEMP_DIR, MKATOMS_DIST), TEMP_DIR);
			println(MKATOMS_FILE+" unpacked.");
			println("");
		    } catch (Exception e) {
			abortTasks();
		    }
		}
	    });

	tasks.addElement(new install_task() {
		public void run() {
		    try {
			println("Configuring MKAtoms...");
			exec("./configure --prefix="+dest.getAbsolutePath(), getPath(TEMP_DIR, MKATOMS_DIST));
			println("MKAtoms configured.");
			println("");
		    } catch (Exception e) {
			abortTasks();
		    }
		}
	    });

	tasks.addElement(new install_task() {
		public void run() {
		    try {
			println("Installing MKAtoms...");
			exec("make all install", getPath(TEMP_DIR, MKATOMS_DIST));
			println("MKAtoms installed.");
			println("");
		    } catch (Exception e) {
			abortTasks();
		    }
		}
	    });

	tasks.addElement(new install_task() {
		public void run() {
		    try {
			println("Configuring ACircuit...");
			exec("./configure --prefix="+dest.getAbsolutePath(), getPath(TEMP_DIR, ACIRCUIT_DIST));
			println("ACircuit configured.");
			println("");
		    } catch (Exception e) {
			abortTasks();
		    }
		}
	    });

	tasks.addElement(new install_task() {
		public void run() {
		    try {
			println("Installing ACircuit...");
			exec("make install", getPath(TEMP_DIR, ACIRCUIT_DIST));
			println("ACircuit installed.");
			println("");
		    } catch (Exception e) {
			abortTasks();
		    }
		}
	    });

	tasks.addElement(new install_task() {
		public void run() {
		    println("Installation completed.");
		    println("");
		    println("---------------------------------------------");
		    println("To start ACircuit, type:");
		    println("   "+dest.getAbsolutePath()+"/"+BIN_DIR+ACIRCUIT_DIST);
		    println("---------------------------------------------");
		}
	    });

    }

    /**
     * Runs on the thread started by actionPerformed, so it touches widgets only through
     * invokeLater helpers.
     */
    public void run() {
	Vector tasks=new Vector();

	fillTasks(tasks);

	SwingUtilities.invokeLater(() -> {
	    pb.setMaximum(tasks.size());
	    pb.setValue(0);
	    pb.setVisible(true);
	});

	_abortTasks=false;
	// The flag is checked before each task, so a task that aborts still finishes its own body and
	// advances the bar.
	for (int i=0; i<tasks.size() && !_abortTasks; i++) {
	    ((install_task) tasks.elementAt(i)).run();
	    taskDone();
	}
	setEnabledAll(true);
    }

    /**
     * Removes the temp directory and its contents before exiting; both Quit and closing the window
     * come here.
     */
    void terminate() {
	deleteRecursive(temp_dir);
	System.exit(0);
    }

    public void actionPerformed(ActionEvent e) {
	if (e.getSource()==btinstall) {
	    String s="The installation process is going to begin.\n\n"+
		"Lparse and Smodels should already be installed in the system,\n"+
		"in a directory present in the user's PATH.\n"+
		"Also, you most likely have to run this installer as root\n"+
		"in order to install the software out of your home directory.\n\n"+
		"Do you want to proceed ?\n";
	    if (JOptionPane.showConfirmDialog(this, s, "Confirmation", JOptionPane.YES_NO_OPTION)==JOptionPane.YES_OPTION) {
		setEnabledAll(false);
		(new Thread(this)).start();
	    }
	}
	else if (e.getSource()==btquit) {
	    terminate();
	}
    }

    public void windowActivated(WindowEvent e) {}
    /**
     * With DISPOSE_ON_CLOSE set in main, closing the window disposes the frame and fires
     * windowClosed, which ends the program.
     */
    public void windowClosed(WindowEvent e) {terminate();}
    public void windowClosing(WindowEvent e) {}
    public void windowDeactivated(WindowEvent e) {}
    public void windowDeiconified(WindowEvent e) {}
    public void windowIconified(WindowEvent e) {}
    public void windowOpened(WindowEvent e) {}

    public static void main(String[] args) {
	acircuit_install frame;

	// Local mode is chosen only when -local is the sole argument; any other arguments give the
	// download mode.
	if (args.length==1&&args[0].equals("-local")) {
	    frame=new acircuit_install(true);
	} else {
	    frame=new acircuit_install();
	}
	frame.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
    }
}
