package arranque;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.fenlatra.gestionventas.A01_MainActivity;
import com.fenlatra.gestionventas.A10_Configuracion;
import com.fenlatra.gestionventas.R;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * The host's part, as a device does it: Robolectric creates the app's own Application from the
 * manifest, grants the permissions the manifest asks for (install-time grants, target SDK 22),
 * launches the launcher activity and, when an activity starts another, starts it. Run by the
 * README's start command, which prints the texts of the visible views.
 */
public class Arranque {

	public static void main(String[] args) {
		for (Failure f : JUnitCore.runClasses(Pantalla.class).getFailures()) {
			System.out.println(f.getTrace());
			System.exit(1);
		}
		// The app's own threads (sender, GPS) would keep the JVM up, as on a device.
		System.exit(0);
	}

	/**
	 * The device: launches the app and prints its first screen. With -Dgateway=HOST:PORT (the
	 * stand-in server) and -Dempresa, -Dclave it then does as a user: sets gateway 1 through
	 * "Configurar", logs in and prints the route screen.
	 */
	@RunWith(RobolectricTestRunner.class)
	public static class Pantalla {
		@Test
		public void arrancar() {
			A01_MainActivity a01 = (A01_MainActivity) lanzar();
			System.out.println(textos(a01));
			String gateway = System.getProperty("gateway", "");
			if (!gateway.isEmpty()) {
				A10_Configuracion a10 = abrirConfiguracion(a01, "723235");
				((EditText) a10.findViewById(R.id.p10_edt_gateway1)).setText(gateway);
				a10.findViewById(R.id.p10_btn_ok).performClick();
				ingresar(a01, System.getProperty("empresa", ""), System.getProperty("clave", ""));
				esperar(() -> shadowOf(a01).peekNextStartedActivity() != null || avisoVisible(), 60000);
				Intent siguiente = shadowOf(a01).getNextStartedActivity();
				Activity pantalla = siguiente == null ? a01 : iniciar(siguiente);
				esperar(Arranque::avisoVisible, 60000);
				System.out.println(textos(pantalla));
			}
		}
	}

	/** Menu "Configurar" with a code; A10 when the code is the right one. */
	public static A10_Configuracion abrirConfiguracion(A01_MainActivity a01, String codigo) {
		shadowOf(a01).clickMenuItem(1);
		AlertDialog d = dialogo();
		((EditText) d.findViewById(R.id.p01_edt_codigo)).setText(codigo);
		pulsar(d, DialogInterface.BUTTON_POSITIVE);
		return codigo.equals("723235") ? (A10_Configuracion) siguiente(a01) : null;
	}

	/** Whether a dialog other than a progress one is on the screen. */
	public static boolean avisoVisible() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		return d != null && d.isShowing() && !(d instanceof ProgressDialog);
	}

	/** Types the credentials and presses Aceptar. */
	public static void ingresar(A01_MainActivity a01, String empresa, String clave) {
		((EditText) a01.findViewById(R.id.p01_edt_Usuario)).setText(empresa);
		((EditText) a01.findViewById(R.id.p01_edt_Clave)).setText(clave);
		a01.findViewById(R.id.p01_btn_Aceptar).performClick();
	}

	/** The latest alert dialog, once there is one. */
	public static AlertDialog dialogo() {
		esperar(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 30000);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	public static void pulsar(AlertDialog d, int boton) {
		d.getButton(boton).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Installs the app as the device does and starts the activity of its launcher icon. */
	public static Activity lanzar() {
		Application app = RuntimeEnvironment.getApplication();
		try {
			PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(),
					PackageManager.GET_PERMISSIONS);
			shadowOf(app).grantPermissions(info.requestedPermissions);
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException(e);
		}
		// A device with Bluetooth on, so no system dialog asks for it.
		BluetoothAdapter.getDefaultAdapter().enable();
		return iniciar(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
	}

	/** Starts the activity an Intent names and brings it to the screen. */
	public static Activity iniciar(Intent intent) {
		try {
			Class<? extends Activity> clase = Class.forName(intent.getComponent().getClassName())
					.asSubclass(Activity.class);
			return Robolectric.buildActivity(clase, intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Starts the activity that the given one asked for, waiting for it up to 30 s. */
	public static Activity siguiente(Activity desde) {
		Intent[] intent = new Intent[1];
		esperar(() -> (intent[0] = shadowOf(desde).getNextStartedActivity()) != null, 30000);
		return iniciar(intent[0]);
	}

	/** Runs the main looper until the condition holds, as the device's main thread would. */
	public static void esperar(BooleanSupplier condicion, long maximoMs) {
		long fin = System.currentTimeMillis() + maximoMs;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condicion.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > fin) {
				throw new AssertionError("Tiempo de espera agotado");
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	/** The texts of the visible views of an activity and of the dialogs it shows. */
	public static String textos(Activity activity) {
		shadowOf(Looper.getMainLooper()).idle();
		StringBuilder sb = new StringBuilder();
		recorrer(activity.getWindow().getDecorView(), sb);
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d.isShowing()) {
				recorrer(d.getWindow().getDecorView(), sb);
			}
		}
		return sb.toString();
	}

	private static void recorrer(View v, StringBuilder sb) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			sb.append(((TextView) v).getText()).append('\n');
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				recorrer(((ViewGroup) v).getChildAt(i), sb);
			}
		}
	}
}
