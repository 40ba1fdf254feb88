/*
 * Maps the root element modbusMachineAdapterConfig of the adapter's XML file: each channel element
 * becomes a ChannelNodeConfig and each subscription element a ModbusSubscriptionConfig, in file
 * order.
 */
package com.ge.dspmicro.machineadapter.modbus.model;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Root of the adapter's XML file: its channels and its subscriptions.
 */
@XmlRootElement(name = "modbusMachineAdapterConfig")
@XmlAccessorType(XmlAccessType.FIELD)
public class ModbusMachineAdapterConfig {

	/**
	 * Starts as an empty list, so a file without channel elements yields no channels rather than
	 * null.
	 */
	@XmlElement(name = "channel")
	private List<ChannelNodeConfig> dataNodeConfigs = new ArrayList<ChannelNodeConfig>();

	@XmlElement(name = "subscription")
	private List<ModbusSubscriptionConfig> dataSubscriptionConfigs = new ArrayList<ModbusSubscriptionConfig>();

	public List<ChannelNodeConfig> getDataNodeConfigs() {
		return dataNodeConfigs;
	}

	public List<ModbusSubscriptionConfig> getDataSubscriptionConfigs() {
		return dataSubscriptionConfigs;
	}
}
