/*
 * Decides which page document and which WebSocket stream captured frames may belong to. Callbacks
 * carry the navigation and ticket values they were issued under, and document and opened reject
 * stale ones. navigated, a document change, opening and closing all advance the ticket. Opening
 * takes two steps: opening records a pending document and stream and returns the new ticket, and
 * then opened or rejectedOpening settles it.
 */
package com.galvavia.post.shell;

/** 跟踪当前文档与 WebSocket 流的代际；导航、文档切换及开关流都会推进票据。 */
final class LiveCaptureGuard {
  private long navigation = 0, ticket = 0;
  private String document = "";
  private String pendingDocument = "";
  private long stream = 0;
  private long lastStream = 0, pendingStream = 0;

  long navigation() { return navigation; }
  long ticket() { return ticket; }

  void navigated() {
    navigation++;
    ticket++;
    document = pendingDocument = "";
    stream = lastStream = pendingStream = 0;
  }

  boolean owns(String candidate) {
    return !candidate.isEmpty() && candidate.equals(document);
  }

  /** 记录页面报告的文档身份；身份变化时使旧文档的流失效。 */
  boolean document(String candidate, long callbackNavigation, long callbackTicket) {
    // Document reports are refused while an opening is pending, so the pending stream's document
    // cannot change under it.
    if (callbackNavigation != navigation || callbackTicket != ticket || !pendingDocument.isEmpty()) return false;
    if (!document.isEmpty() && !candidate.equals(document)) {
      ticket++;
      // lastStream is reset, so stream numbers on the new document can start again from 1.
      stream = lastStream = 0;
    }
    document = candidate;
    return true;
  }

  /** 当前文档上的新流序号必须大于已处理过的序号。 */
  long opening(String candidate, long streamNumber) {
    // Example: with document A and lastStream 3, opening(A, 3) returns -1 and opening(A, 4)
    // returns the next ticket. Once a document is known, any other candidate is refused.
    if ((!document.isEmpty() && !owns(candidate))
        || (owns(candidate) && streamNumber <= lastStream)) {
      return -1;
    }
    pendingDocument = candidate;
    pendingStream = streamNumber;
    return ticket += 1;
  }

  boolean opened(String candidate, long streamNumber, long callbackNavigation, long callbackTicket) {
    if (callbackNavigation != navigation || callbackTicket != ticket
        || !candidate.equals(pendingDocument) || streamNumber != pendingStream) {
      return false;
    }
    document = candidate;
    lastStream = streamNumber;
    stream = streamNumber;
    pendingDocument = "";
    pendingStream = 0;
    return true;
  }

  void rejectedOpening(long callbackTicket) {
    if (callbackTicket == ticket) {
      pendingDocument = "";
      pendingStream = 0;
    }
  }

  boolean closed(String candidate, long streamNumber) {
    // A close for the pending stream cancels the opening. While another opening is pending, closes
    // of the established stream are ignored.
    boolean currentPending = candidate.equals(pendingDocument) && streamNumber > 0 && streamNumber == pendingStream;
    if (currentPending) {
      ticket++;
      pendingDocument = "";
      stream = 0;
      pendingStream = 0;
      return true;
    }
    if (!pendingDocument.isEmpty()) return false;
    if (owns(candidate) && streamNumber > 0 && streamNumber == stream) {
      ticket++;
      stream = 0;
      return true;
    }
    return false;
  }

  boolean frame(String candidate, long streamNumber, boolean live, boolean clear) {
    // A live frame must match the current stream. Any other frame passes only as a clear
    // with stream number 0.
    return owns(candidate) && (live ? streamNumber > 0 && streamNumber == stream : clear && streamNumber == 0);
  }

  /** 只有当前文档当前流的结束才算终止。 */
  boolean terminal(String candidate, long streamNumber, boolean live) {
    return live && frame(candidate, streamNumber, true, false);
  }
}
