package lorvivan.redfastpagos;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Toast;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

// Lo comun de las pruebas: la app con sus permisos y AsyncTask en el hilo que lo ejecuta.
@RunWith(RobolectricTestRunner.class)
public abstract class PruebaBase {
    static final String[] PERMISOS = {Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS,
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION};
    Application app;
    AccountData account;

    @Before
    public void preparar() {
        app = RuntimeEnvironment.getApplication();
        account = AccountData.getInstance(app);
        shadowOf(app).grantPermissions(PERMISOS);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    // acceso abierto, con la ubicacion ya recibida
    acceso abrirAcceso() {
        return ubicar(Robolectric.setupActivity(acceso.class));
    }

    // la ubicacion de la red llega a acceso
    acceso ubicar(acceso a) {
        Location ubicacion = new Location(LocationManager.NETWORK_PROVIDER);
        ubicacion.setLatitude(-17.78);
        ubicacion.setLongitude(-63.18);
        shadowOf(a.getSystemService(LocationManager.class)).simulateLocation(ubicacion);
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    void ingresar(acceso a, String usuario, String clave) {
        escribir(a, R.id.txUsuario, usuario);
        escribir(a, R.id.txClave, clave);
        pulsar(a, R.id.btnEnviar);
    }

    static void escribir(Activity a, int id, String texto) {
        ((EditText) a.findViewById(id)).setText(texto);
    }

    static void pulsar(Activity a, int id) {
        a.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    // cambio de clave: clave actual, nueva y su confirmacion, y el mensaje que se espera
    static void cambiar(cambioclave c, String vieja, String nueva, String confirmacion, String mensaje) {
        escribir(c, R.id.et_pass, vieja);
        escribir(c, R.id.txcontrasenia, nueva);
        escribir(c, R.id.txcontraseniaconfir, confirmacion);
        pulsar(c, R.id.btnCclave);
        org.junit.Assert.assertEquals(mensaje, ultimoToast());
    }

    // la pantalla que se abrio despues, sin contar las solicitudes de permisos
    Intent siguienteIntent() {
        Intent intent;
        do {
            intent = shadowOf(app).getNextStartedActivity();
        } while (intent != null && intent.getComponent() == null);
        return intent;
    }

    // la pantalla que se abrio despues, ya creada
    <T extends Activity> T siguiente(Class<T> pantalla) {
        Intent intent = siguienteIntent();
        org.junit.Assert.assertEquals(pantalla.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(pantalla, intent).setup().get();
    }

    // el texto del ultimo Toast, tambien del que usa la vista R.layout.toast
    static String ultimoToast() {
        Toast t = ShadowToast.getLatestToast();
        return t.getView() != null ? ((android.widget.TextView) t.getView().findViewById(R.id.text)).getText().toString()
                : ShadowToast.getTextOfLatestToast();
    }
}
