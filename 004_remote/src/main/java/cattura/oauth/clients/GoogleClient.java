package cattura.oauth.clients;

import cattura.oauth.api.OAuth20Service;

import org.scribe.model.Token;
import org.scribe.oauth.OAuthService;

/**
 * Client of Google's APIs. The API base URL can be pointed elsewhere with the system property
 * cattura.oauth.google.api-url.
 */
public class GoogleClient extends Client.Default
{
	public static final String BASE_URL_PROPERTY = "cattura.oauth.google.api-url";
	public static final String DEFAULT_BASE_URL = "https://www.googleapis.com";

	public GoogleClient(OAuthService service, Token token)
	{
		super(service, token);
	}

	/**
	 * @return the account's e-mail address
	 */
	@Override
	public String getUsername()
	{
		return get(OAuth20Service.baseURL(BASE_URL_PROPERTY, DEFAULT_BASE_URL) + "/oauth2/v2/userinfo").get("email").asText();
	}
}
