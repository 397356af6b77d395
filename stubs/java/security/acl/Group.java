// Stand-in de java.security.acl.Group, quitado en JDK 14 y aun usado por PicketBox: solo lo que implementa SimpleGroup.
package java.security.acl;

import java.security.Principal;
import java.util.Enumeration;

public interface Group extends Principal {
  boolean addMember(Principal user);

  boolean removeMember(Principal user);

  boolean isMember(Principal member);

  Enumeration<? extends Principal> members();
}
