/*
 * Callback through which AsyncCallWS returns a reply and its action tag.
 */
package lorvivan.redfastpagos;

public interface AsyncResponse {
    void processFinish(String output, String accion);
}
