/*
 * Hands the resume notification, unchanged, to the capture session proxy via setData. Resuming is
 * handled entirely inside that proxy, and this command sends no reply itself.
 */
package cattura.agents.processing.controller.commands.user_commands;

import cattura.agents.processing.model.proxies.CaptureSessionProxy;

import java.util.logging.Logger;

import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.command.SimpleCommand;

public class ResumeCapture extends SimpleCommand {
	public static final String NAME = ResumeCapture.class.getName();
	public static final Logger LOGGER = Logger.getLogger(NAME);

	@Override
	public final void execute(INotification notification) {
		getFacade().retrieveProxy(CaptureSessionProxy.NAME).setData(notification);
	}
}
