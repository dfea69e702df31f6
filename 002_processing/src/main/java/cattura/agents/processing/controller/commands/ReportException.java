/*
 * Turns a Throwable, or a VO wrapping one with extra fields, into a single ordered map. The map
 * holds the exception's own fields from ExceptionUtils followed by the extras. It is serialized to
 * JSON and sent as an EXCEPTION message through the IPC proxy. A body of any other type, null
 * included, is ignored.
 */
package cattura.agents.processing.controller.commands;

import cattura.agents.processing.model.proxies.IPCProxy;
import cattura.utils.exception.ExceptionUtils;
import cattura.utils.parsing.JSON;


import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.command.SimpleCommand;
import org.puremvc.java.multicore.patterns.observer.Notification;

public class ReportException extends SimpleCommand {

	public static final String NAME = ReportException.class.getSimpleName();
	public static final Logger LOGGER = Logger.getLogger(NAME);

	@Override
	public final void execute(INotification notification) {
		final VO exceptionVO;
		// A bare Throwable is wrapped in a VO with no extra fields, so both body types share the
		// path below.
		if (notification.getBody() instanceof Throwable) {
			exceptionVO = new VO((Throwable) notification.getBody());
		} else if (notification.getBody() instanceof VO) {
			exceptionVO = (VO) notification.getBody();
		} else {
			return;
		}

		final Throwable exception = exceptionVO.getThrowable();

		final IPCProxy ipcProxy = (IPCProxy) getFacade().retrieveProxy(IPCProxy.NAME);

		// Extra fields follow the exception's own; an extra field with a duplicate key replaces
		// the exception's value, and null values are kept.
		final Map<String, Object> map = new LinkedHashMap<>();
		map.putAll(ExceptionUtils.convertToMap(exception));
		for (Map.Entry<String, Object> entry : exceptionVO.getAdditionalData().entrySet()) {
			map.put(entry.getKey(), entry.getValue());
		}
		// If serialization yields no value, the Optional is empty and nothing is sent.
		JSON.JSON.stringify(map)
				.asOptional()
				.map(value -> new Notification("EXCEPTION", value))
				.ifPresent(ipcProxy::send);
	}

	/**
	 * Carries a throwable plus ordered extra fields. set on an existing key replaces its value but
	 * keeps its position.
	 */
	public final static class VO {

		private Throwable _throwable;
		private Map<String, Object> _additionalData = new LinkedHashMap<>();

		public VO(Throwable throwable) {
			_throwable = throwable;
		}

		public Throwable getThrowable() {
			return _throwable;
		}

		public Map<String, Object> getAdditionalData() {
			// Returns an unmodifiable snapshot, so later set calls do not change a map already
			// returned.
			return Collections.unmodifiableMap(new LinkedHashMap<>(_additionalData));
		}

		public Object get(String key) {
			return get(key, null);
		}

		public Object get(String key, Object defaultValue) {
			// containsKey separates a key stored with null from a missing key. A stored null
			// returns null, not the default.
			return _additionalData.containsKey(key) ? _additionalData.get(key) : defaultValue;
		}

		public void set(String key, Object value) {
			_additionalData.put(key, value);
		}

	}

}
