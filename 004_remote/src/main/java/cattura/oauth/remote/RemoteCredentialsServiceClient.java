package cattura.oauth.remote;

import cattura.oauth.vos.TokenWithExpiry;
import cattura.utils.data_structures.Either;
import cattura.utils.data_structures.Tuple;
import cattura.utils.io.network.HTTP;
import cattura.utils.parsing.JSON;

import com.obmevan.share.processor.data_provider.elements.OAuthToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.base.MoreObjects;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Client for fetching the user's available social data provider logins and performing operations
 * on them from a remote credential portal.
 * <p>
 * This services introduces the concept of "logins", which are an abstraction over a provider
 * (Facebook, Twitter..) and an account on that provider. In OAuth terms, the
 * user has granted the application one or several access tokens (which can also be refresh
 * tokens) - this manages those tokens and maps them to usable names.
 * <p>
 * This API communicates with the portal REST api that provides the (filtered) data. Report
 * fetching is not done through the portal, but through the standard OAuth/provider specific
 * APIs.
 */
public class RemoteCredentialsServiceClient
{
	private static final Logger LOGGER = Logger.getLogger(RemoteCredentialsServiceClient.class.getName());
	public static final String PORTAL_SOURCE_PREFIX = "portal:";
	private static final String API_PREFIX = "/api/";

	/**
	 * Remote api specific key structure
	 */
	private static final class Keys
	{
		public static final String STATUS = "stat";
		public static final String ERROR = "err";
		public static final String OAUTH = "oauth";
		public static final String OAUTHS = "oauths";
		public static final String ID = "id";
		public static final String LABEL = "label";
		public static final String TOKEN = "token";
		public static final String LOGINS = "logins";
		public static final String REMOTE_ID = "remote_id";
		public static final String SHARED = "shared";
		public static final String PROVIDER = "provider";
		public static final String NAME = "name";
	}

	private static final class Status
	{
		public static final String OK = "ok";
		public static final String FAIL = "fail";
	}

	private static final class Methods
	{
		public static final String GET = "login";
		public static final String GET_LOGIN = "login/%s";
		public static final String GET_TOKEN = "login/%s/token";
		public static final String SHARE_LOGIN = "login/%s/share";
		public static final String UNSHARE_LOGIN = "login/%s/unshare";
		public static final String DELETE_LOGIN = "login/%s/delete";
	}

	private final HTTP _http = new HTTP.Default();
	private String _endpoint;
	private String _apiKey;
	private Logger _logger = LOGGER;

	/**
	 * Create a new credential portal fetcher given the specified base portal endpoint URL
	 *
	 * @param url    Base API url (including http(s)://:host:[:port][:path])
	 * @param apiKey The portal api key to use
	 */
	public RemoteCredentialsServiceClient(String url, String apiKey)
	{
		_endpoint = url;
		_apiKey = apiKey;
	}

	/**
	 * Create a (possibly) new portal client for the given OAuth token. If the OAuth token was fetched
	 * through a remote portal service, then the portal endpoint and API token can be retrieved from
	 * the OAuth tokens "source" and "secret" fields, the portal token is stored inside the oauth
	 * token.
	 * <p>
	 * If the OAuth token does not provide any identifying information for a portal client, then
	 * nothing is returned
	 *
	 * @param oauthToken OAuth token
	 *
	 * @return Portal client for the given OAuth token, or nothing if one cannot be created
	 */
	public static Optional<RemoteCredentialsServiceClient> forToken(OAuthToken oauthToken)
	{
		// A null source is read as empty, so it yields an empty Optional. The token's secret
		// becomes the portal API key.
		String source = MoreObjects.firstNonNull(oauthToken.getSource(), "");
		if (source.startsWith(PORTAL_SOURCE_PREFIX))
		{
			String portalUrl = source.substring(PORTAL_SOURCE_PREFIX.length());
			return Optional.of(new RemoteCredentialsServiceClient(portalUrl, oauthToken.getSecret()));
		}
		return Optional.empty();
	}

	/**
	 * Retrieve all available logins from the portal service. If any errors occur, a
	 * RemoteCredentialsServiceClient.APIException will be thrown
	 *
	 * @return A set of all logins available to the user.
	 */
	public Set<Login> getLogins()
	{
		Set<Login> creds = Sets.newHashSet();
		// The response must hold a "logins" array. Failures from the call itself surface as
		// APIException.
		for (JsonNode child : doAPICall("get", Methods.GET).first().get(Keys.LOGINS))
			creds.add(returnLogin(child));

		// Logins equal in every field collapse into one entry. The returned set is read-only.
		return Collections.unmodifiableSet(creds);
	}

	public Set<Login> getLoginsFor(String service)
	{
		Set<Login> credentials = Sets.newHashSet();
		for (Login credential : getLogins())
			if (credential.getProvider().equalsIgnoreCase(service))
				credentials.add(credential);

		return Collections.unmodifiableSet(credentials);
	}

	/**
	 * Retrieve the login with the given login token
	 *
	 * @param loginToken Login token
	 *
	 * @return The login object for the given token (if any). Note that the token value in the
	 * returned login object is a *login* token - use RemoteCredentialsServiceClient.getAccessTokenForToken to fetch
	 * the actual access token for this login
	 */
	public Optional<Login> getLoginForToken(String loginToken)
	{
		try
		{
			// The login token is formatted into the path as given. A response without a "login"
			// key gives empty.
			JsonNode structure = doAPICall("get", String.format(Methods.GET_LOGIN, loginToken)).first().get("login");
			if (structure == null) return Optional.empty();
			return Optional.of(returnLogin(structure));
		} catch (APIException exception)
		{
			return Optional.empty();
		}
	}

	/**
	 * Retrieve the access token with the given login token, furnished with expiry and creation details
	 *
	 * @param loginToken Login token
	 *
	 * @return Access token for the given login token.
	 */
	public TokenWithExpiry getAccessTokenForToken(String loginToken)
	{
		return fetchAccessTokenForToken(loginToken);
	}

	/**
	 * Update the metadata (label and shared state) of the given remote login.
	 *
	 * @param updated Modified login metadata. Sending changes to remote fields other than label
	 *                and shared state is not supported.
	 *
	 * @return the changed login object
	 *
	 * @throws RemoteCredentialsServiceClient.APIException if the login is unknown, if any errors occurred sending the API call or if the API server returned an error
	 *                                                     response
	 */
	public Login updateLogin(Login updated)
	{
		// The login is checked to exist through a separate call first. An unknown token, or any
		// failure during that lookup, ends in "Invalid login supplied".
		Login login = getLoginForToken(updated.getToken()).orElse(null);
		if (login == null)
			throw new APIException("Invalid login supplied", "Invalid login supplied", null);

		// This posts to the same path used to read a login. The shared flag is sent as 1 or 0, not
		// as a boolean.
		Tuple.TwoTuple<JsonNode, HTTP.Request> retval = doAPICall("post", String.format(Methods.GET_LOGIN, updated.getToken()), ImmutableMap.builder()
				.put(Keys.LABEL, updated.getLabel())
				.put(Keys.SHARED, updated.isShared() ? 1 : 0)
				.build());

		// A false or missing "result" throws with the server's "err" value.
		if (retval.first().path("result").asBoolean())
		{
			// The freshly fetched login is returned with only label and shared copied over. The
			// argument itself is not modified.
			login.setLabel(updated.getLabel());
			login.setShared(updated.isShared());
			return login;
		}

		throw new APIException("Error updating login [" + updated.getToken() + "]", retval.first().path(Keys.ERROR).asText(), retval.second());
	}

	/**
	 * Share an existing login
	 *
	 * @param login Login to share. Mutated to shared if successful.
	 *
	 * @return true if succeeded, false on failure
	 */
	public boolean shareLogin(Login login)
	{
		// The login is mutated only when "result" is true. Errors reported by the portal still
		// throw APIException from doAPICall.
		JsonNode retval = doAPICall("get", String.format(Methods.SHARE_LOGIN, login.getToken())).first();
		if (retval.path("result").asBoolean())
		{
			login.setShared(true);
			return true;
		}
		return false;
	}

	/**
	 * Unshare an existing login
	 *
	 * @param login Login to unshare. Mutated to unshared if successful
	 *
	 * @return true on success, false on failure
	 */
	public boolean unshareLogin(Login login)
	{
		JsonNode retval = doAPICall("get", String.format(Methods.UNSHARE_LOGIN, login.getToken())).first();
		if (retval.path("result").asBoolean())
		{
			login.setShared(false);
			return true;
		}
		return false;
	}

	/**
	 * Delete an existing login from the remote credential service
	 *
	 * @param login Login to delete
	 *
	 * @return true on success, false on failure
	 */
	public boolean deleteLogin(Login login)
	{
		// The passed login object is left unchanged whatever the outcome.
		return doAPICall("get", String.format(Methods.DELETE_LOGIN, login.getToken())).first().path("result").asBoolean();
	}

	/**
	 * Set a custom logger. Defaults to the logger for the RemoteCredentialsServiceClient class.
	 *
	 * @param logger Custom logger to use
	 */
	public void setLogger(Logger logger)
	{
		_logger = logger;
	}

	/**
	 * Fetch an access token for the given login token
	 *
	 * @param loginToken Login token to fetch access token for
	 *
	 * @return Token and when it was created. If the token does not specify an expiry, the expiry
	 * date is set to null
	 */
	private TokenWithExpiry fetchAccessTokenForToken(String loginToken)
	{
		JsonNode result = doAPICall("get", String.format(Methods.GET_TOKEN, loginToken), Collections.emptyMap()).first();
		// For example, the method "login/abc/token" resolves to <endpoint>/api/login/abc/token.
		String token = result.get("token").asText();

		// created_at must be an ISO date-time carrying an offset or zone, or parsing throws.
		Date createdAt = new Date(ZonedDateTime.parse(result.get("created_at").asText(), DateTimeFormatter.ISO_DATE_TIME).toInstant().toEpochMilli()),
			expiresAt = null;
		JsonNode expiresAtValue = result.get("expires_at");
		// Jackson reads a non-numeric date string as 0 here, so only a literal -1 means no expiry,
		// leaving expiresAt null.
		if (expiresAtValue.asInt() != -1)
			expiresAt = new Date(ZonedDateTime.parse(expiresAtValue.asText(), DateTimeFormatter.ISO_DATE_TIME).toInstant().toEpochMilli());

		_logger.log(Level.INFO, "Fetched access token created at {0}, expiring at {1}", new Object[]{createdAt, expiresAt});
		// The returned token always has an empty secret.
		return new TokenWithExpiry(token, "", createdAt, expiresAt);
	}

	/**
	 * Perform an API call without extra parameters
	 *
	 * @param verb   HTTP request verb (GET, POST...)
	 * @param method API method to call (will be appended to the base API url)
	 *
	 * @return JSON interpreted API response along with the request made
	 *
	 * @throws RemoteCredentialsServiceClient.APIException on any errors (API failure, network failure, parse failure, ...)
	 */
	private Tuple.TwoTuple<JsonNode, HTTP.Request> doAPICall(String verb, String method)
	{
		return doAPICall(verb, method, Collections.emptyMap());
	}

	/**
	 * Perform an API call with the given parameters
	 *
	 * @param verb            HTTP request verb (GET, POST...)
	 * @param method          API method to call (will be appended to the base API url)
	 * @param extraParameters Extra parameters to send
	 *
	 * @return JSON interpreted API response along with the request made
	 *
	 * @throws RemoteCredentialsServiceClient.APIException on any errors (API failure, network failure, parse failure, ...)
	 */
	private Tuple.TwoTuple<JsonNode, HTTP.Request> doAPICall(String verb, String method, Map<Object, Object> extraParameters)
	{
		// The endpoint is joined to "/api/" directly, so an endpoint ending in a slash produces a
		// double slash.
		String fullEndpoint = _endpoint + API_PREFIX + method;
		Map<String, Object> parameters = Maps.newLinkedHashMap();
		// A null or empty key omits the token from both the query string and the body.
		if (!Strings.isNullOrEmpty(_apiKey))
		{
			parameters.put("token", _apiKey);
			fullEndpoint += "?token=" + _apiKey;
		}

		// Extra parameters go in after the API key, so an extra "token" key replaces it in the
		// body. The LinkedHashMap keeps them in insertion order.
		for (Map.Entry<Object, Object> entry : extraParameters.entrySet())
			parameters.put(entry.getKey().toString(), entry.getValue());

		_logger.log(Level.FINE, "Performing API call: {0} {1}", new Object[]{verb, method});
		// Only the extra parameters are logged, not the map holding the API key.
		_logger.log(Level.FINER, "API call parameters: {0}", new Object[]{extraParameters});
		_logger.log(Level.FINEST, "API token set: {0}", new Object[]{!Strings.isNullOrEmpty(_apiKey)});

		HTTP.Request request;
		String postData;
		try
		{
			// This blocks until the response arrives. Any exception, interruption included, is
			// wrapped in APIException.
			request = _http.request(fullEndpoint).verb(verb).data(parameters).execute().asFuture().get();
			postData = request.responseAsString();
		} catch (Exception exception)
		{
			throw new APIException(exception);
		}

		_logger.log(Level.FINEST, "API response: {0}", new Object[]{postData});

		Either<JsonNode> parsedData = JSON.JSON.parse(postData, JsonNode.class);
		// The HTTP status is checked only when the body fails to parse. A parseable error body
		// goes through the "stat" check instead.
		if (parsedData.hasError())
		{
			if (request.status() >= 400)
				throw new APIException("API call to " + method + " threw error code " + request.status() + ": " + request.statusText(), request.statusText(), request);

			throw new APIException("Unparseable data: \"" + postData + "\"", request, parsedData.getException());
		}

		JsonNode struct = parsedData.getVal();
		// A missing "stat" counts as failure. Any value other than "fail" is accepted as success.
		String status = struct.has(Keys.STATUS) ? struct.get(Keys.STATUS).asText() : Status.FAIL;
		if (status.equals(Status.FAIL))
			throw new APIException(struct.has(Keys.ERROR) ? "API call to " + method + " returned failure: " + struct.get(Keys.ERROR).asText() : "API call to " + method + " failed with unknown error", struct.path(Keys.ERROR).asText(), request);

		return Tuple.TwoTuple.make(struct, request);
	}

	/**
	 * Exception that is thrown when any errors occur in the API.
	 */
	public static class APIException extends RuntimeException
	{
		private final String _error;
		private HTTP.Request _request;

		APIException(Throwable cause)
		{
			// Here _error takes the cause's message and no request is attached.
			super(cause);
			_error = cause.getMessage();
		}

		APIException(String message, String error, HTTP.Request request)
		{
			super(message);
			_error = error;
			_request = request;
		}

		APIException(String message, HTTP.Request request, Throwable cause)
		{
			super(message, cause);
			// The message doubles as the error value.
			_error = message;
			_request = request;
		}

		/**
		 * Get the value of the "err" field in the API error, or an error message if none is
		 * available
		 *
		 * @return API error
		 */
		public String getError()
		{
			return _error;
		}

		/**
		 * Get the request that triggered this exception, or empty if none is present
		 *
		 * @return Request that triggered this exception, if any
		 */
		public Optional<HTTP.Request> getRequest()
		{
			return Optional.ofNullable(_request);
		}
	}

	/**
	 * Parse a login JSON structure into a Login
	 *
	 * @param structure JSON structure of a single login
	 *
	 * @return Login for the given structure
	 */
	private static Login returnLogin(JsonNode structure)
	{
		// All five keys and provider.name must be present. label becomes null when it is not a
		// JSON string, while the other fields are coerced to text.
		return new Login(structure.get(Keys.REMOTE_ID).asText(), structure.get(Keys.PROVIDER).get(Keys.NAME).asText(),
						 structure.get(Keys.LABEL).textValue(), structure.get(Keys.TOKEN).asText(), structure.get(Keys.SHARED).asBoolean());
	}
}
