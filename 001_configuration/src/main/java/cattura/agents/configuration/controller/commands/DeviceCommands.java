package cattura.agents.configuration.controller.commands;

import cattura.agents.configuration.model.proxies.capture.DeviceProxy;
import cattura.agents.configuration.model.vos.Request;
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
			// Over IPC the body is a Request whose "type" names the device type (AUDIO, VIDEO).
			Object body = notification.getBody() instanceof Request ?
					((Request)notification.getBody()).getSettings().getString("type").map(name -> MediaTypes.Device.valueOf(name.toUpperCase())).orElse(null) : notification.getBody();
			MediaTypes.Device type = body instanceof MediaTypes.Device ?
					(MediaTypes.Device)body : MediaTypes.Device.NULL;
			devices.redetect(type);
		}

	}


}
