// Stand-in for the machine-gateway host's API, which cannot be had here: the members the adapter calls.
package com.ge.dspmicro.machinegateway.api.adapter;

/** The state of a machine adapter. */
public enum MachineAdapterState {
	NotStarted, Started, Stopped
}
