// Stand-in for the machine-gateway host's API, which cannot be had here: the members the adapter calls.
package com.ge.dspmicro.machinegateway.types;

import java.net.URI;
import java.util.UUID;

/** A data point of a machine adapter. */
public class PDataNode {
	private final UUID machineAdapterId;
	private final String name;
	private final UUID nodeId;
	private URI address;

	public PDataNode(UUID machineAdapterId, String name, UUID nodeId) {
		this.machineAdapterId = machineAdapterId;
		this.name = name;
		this.nodeId = nodeId;
	}

	public UUID getMachineAdapterId() {
		return machineAdapterId;
	}

	public String getName() {
		return name;
	}

	public UUID getNodeId() {
		return nodeId;
	}

	public URI getAddress() {
		return address;
	}

	public void setAddress(URI address) {
		this.address = address;
	}
}
