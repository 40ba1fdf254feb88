package com.ge.dspmicro.machineadapter.modbus.model;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * A subscription of the XML file: the names of its nodes, its update interval in seconds and its
 * start point.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class ModbusSubscriptionConfig {

	@XmlAttribute
	private String name;
	/**
	 * Seconds between polls; 0 when absent, and negative values are reported as invalid.
	 */
	@XmlAttribute
	private int updateInterval;
	/**
	 * Tests show "hours" giving TimeUnit.HOURS, so any case is accepted, while SECONDS is refused.
	 */
	@XmlAttribute
	private String startPointUnit;
	@XmlAttribute
	private int startPointOffset;

	/**
	 * Node names are matched exactly: "level" does not pick up a register named "Level".
	 */
	@XmlElement(name = "node")
	private List<String> nodeNames = new ArrayList<String>();

	public String getName() {
		return name;
	}

	public int getUpdateInterval() {
		return updateInterval;
	}

	public String getStartPointUnit() {
		return startPointUnit;
	}

	public int getStartPointOffset() {
		return startPointOffset;
	}

	public List<String> getNodeNames() {
		return nodeNames;
	}
}
