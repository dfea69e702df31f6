/*
 * Tests the agent's logins in-process against one loopback HTTP server from Main, which serves
 * both the OAuth provider endpoints and the credentials portal. start writes the conf/ settings,
 * points the provider URL properties at that server, boots the agent with a callback that feeds
 * every event into a blocking queue, and waits for the plugins-found event before fetching
 * OAuthProxy. Tests act either through OAuthProxy directly or through request, which sends client
 * notifications via the facade. Results are checked with next, which consumes the shared queue in
 * order, and with plain HTTP reads of the portal's API.
 */
package cattura.agents.configuration;

import cattura.agents.configuration.controller.facade.ApplicationFacade;
import cattura.agents.configuration.model.proxies.integration.OAuthProxy;
import cattura.agents.configuration.model.vos.events.Event;
import cattura.agents.configuration.model.vos.events.internal.ConfiguratorPluginsFoundEvent;
import cattura.agents.configuration.model.vos.events.internal.OAuthAccountAuthorizedEvent;
import cattura.stubs.remote.Main;
import cattura.utils.parsing.JSON;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Logins and the OAuth sign-in: the agent started in this JVM as Main does, its sign-in services and credentials portal the
 * stand-ins of stubs/remote on a loopback port (Google access tokens live one second). Logins are
 * changed with the requests a client sends over IPC; the sign-in flow is driven through OAuthProxy
 * the way a configurator plugin does.
 */
class LoginsTest {
    /**
     * The same key goes to Main.start, into public_settings.json and into the token parameter of
     * connect and portal, so the agent and the test both talk to the portal with one key.
     */
    private static final String API_KEY = "test-portal-key";

    /**
     * Static, so one directory serves as the agent's root for every test in the class.
     */
    @TempDir
    static File _root;

    private static HttpServer _remote;
    private static String _url;
    private static ApplicationFacade _facade;
    private static OAuthProxy _oauth;
    /**
     * Unbounded and shared by all tests; next removes every event it inspects, so an event passed
     * over by one call is gone for later calls.
     */
    private static final BlockingQueue<Event> _events = new LinkedBlockingQueue<>();

    @BeforeAll
    static void start() throws Exception {
        // The returned server supplies the base URL below and is stopped in stop.
        _remote = Main.start(0, API_KEY, 1);
        _url = Main.baseURL(_remote);
        // All three provider endpoints resolve to the same local server; they are set before
        // startInThisJvm runs.
        for (String property : new String[]{"cattura.oauth.google.accounts-url", "cattura.oauth.google.api-url", "cattura.oauth.vimeo.url"}) {
            System.setProperty(property, _url);
        }
        // Keeps the agent's public-IP lookup on the local machine.
        System.setProperty("cattura.ip-web-services", "http://127.0.0.1:9/");
        File conf = new File(_root, "conf");
        conf.mkdirs();
        // The portal URL and the Google client id and secret go into system_settings.json, while
        // the portal key goes into public_settings.json; both files exist before the agent starts.
        Files.writeString(new File(conf, "system_settings.json").toPath(), "{\"oauth-portal-url\": \"" + _url + "\", "
                + "\"oauth-application-keys\": {\"google\": {\"client-id\": \"agent\", \"secret\": \"agent-secret\"}}}");
        Files.writeString(new File(conf, "public_settings.json").toPath(), "{\"oauth-portal-api-key\": \"" + API_KEY + "\"}");

        // The callback casts each object to Event and queues it; the plugin path points inside the
        // temporary root.
        _facade = AgentProcess.startInThisJvm(_root, $event -> _events.add((Event) $event), "--plugin-load-paths", new File(_root, "plugins").getPath());
        // Blocks until plugins are found, discarding earlier events, so the proxy fetched next is
        // in use before any test runs.
        next(ConfiguratorPluginsFoundEvent.class::isInstance);
        _oauth = (OAuthProxy) _facade.retrieveProxy(OAuthProxy.NAME);
    }

    @AfterAll
    static void stop() {
        _remote.stop(0);
    }

    @Test
    void aLocalSignInIsStoredAnnouncedAndRefreshedWhenItExpires() throws Exception {
        String callback = "http://localhost/oauth/google/validate";
        // Appending a user parameter makes the provider server sign in that user without a
        // browser.
        String authorize = _oauth.generateRedirectURL(_oauth.getService("google"));
        // The user signs in as ann at the provider, which sends the browser back with a code.
        String back = redirect(authorize + "&user=ann%40example.org");
        // The redirect must target the callback with a query; the message shows the actual
        // Location on failure.
        assertTrue(back.startsWith(callback + "?"), back);
        // query decodes the code, and validateRequest exchanges it for the token that the event
        // must then carry.
        String token = _oauth.validateRequest("google", query(back).get("code"));

        OAuthAccountAuthorizedEvent authorized = next(OAuthAccountAuthorizedEvent.class::isInstance);
        assertEquals("ann@example.org", authorized.getAuthorizedCredentials().getUsername());
        assertEquals(token, authorized.getAuthorizedCredentials().getToken());

        // 1.5 s outlasts the one-second access token, so the validation below runs on an expired
        // token and can only pass if the login is refreshed.
        Thread.sleep(1500);
        // The result type is inferred from the assignment; request waits at most 20 s.
        OAuthProxy.OAuthServiceCredentials validated = request("VALIDATE_LOGIN", Map.of("token", token));
        assertTrue(validated.isValid());
        assertEquals("ann@example.org", validated.getUsername());
    }

    @Test
    void portalLoginsAreFinalizedRenamedSharedValidatedAndDeleted() throws Exception {
        // Creates both logins at the portal as a user would; each call returns the portal's token
        // for that login.
        String lecturer = connect("google", "lecturer@example.org");
        String channel = connect("vimeo", "Channel");

        // Blocks on the future; the finalized login must be flagged as coming from the portal.
        OAuthProxy.OAuthServiceCredentials finalized = _oauth.finalizeRemoteLogin(lecturer).get();
        assertEquals("google", finalized.getService());
        assertTrue(finalized.isFromPortal());
        OAuthAccountAuthorizedEvent authorized = next(OAuthAccountAuthorizedEvent.class::isInstance);
        assertEquals(lecturer, authorized.getAuthorizedCredentials().getToken());

        // The label and shared flag are then read back from the portal itself, so the update has
        // to reach the portal and not only local storage.
        OAuthProxy.OAuthServiceCredentials renamed = request("UPDATE_LOGIN", Map.of("token", lecturer, "label", "Lectures", "shared", true));
        assertEquals("Lectures", renamed.getLabel());
        Map<?, ?> atPortal = (Map<?, ?>) portal("login/" + lecturer).get("login");
        assertEquals("Lectures", atPortal.get("label"));
        assertEquals(true, atPortal.get("shared"));

        OAuthProxy.OAuthServiceCredentials validated = request("VALIDATE_LOGIN", Map.of("token", channel));
        assertTrue(validated.isValid());
        assertEquals("Channel", validated.getUsername());

        request("DELETE_LOGIN", Map.of("token", channel));
        // A plain substring check on the portal's login list: the deleted token must no longer
        // appear anywhere in it.
        assertFalse(portal("login").get("logins").toString().contains(channel));
        // A failed request fails its future, so get throws ExecutionException and the agent's
        // message is in the cause.
        ExecutionException gone = assertThrows(ExecutionException.class, () -> request("VALIDATE_LOGIN", Map.of("token", channel)));
        assertEquals("No such login found.", gone.getCause().getMessage());
    }

    private static <T> T request(String $notification, Map<String, ?> $body) throws Exception {
        // The body is cast to a raw Map to fit sendRequest; the unchecked cast to T means a wrong
        // expected type surfaces as ClassCastException at the caller, and a reply slower than 20 s
        // throws TimeoutException.
        return (T) _facade.sendRequest($notification, (Map) $body).get(20, TimeUnit.SECONDS);
    }

    /** A login made at the portal as a user makes one: the portal's sign-in at the provider. */
    private static String connect(String $provider, String $user) throws Exception {
        // A GET to /connect/{provider} with the key as token and the user as sent, unencoded; the
        // reply is JSON whose token field is returned.
        HttpURLConnection connection = (HttpURLConnection) URI.create(_url + "/connect/" + $provider + "?token=" + API_KEY + "&user=" + $user).toURL().openConnection();
        try (InputStream in = connection.getInputStream()) {
            return (String) JSON.JSON.parse(new String(in.readAllBytes(), StandardCharsets.UTF_8), Map.class).getOrRethrow().get("token");
        }
    }

    private static Map<String, Object> portal(String $method) throws Exception {
        // Reads /api/{method} with the key and parses the reply as a JSON object; getOrRethrow
        // throws if it is not one.
        try (InputStream in = URI.create(_url + "/api/" + $method + "?token=" + API_KEY).toURL().openStream()) {
            return JSON.JSON.parse(new String(in.readAllBytes(), StandardCharsets.UTF_8), Map.class).getOrRethrow();
        }
    }

    private static String redirect(String $url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) URI.create($url).toURL().openConnection();
        // Following is off so the 302 and its Location can be read; any other status fails the
        // assertion.
        connection.setInstanceFollowRedirects(false);
        assertEquals(302, connection.getResponseCode());
        return connection.getHeaderField("Location");
    }

    private static Map<String, String> query(String $url) {
        Map<String, String> values = new java.util.LinkedHashMap<>();
        // Splits the raw query on '&' and cuts each pair at its first '='; only values are
        // decoded, and a later duplicate key overwrites an earlier one. For example,
        // "code=a%2Bb&state=x" gives code "a+b" and state "x". A pair without '=' makes indexOf
        // return -1, so substring throws.
        for (String pair : URI.create($url).getRawQuery().split("&")) {
            values.put(pair.substring(0, pair.indexOf('=')), URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), StandardCharsets.UTF_8));
        }
        return values;
    }

    private static <E> E next(Predicate<Object> $match) throws InterruptedException {
        // Each poll waits up to 20 s, and the wait starts over after every non-matching event,
        // which is dropped; the first match is returned. The loop ends only when a poll times out.
        for (Object event; (event = _events.poll(20, TimeUnit.SECONDS)) != null; ) {
            if ($match.test(event)) return (E) event;
        }
        throw new AssertionError("No event matched");
    }
}
