/*
 * Starts the local stand-ins for the remote services of the configuration agent on one loopback
 * port: the Google and Vimeo OAuth 2 sign-in services (OAuthProvider) and the credentials portal
 * (CredentialsPortal).
 *
 *   java -cp stubs/remote/target/classes cattura.stubs.remote.Main <port> [portal API key] [Google token lifetime, seconds]
 *
 * Port 0 takes a free port. It prints the settings that point the agent at it.
 */
package cattura.stubs.remote;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;

public class Main {

    public static final String DEFAULT_API_KEY = "local-portal-key";
    public static final long DEFAULT_TOKEN_LIFETIME = 3600;

    public static void main(final String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("Usage: " + Main.class.getName() + " <port> [portal API key] [Google token lifetime, seconds]");
            System.exit(2);
        }
        final String apiKey = args.length > 1 ? args[1] : DEFAULT_API_KEY;
        final HttpServer server = start(Integer.parseInt(args[0]), apiKey, args.length > 2 ? Long.parseLong(args[2]) : DEFAULT_TOKEN_LIFETIME);
        final String url = baseURL(server);
        System.out.println("Stand-in sign-in services and credentials portal at " + url);
        System.out.println("Agent JVM options: -Dcattura.oauth.google.accounts-url=" + url + " -Dcattura.oauth.google.api-url=" + url
                           + " -Dcattura.oauth.vimeo.url=" + url);
        System.out.println("Agent system setting (argument or conf/system_settings.json): --oauth-portal-url " + url);
        System.out.println("Agent user setting (conf/public_settings.json or SAVE_SETTINGS): \"oauth-portal-api-key\": \"" + apiKey + "\"");
        System.out.println("New portal login: " + url + "/connect/google?token=" + apiKey + "&user=<account>&redirect_uri=<url>");
    }

    /**
     * Starts the servers on the loopback address
     *
     * @param port     the port, 0 for a free one
     * @param apiKey   the API key the portal accepts
     * @param lifetime seconds a Google access token lives
     * @return the started server
     */
    public static HttpServer start(final int port, final String apiKey, final long lifetime) throws IOException {
        final HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        final OAuthProvider google = OAuthProvider.google(lifetime);
        final OAuthProvider vimeo = OAuthProvider.vimeo();
        google.register(server);
        vimeo.register(server);
        new CredentialsPortal(apiKey, List.of(google, vimeo)).register(server);
        server.start();
        return server;
    }

    /**
     * @return the server's address, e.g. http://127.0.0.1:8089
     */
    public static String baseURL(final HttpServer server) {
        final InetAddress address = server.getAddress().getAddress();
        final String host = address instanceof Inet6Address ? "[" + address.getHostAddress() + "]" : address.getHostAddress();
        return "http://" + host + ":" + server.getAddress().getPort();
    }
}
