package cattura.agents.configuration;

import cattura.agents.configuration.controller.facade.ApplicationFacade;

/**
 * Entry point: starts the facade and hands it the command-line arguments.
 */
public class Main {

	public static void main(String[] args) {
		final ApplicationFacade applicationFacade = ApplicationFacade.getInstance(ApplicationFacade.NAME);
		applicationFacade.startup();
		applicationFacade.sendNotification("INITIALIZE", args);
	}
}
