/*
 * Collects provider, callback, scope, signature type and debug stream through chained setters and
 * turns them into a Scribe OAuthService in build. The OAuthConfig always receives random
 * 32-character consumer key and secret, because apiKey and apiSecret discard their values. OAuth
 * 2.0 services keep the portal client and refresh tokens through it, while OAuth 1.0a services get
 * no portal client.
 */
package cattura.oauth.remote;

import cattura.oauth.api.RefreshTokenSupport;
import cattura.oauth.vos.TokenWithExpiry;
import cattura.utils.string.StringUtilities;

import java.io.OutputStream;

import org.scribe.builder.ServiceBuilder;
import org.scribe.builder.api.Api;
import org.scribe.builder.api.DefaultApi10a;
import org.scribe.builder.api.DefaultApi20;
import org.scribe.model.OAuthConfig;
import org.scribe.model.SignatureType;
import org.scribe.model.Token;
import org.scribe.oauth.OAuth10aServiceImpl;
import org.scribe.oauth.OAuth20ServiceImpl;
import org.scribe.oauth.OAuthService;

/**
 * Custom ServiceBuilder that builds specialised OAuth services
 */
public class RemoteServiceBuilder extends ServiceBuilder
{
	/**
	 * Handed to every OAuth 2.0 service this builder produces and never to the 1.0a service.
	 */
	private final RemoteCredentialsServiceClient _portalClient;
	private Api _api;
	private OutputStream _debugStream;
	private String _callback;
	private SignatureType _signatureType = SignatureType.Header;
	private String _scope;

	public RemoteServiceBuilder(RemoteCredentialsServiceClient portalClient)
	{
		_portalClient = portalClient;
	}

	@Override
	public OAuthService build()
	{
		// Requires provider to have been called first. The concrete API type decides which service
		// is built, and an API that is neither DefaultApi10a nor DefaultApi20 is rejected.
		if (_api instanceof DefaultApi10a)
			return new RemoteOAuthService10a((DefaultApi10a)_api, new OAuthConfig(StringUtilities.createRandomString(32), StringUtilities
				.createRandomString(32), _callback, _signatureType, _scope, _debugStream));
		else if (_api instanceof DefaultApi20)
			return new RemoteOAuthService20(_portalClient, (DefaultApi20)_api, new OAuthConfig(StringUtilities.createRandomString(32),
																							   StringUtilities
																								   .createRandomString(32), _callback, _signatureType, _scope, _debugStream));
		else
			throw new IllegalArgumentException("Unsupported API: " + _api.getClass().getName());
	}

	@Override
	public ServiceBuilder provider(Class<? extends Api> apiClass)
	{
		try
		{
			// Needs an accessible no-argument constructor. Delegates to provider(Api), so both
			// overloads end in the same _api field, and both reflective failures are rethrown
			// unchecked.
			this.provider(apiClass.newInstance());
			return this;
		} catch (InstantiationException exception)
		{
			throw new RuntimeException("Failed to create instance of API class " + apiClass, exception);
		} catch (IllegalAccessException exception)
		{
			throw new RuntimeException("Failed to create instance of API class " + apiClass, exception);
		}
	}

	public ServiceBuilder provider(Api api)
	{
		_api = api;
		return this;
	}

	public ServiceBuilder callback(String callback)
	{
		_callback = callback;
		return this;
	}

	/**
	 * A no-op: the value is dropped, and build uses a random key instead.
	 */
	@Override
	public ServiceBuilder apiKey(String apiKey)
	{
		return this;
	}

	/**
	 * Also a no-op; build generates the secret randomly as well.
	 */
	@Override
	public ServiceBuilder apiSecret(String apiSecret)
	{
		return this;
	}

	public ServiceBuilder scope(String scope)
	{
		_scope = scope;
		return this;
	}

	public ServiceBuilder signatureType(SignatureType type)
	{
		_signatureType = type;
		return this;
	}

	@Override
	public ServiceBuilder debugStream(OutputStream stream)
	{
		_debugStream = stream;
		return this;
	}

	/**
	 * Small wrapper around OAuth10aService
	 */
	public static class RemoteOAuthService10a extends OAuth10aServiceImpl
	{
		RemoteOAuthService10a(DefaultApi10a api, OAuthConfig config)
		{
			super(api, config);
		}
	}

	/**
	 * Small wrapper around OAuth20Service that also implements RefreshTokenSupport
	 */
	public static class RemoteOAuthService20 extends OAuth20ServiceImpl implements RefreshTokenSupport
	{
		/**
		 * Used only in refreshAccessToken to swap a login token for an access token.
		 */
		private final RemoteCredentialsServiceClient _portalClient;
		private final OAuthConfig _config;

		RemoteOAuthService20(RemoteCredentialsServiceClient portalClient, DefaultApi20 api, OAuthConfig config)
		{
			super(api, config);
			_portalClient = portalClient;
			_config = config;
		}

		@Override
		public TokenWithExpiry refreshAccessToken(Token token)
		{
			// The incoming token's value is treated as a portal login token and sent to the
			// portal's token endpoint. The returned TokenWithExpiry may have a null expiry, and
			// portal errors surface as RemoteCredentialsServiceClient.APIException.
			TokenWithExpiry accessToken = _portalClient.getAccessTokenForToken(token.getToken());
			_config.log("Exchanged portal token for access token");
			return accessToken;
		}
	}
}
