/*
 * Supplies Scribe with Vimeo's OAuth 2 token and authorization endpoints on a base URL that a
 * system property may override, read on every call. The service it creates sends the client id and
 * secret in a basic authorization header.
 */
package cattura.oauth.api;

import org.scribe.builder.api.DefaultApi20;
import org.scribe.model.OAuthConfig;
import org.scribe.oauth.OAuthService;

/**
 * Vimeo's OAuth 2 endpoints. The base URL can be pointed elsewhere with the system property
 * cattura.oauth.vimeo.url.
 */
public class VimeoApi20 extends DefaultApi20
{
	public static final String BASE_URL_PROPERTY = "cattura.oauth.vimeo.url";
	/**
	 * VimeoClient reads this same property and default, so overriding it moves both the OAuth
	 * endpoints and the API calls.
	 */
	public static final String DEFAULT_BASE_URL = "https://api.vimeo.com";

	@Override
	public String getAccessTokenEndpoint()
	{
		return OAuth20Service.baseURL(BASE_URL_PROPERTY, DEFAULT_BASE_URL) + "/oauth/access_token";
	}

	@Override
	public String getAuthorizationUrl(OAuthConfig config)
	{
		return OAuth20Service.authorizationURL(OAuth20Service.baseURL(BASE_URL_PROPERTY, DEFAULT_BASE_URL) + "/oauth/authorize", config);
	}

	@Override
	public OAuthService createService(OAuthConfig config)
	{
		// true: the client id and secret travel as a basic authorization header instead of form
		// parameters.
		return new OAuth20Service(this, config, true);
	}
}
