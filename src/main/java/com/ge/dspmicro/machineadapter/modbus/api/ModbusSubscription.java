/*
 * Holds one data subscription for a subscription adapter (name, update interval, start offset and
 * unit, state and nodes) and fans value batches out to registered listeners. notifyListeners
 * passes each batch, together with the adapter given at construction, to every listener in the
 * list. The list is copy-on-write, so listeners can be added or removed while a notification loop
 * runs without disturbing that loop.
 */
package com.ge.dspmicro.machineadapter.modbus.api;

import com.ge.dspmicro.machinegateway.api.adapter.DataSubscriptionState;
import com.ge.dspmicro.machinegateway.api.adapter.IDataSubscription;
import com.ge.dspmicro.machinegateway.api.adapter.IDataSubscriptionListener;
import com.ge.dspmicro.machinegateway.api.adapter.ISubscriptionMachineAdapter;
import com.ge.dspmicro.machinegateway.types.PDataNode;
import com.ge.dspmicro.machinegateway.types.PDataValue;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

public class ModbusSubscription implements IDataSubscription {

	private ISubscriptionMachineAdapter adapter;

	/**
	 * A new random id for each instance, returned by getId; there is no setter, so it stays fixed
	 * for the object's life.
	 */
	private UUID uuid = UUID.randomUUID();
	private String name;
	private int updateInterval;
	/**
	 * Defaults to minutes, with an offset of 0.
	 */
	private TimeUnit startPointUnit = TimeUnit.MINUTES;
	private int startPointOffset;
	/**
	 * Starts as NotStarted; in this class only setState changes it.
	 */
	private DataSubscriptionState state = DataSubscriptionState.NotStarted;
	/**
	 * Copy-on-write means each iteration works on a snapshot, so add and remove calls during
	 * notifyListeners do not affect the loop in progress.
	 */
	private List<IDataSubscriptionListener> listeners = new CopyOnWriteArrayList<IDataSubscriptionListener>();
	/**
	 * Null until setNodes is called; getNodes and getSubscriptionNodes hand back this same list
	 * object.
	 */
	private List<PDataNode> nodes;

	public ModbusSubscription(ISubscriptionMachineAdapter adapter) {
		this.adapter = adapter;

	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getUpdateInterval() {
		return updateInterval;
	}

	public void setUpdateInterval(int updateInterval) {
		this.updateInterval = updateInterval;
	}

	public TimeUnit getStartPointUnit() {
		return startPointUnit;
	}

	public void setStartPointUnit(TimeUnit startPointUnit) {
		this.startPointUnit = startPointUnit;
	}

	public int getStartPointOffset() {
		return startPointOffset;
	}

	public void setStartPointOffset(int startPointOffset) {
		this.startPointOffset = startPointOffset;
	}

	public List<PDataNode> getNodes() {
		return nodes;
	}

	public void setNodes(List<PDataNode> nodes) {
		this.nodes = nodes;
	}

	public DataSubscriptionState getState() {
		return state;
	}

	public void setState(DataSubscriptionState state) {
		this.state = state;
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("Name: " + getName() + "\t");
		sb.append("Interval: " + updateInterval + "\t");
		sb.append("State: " + state + "\t");
		sb.append("StartPointOffset:" + startPointOffset + "\t");
		sb.append("StartPointUnit:" + startPointUnit.name() + "\t");
		sb.append("Nodes:");
		for (PDataNode node : nodes) {
			sb.append(node.getName() + "\t");
		}
		return sb.toString();
	}

	@Override
	public UUID getId() {
		return uuid;
	}

	@Override
	public List<PDataNode> getSubscriptionNodes() {
		return nodes;
	}

	public void notifyListeners(List<PDataValue> values) {
		for (IDataSubscriptionListener listener : listeners) {
			// Listeners receive the adapter from the constructor, not the subscription itself.
			listener.onDataUpdate(adapter, values);
		}
	}

	public void addDataSubscriptionListener(IDataSubscriptionListener listener) {
		// The contains check keeps a listener from being registered twice, so it is notified once
		// per batch.
		if (!listeners.contains(listener)) {
			listeners.add(listener);

		}

	}

	public void removeDataSubscriptionListener(IDataSubscriptionListener listener) {
		// Removes the first equal entry; an unregistered listener is ignored.
		listeners.remove(listener);

	}

	/**
	 * Returns the live list, so changes made through it change who is notified.
	 */
	public List<IDataSubscriptionListener> getDataSubscriptionListeners() {
		return listeners;
	}

}
