package cattura.agents.configuration.model.interfaces;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Plugin Interface for Cattura
 *
 */
public interface Plugin extends net.xeoh.plugins.base.Plugin {
	
	final class Option implements Plugin {
		
	}
	
	/**
	 * Holds only field annotations and cannot be instantiated. RUNTIME retention keeps them
	 * visible to reflection.
	 */
	final class Inject {
		private Inject() {};
		
		/**
		 * Instruct Pluxus to inject current Logger
		 *
		 */
		@Retention(RetentionPolicy.RUNTIME) @Target({ElementType.FIELD})
		public @interface Logger {}
		
		/**
		 * Instruct Pluxus to inject current user settings
		 * as defined in the Model
		 *
		 */
		@Retention(RetentionPolicy.RUNTIME) @Target({ElementType.FIELD})
		public @interface UserSettings {}
		
		/**
		 * Instruct Pluxus to inject current system settings
		 * as defined in the Model
		 *
		 */
		@Retention(RetentionPolicy.RUNTIME) @Target({ElementType.FIELD})
		public @interface SystemSettings {}
		
		/**
		 * Instruct Pluxus to inject current settings
		 * as defined in the Model
		 *
		 */
		@Deprecated
		@Retention(RetentionPolicy.RUNTIME) @Target({ElementType.FIELD})
		public @interface Settings {}
		
		/**
		 * Instruct Pluxus to inject current data store
		 * as defined in the Model
		 *
		 */
		@Retention(RetentionPolicy.RUNTIME) @Target({ElementType.FIELD})
		public @interface DataStore {}
		
		/**
		 * Instruct Pluxus to inject current ORM
		 * as defined in the Model
		 *
		 */
		@Retention(RetentionPolicy.RUNTIME) @Target({ElementType.FIELD})
		public @interface ORM {}
		
		/**
		 * Instruct Pluxus to inject current Facade
		 *
		 */
		@Retention(RetentionPolicy.RUNTIME) @Target({ElementType.FIELD})
		public @interface Facade {}
		
		/**
		 * Instruct Pluxus to inject current application info
		 *
		 */
		@Retention(RetentionPolicy.RUNTIME) @Target({ElementType.FIELD})
		public @interface Info {}
	}
	
	/**
	 * Holds only method annotations and cannot be instantiated.
	 */
	final class On {
		private On() {}
		
		/**
		 *  Instruct Plugin to call method upon
		 *  emitted event. Allows user to optionally specify
		 *  elements such as type (see cattura.agents.configuration.model.vos.events.Event) 
		 *
		 */
		@Retention(RetentionPolicy.RUNTIME) @Target({ElementType.METHOD})
		public @interface Event {
			// The default is the base Event class.
			Class<? extends cattura.agents.configuration.model.vos.events.Event> type() default cattura.agents.configuration.model.vos.events.Event.class;
		}
		
		/**
		 *  Execute this method upon Load
		 *
		 */
		@Retention(RetentionPolicy.RUNTIME) @Target({ElementType.METHOD})
		public @interface Load {}
		
		/**
		 *  Execute this method upon Register Proxy
		 *
		 */
		@Retention(RetentionPolicy.RUNTIME) @Target({ElementType.METHOD})
		public @interface ProxyRegistered {
			// The empty default means the method runs on every proxy registration; see
			// ApplicationFacade.notifyPluginsOfProxy.
			String name() default "";
		}
	}
	
	/**
	 * Type-level plugin metadata kept at runtime. Every element defaults to an empty string.
	 */
	@Retention(RetentionPolicy.RUNTIME) @Target({ElementType.TYPE})
	public @interface Info {		
		String id() default "";
		String title() default "";
		String description() default "";
		String copyright() default "";
	}
	
	@Retention(RetentionPolicy.RUNTIME) @Target({ElementType.TYPE})
	public @interface AlsoKnownAs {
		// Defaults to an empty array when no aliases are given.
		String[] value() default {};
	};
}
