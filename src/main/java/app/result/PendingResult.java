package app.result;

import contract.ResultContract;

public final class PendingResult {
  public final SegmentUploadTask callback;
  public final ResultContract contract;

  public PendingResult(
      SegmentUploadTask callback,
      ResultContract contract) {
    this.callback = callback;
    this.contract = contract;
  }
}
