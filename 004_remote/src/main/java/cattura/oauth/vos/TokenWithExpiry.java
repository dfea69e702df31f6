package cattura.oauth.vos;

import java.util.Date;

import org.scribe.model.Token;

/**
 * An access token with the time it was created and the time it expires (null: never)
 */
public class TokenWithExpiry extends Token
{
	private final Date _createdAt;
	private final Date _expiresAt;

	public TokenWithExpiry(String token, String secret, Date createdAt, Date expiresAt)
	{
		super(token, secret);
		_createdAt = createdAt;
		_expiresAt = expiresAt;
	}

	public Date getCreatedAt()
	{
		return _createdAt;
	}

	public Date getExpiresAt()
	{
		return _expiresAt;
	}

	public boolean isExpired()
	{
		return _expiresAt != null && !_expiresAt.after(new Date());
	}
}
