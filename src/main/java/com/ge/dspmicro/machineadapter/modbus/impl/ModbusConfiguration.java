/*
 * Reads a Modbus machine adapter configuration from an XML file with JAXB, checks it, and turns it
 * into data nodes and subscriptions. The constructor parses and validates the file, and the
 * resulting tree in adapterConfig is the only state that getNodes and getSubscriptions share.
 * getNodes flattens channels, units and registers into one node per register. getSubscriptions
 * then binds each configured subscription to nodes from a list the caller passes in, such as the
 * one getNodes returned, matching by node name. Validation gathers every problem it finds into a
 * single exception instead of stopping at the first one.
 */
package com.ge.dspmicro.machineadapter.modbus.impl;

import com.ge.dspmicro.machineadapter.modbus.api.ModbusDataNode;
import com.ge.dspmicro.machineadapter.modbus.api.ModbusDataNode.Protocol;
import com.ge.dspmicro.machineadapter.modbus.api.ModbusDataNode.RegisterType;
import com.ge.dspmicro.machineadapter.modbus.api.ModbusMachineAdapterException;
import com.ge.dspmicro.machineadapter.modbus.api.ModbusSubscription;
import com.ge.dspmicro.machineadapter.modbus.api.SerialModbusDataNode;
import com.ge.dspmicro.machineadapter.modbus.api.SerialModbusDataNode.ParityType;
import com.ge.dspmicro.machineadapter.modbus.api.TcpIpModbusDataNode;
import com.ge.dspmicro.machineadapter.modbus.impl.util.ModbusResources;
import com.ge.dspmicro.machineadapter.modbus.model.ChannelNodeConfig;
import com.ge.dspmicro.machineadapter.modbus.model.ModbusMachineAdapterConfig;
import com.ge.dspmicro.machineadapter.modbus.model.ModbusSubscriptionConfig;
import com.ge.dspmicro.machineadapter.modbus.model.RegisterNodeConfig;
import com.ge.dspmicro.machineadapter.modbus.model.UnitNodeConfig;
import com.ge.dspmicro.machinegateway.api.adapter.ISubscriptionMachineAdapter;
import com.ge.dspmicro.machinegateway.types.PDataType;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ModbusConfiguration {

    /**
     * Messages are logged under the adapter implementation's logger name, not under this class's
     * name.
     */
    private static Logger _logger = LoggerFactory.getLogger(ModbusMachineAdapterImpl.class);

    // Static messages file
    private static ModbusResources _resources = ModbusResources.getInstance();

    /**
     * Set once by the constructor and only read afterwards, so a constructed instance always holds
     * a parsed configuration.
     */
    private ModbusMachineAdapterConfig adapterConfig;

    /**
     * Throws ModbusMachineAdapterException when the file is missing, cannot be parsed, or fails
     * validation, so no instance exists with a rejected configuration.
     */
    public ModbusConfiguration(String configFileName) throws ModbusMachineAdapterException {
        // Load node configuration from the file system.
        File machineConfigFile = new File(configFileName);
        // Checking for the file first gives a specific not-found message instead of a generic JAXB
        // parsing failure.
        if (!machineConfigFile.exists()) {
            String msg = _resources.getString("ModbusConfiguration.config.file.not.found", configFileName);
            _logger.error(msg);
            throw new ModbusMachineAdapterException(msg);
        }
        try {
            JAXBContext jaxbContext = JAXBContext.newInstance(ModbusMachineAdapterConfig.class);
            Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();
            // The cast expects the XML root element to bind to ModbusMachineAdapterConfig.
            adapterConfig = (ModbusMachineAdapterConfig) jaxbUnmarshaller
                    .unmarshal(machineConfigFile);
        } catch (JAXBException e) {
            String msg = _resources.getString("ModbusConfiguration.failed.parsing.config.file", configFileName);
            _logger.error(msg, e);
            throw new ModbusMachineAdapterException(msg, e);
        }

        // Runs only after parsing succeeds, because it walks the parsed tree.
        validateConfiguration(adapterConfig);
    }

    /**
     * Walks channel, then unit, then register, in configuration order, and skips channels without
     * units and units without registers. Each call creates new nodes with new random ids. For
     * example, two channels holding one unit of three registers each yield six nodes, and a second
     * call yields six different ids for the same registers.
     */
    public List<ModbusDataNode> getNodes(UUID adapterId) {

        List<ModbusDataNode> nodes = new ArrayList<ModbusDataNode>();
        for (ChannelNodeConfig channel : adapterConfig.getDataNodeConfigs()) {
            if (channel.getUnits() == null) {
                continue;
            }
            for (UnitNodeConfig unit : channel.getUnits()) {
                if (unit.getNodes() == null) {
                    continue;
                }
                for (RegisterNodeConfig register : unit.getNodes()) {
                    ModbusDataNode node = createNode(adapterId, channel, unit, register);
                    nodes.add(node);
                }
            }
        }

        return nodes;
    }

    /**
     * Chooses the node class from the channel protocol, compared case-insensitively. Any protocol
     * other than TCP_IP or SERIAL leaves the result null, and getNodes adds that null to its list
     * unchanged.
     */
    private  ModbusDataNode createNode(UUID adapterId, ChannelNodeConfig channel, UnitNodeConfig unit, RegisterNodeConfig register) {

        // Generated unique id
        UUID nodeId = UUID.randomUUID();
        ModbusDataNode modbusDataNode = null;
        if (Protocol.TCP_IP.name().equalsIgnoreCase(channel.getProtocol())) {
            // RegisterType.valueOf and PDataType.valueOf match names exactly and throw
            // IllegalArgumentException for names that don't match.
            TcpIpModbusDataNode tcpipModbusDataNode = new TcpIpModbusDataNode(adapterId, register.getName(), nodeId,
                    unit.getUnitId(), register.getAddress(), RegisterType.valueOf(register.getRegisterType()),
                    PDataType.valueOf(register.getDataType()));
            tcpipModbusDataNode.setTcpIpAddress(channel.getTcpipAddress());
            tcpipModbusDataNode.setTcpIpPort(channel.getTcpIpPort());

            modbusDataNode = tcpipModbusDataNode;
        } else if (Protocol.SERIAL.name().equalsIgnoreCase(channel.getProtocol())) {
            SerialModbusDataNode serialModbusDataNode = new SerialModbusDataNode(adapterId, register.getName(), nodeId,
                    unit.getUnitId(), register.getAddress(), RegisterType.valueOf(register.getRegisterType()),
                    PDataType.valueOf(register.getDataType()));
            serialModbusDataNode.setPortName(channel.getPortName());
            serialModbusDataNode.setBaudRate(channel.getBaudRate());
            serialModbusDataNode.setDataBits(channel.getDataBits());
            // The parity is upper-cased before valueOf, which mirrors the case-insensitive parity
            // check in validate(ChannelNodeConfig).
            serialModbusDataNode.setParity(SerialModbusDataNode.ParityType.valueOf(channel.getParity().toUpperCase()));
            serialModbusDataNode.setStopBits(channel.getStopBits());

            modbusDataNode = serialModbusDataNode;
        }

        // Only STRING nodes take the register's count. Nodes of other types never get setCount
        // called here.
        if(modbusDataNode!=null && modbusDataNode.getDataType() == PDataType.STRING) {
            modbusDataNode.setCount(register.getCount());
        }
        return modbusDataNode;
    }

    /**
     * Builds one subscription per subscription entry. The start point unit is set only for MINUTES
     * or HOURS, in any case. Otherwise the setter is never called, which is what happens for a
     * null unit.
     */
    public List<ModbusSubscription> getSubscriptions(ISubscriptionMachineAdapter adapter, List<ModbusDataNode> nodes) {

        List<ModbusSubscription> subscriptions = new ArrayList<ModbusSubscription>();
        for (ModbusSubscriptionConfig subConfig : adapterConfig.getDataSubscriptionConfigs()) {
            ModbusSubscription subscription = new ModbusSubscription(adapter);

            subscription.setName(subConfig.getName());
            subscription.setStartPointOffset(subConfig.getStartPointOffset());

            if (TimeUnit.MINUTES.name().equalsIgnoreCase(subConfig.getStartPointUnit())) {
                subscription.setStartPointUnit(TimeUnit.MINUTES);
            } else if (TimeUnit.HOURS.name().equalsIgnoreCase(subConfig.getStartPointUnit())) {
                subscription.setStartPointUnit(TimeUnit.HOURS);
            }

            subscription.setUpdateInterval(subConfig.getUpdateInterval());
            // Starts an empty node list, which the matching loop below fills through getNodes().
            subscription.setNodes(new ArrayList<>());
            // Names are compared exactly. A name with no matching node is skipped without an
            // error. If several nodes share a name, all of them are added. The cost grows with the
            // number of names times the number of nodes.
            for(String nodeName : subConfig.getNodeNames()){
                for(ModbusDataNode node : nodes){
                    if(nodeName.equals(node.getName())){
                        subscription.getNodes().add(node);
                    }
                }
            }
            subscriptions.add(subscription);
        }
        return subscriptions;
    }


    /**
     * Appends the messages from every channel, unit, register and subscription check into one
     * buffer and throws once at the end. For example, a TCP channel with port 0 and a register at
     * address -1 produce a single exception whose text holds both messages.
     */
    private void validateConfiguration(ModbusMachineAdapterConfig config)
            throws ModbusMachineAdapterException {
        StringBuffer sb = new StringBuffer();
        String error = null;
        for (ChannelNodeConfig channel : config.getDataNodeConfigs()) {
            error = validate(channel);
            if (error != null) {
                sb.append(error);
            }
            for (UnitNodeConfig unit : channel.getUnits()) {
                error = validate(unit);
                if (error != null) {
                    sb.append(error);
                }
                for (RegisterNodeConfig register : unit.getNodes()) {
                    error = validate(register);
                    if (error != null) {
                        sb.append(error);
                    }
                }
            }
        }
        for (ModbusSubscriptionConfig subConfig : config.getDataSubscriptionConfigs()) {
            error = validate(subConfig);
            if (error != null) {
                sb.append(error);
            }
        }
        if (sb.length() > 0) {
            throw new ModbusMachineAdapterException(
                    _resources.getString("ModbusConfiguration.invalid.config.information", sb.toString()));
        }
    }

    /**
     * Returns null when the register is valid, or the joined error messages when it is not.
     */
    private String validate(RegisterNodeConfig register) throws ModbusMachineAdapterException {

        StringBuffer sb = new StringBuffer();
        if (register.getAddress() < 0) {
            sb.append(_resources.getString("ModbusConfiguration.register.invalid.address", register.getAddress()));
        }

        // "DECIMAL" is accepted as a literal string alongside the PDataType names. The list is
        // rebuilt on every call.
        List<String> supportedDataTypes = Arrays.asList(PDataType.BYTE.name(), PDataType.SHORT.name(),
                PDataType.INTEGER.name(), PDataType.LONG.name(), PDataType.FLOAT.name(),
                PDataType.DOUBLE.name(), PDataType.STRING.name(), "DECIMAL");

        // The data type is checked only for HOLDING and INPUT registers, and the gate matches
        // either name in any case. COIL and DISCRETE registers skip the data-type check entirely.
        if(RegisterType.HOLDING.name().equalsIgnoreCase(register.getRegisterType()) || RegisterType.INPUT.name().equalsIgnoreCase(register.getRegisterType())) {
            // The contains check is case-sensitive, so "float" is rejected while "FLOAT" passes.
            if (register.getDataType() == null || !supportedDataTypes.contains(register.getDataType())) {
            sb.append(_resources.getString("ModbusConfiguration.register.invalid.data.type", register.getDataType()));
            }
        }
        if(register.getName()==null) {
            sb.append(_resources.getString("ModbusConfiguration.register.name.is.null"));
        }

        List<String> supportedRegisterTypes = Arrays.asList(RegisterType.HOLDING.name(), RegisterType.INPUT.name(), RegisterType.DISCRETE.name(), RegisterType.COIL.name());
        // This check is case-sensitive, unlike the gate above. A register type of "holding" passes
        // the data-type gate but is reported here as an invalid register type.
        if (register.getRegisterType() == null || !supportedRegisterTypes.contains(register.getRegisterType())) {
            sb.append(_resources.getString("ModbusConfiguration.register.invalid.register.type", register.getRegisterType()));
        }

        if(sb.length() == 0)
           return null;

        return sb.toString();
    }

    /**
     * Only negative unit ids are rejected, so a unit id of zero is accepted.
     */
    private String validate(UnitNodeConfig unit) throws ModbusMachineAdapterException {

        if (unit.getUnitId() < 0) {
            return _resources.getString("ModbusConfiguration.unit.invalid.id", unit.getUnitId());
        }
        return null;
    }

    /**
     * Protocol must be TCP_IP or SERIAL in any case. The remaining checks depend on which one it
     * is, and they are skipped when the protocol is null or unknown.
     */
    private String validate(ChannelNodeConfig channel ) throws ModbusMachineAdapterException {

        StringBuffer sb = new StringBuffer();
        if (channel.getProtocol() == null
                || (!channel.getProtocol().equalsIgnoreCase(Protocol.TCP_IP.name()) && !channel.getProtocol()
                .equalsIgnoreCase(Protocol.SERIAL.name()))) {
            sb.append(_resources.getString("ModbusConfiguration.channel.invalid.protocol", channel.getProtocol()));
        }
        if (channel.getProtocol() != null && channel.getProtocol().equalsIgnoreCase(Protocol.TCP_IP.name())) {
            // Only the lower bound is enforced: port 502 passes and port 0 fails.
            if (channel.getTcpIpPort() < 1) {
                sb.append(_resources.getString("ModbusConfiguration.channel.invalid.tcpip.port", channel.getTcpIpPort()));
            }
        } else if (channel.getProtocol() != null && channel.getProtocol().equalsIgnoreCase(Protocol.SERIAL.name())) {
            // These are minimum bounds only. For example, 9600 baud with 8 data bits and 1 stop
            // bit passes, and 50 baud fails.
            if (channel.getBaudRate() < 100) {
                sb.append(_resources.getString("ModbusConfiguration.channel.invalid.baud.rate", channel.getBaudRate()));
            }
            if (channel.getDataBits() < 5) {
                sb.append(_resources.getString("ModbusConfiguration.channel.invalid.data.bits", channel.getDataBits()));
            }
            if (channel.getStopBits() < 1) {
                sb.append(_resources.getString("ModbusConfiguration.channel.invalid.stop.bits", channel.getStopBits()));
            }
            // The port name is rejected when it is null or empty. A blank string made only of
            // spaces still passes.
            if (channel.getPortName() == null || channel.getPortName().isEmpty()) {
                sb.append(_resources.getString("ModbusConfiguration.channel.invalid.port.name", channel.getPortName()));
            }
            // Parity must be NONE, ODD, EVEN, MARK or SPACE in any case, which matches the
            // upper-casing done in createNode.
            if (channel.getParity() == null
                    || (!channel.getParity().equalsIgnoreCase(ParityType.NONE.name())
                    && !channel.getParity().equalsIgnoreCase(ParityType.ODD.name())
                    && !channel.getParity().equalsIgnoreCase(ParityType.EVEN.name())
                    && !channel.getParity().equalsIgnoreCase(ParityType.MARK.name()) && !channel
                    .getParity().equalsIgnoreCase(ParityType.SPACE.name()))) {
                sb.append(_resources.getString("ModbusConfiguration.channel.invalid.parity", channel.getParity()));
            }
        }
        if (sb.length() == 0) {
            return null;
        }

        return sb.toString();
    }


    /**
     * The name must be non-null and non-empty, and the update interval must not be negative, so
     * zero is accepted.
     */
    private String validate(ModbusSubscriptionConfig sub)throws ModbusMachineAdapterException {

        StringBuffer sb = new StringBuffer();
        if (sub.getName() == null || sub.getName().isEmpty()) {
            sb.append(_resources.getString("ModbusConfiguration.subscription.invalid.name", sub.getName()));
        }

        if (sub.getUpdateInterval() < 0) {
            sb.append(_resources.getString("ModbusConfiguration.subscription.invalid.update.interval", sub.getUpdateInterval()));
        }
        // A null start unit is allowed and leaves the subscription's unit unset in
        // getSubscriptions. Any other value must be HOURS or MINUTES, in any case.
        if (sub.getStartPointUnit() != null
                && (!sub.getStartPointUnit().equalsIgnoreCase(TimeUnit.HOURS.name()) && !sub
                .getStartPointUnit().equalsIgnoreCase(TimeUnit.MINUTES.name()))) {
            sb.append(_resources.getString("ModbusConfiguration.subscription.invalid.time.unit", sub.getStartPointUnit()));
        }

        if (sb.length() == 0) {
            return null;
        }

        return sb.toString();
    }
}
