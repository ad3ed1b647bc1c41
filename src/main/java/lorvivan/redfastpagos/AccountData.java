/*
 * Keeps the login state (user, password, session token, web mode and flags) in the private
 * preferences file named AccountData. Every instance works on that same file, so a value saved on
 * one screen is read back on the next.
 */
package lorvivan.redfastpagos;

import android.content.Context;
import android.content.SharedPreferences;

public class AccountData {
    private final SharedPreferences datos;
    private final String phone;

    private AccountData(Context context) {
        datos = context.getSharedPreferences("AccountData", Context.MODE_PRIVATE);
        phone = context.getString(R.string.numero_servicio);
    }

    /**
     * Returns a new wrapper on each call; the object itself holds no state beyond the preferences
     * handle and the phone number.
     */
    public static AccountData getInstance(Context context) {
        return new AccountData(context);
    }

    private String leer(String clave) {
        // A missing key reads as an empty string, never null.
        return datos.getString(clave, "");
    }

    private void guardar(String clave, String valor) {
        // apply() updates the in-memory values at once and writes them to disk in the background;
        // a null value removes the key.
        datos.edit().putString(clave, valor).apply();
    }

    public String getPhone() { return phone; }

    public String getFirstRun() { return leer("firstRun"); }

    public void setFirstRun(String firstRun) { guardar("firstRun", firstRun); }

    public boolean isWEB() { return datos.getBoolean("web", false); }

    public void setWEB(boolean web) { datos.edit().putBoolean("web", web).apply(); }

    public boolean isRecovery() { return datos.getBoolean("recovery", false); }

    public void setRecovery(boolean recovery) { datos.edit().putBoolean("recovery", recovery).apply(); }

    public String getPassword() { return leer("password"); }

    public void setPassword(String password) { guardar("password", password); }

    public String getUser() { return leer("user"); }

    public void setUser(String user) { guardar("user", user); }

    public String getToken() { return leer("token"); }

    public void setToken(String token) { guardar("token", token); }

    public void setSolicitaOTP(String solicitaOTP) { guardar("solicitaOTP", solicitaOTP); }

    public String getActualizarDatos() { return leer("actualizarDatos"); }

    public void setActualizarDatos(String actualizarDatos) { guardar("actualizarDatos", actualizarDatos); }
}
