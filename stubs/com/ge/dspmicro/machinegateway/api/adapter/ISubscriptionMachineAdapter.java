// Stand-in for the machine-gateway host's API, which cannot be had here: the members the adapter calls.
package com.ge.dspmicro.machinegateway.api.adapter;

import java.util.List;
import java.util.UUID;

/** A machine adapter that also polls subscriptions and hands their values to listeners. */
public interface ISubscriptionMachineAdapter extends IMachineAdapter {
	List<IDataSubscription> getSubscriptions();

	UUID addDataSubscription(IDataSubscription subscription) throws MachineAdapterException;

	void removeDataSubscription(UUID subscriptionId);

	IDataSubscription getDataSubscription(UUID subscriptionId) throws MachineAdapterException;

	void addDataSubscriptionListener(UUID subscriptionId, IDataSubscriptionListener listener)
			throws MachineAdapterException;

	void removeDataSubscriptionListener(UUID subscriptionId, IDataSubscriptionListener listener);
}
