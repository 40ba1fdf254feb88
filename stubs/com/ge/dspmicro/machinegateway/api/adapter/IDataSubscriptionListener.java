// Stand-in for the machine-gateway host's API, which cannot be had here: the members the adapter calls.
package com.ge.dspmicro.machinegateway.api.adapter;

import com.ge.dspmicro.machinegateway.types.PDataValue;

import java.util.List;
import java.util.UUID;

/** Gets a subscription's values and its deletion. */
public interface IDataSubscriptionListener {
	void onDataUpdate(ISubscriptionMachineAdapter adapter, List<PDataValue> values);

	void onSubscriptionDelete(ISubscriptionMachineAdapter adapter, UUID subscriptionId);
}
