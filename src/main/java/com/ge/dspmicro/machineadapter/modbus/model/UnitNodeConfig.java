/*
 * Maps one unit element inside a channel: its id attribute, the Modbus unit id, and its register
 * elements, each read as a RegisterNodeConfig.
 */
package com.ge.dspmicro.machineadapter.modbus.model;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * A Modbus unit (slave id) behind a channel, and its registers.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class UnitNodeConfig {

	/**
	 * An absent id leaves 0; the configuration tests accept id 0 and report -1.
	 */
	@XmlAttribute(name = "id")
	private int unitId;

	@XmlElement(name = "register")
	private List<RegisterNodeConfig> nodes = new ArrayList<RegisterNodeConfig>();

	public int getUnitId() {
		return unitId;
	}

	public List<RegisterNodeConfig> getNodes() {
		return nodes;
	}
}
