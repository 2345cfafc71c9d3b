/*
 * Runs a background Bluetooth session that waits until serverMode or clientMode is set, then
 * either opens an RFCOMM (btspp) server and blocks for one peer, or starts a device inquiry whose
 * DiscoveryListener callbacks record devices and connect to a btspp service. The field state ties
 * the threads together: 0 means not connected, 1 means connected and polling, and 2 means a
 * failure that the main loop tears down before returning to 0. While connected, the loop writes
 * sendBuffer whenever prepareSend has set sendState to 1. It also decodes incoming bytes into the
 * circular int queue.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

public final class Bluetooth implements Runnable, DiscoveryListener {
	private static MMPoolMIDlet midlet;

	private static GameLogic logic;

	private Thread thread;

	boolean error;

	byte[] sendBuffer;

	byte[] receiveBuffer;

	/**
	 * 0 means nothing pending, 1 asks the polling loop to write sendBuffer, and 4 is set after
	 * receive has queued incoming values.
	 */
	int sendState;

	/**
	 * Circular store of received ints, where queueHead is the next slot to write and wraps at
	 * 1024, so the oldest entries are overwritten.
	 */
	int queue[];

	private int queueHead;

	int queueCount;

	/**
	 * 0 not connected, 1 connected (polling runs), 2 failed (the teardown branch resets everything
	 * to 0).
	 */
	int state;

	private int deviceCount;

	int searchId;

	private LocalDevice localDevice;

	private StreamConnection connection;

	StreamConnectionNotifier serverNotifier;

	private DataInputStream input;

	private DataOutputStream output;

	DiscoveryAgent agent;

	/**
	 * Filled in parallel with deviceNames by deviceDiscovered, with deviceCount as the next free
	 * index in both.
	 */
	RemoteDevice devices[];

	String statusText;

	String localName;

	String localAddress;

	String remoteName;

	String detailText;

	String serviceUuid;

	String deviceNames[];

	/**
	 * Role requests read by run; each is cleared after its attempt, whether it succeeded or
	 * failed.
	 */
	boolean serverMode;

	boolean clientMode;

	boolean connected;

	private String url;

	private int waitTicks;

	public Bluetooth() {
		thread = new Thread(this);
		error = false;
		sendBuffer = new byte[1024];
		receiveBuffer = new byte[1024];
		sendState = 0;
		queue = new int[1024];
		queueHead = 0;
		queueCount = 0;
		input = null;
		output = null;
		devices = new RemoteDevice[10];
		deviceNames = new String[10];
		waitTicks = 0;
		statusText = "";
		detailText = "";
		serviceUuid = "4af244c22f8f46d6b8ba64595b0fd7e2";
	}

	static void init(MMPoolMIDlet midlet) {
		Bluetooth.midlet = midlet;
		logic = MMPoolMIDlet.logic;
	}

	public final void run() {
		// Priority 1 is Thread.MIN_PRIORITY, so radio polling yields to the game thread.
		thread.setPriority(1);
		serverMode = false;
		clientMode = false;
		state = 0;
		// Polls every two seconds until a role is requested; the main loop below starts only after
		// that.
		do {
			if (serverMode || clientMode) {
				break;
			}
			try {
				Thread.sleep(2000L);
			} catch (InterruptedException e) {
			}
		} while (true);
		resetQueue();
		do {

			if (serverMode) {
				UUID uuid                           = null;
				String uuidS                        = null;
				String url                          = null;

				try {
					uuid = new UUID(serviceUuid, false);
					uuidS = uuid.toString();
					url  = new StringBuffer()
                            .append("btspp://localhost:")
                            .append(uuidS)
                            .append(";name=mmpool").toString();
					error = false;
					localDevice = LocalDevice.getLocalDevice();
					if (localDevice == null)
					{
					    error = true;
					} else {
	                    // GIAC discoverability lets a client's general inquiry find this device.
	                    localDevice
	                            .setDiscoverable(DiscoveryAgent.GIAC);
	                    serverNotifier = (StreamConnectionNotifier) Connector
	                            .open(url);
	                    localName = localDevice
	                            .getFriendlyName();
	                    localAddress = localDevice
	                            .getBluetoothAddress();
	                    if (serverNotifier == null) {
	                        error = true;
	                    } else {
	                        detailText = "Starting the server";
	                        System.out.println("Starting the Server");
	                        detailText = "accepting";
	                        // Blocks this thread until a client connects to the registered
	                        // service.
	                        connection = serverNotifier
	                                .acceptAndOpen();
	                        RemoteDevice remoteDevice = RemoteDevice
	                                .getRemoteDevice(connection);
	                        remoteName = remoteDevice.getFriendlyName(false);
	                        detailText = "accepted";
	                        // serverMode is read again after the blocking accept, and state
	                        // becomes 1 only if it is still set.
	                        if (serverMode) {
	                            detailText = "fileopen";
	                            state = 1;
	                            connected = true;
	                            detailText = "connected";
	                            System.out.println("Server Connected");
	                        }
	                    }
	                 }
				} catch (BluetoothStateException e) {
					error = true;
					state = 0;
				} catch (IOException e) {
					e.printStackTrace();
					error = true;
					state = 2;
				} catch (SecurityException e) {
					error = true;
					state = 0;
				}
				serverMode = false;
			}
			if (clientMode) {
				System.out.println("Starting the Client");
				state = 0;
				try {
					deviceCount = 0;
					localDevice = LocalDevice.getLocalDevice();
					if (localDevice == null)
						error = true;
					else
					{
						agent = localDevice.getDiscoveryAgent();
						if (agent == null)
							error = true;
						else
						{
							// startInquiry returns at once; devices arrive later through
							// deviceDiscovered, and servicesDiscovered opens the connection and
							// sets state 1, which starts the polling loop below.
							agent.startInquiry(
                                    DiscoveryAgent.GIAC, this);
                            localName = localDevice
                                    .getFriendlyName();
                            localAddress = localDevice
                                    .getBluetoothAddress();
                        }
                    }
				} catch (BluetoothStateException e) {
					error = true;
					state = 0;
				} catch (SecurityException e) {
					error = true;
					state = 0;
				}
				clientMode = false;
			}
			// Each pass sleeps 200 ms, writes any pending message, then calls receive; a write or
			// read failure sets state 2, which ends the loop.
			for (; state == 1; receive()) {
				try {
					Thread.sleep(200L);
					waitTicks++;
				} catch (InterruptedException e) {
				}
				if (sendState == 1) {
					try {
						// The output stream is opened lazily on the first send and reused until
						// teardown.
						if (output == null) {
							output = connection
									.openDataOutputStream();
						}
						// The full 1024-byte buffer is written every time, so each message has a
						// fixed size and is zero-padded after the values.
						output.write(sendBuffer);
						sendState = 0;
					} catch (IOException e) {
						e.printStackTrace();
						state = 2;
					}
				}
			}

			// Teardown clears the device lists, the queue and the send flag, then closes the
			// streams, the connection and the notifier, leaving the thread ready for a new role
			// request.
			if (state == 2) {
				deviceCount = 0;
				for (int i = 0; i < 10; i++) {
					devices[i] = null;
					deviceNames[i] = "";
				}

				resetQueue();
				sendState = 0;
				state = 0;
				connected = false;
				try {
					if (input != null) {
						input.close();
						input = null;
					}
					if (output != null) {
						output.close();
						output = null;
					}
					if (connection != null) {
						connection.close();
						connection = null;
					}
					if (serverNotifier != null) {
						serverNotifier.close();
						serverNotifier = null;
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} while (true);
	}

	public final void inquiryCompleted(int discType) {
	}

	public final void serviceSearchCompleted(int transId, int respCode) {
	}

	/**
	 * Packs each int as four bytes in little-endian order, so 0x01020304 becomes 04 03 02 01. At
	 * most 256 values fit in the 1024-byte buffer, and the buffer is zeroed first so that the tail
	 * stays zero.
	 */
	final void prepareSend(int values[]) {
		int offset = 0;
		for (int k = 0; k < sendBuffer.length; k++) {
			sendBuffer[k] = 0;
		}

		for (int n = 0; n < values.length; n++) {
			sendBuffer[offset++] = (byte) values[n];
			sendBuffer[offset++] = (byte) (values[n] >> 8);
			sendBuffer[offset++] = (byte) (values[n] >> 16);
			sendBuffer[offset++] = (byte) (values[n] >>> 24);
		}

		sendState = 1;
	}

	/**
	 * Reads only whole ints: the available byte count is capped at 1024 and rounded down to a
	 * multiple of 4. For example, with 10 bytes available it reads 8 and leaves 2 for the next
	 * poll.
	 */
	private void receive() {
		try {
			if (input == null) {
				input = connection.openDataInputStream();
			}
			if (input.available() == 0) {
				return;
			}
			int length = input.available();
			if (length > receiveBuffer.length) {
				length = receiveBuffer.length;
			}
			length -= length % 4;
			if (length == 0) {
				return;
			}
			int offset = 0;
			// A read may return fewer bytes than asked for, so it repeats until length bytes are
			// in; end of stream becomes an IOException, which sets state 2.
			while (offset != length) {
				int count = input.read(receiveBuffer, offset, length - offset);
				if (count == -1) {
					throw new IOException("Can't read data");
				}
				offset += count;
			}
			offset = 0;
			while (offset < length) {
				// The masks strip the sign extension of Java bytes, so byte 0xFF contributes 255
				// instead of -1, and bytes 04 03 02 01 decode to 0x01020304.
				int value = (receiveBuffer[offset++] & 0xff) + ((receiveBuffer[offset++] << 8) & 0xff00);
				value += (receiveBuffer[offset++] << 16) & 0xff0000;
				value += (receiveBuffer[offset++] << 24) & 0xff000000;
				queue[queueHead++] = value;
				queueHead %= 1024;
			}
			sendState = 4;
			System.out.println(new StringBuffer().append("Recieved ").append(
					length).append(" bytes").toString());
		} catch (IOException e) {
			e.printStackTrace();
			state = 2;
		}
	}

	private void resetQueue() {
		GameLogic.clearQueue(queue);
		queueCount = 0;
	}

	/**
	 * Acts only while not connected, taking the first record whose URL starts with btspp (no
	 * authentication or encryption, not master). A successful open sets state 1 and cancels the
	 * inquiry and the search; a failed open stops the scan over the remaining records.
	 */
	public final void servicesDiscovered(int transId, ServiceRecord records[]) {
		if (state == 0) {
			statusText = "Service Discovered";
			for (int j = 0; j < records.length; j++) {
				url = records[j].getConnectionURL(0, false);
				System.out.println(url);
				if (!url.startsWith("btspp")) {
					continue;
				}
				try {
					statusText = "Correct Service Discovered";
					connection = (StreamConnection) Connector.open(url);
					state = 1;
					agent.cancelInquiry(this);
					agent.cancelServiceSearch(searchId);
					statusText = "Connected";
					return;
				} catch (IOException e) {
					e.printStackTrace();
					break;
				}
			}

			statusText = "Wrong Service Discovered";
		}
	}

	public final void deviceDiscovered(RemoteDevice device,
			DeviceClass deviceClass) {
		if (state == 0) {
			statusText = "Device Found";
			try {
				// The name is fetched before deviceCount is advanced, so a device whose name
				// lookup throws is logged and not stored.
				deviceNames[deviceCount] = device.getFriendlyName(false);
				devices[deviceCount++] = device;
			} catch (Exception e) {
				System.out.println(new StringBuffer().append(
						"Device Discovered Error: ").append(e)
						.toString());
			}
		}
	}
}
