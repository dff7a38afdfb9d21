package com.evdero.common.dto;

// Stand-in for the host application's API: a PL/SQL package with its routines.

import com.evdero.common.enums.ObjectType;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

@Data
@EqualsAndHashCode(callSuper = true)
public class DbPackage extends DbObject {

  private List<DbRoutine> routines = new ArrayList<>();

  /** A procedure or function of a package. */
  @Data
  @NoArgsConstructor
  @EqualsAndHashCode(callSuper = true)
  public static class DbRoutine extends DbObject {

    private List<DbArgument> arguments = new ArrayList<>();

    public DbRoutine(ObjectType type) {

      setObjectType(type);
    }

    /** An argument of a routine; position 0 holds a function's return value. */
    @Data
    public static class DbArgument {

      private String argumentName;
      private String dataType;
      private String inOut;
      private Integer position;
      private Integer sequence;
    }
  }
}
