package cattura.oauth.api;

import cattura.oauth.vos.TokenWithExpiry;

import org.scribe.model.Token;

/**
 * A service that can turn a long lived token into a fresh access token
 */
public interface RefreshTokenSupport
{
	/**
	 * @param token the long lived token (a refresh token, or a portal login token)
	 * @return a fresh access token with its expiry
	 */
	public TokenWithExpiry refreshAccessToken(Token token);
}
