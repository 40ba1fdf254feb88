package com.ge.dspmicro.machineadapter.modbus.api;

import com.ge.dspmicro.machinegateway.api.adapter.MachineAdapterException;

/**
 * Unchecked error of the Modbus adapter: configuration problems, unknown nodes, refused writes and
 * failed device communication.
 */
public class ModbusMachineAdapterException extends MachineAdapterException {

	/**
	 * Only the two constructors of the superclass are passed through; there is no extra state to
	 * serialize.
	 */
	private static final long serialVersionUID = 1L;

	public ModbusMachineAdapterException(String message) {
		super(message);
	}

	/**
	 * Use this form when wrapping a lower-level failure, so its cause reaches whoever catches the
	 * error.
	 */
	public ModbusMachineAdapterException(String message, Throwable cause) {
		super(message, cause);
	}
}
