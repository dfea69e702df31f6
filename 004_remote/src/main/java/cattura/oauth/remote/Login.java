/*
 * Holds one remote login; remote id, provider and login token are fixed at construction, while the
 * label and shared flag can change.
 */
package cattura.oauth.remote;

import java.beans.ConstructorProperties;

import lombok.Data;

@Data
public class Login
{
	private final String _remoteId, _provider;
	private String _label;
	private final String _token;
	private boolean _shared;

	/**
	 * Copy constructor
	 */
	public Login(Login login)
	{
		_remoteId = login.getRemoteId();
		_provider = login.getProvider();
		_label = login.getLabel();
		_token = login.getToken();
		_shared = login.isShared();
	}

	/**
	 * Lets bean-aware deserializers match named properties to these parameters in this order.
	 */
	@ConstructorProperties({"remoteId", "provider", "label", "token", "shared"})
	public Login(String remoteId, String provider, String label, String token, boolean shared)
	{
		_remoteId = remoteId;
		_provider = provider;
		_label = label;
		_token = token;
		_shared = shared;
	}

	public String getRemoteId()
	{
		return _remoteId;
	}

	public String getProvider()
	{
		return _provider;
	}

	public String getLabel()
	{
		return _label;
	}

	public String getToken()
	{
		return _token;
	}

	public boolean isShared()
	{
		return _shared;
	}

	public void setLabel(String label)
	{
		_label = label;
	}

	public void setShared(boolean shared)
	{
		_shared = shared;
	}
}
