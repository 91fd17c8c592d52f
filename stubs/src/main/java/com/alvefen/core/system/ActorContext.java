// Stand-in for the framework (see stubs/ in the README): written from the library's callers, not the framework's code.
package com.alvefen.core.system;

import com.alvefen.core.lang.MultiPartName;

/** The context an actor runs in; the command-line one reads its properties from -Dname=value. */
public class ActorContext implements AutoCloseable {
	private final Properties properties = new Properties();

	protected ActorContext() {
	}

	public static ActorContext toCommandLineContext() {
		return new ActorContext();
	}

	public Properties properties() {
		return properties;
	}

	@Override
	public void close() {
	}

	public static class Properties {
		/** The text given on the command line for the property, or null. */
		public Object getRawProperty(ActorContext ctx, MultiPartName name) {
			return System.getProperty(name.toString());
		}
	}
}
