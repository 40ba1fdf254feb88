// Stand-in for the machine-gateway host's security metatype helper, which cannot be had here; it
// hands on to bnd's Configurable.
package com.ge.dspmicro.security.metatype;

import aQute.bnd.annotation.metatype.Configurable;

import java.util.Dictionary;

/** Builds a typed view of a component's configuration properties. */
public class MetaConfigurable {
	/**
	 * The properties seen through the interface c, by the ids and defaults of its Meta.AD
	 * annotations. The flag is the host's own and is not used here.
	 */
	public static <T> T createConfigurable(Class<T> c, Dictionary<?, ?> properties, boolean secured) {
		return Configurable.createConfigurable(c, properties);
	}
}
