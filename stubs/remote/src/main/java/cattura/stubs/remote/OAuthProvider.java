/*
 * Stand-in for the OAuth 2 sign-in services of Google and Vimeo (authorize, token and user
 * endpoints), at the paths and with the parameters 004_remote's GoogleApi20, VimeoApi20,
 * OAuth20Service, GoogleClient and VimeoClient use. It issues and remembers codes and tokens:
 * authorize hands a single-use code for the named account to the redirect_uri, the token endpoint
 * exchanges a code (or a refresh token) for an access token, the user endpoint names the account
 * of a bearer token. Google's access tokens expire after the given lifetime and come with a
 * refresh token; Vimeo's never expire and come without one.
 */
package cattura.stubs.remote;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class OAuthProvider {

    private final String _name;
    private final String _authorizePath;
    private final String _tokenPath;
    private final String _userPath;
    private final String _userField;
    /**
     * Seconds an access token lives; 0: forever, and no refresh tokens are issued
     */
    private final long _lifetime;

    private final Map<String, Grant> _codes = new ConcurrentHashMap<>();
    private final Map<String, Grant> _refreshTokens = new ConcurrentHashMap<>();
    private final Map<String, Access> _accessTokens = new ConcurrentHashMap<>();

    private record Grant(String user, String clientId, String redirectUri) {
    }

    private record Access(String user, Instant expiresAt) {
    }

    OAuthProvider(final String name, final String authorizePath, final String tokenPath, final String userPath,
                  final String userField, final long lifetime) {
        _name = name;
        _authorizePath = authorizePath;
        _tokenPath = tokenPath;
        _userPath = userPath;
        _userField = userField;
        _lifetime = lifetime;
    }

    static OAuthProvider google(final long lifetime) {
        return new OAuthProvider("google", "/o/oauth2/auth", "/o/oauth2/token", "/oauth2/v2/userinfo", "email", lifetime);
    }

    static OAuthProvider vimeo() {
        return new OAuthProvider("vimeo", "/oauth/authorize", "/oauth/access_token", "/me", "name", 0);
    }

    String getName() {
        return _name;
    }

    String getAuthorizePath() {
        return _authorizePath;
    }

    void register(final HttpServer server) {
        server.createContext(_authorizePath, exactly(_authorizePath, this::authorize));
        server.createContext(_tokenPath, exactly(_tokenPath, this::token));
        server.createContext(_userPath, exactly(_userPath, this::user));
    }

    /**
     * A context matches every path it prefixes; this answers 404 to all but its own path.
     */
    private static HttpHandler exactly(final String path, final HttpHandler handler) {
        return exchange -> {
            if (exchange.getRequestURI().getPath().equals(path)) {
                handler.handle(exchange);
            } else {
                Http.json(exchange, 404, Map.of("error", "not_found"));
            }
        };
    }

    /**
     * Without a "user" parameter (the account that signs in) this shows a sign-in form that asks
     * for it; with one it redirects to redirect_uri with a new code (and the state, if given).
     */
    private void authorize(final HttpExchange exchange) throws IOException {
        final Map<String, String> parameters = Http.query(exchange);
        final String clientId = parameters.get("client_id");
        final String redirectUri = parameters.get("redirect_uri");
        if (!"code".equals(parameters.get("response_type")) || isEmpty(clientId) || isEmpty(redirectUri)) {
            Http.json(exchange, 400, Map.of("error", "invalid_request"));
            return;
        }
        final String user = parameters.get("user");
        if (isEmpty(user)) {
            final StringBuilder form = new StringBuilder("<html><body><form method=\"get\" action=\"" + _authorizePath + "\">");
            parameters.forEach((key, value) -> form.append("<input type=\"hidden\" name=\"").append(html(key))
                                                   .append("\" value=\"").append(html(value)).append("\">"));
            form.append("Sign in to ").append(_name).append(" as <input name=\"user\"> <input type=\"submit\" value=\"Allow\">");
            Http.send(exchange, 200, "text/html", form.append("</form></body></html>").toString());
            return;
        }
        final String code = Http.newToken();
        _codes.put(code, new Grant(user, clientId, redirectUri));
        String location = Http.withParameter(redirectUri, "code", code);
        if (parameters.containsKey("state")) {
            location = Http.withParameter(location, "state", parameters.get("state"));
        }
        Http.redirect(exchange, location);
    }

    /**
     * The client authenticates with a basic authorization header or with client_id and
     * client_secret parameters.
     */
    private void token(final HttpExchange exchange) throws IOException {
        if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
            Http.json(exchange, 405, Map.of("error", "invalid_request"));
            return;
        }
        final Map<String, String> parameters = Http.parameters(exchange);
        String clientId = parameters.get("client_id");
        String secret = parameters.get("client_secret");
        final String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization != null && authorization.startsWith("Basic ")) {
            final String[] pair = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
            clientId = pair[0];
            secret = pair.length > 1 ? pair[1] : null;
        }
        if (isEmpty(clientId) || isEmpty(secret)) {
            Http.json(exchange, 401, Map.of("error", "invalid_client"));
            return;
        }
        final Map<String, Object> answer;
        switch (String.valueOf(parameters.get("grant_type"))) {
            case "authorization_code":
                answer = exchangeCode(parameters.get("code"), clientId, parameters.get("redirect_uri"));
                break;
            case "refresh_token":
                answer = refresh(parameters.get("refresh_token"), clientId);
                break;
            default:
                Http.json(exchange, 400, Map.of("error", "unsupported_grant_type"));
                return;
        }
        if (answer == null) {
            Http.json(exchange, 400, Map.of("error", "invalid_grant"));
        } else {
            Http.json(exchange, 200, answer);
        }
    }

    /**
     * The access token comes as a bearer token, or as the access_token parameter (the way Scribe's
     * own OAuth 2 service signs requests).
     */
    private void user(final HttpExchange exchange) throws IOException {
        final String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        final String accessToken = authorization != null && authorization.startsWith("Bearer ")
                ? authorization.substring(7).trim() : Http.query(exchange).get("access_token");
        final String user = accessToken == null ? null : userFor(accessToken);
        if (user == null) {
            exchange.getResponseHeaders().set("WWW-Authenticate", "Bearer error=\"invalid_token\"");
            Http.json(exchange, 401, Map.of("error", "invalid_token"));
        } else {
            Http.json(exchange, 200, Map.of(_userField, user));
        }
    }

    /**
     * A code is used up by its first exchange, and is good only for the client and redirect_uri
     * it was issued to.
     *
     * @return the token answer, or null when the code is not good
     */
    Map<String, Object> exchangeCode(final String code, final String clientId, final String redirectUri) {
        final Grant grant = code == null ? null : _codes.remove(code);
        if (grant == null || !grant.clientId().equals(clientId) || !grant.redirectUri().equals(redirectUri)) {
            return null;
        }
        return issue(grant.user(), clientId, true);
    }

    /**
     * @return the token answer, or null when the refresh token is unknown or was issued to another
     * client
     */
    Map<String, Object> refresh(final String refreshToken, final String clientId) {
        final Grant grant = refreshToken == null ? null : _refreshTokens.get(refreshToken);
        if (grant == null || !grant.clientId().equals(clientId)) {
            return null;
        }
        return issue(grant.user(), clientId, false);
    }

    /**
     * @return the account of a known access token that has not expired, else null
     */
    String userFor(final String accessToken) {
        final Access access = _accessTokens.get(accessToken);
        if (access == null || (access.expiresAt() != null && !access.expiresAt().isAfter(Instant.now()))) {
            return null;
        }
        return access.user();
    }

    private Map<String, Object> issue(final String user, final String clientId, final boolean withRefreshToken) {
        final String accessToken = Http.newToken();
        final Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("access_token", accessToken);
        answer.put("token_type", "Bearer");
        if (_lifetime > 0) {
            _accessTokens.put(accessToken, new Access(user, Instant.now().plusSeconds(_lifetime)));
            answer.put("expires_in", _lifetime);
            if (withRefreshToken) {
                final String refreshToken = Http.newToken();
                _refreshTokens.put(refreshToken, new Grant(user, clientId, null));
                answer.put("refresh_token", refreshToken);
            }
        } else {
            _accessTokens.put(accessToken, new Access(user, null));
        }
        return answer;
    }

    private static boolean isEmpty(final String value) {
        return value == null || value.isEmpty();
    }

    private static String html(final String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
