/*
 * A Modbus node reached over TCP/IP that adds a host and port to the shared Modbus fields. It
 * builds its address URI from the host and port, with the unit id and register address as the
 * path.
 */
package com.ge.dspmicro.machineadapter.modbus.api;

import com.ge.dspmicro.machinegateway.types.PDataType;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.UUID;

public class TcpIpModbusDataNode extends ModbusDataNode {

	// TCPIP definition
	private String tcpIpAddress;
	/**
	 * Stays 0 until setTcpIpPort is called.
	 */
	private int tcpIpPort;

	public TcpIpModbusDataNode(UUID machineAdapterId, String name, UUID id, int unitId, int registerAddress,
			ModbusDataNode.RegisterType registerType, PDataType dataType) {

		// Protocol is always TCP_IP for this type.
		super(machineAdapterId, name, id, unitId, registerAddress, registerType, dataType, Protocol.TCP_IP);
	}

	public String getTcpIpAddress() {
		return tcpIpAddress;
	}

	public void setTcpIpAddress(String tcpIpAddress) {
		this.tcpIpAddress = tcpIpAddress;
	}

	public int getTcpIpPort() {
		return tcpIpPort;
	}

	public void setTcpIpPort(int tcpIpPort) {
		this.tcpIpPort = tcpIpPort;
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer(super.toString());
		sb.append("TCPIP Host:" + tcpIpAddress + "\t");
		sb.append("TCPIP Port:" + tcpIpPort);
		return sb.toString();
	}

	@Override
	public URI getAddress() {
		try {
			return new URI("com.ge.dspmicro.machineadapter.modbus", null, getTcpIpAddress(), getTcpIpPort(),
					"/" + getUnitId() + "/" + getRegisterAddress(), null, null);
		} catch (URISyntaxException e) {
			// Same unchecked rethrow as the serial node.
			throw new IllegalArgumentException(e);
		}
	}
}
