/*
 * Lets the user pick a Bluetooth LE laser measurer, connect to it and return one raw measurement
 * frame to the calling activity. prepare checks permissions and that Bluetooth is on, then scan
 * lists nearby devices as buttons for 15 seconds. Tapping a device calls connect; the GATT
 * callbacks then find a known characteristic, turn on notifications or indications and write a
 * mode command. Incoming chunks are put together by the shared reader, and each complete frame is
 * shown and returned when the use button is pressed. The gatt field marks the current connection,
 * so callbacks from a replaced one are dropped.
 */
package ca.dalvonor.widget;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Insets;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

public class LaserMeasureActivity extends Activity {
    /**
     * Request codes that tell a permission result apart from an enable-Bluetooth result in the two
     * result callbacks.
     */
    private static final int PERMISSIONS = 81;
    private static final int BLUETOOTH = 82;
    /**
     * Each row pairs a service UUID at index 0 with a characteristic UUID at index 1;
     * onServicesDiscovered tries the rows in order.
     */
    private static final String[][] PROFILES = {
        {
            "02a6c0d0-0451-4000-b000-fb3210111989",
            "02a6c0d1-0451-4000-b000-fb3210111989",
        },
        {
            "00005301-0000-0041-5253-534f46540000",
            "00004301-0000-0041-5253-534f46540000",
        },
    };

    /**
     * Scan and GATT callbacks arrive off the main thread, so view updates and timeouts are posted
     * here; onDestroy empties its queue.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private TextView status;
    private TextView value;
    private LinearLayout devices;
    private Button use;
    private BluetoothAdapter adapter;
    private BluetoothLeScanner scanner;
    /**
     * Current connection; every GATT callback compares its argument with it, and closeGatt nulls
     * it together with characteristic.
     */
    private BluetoothGatt gatt;
    /**
     * Set only once discovery matched a known pair; the connect timeout and receive treat null as
     * setup not finished.
     */
    private BluetoothGattCharacteristic characteristic;
    private String deviceName = "";
    /**
     * Keeps partial packet state across notifications, so several chunks can join into one frame.
     */
    private final BoschPacketReader reader = new BoschPacketReader();
    /**
     * Addresses already listed during this scan, used to drop repeats and to cap the list.
     */
    private final Set<String> seen = new HashSet<>();
    /**
     * Last complete frame, written on the main thread and read by the use button; null means there
     * is nothing to return.
     */
    private volatile byte[] frame;
    /**
     * Set in onDestroy so already posted updates leave the views of a destroyed activity alone.
     */
    private boolean closed;

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        // Back and Annuler therefore report a cancel to the caller unless a frame is accepted
        // first.
        setResult(RESULT_CANCELED);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(20, 20, 20, 20);
        root.setBackgroundColor(0xfff2f5ed);
        // Pads the root by the system bar heights plus 16 px at top and bottom, keeping 20 px at
        // the sides.
        root.setOnApplyWindowInsetsListener((view, inset) -> {
            Insets bars = inset.getInsets(WindowInsets.Type.systemBars());
            view.setPadding(20, 16 + bars.top, 20, 16 + bars.bottom);
            return inset;
        });
        setContentView(root);

        status = new TextView(this);
        status.setTextColor(0xff203b29);
        status.setTextSize(18);
        status.setText("Connecter un mesureur laser Bluetooth");
        root.addView(status);

        value = new TextView(this);
        value.setTextColor(0xff203b29);
        value.setTextSize(22);
        root.addView(value);

        ScrollView scroll = new ScrollView(this);
        devices = new LinearLayout(this);
        devices.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(devices);
        // Width matches the parent and height 0 with weight 1, so the device list fills the room
        // left by the other views and scrolls.
        root.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        button(root, "Rechercher les appareils", this::prepare);
        // Reads the volatile field once so the check and the result use the same frame; only a
        // frame that passes valid is returned, with the device name.
        use = button(root, "Utiliser cette mesure brute", () -> {
            byte[] value = frame;
            if (value != null && BoschPacketReader.valid(value)) {
                setResult(RESULT_OK, new Intent().putExtra("frame", value).putExtra("device", deviceName));
                finish();
            }
        });
        use.setEnabled(false);
        button(root, "Annuler", this::finish);

        TextView warning = new TextView(this);
        warning.setTextColor(0xff203b29);
        warning.setText("Tous les appareils BLE détectés sont affichés. Import automatique : protocoles Bosch reconnus. Les autres modèles peuvent nécessiter un adaptateur. Précision brute (± mm) : non déterminée pour ce modèle.");
        root.addView(warning);
        prepare();
    }

    private Button button(LinearLayout parent, String label, Runnable action) {
        Button view = new Button(this);
        view.setText(label);
        view.setAllCaps(false);
        parent.addView(view);
        view.setOnClickListener(ignored -> action.run());
        return view;
    }

    /**
     * Callable from any thread because the text change is posted to the main handler; it is
     * dropped once the activity is closed.
     */
    private void status(String message) {
        main.post(() -> {
            if (!closed) {
                status.setText(message);
            }
        });
    }

    /**
     * On API 31 and later BLE needs the scan and connect permissions; earlier versions need fine
     * location to get scan results.
     */
    private boolean permissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED
                && checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
        }
        return checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Each early return waits for the user; onRequestPermissionsResult and onActivityResult call
     * prepare again, so the scan starts only once every check passes.
     */
    private void prepare() {
        if (!permissions()) {
            requestPermissions(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                    ? new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT}
                    : new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSIONS);
            return;
        }
        BluetoothManager manager = getSystemService(BluetoothManager.class);
        adapter = manager == null ? null : manager.getAdapter();
        if (adapter == null) {
            status("Bluetooth indisponible sur cet appareil.");
            return;
        }
        if (!adapter.isEnabled()) {
            startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), BLUETOOTH);
            return;
        }
        scan();
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] names, int[] values) {
        super.onRequestPermissionsResult(code, names, values);
        if (code == PERMISSIONS) {
            if (permissions()) {
                prepare();
            } else {
                status("Autorise les appareils à proximité dans les réglages pour connecter le mesureur.");
            }
        }
    }

    @Override
    protected void onActivityResult(int code, int result, Intent data) {
        super.onActivityResult(code, result, data);
        if (code == BLUETOOTH) {
            if (result == RESULT_OK) {
                prepare();
            } else {
                status("Bluetooth désactivé.");
            }
        }
    }

    /**
     * The callback must be the same instance given to startScan; nulling scanner marks that no
     * scan is running, which the timeout and onScanResult check.
     */
    private void stopScan() {
        if (scanner != null) {
            try {
                scanner.stopScan(scanCallback);
            } catch (SecurityException ignored) {}
        }
        scanner = null;
    }

    /**
     * Fields are cleared before disconnecting so callbacks still arriving for the old connection
     * fail the connection != gatt test.
     */
    private void closeGatt() {
        BluetoothGatt old = gatt;
        gatt = null;
        characteristic = null;
        if (old != null) {
            try { old.disconnect(); } catch (SecurityException ignored) {}
            old.close();
        }
    }

    /**
     * Drops any earlier connection, frame and list before searching, so a frame from a previous
     * device cannot be returned.
     */
    private void scan() {
        stopScan();
        closeGatt();
        frame = null;
        use.setEnabled(false);
        value.setText("");
        seen.clear();
        devices.removeAllViews();
        scanner = adapter.getBluetoothLeScanner();
        if (scanner == null) {
            status("Bluetooth indisponible.");
            return;
        }
        try {
            ScanSettings settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .build();
            // No filters, so every advertising BLE device is reported, not only those matching
            // PROFILES.
            scanner.startScan(null, settings, scanCallback);
            status("Recherche pendant 15 secondes. Allume le mesureur et active son Bluetooth.");
            // If scanner is still set after 15000 ms, the scan is stopped and the message depends
            // on whether any address was seen. An earlier search's timeout is dropped first.
            main.removeCallbacksAndMessages(scanCallback);
            main.postDelayed(() -> {
                if (scanner != null) {
                    stopScan();
                    status(seen.isEmpty()
                        ? "Aucun appareil détecté. Vérifie aussi la localisation sur Android 11."
                        : "Sélectionne un appareil dans la liste.");
                }
            }, scanCallback, 15000);
        } catch (SecurityException error) {
            status("Permission Bluetooth manquante.");
        }
    }

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int type, ScanResult result) {
            // Posted to the main thread so seen and devices are touched by one thread; results
            // arriving after stopScan fail the scanner == null check.
            main.post(() -> {
                if (closed || scanner == null) return;
                BluetoothDevice device = result.getDevice();
                try {
                    String address = device.getAddress();
                    // add returns false for a repeat. With 100 addresses stored, the 101st is
                    // added, size becomes 101 and it returns, so at most 100 buttons appear.
                    if (!seen.add(address) || seen.size() > 100) return;
                    String name = device.getName();
                    button(devices, (name == null ? "Appareil sans nom" : name) + " · " + address,
                        () -> connect(device));
                } catch (SecurityException error) {
                    status("Permission Bluetooth manquante.");
                }
            });
        }

        @Override
        public void onScanFailed(int code) {
            // The numeric failure code from the scanner is shown as is.
            status("Recherche Bluetooth impossible (" + code + "). Réessaie.");
        }
    };

    /**
     * Ends any scan and connection first, so only one device is handled at a time.
     */
    private void connect(BluetoothDevice device) {
        stopScan();
        closeGatt();
        try {
            deviceName = device.getName() == null ? "Mesureur Bluetooth" : device.getName();
            status("Connexion à " + deviceName + "…");
            // autoConnect false makes one direct attempt, and TRANSPORT_LE forces LE on dual-mode
            // devices.
            gatt = device.connectGatt(this, false, callback, BluetoothDevice.TRANSPORT_LE);
            // The 20000 ms timeout closes only this connection, and only if it is still current
            // with no characteristic found; a newer connect is left alone.
            BluetoothGatt active = gatt;
            main.postDelayed(() -> {
                if (gatt == active && characteristic == null) {
                    closeGatt();
                    status("Connexion trop longue. Réessaie la recherche.");
                }
            }, 20000);
        } catch (SecurityException error) {
            status("Permission Bluetooth manquante.");
        }
    }

    private final BluetoothGattCallback callback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt connection, int error, int state) {
            // Runs on a binder thread; results for a replaced connection are ignored.
            if (connection != gatt) return;
            // Discovery starts only after a successful connect, and its result arrives in
            // onServicesDiscovered.
            if (error == BluetoothGatt.GATT_SUCCESS && state == BluetoothProfile.STATE_CONNECTED) {
                try {
                    if (!connection.discoverServices()) status("Impossible de lire les services du mesureur.");
                } catch (SecurityException ignored) { status("Permission Bluetooth manquante."); }
            } else if (state == BluetoothProfile.STATE_DISCONNECTED) {
                // Checked again on the main thread because gatt may have changed before the post
                // runs.
                main.post(() -> {
                    if (connection != gatt) return;
                    frame = null;
                    use.setEnabled(false);
                    closeGatt();
                    status("Connexion perdue. Relance la recherche.");
                });
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt connection, int error) {
            if (connection != gatt) return;
            try {
                if (error != BluetoothGatt.GATT_SUCCESS) {
                    status("Services indisponibles.");
                    return;
                }
                // A row whose service exists but lacks the characteristic leaves characteristic
                // null and the loop moves to the next row.
                for (String[] profile : PROFILES) {
                    BluetoothGattService service = connection.getService(UUID.fromString(profile[0]));
                    if (service != null) {
                        characteristic = service.getCharacteristic(UUID.fromString(profile[1]));
                        if (characteristic != null) break;
                    }
                }
                if (characteristic == null) {
                    main.post(() -> {
                        if (connection != gatt) return;
                        closeGatt();
                        status("Appareil détecté; son protocole de mesure n’est pas encore pris en charge.");
                    });
                } else {
                    // Client characteristic configuration descriptor.
                    BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
                    // Both the local notification switch and the descriptor write are needed
                    // before the peripheral sends values.
                    if (descriptor == null || !connection.setCharacteristicNotification(characteristic, true)) {
                        status("Notifications de mesure indisponibles.");
                        return;
                    }
                    // Uses notification when the characteristic supports it, otherwise indication.
                    descriptor.setValue((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0
                        ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                        : BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                    if (!connection.writeDescriptor(descriptor)) status("Impossible d’activer les mesures.");
                }
            } catch (SecurityException ignored) { status("Permission Bluetooth manquante."); }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt connection, BluetoothGattDescriptor descriptor, int error) {
            // Descriptor write completion drives the next step, the mode command, and only for the
            // current connection.
            if (connection != gatt || characteristic == null) return;
            if (error != BluetoothGatt.GATT_SUCCESS) {
                status("Activation des mesures refusée.");
                return;
            }
            try {
                // WRITE_TYPE_DEFAULT requests a write with response.
                characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                // Command switching the device to automatic measurement mode.
                characteristic.setValue(new byte[]{(byte) 0xc0, 'U', 2, 1, 0, 0x1a});
                if (!connection.writeCharacteristic(characteristic)) {
                    status("Mode automatique indisponible. Lance une mesure sur le laser.");
                } else {
                    status("Mesureur connecté. Lance une mesure de distance sur le laser.");
                }
            } catch (SecurityException ignored) {
                status("Permission Bluetooth manquante.");
            }
        }

        // Older platforms call this form, which reads the value from the characteristic; API 33
        // and later call the overload with data. Both go to receive.
        @Override
        public void onCharacteristicChanged(BluetoothGatt connection, BluetoothGattCharacteristic changed) {
            receive(connection, changed, changed.getValue());
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt connection, BluetoothGattCharacteristic changed, byte[] data) {
            receive(connection, changed, data);
        }
    };

    private void receive(BluetoothGatt connection, BluetoothGattCharacteristic changed, byte[] update) {
        // Runs on a binder thread; drops updates from other connections or characteristics.
        BluetoothGattCharacteristic wanted = characteristic;
        if (connection != gatt || wanted == null || !changed.getUuid().equals(wanted.getUuid())) return;
        // push returns null until a whole frame is assembled.
        byte[] completed = reader.push(update);
        if (completed == null) return;
        main.post(() -> {
            if (closed || connection != gatt) return;
            frame = completed;
            float meters = BoschPacketReader.distance(completed);
            // distance is taken as meters and shown in mm with one decimal; 1.2345 gives "Mesure
            // brute : 1234,5 mm" under the French Canadian locale.
            value.setText(String.format(Locale.CANADA_FRENCH, "Mesure brute : %.1f mm", meters * 1000f));
            use.setEnabled(true);
            status("Compare avec l’écran du mesureur, puis utilise la valeur.");
        });
    }

    @Override
    protected void onStop() {
        // Leaving the screen ends scan and connection and clears the frame, so the user must
        // reconnect on return.
        stopScan();
        if (gatt != null) {
            closeGatt();
            frame = null;
            use.setEnabled(false);
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // closed is set first so any post already queued skips its work; removing callbacks drops
        // pending timeouts.
        closed = true;
        main.removeCallbacksAndMessages(null);
        stopScan();
        closeGatt();
        super.onDestroy();
    }
}
