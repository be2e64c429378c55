/*
 * Stand-in for the application that the launcher starts: that application is not part of this
 * repository. It only prints what the launcher hands it.
 */

import java.util.Iterator;
import java.util.Properties;

/**
 * This class stands in for the launched application.
 * 
 */
public class StandInApp {

  /**
   * Print the arguments received.
   * 
   * @param args
   *          arguments of the application
   */
  public static void main(final String[] args) {

    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < args.length; i++)
      sb.append(i == 0 ? "" : " ").append(args[i]);

    System.out.println(sb.toString());
  }

  /**
   * Print the arguments and the configuration received.
   * 
   * @param conf
   *          configuration of the launcher
   * @param args
   *          arguments of the application
   */
  public static void main(final Properties conf, final String[] args) {

    main(args);

    Iterator it = conf.keySet().iterator();
    while (it.hasNext()) {
      String key = (String) it.next();
      System.out.println(key + "=" + conf.getProperty(key));
    }
  }

}
