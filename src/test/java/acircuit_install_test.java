/*
 * Tests the installer window by typing a path into its private text field, calling run() on the
 * test thread and reading the log, progress bar and buttons back through reflection. Tests that
 * download first launch stubs/download_site.java as a child process and set Java's HTTP proxy
 * properties to its port, so the installer's requests reach that local folder server. The site
 * process and the proxy properties are static state shared by all tests. A full install is checked
 * by running the installed program and reading its first output line.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.nio.file.Files;

import javax.swing.JButton;
import javax.swing.JProgressBar;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.Test;

// Drives the installer window as its Install button's thread does, against the
// stand-ins of stubs/ that the build packs into DW/ and target/download_site/.
public class acircuit_install_test {
    /**
     * The one running server; start_site replaces it, and stop_site kills it after the last test.
     */
    static Process site;

    // Starts stubs/download_site.java on folder and makes it Java's HTTP proxy.
    static void start_site(String folder) throws Exception {
	// Kills any earlier server so that the proxy port set below belongs to the new one.
	stop_site();
	site=new ProcessBuilder(System.getProperty("java.home")+"/bin/java", "stubs/download_site.java", "0", folder).start();
	// Blocks until the server prints "Serving ... on port N" after binding, so no request is sent
	// before it listens; port argument 0 lets the system choose.
	String line=new BufferedReader(new InputStreamReader(site.getInputStream())).readLine();
	System.setProperty("http.proxyHost", "127.0.0.1");
	// Keeps the text after the last space, e.g. "... on port 41234" gives "41234".
	System.setProperty("http.proxyPort", line.substring(line.lastIndexOf(' ')+1));
    }

    @AfterClass
    public static void stop_site() {
	if (site!=null) {
	    site.destroy();
	}
    }

    static Object field(acircuit_install a, String name) throws Exception {
	// Looks up private fields by name, so renaming one in acircuit_install makes this throw
	// NoSuchFieldException.
	Field f=acircuit_install.class.getDeclaredField(name);
	f.setAccessible(true);
	return f.get(a);
    }

    static File new_path() throws Exception {
	// Neither "new" nor "dir" exists yet, so the installer must create nested directories.
	return new File(Files.createTempDirectory("ai_test").toFile(), "new/dir");
    }

    // Types path, runs the tasks, waits for the window's updates, checks that the buttons are enabled again, returns the log.
    static String install(acircuit_install a, File path) throws Exception {
	((JTextField) field(a, "txpath")).setText(path.getPath());
	a.run();
	// Waits for an empty task on the event thread, so any window updates that run() queued earlier
	// are applied before the checks read them.
	SwingUtilities.invokeAndWait(() -> {});
	assertTrue(((JButton) field(a, "btinstall")).isEnabled());
	assertTrue(((JButton) field(a, "btquit")).isEnabled());
	return ((JTextArea) field(a, "txlog")).getText();
    }

    static void check_installed(acircuit_install a) throws Exception {
	File path=new_path();
	String log=install(a, path);
	File prog=new File(path, "bin/"+acircuit_install.ACIRCUIT_DIST);
	assertTrue(log.contains("Installation completed.\n"));
	assertTrue(log.endsWith("   "+prog.getPath()+"\n---------------------------------------------\n"));
	JProgressBar pb=(JProgressBar) field(a, "pb");
	assertEquals(pb.getMaximum(), pb.getValue());
	Process p=new ProcessBuilder(prog.getPath()).start();
	String out=new BufferedReader(new InputStreamReader(p.getInputStream())).readLine();
	assertEquals(0, p.waitFor());
	// The program must print the install's bin directory followed by "//mkatoms".
	assertTrue(out.endsWith(new File(path, "bin").getPath()+"//mkatoms"));
    }

    @Test
    public void installs_from_the_site() throws Exception {
	start_site("target/download_site");
	check_installed(new acircuit_install());
    }

    @Test
    public void installs_from_DW_with_local() throws Exception {
	// With no proxy host, requests cannot reach the test site, so this install must succeed
	// without it.
	System.clearProperty("http.proxyHost");
	check_installed(new acircuit_install(true));
    }

    @Test
    public void stops_when_the_path_is_a_file() throws Exception {
	File f=File.createTempFile("ai_test", null);
	f.deleteOnExit();
	String log=install(new acircuit_install(), f);
	assertTrue(log.contains("Error: "+f.getPath()+" is not a directory.\n"));
	assertFalse(log.contains("Downloading"));
    }

    @Test
    public void a_failing_step_stops_the_rest() throws Exception {
	// The site folder holds only the first package, copied from DW/, so the request for the second
	// one gets 404.
	File folder=Files.createTempDirectory("ai_site").toFile();
	File acircuit=new File(folder, acircuit_install.ACIRCUIT_DIR+"/"+acircuit_install.ACIRCUIT_FILE);
	acircuit.getParentFile().mkdirs();
	Files.copy(new File("DW/"+acircuit_install.ACIRCUIT_FILE).toPath(), acircuit.toPath());
	start_site(folder.getPath());
	acircuit_install a=new acircuit_install();

	// the site answers 404 for the second package
	String log=install(a, new_path());
	assertTrue(log.contains(acircuit_install.ACIRCUIT_FILE+" downloaded."));
	assertTrue(log.contains("java.io.FileNotFoundException: "));
	assertFalse(log.contains("Unpacking"));
	assertFalse(log.contains("Installation completed."));

	// a command fails: its stderr is shown
	File mkatoms=new File(folder, acircuit_install.MKATOMS_DIR+"/"+acircuit_install.MKATOMS_FILE);
	mkatoms.getParentFile().mkdirs();
	// The second package now exists but is not gzip data, so its download succeeds and the gunzip
	// step fails.
	Files.write(mkatoms.toPath(), "not gzip".getBytes());
	// Reuses the same installer on a fresh directory.
	log=install(a, new_path());
	assertTrue(log.contains("Error number 1 while executing \"gunzip "));
	assertTrue(log.contains("not in gzip format"));
	assertFalse(log.contains("Configuring"));
	assertFalse(log.contains("Installation completed."));
    }
}
