package com.fenlatra.gestionventas.util;

import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes to a connected Bluetooth socket (the printer in A23_TotalPedido). write runs on the
 * caller's thread, which closes the socket as soon as it returns.
 */
public class ConnectedThread extends Thread {

	private static final String TAG = "ConnectedThread";
	private OutputStream mmOutStream;

	public ConnectedThread(BluetoothSocket socket) {
		try {
			mmOutStream = socket.getOutputStream();
		} catch (IOException e) {
			Log.e(TAG, "Sin flujo de salida", e);
		}
	}

	public void write(byte[] bytes) {
		try {
			mmOutStream.write(bytes);
			mmOutStream.flush();
		} catch (IOException e) {
			Log.e(TAG, "Error al escribir", e);
		}
	}
}
