package renrelio.whatsapp.semaphore;

/**
 * One round head in EnvioMensajes' row, keyed by the sender's name.
 */
public class Cabeza {

    String nombre;

    public String getNombre() {
        return nombre;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }
}
