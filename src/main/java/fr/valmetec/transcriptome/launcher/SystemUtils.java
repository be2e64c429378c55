package fr.valmetec.transcriptome.launcher;

/**
 * This class tells about the system the launcher runs on.
 * 
 * This class must not have any dependency.
 * 
 */
public final class SystemUtils {

  /**
   * Test if the operating system is Mac OS X.
   * 
   * @return true if the os.name system property names Mac OS X
   */
  public static boolean isMacOsX() {

    return System.getProperty("os.name").startsWith("Mac OS X");
  }

  /**
   * The constructor of SystemUtils is declared private to avoid make instances
   * of SystemUtils.
   * 
   */
  private SystemUtils() {
  }

}
