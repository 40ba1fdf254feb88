// Stand-in for the machine-gateway host's API, which cannot be had here: the members the adapter calls.
package com.ge.dspmicro.machinegateway.types;

import java.net.URI;
import java.util.UUID;

/** A value read from or written to a node. */
public class PDataValue {
	private final String nodeName;
	private final UUID nodeId;
	private final PEnvelope envelope;
	private final PQuality.QualityEnum quality;
	private URI address;

	public PDataValue(String nodeName, UUID nodeId, PEnvelope envelope, PQuality.QualityEnum quality) {
		this.nodeName = nodeName;
		this.nodeId = nodeId;
		this.envelope = envelope;
		this.quality = quality;
	}

	public String getNodeName() {
		return nodeName;
	}

	public UUID getNodeId() {
		return nodeId;
	}

	public PEnvelope getEnvelope() {
		return envelope;
	}

	public PQuality.QualityEnum getQuality() {
		return quality;
	}

	public URI getAddress() {
		return address;
	}

	public void setAddress(URI address) {
		this.address = address;
	}
}
