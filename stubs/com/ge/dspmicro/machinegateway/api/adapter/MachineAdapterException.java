// Stand-in for the machine-gateway host's API, which cannot be had here: the members the adapter calls.
package com.ge.dspmicro.machinegateway.api.adapter;

/** An error that a machine adapter reports to the host. */
public class MachineAdapterException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public MachineAdapterException(String message) {
		super(message);
	}

	public MachineAdapterException(String message, Throwable cause) {
		super(message, cause);
	}
}
