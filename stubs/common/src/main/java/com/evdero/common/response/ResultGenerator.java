package com.evdero.common.response;

// Stand-in for the host application's API: builds job answers.

public final class ResultGenerator {

  public static final int OK = 200;
  public static final int FAILED = 500;

  private ResultGenerator() {
  }

  public static <T> Result<T> genOkResult() {

    return new Result<>(OK, "success", null);
  }

  public static <T> Result<T> genOkResult(T data) {

    return new Result<>(OK, "success", data);
  }

  public static <T> Result<T> genFailedResult(String msg) {

    return new Result<>(FAILED, msg, null);
  }

  public static <T> Result<T> genFailedResult(String msg, T data) {

    return new Result<>(FAILED, msg, data);
  }
}
