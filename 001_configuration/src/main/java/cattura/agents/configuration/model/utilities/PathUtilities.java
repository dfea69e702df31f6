package cattura.agents.configuration.model.utilities;

import com.google.common.base.Joiner;

import java.io.File;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PathUtilities {

  /**
   * Month and day are not zero-padded, so the third month gives "3", not "03". The separators
   * follow the platform.
   */
  private static final SimpleDateFormat DATE_PATH_FORMAT = new SimpleDateFormat("yyyy" + File.separator + "M" + File.separator + "d");

  public static String join(String... names) {
    return Joiner.on(File.separatorChar).join(names);
  }

  public static synchronized String createPathForDate(Date date) {
    return DATE_PATH_FORMAT.format(date);
  }

  /**
   * Returns the "base" directory of the calling class. Use this to help find resources across filesystems.
   * @return    Directory if found, else null
   */
  public static File getCodeBaseRoot() {
    return getCodeBaseRoot(getCallerClass());
  }

  public static File getCodeBaseRoot(Class clazz) {
    try {
      // This is the location of the class's jar file or classes directory. getPath() decodes
      // percent escapes such as "%20".
      return new File(clazz.getProtectionDomain().getCodeSource().getLocation().toURI().getPath());
    } catch (URISyntaxException ex) {
      return null;
    }
  }

  //Warning: Only use if un-avoidable. Not efficient.
  private static Class getCallerClass() {
    // The first frames belong to PathUtilities itself and are skipped, so the first other class is
    // the caller. Classes this loader cannot find are skipped too. Returns null if none remain.
    final StackTraceElement[] stackTrace = new Exception().getStackTrace();
    for (final StackTraceElement ste : stackTrace) {
      //Skip this class
      if (ste.getClassName().equals(PathUtilities.class.getName())) {
        continue;
      }
      try {
        return Class.forName(ste.getClassName());
      } catch (ClassNotFoundException ex) {
      }
    }
    return null;
  }
}
