/*
 * JPA entity stored in table USERS, with a unique, non-null username. Its authorities load
 * eagerly. They are saved and deleted with the user, and an authority removed from the list is
 * deleted as an orphan.
 */
package com.dalralin.backup.server.om.entity;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.Table;

@Entity
@Table(name = "USERS")
public class User {
   @Id
   @GeneratedValue
   private Long id;
   @Column(unique = true, nullable = false)
   private String username;
   private String password;
   private boolean enabled;
   /**
    * The foreign key lives in Authority.user; this side only mirrors it.
    */
   @OneToMany(mappedBy = "user", cascade = CascadeType.ALL, orphanRemoval = true, fetch = FetchType.EAGER)
   private List<Authority> grantedAuthorities = new ArrayList<>();

   public void setUsername(String username) {
      this.username = username;
   }

   public void setPassword(String password) {
      this.password = password;
   }

   public void setEnabled(boolean enabled) {
      this.enabled = enabled;
   }

   public void setGrantedAuthorities(List<Authority> grantedAuthorities) {
      // The list instance is kept, and only its contents are replaced, so the persistence provider
      // can see the removed authorities as orphans. Passing this entity's own list empties it,
      // because clear runs before addAll.
      this.grantedAuthorities.clear();
      this.grantedAuthorities.addAll(grantedAuthorities);
   }
}
