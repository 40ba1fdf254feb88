/*
 * Checks the adapter's lifecycle and subscriptions: state, info, id and nodes after activation,
 * and a generated id when the given one is empty or not a UUID. It also covers interval polling
 * that feeds listeners, adding, finding and removing subscriptions, and deactivation. It checks
 * refusal of foreign nodes, non-Modbus subscriptions, null arguments and unknown ids. Listener
 * events share one queue, as text for updates and as the subscription UUID for deletions; next
 * waits up to five seconds for each.
 */
package com.ge.dspmicro.machineadapter.modbus.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.ge.dspmicro.machineadapter.modbus.api.ModbusMachineAdapterException;
import com.ge.dspmicro.machineadapter.modbus.api.ModbusSubscription;
import com.ge.dspmicro.machinegateway.api.adapter.DataSubscriptionState;
import com.ge.dspmicro.machinegateway.api.adapter.IDataSubscription;
import com.ge.dspmicro.machinegateway.api.adapter.IDataSubscriptionListener;
import com.ge.dspmicro.machinegateway.api.adapter.ISubscriptionMachineAdapter;
import com.ge.dspmicro.machinegateway.api.adapter.MachineAdapterState;
import com.ge.dspmicro.machinegateway.types.PDataNode;
import com.ge.dspmicro.machinegateway.types.PDataValue;

import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class ModbusMachineAdapterImplTest extends AdapterFixture {

	/**
	 * Three nodes: Speed and Pump at address 40 of the shared TCP device, and Pressure on a serial
	 * channel that no subscription here includes.
	 */
	private static final String NODES = tcpChannel(PORT,
			register("Speed", "HOLDING", "SHORT", 40) + register("Pump", "COIL", "BOOLEAN", 40))
			+ "<channel protocol='SERIAL' portName='COM9' baudRate='9600' dataBits='8' parity='NONE' stopBits='1'>"
			+ "<unit id='2'>" + register("Pressure", "HOLDING", "SHORT", 0) + "</unit></channel>";
	/**
	 * A one-second interval keeps updates well within next's five-second wait.
	 */
	private static final String FILE = NODES
			+ "<subscription name='Status' updateInterval='1' startPointOffset='-1'><node>Speed</node><node>Pump</node></subscription>";

	/** Collects updates and deletions. */
	private final BlockingQueue<Object> events = new LinkedBlockingQueue<>();
	private final IDataSubscriptionListener listener = new IDataSubscriptionListener() {
		@Override
		public void onDataUpdate(ISubscriptionMachineAdapter adapter, List<PDataValue> values) {
			// An update becomes name=value pairs joined by spaces in list order, for example
			// "Speed=321 Pump=true".
			StringBuilder update = new StringBuilder();
			for (PDataValue value : values) {
				update.append(value.getNodeName()).append('=').append(value.getEnvelope().getValue()).append(' ');
			}
			events.add(update.toString().trim());
		}

		@Override
		public void onSubscriptionDelete(ISubscriptionMachineAdapter adapter, UUID subscriptionId) {
			// A deletion is queued as the UUID itself, so tests can tell it apart from update
			// strings by its type.
			events.add(subscriptionId);
		}
	};

	private Object next() throws InterruptedException {
		// Returns null if nothing arrives within five seconds, so an equality check fails instead
		// of hanging.
		return events.poll(5, TimeUnit.SECONDS);
	}

	@Test
	public void activateBuildsNodesSchedulesSubscriptionsAndKeepsAValidAdapterId() throws Exception {
		String id = UUID.randomUUID().toString();
		ModbusMachineAdapterImpl adapter = start(FILE, id);

		assertEquals(MachineAdapterState.Started, adapter.getState());
		assertEquals("Test adapter", adapter.getInfo().getName());
		assertEquals(UUID.fromString(id), adapter.getId());
		// A valid id in the properties leaves the backing file empty, because nothing is written
		// back.
		assertEquals(0, propertiesFile.length());
		assertEquals(3, adapter.getNodes().size());
		for (PDataNode node : adapter.getNodes()) {
			assertEquals(adapter.getId(), node.getMachineAdapterId());
		}
		List<IDataSubscription> subscriptions = adapter.getSubscriptions();
		assertEquals(1, subscriptions.size());
		assertEquals(DataSubscriptionState.Started, ((ModbusSubscription) subscriptions.get(0)).getState());
		// The subscription's nodes equal the adapter's nodes of those names, in the file's order.
		assertEquals(Arrays.asList(node(adapter, "Speed"), node(adapter, "Pump")),
				subscriptions.get(0).getSubscriptionNodes());
	}

	@Test
	public void aMissingOrInvalidAdapterIdIsGeneratedAndWrittenThroughConfigurationAdmin() throws Exception {
		// An empty id and one that fails UUID parsing both lead to a newly generated id.
		for (String id : new String[] { "", "not-a-uuid" }) {
			ModbusMachineAdapterImpl adapter = start(NODES, id);
			String written = adapter.getId().toString();
			// The new id is put into the same properties table and saved to the properties file as
			// key=value.
			assertEquals(written, properties.get(ModbusMachineAdapterImpl.KEY_ADAPTER_ID));
			assertTrue(new String(Files.readAllBytes(propertiesFile.toPath()))
					.contains(ModbusMachineAdapterImpl.KEY_ADAPTER_ID + "=" + written));
			assertNotEquals(id, written);
		}
	}

	@Test
	public void aListenerGetsTheFileSubscriptionsValuesEveryInterval() throws Exception {
		DEVICE.set("hr:40=321");
		DEVICE.set("coil:40=true");
		ModbusMachineAdapterImpl adapter = start(FILE, "");
		adapter.addDataSubscriptionListener(adapter.getSubscriptions().get(0).getId(), listener);

		assertEquals("Speed=321 Pump=true", next());
		DEVICE.set("hr:40=322");
		Object update;
		// Updates queued before the change may still carry 321, so they are skipped until the new
		// value shows.
		do {
			update = next();
		} while ("Speed=321 Pump=true".equals(update));
		assertEquals("Speed=322 Pump=true", update);
	}

	@Test
	public void subscriptionsAreAddedFoundPolledAndRemoved() throws Exception {
		DEVICE.set("hr:40=7");
		ModbusMachineAdapterImpl adapter = start(NODES, "");
		assertTrue(adapter.getSubscriptions().isEmpty());

		ModbusSubscription subscription = new ModbusSubscription(adapter);
		subscription.setName("Added");
		subscription.setUpdateInterval(1);
		subscription.setStartPointOffset(-1);
		subscription.setNodes(Arrays.<PDataNode>asList(node(adapter, "Speed")));
		// The returned id is the key for later lookups; getDataSubscription returns the very
		// object that was added.
		UUID id = adapter.addDataSubscription(subscription);
		assertEquals(Arrays.asList(subscription), adapter.getSubscriptions());
		assertSame(subscription, adapter.getDataSubscription(id));

		// A listener added twice gets each update once; removed, it gets none.
		adapter.addDataSubscriptionListener(id, listener);
		adapter.addDataSubscriptionListener(id, listener);
		assertEquals("Speed=7", next());
		assertEquals("Speed=7", next());
		adapter.removeDataSubscriptionListener(id, listener);
		// Waits out one more interval to absorb an update that may already be under way at
		// removal, then empties the queue.
		events.poll(1500, TimeUnit.MILLISECONDS);
		events.clear();
		// Silence for 1.5 s, longer than the 1 s interval, shows the listener no longer receives
		// updates.
		assertNull(events.poll(1500, TimeUnit.MILLISECONDS));

		adapter.addDataSubscriptionListener(id, listener);
		// Removal sends onSubscriptionDelete to listeners; update strings queued before it are
		// skipped in the loop below.
		adapter.removeDataSubscription(id);
		Object event;
		do {
			event = next();
		} while (event instanceof String);
		assertEquals(id, event);
		assertEquals(DataSubscriptionState.Stopped, subscription.getState());
		assertTrue(adapter.getSubscriptions().isEmpty());
		assertThrows(ModbusMachineAdapterException.class, () -> adapter.getDataSubscription(id));
		assertThrows(ModbusMachineAdapterException.class, () -> adapter.addDataSubscriptionListener(id, listener));
		// No updates follow, so polling of the removed subscription has ended.
		assertNull(events.poll(1500, TimeUnit.MILLISECONDS));
	}

	@Test
	public void subscriptionsOfUnknownNodesOrOtherTypesAreRefused() throws Exception {
		ModbusMachineAdapterImpl adapter = start(NODES, "");
		// A second adapter on the same file has nodes with the same names, yet they do not belong
		// to this adapter.
		ModbusMachineAdapterImpl other = start(NODES, "");
		ModbusSubscription foreign = new ModbusSubscription(adapter);
		foreign.setNodes(Arrays.<PDataNode>asList(node(other, "Speed")));
		assertThrows(ModbusMachineAdapterException.class, () -> adapter.addDataSubscription(foreign));

		// This subscription uses the adapter's own nodes and is refused only because it is not a
		// ModbusSubscription.
		IDataSubscription notModbus = new IDataSubscription() {
			@Override
			public UUID getId() {
				return UUID.randomUUID();
			}

			@Override
			public List<PDataNode> getSubscriptionNodes() {
				return adapter.getNodes();
			}
		};
		assertThrows(ModbusMachineAdapterException.class, () -> adapter.addDataSubscription(notModbus));
		assertTrue(adapter.getSubscriptions().isEmpty());
	}

	@Test
	public void nullArgumentsAndUnknownIdsAreRefused() throws Exception {
		ModbusMachineAdapterImpl adapter = start(FILE, "");
		UUID subscription = adapter.getSubscriptions().get(0).getId();
		// Null arguments raise IllegalArgumentException, while unknown ids below raise the
		// adapter's own exception.
		assertThrows(IllegalArgumentException.class, () -> adapter.addDataSubscription(null));
		assertThrows(IllegalArgumentException.class, () -> adapter.getDataSubscription(null));
		assertThrows(IllegalArgumentException.class, () -> adapter.addDataSubscriptionListener(null, listener));
		assertThrows(IllegalArgumentException.class, () -> adapter.addDataSubscriptionListener(subscription, null));

		UUID unknown = UUID.randomUUID();
		assertThrows(ModbusMachineAdapterException.class, () -> adapter.readData(unknown));
		assertThrows(ModbusMachineAdapterException.class, () -> adapter.writeData(unknown, null));
		assertThrows(ModbusMachineAdapterException.class, () -> adapter.getDataSubscription(unknown));
	}

	@Test
	public void deactivateEndsPollingAndReportsStopped() throws Exception {
		ModbusMachineAdapterImpl adapter = start(FILE, "");
		adapter.addDataSubscriptionListener(adapter.getSubscriptions().get(0).getId(), listener);
		// Waits for a first update, so polling is known to be running before deactivation.
		assertTrue(next() instanceof String);

		adapter.deactivate(null);
		assertEquals(MachineAdapterState.Stopped, adapter.getState());
		// Drops any update queued before the stop; none may follow within two seconds, twice the
		// interval.
		events.clear();
		assertNull(events.poll(2, TimeUnit.SECONDS));
	}
}
