/*
 * Creates unnumbered threads whose name is fixed by kind: 0 gives AIDownload, 1 gives AIConfig,
 * and any other value gives the SDK manager name, so all threads from one factory share a name.
 */
package ai.runtime;

import java.util.concurrent.ThreadFactory;

public final class AiThreadFactory implements ThreadFactory {
  public final int kind;

  public AiThreadFactory(int kind) {
      this.kind = kind;
  }

  @Override
  public final Thread newThread(Runnable runnable) {
      switch (this.kind) {
          case 0:
              return new Thread(runnable, "AIDownload");
          case 1:
              return new Thread(runnable, "AIConfig");
          default:
              return new Thread(runnable, "Taiyi-Sdk-AIManager");
      }
  }
}
