package cattura.oauth.vos;

import org.scribe.model.Token;

/**
 * An OAuth 2 access token that may carry the refresh token issued along with it
 */
public class RefreshableToken extends Token
{
	private final String _refreshToken;

	public RefreshableToken(String token, String secret, String refreshToken)
	{
		this(token, secret, refreshToken, null);
	}

	public RefreshableToken(String token, String secret, String refreshToken, String rawResponse)
	{
		super(token, secret, rawResponse);
		_refreshToken = refreshToken;
	}

	/**
	 * @return the refresh token, or null when none was issued
	 */
	public String getRefreshToken()
	{
		return _refreshToken;
	}
}
