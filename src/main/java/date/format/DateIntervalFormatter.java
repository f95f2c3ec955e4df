/*
 * Formats a millisecond time into text in three steps. It chooses a template string resource from
 * the flag bits, expands the template's D, T and W characters into further resource strings picked
 * by other bits, and hands the expanded pattern to the miuix Calendar's format method. Two
 * StringBuilders come from PoolRegistry.stringBuilderPool and the Calendar from calendarPool, and
 * all three go back to their pools once the text is produced. The hour-style bits are filled in
 * from the system setting when the caller sets neither.
 */
package date.format;

import android.content.Context;
import android.text.format.DateFormat;

import java.util.HashMap;

import miuix.core.util.PoolRegistry;
import miuix.pickerwidget.date.Calendar;
import pool.ObjectPool;

public abstract class DateIntervalFormatter {
  public static final ObjectPool calendarPool;

  static {
      CalendarBuilderPool calendarManager = new CalendarBuilderPool(0);
      // 读取 PoolRegistry.pools 以先完成对象池类的初始化
      HashMap poolMap = PoolRegistry.pools;
      // calendarPool hands out Calendars created by the kind-0 manager; since that manager's reset
      // does nothing for a Calendar, formatDateTime sets zone and time after every acquire.
      calendarPool = new ObjectPool(calendarManager, 1);
  }

  public static String formatDateTime(Context context, long millis, int flags) {
      // 从对象池获取StringBuilder
      StringBuilder builder = (StringBuilder) PoolRegistry.stringBuilderPool.acquire();

      // 根据12/24小时制设置标记位
      if ((flags & 16) == 0 && (flags & 32) == 0) {
          // Example: flags 0 on a device set to 24-hour time becomes 32, and 16 otherwise; a
          // caller who sets either bit keeps it.
          flags |= DateFormat.is24HourFormat(context) ? 32 : 16;
      }

      String fullDateFormat;
      if ((flags & 1024) == 1024) {
          if ((flags & 896) != 0) {
              if ((flags & 15) != 0) {
                  if ((flags & '\u0800') == '\u0800') {
                      fullDateFormat = context.getString(2131755211);
                  } else {
                      // Example: flags 1024 | 128 | 1 reach here, since both masks are non-zero
                      // and bit 2048 is clear.
                      fullDateFormat = context.getString(2131755210);
                  }
              } else {
                  if ((flags & '\u0800') == '\u0800') {
                      fullDateFormat = context.getString(2131755212);
                  } else {
                      fullDateFormat = context.getString(2131755209);
                  }
              }
          } else if ((flags & 15) != 0) {
              if ((flags & '\u0800') == '\u0800') {
                  fullDateFormat = context.getString(2131755216);
              } else {
                  fullDateFormat = context.getString(2131755215);
              }
          } else {
              if ((flags & '\u0800') == '\u0800') {
                  fullDateFormat = context.getString(2131755217);
              } else {
                  fullDateFormat = context.getString(2131755208);
              }
          }
      } else {
          if ((flags & 896) != 0) {
              if ((flags & 15) != 0) {
                  if ((flags & '\u0800') == '\u0800') {
                      fullDateFormat = context.getString(2131755184);
                  } else {
                      fullDateFormat = context.getString(2131755183);
                  }
              } else {
                  if ((flags & '\u0800') == '\u0800') {
                      fullDateFormat = context.getString(2131755185);
                  } else {
                      fullDateFormat = context.getString(2131755167);
                  }
              }
          } else if ((flags & 15) != 0) {
              if ((flags & '\u0800') == '\u0800') {
                  fullDateFormat = context.getString(2131755206);
              } else {
                  fullDateFormat = context.getString(2131755187);
              }
          } else {
              if ((flags & '\u0800') == '\u0800') {
                  fullDateFormat = context.getString(2131755207);
              } else {
                  fullDateFormat = context.getString(2131755162);
              }
          }
      }

      // A second pooled builder collects the expanded pattern, while builder receives the final
      // formatted text.
      StringBuilder stripBuilder = (StringBuilder) PoolRegistry.stringBuilderPool.acquire();

      Calendar calendar = (Calendar) calendarPool.acquire();
      // The pooled Calendar keeps whatever state its previous user left, so zone and time are set
      // before any field is read.
      calendar.setTimeZone(null);
      calendar.setTimeInMillis(millis);

      // 逐字符展开模板中的 D、T、W 占位符
      int length = fullDateFormat.length();
      // Every character other than D, T and W is copied as is; there is no escaping, so any
      // literal D, T or W in a template is always expanded.
      for (int i = 0; i < length; i++) {
          char ch = fullDateFormat.charAt(i);

          if (ch != 'D') {
              if (ch != 'T') {
                  if (ch != 'W') {
                      stripBuilder.append(ch);
                  } else {
                      if ((flags & '\u2000') == '\u2000') {
                          stripBuilder.append(context.getString(2131755214));
                      } else {
                          stripBuilder.append(context.getString(2131755213));
                      }
                  }
              } else {
                  int resolvedFlags = flags;
                  // With bit 16384 set, lower time bits whose calendar fields read zero are
                  // dropped from the bottom up: -2, -4 and -8 clear bit 1, then bits 1 and 2, then
                  // bits 1, 2 and 4. Each step runs only while a higher bit among 2, 4 and 8 stays
                  // set, so the highest requested bit is never cleared. Example: bits 8, 4, 2 and
                  // 1 with fields 22 and 21 at 0 and field 20 at 5 reduce to 8 | 4.
                  if ((flags & 16384) == 16384
                          && (!((flags & 1) == 1) || calendar.get(22) == 0)
                          && (flags & 14) != 0) {
                      resolvedFlags &= -2;
                      if ((!((resolvedFlags & 2) == 2) || calendar.get(21) == 0)
                              && (resolvedFlags & 12) != 0) {
                          resolvedFlags &= -4;
                          if (calendar.get(20) == 0 && (resolvedFlags & 8) != 0) {
                              resolvedFlags &= -8;
                          }
                      }
                  }

                  int strRes;
                  // Selection tests the highest of bits 8, 4, 2 and 1 first and checks a lower bit
                  // only when every higher one in the chain is set. For example, 8 | 16 | 64 | 1
                  // without 4 loads the same string as 8 | 16 | 64. Bit 16 matters only when bit 8
                  // is set, and bit 64 only when bits 8 and 16 are.
                  if ((resolvedFlags & 8) == 8) {
                      if ((resolvedFlags & 16) == 16) {
                          if ((resolvedFlags & 64) == 64) {
                              if ((resolvedFlags & 4) == 4) {
                                  if ((resolvedFlags & 2) == 2) {
                                      if ((resolvedFlags & 1) == 1) {
                                          strRes = 2131755192;
                                      } else {
                                          strRes = 2131755191;
                                      }
                                  } else {
                                      strRes = 2131755189;
                                  }
                              } else {
                                  strRes = 2131755188;
                              }
                          } else {
                              if ((resolvedFlags & 4) == 4) {
                                  if ((resolvedFlags & 2) == 2) {
                                      if ((resolvedFlags & 1) == 1) {
                                          strRes = 2131755193;
                                      } else {
                                          strRes = 2131755194;
                                      }
                                  } else {
                                      strRes = 2131755190;
                                  }
                              } else {
                                  strRes = 2131755195;
                              }
                          }
                      } else {
                          if ((resolvedFlags & 4) == 4) {
                              if ((resolvedFlags & 2) == 2) {
                                  if ((resolvedFlags & 1) == 1) {
                                      strRes = 2131755199;
                                  } else {
                                      strRes = 2131755198;
                                  }
                              } else {
                                  strRes = 2131755197;
                              }
                          } else {
                              strRes = 2131755196;
                          }
                      }
                  } else if ((resolvedFlags & 4) == 4) {
                      if ((resolvedFlags & 2) == 2) {
                          if ((resolvedFlags & 1) == 1) {
                              strRes = 2131755203;
                          } else {
                              strRes = 2131755202;
                          }
                      } else {
                          strRes = 2131755201;
                      }
                  } else if ((resolvedFlags & 2) == 2) {
                      if ((resolvedFlags & 1) == 1) {
                          strRes = 2131755205;
                      } else {
                          strRes = 2131755204;
                      }
                  } else if ((resolvedFlags & 1) == 1) {
                      strRes = 2131755200;
                  } else {
                      // Reached only when flags carried none of bits 1, 2, 4 and 8, since trimming
                      // always keeps the highest one.
                      throw new IllegalArgumentException("no any time date");
                  }
                  stripBuilder.append(context.getString(strRes));
              }
          } else {
              int strRes;
              // D branch: bit 32768 takes precedence over bit 4096, and each path then reads bits
              // 512, 256 and 128; with none of those three set, every path throws.
              if ((flags & 32768) == 32768) {
                  if ((flags & 512) == 512) {
                      if ((flags & 256) == 256) {
                          if ((flags & 128) == 128) {
                              strRes = 2131755178;
                          } else {
                              strRes = 2131755177;
                          }
                      } else {
                          strRes = 2131755176;
                      }
                  } else {
                      if ((flags & 256) == 256) {
                          if ((flags & 128) == 128) {
                              strRes = 2131755175;
                          } else {
                              strRes = 2131755174;
                          }
                      } else {
                          if ((flags & 128) == 128) {
                              strRes = 2131755173;
                          } else {
                              throw new IllegalArgumentException("no any time date");
                          }
                      }
                  }
              } else {
                  // With bit 512 set but not 256, both the 4096 path and the plain path load
                  // 2131755186 and ignore bit 128; with only 128 set, they share 2131755168.
                  if ((flags & 4096) == 4096) {
                      if ((flags & 512) != 512) {
                          if ((flags & 256) == 256) {
                              if ((flags & 128) == 128) {
                                  strRes = 2131755180;
                              } else {
                                  strRes = 2131755179;
                              }
                          } else if ((flags & 128) == 128) {
                              strRes = 2131755168;
                          } else {
                              throw new IllegalArgumentException("no any time date");
                          }
                      } else if ((flags & 256) == 256) {
                          if ((flags & 128) == 128) {
                              strRes = 2131755182;
                          } else {
                              strRes = 2131755181;
                          }
                      } else {
                          strRes = 2131755186;
                      }
                  } else if ((flags & 512) != 512) {
                      if ((flags & 256) == 256) {
                          if ((flags & 128) == 128) {
                              strRes = 2131755170;
                          } else {
                              strRes = 2131755169;
                          }
                      } else if ((flags & 128) == 128) {
                          strRes = 2131755168;
                      } else {
                          throw new IllegalArgumentException("no any time date");
                      }
                  } else if ((flags & 256) == 256) {
                      if ((flags & 128) == 128) {
                          strRes = 2131755172;
                      } else {
                          strRes = 2131755171;
                      }
                  } else {
                      strRes = 2131755186;
                  }
              }
              stripBuilder.append(context.getString(strRes));
          }
      }

      // 按展开后的模板格式化日期
      calendar.format(context, builder, stripBuilder);

      // 释放对象回对象池
      PoolRegistry.stringBuilderPool.release(stripBuilder);
      calendarPool.release(calendar);

      // The text is copied out before builder returns to the pool, where another caller may
      // acquire and reuse it.
      String result = builder.toString();

      PoolRegistry.stringBuilderPool.release(builder);

      return result;
  }
}
