// Stand-in for the machine-gateway host's API, which cannot be had here: the members the adapter calls.
package com.ge.dspmicro.machinegateway.types;

/** Quality of a node value. */
public class PQuality {
	public static enum QualityEnum {
		NOT_SUPPORTED
	}
}
