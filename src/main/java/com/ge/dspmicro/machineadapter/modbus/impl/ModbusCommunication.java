package com.ge.dspmicro.machineadapter.modbus.impl;

import com.ge.dspmicro.machineadapter.modbus.api.ModbusDataNode;
import com.ge.dspmicro.machineadapter.modbus.api.ModbusMachineAdapterException;
import com.ge.dspmicro.machineadapter.modbus.api.ModbusPDataValue;
import com.ge.dspmicro.machineadapter.modbus.api.SerialModbusDataNode;
import com.ge.dspmicro.machineadapter.modbus.api.TcpIpModbusDataNode;
import com.ge.dspmicro.machineadapter.modbus.impl.util.ModbusResources;
import com.ge.dspmicro.machinegateway.types.PDataType;
import com.ge.dspmicro.machinegateway.types.PDataValue;
import com.ge.dspmicro.machinegateway.types.PEnvelope;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.wimpi.modbus.ModbusCoupler;
import net.wimpi.modbus.io.ModbusSerialTransaction;
import net.wimpi.modbus.io.ModbusTCPTransaction;
import net.wimpi.modbus.msg.ModbusRequest;
import net.wimpi.modbus.msg.ModbusResponse;
import net.wimpi.modbus.msg.ReadCoilsRequest;
import net.wimpi.modbus.msg.ReadCoilsResponse;
import net.wimpi.modbus.msg.ReadInputDiscretesRequest;
import net.wimpi.modbus.msg.ReadInputDiscretesResponse;
import net.wimpi.modbus.msg.ReadInputRegistersRequest;
import net.wimpi.modbus.msg.ReadInputRegistersResponse;
import net.wimpi.modbus.msg.ReadMultipleRegistersRequest;
import net.wimpi.modbus.msg.ReadMultipleRegistersResponse;
import net.wimpi.modbus.msg.WriteMultipleCoilsRequest;
import net.wimpi.modbus.msg.WriteMultipleCoilsResponse;
import net.wimpi.modbus.msg.WriteMultipleRegistersRequest;
import net.wimpi.modbus.msg.WriteMultipleRegistersResponse;
import net.wimpi.modbus.net.SerialConnection;
import net.wimpi.modbus.net.TCPMasterConnection;
import net.wimpi.modbus.procimg.InputRegister;
import net.wimpi.modbus.procimg.Register;
import net.wimpi.modbus.procimg.SimpleRegister;
import net.wimpi.modbus.util.BitVector;
import net.wimpi.modbus.util.ModbusUtil;
import net.wimpi.modbus.util.SerialParameters;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads and writes nodes over cached connections. Subscription workers and the host's calls share
 * one instance, and a jamod connection carries one transaction at a time, so read, write and close
 * run one at a time.
 */
public class ModbusCommunication {
	private static Logger _logger = LoggerFactory.getLogger(ModbusCommunication.class);
	private static ModbusResources _resources = ModbusResources.getInstance();

	private Map<String, TCPMasterConnection> tcpipConnectionMap = new HashMap<>();
	private Map<String, SerialConnection> serialConnectionMap = new HashMap<>();
	private List<PDataType> supportedHoldingDataTypes = Arrays.asList(PDataType.BYTE, PDataType.SHORT, PDataType.INTEGER,
			PDataType.LONG, PDataType.FLOAT, PDataType.DOUBLE, PDataType.STRING);

	private int maxTries = 2;

	/**
	 * Values of 2 or less keep the default, so there are always at least two tries. For example, 1
	 * gives 2 tries and 5 gives 5.
	 */
	public ModbusCommunication(int maxTries) {
		if (maxTries > 2) {
			this.maxTries = maxTries;
		}
	}

	/**
	 * Read value from the modbus data node
	 * 
	 * @param node
	 *            Modbus data node
	 * @return PDataValue
	 */
	public synchronized PDataValue read(ModbusDataNode node) {
		if (node.getProtocol() == ModbusDataNode.Protocol.TCP_IP) {
			return read((TcpIpModbusDataNode) node);
		} else if (node.getProtocol() == ModbusDataNode.Protocol.SERIAL) {
			return read((SerialModbusDataNode) node);
		} else {
			String msg = _resources.getString("ModbusConfiguration.channel.invalid.protocol", node.getProtocol());
			_logger.error(msg);
			throw new ModbusMachineAdapterException(msg);
		}
	}

	/**
	 * Read value from the Tcp/Ip data node
	 * 
	 * @param node
	 *            Tcp/Ip data node
	 * @return PDataValue
	 */
	private PDataValue read(TcpIpModbusDataNode node) throws ModbusMachineAdapterException {
		TCPMasterConnection con = null;
		// The guard skips building the format string when debug logging is off.
		if (_logger.isDebugEnabled()) {
			_logger.debug(String.format("Protocol:%s	 Host:%s	 Port:%d	 UnitId:%d	 Reg:%d	 Type:%s",
					node.getProtocol().toString(), node.getTcpIpAddress(), node.getTcpIpPort(), node.getUnitId(),
					node.getRegisterAddress(), node.getDataType().toString()));
		}

		boolean newConnection = false;
		// The cache key is host and port only. The unit id goes on each request, so one socket
		// serves every unit id behind the same address.
		String connKey = node.getTcpIpAddress() + ":" + node.getTcpIpPort();
		for (int retry = 0; retry < maxTries; retry++) {
			try {
				con = tcpipConnectionMap.get(connKey);
				// 2. Open the connection if needed
				if (con == null) {
					con = new TCPMasterConnection(InetAddress.getByName(node.getTcpIpAddress()));
					con.setPort(node.getTcpIpPort());
					con.connect();
					tcpipConnectionMap.put(connKey, con);
					newConnection = true;
				}

				// 3. Create required request
				ModbusRequest req = prepareReadRequest(node);

				// 4. Create transaction
				ModbusTCPTransaction trans = createTcpTransaction(con);
				trans.setRequest(req);

				// 5. Execute request
				trans.execute();

				// 6. Process response
				Object ret = processReadResponse(node, trans.getResponse());

				// 7. Return it as a PDataValue
				return new ModbusPDataValue(node, new PEnvelope(ret));
			} catch (Exception e) {
				// A cached connection that failed is dropped and closed, so the next try
				// reconnects. Once this call has opened a connection itself, newConnection stays
				// true for the remaining tries, and the connection stays in the map.
				if (!newConnection) {
					tcpipConnectionMap.remove(connKey);
					if (con != null)
						con.close();
				}

				// Only the last try turns the failure into a ModbusMachineAdapterException
				// carrying the cause. Earlier failures are swallowed, and the loop tries again.
				if (retry == (maxTries - 1)) {
					String msg = _resources.getString("ModbusCommunication.failed.read.tcpip", node.toString());
					_logger.error(msg);
					throw new ModbusMachineAdapterException(msg, e);
				}
			}
		}

		// Since maxTries is at least 2, every try either returns or the last one throws. This line
		// runs only if the loop body never runs.
		return null;
	}

	/**
	 * Create ModbusTCPTransaction
	 * 
	 * @param con
	 *            Connection to be used in transaction
	 * @return ModbusTCPTransaction
	 */
	public ModbusTCPTransaction createTcpTransaction(TCPMasterConnection con) {
		return new ModbusTCPTransaction(con);
	}

	/**
	 * Read value from the serial data node
	 * 
	 * @param node
	 *            Serial data node
	 * @return PDataValue
	 */
	private PDataValue read(SerialModbusDataNode node) throws ModbusMachineAdapterException {
		SerialConnection con = null;
		if (_logger.isDebugEnabled()) {
			_logger.debug(String.format("Protocol:%s	 SerialPort:%s	 UnitId:%d	 Reg:%d	 Type:%s",
					node.getProtocol().toString(), node.getPortName(), node.getUnitId(), node.getRegisterAddress(),
					node.getDataType().toString()));
		}

		boolean newConnection = false;
		// The cache key is the port name alone. While a connection is cached, the baud rate, data
		// bits, parity and stop bits of later nodes on the same port are not applied.
		String connKey = node.getPortName();
		for (int retry = 0; retry < maxTries; retry++) {
			try {
				// ModbusCoupler.getReference() is a process-wide singleton. The unit id is
				// therefore set again on every try, before the serial transaction runs.
				ModbusCoupler.getReference().setUnitID(node.getUnitId());

				// 2. Open the connection if needed
				con = serialConnectionMap.get(connKey);
				if (con == null) {
					SerialParameters params = new SerialParameters();
					params.setPortName(node.getPortName());
					params.setBaudRate(node.getBaudRate());
					params.setDatabits(node.getDataBits());
					params.setParity(node.getParity().name());
					params.setStopbits(node.getStopBits());
					params.setEncoding("rtu");
					params.setEcho(false);

					con = new SerialConnection(params);
					con.open();
					serialConnectionMap.put(node.getPortName(), con);
				}

				// 3. Create required request
				ModbusRequest req = prepareReadRequest(node);
				// RTU serial frames carry no TCP header, so the request must be marked headless
				// before a serial transaction sends it.
				req.setHeadless();

				// 4. Create transaction
				ModbusSerialTransaction trans = createSerialTransaction(con);
				trans.setRequest(req);

				// 5. Execute request
				trans.execute();

				// 6. Process response
				Object ret = processReadResponse(node, trans.getResponse());

				// 7. Return it as a PDataValue
				return new ModbusPDataValue(node, new PEnvelope(ret));
			} catch (Throwable e) {
				if (!newConnection) {
					serialConnectionMap.remove(connKey);
					if (con != null)
						con.close();
				}

				if (retry == (maxTries - 1)) {
					String msg = _resources.getString("ModbusCommunication.failed.read.serial", node.toString());
					_logger.error(msg);
					throw new ModbusMachineAdapterException(msg, e);
				}
			}
		}

		return null;
	}

	/**
	 * Create ModbusSerialTransaction
	 * 
	 * @param con
	 *            Connection to be used in transaction
	 * @return ModbusSerialTransaction
	 */
	public ModbusSerialTransaction createSerialTransaction(SerialConnection con) {
		return new ModbusSerialTransaction(con);
	}

	/**
	 * Close all client connections
	 * 
	 */
	public synchronized void close() {
		for (SerialConnection serialConn : serialConnectionMap.values())
			serialConn.close();

		for (TCPMasterConnection tcpipConn : tcpipConnectionMap.values())
			tcpipConn.close();

		// The maps are replaced after closing, so later reads and writes open fresh connections.
		tcpipConnectionMap = new HashMap<>();
		serialConnectionMap = new HashMap<>();
	}

	/**
	 * Prepare the read request based on the ModbusDataNode
	 * 
	 * @param node
	 *            ModbusDataNode
	 * @return ModbusRequest which can be TCP or Serial
	 */
	private ModbusRequest prepareReadRequest(ModbusDataNode node) {
		ModbusRequest req = null;
		switch (node.getRegisterType()) {
		case HOLDING:
			req = new ReadMultipleRegistersRequest(node.getRegisterAddress(),
					getRegisterCount(node.getDataType(), node.getCount()));
			break;
		case INPUT:
			req = new ReadInputRegistersRequest(node.getRegisterAddress(),
					getRegisterCount(node.getDataType(), node.getCount()));
			break;
		case DISCRETE:
			// Discrete inputs and coils are always read one bit at a time.
			req = new ReadInputDiscretesRequest(node.getRegisterAddress(), 1);
			break;
		case COIL:
			req = new ReadCoilsRequest(node.getRegisterAddress(), 1);
			break;
		default:
			String msg = _resources.getString("ModbusConfiguration.register.invalid.register.type",
					node.getRegisterType());
			_logger.error(msg);
			throw new ModbusMachineAdapterException(msg);
		}

		if (req != null)
			req.setUnitID(node.getUnitId());

		return req;
	}

	/**
	 * Get the count of registers requested from the node
	 * 
	 * @param dataType PDataType
	 * @param count Number of registers to read for a string
	 * 
	 * @return int Count of registers
	 */
	private int getRegisterCount(PDataType dataType, int count) {
		// Modbus registers are 16 bits wide. INTEGER and FLOAT need 2 registers (4 bytes), and
		// LONG and DOUBLE need 4 (8 bytes).
		switch (dataType) {
		case BYTE:
		case SHORT:
		case BOOLEAN:
			return 1;

		case INTEGER:
		case FLOAT:
			return 2;

		case LONG:
		case DOUBLE:
			return 4;

		case STRING:
			// For STRING, count is the number of registers, each holding two bytes. A count of 0
			// or less still reads one register.
			return count > 0 ? count : 1;

		default:
			return 1;
		}
	}

	/**
	 * Get the value from the response
	 * 
	 * @param node Data node
	 * @param response ModbusResponse
	 * @return Object can be of various types
	 */
	private Object processReadResponse(ModbusDataNode node, ModbusResponse response) {
		switch (node.getRegisterType()) {
		case HOLDING:
			ReadMultipleRegistersResponse resHolding = (ReadMultipleRegistersResponse) response;
			return RegistersToObject(resHolding.getRegisters(), node.getDataType());

		case INPUT:
			ReadInputRegistersResponse resInput = (ReadInputRegistersResponse) response;
			return RegistersToObject(resInput.getRegisters(), node.getDataType());

		case DISCRETE:
			ReadInputDiscretesResponse resDiscrete = (ReadInputDiscretesResponse) response;
			// The bit count matches the single bit requested, so the result is always a Boolean.
			return BitVectorToObject(resDiscrete.getDiscretes(), 1);

		case COIL:
			ReadCoilsResponse resCoils = (ReadCoilsResponse) response;
			return BitVectorToObject(resCoils.getCoils(), 1);
		}

		return null;
	}

	/**
	 * Write value to the modbus data node
	 * 
	 * @param node
	 *            Modbus data node
	 * @param value
	 * 			  PDataValue to write into Modbus device
   	 * @return int
	 */
	public synchronized int write(ModbusDataNode node, PDataValue value) {
		// A missing value is rejected here, before any connection is opened or cached.
		if (value == null || value.getEnvelope() == null || value.getEnvelope().getValue() == null) {
			String msg = _resources.getString("ModbusCommunication.value.not.set", node.getName());
			_logger.error(msg);
			throw new ModbusMachineAdapterException(msg);
		}

		if (node.getProtocol() == ModbusDataNode.Protocol.TCP_IP) {
			return write((TcpIpModbusDataNode) node, value);
		} else if (node.getProtocol() == ModbusDataNode.Protocol.SERIAL) {
			return write((SerialModbusDataNode) node, value);
		} else {
			String msg = _resources.getString("ModbusConfiguration.channel.invalid.protocol", node.getProtocol());
			_logger.error(msg);
			throw new ModbusMachineAdapterException(msg);
		}
	}

	/**
	 * Write value to the Tcp/Ip data node
	 * 
	 * @param node
	 *            Tcp/Ip data node
	 * @param value
	 * 			  PDataValue to write into Modbus device
   	 * @return int
	 */
	private int write(TcpIpModbusDataNode node, PDataValue value) throws ModbusMachineAdapterException {
		TCPMasterConnection con = null;
		if (_logger.isDebugEnabled()) {
			_logger.debug(String.format("Protocol:%s	 Host:%s	 Port:%d	 UnitId:%d	 Reg:%d	 Type:%s",
					node.getProtocol().toString(), node.getTcpIpAddress(), node.getTcpIpPort(), node.getUnitId(),
					node.getRegisterAddress(), node.getDataType().toString()));
		}

		boolean newConnection = false;
		String connKey = node.getTcpIpAddress() + ":" + node.getTcpIpPort();
		for (int retry = 0; retry < maxTries; retry++) {
			try {
				con = tcpipConnectionMap.get(connKey);
				// 2. Open the connection if needed
				if (con == null) {
					con = new TCPMasterConnection(InetAddress.getByName(node.getTcpIpAddress()));
					con.setPort(node.getTcpIpPort());
					con.connect();
					tcpipConnectionMap.put(connKey, con);
					newConnection = true;
				}

				// 3. Create required request
				ModbusRequest req = prepareWriteRequest(node, value);

				// 4. Create transaction
				ModbusTCPTransaction trans = createTcpTransaction(con);
				trans.setRequest(req);

				// 5. Execute request
				trans.execute();

				// 6. Process and return the response
				return processWriteResponse(node, trans.getResponse());
			} catch (Exception e) {
				if (!newConnection) {
					tcpipConnectionMap.remove(connKey);
					if (con != null)
						con.close();
				}

				if (retry == (maxTries - 1)) {
					String msg = _resources.getString("ModbusCommunication.failed.write.tcpip", node.toString());
					_logger.error(msg);
					throw new ModbusMachineAdapterException(msg, e);
				}
			}
		}

		return 0;
	}

	/**
	 * Write value to the serial data node
	 * 
	 * @param node
	 *            Serial data node
	 * @param value
	 * 			  PDataValue to write into Modbus device
   	 * @return int
	 */
	private int write(SerialModbusDataNode node, PDataValue value) throws ModbusMachineAdapterException {
		SerialConnection con = null;
		if (_logger.isDebugEnabled()) {
			_logger.debug(String.format("Protocol:%s	 SerialPort:%s	 UnitId:%d	 Reg:%d	 Type:%s",
					node.getProtocol().toString(), node.getPortName(), node.getUnitId(), node.getRegisterAddress(),
					node.getDataType().toString()));
		}

		boolean newConnection = false;
		String connKey = node.getPortName();
		for (int retry = 0; retry < maxTries; retry++) {
			try {
				ModbusCoupler.getReference().setUnitID(node.getUnitId());

				// 2. Open the connection if needed
				con = serialConnectionMap.get(connKey);
				if (con == null) {
					SerialParameters params = new SerialParameters();
					params.setPortName(node.getPortName());
					params.setBaudRate(node.getBaudRate());
					params.setDatabits(node.getDataBits());
					params.setParity(node.getParity().name());
					params.setStopbits(node.getStopBits());
					params.setEncoding("rtu");
					params.setEcho(false);

					con = new SerialConnection(params);
					con.open();
					serialConnectionMap.put(node.getPortName(), con);
				}

				// 3. Create required request
				ModbusRequest req = prepareWriteRequest(node, value);
				req.setHeadless();

				// 4. Create transaction
				ModbusSerialTransaction trans = createSerialTransaction(con);
				trans.setRequest(req);

				// 5. Execute request
				trans.execute();

				// 6. Process and return the response
				return processWriteResponse(node, trans.getResponse());
			} catch (Throwable e) {
				if (!newConnection) {
					serialConnectionMap.remove(connKey);
					if (con != null)
						con.close();
				}

				if (retry == (maxTries - 1)) {
					String msg = _resources.getString("ModbusCommunication.failed.write.serial", node.toString());
					_logger.error(msg);
					throw new ModbusMachineAdapterException(msg, e);
				}
			}
		}

		return 0;
	}

	/**
	 * Prepare write request based on modbus node
	 * 
	 * @param node
	 *            Modbus Data node
	 * @param value
	 * 			  PDataValue to write into Modbus device
   	 * @return ModbusRequest
	 */
	private ModbusRequest prepareWriteRequest(ModbusDataNode node, PDataValue value) {
		ModbusRequest req = null;

		// The type check uses the runtime class of the value, not the node's configured type.
		// getRegisters converts by the node's type afterwards.
		PDataType dataType = PDataType.typeOf(value.getEnvelope().getValue());
		switch (node.getRegisterType()) {
		case HOLDING:
			// BOOLEAN is not in the list, so Boolean values cannot be written to holding
			// registers.
			if (!supportedHoldingDataTypes.contains(dataType)) {
				String msg = _resources.getString("ModbusCommunication.data.type.not.supported.for.holding",
						value.getEnvelope().getValue().getClass().getName(), node.getName());
				_logger.error(msg);
				throw new ModbusMachineAdapterException(msg);
			}
			req = new WriteMultipleRegistersRequest(node.getRegisterAddress(), getRegisters(node, value));
			break;
		// Input registers and discrete inputs are read-only in Modbus, so writes to them are
		// refused before any connection is opened.
		case INPUT:
			String msg = _resources.getString("ModbusCommunication.cannot.write.to.input.register", node.toString());
			_logger.error(msg);
			throw new ModbusMachineAdapterException(msg);
		case DISCRETE:
			msg = _resources.getString("ModbusCommunication.cannot.write.to.discrete.input", node.toString());
			_logger.error(msg);
			throw new ModbusMachineAdapterException(msg);
		case COIL:
			if (!(value.getEnvelope().getValue() instanceof Boolean)) {
				msg = _resources.getString("ModbusCommunication.datatype.for.coil.register.should.be.boolean", node.toString());
				_logger.error(msg);
				throw new ModbusMachineAdapterException(msg);
			}
			// A coil is written as a one-bit vector through the multiple-coils request.
			BitVector bitVector = new BitVector(1);
			bitVector.setBit(0, (Boolean) value.getEnvelope().getValue());
			req = new WriteMultipleCoilsRequest(node.getRegisterAddress(), bitVector);
			break;
		default:
			msg = _resources.getString("ModbusConfiguration.register.invalid.register.type",
					node.getRegisterType());
			_logger.error(msg);
			throw new ModbusMachineAdapterException(msg);
		}

		if (req != null)
			req.setUnitID(node.getUnitId());

		return req;
	}

	/**
	 * Get the registers for the value will be written into
	 * 
	 * @param node Data node
	 * @param value PDataValue that will be written into modbus device.
	 * DataType for PDataValue should match DataType defined in node
   	 * @return Register[]
	 */
	private Register[] getRegisters(ModbusDataNode node, PDataValue value) {
		Register[] registers = null;
		byte[] data = null;
		
		// Only String-versus-Number mismatches are rejected. A Number of another kind is converted
		// by the node's type, so 3.7 written to an INTEGER node becomes 3.
		if (((value.getEnvelope().getValue() instanceof String) && (node.getDataType() != PDataType.STRING))
				 ||
				((value.getEnvelope().getValue() instanceof Number) && (node.getDataType() == PDataType.STRING))) {
			String msg = _resources.getString("ModbusCommunication.value.not.match.with.type", value.getEnvelope().getValue(), node.getDataType().name());
			_logger.error(msg);
			throw new ModbusMachineAdapterException(msg);
		}
			
		Number numberValue = null;
		if (value.getEnvelope().getValue() instanceof Number) {
			numberValue = (Number) value.getEnvelope().getValue();
		}
		
		switch (node.getDataType()) {
		case BYTE:
			registers = new Register[1];
			// The high byte is 0 and the low byte holds the value, for example 0x7F becomes
			// register 0x007F. This matches the read side, which takes the low byte.
			registers[0]= new SimpleRegister((byte)0, numberValue.byteValue());
			return registers;
		case  SHORT:
			 data = ModbusUtil.shortToRegister(numberValue.shortValue());
			 break;

		case INTEGER:
			data = ModbusUtil.intToRegisters(numberValue.intValue());
			break;

		case FLOAT:
			data = ModbusUtil.floatToRegisters(numberValue.floatValue());
			break;

		case LONG:
			data = ModbusUtil.longToRegisters(numberValue.longValue());
			break;

		case DOUBLE:
			 data = ModbusUtil.doubleToRegisters(numberValue.doubleValue());
			break;

		case STRING:
			// The string is zero-padded or cut to count * 2 bytes, using the platform default
			// charset. For example, count 3 and "AB" give A B 0 0 0 0, which is three registers.
			// As on the read side, a count of 0 or less gives one register.
			data = new byte[getRegisterCount(node.getDataType(), node.getCount()) * 2];
			byte[] src = ((String)value.getEnvelope().getValue()).getBytes();
			System.arraycopy(src, 0, data, 0, (src.length > data.length ? data.length : src.length));
			break;
		}
		
		// A type with no register form, such as BOOLEAN, yields no bytes, so getRegisters returns null.
		if (data != null && data.length != 0) {
			// Bytes are paired high then low into registers. An odd trailing byte gets a zero low
			// byte, so 5 bytes become 3 registers.
			registers = new Register[(data.length%2 == 1)? ((data.length / 2) + 1) : (data.length / 2)];
			for (int i =0; i < data.length; i+=2) {
				if (i == (data.length - 1))
					registers[i/2]= new SimpleRegister(data[i], (byte)0);
				else
					registers[i/2]= new SimpleRegister(data[i], data[i+1]);
			}
			
			return registers;
		}
		
		return null;
	}

	/**
	 * Get the value from the response
	 * 
	 * @param node Data node
	 * @param response ModbusResponse
	 * @return int byte count for holding registers, bit count for coils
	 */
	private int processWriteResponse(ModbusDataNode node, ModbusResponse response) {
		// Holding writes report the response's byte count and coil writes report the bit count.
		// Any other register type gives 0.
		if (node.getRegisterType() == ModbusDataNode.RegisterType.HOLDING) {
			WriteMultipleRegistersResponse res = (WriteMultipleRegistersResponse) response;
			return res.getByteCount();
		} else if (node.getRegisterType() == ModbusDataNode.RegisterType.COIL) {
			WriteMultipleCoilsResponse res = (WriteMultipleCoilsResponse) response;
			return res.getBitCount();
		}
		
		return 0;
	}

	/**
	 * Convert InputRegister[] to equivalent object based on dataype
	 * 
	 * @param registers InputRegister[]
	 * @param dataType Data type
	 * @return Object value of Holding/Input registers
	 */
	private Object RegistersToObject(InputRegister[] registers, PDataType dataType) {
		if (registers == null) {
			return null;
		}

		// Each register contributes two bytes, high byte first. For example, registers 0x4142 and
		// 0x4300 give the bytes 41 42 43 00.
		byte[] byteData = new byte[registers.length * 2];
		for (int i = 0; i < registers.length; i++) {
			byteData[i * 2] = registers[i].toBytes()[0];
			byteData[i * 2 + 1] = registers[i].toBytes()[1];
		}

		switch (dataType) {
		case BYTE:
			// Only the low byte of the first register is returned. This mirrors how BYTE values
			// are written.
			return byteData[1];

		case SHORT:
			return ModbusUtil.registerToShort(byteData);

		case INTEGER:
			return ModbusUtil.registersToInt(byteData);

		case FLOAT:
			return ModbusUtil.registersToFloat(byteData);

		case LONG:
			return ModbusUtil.registersToLong(byteData);

		case DOUBLE:
			return ModbusUtil.registersToDouble(byteData);

		case STRING:
			// NUL bytes are removed, so the zero padding added on write disappears. "AB" padded to
			// six bytes reads back as "AB".
			return new String(byteData).replaceAll("[\0]", "");

		default:
			// BOOLEAN and any other type are read as a 16-bit short from the first register.
			return ModbusUtil.registerToShort(byteData);
		}
	}

	/**
	 * Convert BitVector to equivalent object based on bitCount
	 * 
	 * @param bitVector BitVector
	 * @param bitCount Number of bits
	 * @return Object
	 */
	private Object BitVectorToObject(BitVector bitVector, int bitCount) {
		// A null vector or a zero bit count gives a null value rather than an exception.
		if (bitVector == null || bitCount == 0) {
			return null;
		}

		if (bitCount == 1) {
			return bitVector.getBit(0);
		}

		if (bitCount > 1 && bitCount <= 8) {
			return bitVector.getBytes()[0];
		}

		if (bitCount > 8 && bitCount <= 16) {
			return ModbusUtil.registerToShort(bitVector.getBytes());
		}

		if (bitCount > 16 && bitCount <= 32) {
			// The vector's bytes fill the buffer from the start, and the rest stays zero. For
			// example, 3 bytes b0 b1 b2 become b0 b1 b2 00 before conversion to int.
			byte[] buf = new byte[4];
			byte[] data = bitVector.getBytes();
			for (int i = 0; i < data.length; i++) {
				buf[i] = data[i];
			}

			return ModbusUtil.registersToInt(buf);
		}

		if (bitCount > 32 && bitCount <= 64) {
			byte[] buf = new byte[8];
			byte[] data = bitVector.getBytes();
			for (int i = 0; i < data.length; i++) {
				buf[i] = data[i];
			}

			return ModbusUtil.registersToLong(buf);
		}

		// Max value supported is a long
		return null;
	}
}
