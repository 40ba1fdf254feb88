// Stand-in for the machine-gateway host's API, which cannot be had here: the members the adapter calls.
package com.ge.dspmicro.machinegateway.api.adapter;

import com.ge.dspmicro.machinegateway.types.PDataNode;
import com.ge.dspmicro.machinegateway.types.PDataValue;

import java.util.List;
import java.util.UUID;

/** A machine adapter as the host uses it. */
public interface IMachineAdapter {
	UUID getId();

	MachineAdapterInfo getInfo();

	MachineAdapterState getState();

	List<PDataNode> getNodes();

	PDataValue readData(UUID nodeId) throws MachineAdapterException;

	void writeData(UUID nodeId, PDataValue value) throws MachineAdapterException;
}
