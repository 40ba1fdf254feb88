/*
 * Base for the adapter tests. One in-process Modbus TCP device is started once, when the class
 * loads, and is shared by every subclass. start writes a test's XML body into a temporary file and
 * activates a ModbusMachineAdapterImpl with configuration properties and a configuration admin
 * backed by a properties file. Helpers find nodes by name, read and write them through the
 * adapter, and preload device registers. Every adapter a test starts is deactivated after it.
 */
package com.ge.dspmicro.machineadapter.modbus.impl;

import com.ge.dspmicro.machineadapter.modbus.api.ModbusDataNode;
import com.ge.dspmicro.machinegateway.types.PDataNode;
import com.ge.dspmicro.machinegateway.types.PDataValue;
import com.ge.dspmicro.machinegateway.types.PEnvelope;
import com.ge.dspmicro.machinegateway.types.PQuality;

import device.ModbusTcpDevice;
import host.GatewayHost;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/**
 * Starts adapters as the host does, on XML files the tests write, against one TCP device on a free
 * loopback port.
 */
public abstract class AdapterFixture {
	/**
	 * A socket on port 0 is given a free port by the system and closed at once; the device then
	 * listens on that port.
	 */
	static final int PORT = freePort();
	static final ModbusTcpDevice DEVICE = new ModbusTcpDevice(PORT);

	static {
		try {
			// Started once for all tests of all subclasses, so a test that stops the device must
			// start it again.
			DEVICE.start();
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
	}

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	File propertiesFile;
	Hashtable<String, Object> properties;
	private final List<ModbusMachineAdapterImpl> started = new ArrayList<>();

	static int freePort() {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** A TCP channel to the device, unit 1, with these register elements. */
	static String tcpChannel(int port, String registers) {
		return "<channel protocol='TCP_IP' tcpipAddress='127.0.0.1' tcpipPort='" + port + "'><unit id='1'>"
				+ registers + "</unit></channel>";
	}

	static String register(String name, String registerType, String dataType, int address) {
		return "<register name='" + name + "' address='" + address + "' registerType='" + registerType
				+ "' dataType='" + dataType + "' count='3'/>";
	}

	/** Writes the XML file and activates an adapter on it with the given adapter id. */
	ModbusMachineAdapterImpl start(String body, String adapterId) throws IOException {
		File xml = folder.newFile();
		Files.write(xml.toPath(), ("<modbusMachineAdapterConfig>" + body + "</modbusMachineAdapterConfig>").getBytes());
		// The properties hold only the file name, so the host directory is set to the file's
		// folder; this is a JVM-wide property, replaced on each start.
		System.setProperty("predix.home.dir", xml.getParent());
		properties = new Hashtable<>();
		properties.put("service.pid", "modbus.test");
		properties.put(ModbusMachineAdapterImpl.KEY_CONFIG_FILE_PATH, xml.getName());
		properties.put(ModbusMachineAdapterImpl.KEY_ADAPTER_NAME, "Test adapter");
		properties.put(ModbusMachineAdapterImpl.KEY_ADAPTER_ID, adapterId);
		// Empty file behind the configuration admin; tests read it to see whether the adapter
		// wrote its id back.
		propertiesFile = folder.newFile();
		ModbusMachineAdapterImpl adapter = new ModbusMachineAdapterImpl();
		adapter.setConfigAdmin(GatewayHost.configAdmin(propertiesFile, properties));
		adapter.activate(GatewayHost.context(properties));
		started.add(adapter);
		return adapter;
	}

	@After
	public void stopAdapters() {
		for (ModbusMachineAdapterImpl adapter : started) {
			adapter.deactivate(null);
		}
	}

	static ModbusDataNode node(ModbusMachineAdapterImpl adapter, String name) {
		for (PDataNode node : adapter.getNodes()) {
			if (node.getName().equals(name)) {
				return (ModbusDataNode) node;
			}
		}
		throw new AssertionError("no node " + name);
	}

	static Object read(ModbusMachineAdapterImpl adapter, String name) {
		return adapter.readData(node(adapter, name).getNodeId()).getEnvelope().getValue();
	}

	static void write(ModbusMachineAdapterImpl adapter, String name, Object value) {
		ModbusDataNode node = node(adapter, name);
		adapter.writeData(node.getNodeId(), new PDataValue(name, node.getNodeId(), new PEnvelope(value),
				PQuality.QualityEnum.NOT_SUPPORTED));
	}

	/** Sets device registers of a table (hr or ir) from big-endian bytes, two a register. */
	static void put(String table, int address, byte[] bytes) {
		for (int i = 0; i < bytes.length; i += 2) {
			// An odd byte count pads the last register's low byte with zero; for example, 'ABCDE'
			// gives 0x4142, 0x4344, 0x4500.
			int low = i + 1 < bytes.length ? bytes[i + 1] & 0xff : 0;
			// Each register is sent to the device as text table:address=value, with the value
			// unsigned, from 0 to 65535.
			DEVICE.set(table + ":" + (address + i / 2) + "=" + (((bytes[i] & 0xff) << 8) | low));
		}
	}
}
