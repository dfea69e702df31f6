package cattura.oauth.clients;

import cattura.oauth.api.RefreshTokenSupport;
import cattura.oauth.vos.TokenWithExpiry;
import cattura.utils.parsing.JSON;

import com.fasterxml.jackson.databind.JsonNode;

import org.scribe.exceptions.OAuthException;
import org.scribe.model.OAuthRequest;
import org.scribe.model.Response;
import org.scribe.model.Token;
import org.scribe.model.Verb;
import org.scribe.oauth.OAuthService;

/**
 * A client of a provider's API, acting for one account
 */
public interface Client
{
	/**
	 * @return the name of the account at the provider
	 */
	public String getUsername();

	/**
	 * Signs requests with the account's token. When the service can refresh tokens, the token is
	 * first exchanged for an access token, again each time that one expires.
	 */
	public static class Default implements Client
	{
		protected final OAuthService _service;
		protected final Token _token;
		private TokenWithExpiry _accessToken;

		public Default(OAuthService service, Token token)
		{
			_service = service;
			_token = token;
		}

		/**
		 * A provider's API has no common way to tell the account name; the provider's own client
		 * does.
		 */
		@Override
		public String getUsername()
		{
			throw new UnsupportedOperationException("No account name lookup for this service");
		}

		protected synchronized Token getAccessToken()
		{
			if (!(_service instanceof RefreshTokenSupport))
				return _token;
			if (_accessToken == null || _accessToken.isExpired())
				_accessToken = ((RefreshTokenSupport)_service).refreshAccessToken(_token);
			return _accessToken;
		}

		/**
		 * @param url the API address
		 * @return the JSON answer of a signed GET request
		 */
		protected JsonNode get(String url)
		{
			OAuthRequest request = new OAuthRequest(Verb.GET, url);
			_service.signRequest(getAccessToken(), request);
			Response response = request.send();
			if (!response.isSuccessful())
				throw new OAuthException("GET " + url + " answered " + response.getCode() + ": " + response.getBody());
			return JSON.JSON.parse(response.getBody(), JsonNode.class).getOrRethrow();
		}
	}
}
