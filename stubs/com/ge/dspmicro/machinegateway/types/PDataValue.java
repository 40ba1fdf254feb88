// Stand-in for the machine-gateway host's API, which cannot be had here: the members the adapter calls.
package com.ge.dspmicro.machinegateway.types;

import java.net.URI;
import java.util.UUID;

/** A value read from or written to a node. */
public class PDataValue {
	private final String nodeName;
	private final PEnvelope envelope;
	private URI address;

	/** The node id and quality are the host's to read; none is read here. */
	public PDataValue(String nodeName, UUID nodeId, PEnvelope envelope, PQuality.QualityEnum quality) {
		this.nodeName = nodeName;
		this.envelope = envelope;
	}

	public String getNodeName() {
		return nodeName;
	}

	public PEnvelope getEnvelope() {
		return envelope;
	}

	public URI getAddress() {
		return address;
	}

	public void setAddress(URI address) {
		this.address = address;
	}
}
