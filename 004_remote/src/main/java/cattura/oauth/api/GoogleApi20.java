/*
 * Supplies Scribe with Google's OAuth 2 token and authorization endpoints, each built on every
 * call from a base URL that a system property may override. createService returns an
 * OAuth20Service that posts the client id and secret in the form body.
 */
package cattura.oauth.api;

import org.scribe.builder.api.DefaultApi20;
import org.scribe.model.OAuthConfig;
import org.scribe.oauth.OAuthService;

/**
 * Google's OAuth 2 endpoints. The base URL can be pointed elsewhere with the system property
 * cattura.oauth.google.accounts-url.
 */
public class GoogleApi20 extends DefaultApi20
{
	public static final String BASE_URL_PROPERTY = "cattura.oauth.google.accounts-url";
	public static final String DEFAULT_BASE_URL = "https://accounts.google.com";

	@Override
	public String getAccessTokenEndpoint()
	{
		// The property is read on each call, so setting it after construction still takes effect;
		// baseURL strips trailing slashes before the path is appended.
		return OAuth20Service.baseURL(BASE_URL_PROPERTY, DEFAULT_BASE_URL) + "/o/oauth2/token";
	}

	@Override
	public String getAuthorizationUrl(OAuthConfig config)
	{
		return OAuth20Service.authorizationURL(OAuth20Service.baseURL(BASE_URL_PROPERTY, DEFAULT_BASE_URL) + "/o/oauth2/auth", config);
	}

	@Override
	public OAuthService createService(OAuthConfig config)
	{
		// false: credentials go in the posted form, not in a basic authorization header.
		return new OAuth20Service(this, config, false);
	}
}
