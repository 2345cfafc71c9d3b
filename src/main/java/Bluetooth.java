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

	int sendState;

	int queue[];

	private int queueHead;

	int queueCount;

	int state;

	private int deviceCount;

	int searchId;

	private LocalDevice localDevice;

	private StreamConnection connection;

	StreamConnectionNotifier serverNotifier;

	private DataInputStream input;

	private DataOutputStream output;

	DiscoveryAgent agent;

	RemoteDevice devices[];

	String statusText;

	String localName;

	String localAddress;

	String remoteName;

	String detailText;

	String serviceUuid;

	String deviceNames[];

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

	static void init(MMPoolMIDlet mmpoolmidlet) {
		midlet = mmpoolmidlet;
		logic = MMPoolMIDlet.logic;
	}

	public final void run() {
		thread.setPriority(1);
		serverMode = false;
		clientMode = false;
		state = 0;
		do {
			if (serverMode || clientMode) {
				break;
			}
			try {
				Thread.sleep(2000L);
			} catch (InterruptedException interruptedexception) {
			}
		} while (true);
		resetQueue();
		do {

			if (serverMode) {
			    Bluetooth bluetooth                 = Bluetooth.this;
				UUID uuid                           = null;
				String uuidS                        = null;
				String url                          = null;

				try {
					uuid = new UUID(bluetooth.serviceUuid, false);
					uuidS = uuid.toString();
					url  = new StringBuffer()
                            .append("btspp://localhost:")
                            .append(uuidS)
                            .append(";name=mmpool").toString();
					bluetooth.error = false;
					bluetooth.localDevice = LocalDevice.getLocalDevice();
					if (bluetooth.localDevice == null)
					{
					    bluetooth.error = true;
					} else {
	                    bluetooth.localDevice
	                            .setDiscoverable(DiscoveryAgent.GIAC);
	                    bluetooth.serverNotifier = (StreamConnectionNotifier) Connector
	                            .open(url);
	                    bluetooth.localName = bluetooth.localDevice
	                            .getFriendlyName();
	                    bluetooth.localAddress = bluetooth.localDevice
	                            .getBluetoothAddress();
	                    if (bluetooth.serverNotifier == null) {
	                        bluetooth.error = true;
	                    } else {
	                        bluetooth.detailText = "Starting the server";
	                        System.out.println("Starting the Server");
	                        bluetooth.detailText = "accepting";
	                        bluetooth.connection = bluetooth.serverNotifier
	                                .acceptAndOpen();
	                        RemoteDevice remoteDevice = RemoteDevice
	                                .getRemoteDevice(bluetooth.connection);
	                        bluetooth.remoteName = remoteDevice.getFriendlyName(false);
	                        remoteDevice.getBluetoothAddress();
	                        bluetooth.detailText = "accepted";
	                        if (bluetooth.serverMode) {
	                            bluetooth.detailText = "fileopen";
	                            bluetooth.state = 1;
	                            bluetooth.connected = true;
	                            bluetooth.detailText = "connected";
	                            System.out.println("Server Connected");
	                        }
	                    }
	                 }
				} catch (BluetoothStateException bluetoothstateexception) {
					bluetooth.error = true;
					bluetooth.state = 0;
				} catch (IOException ioexception) {
					ioexception.printStackTrace();
					bluetooth.error = true;
					bluetooth.state = 2;
				} catch (SecurityException securityexception) {
					bluetooth.error = true;
					bluetooth.state = 0;
				}
				serverMode = false;
			}
			if (clientMode) {
				Bluetooth bluetooth1 = this;
				System.out.println("Starting the Client");
				bluetooth1.state = 0;
				try {
					bluetooth1.deviceCount = 0;
					bluetooth1.localDevice = LocalDevice.getLocalDevice();
					if (bluetooth1.localDevice == null)
						bluetooth1.error = true;
					else
					{
						bluetooth1.agent = bluetooth1.localDevice.getDiscoveryAgent();
						if (bluetooth1.agent == null)
							bluetooth1.error = true;
						else
						{
							bluetooth1.agent.startInquiry(
                                    DiscoveryAgent.GIAC, bluetooth1);
                            bluetooth1.localName = bluetooth1.localDevice
                                    .getFriendlyName();
                            bluetooth1.localAddress = bluetooth1.localDevice
                                    .getBluetoothAddress();
                        }
                    }
				} catch (BluetoothStateException bluetoothstateexception1) {
					bluetooth1.error = true;
					bluetooth1.state = 0;
				} catch (SecurityException securityexception1) {
					bluetooth1.error = true;
					bluetooth1.state = 0;
				}
				clientMode = false;
			}
			for (; state == 1; receive()) {
				try {
					Thread.sleep(200L);
					waitTicks++;
				} catch (InterruptedException interruptedexception1) {
				}
				if (sendState == 1) {
				    Bluetooth bluetooth2 = this;
					try {
						if (bluetooth2.output == null) {
							bluetooth2.output = bluetooth2.connection
									.openDataOutputStream();
						}
						bluetooth2.output.write(bluetooth2.sendBuffer);
						new StringBuffer().append("Sent ").append(
								bluetooth2.sendBuffer.length).append(" bytes").toString();
						bluetooth2.sendState = 0;
					} catch (IOException ioexception1) {
						ioexception1.printStackTrace();
						bluetooth2.state = 2;
					}
				}
			}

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
				} catch (IOException ioexception2) {
					ioexception2.printStackTrace();
				}
			}
		} while (true);
	}

	public final void inquiryCompleted(int i) {
	}

	public final void serviceSearchCompleted(int i, int j) {
	}

	final void prepareSend(int i[]) {
		int j = 0;
		for (int k = 0; k < sendBuffer.length; k++) {
			sendBuffer[k] = 0;
		}

		for (int i1 = 0; i1 < i.length; i1++) {
			sendBuffer[j++] = (byte) i[i1];
			sendBuffer[j++] = (byte) (i[i1] >> 8);
			sendBuffer[j++] = (byte) (i[i1] >> 16);
			sendBuffer[j++] = (byte) (i[i1] >>> 24);
		}

		sendState = 1;
	}

	private void receive() {
		try {
			if (input == null) {
				input = connection.openDataInputStream();
			}
			if (input.available() == 0) {
				return;
			}
			int i = input.available();
			if (i > receiveBuffer.length) {
				i = receiveBuffer.length;
			}
			i -= i % 4;
			if (i == 0) {
				return;
			}
			int j = 0;
			while (j != i) {
				int k = input.read(receiveBuffer, j, i - j);
				if (k == -1) {
					throw new IOException("Can't read data");
				}
				j += k;
			}
			j = 0;
			while (j < i) {
				int l = (receiveBuffer[j++] & 0xff) + ((receiveBuffer[j++] << 8) & 0xff00);
				l += (receiveBuffer[j++] << 16) & 0xff0000;
				l += (receiveBuffer[j++] << 24) & 0xff000000;
				queue[queueHead++] = l;
				queueHead %= 1024;
			}
			sendState = 4;
			System.out.println(new StringBuffer().append("Recieved ").append(
					i).append(" bytes").toString());
			new StringBuffer().append("Recieved ").append(i).append(
					" bytes").toString();
		} catch (IOException ioexception) {
			ioexception.printStackTrace();
			state = 2;
		}
	}

	private void resetQueue() {
		GameLogic.clearQueue(queue);
		queueCount = 0;
	}

	public final void servicesDiscovered(int i, ServiceRecord aservicerecord[]) {
		if (state == 0) {
			statusText = "Service Discovered";
			for (int j = 0; j < aservicerecord.length; j++) {
				url = aservicerecord[j].getConnectionURL(0, false);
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
				} catch (IOException ioexception) {
					ioexception.printStackTrace();
					break;
				}
			}

			statusText = "Wrong Service Discovered";
		}
	}

	public final void deviceDiscovered(RemoteDevice remotedevice,
			DeviceClass deviceclass) {
		if (state == 0) {
			statusText = "Device Found";
			try {
				deviceNames[deviceCount] = remotedevice.getFriendlyName(false);
				devices[deviceCount++] = remotedevice;
			} catch (Exception exception) {
				System.out.println(new StringBuffer().append(
						"Device Discovered Error: ").append(exception)
						.toString());
			}
		}
	}
}
