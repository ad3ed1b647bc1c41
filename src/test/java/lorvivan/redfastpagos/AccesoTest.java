/*
 * Robolectric tests of the acceso login screen, built on PruebaBase, which grants every permission
 * and runs AsyncTasks at once. They check the version label and the permission request made at
 * start, and that the web mode toggle is stored and restored. They also check the Toast for each
 * refused login, that a coarse location grant is enough to reach loader, and that a remembered
 * session opens menu directly.
 */
package lorvivan.redfastpagos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.Test;
import org.robolectric.Robolectric;

public class AccesoTest extends PruebaBase {

    @Test
    public void inicioMuestraLaVersionYPidePermisos() {
        // With the permissions denied, acceso asks for them, and that request is the next started
        // activity.
        shadowOf(app).denyPermissions(PERMISOS);
        acceso a = Robolectric.setupActivity(acceso.class);
        assertEquals("Version 2.0", ((TextView) a.findViewById(R.id.txversion)).getText().toString());
        String[] pedidos = shadowOf(app).getNextStartedActivity().getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, pedidos[0]);
    }

    @Test
    public void elModoSeGuardaAlReiniciar() {
        ((ToggleButton) Robolectric.setupActivity(acceso.class).findViewById(R.id.toggBtn)).setChecked(true);
        assertTrue(account.isWEB());
        assertTrue(((ToggleButton) Robolectric.setupActivity(acceso.class).findViewById(R.id.toggBtn)).isChecked());
    }

    @Test
    public void revisaPermisosUbicacionYCampos() {
        acceso a = Robolectric.setupActivity(acceso.class);
        ingresar(a, "ana", "clave1");
        // No location has been simulated yet, so this attempt is refused; abrirAcceso supplies
        // one.
        assertEquals("Intente de nuevo", ultimoToast());
        a = abrirAcceso();
        ingresar(a, "ana", "c");
        // A one-character password is refused like an empty field; the expected text ends with a
        // space.
        assertEquals("¡No Se Aceptan Campos Vacios! ", ultimoToast());
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        ingresar(a, "ana", "clave1");
        assertEquals("Acepte los permisos", ultimoToast());
        // siguienteIntent skips permission requests, so null means no screen was opened.
        assertNull(siguienteIntent());
    }

    @Test
    public void ubicacionAproximadaConcedidaAlPedirla() {
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        acceso a = Robolectric.setupActivity(acceso.class);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // The user's answer is simulated by calling the callback directly, with fine location
        // denied and coarse location granted.
        a.onRequestPermissionsResult(123, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        ingresar(ubicar(a), "ana", "clave1");
        siguiente(loader.class);
    }

    @Test
    public void sesionRecordadaAbreElMenu() {
        account.setRecovery(true);
        account.setPassword("clave1");
        Robolectric.setupActivity(acceso.class);
        siguiente(menu.class);
    }
}
