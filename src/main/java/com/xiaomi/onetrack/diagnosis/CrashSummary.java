/*
 * Turns a crash record map into a normalized text summary, reading stack_trace, package_name and
 * process_name. Out-of-memory and disk-full crashes return early with a one-line summary.
 * Otherwise each line is normalized, lines from the first "... more" marker on are dropped,
 * pid/uid lines are skipped, and listed patterns lose a trailing {...} block. The joined text then
 * goes through Base64Util.encode.
 */
package com.xiaomi.onetrack.diagnosis;

import app.util.Base64Util;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public abstract class CrashSummary {
    /**
     * Checked only against the first line of the trace, the exception header.
     */
    public static final String[] fatalErrorMessages = {"java.lang.OutOfMemoryError", "No space left on device"};
    public static final List ignoredPatterns = new IgnoredPatternList();

    public static String buildSummary(HashMap exceptionInfo) {
        String stackTraceStr = (String) exceptionInfo.get("stack_trace");

        // Tabs are removed before splitting on newlines, so "\tat a.B.c" becomes "at a.B.c".
        String[] stackTraceLines = stackTraceStr.replaceAll("\\t", "").split("\\n");
        StringBuilder summaryBuilder = new StringBuilder();

        String packageName = (String) exceptionInfo.get("package_name");
        if (!TextUtils.isEmpty(packageName)) {
            summaryBuilder.append(packageName);
        }

        for (String fatalError : fatalErrorMessages) {
            // For a first line such as "java.lang.OutOfMemoryError: Failed to allocate 1024 byte",
            // the digits become XX. The result is packageName, then processName, then "--", then
            // that line, returned without the Base64Util step used below.
            if (stackTraceLines[0].contains(fatalError)) {
                String processName = (String) exceptionInfo.get("process_name");
                String processedError = stackTraceLines[0].replaceAll("\\d+[B,KB,MB]*", "XX");
                return summaryBuilder.append(processName).append("--").append(processedError).toString();
            }
        }

        for (int i = 0; i < stackTraceLines.length; i++) {
            String line = stackTraceLines[i];
            // For example, "at a.B.c(B.java:42)" becomes "at a.B.c(B.java:XX)" and "index=5"
            // becomes "index=XX"; $1 keeps the matched label.
            String replacedLine = line.replaceAll("((java:)|(length=)|(index=)|(Index:)|(Size:))\\d+", "$1XX");
            replacedLine = replacedLine.replaceAll("\\$[0-9a-fA-F]{1,10}@[0-9a-fA-F]{1,10}|@[0-9a-fA-F]{1,10}|0x[0-9a-fA-F]{1,10}", "XX");
            // Any remaining digit runs are deleted rather than replaced, along with any trailing
            // B, K, M or comma characters.
            stackTraceLines[i] = replacedLine.replaceAll("\\d+[B,KB,MB]*", "");
        }

        for (String line : stackTraceLines) {
            // Digits are already gone, so "... 12 more" reads "...  more" here; the first such
            // line ends the summary.
            if (line.contains("...") && line.contains("more")) {
                break;
            }
            if (!line.contains("pid=") && !line.contains("uid=")) {
                for (String pattern : (ArrayList<String>) ignoredPatterns) {
                    if (line.contains(pattern)) {
                        // Each listed pattern found in a line loses a {...} block directly after
                        // it, so the pattern followed by "{a b}" becomes just the pattern.
                        line = line.replaceAll(pattern + "(\\{[^\\{]*\\})", pattern);
                    }
                }
                summaryBuilder.append(line).append('\n');
            }
        }

        String summary = summaryBuilder.toString();
        // summary is empty only when no package name was appended and the loop added no line.
        return !TextUtils.isEmpty(summary) ? Base64Util.encode(summary) : "";
    }
}
