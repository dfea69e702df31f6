package cattura.stubs.remote;

import cattura.oauth.api.GoogleApi20;
import cattura.oauth.api.VimeoApi20;
import cattura.oauth.clients.GoogleClient;
import cattura.oauth.clients.VimeoClient;
import cattura.oauth.remote.Login;
import cattura.oauth.remote.RemoteCredentialsServiceClient;
import cattura.oauth.remote.RemoteServiceBuilder;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Optional;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.scribe.builder.ServiceBuilder;
import org.scribe.exceptions.OAuthException;
import org.scribe.model.Token;
import org.scribe.model.Verifier;
import org.scribe.oauth.OAuthService;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * 004_remote's OAuth and portal clients against the local stand-ins, as the configuration agent
 * uses them.
 */
class RemoteStandInsTest {

    private static final String CALLBACK = "http://localhost/oauth/validate";
    private static final Set<String> PROPERTIES = Set.of(GoogleApi20.BASE_URL_PROPERTY, GoogleClient.BASE_URL_PROPERTY, VimeoApi20.BASE_URL_PROPERTY);

    private static HttpServer _server;
    private static String _url;

    @BeforeAll
    static void start() throws IOException {
        _server = Main.start(0, "key", 3600);
        _url = Main.baseURL(_server);
        PROPERTIES.forEach(property -> System.setProperty(property, _url));
    }

    @AfterAll
    static void stop() {
        PROPERTIES.forEach(System::clearProperty);
        _server.stop(0);
    }

    /**
     * @return where the server redirects a GET of url to
     */
    private static String redirect(final String url) throws IOException {
        final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Redirects are left unfollowed so that the 302 and its Location header can be checked.
        connection.setInstanceFollowRedirects(false);
        assertEquals(302, connection.getResponseCode(), url);
        return connection.getHeaderField("Location");
    }

    private static String parameter(final String url, final String key) {
        return Http.decode(url.substring(url.indexOf('?') + 1)).get(key);
    }

    @Test
    void googleSignInGivesARefreshableTokenForTheAccount() throws IOException {
        final OAuthService service = new ServiceBuilder().provider(GoogleApi20.class).apiKey("client").apiSecret("secret").callback(CALLBACK).build();
        final String code = parameter(redirect(service.getAuthorizationUrl(null) + "&user=alice@example.test"), "code");
        final Token token = service.getAccessToken(null, new Verifier(code));

        assertEquals("alice@example.test", new GoogleClient(service, token).getUsername());
        assertThrows(OAuthException.class, () -> service.getAccessToken(null, new Verifier(code)), "a code is good once");
    }

    @Test
    void vimeoSignInWithBasicAuthenticationAndAForgedToken() throws IOException {
        final OAuthService service = new ServiceBuilder().provider(VimeoApi20.class).apiKey("client").apiSecret("secret").callback(CALLBACK).build();
        final String code = parameter(redirect(service.getAuthorizationUrl(null) + "&user=Carol"), "code");

        assertEquals("Carol", new VimeoClient(service, service.getAccessToken(null, new Verifier(code))).getUsername());
        assertThrows(OAuthException.class, () -> new VimeoClient(service, new Token("forged", "")).getUsername());
    }

    @Test
    void portalKeepsLoginsAndExchangesLoginTokensForAccessTokens() throws IOException {
        final String signIn = redirect(_url + "/connect/google?token=key&user=bob@example.test&redirect_uri=" + Http.encode("http://localhost/done"));
        // Follows the next two redirects by hand; the last Location carries the login token.
        final String loginToken = parameter(redirect(redirect(signIn)), "token");
        final RemoteCredentialsServiceClient portal = new RemoteCredentialsServiceClient(_url, "key");

        final Login login = portal.getLoginForToken(loginToken).get();
        assertEquals("bob@example.test", login.getLabel());
        login.setLabel("Bob");
        portal.updateLogin(login);
        assertTrue(portal.shareLogin(login));
        assertEquals(Set.of(new Login(login.getRemoteId(), "google", "Bob", loginToken, true)), portal.getLogins());

        final OAuthService service = new RemoteServiceBuilder(portal).provider(GoogleApi20.class).build();
        assertEquals("bob@example.test", new GoogleClient(service, new Token(loginToken, "")).getUsername());

        assertTrue(portal.deleteLogin(login));
        assertEquals(Optional.empty(), portal.getLoginForToken(loginToken));
        assertThrows(RemoteCredentialsServiceClient.APIException.class, () -> new RemoteCredentialsServiceClient(_url, "wrong").getLogins());
    }
}
