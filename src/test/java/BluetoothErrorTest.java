import java.net.ServerSocket;

import org.junit.Test;

public class BluetoothErrorTest {
	private static void toError(int item) {
		Phone.choose(item);
		Phone.waitState(18);
		Phone.waitForText("Bluetooth could not");
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitState(12);
	}

	// With no Bluetooth emulator server running, hosting and joining lead to the error screen,
	// and Back from it returns to the Bluetooth menu.
	@Test
	public void hostingOrJoiningWithoutAServerShowsTheError() throws Exception {
		// Takes a port reported free and closes it, so the emulator stack looks for a registry
		// where none listens.
		ServerSocket free = new ServerSocket(0);
		System.setProperty("bluecove.emu.rmiRegistryPort", "" + free.getLocalPort());
		free.close();
		System.setProperty("bluecove.stack", "emulator");
		Phone.toMainMenu(Phone.newHome("phone-bluetooth-error"));
		Phone.press(Phone.FIRE);
		Phone.waitState(9);
		Phone.choose(3);
		Phone.waitState(12);
		toError(0);
		toError(1);
	}
}
