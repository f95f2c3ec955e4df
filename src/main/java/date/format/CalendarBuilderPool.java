/*
 * Pool manager whose kind picks the pooled type: create returns a new Calendar for kind 0 and a
 * new StringBuilder otherwise. reset empties a StringBuilder only for kind 1 and leaves everything
 * else, calendars included, unchanged.
 */
package date.format;

import miuix.core.util.PoolObjectManager;
import miuix.pickerwidget.date.Calendar;

public final class CalendarBuilderPool extends PoolObjectManager {
  public final int kind;

  public CalendarBuilderPool(int kind) {
      this.kind = kind;
  }

  @Override
  public final Object create() {
      switch (this.kind) {
          case 0:
              return new Calendar();
          default:
              return new StringBuilder();
      }
  }

  @Override
  public void reset(Object value) {
      switch (this.kind) {
          case 1:
              ((StringBuilder)value).setLength(0);
              return;
          default:
              return;
      }
  }
}
