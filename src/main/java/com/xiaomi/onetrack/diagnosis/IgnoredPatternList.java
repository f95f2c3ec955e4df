package com.xiaomi.onetrack.diagnosis;

import java.util.ArrayList;

/**
 * Names whose "{...}" suffix CrashSummary cuts from a stack line, so that object states do not
 * change the crash digest. Empty until names are added.
 */
public final class IgnoredPatternList extends ArrayList<String> {
}
