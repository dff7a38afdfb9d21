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

  /**
   * Sets what every builder holds. data(...) lives in this non-generic class, so that it keeps its
   * type even on a raw Builder: new Result.Builder(200).data(list).build() is a Result of the list.
   */
  public abstract static class BaseBuilder {

    int code;
    String msg;
    Object data;

    public <D> Builder<D> data(D data) {

      Builder<D> builder = new Builder<>(code);
      builder.msg = msg;
      builder.data = data;
      return builder;
    }
  }

  /** Builds a result with a code, a message and data. */
  public static class Builder<T> extends BaseBuilder {

    public Builder(int code) {

      this.code = code;
    }

    public Builder<T> msg(String msg) {

      this.msg = msg;
      return this;
    }

    @SuppressWarnings("unchecked")
    public Result<T> build() {

      return new Result<>(code, msg, (T) data);
    }
  }
}
