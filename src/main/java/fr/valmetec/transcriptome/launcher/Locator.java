package fr.valmetec.transcriptome.launcher;

import java.io.File;
import java.net.URISyntaxException;
import java.net.URL;

/**
 * This class finds where the classes are loaded from.
 * 
 * This class must not have any dependency.
 * 
 */
public final class Locator {

  /**
   * Get the folder a class is loaded from.
   * 
   * @param c
   *          the class to locate
   * @return the folder that holds the jar file of the class, or the classes
   *         folder of the class
   */
  public static File getClassSource(final Class c) {

    URL url = c.getProtectionDomain().getCodeSource().getLocation();
    File f;

    try {
      // The URI decodes the escaped characters of the path, a space for example.
      f = new File(url.toURI());
    } catch (URISyntaxException e) {
      f = new File(url.getFile());
    }

    return f.isFile() ? f.getParentFile() : f;
  }

  /**
   * The constructor of Locator is declared private to avoid make instances of
   * Locator.
   * 
   */
  private Locator() {
  }

}
