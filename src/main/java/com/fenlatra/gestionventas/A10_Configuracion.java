/*
 * Configuration screen that shows the gateway and server addresses held by A01_MainActivity, lets
 * the user edit the first gateway and the printer MAC, and saves both to the database on accept.
 * Printer search fills a list in two ways: the button adds paired devices named "WOOSIM", and a
 * broadcast receiver adds every named device found by Bluetooth discovery, skipping duplicates.
 * Tapping a list entry copies the MAC at the end of its text into the MAC field. The receiver is
 * registered in onCreate and unregistered in onDestroy, and discovery is cancelled before each
 * restart and before saving.
 */
package com.fenlatra.gestionventas;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.fenlatra.gestionventas.datos.VentasDbAdapter;

import java.util.Set;

public class A10_Configuracion extends Activity implements OnClickListener{
	
	public static final String CONFIGURACION="opcion";
	public static final int CONFIGURACION_IMPRESORA=2;
	
	private ImageButton btnAceptar;
	private ImageButton btnBuscarimpresoras;

	private ImageButton btnAtras;

	private EditText edtGateway1;
	private EditText edtMAC;

	private TextView txvGateway2;
	private TextView txvIPServer1;
	private TextView txvIPServer2;

	VentasDbAdapter dbAdapter;
	private ListView listImpresoras;
	private static final String TAG="A10_Configuracion";
	private ArrayAdapter<String> impresorasArrayAdapter;
	private static final String NOMBRE_IMPRESORA="WOOSIM";
	
	//Lógica vista
	private boolean isSourceEvent=false;

	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);//Orientación vertical
		requestWindowFeature(Window.FEATURE_NO_TITLE);//Sin título
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);//Pantalla completa
		
		setContentView(R.layout.p10_configuracion);
		
		edtGateway1=(EditText)findViewById(R.id.p10_edt_gateway1);
		edtGateway1.setText(A01_MainActivity.instance.gateway1);
		
		txvGateway2=(TextView)findViewById(R.id.p10_txv_gateway2);
		txvGateway2.setText("Gateway 2: "+A01_MainActivity.instance.gateway2);
		
		txvIPServer1=(TextView)findViewById(R.id.p10_txv_ipserver1);
		txvIPServer1.setText("IP Servidor 1: "+A01_MainActivity.instance.ip_server1);
		
		txvIPServer2=(TextView)findViewById(R.id.p10_txv_ipserver2);
		txvIPServer2.setText("IP Servidor 2: "+A01_MainActivity.instance.ip_server2);
		
        btnAceptar=(ImageButton)findViewById(R.id.p10_btn_ok);
        btnAceptar.setOnClickListener(this);
        
        btnAtras=(ImageButton)findViewById(R.id.p10_btn_atras);
        btnAtras.setOnClickListener(this);
        	
        dbAdapter=new VentasDbAdapter(this);
        
		edtMAC=(EditText)findViewById(R.id.p00_edt_mac);
		edtMAC.setText(A01_MainActivity.instance.macImpresora);
		
		listImpresoras=(ListView)findViewById(R.id.p00_list_impresoras);
		impresorasArrayAdapter=new ArrayAdapter<String>(A01_MainActivity.instance, 
				R.layout.list_item_device);
		
		listImpresoras.setAdapter(impresorasArrayAdapter);
		listImpresoras.setOnItemClickListener(mDeviceClickListener);
		
		btnBuscarimpresoras=(ImageButton)findViewById(R.id.p00_btn_buscarimpresoras);
		btnBuscarimpresoras.setOnClickListener(this);
		
		isSourceEvent=true;
		
		// Cancels any discovery already running, then starts a fresh one, so results arrive
		// through the receiver registered just below.
		A01_MainActivity.instance.bluetoothAdapter.cancelDiscovery();
		A01_MainActivity.instance.bluetoothAdapter.startDiscovery();
		
		//Condición que activa el receiver
		IntentFilter filter=new IntentFilter(BluetoothDevice.ACTION_FOUND);
		registerReceiver(ActionFoundReceiver, filter);
	}

	//********************************************
	// Maneja los botones Atrás, Aceptar y Buscar impresoras
	//********************************************
	@Override
	public void onClick(View v) {
		if(v.equals(btnAtras)){
			setResult(RESULT_CANCELED);
			finish();
		}else if(v.equals(btnAceptar)){
			//Guarda en la base de datos el gateway y la MAC de la impresora
			A01_MainActivity.instance.gateway1=edtGateway1.getText().toString();
			A01_MainActivity.instance.macImpresora=edtMAC.getText().toString();
			dbAdapter.open();
			// Single quotes are doubled to make a valid SQL string literal; for example a'b is
			// stored through the literal 'a''b'.
			dbAdapter.ejecutarQuerySelect("UPDATE gateway SET gateway1='"+A01_MainActivity.instance.gateway1.replace("'", "''")+"'");
			dbAdapter.close();
			dbAdapter.open();
			dbAdapter.ejecutarQuerySelect("UPDATE configuracion SET macimp='"+A01_MainActivity.instance.macImpresora.replace("'", "''")+"',pin='"+A01_MainActivity.instance.pinImpresora+"'");
			dbAdapter.close();

			// Stops discovery before leaving; the result tells the caller whether the values were
			// saved.
			A01_MainActivity.instance.bluetoothAdapter.cancelDiscovery();
			setResult(RESULT_OK);
			finish();
		}else if(v.equals(btnBuscarimpresoras)){
			A01_MainActivity.instance.bluetoothAdapter.cancelDiscovery();
			impresorasArrayAdapter.clear();
			A01_MainActivity.instance.CheckBlueToothState();

			// Only paired devices whose name is exactly "WOOSIM" are listed here; the receiver
			// adds found devices under any name that is not null.
			Set<BluetoothDevice> pairedDevices=A01_MainActivity.instance.bluetoothAdapter.getBondedDevices();
			
			if(pairedDevices.size()>0){
				for (BluetoothDevice device:pairedDevices){
					if(NOMBRE_IMPRESORA.equals(device.getName())){
						// Uses the same "name MAC impresora:address" format as the receiver, so
						// listContains can spot a device found both ways.
						impresorasArrayAdapter.add(device.getName()+" MAC impresora:"+ device.getAddress());
						impresorasArrayAdapter.notifyDataSetChanged();
						setListViewSize(impresorasArrayAdapter, listImpresoras);
					}
				}
			}
					
			//Lógica botón
			isSourceEvent=true;
			A01_MainActivity.instance.bluetoothAdapter.startDiscovery();
		}
		
	}

	//*************************************************************
	//INICIO VERIFICACIÓN SI YA EXISTE EL ITEM EN LA LISTA O NO
	protected boolean listContains(ArrayAdapter<String> pArrayAdapter,String newitem){
		// Linear scan comparing full entry text; for example "WOOSIM MAC
		// impresora:00:11:22:33:44:55" matches only an identical string.
		int rows=pArrayAdapter.getCount();
		for(int i=0;i<rows;i++){
			String listItem=pArrayAdapter.getItem(i);
			if(newitem.equals(listItem)){
				return true;
			}
		}
		return false;
	}
	//FIN VERIFICACIÓN SI YA EXISTE EL ITEM EN LA LISTA O NO
	//*************************************************************
	
	//INICIO RECEIVER PARA BUSQUEDA DE IMPRESORAS
	private final BroadcastReceiver ActionFoundReceiver=new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action=intent.getAction();

			Log.d(TAG,"Action found ");

			if(BluetoothDevice.ACTION_FOUND.equals(action) && isSourceEvent){
				BluetoothDevice device=intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// Devices that report no name are skipped, so the list never shows an entry
				// without a name.
				if(device.getName()!=null){
					Log.d(TAG,"Nombre: *"+device.getName()+"*");
					Log.d(TAG,"MAC Impresora: "+device.getAddress());
					//Coloca el dispositivo en la lista
					String newitem=device.getName()+" MAC impresora:"+device.getAddress();
					if(!listContains(impresorasArrayAdapter,newitem)){
						impresorasArrayAdapter.add(newitem);
					}
					impresorasArrayAdapter.notifyDataSetChanged();
					setListViewSize(impresorasArrayAdapter, listImpresoras);
				}
			}
		}
	};
	//FIN RECEIVER DE BÚSQUEDA DE IMPRESORAS

	
	//INICIO LISTENER QUE SELECCIONA LAS IMPRESORAS PARA COLOCAR LA DIRECCIÓN MAC
	//Listener para responder a los click de acuerdo a MAC address
	
	private OnItemClickListener mDeviceClickListener=new OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> av, View v, int position, long id) {

     // Get the device MAC address, which is the last 17 chars in the View
			
     String info=((TextView)v).getText().toString();
     // A MAC written as six hex pairs with five colons is 17 characters, so the address is the
     // tail of the entry text; text shorter than 17 characters would throw.
     String address=info.substring(info.length()-17);

     if(av.equals(listImpresoras)){
    	 edtMAC.setText(address);
 			// Empties the list once a printer is picked and shrinks the view to zero height.
 			impresorasArrayAdapter.clear();
			impresorasArrayAdapter.notifyDataSetChanged();
			setListViewSize(impresorasArrayAdapter, listImpresoras);	
 			
		}
		}
	};
	//FIN LISTENER QUE SELECCIONA LAS IMPRESORAS PARA COLOCAR LA DIRECCIÓN MAC
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregisters the receiver that onCreate registered; each onCreate is paired with exactly
		// one unregister here.
		unregisterReceiver(ActionFoundReceiver);
	}


	/**
	 * Gives the list a fixed height so that every entry is shown at once: the first row is
	 * measured with no size limit, and its height is multiplied by the row count. For example,
	 * rows of 48 px and 3 entries give 144 px; this assumes all rows are the same height, and an
	 * empty adapter gives 0.
	 */
	private void setListViewSize(ArrayAdapter<String> pArrayAdapter,ListView plist) {
	    int rows = pArrayAdapter.getCount();
	    int height = 0;
	    if (rows > 0) {
	        View listItem = pArrayAdapter.getView(0, null, plist);
	        listItem.measure(0, 0);
	        height = listItem.getMeasuredHeight() * rows;
	    }
	    ViewGroup.LayoutParams params = plist.getLayoutParams();
	    params.height = height;
	    plist.setLayoutParams(params);
	    plist.requestLayout();
	}

	
	
}
