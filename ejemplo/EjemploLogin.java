/*
 * Performs a JAAS login from the command line: the arguments are the configuration entry, the user
 * name and the password. A callback handler passes the name and password to the login modules, and
 * the subject's principals are printed on success, otherwise the failure message.
 */
import java.security.Principal;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

// Hace lo que el servidor: login con la entrada de jaas.conf (el dominio de seguridad)
public class EjemploLogin {

  public static void main(String[] args) {
    // Fewer than three arguments end in ArrayIndexOutOfBoundsException before any login is tried.
    String entrada = args[0];
    String nombre = args[1];
    char[] password = args[2].toCharArray();
    CallbackHandler handler = callbacks -> {
      for (Callback callback : callbacks) {
        if (callback instanceof NameCallback)
          ((NameCallback) callback).setName(nombre);
        else
          ((PasswordCallback) callback).setPassword(password);
      }
    };
    try {
      LoginContext contexto = new LoginContext(entrada, handler);
      contexto.login();
      for (Principal principal : contexto.getSubject().getPrincipals())
        System.out.println("Principal: " + principal);
    } catch (LoginException e) {
      System.out.println("Login fallido: " + e.getMessage());
    }
  }
}
