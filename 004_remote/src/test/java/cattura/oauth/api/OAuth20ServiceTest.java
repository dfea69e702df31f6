/*
 * Tests OAuth20Service with GoogleApi20 against a provider served on the loopback interface.
 * Before each test both Google base URL properties point at it; after each test they are cleared
 * and the server stops. The provider plays the code grant, the refresh grant and the user info
 * call, so a full path from authorization code to account name can be checked, along with refused
 * grants.
 */
package cattura.oauth.api;

import cattura.oauth.clients.GoogleClient;
import cattura.oauth.util.TokenUtils;
import cattura.oauth.vos.RefreshableToken;

import com.obmevan.share.processor.data_provider.elements.OAuthToken;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.scribe.builder.ServiceBuilder;
import org.scribe.exceptions.OAuthException;
import org.scribe.model.Verifier;
import org.scribe.oauth.OAuthService;

import static org.junit.jupiter.api.Assertions.*;

public class OAuth20ServiceTest {
    private HttpServer _server;
    private OAuthService _service;

    /** A sign-in service: codes and refresh tokens for the client "id" become access tokens; user info needs one. */
    @BeforeEach
    public void startProvider() throws Exception {
        // Port 0 lets the system pick a free port, read back below to build the base URL.
        _server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        _server.createContext("/", exchange -> {
            String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // A POST must carry client_id and client_secret next to each other in the form, which
            // holds because the service adds them in that order. Code c1 gives a1 and r1, refresh
            // token r1 gives a2, and a GET with Bearer a2 gets the user info. Anything else gets
            // the 400 error body.
            String answer = !form.contains("client_id=id&client_secret=secret") && exchange.getRequestMethod().equals("POST") ? null
                    : form.contains("grant_type=authorization_code") && form.contains("code=c1") ? "{\"access_token\":\"a1\",\"refresh_token\":\"r1\"}"
                    : form.contains("grant_type=refresh_token") && form.contains("refresh_token=r1") ? "{\"access_token\":\"a2\",\"expires_in\":3600}"
                    : "Bearer a2".equals(exchange.getRequestHeaders().getFirst("Authorization")) ? "{\"email\":\"ann@example.org\"}" : null;
            byte[] body = (answer != null ? answer : "{\"error\":\"invalid_grant\"}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(answer != null ? 200 : 400, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        _server.start();
        String url = "http://127.0.0.1:" + _server.getAddress().getPort();
        System.setProperty(GoogleApi20.BASE_URL_PROPERTY, url);
        // The trailing slash checks that baseURL strips it before /oauth2/v2/userinfo is appended.
        System.setProperty(GoogleClient.BASE_URL_PROPERTY, url + "/");
        // ServiceBuilder has GoogleApi20 create the service, so this is an OAuth20Service with
        // credentials posted in the body.
        _service = new ServiceBuilder().provider(new GoogleApi20()).apiKey("id").apiSecret("secret").callback("http://localhost/cb").build();
    }

    @AfterEach
    public void stopProvider() {
        System.clearProperty(GoogleApi20.BASE_URL_PROPERTY);
        System.clearProperty(GoogleClient.BASE_URL_PROPERTY);
        _server.stop(0);
    }

    @Test
    public void aCodeGivesTokensAndTheRefreshTokenGivesTheAccountName() {
        // The request token is unused in OAuth 2, hence null; the callback must appear
        // percent-encoded.
        assertTrue(_service.getAuthorizationUrl(null).startsWith(System.getProperty(GoogleApi20.BASE_URL_PROPERTY) + "/o/oauth2/auth?response_type=code&client_id=id&redirect_uri=http%3A%2F%2Flocalhost%2Fcb"));

        RefreshableToken token = (RefreshableToken) _service.getAccessToken(null, new Verifier("c1"));
        assertEquals("a1", token.getToken());
        assertEquals("r1", token.getRefreshToken());

        OAuthToken stored = new OAuthToken("google", token.getToken(), token.getSecret());
        stored.setRefreshToken(token.getRefreshToken());
        // The client uses the refresh token rather than a1: getUsername first refreshes r1 into
        // a2, and only Bearer a2 is accepted for user info.
        assertEquals("ann@example.org", new GoogleClient(_service, TokenUtils.toScribeToken(stored)).getUsername());
    }

    @Test
    public void refusedGrantsFail() {
        // An unknown code and an unknown refresh token both get a 400 answer, which the service
        // turns into an OAuthException.
        assertThrows(OAuthException.class, () -> _service.getAccessToken(null, new Verifier("wrong")));
        assertThrows(OAuthException.class, () -> new GoogleClient(_service, new RefreshableToken("a1", "", "r0")).getUsername());
    }
}
