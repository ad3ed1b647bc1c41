/*
 * Robolectric tests of the SMS login and of the password change by SMS. accederPorSms logs in
 * through acceso, checks the message sent to the service number and opens loader. responder builds
 * a GSM SMS-DELIVER PDU from that number and hands it to every receiver registered for
 * SMS_RECEIVED, which is how loader and cambioclave get their replies. The tests cover welcome and
 * refused replies, the one-time filling of the login fields, the menu link and each password
 * change step.
 */
package lorvivan.redfastpagos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

public class SmsTest extends PruebaBase {

    // Entrega un SMS del servicio (pdu GSM SMS-DELIVER, texto UCS2) a los receptores, con la pantalla como contexto
    void responder(Activity a, String texto) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        // The sender digits are the service number without its first character, padded with F to
        // an even count; for example, "+123" becomes "123F".
        String numero = account.getPhone().substring(1) + "F";
        pdu.write(0);
        pdu.write(4);
        // The address length counts digits, so the F pad is left out: 4 characters give 3.
        pdu.write(numero.length() - 1);
        pdu.write(0x91);
        for (int i = 0; i + 1 < numero.length(); i += 2) {
            // Each digit pair is written swapped as one byte, so "12" gives 0x21 and the F pad
            // ends up in the high half of the last byte.
            pdu.write(Integer.parseInt("" + numero.charAt(i + 1) + numero.charAt(i), 16));
        }
        pdu.writeBytes(new byte[]{0, 8, 0x62, 0x10, 0x10, 0, 0, 0, 0});
        byte[] cuerpo = texto.getBytes(StandardCharsets.UTF_16BE);
        // The length byte counts bytes of UTF-16 text, two per character; write keeps only the low
        // 8 bits, so texts must stay at 127 characters or fewer.
        pdu.write(cuerpo.length);
        pdu.writeBytes(cuerpo);
        Intent sms = new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
                .putExtra("pdus", new Object[]{pdu.toByteArray()}).putExtra("format", "3gpp");
        for (BroadcastReceiver r : shadowOf(app).getReceiversForIntent(sms)) {
            // Receivers are called directly with the given screen as context, so the reply is
            // handled before responder returns.
            r.onReceive(a, sms);
        }
    }

    ShadowSmsManager.TextSmsParams enviado() {
        return shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
    }

    loader accederPorSms() {
        ingresar(abrirAcceso(), "ana", "clave1");
        assertEquals(account.getPhone(), enviado().getDestinationAddress());
        assertEquals("ACCESO clave1 ana 3", enviado().getText());
        return siguiente(loader.class);
    }

    @Test
    public void accesoPorSmsBienvenido() {
        responder(accederPorSms(), "Bienvenido ana");
        siguiente(menu.class);
        assertEquals("clave1", account.getPassword());
        assertEquals("ana", account.getUser());
    }

    @Test
    public void otraRespuestaVuelveAlAcceso() {
        loader l = accederPorSms();
        responder(l, "Usuario bloqueado");
        assertEquals("Usuario bloqueado", ultimoToast());
        assertTrue(l.isFinishing());
        assertNull(siguienteIntent());
        // A refused reply saves nothing, so the password is still unset.
        assertEquals("", account.getPassword());
    }

    @Test
    public void primerInicioLlenaLosCamposUnaVez() {
        accederPorSms();
        acceso a = Robolectric.setupActivity(acceso.class);
        assertEquals("ana", ((EditText) a.findViewById(R.id.txUsuario)).getText().toString());
        assertEquals("clave1", ((EditText) a.findViewById(R.id.txClave)).getText().toString());
        a = Robolectric.setupActivity(acceso.class);
        // The fields are filled only on the first start after an SMS login; the next start shows
        // them empty.
        assertEquals("", ((EditText) a.findViewById(R.id.txUsuario)).getText().toString());
    }

    @Test
    public void menuAbreCambioClave() {
        pulsar(Robolectric.setupActivity(menu.class), R.id.btnCambioClave);
        siguiente(cambioclave.class);
    }

    @Test
    public void cambioDeClavePorSms() {
        account.setPassword("vieja");
        cambioclave c = Robolectric.setupActivity(cambioclave.class);
        cambiar(c, "", "nueva", "nueva", "¡No Se Aceptan Campos Vacios!");
        cambiar(c, "mala", "nueva", "nueva", "¡Clave ingresada es incorrecta!");
        // A wrong current password also clears the new password field.
        assertEquals("", ((EditText) c.findViewById(R.id.txcontrasenia)).getText().toString());
        cambiar(c, "vieja", "nueva", "otra", "¡Claves Diferentes, Verifique!");
        cambiar(c, "vieja", "nueva", "nueva", "Cambio de Clave, Realizada. ¡Espere Respuesta!");
        assertEquals("CAMBIOCLAVE vieja nueva", enviado().getText());
        assertEquals(account.getPhone(), enviado().getDestinationAddress());
        assertFalse(c.findViewById(R.id.et_pass).isEnabled());
        responder(c, "Clave modificada con exito");
        // The new password is stored only once the service reply arrives.
        assertEquals("nueva", account.getPassword());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        siguiente(menu.class);
    }

    @Test
    public void regresarAbreElMenu() {
        cambioclave c = Robolectric.setupActivity(cambioclave.class);
        pulsar(c, R.id.btnRegresarcc);
        assertTrue(c.isFinishing());
        siguiente(menu.class);
    }
}
