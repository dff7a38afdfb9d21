package com.evdero.common.response;

// Stand-in for the host application's API: the answer of a web job.

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class Result<T> {

  /** 200 on success. */
  private int code;
  private String msg;
  private T data;
}
