package cattura.agents.configuration.controller.commands;

import cattura.agents.configuration.model.proxies.capture.DeviceProxy;
import cattura.utils.media.properties.MediaTypes;

import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.command.SimpleCommand;

/**
 * Commands related to devices and device enumeration.
 */
public class DeviceCommands {


	public final static class Redetect extends SimpleCommand {

		public final static String NAME = Redetect.class.getSimpleName();

		@Override
		public void execute(INotification notification) {
			DeviceProxy devices = (DeviceProxy)this.getFacade().retrieveProxy(DeviceProxy.NAME);
			MediaTypes.Device type = notification.getBody() instanceof MediaTypes.Device ?
					(MediaTypes.Device)notification.getBody() : MediaTypes.Device.NULL;
			devices.redetect(type);
		}

	}


}
