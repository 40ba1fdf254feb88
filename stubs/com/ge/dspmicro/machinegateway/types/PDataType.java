// Stand-in for the machine-gateway host's API, which cannot be had here: the members the adapter calls.
package com.ge.dspmicro.machinegateway.types;

import java.math.BigDecimal;

/** Data types of node values. */
public enum PDataType {
	BOOLEAN(Boolean.class), BYTE(Byte.class), SHORT(Short.class), INTEGER(Integer.class), LONG(Long.class),
	FLOAT(Float.class), DOUBLE(Double.class), DECIMAL(BigDecimal.class), STRING(String.class);

	private final Class<?> valueClass;

	PDataType(Class<?> valueClass) {
		this.valueClass = valueClass;
	}

	/** The type of a value's runtime class, or null for null or a class of no type. */
	public static PDataType typeOf(Object value) {
		for (PDataType type : values()) {
			if (type.valueClass.isInstance(value)) {
				return type;
			}
		}
		return null;
	}
}
