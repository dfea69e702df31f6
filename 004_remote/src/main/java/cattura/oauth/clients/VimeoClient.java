package cattura.oauth.clients;

import cattura.oauth.api.OAuth20Service;
import cattura.oauth.api.VimeoApi20;

import org.scribe.model.Token;
import org.scribe.oauth.OAuthService;

/**
 * Client of Vimeo's API, at the same base URL as its OAuth endpoints (see VimeoApi20).
 */
public class VimeoClient extends Client.Default
{
	public VimeoClient(OAuthService service, Token token)
	{
		super(service, token);
	}

	/**
	 * @return the account's name
	 */
	@Override
	public String getUsername()
	{
		return get(OAuth20Service.baseURL(VimeoApi20.BASE_URL_PROPERTY, VimeoApi20.DEFAULT_BASE_URL) + "/me").get("name").asText();
	}
}
