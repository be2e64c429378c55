package fr.valmetec.transcriptome.launcher;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * This class launch the application.
 * 
 */
public final class Launcher {

  private static final String CONFIGURATION_RESSOURCE = "/conf/app.properties";
  private static final String CONFIGURATION_FILE = "app.properties";

  private static final String CLASSNAME_PARAMETER = "launcher.app.class.name";
  private static final String APP_NAME_PARAMETER = "launcher.app.name";
  private static final String VERBOSE_PARAMETER = "launcher.app.verbose";
  private static final String APP_VERSION_PARAMETER = "launcher.app.version";
  private static final String SEND_CONFIGURATION_TO_APP_PARAMTETER = "launcher.app.send.this.conf";
  private static final String ROMDE_BASE_DIR_PARAMETER = "nividic.base.dir";
  private static final String SUBDIR_LIB = "lib";

  private static String applicationName;
  private static String applicationVersion;

  private static String className;
  private static boolean verbose;
  private static boolean sendConfigurationToApplication;

  private static Properties properties = new Properties();

  /**
   * Show information about platform and GNU GPL
   */
  public static void showInfo() {

    System.out.println("Launcher, Copyright 2004 ENS microarray platform");
    System.out
        .println("This software is published under the General Public Licence (GPL) version 2.\n");
    System.out.println("Operating system : " + System.getProperty("os.name")
        + " " + System.getProperty("os.version"));
    System.out.println("Java version : " + System.getProperty("java.version"));
  }

  public static void main(String[] args) {

    // Load system properties from the configuration file
    loadSystemProperties(getConfigurationFileInputStream());

    // With no configured class name, the first argument names the class to run.
    if (className == null && (args == null || args.length == 0)) {

      System.err.println("\nNo class to execute.");
      System.err.println("usage : java -jar launcher.jar class.to.execute "
          + "arguments");
      System.exit(1);
    }

    // Create a ClassLoader with the whole java classpath
    CoreLibrariesClassLoader cl = new CoreLibrariesClassLoader(getClassPath());

    if (verbose) {

      showInfo();

      URL[] clURLs = cl.getURLs();
      for (int i = 0; i < clURLs.length; i++)
        System.out.println("ClassLoader find : " + clURLs[i]);

      System.out.println("Executing : " + applicationName);
    }

    // Get the location of the launcher file
    if (!properties.containsKey(ROMDE_BASE_DIR_PARAMETER)) {

      properties.setProperty(ROMDE_BASE_DIR_PARAMETER,
          Locator.getClassSource(Launcher.class).getAbsolutePath());
    }

    if (verbose)
      System.out.println("Base directory: "
          + properties.getProperty(ROMDE_BASE_DIR_PARAMETER));

    if (className == null) {

      // Get class to execute and arguments for the program launched
      className = args[0];

      // ["app.Main", "-v"] becomes ["-v"]; the class name is not passed on to the application.
      String[] otherArgs = removeFirstElement(args);

      // Start main method with in arguments only the properties object or
      // properties object and arguments
      if (sendConfigurationToApplication)
        cl.loadAndExecuteMain(className, properties, otherArgs);
      else
        cl.loadAndExecuteMain(className, otherArgs);

    } else {

      // Start main method with in arguments only the properties object or
      // properties object and arguments, no first argument to remove
      if (sendConfigurationToApplication)
        cl.loadAndExecuteMain(className, properties, args);
      else
        cl.loadAndExecuteMain(className, args);

    }
  }

  /**
   * Remove the first element of a string array.
   * 
   * @param args
   *          the input string array
   * @return a new array string with the same elements without the first element
   */
  private static String[] removeFirstElement(final String[] args) {

    if (args == null)
      return null;
    if (args.length == 0)
      return new String[0];

    String[] result = new String[args.length - 1];

    for (int i = 1; i < args.length; i++) {

      result[i - 1] = args[i];
    }

    return result;
  }

  /**
   * Get the directory in which search external libraries.
   * 
   * @return the lib directory
   */
  private static File getLibDir() {

    // Configuration keys starting with "launcher." are never copied to system properties, so this
    // one can only come from the command line.
    if (System.getProperty("launcher.lib.dir") != null)
      return new File(System.getProperty("launcher.lib.dir"));

    File f = Locator.getClassSource(Launcher.class);

    // Lookup order: lib/<version> under the launcher location, otherwise the launcher location
    // itself.
    File lib = new File(f, SUBDIR_LIB);

    if (applicationVersion == null || !lib.exists() || !lib.isDirectory())
      return f;

    File applib = new File(lib, applicationVersion);

    if (!applib.exists() || !applib.isDirectory())
      return f;

    return applib;
  }

  /**
   * Load system properties from a stream.
   * 
   * @param is
   *          InputStream to read the system properties
   */
  private static void loadSystemProperties(final InputStream is) {

    if (is == null)
      return;

    properties = new Properties();

    try {
      properties.load(is);
    } catch (IOException e) {

      return;
    } finally {
      try {
        is.close();
      } catch (IOException e) {
        // Nothing more to read from it.
      }
    }

    final boolean macOSX = SystemUtils.isMacOsX();

    // Set system properties
    Iterator it = properties.keySet().iterator();
    while (it.hasNext()) {

      String key = (String) it.next();

      // The prefix test is case sensitive, but the key names below are compared in lower case.
      if (key.startsWith("launcher.")) {

        String value = properties.getProperty(key);

        // A key repeated with different case is read in map order, so which value wins is
        // unspecified.
        if (APP_NAME_PARAMETER.equals(key.toLowerCase()))
          applicationName = value;
        else if (APP_VERSION_PARAMETER.equals(key.toLowerCase()))
          applicationVersion = value;
        else if (CLASSNAME_PARAMETER.equals(key.toLowerCase()))
          className = value;
        else if (VERBOSE_PARAMETER.equals(key.toLowerCase()) && value != null)
          verbose = Boolean.valueOf(value).booleanValue();
        else if (SEND_CONFIGURATION_TO_APP_PARAMTETER.equals(key.toLowerCase())
            && value != null)
          sendConfigurationToApplication = "true"
              .equals(value.toLowerCase().trim());
      } else
        // Puting system properties only if they do not start with "launcher."
        if (macOSX || !key.startsWith("com.apple"))
          System.setProperty(key, properties.getProperty(key));

    }

  }

  /**
   * Get the input stream of configuration file. First the file in "lib"
   * directory is searched, then the file in JAR file.
   * 
   * @return the InputStream of the configuration file or null if the file can't
   *         be found
   */
  private static InputStream getConfigurationFileInputStream() {

    InputStream is = null;

    // Relative to the working directory, not to the launcher location, and tried before the copy
    // packaged with the launcher.
    File dirLib = new File(SUBDIR_LIB);
    if (dirLib.exists()) {

      File confFile = new File(dirLib, CONFIGURATION_FILE);
      if (confFile.exists()) {

        try {
          is = new FileInputStream(confFile);
        } catch (FileNotFoundException e) {
          is = null;
        }

      }
    }

    if (is == null) {

      is = Launcher.class.getResourceAsStream(CONFIGURATION_RESSOURCE);
    }

    return is;
  }

  /**
   * The ClassLoader search classes in the java classpath then in the lib
   * directory and external libs of the launcher pack.
   * 
   * @return an array of URL for the classpath of the appplication
   */
  private static URL[] getClassPath() {

    File libDir = getLibDir();

    if (libDir == null || !libDir.exists() || !libDir.isDirectory()) {

      System.err.println("libdir:" + libDir);
      System.err.println("Can't find the nividic lib dir.");
      System.exit(1);
    }

    // Used as a set so a directory listed twice is added once; the lib directory is included even
    // if it is not on the classpath.
    Map files = new HashMap();
    files.put(libDir, "");

    // The separator is escaped because split takes a regular expression.
    String[] classpath = System.getProperty("java.class.path").split(
        "\\" + File.pathSeparatorChar);

    for (int i = 0; i < classpath.length; i++) {
      File f = new File(classpath[i].trim());

      // Entries that do not exist are dropped without a message.
      if (f.exists())
        files.put(f, "");
    }

    Set keys = files.keySet();
    URL[] newClasspath = new URL[files.size()];
    Iterator it = keys.iterator();
    int j = 0;
    while (it.hasNext()) {
      try {

        URL url = ((File) it.next()).toURL();
        newClasspath[j++] = url;
      } catch (MalformedURLException e) {
        System.err
            .println("Romde launcher error, URL malformed : " + e.getMessage());
      }
    }

    return newClasspath;
  }

  /**
   * The constructor of Launcher is declared private to avoid make instances of
   * Launcher.
   * 
   */
  private Launcher() {
  }

}
