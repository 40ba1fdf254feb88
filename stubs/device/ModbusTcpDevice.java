// Stand-in for a Modbus TCP device, which cannot be had here: jamod's own slave side serves its
// coils, discrete inputs, input registers and holding registers on a loopback port.
package device;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import net.wimpi.modbus.ModbusCoupler;
import net.wimpi.modbus.net.ModbusTCPListener;
import net.wimpi.modbus.procimg.SimpleDigitalIn;
import net.wimpi.modbus.procimg.SimpleDigitalOut;
import net.wimpi.modbus.procimg.SimpleInputRegister;
import net.wimpi.modbus.procimg.SimpleProcessImage;
import net.wimpi.modbus.procimg.SimpleRegister;

/**
 * A Modbus TCP slave with 100 entries in each table, all 0 or false until set. jamod keeps one
 * process image for the whole JVM, so one device runs at a time.
 */
public class ModbusTcpDevice {
	public static final int SIZE = 100;

	private final SimpleProcessImage image = new SimpleProcessImage();
	private final ModbusTCPListener listener = new ModbusTCPListener(20, InetAddress.getLoopbackAddress());
	private final int port;

	/**
	 * Values are raw and written table:address=value, for example hr:0=16712 coil:3=true. The
	 * tables are coil and di (true or false), hr and ir (16-bit registers).
	 */
	public ModbusTcpDevice(int port, String... values) {
		this.port = port;
		for (int i = 0; i < SIZE; i++) {
			image.addDigitalOut(new SimpleDigitalOut(false));
			image.addDigitalIn(new SimpleDigitalIn(false));
			image.addInputRegister(new SimpleInputRegister(0));
			image.addRegister(new SimpleRegister(0));
		}
		for (String value : values) {
			set(value);
		}
	}

	public void set(String assignment) {
		String[] parts = assignment.split("[:=]");
		int address = Integer.parseInt(parts[1]);
		switch (parts[0]) {
		case "coil":
			image.getDigitalOut(address).set(Boolean.parseBoolean(parts[2]));
			break;
		case "di":
			image.setDigitalIn(address, new SimpleDigitalIn(Boolean.parseBoolean(parts[2])));
			break;
		case "ir":
			image.setInputRegister(address, new SimpleInputRegister(Integer.parseInt(parts[2])));
			break;
		case "hr":
			image.getRegister(address).setValue(Integer.parseInt(parts[2]));
			break;
		default:
			throw new IllegalArgumentException("Unknown table in " + assignment + ": use coil, di, ir or hr");
		}
	}

	public SimpleProcessImage getProcessImage() {
		return image;
	}

	/** Starts serving and returns once the port accepts connections. */
	public void start() throws InterruptedException {
		ModbusCoupler.getReference().setProcessImage(image);
		listener.setPort(port);
		listener.start();
		while (true) {
			try (Socket probe = new Socket(InetAddress.getLoopbackAddress(), port)) {
				return;
			} catch (IOException notYet) {
				Thread.sleep(20);
			}
		}
	}

	public void stop() {
		listener.stop();
	}

	/** Usage: ModbusTcpDevice PORT [table:address=value ...] */
	public static void main(String[] args) throws InterruptedException {
		String[] values = new String[args.length - 1];
		System.arraycopy(args, 1, values, 0, values.length);
		new ModbusTcpDevice(Integer.parseInt(args[0]), values).start();
		System.out.println("Modbus TCP device on 127.0.0.1:" + args[0]);
		Thread.currentThread().join();
	}
}
