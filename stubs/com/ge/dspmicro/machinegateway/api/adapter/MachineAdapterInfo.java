// Stand-in for the machine-gateway host's API, which cannot be had here: the members the adapter calls.
package com.ge.dspmicro.machinegateway.api.adapter;

/** What an adapter tells of itself. */
public class MachineAdapterInfo {
	private final String name;
	private final String uri;
	private final String description;
	private final String version;

	public MachineAdapterInfo(String name, String uri, String description, String version) {
		this.name = name;
		this.uri = uri;
		this.description = description;
		this.version = version;
	}

	public String getName() {
		return name;
	}

	public String getUri() {
		return uri;
	}

	public String getDescription() {
		return description;
	}

	public String getVersion() {
		return version;
	}
}
