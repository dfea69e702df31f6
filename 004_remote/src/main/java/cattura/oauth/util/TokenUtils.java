package cattura.oauth.util;

import cattura.oauth.vos.RefreshableToken;

import com.obmevan.share.processor.data_provider.elements.OAuthToken;
import com.google.common.base.Strings;

/**
 * Conversions between the application's tokens and Scribe's
 */
public class TokenUtils
{
	private TokenUtils()
	{
	}

	/**
	 * @param token the application token
	 * @return the Scribe token, carrying the refresh token when there is one
	 */
	public static RefreshableToken toScribeToken(OAuthToken token)
	{
		return new RefreshableToken(Strings.nullToEmpty(token.getToken()),
									Strings.nullToEmpty(token.getSecret()),
									Strings.emptyToNull(token.getRefreshToken()));
	}
}
