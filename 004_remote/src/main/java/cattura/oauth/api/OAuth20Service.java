package cattura.oauth.api;

import cattura.oauth.vos.RefreshableToken;
import cattura.oauth.vos.TokenWithExpiry;
import cattura.utils.parsing.JSON;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.base.Strings;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Date;

import org.scribe.builder.api.DefaultApi20;
import org.scribe.exceptions.OAuthException;
import org.scribe.model.OAuthConfig;
import org.scribe.model.OAuthConstants;
import org.scribe.model.OAuthRequest;
import org.scribe.model.Response;
import org.scribe.model.Token;
import org.scribe.model.Verb;
import org.scribe.model.Verifier;
import org.scribe.oauth.OAuth20ServiceImpl;
import org.scribe.utils.OAuthEncoder;

/**
 * OAuth 2 authorization code flow as the providers run it: the code and the refresh token are
 * posted to the token endpoint, the JSON answer holds the tokens, and requests carry the access
 * token as a bearer token.
 */
public class OAuth20Service extends OAuth20ServiceImpl implements RefreshTokenSupport
{
	private final DefaultApi20 _api;
	private final OAuthConfig _config;
	private final boolean _basicAuthentication;

	/**
	 * @param basicAuthentication true to send the client id and secret in a basic authorization
	 *                            header, false to post them with the other parameters
	 */
	public OAuth20Service(DefaultApi20 api, OAuthConfig config, boolean basicAuthentication)
	{
		super(api, config);
		_api = api;
		_config = config;
		_basicAuthentication = basicAuthentication;
	}

	/**
	 * @param property system property that may hold the base URL (to point it at another server)
	 * @param fallback the provider's own base URL
	 * @return the base URL, without a trailing slash
	 */
	public static String baseURL(String property, String fallback)
	{
		return System.getProperty(property, fallback).replaceAll("/+$", "");
	}

	/**
	 * @return the authorization URL for the code flow at the given endpoint
	 */
	public static String authorizationURL(String endpoint, OAuthConfig config)
	{
		return endpoint + "?response_type=code&client_id=" + OAuthEncoder.encode(config.getApiKey()) +
			"&redirect_uri=" + OAuthEncoder.encode(config.getCallback()) +
			(config.hasScope() ? "&scope=" + OAuthEncoder.encode(config.getScope()) : "");
	}

	@Override
	public Token getAccessToken(Token requestToken, Verifier verifier)
	{
		OAuthRequest request = tokenRequest("authorization_code");
		request.addBodyParameter(OAuthConstants.CODE, verifier.getValue());
		request.addBodyParameter(OAuthConstants.REDIRECT_URI, _config.getCallback());
		JsonNode answer = send(request);
		return new RefreshableToken(answer.get("access_token").asText(), "", answer.path("refresh_token").textValue(), answer.toString());
	}

	/**
	 * A token without a refresh token can not be refreshed and is given back as it is.
	 */
	@Override
	public TokenWithExpiry refreshAccessToken(Token token)
	{
		String refreshToken = token instanceof RefreshableToken ? ((RefreshableToken)token).getRefreshToken() : null;
		if (Strings.isNullOrEmpty(refreshToken))
			return new TokenWithExpiry(token.getToken(), token.getSecret(), new Date(), null);

		OAuthRequest request = tokenRequest("refresh_token");
		request.addBodyParameter("refresh_token", refreshToken);
		JsonNode answer = send(request);
		Date now = new Date();
		Date expiresAt = answer.has("expires_in") ? new Date(now.getTime() + answer.get("expires_in").asLong() * 1000) : null;
		_config.log("Refreshed access token");
		return new TokenWithExpiry(answer.get("access_token").asText(), "", now, expiresAt);
	}

	@Override
	public void signRequest(Token accessToken, OAuthRequest request)
	{
		request.addHeader("Authorization", "Bearer " + accessToken.getToken());
	}

	private OAuthRequest tokenRequest(String grantType)
	{
		OAuthRequest request = new OAuthRequest(Verb.POST, _api.getAccessTokenEndpoint());
		request.addBodyParameter("grant_type", grantType);
		if (_basicAuthentication)
		{
			request.addHeader("Authorization", "Basic " + Base64.getEncoder().encodeToString(
				(_config.getApiKey() + ":" + _config.getApiSecret()).getBytes(StandardCharsets.UTF_8)));
		}
		else
		{
			request.addBodyParameter(OAuthConstants.CLIENT_ID, _config.getApiKey());
			request.addBodyParameter(OAuthConstants.CLIENT_SECRET, _config.getApiSecret());
		}
		return request;
	}

	private JsonNode send(OAuthRequest request)
	{
		Response response = request.send();
		String body = response.getBody();
		JsonNode answer = JSON.JSON.parse(Strings.nullToEmpty(body), JsonNode.class).or(null);
		if (!response.isSuccessful() || answer == null || !answer.hasNonNull("access_token"))
			throw new OAuthException("Token endpoint " + _api.getAccessTokenEndpoint() + " answered " + response.getCode() + ": " + body);
		return answer;
	}
}
