/*
 * Wraps a reading from a Modbus node as a gateway PDataValue, copying the node's name, id and
 * derived address, with quality marked NOT_SUPPORTED.
 */
package com.ge.dspmicro.machineadapter.modbus.api;

import com.ge.dspmicro.machinegateway.types.PDataValue;
import com.ge.dspmicro.machinegateway.types.PEnvelope;
import com.ge.dspmicro.machinegateway.types.PQuality;

public class ModbusPDataValue extends PDataValue {

	public ModbusPDataValue(ModbusDataNode node, PEnvelope value) {
        super(node.getName(), node.getNodeId(), value, PQuality.QualityEnum.NOT_SUPPORTED);
        setAddress(node.getAddress());
    }

}
