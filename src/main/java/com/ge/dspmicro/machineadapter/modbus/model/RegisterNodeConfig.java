package com.ge.dspmicro.machineadapter.modbus.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * One register of a unit, which becomes one data node. Count is the number of registers of a
 * STRING.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class RegisterNodeConfig {

	@XmlAttribute
	private String name;
	/**
	 * 0 when the attribute is absent; negative addresses are reported as invalid.
	 */
	@XmlAttribute
	private int address;
	@XmlAttribute
	private String registerType;
	@XmlAttribute
	private String dataType;
	/**
	 * Used for STRING nodes only; other data types report 0 whatever the XML says.
	 */
	@XmlAttribute
	private int count;

	public String getName() {
		return name;
	}

	public int getAddress() {
		return address;
	}

	public String getRegisterType() {
		return registerType;
	}

	public String getDataType() {
		return dataType;
	}

	public int getCount() {
		return count;
	}
}
