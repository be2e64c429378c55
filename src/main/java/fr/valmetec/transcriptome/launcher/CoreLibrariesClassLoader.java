package fr.valmetec.transcriptome.launcher;

import java.io.File;
import java.io.FileFilter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;

/**
 * This class is a classloader.
 * 
 * This class must not have any dependency.
 * 
 */
public class CoreLibrariesClassLoader extends URLClassLoader {

  /**
   * The method findLibraries find jar files in URL Set to transmits to the
   * ClassLoader. The temporary java classpath must be send to this method into
   * the URL array.
   * 
   * @param paths
   *          URLs of directory in which to search jar files or URLs of jar
   * @return an array of URL
   */
  public static URL[] findLibraries(final URL[] paths) {

    // Returned as is when paths is null, so callers always get an array, never null.
    URL[] result = new URL[0];

    if (paths == null)
      return result;

    // A set, so a jar reached twice, for example through a directory and through its own URL, is
    // added once. Set order is unspecified, so class lookup order among the jars is too.
    Set libraries = new HashSet();

    for (int i = 0; i < paths.length; i++) {

      // The URL's file part is used directly as a local path. Directories given here add only the
      // jar and zip files inside them, not their loose class files.
      String dirName = paths[i].getFile();

      File dir = new File(dirName);
      System.out.println(dir.toString());

      if (!dir.exists())
        continue;

      if (dir.isDirectory()) {

        File[] files = dir.listFiles(new FileFilter() {

          public boolean accept(File f) {

            // The test ignores case, so "lib.JAR" is accepted.
            String ext = getFileExtension(f.getName()).toLowerCase();
            return f.isFile()
                && (".jar".equals(ext) || ".zip".equals(ext ));
          }
        });

        for (int j = 0; j < files.length; j++)
          libraries.add(files[j]);

      } else {

        String ext = getFileExtension(dir.getName()).toLowerCase();
        if (dir.isFile() && (".jar".equals(ext) || ".zip".equals(ext)))
          libraries.add(dir);
      }
    }

    result = new URL[libraries.size()];
    Iterator it = libraries.iterator();
    int k = 0;

    while (it.hasNext()) {

      try {
        File path = (File) it.next();
        // Built from the absolute path so a relative classpath entry still resolves after the
        // working directory changes.
        result[k++] = new URL("file:" + path.getAbsolutePath());
      } catch (MalformedURLException e) {
        System.err
            .println("CoreLibrariesClassLoader error, Malformed URL : "
                + e.getMessage());
      }
    }

    return result;
  }

  /**
   * This method load class and search main method without properties file.
   * 
   * @param className
   *          Name of the class to load.
   * @param args
   *          arguments to send to the application launched.
   */
  public void loadAndExecuteMain(final String className, final String[] args) {

    loadAndExecuteMain(className, null, args);
  }

  /**
   * This method load class and search main method.
   * 
   * @param className
   *          Name of the class to load.
   * @param properties
   *          Properties to send to the application, or null to call the
   *          main method with the arguments only.
   * @param args
   *          arguments to send to the application launched.
   */
  public void loadAndExecuteMain(final String className,
      final Properties properties, final String[] args) {

    try {

      // The class is loaded through this loader, so it and its dependencies come from the found
      // libraries before the launcher's own classpath.
      Class c = loadClass(className, true);

      Method m;
      Object[] newArgs;

      if (properties == null) {

        // Looks for main(String[]).
        m = c.getMethod("main", new Class[] {String[].class});

        newArgs = new Object[1];
        newArgs[0] = args;

      } else {

        // With properties the target must declare main(Properties, String[]); a plain
        // main(String[]) is not tried as a fallback.
        m = c.getMethod("main", new Class[] {Properties.class, String[].class});

        newArgs = new Object[2];
        newArgs[0] = properties;
        newArgs[1] = args;
      }

      // An instance is created even when main is static, so the class needs an accessible
      // no-argument constructor or the launch ends with exit code 1.
      m.invoke(c.newInstance(), newArgs);

    } catch (ClassNotFoundException e) {
      System.err.println("CoreLibrariesClassLoader error, Class not found : "
          + className);
      System.exit(1);
    } catch (SecurityException e) {
      System.err
          .println("CoreLibrariesClassLoader error, No access to the methods in class : "
              + className);
      System.exit(1);
      e.printStackTrace();
    } catch (NoSuchMethodException e) {
      System.err
          .println("CoreLibrariesClassLoader error, No main method found in class : "
              + className);
      System.exit(1);
    } catch (IllegalArgumentException e) {
      System.err
          .println("CoreLibrariesClassLoader error, Illegal argument for the main method in class : "
              + className);
      System.exit(1);
    } catch (IllegalAccessException e) {
      System.err
          .println("CoreLibrariesClassLoader error, Illegal access to the class : "
              + className);
      System.exit(1);
    } catch (InvocationTargetException e) {
      System.err
          .println("CoreLibrariesClassLoader error, Illegal invocation of main method in class : "
              + className);
      System.exit(1);
    } catch (InstantiationException e) {
      System.err
          .println("CoreLibrariesClassLoader error, Instanciation error : "
              + className);
      System.exit(1);
    }
  }

  /**
   * Find the extension of a filename.
   * 
   * @param filename
   *          the filename to find the extension.
   * @return a string with the extension or an empty string if not extension is
   *         found
   */
  public static String getFileExtension(final String filename) {

    if (filename == null)
      return null;

    // "a.tar.gz" gives ".gz", "README" and "name." give "", ".bashrc" gives ".bashrc". A name made
    // only of dots splits into an empty array and returns null.
    String[] words = filename.split("\\.");

    if (words.length == 0)
      return null;

    if (words.length == 1)
      return "";

    return "." + words[words.length - 1];
  }

  //
  // Constructor
  //

  public CoreLibrariesClassLoader(final URL[] path) {

    // Only the jars and zips found from path become the loader's URLs, never the given URLs
    // themselves.
    super(findLibraries(path));
  }
}
