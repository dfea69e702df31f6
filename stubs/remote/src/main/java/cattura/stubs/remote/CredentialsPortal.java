/*
 * Stand-in for the remote credentials portal that 004_remote's RemoteCredentialsServiceClient
 * calls: <portal>/api/login[/<login token>[/share|/unshare|/delete|/token]]?token=<API key>, with
 * {"stat":"ok",...} or {"stat":"fail","err":...} answers. Logins are kept in memory. A login is
 * made the way a user makes one at the portal: /connect/<google|vimeo>?token=<API key>
 * [&redirect_uri=<url>][&user=<account>] signs in at the stand-in provider (OAuthProvider), and
 * the new login token is handed to redirect_uri as ?token=<login token> (or answered as JSON).
 * The portal keeps the provider's tokens and hands out fresh access tokens for a login token.
 */
package cattura.stubs.remote;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class CredentialsPortal {

    /**
     * The portal's own client id at the providers
     */
    private static final String CLIENT_ID = "credentials-portal";

    private final String _apiKey;
    private final Map<String, OAuthProvider> _providers;
    private final Map<String, PortalLogin> _logins = new ConcurrentHashMap<>();
    private final Map<String, Connect> _connects = new ConcurrentHashMap<>();
    private final AtomicInteger _ids = new AtomicInteger();

    private static final class PortalLogin {
        private final String _remoteId;
        private final OAuthProvider _provider;
        private final String _refreshToken;
        private String _label;
        private boolean _shared;
        private String _accessToken;
        private Instant _createdAt;
        private Instant _expiresAt;

        private PortalLogin(final String remoteId, final OAuthProvider provider, final String label, final String refreshToken) {
            _remoteId = remoteId;
            _provider = provider;
            _label = label;
            _refreshToken = refreshToken;
        }

        /**
         * Takes the access token of a provider's token answer
         */
        private void setAccess(final Map<String, Object> answer) {
            _accessToken = (String) answer.get("access_token");
            _createdAt = Instant.now().truncatedTo(ChronoUnit.SECONDS);
            _expiresAt = answer.containsKey("expires_in") ? _createdAt.plusSeconds(((Number) answer.get("expires_in")).longValue()) : null;
        }
    }

    private record Connect(String redirectUri) {
    }

    public CredentialsPortal(final String apiKey, final List<OAuthProvider> providers) {
        _apiKey = apiKey;
        _providers = new LinkedHashMap<>();
        providers.forEach(provider -> _providers.put(provider.getName(), provider));
    }

    void register(final HttpServer server) {
        server.createContext("/api/", this::api);
        server.createContext("/connect/", this::connect);
    }

    private void api(final HttpExchange exchange) throws IOException {
        final Map<String, String> parameters = Http.parameters(exchange);
        if (!_apiKey.equals(parameters.get("token"))) {
            fail(exchange, 401, "Invalid API key");
            return;
        }
        final String[] method = exchange.getRequestURI().getPath().substring("/api/".length()).split("/");
        if (!method[0].equals("login") || method.length > 3) {
            fail(exchange, 404, "Unknown API method");
            return;
        }
        if (method.length == 1) {
            final List<Object> logins = new ArrayList<>();
            _logins.forEach((token, login) -> logins.add(toJSON(token, login)));
            ok(exchange, Map.of("logins", logins));
            return;
        }
        final String token = method[1];
        final PortalLogin login = _logins.get(token);
        if (login == null) {
            fail(exchange, 404, "Unknown login");
            return;
        }
        synchronized (login) {
            final String action = method.length == 3 ? method[2] : "POST".equalsIgnoreCase(exchange.getRequestMethod()) ? "update" : "get";
            switch (action) {
                case "get":
                    ok(exchange, Map.of("login", toJSON(token, login)));
                    return;
                case "update":
                    if (parameters.containsKey("label")) {
                        login._label = parameters.get("label");
                    }
                    if (parameters.containsKey("shared")) {
                        login._shared = parameters.get("shared").equals("1") || parameters.get("shared").equalsIgnoreCase("true");
                    }
                    ok(exchange, Map.of("result", true));
                    return;
                case "share":
                case "unshare":
                    login._shared = action.equals("share");
                    ok(exchange, Map.of("result", true));
                    return;
                case "delete":
                    ok(exchange, Map.of("result", _logins.remove(token) != null));
                    return;
                case "token":
                    accessToken(exchange, login);
                    return;
                default:
                    fail(exchange, 404, "Unknown API method");
            }
        }
    }

    /**
     * Refreshes the provider's access token once it has expired; expires_at is -1 for a token
     * that never expires.
     */
    private void accessToken(final HttpExchange exchange, final PortalLogin login) throws IOException {
        if (login._expiresAt != null && !login._expiresAt.isAfter(Instant.now())) {
            final Map<String, Object> answer = login._refreshToken == null ? null : login._provider.refresh(login._refreshToken, CLIENT_ID);
            if (answer == null) {
                fail(exchange, 502, "The provider refused to refresh the login's token");
                return;
            }
            login.setAccess(answer);
        }
        ok(exchange, Map.of("token", login._accessToken,
                            "created_at", login._createdAt.toString(),
                            "expires_at", login._expiresAt == null ? -1 : login._expiresAt.toString()));
    }

    /**
     * /connect/<provider> sends the user to the provider's sign-in; /connect/<provider>/callback
     * takes the code back, stores the new login and hands its token on.
     */
    private void connect(final HttpExchange exchange) throws IOException {
        final Map<String, String> parameters = Http.query(exchange);
        final String[] path = exchange.getRequestURI().getPath().substring("/connect/".length()).split("/");
        final OAuthProvider provider = _providers.get(path[0]);
        if (provider == null || path.length > 2 || (path.length == 2 && !path[1].equals("callback"))) {
            fail(exchange, 404, "Unknown provider");
            return;
        }
        final String callback = Http.baseURL(exchange) + "/connect/" + provider.getName() + "/callback";
        if (path.length == 1) {
            if (!_apiKey.equals(parameters.get("token"))) {
                fail(exchange, 401, "Invalid API key");
                return;
            }
            final String state = Http.newToken();
            _connects.put(state, new Connect(parameters.get("redirect_uri")));
            String location = Http.baseURL(exchange) + provider.getAuthorizePath() + "?response_type=code";
            location = Http.withParameter(location, "client_id", CLIENT_ID);
            location = Http.withParameter(location, "redirect_uri", callback);
            location = Http.withParameter(location, "state", state);
            if (parameters.containsKey("user")) {
                location = Http.withParameter(location, "user", parameters.get("user"));
            }
            Http.redirect(exchange, location);
            return;
        }
        final Connect connect = parameters.containsKey("state") ? _connects.remove(parameters.get("state")) : null;
        final Map<String, Object> answer = connect == null ? null : provider.exchangeCode(parameters.get("code"), CLIENT_ID, callback);
        if (answer == null) {
            fail(exchange, 400, "Sign-in was not completed");
            return;
        }
        final String token = Http.newToken();
        final PortalLogin login = new PortalLogin(String.valueOf(_ids.incrementAndGet()), provider,
                                                  provider.userFor((String) answer.get("access_token")), (String) answer.get("refresh_token"));
        login.setAccess(answer);
        _logins.put(token, login);
        if (connect.redirectUri() != null) {
            Http.redirect(exchange, Http.withParameter(connect.redirectUri(), "token", token));
        } else {
            ok(exchange, Map.of("token", token));
        }
    }

    private static Map<String, Object> toJSON(final String token, final PortalLogin login) {
        final Map<String, Object> json = new LinkedHashMap<>();
        json.put("remote_id", login._remoteId);
        json.put("provider", Map.of("name", login._provider.getName()));
        json.put("label", login._label);
        json.put("token", token);
        json.put("shared", login._shared);
        return json;
    }

    private static void ok(final HttpExchange exchange, final Map<String, Object> values) throws IOException {
        final Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("stat", "ok");
        answer.putAll(values);
        Http.json(exchange, 200, answer);
    }

    private static void fail(final HttpExchange exchange, final int status, final String error) throws IOException {
        Http.json(exchange, status, Map.of("stat", "fail", "err", error));
    }
}
