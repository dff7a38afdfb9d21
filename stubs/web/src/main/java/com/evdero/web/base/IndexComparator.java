package com.evdero.web.base;

// Stand-in for the host application's API: orders indexes primary first, then unique, then by name.

import com.evdero.common.dto.DbTable;

import java.util.Comparator;

public class IndexComparator implements Comparator<DbTable.Index> {

  private static final Comparator<DbTable.Index> ORDER = Comparator
          .comparing((DbTable.Index i) -> !i.isPrimaryIndex())
          .thenComparing(i -> !i.isUnique())
          .thenComparing(DbTable.Index::getIndexName, Comparator.nullsLast(Comparator.naturalOrder()));

  @Override
  public int compare(DbTable.Index a, DbTable.Index b) {

    return ORDER.compare(a, b);
  }
}
