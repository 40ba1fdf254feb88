/*
 * Holds one channel element of the adapter's XML file as JAXB fills it from attributes on the
 * fields: the protocol, the TCP host and port, the serial port settings, and the unit elements
 * beneath it. Only getters are exposed, so values come from unmarshalling alone.
 */
package com.ge.dspmicro.machineadapter.modbus.model;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * One connection to devices: TCP_IP with its host and port, or SERIAL with its port settings, and
 * the units reached through it.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class ChannelNodeConfig {

	@XmlAttribute
	private String protocol;
	@XmlAttribute
	private String tcpipAddress;
	@XmlAttribute
	private int tcpipPort;
	@XmlAttribute
	private String portName;
	@XmlAttribute
	private int baudRate;
	@XmlAttribute
	private int dataBits;
	@XmlAttribute
	private String parity;
	@XmlAttribute
	private int stopBits;

	/**
	 * Starts empty, so a channel with no unit elements yields an empty list rather than null.
	 */
	@XmlElement(name = "unit")
	private List<UnitNodeConfig> units = new ArrayList<UnitNodeConfig>();

	public String getProtocol() {
		return protocol;
	}

	public String getTcpipAddress() {
		return tcpipAddress;
	}

	public int getTcpIpPort() {
		return tcpipPort;
	}

	public String getPortName() {
		return portName;
	}

	public int getBaudRate() {
		return baudRate;
	}

	public int getDataBits() {
		return dataBits;
	}

	public String getParity() {
		return parity;
	}

	public int getStopBits() {
		return stopBits;
	}

	public List<UnitNodeConfig> getUnits() {
		return units;
	}
}
