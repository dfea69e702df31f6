/*
 * Manages OAuth accounts for a PureMVC facade. It registers service providers, runs the
 * authorization redirect and verifier exchange, and keeps two memoized account lists: one read
 * from the ORM table and one fetched from a remote credentials portal. onDatabaseConnected must
 * run first, because it migrates the table, builds the providers and creates both suppliers that
 * the lookup methods read through getAllCredentials. Login changes write to the portal and/or the
 * database and then replace the matching supplier, so the next read reloads. Portal settings come
 * from SettingsProxy, and a settings event invalidates the cached portal client.
 */
package cattura.agents.configuration.model.proxies.integration;

import cattura.agents.configuration.model.proxies.ORMProxy;
import cattura.agents.configuration.model.proxies.SettingsProxy;
import cattura.agents.configuration.model.vos.events.internal.DatabaseConnectedEvent;
import cattura.agents.configuration.model.vos.events.internal.OAuthAccountAuthorizedEvent;
import cattura.agents.configuration.model.vos.events.internal.SettingsUpdatedEvent;
import cattura.oauth.api.GoogleApi20;
import cattura.oauth.api.VimeoApi20;
import cattura.oauth.clients.Client;
import cattura.oauth.clients.GoogleClient;
import cattura.oauth.clients.VimeoClient;
import cattura.oauth.remote.Login;
import cattura.oauth.remote.RemoteCredentialsServiceClient;
import cattura.oauth.remote.RemoteServiceBuilder;
import cattura.oauth.util.LogOutputStream;
import cattura.oauth.util.TokenUtils;
import cattura.oauth.vos.RefreshableToken;
import cattura.utils.OptionalUtils;
import cattura.utils.data_structures.Cached;
import cattura.utils.data_structures.Tuple;
import cattura.utils.settings.Settings;
import cattura.utils.validators.Validate;

import com.obmevan.share.processor.Processor;
import com.obmevan.share.processor.data_provider.elements.OAuthToken;
import com.google.common.base.Joiner;
import com.google.common.base.MoreObjects;
import com.google.common.base.Strings;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.primitives.Ints;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.function.BiFunction;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.puremvc.java.multicore.patterns.proxy.Proxy;
import org.scribe.builder.ServiceBuilder;
import org.scribe.builder.api.Api;
import org.scribe.model.OAuthConfig;
import org.scribe.model.Token;
import org.scribe.model.Verifier;
import org.scribe.oauth.OAuthService;

/**
 * Other components retrieve this proxy from the facade. Most of its methods in turn retrieve
 * ORMProxy and SettingsProxy from that same facade, so the proxy only works once it is registered.
 */
public class OAuthProxy extends Proxy
{
	private static final Logger LOGGER = Logger.getLogger(OAuthProxy.class.getName());

    /**
     * Registration name passed to the Proxy base class; the facade looks this proxy up by it.
     */
    public static final String NAME = OAuthProxy.class.getSimpleName();

    /**
     * Fallback used when neither system nor user settings set oauth-portal-url. getPortalURL still
     * returns empty if the value it chooses fails validation.
     */
    public static final String DEFAULT_PORTAL_URL = "https://free.oauthportal.example/";

	/**
	 * Key and secret given to every ServiceBuilder in createProvider before configured client
	 * credentials are looked up. It stays in place for a provider that has no configured client id
	 * and secret.
	 */
	private static final String DUMMY_API_KEY = "dummy";

	/**
	 * Last fallback in getAPIClientIdAndSecretForProvider. Since the map is empty, its lookup
	 * yields no map, so a provider with no configured keys gets no LOCAL source.
	 */
	private static final Map<String, Object> DEFAULT_KEYS = Collections.emptyMap();

	/**
	 * Holds suppliers rather than built providers. Each get() calls createProvider again, so key
	 * and portal settings are re-read on every provider lookup. The list is filled only by
	 * createDefaultProviders.
	 */
	private final List<Supplier<Provider>> _providers = Lists.newArrayList();

	/**
	 * Request tokens from generateRedirectURL, keyed by their token string, so validateRequest can
	 * pass the matching one to getAccessToken.
	 */
	private Map<String, Token> _requestTokens = new LinkedHashMap<>();

	/**
	 * Memoized local account list. It is null until refreshLocal first runs, and each refreshLocal
	 * replaces it wholesale so the next get() reloads from the database.
	 */
	private Supplier<List<OAuthServiceCredentials>> _credentials;

	/**
	 * Memoized portal account list. It reloads after ten minutes or when refreshRemote replaces
	 * it, and is null until the first refreshRemote.
	 */
	private Supplier<List<OAuthServiceCredentials>> _remoteCredentials;

	/**
	 * Portal client built from the portal URL and API key. onSettingsUpdatedEvent invalidates it
	 * when either setting changes.
	 */
	private Cached<Optional<RemoteCredentialsServiceClient>> _portalClient = Cached.Default.make(() ->
	{
		final String oauthPortalURL = this.getPortalURL().orElse(null);
		// A missing or invalid URL means no portal client. A missing API key still yields a
		// client, built with an empty key.
		if (Validate.isValid(oauthPortalURL))
		{
			final String oauthPortalKey = this.getPortalToken().orElse("");
			return Optional.of(new RemoteCredentialsServiceClient(oauthPortalURL, oauthPortalKey));
		}
		else
		{
			return Optional.empty();
		}
	});

	public OAuthProxy()
	{
		super(NAME, null);
	}

	/**
	 * A portal-sourced login gets a service routed through the portal client, using the provider's
	 * Api, which is null when the service name matches no provider. Any other login gets the local
	 * provider's service with the localhost callback. Throws IllegalArgumentException when a
	 * portal login is given but no portal client exists.
	 */
	public OAuthService getService(final OAuthServiceCredentials login)
	{
		if (login.getSource().startsWith("portal:"))
		{
			final RemoteCredentialsServiceClient portal = this.getRemoteCredentialsClient().orElse(null);
			if (portal == null)
			{
				throw new IllegalArgumentException("No portal instance connected");
			}

			return new RemoteServiceBuilder(portal).provider(this.getAPIForService(login.getService())).build();
		}
		else
		{
			return this.getService(login.getService());
		}
	}

	public OAuthService getService(final String serviceName)
	{
		return this.getService(serviceName, "localhost");
	}

	public OAuthService getService(final String serviceName, final String myHost)
	{
		return this.getServiceWithCallbackURL(serviceName, "http://" + myHost + "/oauth/" + serviceName + "/validate");
	}

	public OAuthService getServiceWithCallbackURL(final String serviceName, final String callback)
	{
		// Matches the provider id exactly, with case counting, whereas getAPIForService and client
		// lookup ignore case. Each call invokes the suppliers, building fresh providers until the
		// first match. Returns null when no provider has this id.
		return _providers.stream()
                         .map(Supplier::get)
                         .filter(provider -> provider.getId().equals(serviceName))
                         .findFirst()
                         .map(provider -> provider.getServiceBuilder().callback(callback).build())
		                 .orElse(null);
	}

	/**
	 * Looks up a stored OAuth token for the given service.
	 *
	 * @param serviceName The service this token belongs to.
	 * @param token The token to fetch.
	 * @return The corresponding application token.
	 */
	public OAuthToken getToken(final String serviceName, final String token)
	{
		// fetchToken checks database rows first, then portal accounts, and returns null when
		// neither holds the service and token pair.
		return this.fetchToken(serviceName, token);
	}

	public String generateRedirectURL(final OAuthService service)
	{
		Token token = null;

		// A service that does not support request tokens, such as a scribe OAuth 2.0 service,
		// throws UnsupportedOperationException here. token then stays null, the URL is built
		// without it, and nothing is stored.
		try
		{
			token = service.getRequestToken();
		}
		catch (final UnsupportedOperationException exception)
		{
			// Nothing to do here; we just don't need to include the request token.
		}

		final String authUrl = service.getAuthorizationUrl(token);
		// Only request-token flows leave an entry for validateRequest to find. The full
		// authorization URL is then logged at INFO.
		if (token != null)
		{
			_requestTokens.put(token.getToken(), token);
		}

		LOGGER.log(Level.INFO, "{0}", authUrl);

		return authUrl;
	}

	public String validateRequest(final String serviceName, final String verifierCode)
	{
		// Passes a null request token, so the map lookup hands null to getAccessToken. The
		// callback is the same localhost form that getService(String) builds.
		return this.validateRequest(serviceName, "http://localhost/oauth/" + serviceName + "/validate", null, verifierCode);
	}

	/**
	 * Returns null when no provider matches serviceName. Otherwise it exchanges the verifier for
	 * an access token, stores it as a local login through saveToken and returns the access token
	 * string. Exceptions from getAccessToken or saveToken propagate to the caller.
	 */
	public String validateRequest(final String serviceName,
								  final String callback,
								  final String requestToken,
								  final String verifierCode)
	{
		final OAuthService service = this.getServiceWithCallbackURL(serviceName, callback);
		if (service == null)
		{
			return null;
		}

		final Verifier verifier = new Verifier(verifierCode);
		// A null or unknown requestToken makes the map lookup return null as the request token.
		final Token accessToken = service.getAccessToken(_requestTokens.get(requestToken), verifier);

		// Argument order follows the all-args constructor: id, service, username, token, secret,
		// valid, client, source, label, refreshToken, hidden, tiedToPortalToken. Id 0 marks an
		// unstored row, and saveToken fills in the username.
		this.saveToken(new OAuthServiceCredentials(0,
		                                           serviceName,
		                                           null,
		                                           accessToken.getToken(),
		                                           accessToken.getSecret(),
		                                           true,
		                                           null,
		                                           "local",
		                                           null,
		                                           accessToken instanceof RefreshableToken
		                                               ? ((RefreshableToken)accessToken).getRefreshToken()
		                                               : null,
		                                           false,
		                                           false));

		return accessToken.getToken();
	}

	/**
	 * Inserts the row, then replaces the local supplier so the new row appears on the next read.
	 * It returns true whenever the ORM does not throw.
	 */
	public boolean createLogin(final OAuthServiceCredentials credentials)
	{
		final ORMProxy database = (ORMProxy)this.getFacade().retrieveProxy(ORMProxy.NAME);

		database.using(OAuthServiceCredentials.class).create(credentials);

		this.refreshLocal();

		return true;
	}

	public boolean updateLogin(final OAuthServiceCredentials credentials)
	{
		// For a portal login the label is pushed to the portal first. If there is no portal client
		// or no portal login with this token, the method returns false and leaves the database
		// untouched.
		if (credentials.isFromPortal())
		{
			final RemoteCredentialsServiceClient portal = this.getRemoteCredentialsClient().orElse(null);
			if (portal == null)
			{
				return false;
			}

			final Login login = portal.getLoginForToken(credentials.getToken()).orElse(null);
			if (login == null)
			{
				return false;
			}

			// Only the label is sent to the portal; no other field changes there.
			login.setLabel(credentials.getLabel());

			portal.updateLogin(login);

			this.refreshRemote();
		}

		final ORMProxy database = (ORMProxy)this.getFacade().retrieveProxy(ORMProxy.NAME);

		// The database row is updated in every case that gets this far. The local cache is
		// replaced only when a row actually changed.
		if (database.using(OAuthServiceCredentials.class).update(credentials) > 0)
		{
			this.refreshLocal();
		}

		return true;
	}

	public boolean deleteLogin(final OAuthServiceCredentials credentials)
	{
		// Unlike updateLogin, a portal login missing from the portal is only logged, and the local
		// row is still deleted. False comes back only when no portal client exists.
		if (credentials.isFromPortal())
		{
			final RemoteCredentialsServiceClient portal = this.getRemoteCredentialsClient().orElse(null);
			if (portal == null)
			{
				return false;
			}

			final Login login = portal.getLoginForToken(credentials.getToken()).orElse(null);
			if (login != null)
			{
				portal.deleteLogin(login);
			}
			else
			{
				// The apostrophe is doubled because java.util.logging formats parameters with
				// MessageFormat, where a single quote would start a quoted section and suppress
				// {0}.
				LOGGER.log(Level.INFO,
				           "Requested to delete a login that doesn''t exist in the portal: {0}",
				           credentials.getLabel());
			}

			this.refreshRemote();
		}

		final ORMProxy database = (ORMProxy)this.getFacade().retrieveProxy(ORMProxy.NAME);

		if (database.using(OAuthServiceCredentials.class).delete(credentials) > 0)
		{
			this.refreshLocal();
		}

		return true;
	}

	public boolean shareLogin(final OAuthServiceCredentials credentials)
	{
		// Only portal logins can be shared. A local login returns false with no change. After
		// sharing, the portal supplier is replaced and the local table is not touched.
		if (credentials.isFromPortal())
		{
			final RemoteCredentialsServiceClient portal = this.getRemoteCredentialsClient().orElse(null);
			if (portal == null)
			{
				return false;
			}

			final Login login = portal.getLoginForToken(credentials.getToken()).orElse(null);
			if (login == null)
			{
				return false;
			}

			portal.shareLogin(login);

			this.refreshRemote();

			return true;
		}
		else
		{
			return false;
		}
	}

	public boolean unshareLogin(final OAuthServiceCredentials credentials)
	{
		// Mirrors shareLogin. A local login, a missing portal client or a token the portal does
		// not know all return false.
		if (credentials.isFromPortal())
		{
			final RemoteCredentialsServiceClient portal = this.getRemoteCredentialsClient().orElse(null);
			if (portal == null)
			{
				return false;
			}

			final Login login = portal.getLoginForToken(credentials.getToken()).orElse(null);
			if (login == null)
			{
				return false;
			}

			portal.unshareLogin(login);

			this.refreshRemote();

			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Takes a token the portal knows and turns it into a visible login, emitting the authorized
	 * event. It returns empty when no portal client exists or the portal does not know the token.
	 */
	public Optional<OAuthServiceCredentials> finalizeRemoteLogin(final String token)
	{
		// Replaces the portal supplier first so a login authorized moments ago is included in the
		// lookups below.
		this.refreshRemote();

		final RemoteCredentialsServiceClient portal = this.getRemoteCredentialsClient().orElse(null);
		if (portal == null)
		{
			return Optional.empty();
		}

		// getLoginForToken also searches hidden logins, so an existing hidden login is returned
		// rather than duplicated.
		final OAuthServiceCredentials existingLogin = this.getLoginForToken(token).orElse(null);
		if (existingLogin != null)
		{
			this.sendNotification("EMIT_EVENT",
			                      new OAuthAccountAuthorizedEvent(this.getAllCredentials(), existingLogin));

			return Optional.of(existingLogin);
		}

		final Login remoteLogin = portal.getLoginForToken(token).orElse(null);
		if (remoteLogin == null)
		{
			return Optional.empty();
		}

		// The new row stores the portal token as both token and refresh token, with no secret. Its
		// source is "portal:" plus the portal URL, which makes isFromPortal true.
		final OAuthServiceCredentials login = new OAuthServiceCredentials();
		login.setService(remoteLogin.getProvider());
		login.setToken(token);
		login.setRefreshToken(token);
		login.setSource("portal:" + this.getPortalURL().get());
		login.setSecret("");

		this.createLogin(login);

		// Read back through the service lookup to get the stored, validated entry.
		// getAllCredentials drops a local portal row whose token matches a portal entry, so the
		// result may be that portal entry, with id 0, rather than the new row. Hidden rows are
		// excluded.
		final OAuthServiceCredentials createdLogin =
				this.getCredentialsForServiceWithToken(remoteLogin.getProvider(), token).orElse(null);

		if (createdLogin != null)
		{
			this.sendNotification("EMIT_EVENT",
			                      new OAuthAccountAuthorizedEvent(this.getAllCredentials(), createdLogin));
		}

		return Optional.ofNullable(createdLogin);
	}

	public List<Provider> getProviders()
	{
		// Builds fresh Provider objects on each call, so the list reflects current settings.
		return _providers.stream().map(Supplier::get).collect(Collectors.toList());
	}

	public List<OAuthServiceCredentials> getAllCredentials()
	{
		return this.getAllCredentials(false);
	}

	/**
	 * Portal accounts come first, then local rows, each as a new OAuthServiceCredentials object.
	 * Editing the result therefore does not reach the cached lists; getMutableLoginForToken does.
	 * Hidden rows are dropped unless includeHidden is set.
	 */
	public List<OAuthServiceCredentials> getAllCredentials(final boolean includeHidden)
	{
		final List<OAuthServiceCredentials> retval = Lists.newArrayList();

		for (final OAuthServiceCredentials login : _remoteCredentials.get())
		{
			retval.add(new OAuthServiceCredentials(login));
		}

		credentialsLoop:
		for (final OAuthServiceCredentials login : _credentials.get())
		{
			// This is a shared account, and we already added it via the portal
			if (login.isFromPortal())
			{
				for (final OAuthServiceCredentials portalLogin : _remoteCredentials.get())
				{
					if (portalLogin.getToken().equals(login.getToken()))
					{
						continue credentialsLoop;
					}
				}
			}

			retval.add(new OAuthServiceCredentials(login));
		}

		if (includeHidden)
		{
			return Collections.unmodifiableList(retval);
		}
		else
		{
			return retval.stream().filter(login -> !login.isHidden()).collect(Collectors.toList());
		}
	}

	/**
	 * A string that parses as an int is tried as an id first, falling back to a token match.
	 * Example: "42" checks id 42 and then token "42". "abc" is not numeric, so Ints.tryParse gives
	 * null and only the token lookup runs.
	 */
	public Optional<OAuthServiceCredentials> findLoginByIdOrToken(final String idOrToken)
	{
		return OptionalUtils.<OAuthServiceCredentials>or(Optional.ofNullable(Ints.tryParse(idOrToken))
		                                                         .flatMap(this::getLoginById),
		                                                 () -> this.getLoginForToken(idOrToken));
	}

	public Optional<OAuthServiceCredentials> getLoginForToken(final String token)
	{
		// Includes hidden logins and compares tokens exactly.
		return this.getAllCredentials(true).stream().filter(new Predicates.ForToken(token)).findFirst();
	}

	public Optional<OAuthServiceCredentials> getLoginById(final int id)
	{
		// Includes hidden logins.
		return this.getAllCredentials(true).stream().filter(new Predicates.ForId(id)).findFirst();
	}

	public List<OAuthServiceCredentials> getCredentialsForService(final String service)
	{
		// Excludes hidden logins; the service name match ignores case.
		return this.getAllCredentials(false)
		           .stream()
		           .filter(new Predicates.ForService(service))
		           .collect(Collectors.toList());
	}

	public Optional<OAuthServiceCredentials> getCredentialsForServiceWithUsername(final String service,
																				  final String username)
	{
		// The username match ignores case, and entries with no username never match.
		return this.getCredentialsForService(service)
		           .stream()
		           .filter(new Predicates.ForUsername(username))
		           .findFirst();
	}

	public Optional<OAuthServiceCredentials> getCredentialsForServiceWithToken(final String service,
																			   final String token)
	{
		// Visible logins only. The service match ignores case but the token must match exactly.
		return this.getCredentialsForService(service)
		           .stream()
		           .filter(new Predicates.ForToken(token))
		           .findFirst();
	}

	public Optional<String> getPortalURL()
	{
		final SettingsProxy settingsProxy = (SettingsProxy)this.getFacade().retrieveProxy("SettingsProxy");
		final Settings systemSettings = settingsProxy.getSystemSettings();
		final Settings userSettings = settingsProxy.getUserSettings();

		// System settings take priority over user settings, and DEFAULT_PORTAL_URL applies when
		// neither has the key. The result is empty only when the chosen value fails
		// Validate.isValid.
		final String url = OptionalUtils.<String>or(systemSettings.getString("oauth-portal-url"),
		                                            () -> userSettings.getString("oauth-portal-url"))
		                                .orElse(DEFAULT_PORTAL_URL);
		if (!Validate.isValid(url))
		{
			return Optional.empty();
		}
		else
		{
			return Optional.of(url);
		}
	}

	public Optional<String> getPortalToken()
	{
		final SettingsProxy settingsProxy = (SettingsProxy)this.getFacade().retrieveProxy("SettingsProxy");
		final Settings userSettings = settingsProxy.getUserSettings();

		// The key is read from user settings only. Empty is returned when it is missing or
		// invalid.
		final String oauthPortalKey = userSettings.getString("oauth-portal-api-key").orElse(null);
		if (!Validate.isValid(oauthPortalKey))
		{
			return Optional.empty();
		}
		else
		{
			return Optional.of(oauthPortalKey);
		}
	}

	public void refresh()
	{
		// Only replaces the two suppliers; the actual reloads happen lazily on the next read.
		this.refreshLocal();
		this.refreshRemote();
	}

	/**
	 * Checks if an authorization is valid.
	 * <p>
	 * This populates the credentials with a client and username.
	 *
	 * @param login The login to validate.
	 * @return Credentials populated with metadata, including client and username.
	 */
	public Optional<OAuthServiceCredentials> validate(final OAuthServiceCredentials login)
	{
		if (login == null)
		{
			return Optional.empty();
		}
		else
		{
			// innerValidate fills in the object that was passed. The results are then copied onto
			// the cached entry with the same token, local first and then portal, so later
			// getAllCredentials calls see them without a reload.
			this.innerValidate(login);

			final OAuthServiceCredentials mutableLogin = this.getMutableLoginForToken(login.getToken()).orElse(null);
			if (mutableLogin != null)
			{
				mutableLogin.setUsername(login.getUsername());
				mutableLogin.setClient(login.getClient());
				mutableLogin.setValid(login.isValid());
			}

			return Optional.of(login);
		}
	}

	/**
	 * Fixes the start-up order: table setup, migrations tagged 1 to 4, providers, then both
	 * credential suppliers. Until this runs, _credentials and _remoteCredentials are null and the
	 * lookup methods cannot be used.
	 */
	@Processor.Subscribe(type = DatabaseConnectedEvent.class)
	public void onDatabaseConnected(final DatabaseConnectedEvent event)
	{
		final ORMProxy.ORM orm = event.getORM();
		orm.setup(OAuthServiceCredentials.class);
		orm.migrate(new ORMProxy.Migration.Default(OAuthServiceCredentials.class, 1)
		{
			@Override
			protected boolean migrate(ORMProxy.ORM migrationOrm)
			{
                final ORMProxy.ORM.UseTable<OAuthServiceCredentials> table =
                        migrationOrm.using(OAuthServiceCredentials.class);

                // Quoted identifiers keep exact case, matching the OAuthToken table name and the
                // column names in the DatabaseField annotations.
                table.executeRaw("ALTER TABLE \"OAuthToken\" ADD COLUMN \"label\" VARCHAR(255)");
				table.executeRaw("ALTER TABLE \"OAuthToken\" ADD COLUMN \"source\" VARCHAR(127)");

                return true;
			}
		});
		orm.migrate(new ORMProxy.Migration.Default(OAuthServiceCredentials.class, 2)
		{
			@Override
			protected boolean migrate(ORMProxy.ORM migrationOrm)
			{
                final ORMProxy.ORM.UseTable<OAuthServiceCredentials> table =
                        migrationOrm.using(OAuthServiceCredentials.class);

				table.executeRaw("ALTER TABLE \"OAuthToken\" ADD COLUMN \"refreshToken\" VARCHAR(255)");

				return true;
			}
		});
		orm.migrate(OAuthServiceCredentials.class, 3, migrationOrm ->
		{
			// The auto-increment column syntax differs by database: PostgreSQL gets SERIAL and
			// every other type gets INTEGER AUTOINCREMENT.
			final String columnType =
				migrationOrm.getType() == ORMProxy.DatabaseType.POSTGRESQL ? "SERIAL" : "INTEGER AUTOINCREMENT";

			migrationOrm.using(OAuthServiceCredentials.class)
			            .executeRaw("ALTER TABLE \"OAuthToken\" ADD COLUMN \"id\" " + columnType + " PRIMARY KEY");

			return true;
		});
		orm.migrate(OAuthServiceCredentials.class, 4, migrationOrm ->
		{
			// Existing rows get hidden as false, so they stay in getAllCredentials(false).
			migrationOrm.using(OAuthServiceCredentials.class)
			            .executeRaw("ALTER TABLE \"OAuthToken\" ADD COLUMN \"hidden\" BOOLEAN DEFAULT '0'");

			return true;
		});

		// innerValidate looks up a provider to build each client, so the providers must be
		// registered before the local and portal lists are first read.
		this.createDefaultProviders();

		this.refreshLocal();
		this.refreshRemote();
	}

	@Processor.Subscribe(type = SettingsUpdatedEvent.class)
	public void onSettingsUpdatedEvent(final SettingsUpdatedEvent event)
	{
		// Only the two portal keys trigger this. The credential suppliers are not replaced, so the
		// portal list keeps its old contents until it expires or refreshRemote runs.
		if (event.getSettings().containsKey("oauth-portal-api-key") ||
			event.getSettings().containsKey("oauth-portal-url"))
		{
			_portalClient.invalidate();
		}
	}

	/**
	 * Registers two provider suppliers. Each carries an Api, a ServiceBuilder with any scopes it
	 * needs, and a function that wraps a login's token in the service-specific Client.
	 */
	private void createDefaultProviders()
	{
		_providers.add(() -> this.createProvider("vimeo",
                                                 "Vimeo",
                                                 new VimeoApi20(),
                                                 new ServiceBuilder(),
                                                 (login, service) ->
                                                		 new VimeoClient(service,
                                                				 		 TokenUtils.toScribeToken(login.asToken()))));

		_providers.add(() -> this.createProvider("google",
                                                 "Google (Drive/YouTube)",
                                                 new GoogleApi20()
                                                 {
                                                     @Override
                                                     public String getAuthorizationUrl(final OAuthConfig config)
                                                     {
                                                         // Appends access_type=offline to the authorization
                                                         // URL, which asks Google's OAuth endpoint for a
                                                         // refresh token as well.
                                                         return super.getAuthorizationUrl(config) + "&access_type" +
                                                                "=offline";
                                                     }
                                                 },
                                                 new ServiceBuilder().scope(Joiner.on(' ')
                                                                                  .join("email",
                                                                                        "https://www.googleapis.com/auth/plus.login",

                                                                                        // YouTube stuff
                                                                                        "https://www.googleapis.com/auth/youtube",
                                                                                        "https://www.googleapis.com/auth/youtube.force-ssl",
                                                                                        "https://www.googleapis.com/auth/youtube.readonly",
                                                                                        "https://www.googleapis.com/auth/youtube.upload",
                                                                                        "https://www.googleapis.com/auth/yt-analytics-monetary.readonly",
                                                                                        "https://www.googleapis.com/auth/yt-analytics.readonly",

                                                                                        // Drive stuff
                                                                                        "https://www.googleapis.com/auth/drive",
                                                                                        "https://www.googleapis.com/auth/drive.appdata",
                                                                                        "https://www.googleapis.com/auth/drive.file",
                                                                                        "https://www.googleapis.com/auth/drive.metadata"))
                                                     .debugStream(new LogOutputStream(LOGGER, Level.INFO)),
                                                 (login, service) ->
                                                		 new GoogleClient(service,
                                                                          TokenUtils.toScribeToken(login.asToken()))));
	}

	/**
	 * Works on a copy of the login and asks the provider's client for the account username. That
	 * call can throw, and nothing here catches it, so the exception reaches the caller. It then
	 * inserts or updates the copy, replaces the local supplier and emits the authorized event.
	 */
	private void saveToken(final OAuthServiceCredentials login)
	{
		final ORMProxy database = (ORMProxy)this.getFacade().retrieveProxy(ORMProxy.NAME);

		final OAuthServiceCredentials credentials = new OAuthServiceCredentials(login);
		final Client client = this.getClientForServiceUsingLogin(login);

		final String username = client.getUsername();

		credentials.setUsername(username);

		// Hides any other visible row with the same service and username, so re-authorizing an
		// account replaces the earlier row in visible lists. The id check stops a stored row from
		// hiding itself.
		this.getCredentialsForServiceWithUsername(login.getService(), username)
		    .filter(existingCredentials -> existingCredentials.getId() != login.getId())
		    .ifPresent(existingCredentials ->
		    {
		    	existingCredentials.setHidden(true);
			    database.using(OAuthServiceCredentials.class).update(existingCredentials);
		    });

		database.using(OAuthServiceCredentials.class).createOrUpdate(credentials);

		this.refreshLocal();

		// The event carries _credentials.get(), which reloads and revalidates every local row
		// after refreshLocal. Portal accounts are not included.
		this.sendNotification("EMIT_EVENT",
		                      new OAuthAccountAuthorizedEvent(_credentials.get(), credentials));
	}

	private OAuthToken fetchToken(final String service, final String token)
	{
		final ORMProxy database = (ORMProxy)this.getFacade().retrieveProxy(ORMProxy.NAME);

		// Uses an equality query on both columns and takes the first row returned.
		final List<OAuthServiceCredentials> credentials = database.using(OAuthServiceCredentials.class)
														 		  .queryForFieldValues(ImmutableMap.of("service", service,
                                                                                                       "token", token));
		if (!credentials.isEmpty())
		{
			return credentials.get(0).asToken();
		}

		// The portal fallback compares the service name ignoring case but the token exactly. If
		// neither source matches, null is returned.
		for (final OAuthServiceCredentials credential : _remoteCredentials.get())
		{
			if (credential.getService().equalsIgnoreCase(service) &&
				credential.getToken().equals(token))
			{
				return credential.asToken();
			}
		}

		// Couldn't find token
		return null;
	}

	/**
	 * Returns the cached object itself, not a copy, so setters on it change what later
	 * getAllCredentials calls copy. Local entries win over portal ones with the same token.
	 */
	private Optional<OAuthServiceCredentials> getMutableLoginForToken(final String token)
	{
		for (final OAuthProxy.OAuthServiceCredentials login : _credentials.get())
		{
			if (login.getToken().equals(token))
			{
				return Optional.of(login);
			}
		}

		for (final OAuthProxy.OAuthServiceCredentials login : _remoteCredentials.get())
		{
			if (login.getToken().equals(token))
			{
				return Optional.of(login);
			}
		}

		return Optional.empty();
	}

	/**
	 * Creates a {@link Client} with the given credentials bundle.
	 *
	 * @param login Credentials to spawn a client.
	 * @return A service client that leverages the given credentials.
	 */
	private Client getClientForServiceUsingLogin(final OAuthServiceCredentials login)
	{
		// Resolves the service from the login's source before creating the client. For a portal
		// login with no portal client, getService throws IllegalArgumentException here.
		return this.getClientForServiceUsingLogin(login, this.getService(login));
	}

	/**
	 * Creates a {@link Client} with the given credentials bundle.
	 *
	 * @param credentials Credentials to spawn a client.
	 * @param service The {@link OAuthService} through which the client will communicate.
	 * @return A service client that leverages the given credentials.
	 */
	private Client getClientForServiceUsingLogin(final OAuthServiceCredentials credentials, final OAuthService service)
	{
		final String providerId = credentials.getService();

		// The provider id match ignores case. A service name with no matching provider falls back
		// to Client.Default over the given service.
		return _providers.stream()
                         .map(Supplier::get)
                         .filter(provider -> provider.getId().equalsIgnoreCase(providerId))
                         .findFirst()
                         .map(provider -> provider.createClient(credentials, service))
		                 .orElseGet(() -> Provider.createDefaultClient(credentials, service));
	}

    public Api getAPIForService(final String serviceName)
    {
        // Ignores case and returns null when no provider matches. Callers pass that null straight
        // on to RemoteServiceBuilder.provider.
        return _providers.stream()
                         .map(Supplier::get)
                         .filter(provider -> provider.getId().equalsIgnoreCase(serviceName))
                         .findFirst()
                         .map(Provider::getApi)
		                 .orElse(null);
    }

	/**
	 * Call this to refresh the local account set.
	 *
	 * This replaces the in-memory cache, so the following calls will reload it.
	 */
	private void refreshLocal()
	{
		// Memoized without expiry, so the database is read once per refresh. On any exception the
		// failure goes to HANDLE_EXCEPTION and an empty list is cached until the next refresh.
		_credentials = Suppliers.memoize(() ->
		{
			try
			{
				return this.getLocalCredentials();
			}
			catch (final Exception exception)
			{
				this.sendNotification("HANDLE_EXCEPTION", exception);

				return Collections.emptyList();
			}
		});
	}

	/**
	 * Call this to refresh the retrieved account set.
	 *
	 * This replaces the in-memory cache, which otherwise expires after ten minutes.
	 */
	private void refreshRemote()
	{
		// Portal changes made elsewhere appear within ten minutes. Exceptions from
		// getRemoteCredentials are not caught here, so they reach whichever reader triggers the
		// reload.
		_remoteCredentials = Suppliers.memoizeWithExpiration(this::getRemoteCredentials, 10, TimeUnit.MINUTES);
	}

	/**
	 * Reads every row. A portal-sourced row is dropped when no portal client exists or the portal
	 * no longer knows its token; otherwise it takes the portal's label. Each kept row goes through
	 * innerValidate, which means one client call per row unless oauth-assume-valid-logins is set.
	 */
	private List<OAuthServiceCredentials> getLocalCredentials()
	{
		final ORMProxy database = (ORMProxy)this.getFacade().retrieveProxy(ORMProxy.NAME);
		final RemoteCredentialsServiceClient portal = this.getRemoteCredentialsClient().orElse(null);

		final List<OAuthServiceCredentials> credentials = Lists.newArrayList();
		for (final OAuthServiceCredentials credential : database.using(OAuthServiceCredentials.class).queryForAll())
		{
			if (credential.isFromPortal())
			{
				if (portal == null)
				{
					// Running in a scenario where portal login doesn't make sense; continue
					continue;
				}

				final Login remoteLogin = portal.getLoginForToken(credential.getToken()).orElse(null);
				if (remoteLogin == null)
				{
					// This login doesn't exist in the remote portal; continue
					continue;
				}

				credential.setLabel(remoteLogin.getLabel());
			}

			this.innerValidate(credential);
			credentials.add(credential);
		}

		return credentials;
	}

	private List<OAuthServiceCredentials> getRemoteCredentials()
	{
		final List<OAuthServiceCredentials> creds = Lists.newArrayList();

		final String oauthPortalURL = this.getPortalURL().orElse(null);
		final RemoteCredentialsServiceClient portal = this.getRemoteCredentialsClient().orElse(null);
		final String oauthPortalToken = this.getPortalToken().orElse(null);

		// Needs both a portal API key and a portal client; otherwise the list stays empty.
		if (!Strings.isNullOrEmpty(oauthPortalToken) && portal != null)
		{
			for (final Login login : portal.getLogins())
			{
				// Provider names are lower-cased here. Each entry has no secret, is marked tied to
				// the portal token and is validated before it is added.
				final String service = login.getProvider().toLowerCase();
				final Token token = new Token(login.getToken(), "");

				final OAuthService remoteService = new RemoteServiceBuilder(portal).provider(this.getAPIForService(service)).build();
				if (remoteService != null)
				{
					final OAuthServiceCredentials serviceCredentials = new OAuthServiceCredentials();
					serviceCredentials.setSecret(token.getSecret());
					serviceCredentials.setToken(token.getToken());
					serviceCredentials.setService(service);
					serviceCredentials.setSource("portal:" + oauthPortalURL);
					serviceCredentials.setLabel(login.getLabel());
					serviceCredentials.setTiedToPortalToken(true);

					this.innerValidate(serviceCredentials);

					creds.add(serviceCredentials);
				}
			}
		}

		return creds;
	}

	private Optional<RemoteCredentialsServiceClient> getRemoteCredentialsClient()
	{
		return _portalClient.get();
	}

	/**
	 * With oauth-assume-valid-logins on, the login is marked valid without any client call, and
	 * its username and client stay unset. Otherwise a successful username lookup stores username,
	 * client and valid = true. An exception there marks the login invalid and is reported through
	 * HANDLE_EXCEPTION rather than thrown.
	 */
	public void innerValidate(final OAuthServiceCredentials login)
	{
		if (this.assumeValidLogins())
		{
			login.setValid(true);
		}
		else
		{
			// Creating the client sits outside the try, so a failure here, such as a portal login
			// with no portal client, propagates to the caller.
			final Client client = this.getClientForServiceUsingLogin(login);

			try
			{
				login.setUsername(client.getUsername());
				login.setClient(client);
				login.setValid(true);
			}
			catch (final Exception exception)
			{
				login.setValid(false);

				// Exception validating this request; just fall through and set invalid.
				this.sendNotification("HANDLE_EXCEPTION", exception);
			}
		}
	}

	/**
	 * Read from system settings only; defaults to false.
	 */
	public boolean assumeValidLogins()
	{
		final SettingsProxy settingsProxy = (SettingsProxy)this.getFacade().retrieveProxy("SettingsProxy");
		final Settings systemSettings = settingsProxy.getSystemSettings();

		return systemSettings.getBoolean("oauth-assume-valid-logins").orElse(false);
	}

    /**
     * Allowed sources depend on current settings: LOCAL only when a client id and secret are
     * configured, PORTAL only when a portal URL is present. The builder starts with DUMMY_API_KEY
     * as both key and secret, and a configured pair overwrites them.
     */
    public Provider createProvider(final String id,
                                   final String label,
                                   final Api api,
                                   final ServiceBuilder serviceBuilder,
                                   final BiFunction<OAuthProxy.OAuthServiceCredentials, OAuthService, Client> clientSpawner)
    {
        final Provider provider = new Provider(id, label);

		provider.setClientSpawner(clientSpawner);

		final List<OAuthServiceCredentials.Source> allowedSources = Lists.newArrayList();

		serviceBuilder.apiKey(DUMMY_API_KEY).apiSecret(DUMMY_API_KEY);

		this.getAPIClientIdAndSecretForProvider(provider)
            .ifPresent(clientIdAndSecret ->
            {
                allowedSources.add(OAuthServiceCredentials.Source.LOCAL);
				serviceBuilder.apiKey(clientIdAndSecret.first())
							  .apiSecret(clientIdAndSecret.second());
            });

		// getPortalURL falls back to DEFAULT_PORTAL_URL, so PORTAL is added unless the chosen URL
		// fails validation.
		if (!Strings.isNullOrEmpty(this.getPortalURL().orElse("")))
		{
			allowedSources.add(OAuthServiceCredentials.Source.PORTAL);
		}

		provider.setAllowedLoginSources(allowedSources);
	    // setApi must come before setServiceBuilder, because setServiceBuilder binds the Api into
	    // the builder only if one is already set.
	    provider.setApi(api);
		provider.setServiceBuilder(serviceBuilder);

        return provider;
    }

	/**
	 * Looks in user settings, then system settings, then DEFAULT_KEYS, and reads client-id and
	 * secret from the first map found. The filter runs after that choice, so a user entry holding
	 * only a client id yields empty rather than falling back to the system entry.
	 */
	private Optional<Tuple.TwoTuple<String, String>> getAPIClientIdAndSecretForProvider(final Provider provider)
	{
		final SettingsProxy settingsProxy = (SettingsProxy)this.getFacade().retrieveProxy("SettingsProxy");
		final Settings systemSettings = settingsProxy.getSystemSettings();
		final Settings userSettings = settingsProxy.getUserSettings();

		return OptionalUtils.<Map<String, Object>>or(getAPIClientCredentialsFromSettings(userSettings, provider),
		                                             () -> getAPIClientCredentialsFromSettings(systemSettings,
		                                                                                       provider),
                                                     () -> Optional.ofNullable((Map<String, Object>)DEFAULT_KEYS.get(provider.getId())))
		                    .map(settings -> Tuple.TwoTuple.make((String)settings.get("client-id"),
		                                                         (String)settings.get("secret")))
		                    .filter(tuple -> !Strings.isNullOrEmpty(tuple.first()) &&
		                                     !Strings.isNullOrEmpty(tuple.second()));
	}

	/**
	 * Empty when the settings lack oauth-application-keys. When the key exists but has no entry
	 * for this provider, map() gets null and the Optional is empty.
	 */
	private static Optional<Map<String, Object>> getAPIClientCredentialsFromSettings(final Settings settings, final Provider provider)
	{
		return settings.getAs("oauth-application-keys", Map.class)
		               .map(map -> (Map<String, Object>)map.get(provider.getId()));
	}

	/**
	 * One OAuth account, stored as a row of the OAuthToken table. Lombok generates the accessors
	 * and the all-args constructor, whose parameters follow the field order below. valid, client
	 * and tiedToPortalToken have no DatabaseField, so they live only in memory and are set by
	 * innerValidate or getRemoteCredentials.
	 */
	@DatabaseTable(tableName = "OAuthToken")
	@Data
	@AllArgsConstructor
	@NoArgsConstructor
	public static final class OAuthServiceCredentials
	{
		/**
		 * Assigned by the database on insert. Zero marks a row that has not been stored, and
		 * asToken relies on that to leave the ID unset.
		 */
		@DatabaseField(columnName = "id", generatedId = true)
		private int _id;

		@DatabaseField(columnName = "service")
		private String _service;

		@DatabaseField(columnName = "username")
		private String _username;

		@DatabaseField(columnName = "token")
		private String _token;

		@DatabaseField(columnName = "secret")
		private String _secret;

		private boolean _valid = false;

		/**
		 * The setter is private, so only code inside OAuthProxy, such as innerValidate, can set
		 * the client directly.
		 */
		@Setter(AccessLevel.PRIVATE)
		private Client _client;

		/**
		 * A value starting with "portal:" marks a portal login. Any other value, and null, count
		 * as local.
		 */
		@DatabaseField(columnName = "source")
		private String _source = "local";

		@DatabaseField(columnName = "label")
		private String _label = "";

		@DatabaseField(columnName = "refreshToken")
		private String _refreshToken;

		@DatabaseField(columnName = "hidden")
		private boolean _hidden = false;

		private boolean _tiedToPortalToken = false;

		/**
		 * Copies field by field. The Client reference is shared, not duplicated.
		 */
		public OAuthServiceCredentials(final OAuthServiceCredentials other)
		{
			this(other.getId(),
			     other.getService(),
			     other.getUsername(),
			     other.getToken(),
			     other.getSecret(),
			     other.isValid(),
			     other.getClient(),
			     other.getSource(),
			     other.getLabel(),
			     other.getRefreshToken(),
			     other.isHidden(),
			     other.isTiedToPortalToken());
		}

		/**
		 * Replaces the Lombok getter so rows with a null source column read as local.
		 */
		public String getSource()
		{
			return MoreObjects.firstNonNull(_source, "local");
		}

		public String getLabel()
		{
			// Falls back to the username, then to an empty string, when no label is set.
			return !Strings.isNullOrEmpty(_label) ? _label : MoreObjects.firstNonNull(_username, "");
		}

		public boolean isFromPortal()
		{
			return this.getSource().startsWith("portal:");
		}

		/**
		 * The ID is set only for stored rows, those with id above 0. The name comes from the raw
		 * _label field, not getLabel, so the username fallback does not apply here.
		 */
		public OAuthToken asToken()
		{
			final OAuthToken token = new OAuthToken(_service, _token, _secret);
			if (_id > 0)
			{
				token.setID(String.valueOf(_id));
			}
			token.setName(_label);
			token.setSource(_source);
			token.setRefreshToken(_refreshToken);

			return token;
		}

		/**
		 * Builds an unsaved, unvalidated object with id 0. The username is left null and the
		 * source is copied as given, so a null source later reads as local.
		 */
		public static OAuthServiceCredentials fromToken(final OAuthToken token)
		{
			return new OAuthServiceCredentials(0,
			                                   token.getService(),
			                                   null,
			                                   token.getToken(),
			                                   token.getSecret(),
			                                   false,
			                                   null,
			                                   token.getSource(),
			                                   token.getName(),
			                                   token.getRefreshToken(),
			                                   false,
			                                   false);
		}

		/**
		 * Login origins a provider accepts; createProvider decides which of them each provider
		 * gets.
		 */
		public enum Source
		{
			LOCAL,
			PORTAL
		}
	}

	/**
	 * Describes one OAuth service: an id used for lookups, a display label, allowed login sources,
	 * the scribe Api, a ServiceBuilder and the function that turns a login into a Client. Its
	 * setters are package-private, and in this document only createProvider calls them.
	 */
	public static class Provider
	{
		private final String _id;
		private final String _label;

		private List<OAuthProxy.OAuthServiceCredentials.Source> _allowedLoginSources = Collections.emptyList();
		/**
		 * Defaults to a plain Client.Default; createProvider replaces it.
		 */
		private BiFunction<OAuthServiceCredentials, OAuthService, Client> _clientSpawner = Provider::createDefaultClient;
		private Api _api;
		private ServiceBuilder _serviceBuilder;

		void setServiceBuilder(final ServiceBuilder serviceBuilder)
		{
			// Binds the Api into the builder only if setApi ran earlier; otherwise the builder is
			// stored without it.
			if (_api != null)
			{
				_serviceBuilder = serviceBuilder.provider(_api);
			}
			else
			{
				_serviceBuilder = serviceBuilder;
			}
		}

		ServiceBuilder getServiceBuilder()
		{
			// With no builder set, returns a fresh builder holding just the Api. Returns null when
			// neither exists.
			if (_serviceBuilder != null)
			{
				return _serviceBuilder;
			}
			else if (_api != null)
			{
				return new ServiceBuilder().provider(_api);
			}
			else
			{
				return null;
			}
		}

		void setAllowedLoginSources(final Iterable<OAuthProxy.OAuthServiceCredentials.Source> allowedLoginSources)
		{
			// Copied into an ImmutableList, so callers of getAllowedLoginSources cannot modify it,
			// and later changes to the argument do not show. A null element throws.
			_allowedLoginSources = ImmutableList.copyOf(allowedLoginSources);
		}

		Client createClient(final OAuthServiceCredentials login)
		{
			// Builds a new OAuthService from getServiceBuilder. This throws NullPointerException
			// when the provider has neither a builder nor an Api.
			return this.createClient(login, this.getServiceBuilder().build());
		}

		Client createClient(final OAuthServiceCredentials login, final OAuthService service)
		{
			// Guards against a null spawner passed to setClientSpawner.
			final BiFunction<OAuthServiceCredentials, OAuthService, Client> clientSpawner =
                    MoreObjects.firstNonNull(_clientSpawner, Provider::createDefaultClient);

			return clientSpawner.apply(login, service);
		}

		public static Client createDefaultClient(final OAuthServiceCredentials login, final OAuthService service)
		{
			// Converts the login to an application token, then to a scribe Token, for the generic
			// client.
			return new Client.Default(service, TokenUtils.toScribeToken(login.asToken()));
		}

        @java.beans.ConstructorProperties({"id", "label"})
        public Provider(final String id, final String label) {
            this._id = id;
            this._label = label;
        }

        public String getId() {
            return this._id;
        }

        public String getLabel() {
            return this._label;
        }

        public List<OAuthProxy.OAuthServiceCredentials.Source> getAllowedLoginSources() {
            return this._allowedLoginSources;
        }

        void setClientSpawner(final BiFunction<OAuthServiceCredentials, OAuthService, Client> _clientSpawner) {
            this._clientSpawner = _clientSpawner;
        }

        Api getApi() {
            return this._api;
        }

        void setApi(final Api _api) {
            this._api = _api;
        }
	}

	/**
	 * Filters used by the lookup methods. Id and token compare exactly; username and service
	 * ignore case.
	 */
	private static class Predicates
	{
        public static class ForId implements Predicate<OAuthProxy.OAuthServiceCredentials>
        {
			private final int _id;

			@Override
			public boolean test(final OAuthProxy.OAuthServiceCredentials credential)
			{
				return credential.getId() == _id;
			}

            @java.beans.ConstructorProperties({"id"})
            public ForId(final int id) {
                this._id = id;
            }
        }

        public static class ForToken implements Predicate<OAuthProxy.OAuthServiceCredentials>
		{
			private final String _token;

			@Override
			public boolean test(final OAuthProxy.OAuthServiceCredentials credential)
			{
				// Calls equals on the credential's token, so that token must be non-null. A null
				// _token matches nothing.
				return credential.getToken().equals(_token);
			}

            @java.beans.ConstructorProperties({"token"})
            public ForToken(final String token) {
                this._token = token;
            }
        }

        public static class ForUsername implements Predicate<OAuthProxy.OAuthServiceCredentials>
		{
			private final String _username;

			@Override
			public boolean test(final OAuthProxy.OAuthServiceCredentials credential)
			{
				return credential.getUsername() != null && credential.getUsername().equalsIgnoreCase(_username);
			}

            @java.beans.ConstructorProperties({"username"})
            public ForUsername(final String username) {
                this._username = username;
            }
        }

        public static class ForService implements Predicate<OAuthProxy.OAuthServiceCredentials>
		{
			private final String _service;

			@Override
			public boolean test(final OAuthProxy.OAuthServiceCredentials credential)
			{
				// Calls equalsIgnoreCase on the credential's service, so that service must be
				// non-null.
				return credential.getService().equalsIgnoreCase(_service);
			}

            @java.beans.ConstructorProperties({"service"})
            public ForService(final String service) {
                this._service = service;
            }
        }
	}
}
