package com.evdero.common.dto;

// Stand-in for the host application's API: a LOB cell, with the first bytes of its content.

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class BlobClip {

  private String sessionId;
  /** Id under which the whole value is read with the worker's getDataInputStream. */
  private String blobId;
  private int type;
  private byte[] content;
  private boolean fullLoaded;

  public BlobClip(byte[] content) {

    this.content = content;
    this.fullLoaded = true;
  }

  public BlobClip(String sessionId, String blobId) {

    this.sessionId = sessionId;
    this.blobId = blobId;
  }
}
