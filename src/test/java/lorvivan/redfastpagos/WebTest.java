/*
 * Web login tests against the SOAP server of stubs/ServidorWS.java, which is run once per class as
 * a separate java process on a free local port. Its first output line signals that it is
 * listening, and ws.url points AsyncCallWS at it; each later line carries an OTP that otp() reads.
 * The tests cover a wrong login and a plain one, a login with an OTP, and a data update that
 * changes the password until its used token closes the session.
 */
package lorvivan.redfastpagos;

import static org.junit.Assert.assertEquals;

import android.view.View;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;

// Contra el servicio de stubs/ (ServidorWS), en un puerto libre de esta maquina
public class WebTest extends PruebaBase {
    static Process servidor;
    /**
     * This is the merged stdout and stderr of the server, read in order by iniciarServidor and
     * otp().
     */
    static BufferedReader salida;

    @BeforeClass
    public static void iniciarServidor() throws Exception {
        int puerto;
        try (ServerSocket libre = new ServerSocket(0)) {
            // Port 0 lets the system pick a free port, which the server binds after this socket
            // closes.
            puerto = libre.getLocalPort();
        }
        servidor = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/ServidorWS.java", "" + puerto)
                .redirectErrorStream(true).start();
        salida = new BufferedReader(new InputStreamReader(servidor.getInputStream()));
        // Blocks until the start line, which the server prints only after it starts listening.
        salida.readLine();
        System.setProperty("ws.url", "http://127.0.0.1:" + puerto + "/");
    }

    @AfterClass
    public static void detenerServidor() {
        servidor.destroy();
    }

    // el OTP que el servicio imprimio en lugar de enviarlo
    static String otp() throws Exception {
        // Blocks until the next printed line, "OTP usuario codigo", and takes its last word.
        String[] linea = salida.readLine().split(" ");
        return linea[linea.length - 1];
    }

    void accederPorWeb(String usuario, String clave) {
        // Web mode makes acceso log in through the SOAP service instead of by SMS.
        account.setWEB(true);
        ingresar(abrirAcceso(), usuario, clave);
    }

    @Test
    public void accesoSinOtpYClaveIncorrecta() {
        accederPorWeb("ana", "mala");
        assertEquals("Datos Incorrectos", ultimoToast());
        accederPorWeb("ana", "clave1");
        siguiente(menu.class);
        assertEquals("clave1", account.getPassword());
    }

    @Test
    public void accesoConOtp() throws Exception {
        accederPorWeb("beto", "clave2");
        ValidarToken v = siguiente(ValidarToken.class);
        // The OTP was printed during the login, so its line is already waiting.
        String otp = otp();
        pulsar(v, R.id.btnValidar);
        assertEquals("¡No Se Aceptan Campos Vacios!", ultimoToast());
        escribir(v, R.id.txOTP, "x" + otp);
        pulsar(v, R.id.btnValidar);
        assertEquals("OTP incorrecto", ultimoToast());
        escribir(v, R.id.txOTP, otp);
        pulsar(v, R.id.btnValidar);
        siguiente(menu.class);
        assertEquals("clave2", account.getPassword());
    }

    @Test
    public void actualizarDatosCambiaLaClave() throws Exception {
        accederPorWeb("carla", "clave3");
        cambioclave f = siguiente(Formulario.class);
        pulsar(f, R.id.btn_solicitar_otp);
        assertEquals("OTP enviado a su telefono", ultimoToast());
        assertEquals(View.VISIBLE, f.findViewById(R.id.btnCclave).getVisibility());
        cambiar(f, "clave3", "nueva3", "nueva3", "¡No Se Aceptan Campos Vacios!");
        escribir(f, R.id.tx_otp, otp());
        pulsar(f, R.id.btnCclave);
        assertEquals("Cambio de Clave, Realizada", ultimoToast());
        // el mismo token de actualizacion otra vez: caducado, la sesion se cierra
        cambiar(f, "nueva3", "otra3", "otra3", "ERROR OTP CADUCADO, CIERRE SESION Y VUELVA A INGRESAR");
        siguiente(acceso.class);
        // The refused update token ends the session: acceso opens and the saved password is
        // cleared.
        assertEquals("", account.getPassword());
        accederPorWeb("carla", "nueva3");
        siguiente(Formulario.class);
    }
}
