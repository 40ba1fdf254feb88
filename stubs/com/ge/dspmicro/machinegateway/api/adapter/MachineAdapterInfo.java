// Stand-in for the machine-gateway host's API, which cannot be had here: the members the adapter calls.
package com.ge.dspmicro.machinegateway.api.adapter;

/** What an adapter tells of itself. */
public class MachineAdapterInfo {
	private final String name;

	/** The uri, description and version are the host's to show; none is read here. */
	public MachineAdapterInfo(String name, String uri, String description, String version) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
