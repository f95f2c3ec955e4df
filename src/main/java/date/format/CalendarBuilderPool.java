package date.format;

import miuix.core.util.b_2;
import miuix.pickerwidget.date.Calendar;

public final class CalendarBuilderPool extends b_2 {
  public final int kind;

  public CalendarBuilderPool(int kind) {
      this.kind = kind;
  }

  @Override
  public final Object d() {
      switch (this.kind) {
          case 0:
              return new Calendar();
          default:
              return new StringBuilder();
      }
  }

  @Override
  public void j(Object value) {
      switch (this.kind) {
          case 1:
              ((StringBuilder)value).setLength(0);
              return;
          default:
              return;
      }
  }
}
