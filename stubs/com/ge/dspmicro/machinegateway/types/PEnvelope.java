// Stand-in for the machine-gateway host's API, which cannot be had here: the members the adapter calls.
package com.ge.dspmicro.machinegateway.types;

/** Holds a node's value. */
public class PEnvelope {
	private final Object value;

	public PEnvelope(Object value) {
		this.value = value;
	}

	public Object getValue() {
		return value;
	}
}
