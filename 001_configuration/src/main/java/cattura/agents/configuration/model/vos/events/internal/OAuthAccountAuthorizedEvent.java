/*
 * Reports that an OAuth account was authorized, carrying the full credential list and the one just
 * authorized. The full constructor stores both through the setters and then publishes the
 * authorized credentials as data under "login".
 */
package cattura.agents.configuration.model.vos.events.internal;

import cattura.agents.configuration.model.proxies.integration.OAuthProxy.OAuthServiceCredentials;
import cattura.agents.configuration.model.vos.events.Event;
import cattura.agents.configuration.model.vos.events.EventType;
import cattura.agents.configuration.model.vos.events.annotations.Internal;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.Collections;
import java.util.List;

@Internal(userInterfaceEvent = true)
public class OAuthAccountAuthorizedEvent extends Event
{
	/**
	 * Defaults to an empty list, so an event built with the no-argument constructor never returns
	 * null here.
	 */
	private List<OAuthServiceCredentials> _allCredentials = Collections.emptyList();
	private OAuthServiceCredentials _authorizedCredentials;

	/**
	 * Leaves the authorized credentials null and sets no data; callers using this path fill the
	 * fields through the setters.
	 */
	public OAuthAccountAuthorizedEvent() {}

	public OAuthAccountAuthorizedEvent(List<OAuthServiceCredentials> allCredentials, OAuthServiceCredentials authorizedCredentials)
	{
		super(EventType.OTHER_INTERNAL, "OAuth account authorized");

		setAllCredentials(allCredentials);
		setAuthorizedCredentials(authorizedCredentials);

		// Guava's ImmutableMap.of throws on a null value, so the full constructor needs non-null
		// authorized credentials.
		setData(ImmutableMap.of("login", authorizedCredentials));
	}

	public void setAllCredentials(List<OAuthServiceCredentials> allCredentials)
	{
		// Stores an immutable copy, so later changes to the caller's list do not show through; a
		// null list or null element makes the copy throw.
		_allCredentials = ImmutableList.copyOf(allCredentials);
	}

	public List<OAuthServiceCredentials> getAllCredentials()
	{
		return _allCredentials;
	}

	public void setAuthorizedCredentials(OAuthServiceCredentials authorizedCredentials)
	{
		_authorizedCredentials = authorizedCredentials;
	}

	public OAuthServiceCredentials getAuthorizedCredentials()
	{
		return _authorizedCredentials;
	}
}
