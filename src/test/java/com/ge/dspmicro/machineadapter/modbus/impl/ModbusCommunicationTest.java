/*
 * Checks reading and writing through the adapter against the shared TCP device. It covers every
 * data type in holding and input registers, discrete inputs and coils, writes that land in device
 * registers, and writes refused for the node's type or table. It also covers failure and recovery
 * while the device is stopped, a serial port that cannot open, and the URIs that carry a node's
 * address. Tests that read seed the device first, because the registers persist between tests.
 */
package com.ge.dspmicro.machineadapter.modbus.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.ge.dspmicro.machineadapter.modbus.api.ModbusMachineAdapterException;
import com.ge.dspmicro.machinegateway.types.PDataValue;
import com.ge.dspmicro.machinegateway.types.PQuality;

import java.net.InetAddress;
import java.net.URI;
import java.util.UUID;

import net.wimpi.modbus.util.ModbusUtil;

import org.junit.Test;

public class ModbusCommunicationTest extends AdapterFixture {

	/** Each data type at the same addresses of the holding (h) and input (i) tables. */
	private static String registers(String prefix, String registerType) {
		// Addresses follow register widths: Byte at 0 and Short at 1 take one register each,
		// Integer takes 2-3, Long 4-7, Float 8-9 and Double 10-13, and String takes 14-16 from
		// count='3'.
		return register(prefix + "Byte", registerType, "BYTE", 0) + register(prefix + "Short", registerType, "SHORT", 1)
				+ register(prefix + "Integer", registerType, "INTEGER", 2)
				+ register(prefix + "Long", registerType, "LONG", 4) + register(prefix + "Float", registerType, "FLOAT", 8)
				+ register(prefix + "Double", registerType, "DOUBLE", 10)
				+ register(prefix + "String", registerType, "STRING", 14);
	}

	/**
	 * Door and Pump share address 5 but sit in separate tables, discrete inputs and coils.
	 */
	private static final String TCP = tcpChannel(PORT, registers("h", "HOLDING") + registers("i", "INPUT")
			+ register("Door", "DISCRETE", "BOOLEAN", 5) + register("Pump", "COIL", "BOOLEAN", 5));

	private static final String SERIAL = "<channel protocol='SERIAL' portName='COM9' baudRate='9600' dataBits='8' parity='NONE' stopBits='1'>"
			+ "<unit id='2'>" + register("Pressure", "HOLDING", "SHORT", 7) + "</unit></channel>";

	@Test
	public void readsEachDataTypeOfHoldingAndInputRegistersAndBits() throws Exception {
		for (String table : new String[] { "hr", "ir" }) {
			put(table, 0, new byte[] { 0, 0x7f });
			put(table, 1, ModbusUtil.shortToRegister((short) -1234));
			put(table, 2, ModbusUtil.intToRegisters(123456789));
			put(table, 4, ModbusUtil.longToRegisters(1234567890123L));
			put(table, 8, ModbusUtil.floatToRegisters(1.5f));
			put(table, 10, ModbusUtil.doubleToRegisters(-2.25));
			// Five bytes fill two and a half registers; the padding zero in register 16 does not
			// appear in the value read back, which is "ABCDE".
			put(table, 14, "ABCDE".getBytes());
		}
		DEVICE.set("di:5=true");
		DEVICE.set("coil:5=true");
		ModbusMachineAdapterImpl adapter = start(TCP, "");

		for (String prefix : new String[] { "h", "i" }) {
			assertEquals((byte) 0x7f, read(adapter, prefix + "Byte"));
			assertEquals((short) -1234, read(adapter, prefix + "Short"));
			assertEquals(123456789, read(adapter, prefix + "Integer"));
			assertEquals(1234567890123L, read(adapter, prefix + "Long"));
			assertEquals(1.5f, read(adapter, prefix + "Float"));
			assertEquals(-2.25, read(adapter, prefix + "Double"));
			assertEquals("ABCDE", read(adapter, prefix + "String"));
		}
		assertEquals(true, read(adapter, "Door"));
		assertEquals(true, read(adapter, "Pump"));
		// Changing the coil between reads shows that each read goes to the device rather than
		// returning an earlier value.
		DEVICE.set("coil:5=false");
		assertEquals(false, read(adapter, "Pump"));
	}

	@Test
	public void writesReachTheDeviceAndTheNextRead() throws Exception {
		ModbusMachineAdapterImpl adapter = start(TCP, "");
		// A Long is accepted for an INTEGER node. 70000 is 0x00011170, so the high register holds
		// 1 and the low one holds 70000 - 65536 = 4464, high word first.
		write(adapter, "hInteger", 70000L);
		assertEquals(1, DEVICE.getProcessImage().getRegister(2).getValue());
		assertEquals(70000 - 65536, DEVICE.getProcessImage().getRegister(3).getValue());
		assertEquals(70000, read(adapter, "hInteger"));

		write(adapter, "hByte", 5);
		assertEquals(5, DEVICE.getProcessImage().getRegister(0).getValue());
		write(adapter, "hDouble", 0.5);
		assertEquals(0.5, read(adapter, "hDouble"));

		// A string is cut or zero-padded to its count of registers.
		write(adapter, "hString", "Hi");
		assertEquals(('H' << 8) | 'i', DEVICE.getProcessImage().getRegister(14).getValue());
		assertEquals(0, DEVICE.getProcessImage().getRegister(15).getValue());
		assertEquals("Hi", read(adapter, "hString"));
		write(adapter, "hString", "ABCDEFGH");
		// Eight characters are cut to the six bytes of three registers.
		assertEquals("ABCDEF", read(adapter, "hString"));

		write(adapter, "Pump", true);
		assertEquals(true, DEVICE.getProcessImage().getDigitalOut(5).isSet());
		assertEquals(true, read(adapter, "Pump"));
		write(adapter, "Pump", false);
		assertEquals(false, read(adapter, "Pump"));
	}

	@Test
	public void writesThatDoNotFitTheNodeAreRefused() throws Exception {
		ModbusMachineAdapterImpl adapter = start(TCP, "");
		// Seeded so the final read proves that no refused write changed the register.
		DEVICE.set("hr:1=9");
		// Refused cases: input registers and discrete inputs cannot be written, a coil takes only
		// a boolean, a SHORT takes no text, boolean or null, and a STRING takes no number.
		Object[][] refused = { { "iShort", 5 }, { "Door", true }, { "Pump", 1 }, { "hShort", "x" },
				{ "hString", 5 }, { "hShort", true }, { "hShort", null } };
		for (Object[] write : refused) {
			assertThrows(ModbusMachineAdapterException.class, () -> write(adapter, (String) write[0], write[1]));
		}
		UUID id = node(adapter, "hShort").getNodeId();
		assertThrows(ModbusMachineAdapterException.class, () -> adapter.writeData(id, null));
		assertThrows(ModbusMachineAdapterException.class,
				() -> adapter.writeData(id, new PDataValue("hShort", id, null, PQuality.QualityEnum.NOT_SUPPORTED)));
		assertEquals((short) 9, read(adapter, "hShort"));
		assertEquals(false, DEVICE.getProcessImage().getDigitalOut(5).isSet());
	}

	@Test
	public void aDeviceThatIsDownFailsAfterTheTriesAndIsReconnectedWhenBack() throws Exception {
		DEVICE.set("hr:1=11");
		ModbusMachineAdapterImpl adapter = start(TCP, "");
		// Stops the shared device; the finally block restarts it so later tests still have one.
		DEVICE.stop();
		try {
			assertThrows(ModbusMachineAdapterException.class, () -> read(adapter, "hShort"));
		} finally {
			DEVICE.start();
		}
		// The same adapter reads again after the restart, so its connection is opened anew rather
		// than left failed.
		assertEquals((short) 11, read(adapter, "hShort"));
	}

	@Test
	public void aSerialPortThatCannotBeOpenedFailsAfterTheTries() throws Exception {
		ModbusMachineAdapterImpl adapter = start(SERIAL, "");
		assertThrows(ModbusMachineAdapterException.class, () -> read(adapter, "Pressure"));
		assertThrows(ModbusMachineAdapterException.class, () -> write(adapter, "Pressure", 1));
	}

	@Test
	public void nodeAndValueAddressesCarryHostOrPortUnitAndRegister() throws Exception {
		ModbusMachineAdapterImpl adapter = start(TCP + SERIAL, "");
		// For a TCP node, the scheme is the adapter package, the authority is host:port, and the
		// path is the unit id, then the register address.
		URI tcp = new URI("com.ge.dspmicro.machineadapter.modbus://127.0.0.1:" + PORT + "/1/1");
		assertEquals(tcp, node(adapter, "hShort").getAddress());
		assertEquals(tcp, adapter.readData(node(adapter, "hShort").getNodeId()).getAddress());

		URI serial = node(adapter, "Pressure").getAddress();
		// The serial authority is the local host name joined to the port name by a dot; the path
		// /2/7 is unit 2, register 7.
		assertEquals(InetAddress.getLocalHost().getHostName() + ".COM9", serial.getAuthority());
		assertEquals("/2/7", serial.getPath());
		// Node addresses are fixed by the configuration and cannot be set afterwards.
		assertThrows(UnsupportedOperationException.class, () -> node(adapter, "Pressure").setAddress(tcp));
	}
}
