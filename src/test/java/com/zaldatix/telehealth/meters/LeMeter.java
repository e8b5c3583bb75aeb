// Stands in for the radio side of a Bluetooth LE meter under Robolectric's shadows: it advertises
// to the phone's LE scans, takes the phone's bond request when in pairing mode, accepts the app's
// GATT connection with its services, answers reads from its characteristics' values, sees the
// app's writes and sends notifications; the app's callbacks come later and in order, as over the
// air. Each meter family fills in its services and what it answers.
package com.zaldatix.telehealth.meters;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class LeMeter {
	public static final UUID CCCD = uuid16(0x2902);

	public final BluetoothDevice device;
	protected final List<BluetoothGattService> services = new ArrayList<BluetoothGattService>();
	protected final Handler air = new Handler(Looper.getMainLooper());
	protected BluetoothGatt gatt;
	private BluetoothGattCallback app;
	private boolean advertising, pairs;
	private BluetoothGatt link;

	public static UUID uuid16(int id) {
		return UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", id));
	}

	public static BluetoothAdapter adapter() {
		return ((BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
	}

	public LeMeter(String address, String name) {
		device = adapter().getRemoteDevice(address);
		shadowOf(device).setName(name);
		shadowOf(device).setGattConnectionInterceptor(this::linked);
	}

	protected BluetoothGattService service(UUID uuid) {
		BluetoothGattService s = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		services.add(s);
		return s;
	}

	/** A characteristic; one that notifies or indicates gets its configuration descriptor. */
	protected BluetoothGattCharacteristic characteristic(BluetoothGattService s, UUID uuid, int properties) {
		BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid, properties,
				BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
		if ((properties & (BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE)) != 0)
			c.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
		s.addCharacteristic(c);
		return c;
	}

	/** Sends its advertisement to every LE scan of the phone, twice a second, while not connected. */
	public LeMeter advertise() {
		if (!advertising) {
			advertising = true;
			air.post(new Runnable() {
				public void run() {
					if (!advertising)
						return;
					if (pairs && device.getBondState() == BluetoothDevice.BOND_BONDED) {
						pairs = false;
						paired();
						Intent bond = new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
						bond.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
						bond.putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED);
						RuntimeEnvironment.getApplication().sendBroadcast(bond);
					}
					if (gatt == null)
						for (BluetoothAdapter.LeScanCallback scan : new ArrayList<BluetoothAdapter.LeScanCallback>(
								shadowOf(adapter()).getLeScanCallbacks()))
							scan.onLeScan(device, -60, new byte[0]);
					air.postDelayed(this, 500);
				}
			});
		}
		return this;
	}

	public void stopAdvertising() {
		advertising = false;
	}

	/** The meter is in pairing mode: the phone's bond request goes through, and the system says so. */
	public LeMeter pairing() {
		shadowOf(device).setCreatedBond(true);
		pairs = true;
		return this;
	}

	/** The meter was paired with the phone before (in the phone's Bluetooth settings). */
	public LeMeter paired() {
		shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
		java.util.Set<BluetoothDevice> bonded = new java.util.HashSet<BluetoothDevice>(adapter().getBondedDevices());
		bonded.add(device);
		shadowOf(adapter()).setBondedDevices(bonded);
		return this;
	}

	/** The app opened a GATT client to this meter: the link comes up a moment later. */
	private void linked(final BluetoothGatt newLink) {
		link = newLink;
		final ShadowBluetoothGatt shadow = shadowOf(newLink);
		for (BluetoothGattService s : services) {
			shadow.addDiscoverableService(s);
			for (BluetoothGattCharacteristic c : s.getCharacteristics())
				shadow.allowCharacteristicNotification(c);
		}
		app = shadow.getGattCallback();
		shadow.setGattCallback(new Relay(app));
		reconnect();
	}

	/** The link to the app's (last) GATT client comes up, unless the app closed it. */
	protected void reconnect() {
		air.post(new Runnable() {
			public void run() {
				if (!shadowOf(link).isClosed()) {
					gatt = link;
					shadowOf(link).notifyConnection(device.getAddress());
					connected();
				}
			}
		});
	}

	/** The link is up. */
	protected void connected() {
	}

	/** The meter ends the link. */
	public void disconnect() {
		air.post(new Runnable() {
			public void run() {
				if (gatt != null) {
					BluetoothGatt was = gatt;
					gatt = null;
					shadowOf(was).notifyDisconnection(device.getAddress());
				}
			}
		});
	}

	/** A notification or indication of the value, sent once the app's current call is done. */
	protected void notify(final BluetoothGattCharacteristic c, final byte[] value) {
		air.post(new Runnable() {
			public void run() {
				if (gatt != null) {
					c.setValue(value);
					app.onCharacteristicChanged(gatt, c, value);
				}
			}
		});
	}

	/** A value the app wrote to a characteristic, before the write is acknowledged. */
	protected void written(BluetoothGattCharacteristic c, byte[] value) {
	}

	/** A value the app wrote to a descriptor, e.g. notifications turned on. */
	protected void written(BluetoothGattDescriptor d, byte[] value) {
	}

	protected static boolean enables(byte[] value) {
		return value != null && value.length > 0 && value[0] != 0;
	}

	/**
	 * Hands the app's GATT callbacks on as the radio would: later, in order, and not after close. As the
	 * framework's, it takes one read or write at a time: one asked for before the last is answered is refused.
	 */
	private class Relay extends BluetoothGattCallback {
		private final BluetoothGattCallback app;
		private boolean busy;

		Relay(BluetoothGattCallback app) {
			this.app = app;
		}

		private void later(final BluetoothGatt g, final Runnable callback) {
			air.post(new Runnable() {
				public void run() {
					if (!shadowOf(g).isClosed())
						callback.run();
				}
			});
		}

		/** Takes a read or write unless one is still unanswered; its answer comes later. */
		private boolean take(final BluetoothGatt g, final Runnable answer) {
			if (busy)
				return false;
			busy = true;
			later(g, () -> {
				busy = false;
				answer.run();
			});
			return true;
		}

		@Override
		public void onConnectionStateChange(final BluetoothGatt g, final int status, final int newState) {
			later(g, () -> app.onConnectionStateChange(g, status, newState));
		}

		@Override
		public void onServicesDiscovered(final BluetoothGatt g, final int status) {
			later(g, () -> app.onServicesDiscovered(g, status));
		}

		/** As the framework does from Android 13: the value set, then the new callback, which hands on to the old. */
		@Override
		public void onCharacteristicRead(final BluetoothGatt g, final BluetoothGattCharacteristic c, final byte[] value,
				final int status) {
			take(g, () -> {
				c.setValue(value);
				app.onCharacteristicRead(g, c, value, status);
			});
		}

		@Override
		public void onCharacteristicWrite(final BluetoothGatt g, final BluetoothGattCharacteristic c, final int status) {
			if (take(g, () -> app.onCharacteristicWrite(g, c, status)))
				written(c, c.getValue() == null ? null : c.getValue().clone());
		}

		@Override
		public void onDescriptorWrite(final BluetoothGatt g, final BluetoothGattDescriptor d, final int status) {
			if (take(g, () -> app.onDescriptorWrite(g, d, status)))
				written(d, d.getValue() == null ? null : d.getValue().clone());
		}
	}
}
