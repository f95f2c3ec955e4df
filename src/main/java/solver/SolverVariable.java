/*
 * Models a solver variable holding a nine-float coefficient vector, a sortKey used for ordering
 * and exclusion lookups, and a list of the rows that reference it. Rows register through addRow;
 * resolve and updateRows then push a value or a substituted row to each registered row and empty
 * the list. reset clears most fields back to their starting values, setting type to UNKNOWN.
 */
package solver;

import androidx.constraintlayout.core.LinearSystem;
import androidx.constraintlayout.core.SolverVariable.Type;

import java.util.Arrays;

public final class SolverVariable implements Comparable {
    public final float[] coefficients;
    public final float[] scratch;
    public Row[] rows;
    public boolean resolved;
    public Type type;
    public int sortKey;
    public float value;
    public int generation;
    public int rowCount;
    public int refCount;
    public int lastIndex;
    public boolean inUse;

    public SolverVariable(Type type) {
        this.sortKey = -1;
        this.lastIndex = -1;
        this.refCount = 0;
        this.resolved = false;
        this.scratch = new float[9];
        this.coefficients = new float[9];
        this.rows = new Row[16];
        this.rowCount = 0;
        this.generation = 0;
        this.type = type;
    }

    /**
     * Adding the same row twice is a no-op, and the array doubles from its initial 16 slots when
     * full.
     */
    public final void addRow(Row row) {
        for (int i = 0; i < this.rowCount; i++) {
            if (this.rows[i] == row) {
                return;
            }
        }
        if (this.rowCount >= this.rows.length) {
            this.rows = Arrays.copyOf(this.rows, this.rows.length * 2);
        }
        this.rows[this.rowCount] = row;
        this.rowCount++;
    }

    public final void removeRow(Row row) {
        for (int i = 0; i < this.rowCount; i++) {
            if (this.rows[i] == row) {
                while (i < this.rowCount - 1) {
                    this.rows[i] = this.rows[i + 1];
                    i++;
                }
                this.rowCount--;
                return;
            }
        }
    }

    public final void reset() {
        this.type = Type.UNKNOWN;
        this.refCount = 0;
        this.sortKey = -1;
        this.lastIndex = -1;
        this.value = 0.0f;
        this.resolved = false;
        // Unlike resolve and updateRows, reset nulls each used row slot; scratch is left as is.
        for (int i = 0; i < this.rowCount; i++) {
            this.rows[i] = null;
        }
        this.rowCount = 0;
        this.generation = 0;
        this.inUse = false;
        Arrays.fill(this.coefficients, 0.0f);
    }

    @Override
    public final int compareTo(Object obj) {
        // Orders by the difference of sortKeys, so sortKey 3 against 7 gives -4.
        return this.sortKey - ((SolverVariable) obj).sortKey;
    }

    public final void resolve(LinearSystem system, float value) {
        this.value = value;
        this.resolved = true;
        int count = this.rowCount;
        this.lastIndex = -1;
        // count is read once, so only the rows registered when the call starts are updated; the
        // list is then emptied without nulling its slots.
        for (int i = 0; i < count; i++) {
            this.rows[i].updateFromSystem(system, this, false);
        }
        this.rowCount = 0;
    }

    public final void updateRows(LinearSystem system, Row row) {
        int count = this.rowCount;
        for (int i = 0; i < count; i++) {
            this.rows[i].updateFromRow(system, row, false);
        }
        this.rowCount = 0;
    }

    @Override
    public final String toString() {
        return "" + this.sortKey;
    }
}
