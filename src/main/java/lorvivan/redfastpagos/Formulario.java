package lorvivan.redfastpagos;

// Actualizacion de datos del cliente: su clave, con el OTP de ActualizarDatos.
public class Formulario extends cambioclave {
}
