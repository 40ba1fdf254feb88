package com.ge.dspmicro.machineadapter.modbus.api;

/**
 * Marker for the Modbus adapter's constants; the configuration keys are declared on the adapter.
 */
public interface IModbusConstants {
}
