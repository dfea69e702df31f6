/*
 * Updates, deletes and validates stored OAuth service logins in response to Request notifications.
 * Each command reads a "token" from the request settings and resolves it to a login through
 * OAuthProxy.findLoginByIdOrToken. It then calls the matching proxy operation and answers the
 * request with the login, or fails it with "No such login found." Update can also change the
 * label, replace the credentials from an OAuth token given in one of three forms, and share or
 * unshare the login.
 */
package cattura.agents.configuration.controller.commands.data;

import cattura.agents.configuration.model.proxies.integration.OAuthProxy;
import cattura.agents.configuration.model.vos.Request;
import cattura.utils.OptionalUtils;
import cattura.utils.parsing.StringMimeType;
import cattura.utils.settings.Settings;

import com.obmevan.share.processor.data_provider.elements.OAuthToken;

import java.util.Map;

import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.command.SimpleCommand;

/**
 * Contains commands for handling integration logins.
 */
public final class IntegrationLoginCommands {

    /**
     * Applies the posted changes to an existing login and persists them with updateLogin.
     */
    public static final class Update extends SimpleCommand {
        public static final String NAME = Update.class.getSimpleName();

        /**
         * BODY: {@link cattura.agents.configuration.model.vos.Request
         * Request}<{@link cattura.utils.settings.Settings Settings}>
         *
         * <p>NOTIFICATION BODY SCHEMA:<ul>
         *     <li><b>token (required):</b> The token for the login to update
         *     <li><b>label:</b> The new label for the login
         *     <li><b>shared:</b> Whether the login is shared or not
         *     <li><b>oauthToken:</b> An {@link com.obmevan.share.processor.data_provider.elements.OAuthToken
         *         OAuthToken} instance to provide to other services in processors such as the
         *         SlideShare element helper.
         * </ul></p>
         */
        @Override
        public void execute(final INotification $notification) {
            final Request request = (Request) $notification.getBody();
            final OAuthProxy proxy = (OAuthProxy) this.getFacade().retrieveProxy(OAuthProxy.NAME);
            // Unlike Delete and Validate, this command does not check the settings for null, and
            // get() on the token assumes the key is present.
            final Settings post = request.getSettings();
            final String token = post.getString(Post.TOKEN).get();
            // An unknown id or token leaves login null, which falls through to the failure at the
            // end.
            final OAuthProxy.OAuthServiceCredentials login = proxy.findLoginByIdOrToken(token).orElse(null);
            if (login != null) {
                // The label changes only when one is posted; an absent key keeps the current
                // label.
                post.getString(Post.LABEL).ifPresent(login::setLabel);
                // The OAuth token is tried in order as fallbacks: first an OAuthToken object, then
                // a Map copied into a new OAuthToken with populateFromMap, then a string parsed as
                // JSON and populated into one.
                OptionalUtils.or(
                    OptionalUtils.or(
                        post.getAs(Post.OAUTH_TOKEN, OAuthToken.class),
                        () ->
                            post.getAs(Post.OAUTH_TOKEN, Map.class)
                                .map(($map) -> {
                                    final OAuthToken element = new OAuthToken();
                                    element.populateFromMap($map);
                                    return element;
                                })
                    ),
                    () ->
                        post.getString(Post.OAUTH_TOKEN)
                            .filter($string -> StringMimeType.determineType($string) == StringMimeType.FORMAT_TYPE.JSON)
                            .map(StringMimeType::ofJSON)
                            .map(($stringVO) -> {
                                final OAuthToken element = new OAuthToken();
                                element.populate($stringVO);
                                return element;
                            })
                ).ifPresent(($token) -> {
                    // The token, secret and refresh token are all overwritten together from the
                    // resolved token.
                    login.setToken($token.getToken());
                    login.setSecret($token.getSecret());
                    login.setRefreshToken($token.getRefreshToken());
                });
                // Sharing is applied only after updateLogin succeeds. If it returns false, the
                // request fails with the same "No such login found." message even though the login
                // was found.
                if (proxy.updateLogin(login)) {
                    // With no "shared" key the sharing state is left unchanged.
                    post.getBoolean(Post.SHARED).ifPresent(($shared) -> {
                        if ($shared) {
                            proxy.shareLogin(login);
                        } else {
                            proxy.unshareLogin(login);
                        }
                    });

                    request.respond(login);
                    // Returning here keeps the success path from reaching the failure below.
                    return;
                }
            }
            request.fail(new RuntimeException("No such login found."));
        }
    }

    public static final class Delete extends SimpleCommand {
        public static final String NAME = Delete.class.getSimpleName();

        /**
         * BODY: {@link cattura.agents.configuration.model.vos.Request
         * Request}<{@link cattura.utils.settings.Settings Settings}>
         *
         * <p>NOTIFICATION BODY SCHEMA:<ul>
         *     <li><b>token:</b> The target login ID</li>
         * </ul></p>
         */
        @Override
        public void execute(final INotification $notification) {
            final Request request = (Request) $notification.getBody();
            final Settings post = request.getSettings();
            // With no settings, this command returns without responding to or failing the request.
            if (post == null) {
                return;
            }
            final OAuthProxy proxy = (OAuthProxy) this.getFacade().retrieveProxy(OAuthProxy.NAME);
            final String token = post.getString(Post.TOKEN).get();
            final OAuthProxy.OAuthServiceCredentials login = proxy.findLoginByIdOrToken(token).orElse(null);
            // The request also fails when the login exists but deleteLogin returns false.
            if (login != null && proxy.deleteLogin(login)) {
                request.respond(login);
            } else {
                request.fail(new RuntimeException("No such login found."));
            }
        }
    }

    public static final class Validate extends SimpleCommand {
        public static final String NAME = Validate.class.getSimpleName();

        /**
         * BODY: {@link cattura.agents.configuration.model.vos.Request
         * Request}<{@link cattura.utils.settings.Settings Settings}>
         *
         * <p>NOTIFICATION BODY SCHEMA:<ul>
         *     <li><b>token:</b> The target login ID</li>
         * </ul></p>
         */
        @Override
        public void execute(final INotification $notification) {
            final Request request = (Request) $notification.getBody();
            final Settings post = request.getSettings();
            if (post == null) {
                return;
            }
            final OAuthProxy proxy = (OAuthProxy) this.getFacade().retrieveProxy(OAuthProxy.NAME);
            final String token = post.getString(Post.TOKEN).get();
            final OAuthProxy.OAuthServiceCredentials login = proxy.findLoginByIdOrToken(token).orElse(null);
            if (login != null) {
                // An empty result from validate is treated the same as an unknown login.
                final OAuthProxy.OAuthServiceCredentials validatedLogin = proxy.validate(login).orElse(null);
                if (validatedLogin != null) {
                    request.respond(validatedLogin);
                    return;
                }
            }

            request.fail(new RuntimeException("No such login found."));
        }
    }

    /** Provides properties for retrieving POST data. */
    private static final class Post {
        public static final String TOKEN = "token";
        public static final String LABEL = "label";
        public static final String SHARED = "shared";
        public static final String OAUTH_TOKEN = "oauthToken";
    }

}
