package com.fenlatra.gestionventas;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.fenlatra.gestionventas.util.SocketBluetooth;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * Lists paired and newly discovered Bluetooth devices. It connects to the chosen one over RFCOMM
 * and runs a text handshake. On "Servicio OK" it stores the device in SockW and returns RESULT_OK.
 */
public class A11_ListaDispositivos extends Activity {
	// Debugging
	private static final String TAG = "A11_ListaDispositivos";
	// Identificadores de dialogos y codigos de solicitud
	private static final int PROGRESS_DIALOG = 0;
	/**
	 * Dialog ids and request codes are separate namespaces, so DIALOGO_OK and
	 * REQUEST_DISCOVERABLE_BT may share the value 2.
	 */
	private static final int DIALOGO_ERROR1 = 1;
	private static final int DIALOGO_OK = 2;
	private static final int REQUEST_DISCOVERABLE_BT = 2;
	private static final int REQUEST_ENABLE_BT = 3;
	private static final int DIALOGO_CONECTANDO_BLUETOOTH = 5;

	private ArrayAdapter<String> mPairedDevicesArrayAdapter;
	private ArrayAdapter<String> mNewDevicesArrayAdapter;
	private BluetoothAdapter mBtAdapter;
	private TextView txvEstado;
	private Button btnBuscar;
	// Variables usadas para indentificar los dispositivos bluetooth conectados
	// al dispositivo android
	private String address;
	private String info;
	// Caracter de final de transmision usado por el servidor
	private static String eof = "EOF\r\n";
	private String tituloError, textoError;
	private static BluetoothAdapter mBluetoothAdapter = null;
	private Thread hiloLectura;
	public static A11_ListaDispositivos instance;
	public SocketBluetooth SockW;
	// variables usadas para los mensajes de error
	private ProgressDialog progressDialog;
	private AlertDialog dialogErrores;

	// Recibe el resultado de la conexion desde ConnectThread
	final Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// A user who left while connecting gets no dialog: the screen is closing.
			if (isFinishing()) {
				return;
			}
			switch (msg.what) {
			case 0:
				A11_ListaDispositivos.this.showDialog(DIALOGO_OK);
				dismissDialog(DIALOGO_CONECTANDO_BLUETOOTH);
				removeDialog(DIALOGO_CONECTANDO_BLUETOOTH);
				break;
			case 1:
				tituloError = "ERROR";
				textoError = "Servicio no disponible.";
				A11_ListaDispositivos.this.showDialog(DIALOGO_ERROR1);
				dismissDialog(DIALOGO_CONECTANDO_BLUETOOTH);
				removeDialog(DIALOGO_CONECTANDO_BLUETOOTH);
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Log.d(TAG, "Instanciamos a SockW");
		this.SockW = new SocketBluetooth();
		Log.d(TAG, "Antes de BluetoothAdapter.getDefaultAdapter()");
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		Log.d(TAG, "Despues de BluetoothAdapter.getDefaultAdapter()");
		// Si es nulo, entonces no esta disponible.
		if (mBluetoothAdapter == null) {
			Log.d(TAG, "mBluetoothAdapter == null");
			this.tituloError = "Bluetooth no disponible";
			this.textoError = "Para el funcionamiento de la aplicación es necesario que la unidad tenga Bluetooth.";
			this.showDialog(DIALOGO_ERROR1);
		} else if (!mBluetoothAdapter.isEnabled()) {
			//Verifica si el adaptador de bluetooth está encendido 
			Log.d(TAG, "!mBluetoothAdapter.isEnabled()");
			Intent enableIntent = new Intent(
					BluetoothAdapter.ACTION_REQUEST_ENABLE);			
			startActivityForResult(enableIntent, REQUEST_ENABLE_BT);

		}

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// requestWindowFeature must run before setContentView, or the framework throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.p11_listadispositivos);

		// Defaults to cancelled; only the success dialog sets RESULT_OK before finishing.
		setResult(Activity.RESULT_CANCELED);

		this.btnBuscar = (Button) findViewById(R.id.p11_btn_button_scan);
		this.btnBuscar.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// With no adapter, or Bluetooth off, no search starts and none would end.
				if (mBtAdapter == null || !mBtAdapter.isEnabled()) {
					return;
				}
				// Inicia la busqueda de dispositivos
				doDiscovery();
				txvEstado.setText("Buscando dispositivos Bluetooth...");
				v.setVisibility(View.GONE);
			}
		});

		// ConnectThread reaches SockW through this static reference.
		this.instance = this;

		this.txvEstado = (TextView) findViewById(R.id.p11_txv_estado);
		this.mPairedDevicesArrayAdapter = new ArrayAdapter<String>(this,
				R.layout.device_name);
		this.mNewDevicesArrayAdapter = new ArrayAdapter<String>(this,
				R.layout.device_name);

		ListView pairedListView = (ListView) findViewById(R.id.p11_list_paired_devices);
		pairedListView.setAdapter(this.mPairedDevicesArrayAdapter);
		pairedListView.setOnItemClickListener(this.mDeviceClickListener);

		ListView newDevicesListView = (ListView) findViewById(R.id.p11_list_new_devices);
		newDevicesListView.setAdapter(this.mNewDevicesArrayAdapter);
		newDevicesListView.setOnItemClickListener(this.mDeviceClickListener);

		// The same receiver is registered for both actions. The single unregisterReceiver in
		// onDestroy removes both registrations.
		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		// Registra un Broadcast Receiver para cuando un dispositivo es
		// descubierto
		registerReceiver(this.mReceiver, filter);

		filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		// Registra un Broadcast Receiver para cuando la descubierta de
		// dispositivos a terminado
		registerReceiver(this.mReceiver, filter);

		// Obtiene el adaptador Bluetooth local
		this.mBtAdapter = BluetoothAdapter.getDefaultAdapter();

		// Lists the devices already paired, in the same "name\naddress" format.
		if (this.mBtAdapter != null) {
			for (BluetoothDevice device : this.mBtAdapter.getBondedDevices()) {
				this.mPairedDevicesArrayAdapter.add(device.getName() + "\n"
						+ device.getAddress());
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Make sure we're not doing discovery anymore
		if (this.mBtAdapter != null) {
			this.mBtAdapter.cancelDiscovery();
		}
		// Unregister broadcast listeners
		this.unregisterReceiver(this.mReceiver);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog result = null;
		AlertDialog.Builder alertDialog;
		switch (id) {
		case DIALOGO_ERROR1:
			alertDialog = new AlertDialog.Builder(this);

			// Setting Dialog Title
			alertDialog.setTitle(this.tituloError);

			// Setting Dialog Message
			alertDialog.setMessage(this.textoError);

			// Setting Neutral Button
			alertDialog.setNeutralButton("OK",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							A11_ListaDispositivos.this
									.dismissDialog(DIALOGO_ERROR1);
							A11_ListaDispositivos.this
									.removeDialog(DIALOGO_ERROR1);
						}
					});

			alertDialog.setOnKeyListener(new Dialog.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent e) {
					// The Search key closes the dialog the same way as OK. Returning false leaves
					// other keys to default handling.
					if (keyCode == KeyEvent.KEYCODE_SEARCH
							&& e.getAction() == KeyEvent.ACTION_DOWN) {
						A11_ListaDispositivos.this
								.dismissDialog(DIALOGO_ERROR1);
						A11_ListaDispositivos.this.removeDialog(DIALOGO_ERROR1);
					}
					return false;
				}
			});
			this.dialogErrores = alertDialog.create();
			result = this.dialogErrores;
			break;
		case DIALOGO_OK:
			alertDialog = new AlertDialog.Builder(this);

			// Setting Dialog Title
			alertDialog.setTitle("OK");

			// Setting Dialog Message
			alertDialog.setMessage("Dispositivo configurado correctamente");

			// Setting Neutral Button
			alertDialog.setNeutralButton("OK",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							A11_ListaDispositivos.this.dismissDialog(DIALOGO_OK);
							A11_ListaDispositivos.this.removeDialog(DIALOGO_OK);
							setResult(Activity.RESULT_OK);
							finish();
						}
					});

			alertDialog.setOnKeyListener(new Dialog.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent e) {
					if (keyCode == KeyEvent.KEYCODE_SEARCH
							&& e.getAction() == KeyEvent.ACTION_DOWN) {
						A11_ListaDispositivos.this.dismissDialog(DIALOGO_OK);
						A11_ListaDispositivos.this.removeDialog(DIALOGO_OK);
						setResult(Activity.RESULT_OK);
						finish();
					}
					return false;
				}
			});
			this.dialogErrores = alertDialog.create();
			result = this.dialogErrores;
			break;
		case DIALOGO_CONECTANDO_BLUETOOTH:
			alertDialog = new AlertDialog.Builder(this);
			alertDialog.setTitle("Por favor espere");
			alertDialog.setMessage("Conectando con dispositivo seleccionado.");
			this.dialogErrores = alertDialog.create();
			result = this.dialogErrores;
			break;
		case PROGRESS_DIALOG:
			this.progressDialog = new ProgressDialog(this.instance);
			this.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			this.progressDialog
					.setMessage("Conectando. Por favor espere...");
			this.progressDialog.setCancelable(false);
			result = this.progressDialog;
			break;

		}
		return result;
	}

	/**
	 * Comienza la busqueda de dispositivos
	 */
	private void doDiscovery() {
		Log.d(TAG, "doDiscovery()");
		// Indica Scanning en el titulo
		setProgressBarIndeterminateVisibility(true);
		setTitle("Buscando dispositivos...");

		// Si todavía estamo haciendo una busqueda, se lo cancela.
		if (this.mBtAdapter.isDiscovering()) {
			this.mBtAdapter.cancelDiscovery();
		}

		// Solicita al adaptador Bluetooth que comience a buscar
		// nuevos dispositivos
		this.mBtAdapter.startDiscovery();
	}

	/**
	 * La aplicación escucha por cada click en un dispositivo en la lista.
	 */
	private OnItemClickListener mDeviceClickListener = new OnItemClickListener() {
		public void onItemClick(AdapterView<?> av, View v, int position, long id) {
			// Se cancela la busqueda de dispositivos
			mBtAdapter.cancelDiscovery();

			// Se obtiene la direccion MAC de los ultimos 17 caracteres en
			// informacion encontrada
			info = ((TextView) v).getText().toString();
			// A list entry is "name\naddress", and a MAC address such as 00:11:22:33:44:55 is
			// exactly 17 characters. Text shorter than 17 characters throws
			// StringIndexOutOfBoundsException.
			address = info.substring(info.length() - 17);
			// Se obtiene el dispositivo Bluetooth object from its address
			BluetoothDevice device = mBtAdapter.getRemoteDevice(address);
			hiloLectura = new ConnectThread(device);
			hiloLectura.start();
			showDialog(DIALOGO_CONECTANDO_BLUETOOTH);
		}
	};

	/**
	 * Receptor de broadcast para cuando un dispositivo es encontrado o cuando
	 * se termina una busqueda
	 */
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Lanza cuando se encuentra un dispositivo
			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				// Se obtiene el objeto de BT desde el intent
				BluetoothDevice device = intent
						.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// Separa los dispositivos nuevos de los ya emparejados
				if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
					// The "name\naddress" format is what the click listener parses. A device with
					// no name shows as "null", but its address suffix still parses.
					mNewDevicesArrayAdapter.add(device.getName() + "\n"
							+ device.getAddress());
				} else if (mPairedDevicesArrayAdapter.getPosition(device.getName()
						+ "\n" + device.getAddress()) < 0) {
					// Those paired before the screen opened are listed already.
					mPairedDevicesArrayAdapter.add(device.getName() + "\n"
							+ device.getAddress());
				}
				// Lanza cuando la busqueda a finalizado
			} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
				txvEstado.setText("Seleccione un dispositivo Bluetooth...");
				// The scan button, hidden while searching, comes back only when no new device was
				// found.
				if (mNewDevicesArrayAdapter.getCount() == 0) {
					btnBuscar.setVisibility(View.VISIBLE);
				}
			}
		}
	};

	private class ConnectThread extends Thread {
		private final BluetoothSocket mmSocket;
		private final BluetoothDevice mmDevice;

		public ConnectThread(BluetoothDevice device) {
			// Use a temporary object that is later assigned to mmSocket,
			// because mmSocket is final
			BluetoothSocket tmp = null;
			mmDevice = device;

			// Get a BluetoothSocket to connect with the given BluetoothDevice
			try {
				// The server must listen under this same UUID, or connect() fails. If creation
				// throws, mmSocket stays null and run() reports the service as unavailable.
				tmp = device.createRfcommSocketToServiceRecord(UUID
						.fromString("B2CED3B8-D8D0-A50E-E3AC-FDE927CC981E"));
			} catch (IOException e) {
				Log.e(TAG, "create() failed", e);
			}
			mmSocket = tmp;
		}

		public void run() {
			setName("ConnectThread");
			// Cancel discovery
			mBtAdapter.cancelDiscovery();
			if (mmSocket == null) {
				handler.sendEmptyMessage(1);
				return;
			}

			OutputStream out;
			InputStream in;
			try {
				// This is a blocking call and will only return on a successful
				// connection or an exception
				mmSocket.connect();

				out = mmSocket.getOutputStream();
				in = mmSocket.getInputStream();
				Log.d(TAG, "enviando");

				// enviamos el mensaje
				String mensajeCliente = "Configuracion Cliente";
				out.write(mensajeCliente.getBytes());

				// ponemos el caracter de final de mensaje
				out.write(eof.getBytes());
				out.flush();

				StringBuffer buffer = new StringBuffer("");
				Log.d(TAG, "recibiendo");

				// leemos la respuesta
				int x = 0;
				// Reads up to 128 bytes per call until the server's "EOF\r\n" terminator arrives.
				// The check runs on the whole buffer, so a terminator split across two reads is
				// still found. If the stream closes first, read returns -1 and the loop ends with
				// whatever was collected. For example, "Servicio OKEOF\r\n" is 16 characters;
				// deleting the last 5 leaves "Servicio OK".
				byte[] byteBuffer = new byte[128];
				while (x != -1) {
					x = in.read(byteBuffer);
					if (x != -1)
						buffer.append(new String(byteBuffer, 0, x));
					if (buffer.toString().endsWith(eof)) {
						buffer.delete(buffer.length() - eof.length(),
								buffer.length());
						break;
					}
					Log.d(TAG, "buffer:" + buffer.toString().trim());
				}

				String respuesta = buffer.toString().trim();
				Log.d(TAG, "Respuesta:" + respuesta);

				// mandamos un mensaje ok a servidor
				out.write("Respuesta OK".getBytes());
				out.write(eof.getBytes());
				out.flush();

				// The reply must be exactly "Servicio OK" after trimming. Any other text counts as
				// unavailable service, and SockW.mmDevice is cleared so no earlier device stays
				// recorded.
				if (respuesta.equals("Servicio OK")) {
					Log.d(TAG, "mmDevice: " + mmDevice);
					A11_ListaDispositivos.instance.SockW.mmDevice = mmDevice;
					handler.sendEmptyMessage(0);
				} else {
					A11_ListaDispositivos.instance.SockW.mmDevice = null;
					handler.sendEmptyMessage(1);
				}

			} catch (IOException connectException) {
				Log.d(TAG, "wwwwwwww error " + connectException.getMessage());
				// Unable to connect; close the socket and get out
				connectException.printStackTrace();
				try {
					Log.d(TAG, "mmSocket.close() ");
					mmSocket.close();
				} catch (IOException closeException) {
					Log.e(TAG,
							"unable to close() socket during connection failure",
							closeException);
				}
				handler.sendEmptyMessage(1);
				return;
			}

			// clean up
			if (out != null) {
				try {
					out.close();
				} catch (IOException k) {
				}
			}
			if (in != null) {
				try {
					in.close();
				} catch (IOException k) {
				}
			}
			try {
				Log.d(TAG, "mmSocket.close() ");
				mmSocket.close();
			} catch (IOException k) {
			}

		}

		/** Will cancel an in-progress connection, and close the socket */
		public void cancel() {
			try {
				mmSocket.close();
			} catch (IOException e) {
				Log.e(TAG, "close() of connect socket failed", e);
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode,
			final Intent data) {
		switch (requestCode) {
		case REQUEST_DISCOVERABLE_BT:
			// When the request to make the device discoverable returns
			if (resultCode == 300) {
				Log.d(TAG, "BT DISCOVERABLE");
				BluetoothDevice device = mBtAdapter.getRemoteDevice(address);
				hiloLectura = new ConnectThread(device);
				hiloLectura.start();
			} else {
				Log.d(TAG, "BT NO DISCOVERABLE");
			}
			break;
		case REQUEST_ENABLE_BT:
			// When the request to enable Bluetooth returns
			if (resultCode != Activity.RESULT_OK) {
				// User did not enable Bluetooth or an error occurred
				this.tituloError = "Bluetooth no habilitado";
				this.textoError = "Para el funcionamiento de la aplicación es necesario que la unidad tenga habilitado el Bluetooth";
				this.showDialog(DIALOGO_ERROR1);

			}
			break;
		}
	}
}
