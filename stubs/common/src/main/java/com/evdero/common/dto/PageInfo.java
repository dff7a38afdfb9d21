package com.evdero.common.dto;

// Stand-in for the host application's API: one page of a longer list.

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

@Data
public class PageInfo<T> {

  private int currentPage;
  private int pageSize;
  private int totalPage;
  private long totalNum;
  private List<T> list = new ArrayList<>();
}
