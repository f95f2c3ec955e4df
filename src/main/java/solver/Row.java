package solver;

import androidx.constraintlayout.core.LinearSystem;

/**
 * A row of the linear system: variable = constant + the sum of terms (coefficient times variable).
 * Rows with their own term storage (ArrayRow) override the updates.
 */
public abstract class Row {
    public SolverVariable variable;
    public float constant;
    public final CacheManager terms = new CacheManager();
    public final Object cache;

    public Row(Object cache) {
        this.cache = cache;
    }

    public boolean isEmpty() {
        return variable == null && constant == 0.0f && terms.size() == 0;
    }

    /** Replaces row's variable in this row by row's definition. */
    public void updateFromRow(LinearSystem system, Row row, boolean updateConstants) {
        float coefficient = terms.remove(row.variable);
        if (coefficient == 0.0f) {
            return;
        }
        constant += row.constant * coefficient;
        for (int i = 0; i < row.terms.size(); i++) {
            terms.add(row.terms.getVariable(i), row.terms.getVariableValue(i) * coefficient);
        }
    }

    /** Replaces a variable whose value is now known by that value. */
    public void updateFromSystem(LinearSystem system, SolverVariable resolved, boolean updateConstants) {
        float coefficient = terms.remove(resolved);
        constant += coefficient * resolved.value;
    }

    /** The variable to pivot on next, skipping those whose sortKey is set in exclude; null if none. */
    public abstract SolverVariable pickPivot(boolean[] exclude);
}
