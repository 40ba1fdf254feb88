// Stand-in for the machine-gateway host that loads the adapter, which cannot be had here: it
// hands the adapter its configuration and a ConfigurationAdmin, activates it and runs commands
// read from standard input.
package host;

import com.ge.dspmicro.machineadapter.modbus.api.ModbusDataNode;
import com.ge.dspmicro.machineadapter.modbus.api.ModbusSubscription;
import com.ge.dspmicro.machineadapter.modbus.impl.ModbusMachineAdapterImpl;
import com.ge.dspmicro.machinegateway.api.adapter.IDataSubscription;
import com.ge.dspmicro.machinegateway.api.adapter.IDataSubscriptionListener;
import com.ge.dspmicro.machinegateway.api.adapter.ISubscriptionMachineAdapter;
import com.ge.dspmicro.machinegateway.types.PDataNode;
import com.ge.dspmicro.machinegateway.types.PDataType;
import com.ge.dspmicro.machinegateway.types.PDataValue;
import com.ge.dspmicro.machinegateway.types.PEnvelope;
import com.ge.dspmicro.machinegateway.types.PQuality;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Version;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.component.ComponentContext;

/**
 * Usage: GatewayHost PROPERTIES_FILE, with the system property predix.home.dir set to the folder
 * the adapter's configFile is resolved against.
 */
public class GatewayHost {

	private final ISubscriptionMachineAdapter adapter;

	private final IDataSubscriptionListener listener = new IDataSubscriptionListener() {
		@Override
		public void onDataUpdate(ISubscriptionMachineAdapter source, List<PDataValue> values) {
			StringBuilder line = new StringBuilder("update:");
			for (PDataValue value : values) {
				line.append(' ').append(value.getNodeName()).append('=').append(value.getEnvelope().getValue());
			}
			System.out.println(line);
		}

		@Override
		public void onSubscriptionDelete(ISubscriptionMachineAdapter source, UUID subscriptionId) {
			System.out.println("deleted: " + subscriptionId);
		}
	};

	public GatewayHost(ISubscriptionMachineAdapter adapter) {
		this.adapter = adapter;
	}

	public static void main(String[] args) throws IOException {
		File file = new File(args[0]);
		Hashtable<String, Object> properties = new Hashtable<String, Object>();
		try (Reader reader = new FileReader(file)) {
			Properties read = new Properties();
			read.load(reader);
			for (String key : read.stringPropertyNames()) {
				properties.put(key, read.getProperty(key));
			}
		}
		ModbusMachineAdapterImpl adapter = new ModbusMachineAdapterImpl();
		adapter.setConfigAdmin(configAdmin(file, properties));
		ComponentContext context = context(properties);
		adapter.activate(context);
		System.out.println("Started " + adapter.getInfo().getName() + " " + adapter.getId());

		GatewayHost host = new GatewayHost(adapter);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = in.readLine()) != null && !line.trim().equals("quit")) {
			try {
				host.run(line.trim().split("\\s+"));
			} catch (RuntimeException e) {
				System.out.println("error: " + e.getMessage());
			}
		}
		adapter.deactivate(context);
		System.out.println("Stopped");
	}

	/** A component context with these properties, in a bundle of version 1.0.0. */
	public static ComponentContext context(Dictionary<String, Object> properties) {
		// Each call on these objects other than the one method named to answer() throws
		// UnsupportedOperationException, as does any call on the context other than getProperties
		// and getBundleContext; a real OSGi framework implements every method of Bundle,
		// BundleContext and ComponentContext.
		Bundle bundle = answer(Bundle.class, "getVersion", new Version(1, 0, 0));
		BundleContext bundleContext = answer(BundleContext.class, "getBundle", bundle);
		return (ComponentContext) Proxy.newProxyInstance(GatewayHost.class.getClassLoader(),
				new Class<?>[] { ComponentContext.class }, (proxy, method, args) -> {
					switch (method.getName()) {
					case "getProperties":
						return properties;
					case "getBundleContext":
						return bundleContext;
					default:
						throw new UnsupportedOperationException(method.getName());
					}
				});
	}

	/**
	 * A ConfigurationAdmin whose configurations give these properties and, on update, take the
	 * new ones and write them to file.
	 */
	public static ConfigurationAdmin configAdmin(File file, Hashtable<String, Object> properties) {
		Configuration configuration = (Configuration) Proxy.newProxyInstance(GatewayHost.class.getClassLoader(),
				new Class<?>[] { Configuration.class }, (proxy, method, args) -> {
					switch (method.getName()) {
					case "getProperties":
						return new Hashtable<String, Object>(properties);
					case "update":
						@SuppressWarnings("unchecked")
						Hashtable<String, Object> updated = (Hashtable<String, Object>) args[0];
						// The new properties are merged into the old with putAll, so a key left
						// out of the update keeps its old value; OSGi Configuration.update instead
						// replaces the whole set of properties.
						properties.putAll(updated);
						Properties stored = new Properties();
						stored.putAll(properties);
						try (Writer writer = new FileWriter(file)) {
							stored.store(writer, null);
						}
						return null;
					default:
						throw new UnsupportedOperationException(method.getName());
					}
				});
		// Every getConfiguration call, whatever pid it names, gives this same single
		// configuration, whereas OSGi ConfigurationAdmin keeps a separate configuration for each
		// pid.
		return answer(ConfigurationAdmin.class, "getConfiguration", configuration);
	}

	private static <T> T answer(Class<T> type, String name, Object result) {
		return type.cast(Proxy.newProxyInstance(GatewayHost.class.getClassLoader(), new Class<?>[] { type },
				(proxy, method, args) -> {
					if (method.getName().equals(name)) {
						return result;
					}
					throw new UnsupportedOperationException(method.getName());
				}));
	}

	/** Runs one command and prints what comes back. */
	public void run(String... words) {
		switch (words[0]) {
		case "nodes":
			for (PDataNode node : adapter.getNodes()) {
				System.out.println(node.getNodeId() + " " + node.getName() + " " + node.getAddress());
			}
			break;
		case "read":
			PDataValue value = adapter.readData(node(words[1]).getNodeId());
			System.out.println(words[1] + " = " + value.getEnvelope().getValue());
			break;
		case "write":
			ModbusDataNode node = node(words[1]);
			String text = String.join(" ", Arrays.copyOfRange(words, 2, words.length));
			adapter.writeData(node.getNodeId(), new PDataValue(node.getName(), node.getNodeId(),
					new PEnvelope(valueOf(node, text)), PQuality.QualityEnum.NOT_SUPPORTED));
			System.out.println("written");
			break;
		case "subscriptions":
			for (IDataSubscription subscription : adapter.getSubscriptions()) {
				System.out.println(subscription.getId() + " " + subscription);
			}
			break;
		case "subscribe":
			ModbusSubscription subscription = new ModbusSubscription(adapter);
			subscription.setName(words[1]);
			subscription.setUpdateInterval(Integer.parseInt(words[2]));
			// A negative start point offset starts polling at once.
			subscription.setStartPointOffset(-1);
			List<PDataNode> nodes = new ArrayList<PDataNode>();
			for (int i = 3; i < words.length; i++) {
				nodes.add(node(words[i]));
			}
			subscription.setNodes(nodes);
			System.out.println(adapter.addDataSubscription(subscription));
			break;
		case "listen":
			adapter.addDataSubscriptionListener(subscription(words[1]), listener);
			break;
		case "unlisten":
			adapter.removeDataSubscriptionListener(subscription(words[1]), listener);
			break;
		case "unsubscribe":
			adapter.removeDataSubscription(subscription(words[1]));
			break;
		default:
			System.out.println("commands: nodes, read NAME, write NAME VALUE, subscriptions, "
					+ "subscribe NAME INTERVAL NODE..., listen SUB, unlisten SUB, unsubscribe SUB, quit");
		}
	}

	private ModbusDataNode node(String name) {
		for (PDataNode node : adapter.getNodes()) {
			if (node.getName().equals(name)) {
				return (ModbusDataNode) node;
			}
		}
		throw new IllegalArgumentException("no node " + name);
	}

	/** The id of the subscription of this name or id. */
	private UUID subscription(String nameOrId) {
		for (IDataSubscription subscription : adapter.getSubscriptions()) {
			if (nameOrId.equals(subscription.getId().toString())
					|| nameOrId.equals(((ModbusSubscription) subscription).getName())) {
				return subscription.getId();
			}
		}
		throw new IllegalArgumentException("no subscription " + nameOrId);
	}

	/** Text for a STRING node, true or false as a Boolean, else a number. */
	private static Object valueOf(ModbusDataNode node, String text) {
		if (node.getDataType() == PDataType.STRING) {
			return text;
		}
		if (text.equals("true") || text.equals("false")) {
			return Boolean.valueOf(text);
		}
		try {
			return Long.valueOf(text);
		} catch (NumberFormatException notWhole) {
			return Double.valueOf(text);
		}
	}
}
