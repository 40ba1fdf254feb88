/*
 * Checks loading and validation of the XML file. A missing file and unparsable XML are reported,
 * and every invalid entry in a file is gathered into one exception message. A valid file, with
 * keywords in mixed case, yields nodes with their serial settings and counts, and subscriptions
 * that pick up nodes by name. errorOf expects start to fail and returns the failure message.
 */
package com.ge.dspmicro.machineadapter.modbus.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.ge.dspmicro.machineadapter.modbus.api.ModbusMachineAdapterException;
import com.ge.dspmicro.machineadapter.modbus.api.ModbusSubscription;
import com.ge.dspmicro.machineadapter.modbus.api.SerialModbusDataNode;
import com.ge.dspmicro.machinegateway.types.PDataNode;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class ModbusConfigurationTest extends AdapterFixture {

	private String errorOf(String body) {
		return assertThrows(ModbusMachineAdapterException.class, () -> start(body, "")).getMessage();
	}

	@Test
	public void aMissingOrUnparsableFileIsReported() throws Exception {
		File missing = new File(folder.getRoot(), "missing.xml");
		// ModbusConfiguration is built here directly from a path, without activating an adapter.
		assertTrue(assertThrows(ModbusMachineAdapterException.class, () -> new ModbusConfiguration(missing.getPath()))
				.getMessage().contains("missing.xml was not found"));
		// An unclosed channel element is not well-formed XML.
		assertTrue(errorOf("<channel>").contains("could not be parsed"));
	}

	@Test
	public void everyInvalidEntryIsReportedInOneException() throws Exception {
		// Each entry holds several faults, and all of them must appear together, so validation
		// does not stop at the first.
		String message = errorOf("<channel protocol='UDP'/>"
				+ "<channel protocol='tcp_ip' tcpipPort='0'><unit id='-1'>"
				+ "<register address='-1' registerType='holding' dataType='CHAR'/></unit></channel>"
				+ "<channel protocol='Serial' portName='' baudRate='99' dataBits='4' stopBits='0' parity='X'/>"
				+ "<subscription updateInterval='-1' startPointUnit='SECONDS'/>");
		for (String part : new String[] { "protocol UDP", "TCP/IP port 0", "unit id -1", "register address -1",
				"data type CHAR", "no name", "register type holding", "baud rate 99", "data bits 4", "stop bits 0",
				"port name :", "parity X", "subscription name null", "update interval -1", "unit SECONDS" }) {
			// The failure text names the expected part along with the whole message.
			assertTrue(part + " in " + message, message.contains(part));
		}
	}

	@Test
	public void validEntriesPass() throws Exception {
		// Accepted here: lower-case protocol, parity and start unit, unit id 0, baud rate 100,
		// data bits 5, and two registers with the same name.
		ModbusMachineAdapterImpl adapter = start(
				"<channel protocol='serial' portName='COM1' baudRate='100' dataBits='5' stopBits='1' parity='even'><unit id='0'>"
						+ "<register name='Alarm' address='0' registerType='COIL' dataType='BOOLEAN'/>"
						+ "<register name='Alarm' address='1' registerType='DISCRETE' dataType='BOOLEAN'/>"
						+ register("Level", "INPUT", "SHORT", 2) + register("Name", "HOLDING", "STRING", 3)
						+ "</unit></channel>"
						+ "<subscription name='Hourly' updateInterval='60' startPointUnit='hours' startPointOffset='5'>"
						+ "<node>Alarm</node><node>level</node></subscription>",
				"");
		SerialModbusDataNode level = (SerialModbusDataNode) node(adapter, "Level");
		assertEquals(SerialModbusDataNode.ParityType.EVEN, level.getParity());
		assertEquals(100, level.getBaudRate());
		// Count is taken for STRING nodes only.
		assertEquals(0, level.getCount());
		assertEquals(3, node(adapter, "Name").getCount());

		// Nodes join a subscription by exact name, every node of that name.
		ModbusSubscription hourly = (ModbusSubscription) adapter.getSubscriptions().get(0);
		assertEquals(TimeUnit.HOURS, hourly.getStartPointUnit());
		// The count of 2 is the coil and discrete input both named Alarm; 'level' matches nothing
		// because the node is named Level.
		assertEquals(2, hourly.getNodes().size());
		for (PDataNode node : hourly.getNodes()) {
			assertEquals("Alarm", node.getName());
		}
		assertFalse(hourly.getNodes().contains(level));
	}
}
