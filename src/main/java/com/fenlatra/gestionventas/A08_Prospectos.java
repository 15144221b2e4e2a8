/*
 * Collects a new prospect's data (NIT, branch, company name, phone, contact, address, email),
 * checks it, and then, on a background thread, saves it as a local client and sends it to the
 * server as a GET request. Validation runs on the UI thread when the user taps the create button
 * or presses PAGE_UP. The worker thread reports back through the handler with codes 2, 0 and 1,
 * which open the progress spinner and then a result dialog. For both result codes, confirming that
 * dialog runs pedidoCliente, which records a new order for the prospect, updates the shared
 * counters on A01_MainActivity and moves to the product list. The screen relies on
 * A01_MainActivity.instance already existing, for its GPS, sending thread, server address and
 * counters.
 */
package com.fenlatra.gestionventas;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.fenlatra.gestionventas.datos.VentasDbAdapter;
import com.fenlatra.gestionventas.util.Conexion;
import com.fenlatra.gestionventas.util.GPS;
import com.fenlatra.gestionventas.util.HiloEnviarDatos;
import com.fenlatra.gestionventas.util.InternalStorage;
import com.fenlatra.gestionventas.util.Utilidades;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Acts as the click listener for its own two buttons and builds its dialogs by id in
 * onCreateDialog. Dialog text passes through tituloMensaje and textoMensaje, which must be set
 * before each showDialog call.
 */
public class A08_Prospectos extends Activity implements View.OnClickListener {
    /**
     * variables globales de la clase
     */
    public static A08_Prospectos instance;
    /**
     * Assigned only in pedidoCliente; DescargaThread builds its own local InternalStorage instead
     * of using this one.
     */
    public InternalStorage internalStorage;
    /**
     * instancia del contexto de la interfaz y otras variables globales
     */
    protected Context context;
    private static String TAG = "A08_Prospectos";
    private VentasDbAdapter vdb;
    private String cedula;
    private String idEmpresa;
    private String sucursal;
    /**
     * Branch mode, parsed from the stored global sucursal in onCreate. A value of 0 hides the
     * branch field and makes the duplicate check match on NIT alone.
     */
    int suc;
    private String ip;
    private String descargas;
    /**
     * constantes para los diferentes dialogos
     */
    private static final int DIALOGO_CONTINUAR = 0;
    private static final int DIALOGO_ERROR1 = 1;
    private static final int PROGRESS_DIALOG = 2;
    private static final int DIALOGO_CONTINUAR1 = 3;
    /**
     * objetos propios de la interfaz grafica
     */
    private LinearLayout linearLayout;
    private EditText txtNIT;
    private EditText txtSucursal;
    private EditText txtRazonSocial;
    private EditText txtTelefono;
    private EditText txtDireccion;
    private EditText txtEmail;
    private EditText txtContacto;
    private ImageButton btnCrearProspecto;
    private ImageButton btnAtras;
    /**
     * dialogos para mostrar las diferentes opciones
     */
    private ProgressDialog progressDialog;
    /**
     * Holds the last alert built by onCreateDialog; each new alert replaces it.
     */
    private AlertDialog dialogMensaje;
    /**
     * aqui se muestra titulo del error
     */
    private String tituloMensaje;
    /**
     * aqui se muestra el error que se presente
     */
    private String textoMensaje;
    /**
     * validar si el boton esta siendo procesado o no
     */
    private boolean procesandoBoton = false;

    /**
     * este metodo maneja lo que se quiere hacer cuando se crea esta interfaz
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        /* Indicamos la orientacion de la pantalla
         */
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        /*
         * Quitar titulo de la aplicacion.
		 */
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        /*
         * Indicamos la vista de la aplicacion.
		 */
        setContentView(R.layout.p08_prospectos);

        // instance and context are set first so that dialogs and the worker thread created later
        // have a Context to use.
        instance = this;
        context = this;
        vdb = new VentasDbAdapter(this);
        vdb.open();

        // Global settings are read from row 1 of the global table. The adapter is open only around
        // these reads and is closed right after them.
        ip = vdb.getStringFieldTable("global", "ip", 1);
        descargas = "descargasandroid2.php";
        cedula = vdb.getStringFieldTable("global", "cedulaVendedor", 1);
        idEmpresa = vdb.getStringFieldTable("global", "idEmpresa", 1);
        sucursal = vdb.getStringFieldTable("global", "sucursal", 1);
        vdb.close();

        // The message fields start empty. validarDatos and the handler fill them just before each
        // showDialog, because onCreateDialog reads them when it builds the dialog.
        textoMensaje = "";
        tituloMensaje = "";
        procesandoBoton = false;
        //buscar los objetos por id
        linearLayout = (LinearLayout) findViewById(R.id.p08_LinearLayout);
        txtNIT = (EditText) findViewById(R.id.p08_edt_NIT);
        txtSucursal = (EditText) findViewById(R.id.p08_edt_sucursal);
        txtRazonSocial = (EditText) findViewById(R.id.p08_edt_RazonSocial);
        txtTelefono = (EditText) findViewById(R.id.p08_edt_Telefono);
        txtContacto = (EditText) findViewById(R.id.p08_edt_Contacto);
        txtDireccion = (EditText) findViewById(R.id.p08_edt_Direccion);
        txtEmail = (EditText) findViewById(R.id.p08_edt_Email);
        btnCrearProspecto = (ImageButton) findViewById(R.id.p08_btn_crear_prospecto);
        btnCrearProspecto.setOnClickListener(this);
        btnAtras = (ImageButton) findViewById(R.id.p08_btn_atras);
        btnAtras.setOnClickListener(this);

        // sucursal must be a numeric string, or parseInt throws. The value 0 means the branch
        // label and field are taken out of the layout, and the hidden field holds branch 0.
        suc = Integer.parseInt(sucursal);
        if (suc == 0) {
            TextView lblSucursal = (TextView) findViewById(R.id.p08_txv_sucursal);
            TableRow llSucursal = (TableRow) findViewById(R.id.p08_ll_sucursal);
            llSucursal.removeView(txtSucursal);
            llSucursal.removeView(lblSucursal);
            txtSucursal.setText("0");
        }

        // Makes sure the shared GPS and sending thread exist before a prospect can be created;
        // pedidoCliente uses the GPS later.
        validarHilos();
    }

    /**
     * metodo que indica las acciones a realizar cunado se presiona un boton
     *
     * @param v
     */
    public void onClick(View v) {
        // The create button is ignored while a send is under way. The back button below sits
        // outside this check, so it works at any time.
        if (!procesandoBoton) {
            if (v.equals(btnCrearProspecto)) {
                if (validarDatos()) {
                    // Set before the send starts, so a second tap sends nothing more. The create
                    // button and PAGE_UP then do nothing until onCreate resets the flag.
                    procesandoBoton = true;
                    DescargaThread st = new DescargaThread();
                    st.start();
                }
            }
        }

        // Back closes the screen without saving anything. A DescargaThread that has already
        // started keeps running, because finishing an activity does not stop a Java thread.
        if (v.equals(btnAtras)) {
            finish();
        }
    }

    /**
     * metodo que crea la alerta de dialogo para las respectivas validaciones
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        AlertDialog.Builder alertDialog;
        switch (id) {
            case DIALOGO_CONTINUAR:
                alertDialog = new AlertDialog.Builder(this);
                // Not cancelable, so the back key can't close this dialog; only OK or PAGE_UP
                // close it, and both lead into pedidoCliente.
                alertDialog.setCancelable(false);
                alertDialog.setTitle(tituloMensaje);
                alertDialog.setMessage(textoMensaje);
                alertDialog.setNeutralButton("OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                // dismissDialog hides the dialog, and removeDialog drops the
                                // cached instance. The next showDialog therefore rebuilds it with
                                // the current title and text instead of reusing the old ones.
                                dismissDialog(DIALOGO_CONTINUAR);
                                removeDialog(DIALOGO_CONTINUAR);
                                pedidoCliente();
                            }
                        });
                // PAGE_UP on key down acts like OK. The listener returns false, so the dialog's
                // default key handling still runs afterwards.
                alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    public boolean onKey(DialogInterface dialog, int keyCode,
                                         KeyEvent event) {
                        if (keyCode == KeyEvent.KEYCODE_PAGE_UP
                                && event.getAction() == KeyEvent.ACTION_DOWN) {
                            dismissDialog(DIALOGO_CONTINUAR);
                            removeDialog(DIALOGO_CONTINUAR);
                            pedidoCliente();
                        }
                        return false;
                    }
                });
                dialogMensaje = alertDialog.create();
                return dialogMensaje;

            case DIALOGO_CONTINUAR1:
                // Built like DIALOGO_CONTINUAR but cancelable, and its OK and PAGE_UP lead to
                // listCliente instead of an order.
                alertDialog = new AlertDialog.Builder(this);
                alertDialog.setTitle(tituloMensaje);
                alertDialog.setMessage(textoMensaje);
                alertDialog.setNeutralButton("OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                dismissDialog(DIALOGO_CONTINUAR);
                                removeDialog(DIALOGO_CONTINUAR);
                                listCliente();
                            }
                        });
                alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    public boolean onKey(DialogInterface dialog, int keyCode,
                                         KeyEvent event) {
                        if (keyCode == KeyEvent.KEYCODE_PAGE_UP
                                && event.getAction() == KeyEvent.ACTION_DOWN) {
                            dismissDialog(DIALOGO_CONTINUAR);
                            removeDialog(DIALOGO_CONTINUAR);
                            listCliente();
                        }
                        return false;
                    }
                });
                dialogMensaje = alertDialog.create();
                return dialogMensaje;

            // Plain alert for validation and duplicate messages. OK or PAGE_UP only closes it,
            // leaving the form as it was so the user can correct it.
            case DIALOGO_ERROR1:
                alertDialog = new AlertDialog.Builder(this);
                alertDialog.setTitle(tituloMensaje);
                alertDialog.setMessage(textoMensaje);
                alertDialog.setNeutralButton("OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                dismissDialog(DIALOGO_ERROR1);
                                removeDialog(DIALOGO_ERROR1);
                            }
                        });
                alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    public boolean onKey(DialogInterface dialog, int keyCode,
                                         KeyEvent event) {
                        if (keyCode == KeyEvent.KEYCODE_PAGE_UP
                                && event.getAction() == KeyEvent.ACTION_DOWN) {
                            dismissDialog(DIALOGO_ERROR1);
                            removeDialog(DIALOGO_ERROR1);
                        }
                        return false;
                    }
                });
                dialogMensaje = alertDialog.create();
                return dialogMensaje;

            // Built on instance rather than this. Handler code 2 shows it, and codes 0 and 1 close
            // it.
            case PROGRESS_DIALOG:
                progressDialog = new ProgressDialog(instance);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog
                        .setMessage("Enviando prospecto al servidor. Por favor espere...");
                // Not cancelable, so the spinner stays up until the worker thread posts its result
                // code.
                progressDialog.setCancelable(false);
                return progressDialog;

            default:
                return null;
        }
    }

    /**
     * metodo que hace que pase a la siguiente activity
     */
    private void listCliente() {
        // finish only marks this screen to close once the method returns, so starting the client
        // list next still works. Back from that list does not come here.
        this.finish();

        Intent i = new Intent(this, A20_ListaClientes.class);
        startActivity(i);
    }

    /**
     * metodo que indica lo que se debe hacer cuando se presiona una tecla
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // PAGE_UP repeats the create button's logic: the same guard, the same validation and the
        // same thread. It returns true, so the key is consumed even when nothing starts.
        if (keyCode == KeyEvent.KEYCODE_PAGE_UP) {
            if (!procesandoBoton) {
                if (validarDatos()) {
                    procesandoBoton = true;
                    DescargaThread st = new DescargaThread();
                    st.start();
                }
            }
        } else {
            // Every other key, back included, gets the default handling.
            return super.onKeyDown(keyCode, event);
        }
        return true;
    }

    /**
     * metodo que indica si se desea realizar un pedido a este cliente
     */
    private void pedidoCliente() {

        // NIT, company name and branch are stored under "gestion_ventas" so pedidoCliente and
        // later screens can read them. id_pedido_cambio is cleared, as A20 does, so the order is a new one.
        internalStorage = new InternalStorage(context);
        // Values are copied straight from the form fields. In branch mode 0, sucursal_cliente is
        // therefore the "0" placed in the removed field by onCreate.
        internalStorage.setInfoCompartido("gestion_ventas", "nit_cliente",
                txtNIT.getText().toString());
        internalStorage.setInfoCompartido("gestion_ventas", "razon_social",
                txtRazonSocial.getText().toString());
        internalStorage.setInfoCompartido("gestion_ventas", "sucursal_cliente",
                txtSucursal.getText().toString());
        internalStorage.setInfoCompartido("gestion_ventas", "id_pedido_cambio", "");

        Log.d(
                TAG,
                "Prospecto:"
                        + internalStorage.getInfoCompartido("gestion_ventas",
                        "nit_cliente")
        );

        // If nit_cliente reads back empty, nothing more happens: no order is made and the screen
        // stays open.
        if (!internalStorage.getInfoCompartido("gestion_ventas", "nit_cliente").equals("")) {
            VentasDbAdapter dbVentas = new VentasDbAdapter(this);
            dbVentas.open();
            Log.d(TAG, "OPEN");

            // The order date comes from the device clock. The GPS is refreshed just before its
            // latitude, longitude and fix date are read for the order.
            internalStorage.setInfoCompartido("gestion_ventas", "fecha_pedido", Utilidades.getDate());
            A01_MainActivity.instance.gps.actualizar();

            String fechaGPS = "";
            // The GPS fix may have no date yet. fechaGPS then stays empty and the order is saved without
            // a GPS date.
            if (A01_MainActivity.instance.gps.getFechaGPS() != null) {
                fechaGPS = Utilidades.getDate(A01_MainActivity.instance.gps.getFechaGPS());
            }

            // createPedido returns the new order's id, which is stored as text under id_pedido.
            // dia_ruta is read from shared storage, not from this form.
            internalStorage.setInfoCompartido(
                    "gestion_ventas",
                    "id_pedido",
                    String.valueOf(
                            dbVentas.createPedido(
                                    idEmpresa,
                                    cedula,
                                    internalStorage.getInfoCompartido("gestion_ventas", "nit_cliente"),
                                    internalStorage.getInfoCompartido("gestion_ventas", "sucursal_cliente"),
                                    internalStorage.getInfoCompartido("gestion_ventas", "razon_social"),
                                    "0",
                                    "0",
                                    Double.toString(A01_MainActivity.instance.gps.getLatitud()),
                                    Double.toString(A01_MainActivity.instance.gps.getLongitud()),
                                    fechaGPS,
                                    internalStorage.getInfoCompartido("gestion_ventas", "fecha_pedido"),
                                    String.valueOf(internalStorage.getInfoCompartido("gestion_ventas", "dia_ruta")),
                                    "0",
                                    "0",
                                    "",
                                    "",
                                    0
                            )
                    )
            );
            // Adds one to numero for visit rows whose dia equals Utilidades.getDia() and whose
            // tipo is 1. The update runs through the select helper, and the returned cursor is
            // closed in finally.
            String query = "UPDATE visita SET numero=(numero + 1) WHERE dia = " + Utilidades.getDia() + "\t\tand tipo=1";

            Cursor cursor = null;
            try {
                cursor = dbVentas.ejecutarQuerySelect(query);
            } finally {
                cursor.close();
            }

            // These counters live on A01_MainActivity and are shared across screens; each prospect
            // order adds one to both the day total and the month total.
            A01_MainActivity.instance.PEDIDOS_DIA = A01_MainActivity.instance.PEDIDOS_DIA + 1;
            A01_MainActivity.instance.PEDIDOS_MES = A01_MainActivity.instance.PEDIDOS_MES + 1;

            // Both ratios divide by CLIENTES_VISITAR, so each one is guarded: when there are no
            // clients to visit, the ratio is set to 0 instead of dividing by zero.
            if (A01_MainActivity.instance.CLIENTES_VISITAR > 0) {
                A01_MainActivity.instance.EFICIENCIA = A01_MainActivity.instance.CLIENTES_VISITADOS / A01_MainActivity.instance.CLIENTES_VISITAR;
            } else {
                A01_MainActivity.instance.EFICIENCIA = 0;
            }

            if (A01_MainActivity.instance.CLIENTES_VISITAR > 0) {
                A01_MainActivity.instance.EFECTIVIDAD = A01_MainActivity.instance.PEDIDOS_DIA / A01_MainActivity.instance.CLIENTES_VISITAR;
            } else {
                A01_MainActivity.instance.EFECTIVIDAD = 0;
            }

            dbVentas.close();

            // estado is set to "1" only after the order and the counters are saved, right before
            // leaving for the product list.
            internalStorage.setInfoCompartido("gestion_ventas", "estado", "1");
            // Closing this screen first means back from the product list does not return to the
            // filled-in form.
            this.finish();
            Intent i = new Intent(this, A21_ListaProductos.class);
            startActivity(i);
        }
    }

    /**
     * metodo que realiza la correspondiente validacion de datos
     *
     * @return true o false, dependiendo del resultado
     */
    private boolean validarDatos() {
        // Checks stop at the first failure. Focus moves to that field, its message goes into the
        // dialog fields, DIALOGO_ERROR1 opens and false is returned. The order is: NIT, branch,
        // company name, phone, contact, address, email format, then a duplicate lookup in the
        // local clients table.
        boolean valido = true;

        Cursor cCliente = null;
        VentasDbAdapter dbVentas = new VentasDbAdapter(instance);

        String expression = "";
        Pattern pattern;
        Matcher matcher;

        // NIT is only checked for being non-empty; a single space passes here and is trimmed
        // later.
        if (txtNIT.getText().length() < 1) {
            txtNIT.requestFocus();
            tituloMensaje = "ERROR";
            textoMensaje = "Debe ingresar el campo NIT.";
            showDialog(DIALOGO_ERROR1);
            valido = false;
            return valido;
        }
        if (txtSucursal.getText().length() < 1) {
            txtSucursal.requestFocus();
            tituloMensaje = "ERROR";
            textoMensaje = "Debe ingresar el campo de Sucursal.";
            showDialog(DIALOGO_ERROR1);
            valido = false;
            return valido;
        } else {
            // The branch must start with a letter, digit or underscore, and may continue with
            // those or with '+', '.' or '-'. For example, "Norte-2" passes, while "Sur 1" fails on
            // the space.
            expression = "^\\w+[\\+\\.\\w-]*$";
            pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
            matcher = pattern.matcher(txtSucursal.getText().toString());
            if (!matcher.matches()) {
                txtSucursal.requestFocus();
                tituloMensaje = "ERROR";
                textoMensaje = "La sucursal no debe tener espacios.";
                showDialog(DIALOGO_ERROR1);
                valido = false;
                return valido;
            }
        }

        // Each of these fields needs only one character; their content is not checked further.
        if (txtRazonSocial.getText().length() < 1) {
            txtRazonSocial.requestFocus();
            tituloMensaje = "ERROR";
            textoMensaje = "Debe ingresar el campo de Raz\u00f3n Social.";
            showDialog(DIALOGO_ERROR1);
            valido = false;
            return valido;
        } else if (txtTelefono.getText().length() < 1) {
            txtTelefono.requestFocus();
            tituloMensaje = "ERROR";
            textoMensaje = "Debe ingresar el campo de Tel\u00e9fono";
            showDialog(DIALOGO_ERROR1);
            valido = false;
            return valido;
        } else if (txtContacto.getText().length() < 1) {
            txtContacto.requestFocus();
            tituloMensaje = "ERROR";
            textoMensaje = "Debe ingresar el campo de Contacto";
            showDialog(DIALOGO_ERROR1);
            valido = false;
            return valido;
        } else if (txtDireccion.getText().length() < 1) {
            txtDireccion.requestFocus();
            tituloMensaje = "ERROR";
            textoMensaje = "Debe ingresar el campo de Direcci\u00f3n";
            showDialog(DIALOGO_ERROR1);
            valido = false;
            return valido;
        } else if (txtEmail.getText().length() < 1) {
            txtEmail.requestFocus();
            tituloMensaje = "ERROR";
            textoMensaje = "Debe ingresar el campo de Email";
            showDialog(DIALOGO_ERROR1);
            valido = false;
            return valido;
        } else {
            expression = "^\\w+[\\+\\.\\w-]*@([\\w-]+\\.)*\\w+[\\w-]*\\.([a-z]{2,4}|\\d+)$";
            pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
            matcher = pattern.matcher(txtEmail.getText().toString());
            if (!matcher.matches()) {
                txtEmail.requestFocus();
                tituloMensaje = "ERROR";
                textoMensaje = "El Email es incorrecto.";
                showDialog(DIALOGO_ERROR1);
                valido = false;
                return valido;
            }
        }

        if (valido) {
            String query = "";
            // sqlEscapeString wraps the trimmed NIT in single quotes and doubles any quote inside
            // it, so 90'1 becomes '90''1' in the query text.
            String nit = DatabaseUtils.sqlEscapeString(txtNIT.getText().toString().trim());
            // In branch mode 0, any client with the same NIT counts as a duplicate. Otherwise only
            // a client with the same NIT and the same branch does, so one NIT can hold several
            // branches.
            if (suc == 0) {
                query = "SELECT * FROM clientes WHERE nit = " + nit;
            } else {
                if (txtSucursal.getText().length() > 0) {
                    query = "SELECT * FROM clientes WHERE nit = " + nit + " AND sucursal=" + DatabaseUtils.sqlEscapeString(txtSucursal.getText().toString());
                } else {
                    query = "SELECT * FROM clientes WHERE nit = " + nit + " AND (sucursal is null OR sucursal = '')";
                }
            }

            // Only the cursor's row count is used. The adapter is opened just around the query.
            try {
                dbVentas.open();
                cCliente = dbVentas.ejecutarQuerySelect(query);
                dbVentas.close();

                // A duplicate is reported with the ALERTA title in the same error dialog, and the
                // form keeps its values.
                if (cCliente.getCount() > 0) {
                    tituloMensaje = "ALERTA";
                    textoMensaje = "Este cliente ya se encuentra en la ruta.";
                    showDialog(DIALOGO_ERROR1);
                    valido = false;
                }
            } finally {
                cCliente.close();
            }
        }

        return valido;
    }

    /**
     * metodo para saber si un hilo ya se encuentra corriendo o no
     */
    public void validarHilos() {
        // Both shared objects are created lazily on A01_MainActivity.instance, which must already
        // exist. The sending thread is started only in the call that creates it, so later calls do
        // not start it again.
        if (A01_MainActivity.instance.gps == null) {
            A01_MainActivity.instance.gps = new GPS(this);
        }

        if (A01_MainActivity.instance.hiloEnviarDatos == null) {
            A01_MainActivity.instance.hiloEnviarDatos = new HiloEnviarDatos(
                    this
            );
            A01_MainActivity.instance.hiloEnviarDatos.start();
        }
    }

    /**
     * metodo que decide ejecutar esta actividad cuando se encuentra pausada
     */
    @Override
    protected void onResume() {
        Log.d("onResume", "3");
        validarHilos();

        instance = this;
        // Re-reads the same global settings as onCreate, so a change saved elsewhere is picked up
        // when this screen comes back. suc is not recomputed here.
        vdb = new VentasDbAdapter(this);
        vdb.open();

        ip = vdb.getStringFieldTable("global", "ip", 1);
        descargas = "descargasandroid2.php";
        cedula = vdb.getStringFieldTable("global", "cedulaVendedor", 1);
        idEmpresa = vdb.getStringFieldTable("global", "idEmpresa", 1);
        sucursal = vdb.getStringFieldTable("global", "sucursal", 1);
        vdb.close();

        super.onResume();
    }

    /**
     * metodo que decide ejecutar esta actividad cuando se encuentra reiniciada
     */
    @Override
    protected void onRestart() {
        // Same refresh as onResume. On a restart, Android calls onRestart before onResume, so this
        // refresh runs twice.
        Log.d("onResume", "3");
        validarHilos();

        instance = this;
        vdb = new VentasDbAdapter(this);
        vdb.open();

        ip = vdb.getStringFieldTable("global", "ip", 1);
        descargas = "descargasandroid2.php";
        cedula = vdb.getStringFieldTable("global", "cedulaVendedor", 1);
        idEmpresa = vdb.getStringFieldTable("global", "idEmpresa", 1);
        sucursal = vdb.getStringFieldTable("global", "sucursal", 1);
        vdb.close();

        super.onRestart();
    }

    /**
     * metodo que indica que hacer despues de enviar algun mensaje desde el hilo
     */
    final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The handler is built as a field during construction, so it belongs to the UI thread.
            // Dialogs can be opened here, while DescargaThread only posts codes to it.
            switch (msg.what) {
                // Success: the spinner closes, and the OK dialog leads on to pedidoCliente.
                case 0:
                    dismissDialog(PROGRESS_DIALOG);
                    removeDialog(PROGRESS_DIALOG);
                    tituloMensaje = "OK";
                    textoMensaje = "El prospecto ha sido creado exitosamente";
                    showDialog(DIALOGO_CONTINUAR);
                    break;

                // A failed send still opens DIALOGO_CONTINUAR, so the flow goes on to the order.
                // The client row stays saved locally with the flag it was created with.
                case 1:
                    dismissDialog(PROGRESS_DIALOG);
                    removeDialog(PROGRESS_DIALOG);
                    tituloMensaje = "ERROR en conexi\u00f3n";
                    textoMensaje = "No es posible conectar con servidor. No se puede enviar prospecto, el prospecto ser\u00e1 almacenado.";
                    showDialog(DIALOGO_CONTINUAR);
                    break;

                // Posted first by DescargaThread, before any database or network work.
                case 2:
                    showDialog(PROGRESS_DIALOG);
                    break;
            }
        }
    };

    /**
     * hilo para enviar datos de forma paralela
     */
    private class DescargaThread extends Thread {
        DescargaThread() {
            this.setName(TAG);
        }

        public void run() {
            // The spinner request goes out before the slow work. The handler runs it on the UI
            // thread once that thread is free.
            handler.sendEmptyMessage(2);

			/* Guardamos el cliente */
            VentasDbAdapter dbVentas = new VentasDbAdapter(instance);
            // id_empresa, cedula_vendedor, dia_ruta and sucursal are read from shared storage
            // here, not from the fields loaded in onCreate.
            InternalStorage internalStorage = new InternalStorage(context);
            dbVentas.open();
            // The client is saved locally before any network call, with the boolean argument set
            // to true. Only a reply of "1" later calls updateProspecto with false. dia_ruta must
            // parse as an integer.
            long idCliente = dbVentas.createCliente(

                    internalStorage.getInfoCompartido("gestion_ventas",
                            "id_empresa"), txtNIT.getText().toString().trim(),
                    txtRazonSocial.getText().toString(), txtContacto.getText()
                            .toString(), txtTelefono.getText().toString().trim(),
                    txtDireccion.getText().toString(), txtEmail.getText()
                            .toString(), "", 0, true, txtSucursal.getText()
                            .toString(),
                    Integer.parseInt(internalStorage.getInfoCompartido("gestion_ventas",
                            "dia_ruta"))
            );

            dbVentas.close();

            Log.d(TAG,
                    "*********************Idcliente "
                            + idCliente);

            // The local id is kept under id_cliente, and the same value is used for the update
            // after a successful send.
            internalStorage.setInfoCompartido("gestion_ventas", "id_cliente",
                    String.valueOf(idCliente));

			/* Enviar los datos del cliente al servidor */
            String url = A01_MainActivity.instance.IP
                    + A01_MainActivity.instance.DESCARGAS + "?opcion=7"
                    + "&empresa="
                    + internalStorage.getInfoCompartido("gestion_ventas",
                    "id_empresa") + "&vendedor="
                    + internalStorage.getInfoCompartido("gestion_ventas",
                    "cedula_vendedor") + "&diaruta="
                    + internalStorage.getInfoCompartido("gestion_ventas",
                    "dia_ruta") + "&nombre="
                    + (A01_MainActivity.instance.ValidarCaracteres(txtRazonSocial
                    .getText().toString().replace(' ', '_')))
                    + "&direccion="
                    + A01_MainActivity.instance
                    .ValidarCaracteres(txtDireccion.getText()
                            .toString().replace(' ', '_')) + "&telefono="
                    + Uri.encode(txtTelefono.getText().toString().trim()) + "&contacto="
                    + A01_MainActivity.instance
                    .ValidarCaracteres(txtContacto.getText()
                            .toString().replace(' ', '_')) + "&nit="
                    + Uri.encode(txtNIT.getText().toString().trim()) + "&email="
                    + A01_MainActivity.instance
                    .ValidarCaracteres(txtEmail.getText().toString());

            // The branch is added to the URL only when the stored sucursal setting equals 1. Any
            // other number leaves it out, and a non-numeric value makes parseInt throw.
            if (Integer.parseInt(internalStorage.getInfoCompartido("gestion_ventas", "sucursal")) == 1) {
                url += "&sucursal="
                        + A01_MainActivity.instance
                        .ValidarCaracteres(txtSucursal.getText()
                                .toString().replace(' ', '_'));
            }

            // The request is a GET with opcion=7 on A01_MainActivity's IP plus DESCARGAS. Name,
            // address, contact and branch have spaces turned into '_' before ValidarCaracteres, so
            // "Tienda La 14" is passed on as "Tienda_La_14". Phone and NIT go through Uri.encode
            // instead, and email is passed to ValidarCaracteres without that replacement.
            Conexion con = new Conexion();
            String rta = con.get(url);

            // Only a reply that trims to exactly "1" counts as success. On success, the local
            // client is updated with updateProspecto(idCliente, false) before code 0 is posted.
            if (rta.trim().equals("1")) {
                dbVentas.open();
                dbVentas.updateProspecto(idCliente, false);
                dbVentas.close();
                handler.sendEmptyMessage(0);
            } else {
                // Any other reply, including an empty one, posts code 1. The send is not retried
                // here.
                handler.sendEmptyMessage(1);
            }
        }
    }
}
