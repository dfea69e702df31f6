/*
 * Turns a notification body into an IncidentReport, emits it as an IncidentEvent and logs it at
 * the report's level. A bare Throwable becomes an internal SEVERE report, while an IncidentReport
 * is used as given. Any exception raised along the way, including one for an unsupported body, is
 * logged as a warning and not thrown back to the sender.
 */
package cattura.agents.configuration.controller.commands;

import cattura.agents.configuration.model.vos.IncidentReport;
import cattura.agents.configuration.model.vos.events.internal.IncidentEvent;

import com.google.common.base.MoreObjects;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.command.SimpleCommand;

public class ReportIncidentCommand extends SimpleCommand {

	private static final Logger LOGGER = Logger.getLogger(ReportIncidentCommand.class.getName());
	public static final String NAME = ReportIncidentCommand.class.getSimpleName();

	@Override
	public final void execute(final INotification $notification) {
		try {
			final Throwable throwable;
			final IncidentReport incident;

			if ($notification.getBody() instanceof Throwable) {
				throwable = (Throwable) $notification.getBody();
				incident = new IncidentReport(throwable);
				incident.setInternal(true);
				incident.setLevel(Level.SEVERE);
			} else if ($notification.getBody() instanceof IncidentReport) {
				incident = (IncidentReport) $notification.getBody();
				throwable = incident.getException();
			} else {
				// This is thrown only to reach the catch below, which logs it as a warning.
				throw new IllegalArgumentException("HandleExceptionCommand requires a throwable or IncidentReport");
			}

			this.sendNotification("EMIT_EVENT", new IncidentEvent(incident));

			if (throwable != null) {
				// The log message falls back from the report's message to the throwable's
				// localized message, and then to "<no message>".
				LOGGER.log(incident.getLevel(), MoreObjects.firstNonNull(incident.getMessage(), MoreObjects.firstNonNull(throwable.getLocalizedMessage(), "<no message>")), throwable);
			} else {
				LOGGER.log(incident.getLevel(), incident.getMessage(), throwable);
			}

		} catch (final Exception $exception) {
			LOGGER.log(Level.WARNING, "Error occured during error handling:", $exception);
		}

	}
}
