// Stand-in for the machine-gateway host's API, which cannot be had here: the members the adapter calls.
package com.ge.dspmicro.machinegateway.api.adapter;

import com.ge.dspmicro.machinegateway.types.PDataNode;

import java.util.List;
import java.util.UUID;

/** A set of nodes that an adapter polls. */
public interface IDataSubscription {
	UUID getId();

	List<PDataNode> getSubscriptionNodes();
}
