/*
 * JPA entity that grants one authority string to one user. Many authorities can point to the same
 * user.
 */
package com.dalralin.backup.server.om.entity;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

@Entity
public class Authority {
   public enum AllowedAuthority {
      /**
       * ADMIN maps to the role name "ROLE_ADMIN".
       */
      ADMIN("ROLE_ADMIN");

      private final String roleName;

      AllowedAuthority(String roleName) {
         this.roleName = roleName;
      }

      public String getRoleName() {
         return roleName;
      }
   }

   @Id
   @GeneratedValue
   private Long id;
   /**
    * Owning side of User.grantedAuthorities, which is mapped by this field.
    */
   @ManyToOne
   private User user;
   private String authority;

   /**
    * No-argument constructor for JPA.
    */
   protected Authority() {
   }

   public Authority(User user, String authority) {
      this.user = user;
      this.authority = authority;
   }
}
