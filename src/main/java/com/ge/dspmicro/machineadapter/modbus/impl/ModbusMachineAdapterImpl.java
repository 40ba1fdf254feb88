/*
 * Exposes Modbus devices to the machine gateway as a subscription-capable machine adapter, built
 * as an OSGi component. Activation reads the component configuration and resolves the adapter
 * UUID, persisting a new one when none is usable. It then loads nodes and subscriptions from a
 * file under the home directory and schedules one polling task per subscription on a fixed-delay
 * thread pool. On-demand reads, writes and every polling worker share one ModbusCommunication.
 * Three UUID-keyed maps hold the nodes, the subscriptions and the scheduled tasks, and are used by
 * activation, the subscription API and deactivation, which cancels the tasks and stops the pool
 * before closing the communication.
 */
package com.ge.dspmicro.machineadapter.modbus.impl;

import aQute.bnd.annotation.component.Activate;
import aQute.bnd.annotation.component.Component;
import aQute.bnd.annotation.component.ConfigurationPolicy;
import aQute.bnd.annotation.component.Deactivate;
import aQute.bnd.annotation.component.Reference;
import aQute.bnd.annotation.metatype.Meta;

import com.ge.dspmicro.machineadapter.modbus.api.IModbusConstants;
import com.ge.dspmicro.machineadapter.modbus.api.ModbusDataNode;
import com.ge.dspmicro.machineadapter.modbus.api.ModbusMachineAdapterException;
import com.ge.dspmicro.machineadapter.modbus.api.ModbusSubscription;
import com.ge.dspmicro.machineadapter.modbus.impl.util.ModbusResources;
import com.ge.dspmicro.machinegateway.api.adapter.DataSubscriptionState;
import com.ge.dspmicro.machinegateway.api.adapter.IDataSubscription;
import com.ge.dspmicro.machinegateway.api.adapter.IDataSubscriptionListener;
import com.ge.dspmicro.machinegateway.api.adapter.IMachineAdapter;
import com.ge.dspmicro.machinegateway.api.adapter.ISubscriptionMachineAdapter;
import com.ge.dspmicro.machinegateway.api.adapter.MachineAdapterException;
import com.ge.dspmicro.machinegateway.api.adapter.MachineAdapterInfo;
import com.ge.dspmicro.machinegateway.api.adapter.MachineAdapterState;
import com.ge.dspmicro.machinegateway.types.PDataNode;
import com.ge.dspmicro.machinegateway.types.PDataValue;
import com.ge.dspmicro.security.metatype.MetaConfigurable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.component.ComponentContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Configuration is required and designated as a factory, so the component only starts once a
 * configuration exists, and each factory configuration yields its own adapter instance.
 */
@Component(name = "com.ge.dspmicro.machineadapter.modbus", provide = { ISubscriptionMachineAdapter.class,
		IMachineAdapter.class }, designateFactory = ModbusMachineAdapterImpl.Config.class, configurationPolicy = ConfigurationPolicy.require)
public class ModbusMachineAdapterImpl implements ISubscriptionMachineAdapter, IModbusConstants {
	static Logger _logger = LoggerFactory.getLogger(ModbusMachineAdapterImpl.class);
	// Supplies the localized log and exception messages, looked up by key.
	private static ModbusResources _resources = ModbusResources.getInstance();

	// The trailing slash is added here, so the configured file path is meant to be relative to
	// this directory.
	private final String PREDIX_HOME_DIR = System.getProperty("predix.home.dir") + '/';

	private UUID uuid;
	private MachineAdapterInfo info;
	// NotStarted while activate runs, Started once every subscription is scheduled, Stopped after
	// deactivate.
	private MachineAdapterState adapterState;
	private Config config;
	private ConfigurationAdmin configAdmin;

	// Filled only with ModbusDataNode instances in activate, which is what lets readData and
	// writeData cast its values.
	private Map<UUID, PDataNode> nodeMap = new HashMap<UUID, PDataNode>();
	private Map<UUID, IDataSubscription> subscriptionMap = new HashMap<UUID, IDataSubscription>();

	private ScheduledThreadPoolExecutor scheduler;
	// Keyed by subscription id; keeping the futures lets replacement, removal and deactivation
	// cancel the polling tasks.
	private Map<UUID, ScheduledFuture<?>> scheduleMap = new HashMap<UUID, ScheduledFuture<?>>();

	// One instance serves readData, writeData and all subscription workers; its retry count comes
	// from the configuration.
	private ModbusCommunication comm;

	/**
	 * Configuration property name for the config file location
	 */
	public static final String KEY_CONFIG_FILE_PATH = "com.ge.dspmicro.machineadapter.modbus.configFile";
	/**
	 * Configuration property name for the adapter name
	 */
	public static final String KEY_ADAPTER_NAME = "com.ge.dspmicro.machineadapter.modbus.name";
	/**
	 * Configuration property name for the adapter description
	 */
	public static final String KEY_ADAPTER_DESC = "com.ge.dspmicro.machineadapter.modbus.description";
	/**
	 * Configuration property name for the adapter id
	 */
	public static final String KEY_ADAPTER_ID = "com.ge.dspmicro.machineadapter.modbus.adapterId";
	/**
	 * Configuration property name for the thread pool size of the
	 * subscription workers
	 */
	public static final String KEY_SUBSCRIPTION_THREAD_POOL_SIZE = "com.ge.dspmicro.machineadapter.modbus.subscriptionThreadPoolSize";
	/**
	 * Configuration property name for the thread pool size of the
	 * workers/threads doing the actual node communications
	 */
	public static final String KEY_NODE_COMM_THREAD_POOL_SIZE = "com.ge.dspmicro.machineadapter.modbus.nodeCommThreadPoolSize";
	/**
	 * Configuration property name for how many times a node communication
	 * will try to successfully read/write a data point before quitting
	 */
	public static final String KEY_NODE_COMM_MAX_TRIES = "com.ge.dspmicro.machineadapter.modbus.nodeCommMaxTries";

	// The order matters: comm and scheduler must exist before scheduleSubscription runs, and uuid
	// must be resolved before the nodes are built, because they are created with the adapter id.
	@Activate
	public void activate(ComponentContext ctx) throws IOException {
		// read in and set the global configuration
		config = (Config) MetaConfigurable.createConfigurable(Config.class, ctx.getProperties(), true);
		this.info = new MachineAdapterInfo(config.adapterName(), "com.ge.dspmicro.machineadapter.modbus",
				config.adapterDescription(), ctx.getBundleContext().getBundle().getVersion().toString());

		comm = new ModbusCommunication(config.nodeCommunicationMaxTries());
		this.scheduler = new ScheduledThreadPoolExecutor(config.subscriptionThreadPoolSize());
		this.adapterState = MachineAdapterState.NotStarted;

		Dictionary<String, Object> props = ctx.getProperties();
		// An id that is missing or only whitespace counts as absent and leads to a new UUID.
		String adapterUUIDString = (String) props.get(KEY_ADAPTER_ID);
		String servicePid = (String) ctx.getProperties().get("service.pid");
		try {
			if (adapterUUIDString != null && !"".equals(adapterUUIDString.trim())) {
				// A malformed id makes UUID.fromString throw IllegalArgumentException, which the
				// catch below handles by replacing it with a fresh, persisted UUID.
				uuid = UUID.fromString(adapterUUIDString);
			} else {
				_logger.info(_resources.getString("ModbusMachineAdapterImpl.uuid_not_found"));
				// Needs configAdmin, which the mandatory reference binds before activation.
				generateAndPersistUUID(servicePid);
			}
		} catch (IllegalArgumentException ee) {
			_logger.warn(_resources.getString("ModbusMachineAdapterImpl.uuid_invalid"), ee);
			generateAndPersistUUID(servicePid);
		}

		ModbusConfiguration configuration = new ModbusConfiguration(PREDIX_HOME_DIR + config.configFile());

		// The nodes carry this adapter's uuid, so the uuid has to be final by this point.
		List<ModbusDataNode> nodes = configuration.getNodes(this.uuid);
		List<ModbusSubscription> subscriptions = configuration.getSubscriptions(this, nodes);

		// add the nodes and subscriptions
		for (ModbusDataNode node : nodes) {
			// If two nodes share an id, the later one replaces the earlier in the map.
			nodeMap.put(node.getNodeId(), node);
		}
		// schedule each subscription
		for (ModbusSubscription subscription : subscriptions) {
			subscriptionMap.put(subscription.getId(), subscription);
			// Marks the subscription Started and begins polling, either at once or after the
			// start-point alignment delay.
			scheduleSubscription(subscription);
		}

		// Reached only when nothing above threw; an IOException from persisting the UUID
		// propagates and leaves the state NotStarted.
		this.adapterState = MachineAdapterState.Started;
	}

	/**
	 * Generates a new UUID and persists it to the config admin.
	 */
	private void generateAndPersistUUID(String servicePid) throws IOException {
		// Writing the id back under KEY_ADAPTER_ID lets the next activation read the same UUID
		// instead of generating another.
		this.uuid = UUID.randomUUID();
		Configuration configuration = configAdmin.getConfiguration(servicePid);
		Dictionary<String, Object> configProps = configuration.getProperties();
		configProps.put(KEY_ADAPTER_ID, this.uuid.toString());
		configuration.update(configProps);
	}

	@Deactivate
	public void deactivate(ComponentContext ctx) {
		// Tasks are cancelled with interrupt before the pool shuts down, and comm is closed only
		// after a worker still reading has ended, so no worker is still using it.
		for (ScheduledFuture<?> future : scheduleMap.values())
			future.cancel(true);
		scheduler.shutdownNow();
		try {
			// Waits at most one minute for running workers; after that, comm is closed whether or
			// not they finished.
			scheduler.awaitTermination(1, TimeUnit.MINUTES);
		} catch (InterruptedException e) {
			// Restores the interrupt flag so the caller can still see it, while deactivation goes
			// on to close comm and set the state.
			Thread.currentThread().interrupt();
		}
		comm.close();
		adapterState = MachineAdapterState.Stopped;
	}

	@Override
	public UUID getId() {
		return uuid;
	}

	@Override
	public MachineAdapterInfo getInfo() {
		return info;
	}

	// Mandatory static reference; unsetConfigAdmin clears it when the service goes away.
	@Reference
	public void setConfigAdmin(ConfigurationAdmin configAdmin) {
		this.configAdmin = configAdmin;
	}

	public void unsetConfigAdmin(ConfigurationAdmin configAdmin) {
		this.configAdmin = null;
	}

	@Override
	public List<PDataNode> getNodes() {
		// Returns a copy, so callers cannot change the adapter's node map through the list.
		return new ArrayList<PDataNode>(nodeMap.values());
	}

	@Override
	public MachineAdapterState getState() {
		return adapterState;
	}

	@Override
	public PDataValue readData(UUID nodeId) throws MachineAdapterException {
		// An unknown id is logged and reported as a ModbusMachineAdapterException rather than
		// passed on as a null node.
		if (!nodeMap.containsKey(nodeId)) {
			String msg = _resources.getString("ModbusMachineAdapterImpl.node.not.found", nodeId);
			_logger.error(msg);
			throw new ModbusMachineAdapterException(msg);
		}

		return comm.read((ModbusDataNode) nodeMap.get(nodeId));
	}

	@Override
	public void writeData(UUID nodeId, PDataValue value) throws MachineAdapterException {
		if (!nodeMap.containsKey(nodeId)) {
			String msg = _resources.getString("ModbusMachineAdapterImpl.node.not.found", nodeId);
			_logger.error(msg);
			throw new ModbusMachineAdapterException(msg);
		}

		// Uses the same shared communication object as the polling workers.
		comm.write((ModbusDataNode) nodeMap.get(nodeId), value);
	}

	// *******************************************************************************
	// * Subscription handling
	// *******************************************************************************

	@Override
	public List<IDataSubscription> getSubscriptions() {
		// A copy of the current subscriptions; later additions or removals do not show up in it.
		return new ArrayList<IDataSubscription>(subscriptionMap.values());
	}

	@Override
	public UUID addDataSubscription(IDataSubscription subscription) throws MachineAdapterException {
		// A null subscription is an unchecked IllegalArgumentException and is not logged, while a
		// wrong type is a logged checked exception.
		if (subscription == null) {
			throw new IllegalArgumentException(_resources.getString("ModbusMachineAdapterImpl.null.subscription"));
		} else if (!(subscription instanceof ModbusSubscription)) {
			String msg = _resources.getString("ModbusMachineAdapterImpl.invalid.subscription.type",
					subscription.toString());
			_logger.error(msg);
			throw new ModbusMachineAdapterException(msg);
		}

		// check if machine adapter includes all the nodes of subscription
		for (PDataNode node : subscription.getSubscriptionNodes()) {
			// Nodes are matched by id only; the error message names the node instead. Every check
			// runs before any map is touched, so a rejected subscription leaves the adapter
			// unchanged.
			if (!nodeMap.containsKey(node.getNodeId())) {
				String msg = _resources.getString("ModbusMachineAdapterImpl.node.not.found", node.getName());
				_logger.error(msg);
				throw new ModbusMachineAdapterException(msg);
			}
		}

		// A subscription added here is stored and scheduled like those of the configuration file.
		// A repeated id replaces the older entry and its polling task.
		subscriptionMap.put(subscription.getId(), subscription);
		scheduleSubscription((ModbusSubscription) subscription);
		return subscription.getId();
	}

	@Override
	public void removeDataSubscription(UUID subscriptionId) {
		// cancel subscription thread and remove subscription from
		// map
		ModbusSubscription subscription = (ModbusSubscription) subscriptionMap.get(subscriptionId);
		if (subscription != null) {
			ScheduledFuture<?> schedule = scheduleMap.get(subscription.getId());
			if (schedule != null) {
				// Cancelling with interrupt stops the periodic task, and can also interrupt a read
				// that is in progress.
				schedule.cancel(true);
			}
			scheduleMap.remove(subscription.getId());
			if (subscription.getState() == DataSubscriptionState.Started) {
				subscription.setState(DataSubscriptionState.Stopped);
			}

			// notify the listeners
			for (IDataSubscriptionListener listener : subscription.getDataSubscriptionListeners()) {
				// Listeners are told before the entry leaves the map, so a listener that looks up
				// the subscription during the callback still finds it.
				listener.onSubscriptionDelete(this, subscription.getId());
			}

			subscriptionMap.remove(subscriptionId);
		}
	}

	@Override
	public IDataSubscription getDataSubscription(UUID dataSubscriptionId) throws MachineAdapterException {
		// A null id is a programming error and throws an unchecked exception, while an unknown id
		// is logged and thrown as ModbusMachineAdapterException.
		if (dataSubscriptionId == null) {
			throw new IllegalArgumentException(_resources.getString("ModbusMachineAdapterImpl.null.subscription.id"));
		}

		IDataSubscription subscription = subscriptionMap.get(dataSubscriptionId);
		if (subscription != null) {
			return subscription;
		}

		String msg = _resources.getString("ModbusMachineAdapterImpl.subscription_not_exist", dataSubscriptionId);
		_logger.error(msg);
		throw new ModbusMachineAdapterException(msg);
	}

	@Override
	public void addDataSubscriptionListener(UUID dataSubscriptionId, IDataSubscriptionListener listener)
			throws MachineAdapterException {
		if (dataSubscriptionId == null) {
			throw new IllegalArgumentException(_resources.getString("ModbusMachineAdapterImpl.null.subscription.id"));
		} else if (listener == null) {
			throw new IllegalArgumentException(_resources.getString("ModbusMachineAdapterImpl.null.listener"));
		}

		// The listener goes on the subscription itself, so the worker's notifyListeners call
		// reaches it from the next poll onward.
		IDataSubscription subscription = subscriptionMap.get(dataSubscriptionId);
		if (subscription != null) {
			((ModbusSubscription) subscription).addDataSubscriptionListener(listener);
		} else {
			String msg = _resources.getString("ModbusMachineAdapterImpl.subscription_not_exist", dataSubscriptionId);
			_logger.error(msg);
			throw new ModbusMachineAdapterException(msg);
		}
	}

	@Override
	public void removeDataSubscriptionListener(UUID dataSubscriptionId, IDataSubscriptionListener listener) {
		// An unknown id is ignored; removal works on the list that getDataSubscriptionListeners
		// returns.
		if (subscriptionMap.containsKey(dataSubscriptionId)) {
			((ModbusSubscription) subscriptionMap.get(dataSubscriptionId)).getDataSubscriptionListeners()
					.remove(listener);
		}
	}

	/*
	 * helpers for task handling of subscriptions
	 */

	private void scheduleSubscription(ModbusSubscription subscription) {
		// Computes the delay in seconds to the next point that lies startPointOffset seconds into
		// a minute or an hour. A negative offset, or any other unit, leaves the delay at 0 so
		// polling starts at once.
		long initialDelay = 0;
		// Seconds since the epoch, so now % 60 and now % 3600 give the position within the current
		// minute or hour.
		long now = Calendar.getInstance().getTimeInMillis() / 1000;
		if (subscription.getStartPointOffset() >= 0) {
			if (subscription.getStartPointUnit() == TimeUnit.MINUTES) {
				// Example: offset 15 at second 10 gives a delay of 5; at second 40 the point has
				// passed, so the delay is 60 - 40 + 15 = 35.
				if ((now % 60) <= subscription.getStartPointOffset()) {
					initialDelay = subscription.getStartPointOffset() - (now % 60);
				} else {
					initialDelay = 60 - (now % 60) + subscription.getStartPointOffset();
				}
			} else if (subscription.getStartPointUnit() == TimeUnit.HOURS) {
				// Example: offset 600 at 3000 seconds into the hour gives 3600 - 3000 + 600 = 1200
				// seconds.
				if ((now % 3600) <= subscription.getStartPointOffset()) {
					initialDelay = subscription.getStartPointOffset() - (now % 3600);
				} else {
					initialDelay = 3600 - (now % 3600) + subscription.getStartPointOffset();
				}
			}
		}

		// TODO: potential future improvement could be using a thread pool
		// common scheduler and another exclusive "communication" thread pool
		// and then hook up "normal" Runnable to the scheduler pool, which would
		// then
		// do the requests and spawn them in the comm thread pool.
		Runnable task = new SubscriptionWorker(this.comm, subscription);

		// Scheduling an id again cancels its old task first, so one subscription never has two
		// polling tasks.
		if (scheduleMap.containsKey(subscription.getId()))
			scheduleMap.get(subscription.getId()).cancel(true);
		// With a fixed delay, the interval runs from the end of one poll to the start of the next,
		// so runs of one subscription never overlap and slow reads push later runs back. An
		// interval of zero or less makes scheduleWithFixedDelay throw IllegalArgumentException.
		ScheduledFuture<?> schedule = scheduler.scheduleWithFixedDelay(task, initialDelay,
				subscription.getUpdateInterval(), TimeUnit.SECONDS);
		scheduleMap.put(subscription.getId(), schedule);
		subscription.setState(DataSubscriptionState.Started);
	}

	/*
	 * runnable for subscription tasks
	 *
	 */

	private class SubscriptionWorker implements Runnable {
		ModbusSubscription subscription;
		ModbusCommunication communication;

		/**
		 * Holds the shared communication object and one subscription, and polls all of that
		 * subscription's nodes each time it runs.
		 */
		public SubscriptionWorker(ModbusCommunication comm, ModbusSubscription subscription) {
			this.communication = comm;
			this.subscription = subscription;
		}

		/**
		 * Catching every exception keeps the periodic task alive, because an exception escaping
		 * run would stop all later runs of this schedule.
		 */
		@Override
		public void run() {
			List<PDataValue> values = new ArrayList<PDataValue>();
			for (PDataNode node : subscription.getNodes()) {
				try {
					// A node that fails to read is skipped, so the list may be shorter than the
					// node list, while keeping the order of the reads that succeeded.
					// ModbusMachineAdapterException is dropped without logging, while other
					// exceptions are logged.
					values.add(communication.read((ModbusDataNode) node));
				} catch (ModbusMachineAdapterException ex) {
					// intentionally ignored
				} catch (Exception ex) {
					_logger.error(ex.getMessage(), ex);
				}
			}

			try {
				// Listeners are called even when every read failed and the list is empty.
				subscription.notifyListeners(values);
			} catch (ModbusMachineAdapterException ex) {
				// intentionally ignored
			} catch (Exception ex) {
				_logger.error(ex.getMessage(), ex);
			}
		}
	}

	// Metatype for the factory configuration. Labels starting with % are localization keys, and
	// each attribute id matches one of the KEY_ constants above.
	@Meta.OCD(name = "%component.name")
	interface Config {
		@Meta.AD(name = "%configFile.name", description = "%configFile.description", id = KEY_CONFIG_FILE_PATH, required = false, deflt = "")
		public String configFile();

		@Meta.AD(name = "%adapterName.name", description = "%adapterName.description", id = KEY_ADAPTER_NAME, required = false, deflt = "Modbus Machine Adapter")
		public String adapterName();

		@Meta.AD(name = "%adapterDescription.name", description = "%adapterDescription.description", id = KEY_ADAPTER_DESC, required = false, deflt = "")
		public String adapterDescription();

		/**
		 * Core size of the scheduler that runs all subscription workers; at least 1, default 5.
		 */
		@Meta.AD(name = "%subscriptionThreadPoolSize.name", description = "%subscriptionThreadPoolSize.description", id = KEY_SUBSCRIPTION_THREAD_POOL_SIZE, required = false, min = "1", deflt = "5")
		public int subscriptionThreadPoolSize();

		@Meta.AD(name = "%nodeCommThreadPoolSize.name", description = "%nodeCommThreadPoolSize.description", id = KEY_NODE_COMM_THREAD_POOL_SIZE, required = false, min = "1", deflt = "20")
		public int nodeThreadPoolSize();

		/**
		 * Passed to ModbusCommunication as the number of attempts per read or write; at least 2,
		 * default 2.
		 */
		@Meta.AD(name = "%nodeCommunicationMaxTries.name", description = "%nodeCommunicationMaxTries.description", id = KEY_NODE_COMM_MAX_TRIES, required = false, min = "2", deflt = "2")
		public int nodeCommunicationMaxTries();
	}
}
