/*
 * Creates threads named by a prefix chosen by kind (AIFile-, AIRuntime-, or LAI- for any other
 * kind) plus a running count combined by TextHelper.appendInt.
 */
package ai.runtime;

import app.ai.format.TextHelper;

import java.util.concurrent.ThreadFactory;

public final class CountingThreadFactory implements ThreadFactory {
  public final int kind;
  /**
   * Starts at 0 and is read before incrementing, so the first thread gets count 0 and the next
   * gets 1; each factory instance keeps its own count.
   */
  public int counter;

  public CountingThreadFactory(int kind) {
      this.kind = kind;
  }

  @Override
  public final Thread newThread(Runnable runnable) {
      switch (this.kind) {
          case 0:
              int count0 = this.counter;
              this.counter = count0 + 1;
              return new Thread(runnable, TextHelper.appendInt(count0, "AIFile-"));
          case 1:
              int count1 = this.counter;
              this.counter = count1 + 1;
              return new Thread(runnable, TextHelper.appendInt(count1, "AIRuntime-"));
          default:
              int count2 = this.counter;
              this.counter = count2 + 1;
              return new Thread(runnable, TextHelper.appendInt(count2, "LAI-"));
      }
  }
}
