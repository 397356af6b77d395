/*
 * Mutable bean pairing a user name and password with the Principal obtained for them; toString
 * prints the name and identity but never the password.
 */
package gob.sat.poc.login.model;

import java.security.Principal;

public class Usuario {

  private String nombre;
  private String password;
  /**
   * Stays null until setIdentidad is called.
   */
  private Principal identidad;

  public String getNombre() {
    return nombre;
  }

  public void setNombre(String nombre) {
    this.nombre = nombre;
  }

  public String getPassword() {
    return password;
  }

  public void setPassword(String password) {
    this.password = password;
  }

  public Principal getIdentidad() {
    return identidad;
  }

  public void setIdentidad(Principal identidad) {
    this.identidad = identidad;
  }

  // Sin el password
  @Override
  public String toString() {
    return "Usuario[nombre=" + nombre + ", identidad=" + identidad + "]";
  }
}
