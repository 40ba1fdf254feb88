/*
 * A Modbus node reached over a serial line, adding the port name and line settings to the shared
 * Modbus fields. The defaults are 9600 baud, 8 data bits, no parity and 1 stop bit. Its address is
 * a URI whose authority joins the local host name and the port name, and whose path is the unit id
 * followed by the register address.
 */
package com.ge.dspmicro.machineadapter.modbus.api;

import com.ge.dspmicro.machinegateway.types.PDataType;

import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.util.UUID;

public class SerialModbusDataNode extends ModbusDataNode {

	public static enum ParityType {
		NONE, ODD, EVEN, MARK, SPACE
	};

	private String portName;
	private int baudRate = 9600;
	private ParityType parity = ParityType.NONE;
	private int dataBits = 8;
	private int stopBits = 1;

	public SerialModbusDataNode(UUID machineAdapterId, String name, UUID id, int unitId, int registerAddress,
			ModbusDataNode.RegisterType registerType, PDataType dataType) {

		// Protocol is always SERIAL for this type.
		super(machineAdapterId, name, id, unitId, registerAddress, registerType, dataType, Protocol.SERIAL);

	}

	public String getPortName() {
		return portName;
	}

	public void setPortName(String portName) {
		this.portName = portName;
	}

	public int getBaudRate() {
		return baudRate;
	}

	public void setBaudRate(int baudRate) {
		this.baudRate = baudRate;
	}

	public ParityType getParity() {
		return parity;
	}

	public void setParity(ParityType parity) {
		this.parity = parity;
	}

	public int getDataBits() {
		return dataBits;
	}

	public void setDataBits(int dataBits) {
		this.dataBits = dataBits;
	}

	public int getStopBits() {
		return stopBits;
	}

	public void setStopBits(int stopBits) {
		this.stopBits = stopBits;
	}

	@Override
	public String toString() {
		// Starts from the base fields, then appends the serial settings.
		StringBuffer sb = new StringBuffer(super.toString());
		sb.append("SerialPortName:" + portName + "\t");
		sb.append("SerialBaudRate:" + baudRate + "\t");
		sb.append("SerialDataBits:" + dataBits + "\t");
		sb.append("SerialParity:" + parity + "\t");
		sb.append("SerialStopBits:" + stopBits);
		return sb.toString();
	}

	@Override
	public URI getAddress() {
		String hostname;
		try {
			// The trailing dot separates host and port name, e.g. host gw1 and port COM1 give the
			// authority gw1.COM1.
			hostname = InetAddress.getLocalHost().getHostName() + ".";
		} catch (UnknownHostException e1) {
			// If the local host name can't be resolved, the authority is just the port name.
			hostname = "";
		}

		try {
			// This constructor takes scheme, authority, path and fragment; with unit 3 and
			// register 40 the path is /3/40.
			return new URI("com.ge.dspmicro.machineadapter.modbus", hostname + getPortName(),
					"/" + getUnitId() + "/" + getRegisterAddress(), null);
		} catch (URISyntaxException e) {
			// Rethrows the checked parse error as unchecked, so callers of getAddress need not
			// handle it.
			throw new IllegalArgumentException(e);
		}
	}
}
