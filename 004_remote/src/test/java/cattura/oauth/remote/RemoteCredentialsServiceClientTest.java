/*
 * Tests RemoteCredentialsServiceClient and RemoteServiceBuilder against a credentials portal
 * served on the loopback interface. The portal answers known paths with JSON only when the query
 * is exactly the API key, and otherwise answers with a failure. The tests cover listing logins,
 * exchanging a login token for an access token with its expiry, and how portal failures surface.
 */
package cattura.oauth.remote;

import cattura.oauth.api.RefreshTokenSupport;
import cattura.oauth.api.VimeoApi20;
import cattura.oauth.vos.TokenWithExpiry;

import com.google.common.collect.ImmutableMap;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.scribe.model.Token;

import static org.junit.jupiter.api.Assertions.*;

public class RemoteCredentialsServiceClientTest {
    /** The portal's answers by request path; a request without the API key is refused. */
    private static final Map<String, String> ANSWERS = ImmutableMap.of(
            "/api/login", "{\"stat\":\"ok\",\"logins\":[{\"remote_id\":\"7\",\"provider\":{\"name\":\"Vimeo\"},\"label\":\"Main\",\"token\":\"abc\",\"shared\":1}]}",
            "/api/login/abc/token", "{\"stat\":\"ok\",\"token\":\"access-1\",\"created_at\":\"2026-01-01T10:00:00Z\",\"expires_at\":\"2026-01-01T11:00:00Z\"}",
            "/api/login/gone", "{\"stat\":\"fail\",\"err\":\"unknown login\"}");

    private HttpServer _server;
    private RemoteCredentialsServiceClient _portal;

    @BeforeEach
    public void startPortal() throws Exception {
        _server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        _server.createContext("/", exchange -> {
            // The query must equal token=key exactly, so a wrong key or any extra parameter gets
            // the no key failure. Unknown paths get plain text with 404, while failure answers
            // still come with 200.
            String answer = "token=key".equals(exchange.getRequestURI().getQuery())
                    ? ANSWERS.getOrDefault(exchange.getRequestURI().getPath(), "not found") : "{\"stat\":\"fail\",\"err\":\"no key\"}";
            byte[] body = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(answer.startsWith("{") ? 200 : 404, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        _server.start();
        _portal = new RemoteCredentialsServiceClient("http://127.0.0.1:" + _server.getAddress().getPort(), "key");
    }

    @AfterEach
    public void stopPortal() {
        _server.stop(0);
    }

    @Test
    public void loginsAreListedFromThePortal() {
        // shared 1 in the answer is expected to become true; the lowercase provider name still
        // finds the login listed as Vimeo.
        assertEquals(Set.of(new Login("7", "Vimeo", "Main", "abc", true)), _portal.getLogins());
        assertEquals(1, _portal.getLoginsFor("vimeo").size());
    }

    @Test
    public void aPortalLoginTokenIsExchangedForAnAccessToken() {
        // The portal only answers access-1 at /api/login/abc/token, so the exchange must request
        // that path with the key. The expiry must match the instant of expires_at in that answer.
        RefreshTokenSupport service = (RefreshTokenSupport) new RemoteServiceBuilder(_portal).provider(new VimeoApi20()).build();

        TokenWithExpiry token = service.refreshAccessToken(new Token("abc", ""));

        assertEquals("access-1", token.getToken());
        assertEquals(new Date(1767265200000L), token.getExpiresAt());
    }

    @Test
    public void portalFailuresAreReported() {
        // A stat fail answer to the login list is expected as an APIException carrying the
        // portal's err text. For a single unknown login the same kind of answer is expected to
        // give an empty Optional.
        assertEquals("no key", assertThrows(RemoteCredentialsServiceClient.APIException.class,
                () -> new RemoteCredentialsServiceClient("http://127.0.0.1:" + _server.getAddress().getPort(), "wrong").getLogins()).getError());
        assertFalse(_portal.getLoginForToken("gone").isPresent());
    }
}
