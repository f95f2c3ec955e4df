/*
 * Supplies a ProcessInfo to callers through its one getter.
 */
package ai.connect;

import com.xiaomi.aiservice.configuration.process.ProcessInfo;

public interface ProcessProvider {
    ProcessInfo getProcessInfo();
}
