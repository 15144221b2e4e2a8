/*
 * Exchanges one request and reply with a Bluetooth device over an RFCOMM socket. getB and FotoB
 * each open a new socket to mmDevice, write the request and an EOF marker, read the reply until
 * the marker or the end of the stream, answer "Respuesta OK" plus the marker, close everything and
 * sleep six seconds. They return the trimmed reply, "-2" when the socket cannot be created, or
 * "-400" when connecting or the exchange throws IOException.
 */
package com.fenlatra.gestionventas.util;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.util.UUID;

public class SocketBluetooth  {


    private static final String TAG="SocketBluetooth";

    /**
     * Static and shared by all instances; each call overwrites them with its new socket.
     */
    static BluetoothSocket tmp = null, mmSocket = null;
    /**
     * Set by the constructor to the most recently built object.
     */
    public static SocketBluetooth instance;

    public BluetoothDevice mmDeviceLocal = null;

    /**
     * Target device; it must be set before getB or FotoB, which copy it into mmDeviceLocal at the
     * start of each call.
     */
    public BluetoothDevice mmDevice = null;


    public SocketBluetooth() {

        instance = this;
    }


    /**
     * The letters EOF plus carriage return and line feed, sent after each request and
     * acknowledgement and expected at the end of each reply.
     */
    private static String eof = "EOF" + (char) 0x0d + (char) 0x0a;

    public String getB(String sUrl) {

        mmDeviceLocal = mmDevice;
        String respuestaServidor = "-2";
        InputStream in = null;
        OutputStream out = null;

        Log.e(TAG, "creando la conexion bluetooh");
        try {

            // A new socket is made for each call and found by service UUID, so the remote device
            // must offer that service; any exception here, including a null mmDevice, returns "-2"
            // before anything is sent.
            tmp = mmDeviceLocal.createRfcommSocketToServiceRecord(UUID.fromString("B2CED3B8-D8D0-A50E-E3AC-FDE927CC981E"));

        } catch (Exception e1) {
            Log.e(TAG, "create() failed", e1);
            e1.printStackTrace();

            return respuestaServidor;
        }
        mmSocket = tmp;


        Log.d(TAG, "mmSocketgetB: " + mmSocket);


        out = null;
        in = null;
        String mensajeCliente = sUrl;

        Log.d(TAG, "enviarDatos: " + sUrl);
        try {


            // Blocks until connected; a failure throws IOException, giving "-400".
            mmSocket.connect();
            out = mmSocket.getOutputStream();
            in = mmSocket.getInputStream();


            Log.d(TAG, "enviando");
            out.write(mensajeCliente.getBytes());

            out.write(eof.getBytes());
            out.flush();

            StringBuffer buffer = new StringBuffer("");
            // Decoding the stream, not each read, keeps a character split between two reads whole.
            Reader lector = new InputStreamReader(in);
            char[] charBuffer = new char[128];

            Log.d(TAG, "recibiendo");

            int x = 0;
            // Chunks of up to 128 chars are gathered until the marker ends the text or the stream
            // ends, which keeps whatever arrived. E.g. "12" then "3EOF\r\n" build "123EOF\r\n";
            // cutting the five marker chars leaves "123".
            while (x != -1) {

                x = lector.read(charBuffer);
                if (x != -1) {
                    buffer.append(charBuffer, 0, x);
                }
                // The marker counts only when it is the last text received so far.
                if (buffer.toString().endsWith(eof)) {
                    buffer.delete(buffer.length() - eof.length(), buffer.length());
                    break;
                }
            }

            respuestaServidor = buffer.toString().trim();
            Log.d(TAG, "Respuesta:" + respuestaServidor);

            out.write("Respuesta OK".getBytes());

            out.write(eof.getBytes());
            out.flush();

        } catch (IOException e1) {

            Log.d(TAG, "wwwwwwww error " + e1.getMessage());
            e1.printStackTrace();
            try {
                mmSocket.close();
            } catch (IOException e2) {
                Log.e(TAG, "unable to close() socket during connection failure", e2);
            }
            respuestaServidor = "-400";
        }
        // out and in stay null if connect failed, so only opened streams are closed.
        if (out != null) {
            try {
                out.close();
            } catch (IOException e) {
            }
        }
        if (in != null) {
            try {
                in.close();

            } catch (IOException e) {
            }
        }
        try {
            mmSocket.close();

        } catch (IOException e) {
        }

        try {
            Log.e(TAG, "Esperando 6sg");
            // Blocks the caller six seconds after every exchange, success or not; an interrupt
            // ends the wait early.
            Thread.sleep(6000);
        } catch (InterruptedException e) {

        }
        return respuestaServidor;

    }

    /**
     * Sends "ConexionPost&" + sUrl + "&" + nombreF + "&", then the raw bytes of bytesFoto and the EOF
     * marker. Reply handling and the "-2" and "-400" codes match getB.
     */
    public String FotoB(String sUrl, String nombreF, byte[] bytesFoto) {

        mmDeviceLocal = mmDevice;

        // Copies bytesFoto into bufferF; for an empty array bytesRead is not positive, so no photo
        // bytes are sent.
        ByteArrayInputStream fileInputStream = new ByteArrayInputStream(bytesFoto);
        int bytesAvailable = fileInputStream.available();
        byte[] bufferF = new byte[bytesAvailable];
        int bytesRead = fileInputStream.read(bufferF, 0, bytesAvailable);

        try {

            tmp = mmDeviceLocal.createRfcommSocketToServiceRecord(UUID.fromString("B2CED3B8-D8D0-A50E-E3AC-FDE927CC981E"));

        } catch (IOException e) {
            Log.e(TAG, "create() failed", e);

            return "-2";
        }
        mmSocket = tmp;

        OutputStream out = null;
        InputStream in = null;
        String respuestaServidor;

        // Fields are joined by '&': sUrl "v" and nombreF "a.jpg" give "ConexionPost&v&a.jpg&",
        // followed directly by the raw photo bytes.
        String mensajeCliente = "ConexionPost&" + sUrl + "&" + nombreF + "&";

        Log.d(TAG, "enviarDatos: " + sUrl);
        try {


            mmSocket.connect();
            out = mmSocket.getOutputStream();
            in = mmSocket.getInputStream();


            Log.d(TAG, "enviando");
            out.write(mensajeCliente.getBytes());

            // The first pass writes the whole array; the next read finds the stream used up and
            // returns no positive count, ending the loop.
            while (bytesRead > 0) {
                out.write(bufferF, 0, bytesAvailable);
                bytesAvailable = fileInputStream.available();
                bytesRead = fileInputStream.read(bufferF, 0, bytesAvailable);
            }

            out.write(eof.getBytes());
            out.flush();

            StringBuffer buffer = new StringBuffer("");
            // Decoding the stream, not each read, keeps a character split between two reads whole.
            Reader lector = new InputStreamReader(in);
            char[] charBuffer = new char[128];

            Log.d(TAG, "recibiendo");

            int x = 0;
            while (x != -1) {

                x = lector.read(charBuffer);
                if (x != -1) {
                    buffer.append(charBuffer, 0, x);
                }
                if (buffer.toString().endsWith(eof)) {
                    buffer.delete(buffer.length() - eof.length(), buffer.length());
                    break;
                }
            }

            respuestaServidor = buffer.toString().trim();
            Log.d(TAG, "Respuesta:" + respuestaServidor);

            out.write("Respuesta OK".getBytes());

            out.write(eof.getBytes());
            out.flush();

        } catch (IOException e) {

            Log.d(TAG, "wwwwwwww error " + e.getMessage());
            e.printStackTrace();
            try {
                mmSocket.close();
            } catch (IOException e2) {
                Log.e(TAG, "unable to close() socket during connection failure", e2);
            }
            respuestaServidor = "-400";
        }
        if (out != null) {
            try {
                out.close();
            } catch (IOException e) {
            }
        }
        if (in != null) {
            try {
                in.close();

            } catch (IOException e) {
            }
        }
        try {
            mmSocket.close();

        } catch (IOException e) {
        }

        try {
            Log.e(TAG, "Esperando 6sg");
            Thread.sleep(6000);
        } catch (InterruptedException e) {

        }
        return respuestaServidor;

    }

    /**
     * Closing a Bluetooth socket makes calls blocked on it throw IOException, so this can cut off
     * a connect or read from another thread; a close failure is only logged.
     */
    public void ResetSocket(BluetoothSocket mmSocketw) {

        try {
            mmSocketw.close();
            Log.e(TAG, "Cerro el Socket  a la Fuerza******************");
        } catch (IOException e2) {
            Log.e(TAG, "unable to close() socket during connection failure", e2);
        }

    }


}
