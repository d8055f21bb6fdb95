/*
 * Mutable holder for one chat head's state: its view, number, screen position, user picture, a
 * colour string, an estado string and lists of messages, states and long values. Getters return
 * the stored references and setters replace them, so anyone holding the same list sees every
 * change.
 */
package renrelio.whatsapp.semaphore;

import android.graphics.Bitmap;
import android.view.View;

import java.util.ArrayList;

public class ChatHead {

    View vista;

    String estado;
    ArrayList<String> arrayEstado;
    ArrayList<String> arrayMensaje;

    ArrayList<Long> arrayTiempos;

    String color;

    int numero;

    Bitmap imgUsuario;

    /**
     * Both coordinates start at 0 until their setters run.
     */
    int posicionX;

    int posicionY;

    /**
     * Sets estado to "OFF" but leaves vista, color and every list null, unlike the three-argument
     * constructor.
     */
    public ChatHead() {
        this.estado = "OFF";
    }

    /**
     * Keeps the caller's list itself, so later edits to it show here; arrayEstado and arrayTiempos
     * stay null until set.
     */
    public ChatHead(View vista,int numero,ArrayList<String> arrayMensaje) {
        this.vista = vista;
        this.numero = numero;
        this.arrayMensaje = arrayMensaje;
        this.estado = "OFF";
        // Colour is kept as a hex string.
        this.color = "#189d0e";
    }

    public android.graphics.Bitmap getImgUsuario() {
        return imgUsuario;
    }

    public void setImgUsuario(android.graphics.Bitmap imgUsuario) {
        this.imgUsuario = imgUsuario;
    }

    public ArrayList<Long> getArrayTiempos() {
        return arrayTiempos;
    }

    public void setArrayTiempos(ArrayList<Long> arrayTiempos) {
        this.arrayTiempos = arrayTiempos;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public ArrayList<String> getArrayEstado() {
        return arrayEstado;
    }

    public void setArrayEstado(ArrayList<String> arrayEstado) {
        this.arrayEstado = arrayEstado;
    }

    public String getEstado() {
        return estado;
    }

    public void setEstado(String estado) {
        this.estado = estado;
    }

    public View getVista() {
        return vista;
    }

    public void setVista(View vista) {
        this.vista = vista;
    }

    public int getNumero() {
        return numero;
    }

    public void setNumero(int numero) {
        this.numero = numero;
    }

    /**
     * Returns the stored list, not a copy.
     */
    public ArrayList<String> getArrayMensaje() {
        return arrayMensaje;
    }

    public void setArrayMensaje(ArrayList<String> arrayMensaje) {
        this.arrayMensaje = arrayMensaje;
    }

    public int getPosicionX() {
        return posicionX;
    }

    public void setPosicionX(int posicionX) {
        this.posicionX = posicionX;
    }

    public int getPosicionY() {
        return posicionY;
    }

    public void setPosicionY(int posicionY) {
        this.posicionY = posicionY;
    }
}
