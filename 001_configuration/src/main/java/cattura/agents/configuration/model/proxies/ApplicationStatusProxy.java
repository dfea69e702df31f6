/*
 * Holds process-wide status for the configuration module as a PureMVC proxy: exceptions collected
 * during startup, and a read-only flag with an optional message. Setting the read-only state
 * broadcasts a ReadonlyModeUpdateEvent through an EMIT_EVENT notification.
 */
package cattura.agents.configuration.model.proxies;

import cattura.agents.configuration.model.vos.events.internal.ReadonlyModeUpdateEvent;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Optional;

import org.puremvc.java.multicore.patterns.proxy.Proxy;

public class ApplicationStatusProxy extends Proxy {
	public static final String NAME = ApplicationStatusProxy.class.getSimpleName();

	private final List<Throwable> _startupExceptions = Lists.newArrayList();
	private boolean _inReadonlyMode = false;
	private String _readonlyMessage = null;

	public ApplicationStatusProxy() {
		super(NAME);
	}

	public void addStartupException(Throwable exception) {
		_startupExceptions.add(exception);
	}

	public List<Throwable> getStartupExceptions() {
		// Returns a copy, so later additions don't show in it; ImmutableList.copyOf rejects null
		// elements, so a null exception added earlier makes this call throw.
		return ImmutableList.copyOf(_startupExceptions);
	}

	public boolean isReadonlyMode() {
		return _inReadonlyMode;
	}

	public Optional<String> getReadonlyMessage() {
		return Optional.ofNullable(_readonlyMessage);
	}

	public void setReadonlyMode(boolean readonlyMode, String message) {
		_inReadonlyMode = readonlyMode;
		_readonlyMessage = message;
		// Fires on every call, even when the mode is unchanged, and carries the message just
		// stored, which may be null.
		sendNotification("EMIT_EVENT", new ReadonlyModeUpdateEvent(readonlyMode, _readonlyMessage));
	}
}
