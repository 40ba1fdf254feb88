package com.ge.dspmicro.machineadapter.modbus.impl.util;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * The adapter's messages, read from the messages bundle beside this class and formatted with
 * {@link MessageFormat}.
 */
public class ModbusResources {

	private static final ModbusResources INSTANCE = new ModbusResources();

	/**
	 * Loaded once, when the class is first used; a missing bundle makes that first use fail.
	 */
	private final ResourceBundle bundle = ResourceBundle
			.getBundle("com.ge.dspmicro.machineadapter.modbus.impl.util.messages");

	private ModbusResources() {
	}

	public static ModbusResources getInstance() {
		return INSTANCE;
	}

	/**
	 * The message under key with {0}, {1}... replaced by args.
	 */
	public String getString(String key, Object... args) {
		// A key that is not in the bundle throws MissingResourceException; single quotes in a
		// message must be doubled to appear.
		return MessageFormat.format(bundle.getString(key), args);
	}
}
