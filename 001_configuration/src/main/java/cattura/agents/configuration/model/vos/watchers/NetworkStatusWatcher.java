/*
 * Tracks the host's network state: its local address, MAC address, network type, subnet, gateway,
 * public address and whether the internet can be reached. A call to networkCheck runs the local
 * check and then the global check, and only then notifies listeners. The checks write the
 * protected fields of Abstract, and the getters read those fields back. Abstract fills the local
 * address from Java's interface list and probes public IP web services in order. Linux adds data
 * parsed from ifconfig and route output and from the interfaces file. Windows adds nothing to the
 * base behaviour.
 */
package cattura.agents.configuration.model.vos.watchers;

import cattura.utils.data_structures.Either;
import cattura.utils.io.ProcessHelper;
import cattura.utils.io.network.HTTP;
import cattura.utils.io.wrappers.FileWrapper;
import cattura.utils.parsing.JSON;

import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import lombok.AccessLevel;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Extends Runnable so a periodic scheduler can run the whole check; run simply delegates to
 * networkCheck.
 */
public interface NetworkStatusWatcher extends Runnable {

    /**
     * Refreshes every cached value and then fires the registered callbacks; the getters below only
     * return what the last call stored.
     */
    void networkCheck();

    void onUpdate(Runnable callback);

    /**
     * The consumer gets the new status only when it differs from an earlier known status, never on
     * the first check.
     */
    void onInternetStatusUpdate(Consumer<Boolean> callback);

    /**
     * Returns null until the first networkCheck has completed, and true or false after that.
     */
    Boolean hasInternet();

    String getGlobalIP();

    String getLocalIP();

    String getNetworkType();

    String getSubnet();

    String getMACAddress();

    String getGateway();

    // ------------------------------------------------------------------------------------------------------------- //
    // ------------------------------------------------ Abstract Watcher ------------------------------------------- //
    // ------------------------------------------------------------------------------------------------------------- //

    class Abstract implements NetworkStatusWatcher {

        /**
         * The system property cattura.ip-web-services (comma-separated URLs) replaces the list.
         */
        private static final List<String> IP_WEB_SERVICES = System.getProperty("cattura.ip-web-services") != null
                ? Splitter.on(',').trimResults().omitEmptyStrings().splitToList(System.getProperty("cattura.ip-web-services"))
                : ImmutableList.of(
                "https://registration.vendor.example/clientinfo",
                "https://httpbin.org/ip",
                "https://api.ipify.org?format=json",
                "https://ip.seeip.org/jsonip"
        );

        /**
         * Shared by both subclasses for the warnings and info messages logged during the checks.
         */
        protected static final Logger LOGGER = Logger.getLogger(NetworkStatusWatcher.class.getName());

        /**
         * Each call to get returns an Either, so failures come back as values instead of
         * exceptions and globalNetworkCheck can fall through to the next service.
         */
        private final HTTP _http = new HTTP.Default();

        /**
         * Null means that no check has run yet; networkCheck relies on this to hold back the
         * status callbacks after the first check.
         */
        protected Boolean _hasInternet = null;
        /**
         * These fields stay null until a check fills them, and a later check that finds nothing
         * keeps the previous value; only Linux resets the gateway on each run.
         */
        protected String _globalIp = null;
        protected String _localIp = null;
        protected String _networkType = null;
        protected String _subnet = null;
        protected String _gateway = null;
        protected String _mac = null;

        /**
         * Copy-on-write sets let callbacks be added while networkCheck is iterating them, because
         * the iteration works on a snapshot; registering the same instance twice keeps a single
         * entry.
         */
        private Set<Runnable> _updateCallbacks = Sets.newCopyOnWriteArraySet();
        private Set<Consumer<Boolean>> _internetStatusCallbacks = Sets.newCopyOnWriteArraySet();

        // --------------------------------------------------------------------------------------------------------- //
        // ----------------------------------------------- Runnable Methods ---------------------------------------- //
        // --------------------------------------------------------------------------------------------------------- //

        @Override
        public void run() {
            // No scheduling or locking happens here, so two overlapping runs would write the same
            // fields concurrently.
            this.networkCheck();
        }

        // --------------------------------------------------------------------------------------------------------- //
        // ----------------------------------------------- Public Methods ------------------------------------------ //
        // --------------------------------------------------------------------------------------------------------- //



        @Override
        public void onUpdate(final Runnable callback) {
            this._updateCallbacks.add(callback);
        }

        @Override
        public void onInternetStatusUpdate(final Consumer<Boolean> callback) {
            this._internetStatusCallbacks.add(callback);
        }

        /**
         * The order matters: the old status is read before the checks because globalNetworkCheck
         * overwrites _hasInternet.
         */
        @Override
        public void networkCheck() {
            // get current status
            final Boolean hadInternet = this._hasInternet;
            // get new status
            this.localNetworkCheck();
            // If it returns normally, this call has set _hasInternet to true or false, so the
            // unboxing below cannot meet a null current value.
            this.globalNetworkCheck();
            final Boolean hasInternetNow = this._hasInternet;
            // call callbacks
            this._updateCallbacks.forEach(callback -> callback.run());
            // Example: first check null→true fires nothing; a later true→false fires the consumers
            // with false, and a following false→false fires nothing.
            if (hadInternet != null && hadInternet.booleanValue() != hasInternetNow.booleanValue()) {
                this._internetStatusCallbacks.forEach(callback -> callback.accept(hasInternetNow));
            }
        }

        @Override
        public Boolean hasInternet() {
            return this._hasInternet;
        }

        @Override
        public String getGlobalIP() {
            return this._globalIp;
        }

        @Override
        public String getLocalIP() {
            return this._localIp;
        }

        @Override
        public String getNetworkType() {
            return this._networkType;
        }

        @Override
        public String getSubnet() {
            return this._subnet;
        }

        @Override
        public String getMACAddress() {
            return this._mac;
        }

        @Override
        public String getGateway() {
            return this._gateway;
        }

        // --------------------------------------------------------------------------------------------------------- //
        // --------------------------------------------- Protected Methods ----------------------------------------- //
        // --------------------------------------------------------------------------------------------------------- //

        protected void localNetworkCheck() {
            // IOExceptions thrown by the interface lookup or by findMacAddress are rethrown
            // unchecked, which also aborts networkCheck before any callback runs.
            try {
                // get
                final Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
                // All interfaces are scanned, including loopback and those that are down; only the
                // name prefixes below exclude an interface.
                while (interfaces.hasMoreElements()) {
                    // get
                    final NetworkInterface networkInterface = interfaces.nextElement();
                    // filter out undesired
                    if (!networkInterface.getName().startsWith("docker") &&
                        !networkInterface.getName().startsWith("virbr") &&
                        !networkInterface.getName().startsWith("vpn_cattura")) {
                        // Interfaces whose names start with docker, virbr or vpn_cattura are
                        // ignored, so their addresses never become the local IP.
                        final Enumeration<InetAddress> addresses = networkInterface.getInetAddresses();
                        while (addresses.hasMoreElements()) {
                            // get
                            InetAddress address = addresses.nextElement();
                            // feed fields
                            if (address.isSiteLocalAddress()) {
                                // Site-local means the private ranges such as 10.x, 172.16–31.x
                                // and 192.168.x. Each match overwrites the previous one, so the
                                // last one found wins, and with no match the earlier value is
                                // kept.
                                this._localIp = address.getHostAddress();
                            }
                        }
                    }
                }

                // grab MAC address
                this.findMacAddress();

            } catch (IOException exception) {
                throw new RuntimeException(exception);
            }
        }

        protected void findMacAddress() throws SocketException, UnknownHostException {
            // Looks up the interface that owns the stored local IP; if no interface holds that
            // address, _mac is left as it was.
            final NetworkInterface ni = NetworkInterface.getByInetAddress(InetAddress.getByName(this._localIp));
            if (ni != null) {
                // get mac address
                final byte[] mac = ni.getHardwareAddress();
                // feed local field
                final StringBuilder builder = new StringBuilder();
                if (mac != null) {
                    for (int i = 0; i < mac.length; i++) {
                        // Each byte becomes two uppercase hex digits, and a colon is added after
                        // every byte but the last. For example, bytes 0x00, 0x1A and 0xFF give
                        // "00:1A:FF" (negative bytes print as their unsigned value).
                        builder.append(String.format("%02X%s", mac[i], (i < mac.length - 1) ? ":" : ""));
                    }
                }
                // An interface with no hardware address, such as loopback, leaves an empty string
                // instead of null.
                this._mac = builder.toString();
            }
        }

        @SuppressWarnings("unchecked")
        protected void globalNetworkCheck() {
            // The services are tried in list order, and the loop stops at the first response that
            // parses as JSON.
            for (String service : IP_WEB_SERVICES) {
                final Either<String> result = this._http.get(service);
                // A failed request is logged at INFO and the next service is tried, so one
                // unreachable service does not mark the host as offline.
                if (result.hasError()) {
                    LOGGER.log(Level.INFO,
                            "Could not detect internet IP address: {0} using endpoint {1}",
                            new Object[]{ result.getException().getMessage(), service });
                    continue;
                }
                // The body must parse as a JSON object into a Map; a plain-text reply counts as a
                // failure for this service.
                final Either<Map> jsonResult = JSON.JSON_2.parse(result.getOrRethrow(), Map.class);
                if (jsonResult.hasError()) {
                    LOGGER.log(Level.INFO,
                            "Could not parse out internet IP address: {0} using endpoint {1}",
                            new Object[]{ jsonResult.getException().getMessage(), service });
                    continue;
                }
                final Map resolvedResult = jsonResult.getOrRethrow();
                // add result
                if (resolvedResult.containsKey("ip")) {
                    this._globalIp = jsonResult.getOrRethrow().get("ip").toString();
                } else if (resolvedResult.containsKey("origin")) {
                    this._globalIp = jsonResult.getOrRethrow().get("origin").toString();
                }
                // if we received anything we have internet
                this._hasInternet = true;
                return;
            }
            // No result so we do not have internet
            this._hasInternet = false;
        }
    }

    // ------------------------------------------------------------------------------------------------------------- //
    // -------------------------------------------------- Linux Watcher -------------------------------------------- //
    // ------------------------------------------------------------------------------------------------------------- //

    class Linux extends NetworkStatusWatcher.Abstract {

        /**
         * Only scanned for the substring "static" to decide between Static and DHCP.
         */
        private static final String NETWORK_INTERFACE_FILE = "/etc/network/interfaces";
        /**
         * Both commands run on every check; their raw output is parsed below.
         */
        private static final ProcessHelper IFCONFIG = new ProcessHelper("ifconfig");
        private static final ProcessHelper ROUTE = new ProcessHelper("route");

        /**
         * Runs the base check first, then overwrites the local IP, subnet and MAC with values from
         * ifconfig. Any exception is logged as a warning and leaves the fields as far as they were
         * updated.
         */
        @Override
        protected void localNetworkCheck() {
            // Do the usual checks
            super.localNetworkCheck();
            // Attempt check of Linux network data
            try {
                // read data
                final String networkInterfaces = new FileWrapper(NETWORK_INTERFACE_FILE).read().or("");
                // Compute
                final IFConfigResult ifconfig = IFConfigResult.fromString(IFCONFIG.callUnchecked());
                final String route = ROUTE.callUnchecked();
                // If we find the word static assume network is static
                if (networkInterfaces.contains("static")) {
                    // The match is a plain substring anywhere in the file, so any occurrence of
                    // "static" selects Static.
                    this._networkType = "Static";
                } else {
                    this._networkType = "DHCP";
                }
                // Do a check of ifconfig results for subnet etc....
                final IFConfigResult.Connection connection = ifconfig
                        .findConnection(IFConfigResult.Predicates.NOT_LOOPBACK
                                .and(IFConfigResult.Predicates.NOT_DOCKER
                                .and(IFConfigResult.Predicates.NOT_CATTURA_VPN))
                                .and(c -> c.getInetAddr() != null))
                        .orElse(null);
                // findAny returns one matching connection that is not loopback, not docker and not
                // the cattura VPN and that has an IPv4 address; with no match, the base class
                // values are kept.
                if (connection != null) {
                    this._localIp = connection.getInetAddr();
                    this._subnet = connection.getMask();
                    // The MAC is looked up again because the local IP may have just changed.
                    this.findMacAddress();
                }
                // reset gateway
                this._gateway = "";
                // implement search
                int index = route.indexOf("default");
                int counter = "default".length();
                if (index == -1) {
                    index = route.indexOf("Iface");
                    counter = "Iface".length() + 1;
                    // Only a space or the end of the output stops the token; tabs and newlines are
                    // copied into the gateway.
                    while (route.length() > index + counter && route.charAt(index + counter) != ' ') {
                        this._gateway += route.charAt(index + counter);
                        counter += 1;
                    }
                } else {
                    while (route.length() > index + counter && route.charAt(index + counter) == ' ') {
                        counter += 1;
                    }
                    while (route.length() > index + counter && route.charAt(index + counter) != ' ') {
                        this._gateway += route.charAt(index + counter);
                        counter += 1;
                    }
                }
            } catch (Exception exception) {
                LOGGER.log(Level.WARNING, "Failed to call ifconfig", exception);
            }
        }

        /**
         * Parses ifconfig text into connections keyed by interface name, and accepts both the
         * older "inet addr:" layout and the newer "inet … netmask" layout.
         */
        public static class IFConfigResult {

            /**
             * These are the labels of the older ifconfig output format.
             */
            private static final class Fields {
                public static final String LINK_ENCAP = "Link encap:";
                public static final String INET_ADDR = "inet addr:";
                public static final String HW_ADDR = "HWaddr ";
                public static final String INET6_ADDR = "inet6 addr: ";
                public static final String BCAST = "Bcast:";
                public static final String MASK = "Mask:";
            }

            /**
             * These are the labels of the newer ifconfig output format, where each value follows
             * its keyword after a space.
             */
            private static final class Fields2 {
                public static final String FLAGS = "flags=";
                public static final String INET = "inet ";
                public static final String INET6 = "inet6 ";
                public static final String NETMASK = "netmask ";
                public static final String BROADCAST = "broadcast ";
                public static final String ETHER = "ether ";
            }

            public static final class Predicates {

                private Predicates() { /* nothing to do */ }

                /**
                 * localNetworkCheck combines these predicates to drop loopback, docker and VPN
                 * connections when choosing the local connection.
                 */
                public static final Predicate<Connection> NOT_LOOPBACK = connection -> !connection.isLoopBack();
                public static final Predicate<Connection> NOT_DOCKER = connection -> !connection.getName().startsWith("docker");
                public static final Predicate<Connection> NOT_CATTURA_VPN = connection -> !connection.getName().startsWith("vpn_cattura");
            }

            private static final Splitter LINE_SPLITTER   = Splitter.on('\n');
            private static final Splitter FLAG_SPLITTER   = Splitter.on(',');

            /**
             * A linked map keeps connections in the order ifconfig printed them.
             */
            private Map<String, Connection> _connections = Maps.newLinkedHashMap();

            private IFConfigResult () { /* nothing to do */ }

            /**
             * A line that starts with a letter or digit opens a block whose name runs to the first
             * space, and indented lines continue that block. For example, "eth0: flags=4163<UP>
             * mtu 1500" gets the name "eth0:" (colon included) and then parses "flags=4163<UP> mtu
             * 1500".
             */
            public static IFConfigResult fromString(final String output) {
                // make reader
                final IFConfigResult result = new IFConfigResult();
                // start to read data
                String connectionName = null;
                for (String line : LINE_SPLITTER.splitToList(output)) {
                    // Are we on a newline
                    if (line.isEmpty()) {
                        // A blank line ends the current block, so indented lines that follow
                        // before a new header are filed under a null name.
                        connectionName = null;
                        continue;
                    }
                    // Are we starting a new data block
                    if (Character.isLetterOrDigit(line.charAt(0))) {
                        connectionName = line.substring(0,line.indexOf(' '));
                        line = line.substring(connectionName.length());
                    }
                    // prepare data for reading
                    line = line.trim();
                    result.parseDataForConnection(connectionName, line);
                }
                return result;
            }

            /**
             * Each parseField call removes the label and value it matched. The order therefore
             * matters: the older labels go first so that "inet " no longer matches inside "inet
             * addr:", and HWaddr is removed before Link encap, which reads to the end of the line.
             */
            private void parseDataForConnection(final String connectionName, final String lineText) {
                // create a connection if needed
                Connection connection = _connections.get(connectionName);
                if (connection == null) {
                    connection = new Connection(connectionName);
                    _connections.put(connectionName, connection);
                }

                // read in data
                StringBuilder line = new StringBuilder(lineText);
                parseField(line, Fields.HW_ADDR, true).ifPresent(connection::setHwAddr);
                // Example: "Link encap:Ethernet  HWaddr 00:11:22:33:44:55" first loses the HWaddr
                // part, leaving "Link encap:Ethernet  ", which yields "Ethernet". Values such as
                // "Local Loopback" contain spaces, so this field is not cut at a space.
                parseField(line, Fields.LINK_ENCAP, false).ifPresent(connection::setLinkEncap);
                parseField(line, Fields.MASK, true).ifPresent(connection::setMask);
                parseField(line, Fields.BCAST, true).ifPresent(connection::setBcast);
                parseField(line, Fields.INET_ADDR, true).ifPresent(connection::setInetAddr);
                parseField(line, Fields.INET6_ADDR, true).ifPresent(connection::setInet6Addr);
                // add in other format
                parseField(line, Fields2.FLAGS, true)
                        .map(flags -> flags.substring(flags.indexOf('<')+1, flags.length()-1))
                        .map(FLAG_SPLITTER::splitToList)
                        .ifPresent(connection::setFlags);
                parseField(line, Fields2.BROADCAST, true).ifPresent(connection::setBcast);
                parseField(line, Fields2.NETMASK, true).ifPresent(connection::setMask);
                parseField(line, Fields2.INET, true).ifPresent(connection::setInetAddr);
                parseField(line, Fields2.INET6, true).ifPresent(connection::setInet6Addr);
                parseField(line, Fields2.ETHER, true).ifPresent(connection::setHwAddr);
            }

            // ---------------------------------------------------------------------------------------------------- //
            // ------------------------------------------ Object Methods ------------------------------------------ //
            // ---------------------------------------------------------------------------------------------------- //

            @Override
            public String toString() {
                return _connections.toString();
            }

            // ---------------------------------------------------------------------------------------------------- //
            // ----------------------------------------- Public Methods ------------------------------------------- //
            // ---------------------------------------------------------------------------------------------------- //

            public Map<String, Connection> getConnections() {
                // Callers get a copy, so they cannot change the parsed map.
                return ImmutableMap.copyOf(_connections);
            }

            public Optional<Connection> getConnection(final String name) {
                // Names must match exactly as parsed, so in the newer format the key includes the
                // trailing colon, for example "eth0:".
                return Optional.ofNullable(_connections.get(name));
            }

            public Optional<IFConfigResult.Connection> findConnection(Predicate<IFConfigResult.Connection> predicate) {
                return _connections.values().stream().filter(predicate).findAny();
            }

            /**
             * Lombok generates a constructor that takes only the final name, public getters, and
             * package-private setters used by the parser. Equality covers every field.
             */
            @RequiredArgsConstructor
            @EqualsAndHashCode
            @ToString(of = { "_name", "_flags", "_linkEncap", "_hwAddr", "_inetAddr", "_bcast", "_mask", "_inet6Addr" })
            public static class Connection {

                @Getter
                private final String _name;
                @Setter(AccessLevel.PACKAGE)
                @Getter
                private List<String> _flags = Collections.emptyList();
                @Setter(AccessLevel.PACKAGE)
                @Getter
                private String _linkEncap;
                @Setter(AccessLevel.PACKAGE)
                @Getter
                private String _hwAddr;
                @Setter(AccessLevel.PACKAGE)
                @Getter
                private String _inetAddr;
                @Setter(AccessLevel.PACKAGE)
                @Getter
                private String _bcast;
                @Setter(AccessLevel.PACKAGE)
                @Getter
                private String _mask;
                @Setter(AccessLevel.PACKAGE)
                @Getter
                private String _inet6Addr;

                // Detects loopback from either format: the older one through the Link encap text,
                // the newer one through the LOOPBACK flag.
                public boolean isLoopBack() {
                    return (this._linkEncap != null && this._linkEncap.equalsIgnoreCase("Local Loopback")) ||
                            this._flags.contains("LOOPBACK");
                }
            }

            private static Optional<String> parseField(final StringBuilder line, final String field, final boolean spaceDelimited) {
                if (!line.toString().contains(field)) {
                    return Optional.empty();
                }
                final int fieldPosition = line.indexOf(field);
                String value = line.substring(fieldPosition + field.length());
                if (spaceDelimited && value.contains(" ")) {
                    value = value.substring(0, value.indexOf(' '));
                }
                line.delete(fieldPosition, fieldPosition + field.length() + value.length());
                return Optional.of(value.trim());
            }
        }
    }

    // ------------------------------------------------------------------------------------------------------------- //
    // ----------------------------------------------- Windows Watcher --------------------------------------------- //
    // ------------------------------------------------------------------------------------------------------------- //

    class Windows extends NetworkStatusWatcher.Abstract {

    }

}
