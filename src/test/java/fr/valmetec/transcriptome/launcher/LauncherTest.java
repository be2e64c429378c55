/*
 * Builds a launcher jar from the compiled test classes in a temporary folder whose name holds a
 * space, runs it in a separate java process with that folder as working directory, and checks the
 * merged output and exit code. setUp rebuilds the launcher jar before each test, conf writes
 * lib/app.properties and appJar drops a jar holding only App into a chosen folder, so each test
 * arranges files first and then calls run. Two tests instead call CoreLibrariesClassLoader and
 * Locator directly inside this process.
 */
package fr.valmetec.transcriptome.launcher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Tests of the launcher's jobs. The launcher runs in its own java process, from a launcher jar made
 * in a folder whose name holds a space; that folder is also the working directory.
 */
public class LauncherTest {

  /** The application that the tests launch, from a jar made by the test. */
  public static class App {

    public static void main(String[] args) {
      // A first argument of "fail" makes main throw, which refusesBadInput expects the launcher to
      // report as an illegal invocation with exit code 1.
      if (args.length > 0 && "fail".equals(args[0]))
        throw new IllegalStateException("fail");
      // Prints three system properties so tests can see which configuration keys become
      // properties: in launchesConfiguredApplication only plain.key arrives, while the
      // launcher.other and com.apple.key values stay null.
      System.out.println("args=" + Arrays.asList(args) + " plain=" + System.getProperty("plain.key")
          + " launcher=" + System.getProperty("launcher.other") + " apple="
          + System.getProperty("com.apple.key"));
    }

    /**
     * Entry point taking the configuration, reached when launcher.app.send.this.conf is true; the
     * tests expect nividic.base.dir to default to the launcher folder unless the configuration
     * sets it.
     */
    public static void main(Properties conf, String[] args) {
      System.out.println("conf args=" + Arrays.asList(args) + " base="
          + conf.getProperty("nividic.base.dir"));
    }
  }

  private static final String PKG = "fr/valmetec/transcriptome/launcher/";
  /**
   * The binary name, with $ for the nested class, which is the form the launcher receives as the
   * class to run.
   */
  private static final String APP = App.class.getName();
  /** The launcher jar's entries, its packed configuration last. */
  private static final String[] LAUNCHER = {PKG + "Launcher.class", PKG + "CoreLibrariesClassLoader.class",
      PKG + "CoreLibrariesClassLoader$1.class", PKG + "Locator.class", PKG + "SystemUtils.class",
      "conf/app.properties"};

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private File dir;

  @Before
  public void setUp() throws IOException {
    // The space in the name checks that a path with escaped characters, which Locator decodes
    // through toURI, still resolves.
    dir = tmp.newFolder("launcher dir");
    // Rebuilt for every test because launchesNamedClass overwrites it with a jar lacking
    // conf/app.properties.
    jar(new File(dir, "launcher.jar"), LAUNCHER);
  }

  @Test
  public void launchesNamedClass() throws Exception {
    appJar(dir);
    // No lib dir is passed, so the app jar lying directly in dir must be found; dropping the last
    // LAUNCHER entry below removes the packed configuration.
    assertTrue(run(null, APP, "a", "b").endsWith("args=[a, b] plain=null launcher=null apple=null\nexit=0"));
    // No configuration at all, neither in lib/ nor in the launcher jar.
    jar(new File(dir, "launcher.jar"), Arrays.copyOf(LAUNCHER, LAUNCHER.length - 1));
    assertTrue(run(null, APP, "a").endsWith("args=[a] plain=null launcher=null apple=null\nexit=0"));
  }

  @Test
  public void launchesConfiguredApplication() throws Exception {
    conf("launcher.app.version=1\nlauncher.app.class.name=" + APP + "\nplain.key=v\nlauncher.other=x\ncom.apple.key=y\n");
    appJar(dir);
    // No class name is given, so the launcher takes it from launcher.app.class.name and "a"
    // reaches the app as its only argument.
    assertTrue(run(null, "a").endsWith("args=[a] plain=v launcher=null apple=null\nexit=0"));
  }

  @Test
  public void handsConfigurationOver() throws Exception {
    appJar(dir);
    conf("launcher.app.version=1\nlauncher.app.class.name=" + APP + "\nlauncher.app.send.this.conf=true\n");
    assertTrue(run(null, "a").endsWith("conf args=[a] base=" + dir.getAbsolutePath() + "\nexit=0"));
    conf("launcher.app.version=1\nlauncher.app.class.name=" + APP + "\nlauncher.app.send.this.conf=true\nnividic.base.dir=/b\n");
    assertTrue(run(null, "a").endsWith("conf args=[a] base=/b\nexit=0"));
  }

  @Test
  public void reportsWhenVerbose() throws Exception {
    File app = appJar(dir);
    conf("launcher.app.version=1\nlauncher.app.verbose=true\nlauncher.app.name=Name\n");
    String out = run(null, APP);
    assertTrue(out.contains("\nOperating system : " + System.getProperty("os.name")));
    // The verbose report must list the URL of each jar it found.
    assertTrue(out.contains("\nClassLoader find : file:" + app.getAbsolutePath() + "\n"));
    assertTrue(out.contains("\nExecuting : Name\nBase directory: " + dir.getAbsolutePath() + "\n"));
  }

  @Test
  public void choosesLibraryFolder() throws Exception {
    conf("launcher.app.version=1\n");
    File versioned = new File(dir, "lib/1");
    versioned.mkdirs();
    File other = tmp.newFolder("other");
    appJar(other);
    // An explicit -Dlauncher.lib.dir wins over the lib folder beside the launcher jar.
    assertTrue(run(other.getPath(), APP).endsWith("exit=0"));
    // Version 1 selects lib/1, which is still empty here, so the class is not found.
    assertTrue(run(null, APP).endsWith("not found : " + APP + "\nexit=1"));
    appJar(versioned);
    assertTrue(run(null, APP).endsWith("exit=0"));
    conf("launcher.app.version=2\n");
    // Version 2 looks for lib/2, which does not exist, and the jar in lib/1 is no longer searched.
    assertTrue(run(null, APP).endsWith("not found : " + APP + "\nexit=1"));
    appJar(dir);
    assertTrue(run(null, APP).endsWith("exit=0"));
    conf("plain.key=v\n");
    assertTrue(run(null, APP).endsWith("exit=0"));
  }

  @Test
  public void refusesBadInput() throws Exception {
    appJar(dir);
    assertTrue(run(null).endsWith("usage : java -jar launcher.jar class.to.execute arguments\nexit=1"));
    assertTrue(run(null, "no.Such").endsWith("Class not found : no.Such\nexit=1"));
    assertTrue(run(null, "java.lang.Object").endsWith("No main method found in class : java.lang.Object\nexit=1"));
    assertTrue(run(null, APP, "fail").endsWith("Illegal invocation of main method in class : " + APP + "\nexit=1"));
    // A lib dir that does not exist is an error, not an empty classpath.
    assertTrue(run(new File(dir, "none").getPath(), APP).endsWith("Can't find the nividic lib dir.\nexit=1"));
  }

  @Test
  public void findsLibrariesAndRunsMain() throws Exception {
    File libs = tmp.newFolder("libs");
    // Extensions match without regard to case: a.jar, b.ZIP and c.Jar count, d.txt and the dotless
    // "jar" do not, and the e.jar folder is skipped.
    String[] names = {"a.jar", "b.ZIP", "c.Jar", "d.txt", "jar"};
    for (int i = 0; i < names.length; i++)
      new File(libs, names[i]).createNewFile();
    new File(libs, "e.jar").mkdir();
    File direct = appJar(tmp.newFolder("direct"));
    // A jar URL given directly is kept, while the URL of a non-jar file or of a missing file is
    // dropped.
    URL[] found = CoreLibrariesClassLoader.findLibraries(new URL[] {libs.toURL(), direct.toURL(),
        new File(libs, "d.txt").toURL(), new File(tmp.getRoot(), "missing.jar").toURL()});
    HashSet expected = new HashSet(Arrays.asList(new URL[] {new File(libs, "a.jar").toURL(),
        new File(libs, "b.ZIP").toURL(), new File(libs, "c.Jar").toURL(), direct.toURL()}));
    assertEquals(expected, new HashSet(Arrays.asList(found)));
    assertEquals(0, CoreLibrariesClassLoader.findLibraries(null).length);

    CoreLibrariesClassLoader loader = new CoreLibrariesClassLoader(new URL[] {direct.toURL()});
    assertArrayEquals(new URL[] {direct.toURL()}, loader.getURLs());
    PrintStream out = System.out;
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    // Autoflush makes both println calls land in bytes before System.out is restored.
    System.setOut(new PrintStream(bytes, true));
    try {
      loader.loadAndExecuteMain(APP, new String[] {"x"});
      loader.loadAndExecuteMain(APP, new Properties(), new String[] {"y"});
    } finally {
      System.setOut(out);
    }
    assertEquals("args=[x] plain=null launcher=null apple=null\nconf args=[y] base=null\n",
        bytes.toString());

    // Worked cases: the extension starts at the last dot, so "a.tar.gz" gives ".gz", "README" and
    // "name." give "", ".bashrc" is its own extension and ".." gives null.
    String[] files = {"a.tar.gz", "README", "name.", ".bashrc", "lib.JAR", ".."};
    String[] extensions = {".gz", "", "", ".bashrc", ".JAR", null};
    for (int i = 0; i < files.length; i++)
      assertEquals(files[i], extensions[i], CoreLibrariesClassLoader.getFileExtension(files[i]));
    assertNull(CoreLibrariesClassLoader.getFileExtension(null));
  }

  @Test
  public void locatesClassSource() throws Exception {
    // A null parent stops delegation to the test classpath, so App really comes from the jar and
    // its source is the folder holding that jar.
    URLClassLoader jarLoader = new URLClassLoader(new URL[] {appJar(dir).toURI().toURL()}, null);
    assertEquals(dir.getAbsoluteFile(), Locator.getClassSource(jarLoader.loadClass(APP)));
    // Classes loaded from a folder report that folder itself, here the test output folder relative
    // to the working directory.
    assertEquals(new File("target/test-classes").getAbsoluteFile(), Locator.getClassSource(App.class));
  }

  /** Runs the launcher jar in dir, with -Dlauncher.lib.dir when libDir is given. */
  private String run(String libDir, String... args) throws Exception {
    List<String> cmd = new ArrayList<String>();
    // Runs the child with the same JVM that runs the tests.
    cmd.add(new File(System.getProperty("java.home"), "bin/java").getPath());
    if (libDir != null)
      cmd.add("-Dlauncher.lib.dir=" + libDir);
    // The relative launcher.jar resolves against dir because the process starts there.
    cmd.addAll(Arrays.asList("-cp", "launcher.jar", Launcher.class.getName()));
    cmd.addAll(Arrays.asList(args));
    // Merging stderr puts the launcher's error messages and stack traces into the returned text.
    Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // Output is read to its end before waitFor, so the child cannot block on a full pipe.
    copy(p.getInputStream(), out);
    // Trimming drops the trailing newline, so assertions can end with "\nexit=" and the code.
    return out.toString().trim() + "\nexit=" + p.waitFor();
  }

  private void conf(String text) throws IOException {
    new File(dir, "lib").mkdirs();
    OutputStream out = new FileOutputStream(new File(dir, "lib/app.properties"));
    // ISO-8859-1 is the encoding Properties.load uses for byte streams.
    out.write(text.getBytes("ISO-8859-1"));
    out.close();
  }

  private File appJar(File folder) throws IOException {
    File f = new File(folder, "app.jar");
    jar(f, PKG + "LauncherTest$App.class");
    return f;
  }

  /** Makes a jar of resources of the test classpath. */
  private static void jar(File f, String... entries) throws IOException {
    JarOutputStream out = new JarOutputStream(new FileOutputStream(f));
    for (int i = 0; i < entries.length; i++) {
      out.putNextEntry(new JarEntry(entries[i]));
      copy(LauncherTest.class.getResourceAsStream("/" + entries[i]), out);
    }
    out.close();
  }

  private static void copy(InputStream in, OutputStream out) throws IOException {
    byte[] buffer = new byte[4096];
    // read returns -1 at end of stream; only in is closed, so jar can keep writing further entries
    // into the same out.
    for (int n; (n = in.read(buffer)) > 0;)
      out.write(buffer, 0, n);
    in.close();
  }
}
