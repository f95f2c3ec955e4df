/*
 * Builds a normalized summary string from an ANR record map. Records whose kind is "dgt" are
 * summarized from the process name, the target activity and a trimmed reason. All other records
 * use a slice of stack_trace, with hashes, addresses and numbers replaced by XX. Usable results go
 * through Base64Util.encode; otherwise an empty string is returned.
 */
package com.xiaomi.onetrack.diagnosis;

import app.ai.format.TextHelper;
import app.util.Base64Util;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class AnrTraceSummary {
    /**
     * Each pattern matches an act= or cmp= token up to the first bracket, brace, parenthesis or
     * whitespace, as they appear in an Intent's string form.
     */
    public static final Pattern activityPattern = Pattern.compile("act=[^\\(\\)\\{\\}\\[\\]\\s]+");
    public static final Pattern componentPattern = Pattern.compile("cmp=[^\\(\\)\\{\\}\\[\\]\\s]+");

    public static String buildSummary(HashMap map) {
        String validStack;
        if ("dgt".equals(map.get("kind"))) {
            StringBuilder sb = new StringBuilder();
            // The summary begins as process_name followed by "--", then target_activity and "--"
            // when that is present.
            sb.append((String) map.get("process_name"));
            sb.append("--");
            String string = (String) map.get("target_activity");
            if (!TextUtils.isEmpty(string)) {
                sb.append(string).append("--");
            }
            String reason = (String) map.get("reason");
            // Broadcast reasons keep only the action and component tokens; for example, "Broadcast
            // of Intent { act=A flg=0x10 cmp=p/.R }" becomes "Broadcast of Intent { act=A cmp=p/.R
            // }".
            if (!TextUtils.isEmpty(reason) && reason.contains("Broadcast of")) {
                StringBuilder append = new StringBuilder("Broadcast of Intent { ");
                Matcher actMatcher = activityPattern.matcher(reason);
                Matcher cmpMatcher = componentPattern.matcher(reason);
                reason = TextHelper.appendTwoAndGet(append.append(actMatcher.find() ? new StringBuilder().append(actMatcher.group()).append(" ").toString() : ""), cmpMatcher.find() ? new StringBuilder().append(cmpMatcher.group()).append(" ").toString() : "", "}");
            } else if (TextUtils.isEmpty(reason) || !reason.contains("Input dispatching timed out") || "system".equals(map.get("process_name"))) {
                reason = "";
            } else {
                // Input timeouts lose the text between "timed out (" and "Waiting", so "timed out
                // (w1 x, Waiting to send" becomes "timed out (Waiting to send".
                reason = reason.replaceAll("(?<=timed out \\().*?(?=Waiting)", "");
            }
            String summary = sb.append(reason).toString();

            if (!TextUtils.isEmpty(summary)) {
                return Base64Util.encode(summary);
            }

        } else {
            String trace = (String) map.get("stack_trace");
            if (!TextUtils.isEmpty(trace)) {
                // The slice starts at the first "  native:" frame if there is one, else at the
                // first "  at" frame. It ends just before the Looper.loop frame, or at the end of
                // the trace. With neither start marker, the slice is empty.
                int mContIndex = trace.indexOf("  native:");
                int aIndex = trace.indexOf("  at");
                int mLoopIndex = trace.indexOf("  at android.os.Looper.loop");
                int A_savedIndex = mContIndex != -1 ? mContIndex : aIndex;
                String tempFocus = "";
                if (A_savedIndex != -1) {
                    tempFocus = trace.substring(A_savedIndex, mLoopIndex != -1 ? mLoopIndex : trace.length());
                }
                validStack = tempFocus;

                if (!TextUtils.isEmpty(validStack) && !validStack.equals("other")) {
                    // Object hashes, hex addresses, native "#NN pc ..." prefixes and digit runs
                    // become XX; for example, "Foo.java:120" becomes "Foo.java:XX".
                    String tempFocus1 = validStack.replaceAll("\\$[0-9a-fA-F]+@[0-9a-fA-F]+|@[0-9a-fA-F]+|0x[0-9a-fA-F]+|#\\d+ pc [0-9a-fA-F]+ |\\d+[B,KB,MB]*", "XX");
                    String packageName = (String) map.get("package_name");
                    if (!TextUtils.isEmpty(packageName)) {
                        tempFocus1 = TextHelper.concatStrings(packageName, tempFocus1);
                    }
                    // tempFocus3 is the text from the first "  at" frame onward, used to spot a
                    // stack made of only the two MessageQueue polling frames.
                    String tempFocus3 = tempFocus1.contains("  at") ? tempFocus1.substring(tempFocus1.indexOf("  at")) : "";
                    // A stack counts as idle when that tail equals exactly the nativePollOnce/next
                    // pair and the text contains epoll_pwait. Idle stacks return the fixed pair
                    // without the package name, so every idle ANR yields the same summary.
                    String tempFocus2 = "other".equals(tempFocus1) ? "no stack" : "  at android.os.MessageQueue.nativePollOnce(Native method)\n  at android.os.MessageQueue.next(MessageQueue.java:XX)\n".equals(tempFocus3) && tempFocus1.contains("epoll_pwait") ? "idle stack" : "valid stack";

                    if ("idle stack".equals(tempFocus2)) {
                        return Base64Util.encode("  at android.os.MessageQueue.nativePollOnce(Native method)\n  at android.os.MessageQueue.next(MessageQueue.java:XX)\n");
                    }

                    return Base64Util.encode(tempFocus1);
                }
            }
        }

        return "";
    }
}
