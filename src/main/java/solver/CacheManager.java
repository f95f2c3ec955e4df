package solver;

import java.util.ArrayList;

/**
 * The terms of a row: each variable with its coefficient, in insertion order.
 */
public final class CacheManager {
    private final ArrayList<SolverVariable> variables = new ArrayList<>();
    private final ArrayList<Float> values = new ArrayList<>();

    public int size() {
        return variables.size();
    }

    public SolverVariable getVariable(int index) {
        return variables.get(index);
    }

    public float getVariableValue(int index) {
        return values.get(index);
    }

    /** Adds value to the variable's coefficient; a coefficient that reaches zero drops the term. */
    public void add(SolverVariable variable, float value) {
        int index = variables.indexOf(variable);
        if (index < 0) {
            variables.add(variable);
            values.add(value);
            return;
        }
        float sum = values.get(index) + value;
        if (Math.abs(sum) < 1.0E-4f) {
            variables.remove(index);
            values.remove(index);
        } else {
            values.set(index, sum);
        }
    }

    /** Removes the variable's term; its coefficient, or 0 when it had none. */
    public float remove(SolverVariable variable) {
        int index = variables.indexOf(variable);
        if (index < 0) {
            return 0.0f;
        }
        variables.remove(index);
        return values.remove(index);
    }
}
