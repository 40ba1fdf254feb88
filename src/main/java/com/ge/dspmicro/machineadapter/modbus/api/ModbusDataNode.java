/*
 * Holds the Modbus settings shared by the concrete node types (unit id, register address and kind,
 * data type, protocol and a count) on top of the gateway's PDataNode. Each subclass fixes the
 * protocol through the constructor and supplies getAddress, which builds the address from the unit
 * id, the register and its own connection fields. setAddress is refused here, so the address is
 * derived rather than stored.
 */
package com.ge.dspmicro.machineadapter.modbus.api;

import com.ge.dspmicro.machinegateway.types.PDataNode;
import com.ge.dspmicro.machinegateway.types.PDataType;

import java.net.URI;
import java.util.UUID;

public abstract class ModbusDataNode extends PDataNode {
	@Deprecated
	public static enum DataType {
		INTEGER, DECIMAL
	};

	public static enum Protocol {
		TCP_IP, SERIAL
	};

	public static enum RegisterType {
		INPUT, HOLDING, DISCRETE, COIL
	}

	private int unitId;
	private Protocol protocol;
	private int registerAddress;
	private RegisterType registerType;
	private PDataType dataType;
	/**
	 * The constructor does not set this, so it stays 0 until setCount is called.
	 */
	private int count;

	/**
	 * Each concrete subclass passes a fixed protocol here rather than taking one from its own
	 * callers.
	 */
	public ModbusDataNode(UUID machineAdapterId, String name, UUID id, int unitId, int registerAddress,
			ModbusDataNode.RegisterType registerType, PDataType dataType, Protocol protocol) {

		super(machineAdapterId, name, id);
		this.unitId = unitId;
		this.registerAddress = registerAddress;
		this.registerType = registerType;
		this.dataType = dataType;
		this.protocol = protocol;
	}

	public int getUnitId() {
		return unitId;
	}

	public void setUnitId(int unitId) {
		this.unitId = unitId;
	}

	/**
	 * The type of Modbus protocol this node uses.
	 *
	 * @return The Modbus protocol
	 */
	public Protocol getProtocol() {
		return protocol;
	}

	public void setProtocol(Protocol protocol) {
		this.protocol = protocol;
	}

	public int getRegisterAddress() {
		return registerAddress;
	}

	public void setRegisterAddress(int registerAddress) {
		this.registerAddress = registerAddress;
	}

	public PDataType getDataType() {
		return dataType;
	}

	public void setDataType(PDataType dataType) {
		this.dataType = dataType;
	}

	public RegisterType getRegisterType() {
		return registerType;
	}

	public void setRegisterType(RegisterType registerType) {
		this.registerType = registerType;
	}

	/**
	 * Method not supported by this implementation.
	 */
	public void setAddress(URI address) {
		// Always throws; in this class the address is only available through getAddress.
		throw new UnsupportedOperationException();
	}

	/**
	 * A Modbus node's address contains the unit id and register number.
	 */
	abstract public URI getAddress();

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	@Override
	public String toString() {
		// Builds one tab-separated line of the base fields; subclasses start from this string and
		// append their own fields.
		StringBuffer sb = new StringBuffer();
		sb.append("Name: " + getName() + "\t");
		sb.append("Protocol: " + protocol + "\t");
		sb.append("UnitId:" + unitId + "\t");
		sb.append("Register:" + registerAddress + "\t");
		sb.append("RegisterType:" + registerType + "\t");
		sb.append("DataType:" + dataType + "\t");
		sb.append("Count:" + count + "\t");
		return sb.toString();
	}
}
