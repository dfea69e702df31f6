/*
 * Supplies version and build details for the running application and compares dotted version
 * strings numerically. The details are read from a version file and a JSON build-info file on the
 * first request and reused afterwards. Missing files yield placeholder values rather than
 * failures.
 */
package cattura.agents.configuration.model.proxies;

import cattura.agents.configuration.model.properties.DefaultPaths;
import cattura.utils.io.wrappers.FileWrapper;
import cattura.utils.parsing.JSON;

import com.google.common.base.Suppliers;

import java.util.Date;
import java.util.Map;
import java.util.function.Supplier;

import org.puremvc.java.multicore.patterns.proxy.Proxy;

public class UpdaterProxy extends Proxy {

    public static final String NAME = UpdaterProxy.class.getSimpleName();

    private static final FileWrapper VERSION_FILE
            = new FileWrapper(DefaultPaths.VERSION_PATH);

    private static final FileWrapper BUILD_INFO_FILE
            = new FileWrapper(DefaultPaths.BUILD_INFO_PATH);

    private final JSON _json = new JSON.Default();

    /**
     * Suppliers.memoize runs this loader once, on the first getVersionInfo call, and returns the
     * same object afterwards, so later edits to either file go unseen while the proxy lives.
     */
    private final Supplier<VersionInfo> _versionInfo
            = Suppliers.memoize(() -> {
                VersionInfo info;
                if (VERSION_FILE.exists()) {
                    String contents = VERSION_FILE.read()
                            .getVal()
                            .trim();
                    info = new VersionInfo(contents);
                } else {
                    // "?.?.?" marks an unknown version; it is not numeric, so compareVersions
                    // cannot parse it.
                    info = new VersionInfo("?.?.?");
                }

                // The latest version is always left as this placeholder here.
                info.setLatestVersion("?.?.?");

                if (BUILD_INFO_FILE.exists()) {
                    // Read or parse failures are rethrown through getOrRethrow to the caller of
                    // getVersionInfo.
                    Map<String, Object> data = _json.parse(BUILD_INFO_FILE.read().getOrRethrow(), Map.class).getOrRethrow();
                    info.setBuildNumber(((Number) data.get("number")).doubleValue());
                    // "date" is preferred for the update time; without it the build number itself
                    // is read as epoch milliseconds.
                    if (data.containsKey("date")) {
                        info.setLastUpdated(new Date(((Number) data.get("date")).longValue()));
                    } else if (data.containsKey("number")) {
                        info.setLastUpdated(new Date(((Number) data.get("number")).longValue()));
                    }
                    info.setBuildCodename((String) data.get("codename"));
                } else {
                    // Without build info the build number is -1 and the update time is -1 ms, one
                    // millisecond before the Unix epoch.
                    info.setBuildNumber(-1);
                    info.setLastUpdated(new Date((long)info.getBuildNumber()));
                }

                return info;
            });

    public UpdaterProxy() {
        super(NAME);
    }

    public VersionInfo getVersionInfo() {
        return _versionInfo.get();
    }

    @Deprecated
    public boolean isUpdateAvailable(boolean forceCheckForNewVersion) {
        return false;
    }

    public void update() {

    }

    public void doVersionCheck() {

    }

    /**
     * Setters are package-private, so only code in this package fills these details. The update
     * time is stored as milliseconds and getLastUpdated builds a new Date on each call, so callers
     * cannot alter the stored time through the returned object.
     */
    public class VersionInfo {

        private String _currentVersion;
        private String _latestVersion;
        private long _lastUpdated;
        private double _buildNumber;
        private String _codename;

        public VersionInfo(String currentVersion) {
            _currentVersion = currentVersion;
        }

        void setCurrentVersion(String currentVersion) {
            _currentVersion = currentVersion;
        }

        public String getCurrentVersion() {
            return _currentVersion;
        }

        void setLatestVersion(String latestVersion) {
            _latestVersion = latestVersion;
        }

        public String getLatestVersion() {
            return _latestVersion;
        }

        void setLastUpdated(Date lastUpdated) {
            _lastUpdated = lastUpdated.getTime();
        }

        public Date getLastUpdated() {
            return new Date(_lastUpdated);
        }

        void setBuildNumber(double buildNumber) {
            _buildNumber = buildNumber;
        }

        public double getBuildNumber() {
            return _buildNumber;
        }

        void setBuildCodename(String codeName) {
            _codename = codeName;
        }

        public String getBuildCodename() {
            return _codename;
        }

    }

    /**
     * Compares dotted numeric versions part by part, padding the shorter one with zeros: "1.2" and
     * "1.2.0" give 0, and "1.10" against "1.9" gives 1 because 10 > 9. A non-numeric part, as in
     * "?.?.?", makes Integer.parseInt throw NumberFormatException.
     */
    public static int compareVersions(String versionA, String versionB) {
        String[] versionAParts = versionA.split("\\.");
        String[] versionBParts = versionB.split("\\.");

        // The loop returns at the first differing part; later parts are never read.
        for (int i = 0; i < Math.max(versionAParts.length, versionBParts.length); i++) {
            int partA = versionAParts.length > i ? Integer.parseInt(versionAParts[i]) : 0;
            int partB = versionBParts.length > i ? Integer.parseInt(versionBParts[i]) : 0;

            if (partA > partB) {
                return 1;
            }

            if (partA < partB) {
                return -1;
            }
        }

        return 0;
    }

}
