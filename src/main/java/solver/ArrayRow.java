/*
 * Represents one solver row as a list of SolverVariables plus a constant, where each variable
 * carries its own nine-float coefficient vector. updateFromRow folds another row's scaled terms
 * in, addVariable and removeVariable maintain the list and each variable's inUse flag, and
 * pickPivot scans coefficients to choose a variable. The cursor is reused as a scratch holder:
 * each step stores the current variable in its appId field before reading through it.
 */
package solver;

import app.config.PubSubConfigManager;
import app.crashlog.CrashLogConfigManager;
import comparator.ConfigComparator;

import androidx.constraintlayout.core.LinearSystem;

import java.util.Arrays;

public final class ArrayRow extends Row {
    public CrashLogConfigManager cursor;
    public SolverVariable[] variables;
    public int variableCount;
    public SolverVariable[] sortedVariables;

    public ArrayRow(PubSubConfigManager cache) {
        super(cache);
        this.variables = new SolverVariable[128];
        this.sortedVariables = new SolverVariable[128];
        this.cursor = new CrashLogConfigManager(this);
    }

    @Override
    public final boolean isEmpty() {
        return variableCount == 0;
    }

    // Substitutes the given row's variable: its terms are merged into this row's coefficients.
    @Override
    public final void updateFromRow(LinearSystem system, Row row, boolean updateConstants) {
        // A row without a variable has nothing to substitute, so the call returns without touching
        // this row.
        SolverVariable base = row.variable;
        if (base == null) return;
        CacheManager variables = row.terms;
        int size = variables.size();
        for (int i = 0; i < size; i++) {
            SolverVariable variable = variables.getVariable(i);
            float value = variables.getVariableValue(i);
            CrashLogConfigManager typedSet = this.cursor;
            typedSet.appId = variable;
            // Coefficients live on the SolverVariable itself, so every row holding that variable
            // sees the same updated vector.
            float[] baseCoefficients = base.coefficients;
            // An existing term is accumulated entrywise, and entries under 1e-4 in magnitude snap
            // to 0. The variable is dropped when all nine end at 0; for example, base [2,0..]
            // times 0.5 added to [-1,0..] gives all zeros, so it is removed.
            if (variable.inUse) {
                boolean isZeroRow = true;
                for (int j = 0; j < 9; j++) {
                    float[] coefficients = ((SolverVariable) typedSet.appId).coefficients;
                    coefficients[j] = coefficients[j] + (baseCoefficients[j] * value);
                    if (Math.abs(coefficients[j]) < 1.0E-4f) {
                        ((SolverVariable) typedSet.appId).coefficients[j] = 0.0f;
                    } else {
                        isZeroRow = false;
                    }
                }
                if (isZeroRow) {
                    ((ArrayRow) typedSet.crashInfo).removeVariable((SolverVariable) typedSet.appId);
                }
            } else {
                // A new term has its vector overwritten by the scaled base coefficients, with the
                // same 1e-4 snapping, and then joins the row.
                for (int j = 0; j < 9; j++) {
                    if (baseCoefficients[j] != 0.0f) {
                        float coeff = baseCoefficients[j] * value;
                        if (Math.abs(coeff) < 1.0E-4f) {
                            coeff = 0.0f;
                        }
                        ((SolverVariable) typedSet.appId).coefficients[j] = coeff;
                    } else {
                        ((SolverVariable) typedSet.appId).coefficients[j] = 0.0f;
                    }
                }
                addVariable(variable);
            }
            // The constant grows by row.constant times each term's value, once per term of the
            // substituted row.
            this.constant = (row.constant * value) + this.constant;
        }
        removeVariable(base);
    }

    public final void addVariable(SolverVariable variable) {
        SolverVariable[] tempSortedVariables;
        // Full arrays double. sortedVariables is copied from the already-grown array and doubled
        // again, so at 128 entries variables becomes 256 slots and sortedVariables 512.
        if (variableCount + 1 > variables.length) {
            variables = Arrays.copyOf(variables, variables.length * 2);
            tempSortedVariables = variables;
            sortedVariables = Arrays.copyOf(tempSortedVariables, tempSortedVariables.length * 2);
        }
        variables[this.variableCount] = variable;
        this.variableCount++;
        // Re-sorts via sortedVariables with ConfigComparator(11), but only when the appended
        // sortKey is lower than its predecessor's. There is no duplicate check here, though the
        // variable's addRow ignores a repeat of this row.
        if (this.variableCount > 1 && variables[this.variableCount - 2].sortKey > variable.sortKey) {
            for (int i = 0; i < this.variableCount; i++) {
                this.sortedVariables[i] = this.variables[i];
            }
            Arrays.sort(this.sortedVariables, 0, this.variableCount, new ConfigComparator(11));
            for (int i = 0; i < this.variableCount; i++) {
                this.variables[i] = this.sortedVariables[i];
            }
        }
        variable.inUse = true;
        variable.addRow(this);
    }

    /**
     * Shifts later entries left to close the gap and clears inUse. An absent variable leaves the
     * row unchanged, and the variable's own rows list is not touched.
     */
    public final void removeVariable(SolverVariable variable) {
        for (int i = 0; i < variableCount; i++) {
            if (variables[i] == variable) {
                while (i < this.variableCount - 1) {
                    SolverVariable[] array = this.variables;
                    int next = i + 1;
                    array[i] = array[next];
                    i = next;
                }
                this.variableCount--;
                variable.inUse = false;
                return;
            }
        }
    }

    @Override
    public final String toString() {
        String str = " goal -> (" + this.constant + ") : ";
        for (int i = 0; i < this.variableCount; i++) {
            CrashLogConfigManager cursor = this.cursor;
            cursor.appId = variables[i];
            str = str + cursor + " ";
        }
        return str;
    }

    // The first candidate must lead (from the last coefficient down) with a negative value;
    // later candidates replace it when their coefficients compare smaller in the same order.
    @Override
    public final SolverVariable pickPivot(boolean[] exclude) {
        int bestIndex = -1;
        loop1:
        for (int i = 0; i < this.variableCount; i++) {
            SolverVariable var = this.variables[i];
            // exclude is indexed by sortKey, so every variable in the row needs a sortKey inside
            // the array's bounds.
            if (!exclude[var.sortKey]) {
                CrashLogConfigManager cursor = this.cursor;
                cursor.appId = var;
                if (bestIndex == -1) {
                    // Reading from index 8 down, the first nonzero entry decides: positive rejects
                    // the candidate, negative makes it the best, and an all-zero vector is
                    // skipped.
                    for (int j = 9 - 1; j >= 0; j--) {
                        float v = ((SolverVariable) cursor.appId).coefficients[j];
                        if (v > 0.0f) {
                            continue loop1;
                        }
                        if (v < 0.0f) {
                            bestIndex = i;
                            continue loop1;
                        }
                    }
                } else {
                    SolverVariable bestVar = this.variables[bestIndex];
                    // The first differing entry from the top decides. For example, a best ending
                    // in -1 and a candidate ending in -3 at index 8 makes the candidate best,
                    // while identical vectors keep the earlier one.
                    for (int j = 9 - 1; j >= 0; j--) {
                        float valBest = bestVar.coefficients[j];
                        float valNew = ((SolverVariable) cursor.appId).coefficients[j];
                        if (valNew != valBest) {
                            if (valNew < valBest) {
                                bestIndex = i;
                            }
                            continue loop1;
                        }
                    }
                }
            }
        }
        if (bestIndex == -1) {
            return null;
        }
        return this.variables[bestIndex];
    }
}
