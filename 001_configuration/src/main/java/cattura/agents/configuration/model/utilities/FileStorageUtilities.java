/*
 * Maps a URL or bare path onto a local file under the environment's storage directory, going
 * through the application facade for both the directory and the file storage index. Three path
 * forms resolve: "/files/..." through the index, "/storage/..." relative to the storage directory,
 * and absolute paths already inside that directory. Anything else, or anything that lands outside
 * the directory, yields null.
 */
package cattura.agents.configuration.model.utilities;

import cattura.agents.configuration.controller.facade.ApplicationFacade;
import cattura.agents.configuration.model.proxies.EnvironmentProxy;
import cattura.agents.configuration.model.proxies.FileStorageProxy;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Path;

@Deprecated
public class FileStorageUtilities {
  public static File getFileStorageDirectory() {
    final ApplicationFacade facade = ApplicationFacade.getInstance(ApplicationFacade.class.getSimpleName());
    final EnvironmentProxy environment = (EnvironmentProxy) facade
        .retrieveProxy(EnvironmentProxy.NAME);
    return environment.getFilesDirPath();
  }

  public static File resolveLocalURL(String urlString) {
    final ApplicationFacade facade = ApplicationFacade.getInstance(ApplicationFacade.class.getSimpleName());
    final FileStorageProxy fileStorageProxy = (FileStorageProxy) facade.retrieveProxy(FileStorageProxy.NAME);
    final File storagePath = getFileStorageDirectory();

    //If no host or protocol included, assume http over localhost
    if (!urlString.startsWith("http://") && !urlString.startsWith("https://")) {
      urlString = "http://localhost/" + urlString;
    }

    File file = null;
    URL parsedUrl;
    try {
      parsedUrl = new URL(urlString);
      final String path = parsedUrl.getPath().replace("//", "/");
      if (path.startsWith("/files/")) {
        file = fileStorageProxy.findEntryByPath(path).getFile();
      } else if (path.startsWith("/storage/")) {
        file = new File(storagePath.getAbsolutePath() + File.separator + path.substring("/storage/".length()));
        // normalize collapses "..", so "/storage/../x" points outside the storage directory and is
        // dropped.
        if (!isWithin(storagePath, file)) {
          file = null;
        }
      } else if (path.startsWith(storagePath.getAbsolutePath())) {
        file = new File(path);
        if (!isWithin(storagePath, file)) {
          file = null;
        }
      }
      return file;
    } catch (MalformedURLException ex) {
      throw new RuntimeException(ex);
    }

  }

  /**
   * Path.startsWith compares whole name elements after normalizing, so a sibling such as "/data2"
   * doesn't count as inside "/data".
   */
  private static boolean isWithin(File base, File file) {
    final Path basePath = base.toPath().toAbsolutePath().normalize();
    return file.toPath().toAbsolutePath().normalize().startsWith(basePath);
  }
}
