/*
 * Runs one of several unrelated deferred actions, chosen by the integer type fixed at
 * construction, using two untyped arguments whose meaning depends on that type. The actions are:
 * restoring a spinner selection, delivering a font or consumer result, dismissing a floating
 * layout, writing ad-monitor events or cloud config records to SQLite, scheduling a crash-log
 * config fetch, registering a screen receiver and appending network-access data to a cache file,
 * reporting, and applying crash config. Each branch casts arg1 and arg2 to the types it expects,
 * so callers must pair the type with matching arguments or run() fails with ClassCastException.
 * Any type outside 0 to 8 takes the spinner branch.
 */
package app.tasks;

import app.ai.callback.ConfigDbManager;
import app.ai.callback.FeatureGate;
import app.ai.format.TextHelper;
import app.channel.ChannelSender;
import app.config.ConfigRecord;
import app.context.AppUtil;
import app.context.CallerInfo;
import app.crashlog.CrashLogConfigManager;
import app.crashlog.MonitorConfigManager;
import app.database.AppDataDbHelper;
import app.database.IntArrayPair;
import app.model.AdEvent;
import app.model.AdMonitorRecord;
import app.log.OneTrackUtil;
import app.runtime.AppFlags;
import app.runtime.BaseOneTrackImp;
import app.runtime.ScreenStateReceiver;
import app.util.FloatingActivityHelper;
import floating.FloatingActivityLayout;

import android.content.ContentValues;
import android.content.IntentFilter;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.util.Log;
import android.widget.AdapterView;

import androidx.core.content.res.ResourcesCompat;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import miuix.appcompat.app.AppCompatActivity;
import miuix.appcompat.widget.Spinner;

import org.json.JSONObject;

public final class TaskRunnable implements Runnable{
	
	public final int type;
	public Object arg1;
	public Object arg2;
	
	/**
	 * Leaves both arguments null with type 2, so the public fields must be filled before run(),
	 * because that branch dereferences the weak reference held in arg1.
	 */
	public TaskRunnable() {
		this.type = 2;
	}
	
	public TaskRunnable(int type, Object arg1, Object arg2) {
		this.type = type;
		this.arg1 = arg1;
		this.arg2 = arg2;
	}
	
	/**
	 * Stores the arguments swapped: the first parameter becomes arg2 and the second becomes arg1;
	 * the boolean is ignored.
	 */
	public TaskRunnable(Object arg1, Object arg2, int type, boolean unused) {
		this.type = type;
		this.arg1 = arg2;
		this.arg2 = arg1;
	}

	@Override
	public final void run() {
		switch(type) {
		default:
			// Reapplies the spinner's pending index b only when the adapter is present and b lies
			// in 0..count-1; for example, b=3 with 3 items is skipped.
			Spinner spinner = ((Spinner)arg2);
            if (spinner.b >= 0 && spinner.getAdapter() != null) {
                if (spinner.b < spinner.getAdapter().getCount()) {
                    spinner.setSelection(spinner.b);
                }
            }
            // Installs arg1 only when no listener is set, so an existing listener is kept.
            if (spinner.getOnItemSelectedListener() == null) {
            	spinner.setOnItemSelectedListener((AdapterView.OnItemSelectedListener)arg1);
            }
			return;
		case 0:
			ChannelSender sender = (ChannelSender) arg1;
			// The font callback is kept in the sender's holder; a null holder drops the typeface
			// without any call.
			ResourcesCompat.FontCallback action = (ResourcesCompat.FontCallback) sender.holder;
			if (action != null) {
				action.onFontRetrieved((Typeface)arg2);
			}
			return;
		case 1:
			((androidx.core.util.Consumer) arg1).accept(arg2);
			return;
		case 2:
			// Both targets are held weakly; a collected layout ends the task, while a collected
			// activity only matters on the else path.
			FloatingActivityLayout layout = (FloatingActivityLayout) ((WeakReference<?>)arg1).get();
			AppCompatActivity activity = (AppCompatActivity) ((WeakReference<?>)arg2).get();
			if (layout == null) {
				return;
			}
			// While dismissal is blocked, the layout animates itself to state 3 after notifying
			// its listener, unless an animation is already running; otherwise q() is called on the
			// activity.
			if (layout.isDismissBlocked()) {
				if (!layout.animating) {
					layout.computeDismissDistance();
					if (layout.listener != null)
						layout.listener.b();
					layout.animateToState(3, true);
				}
			} else if (activity != null) {
				activity.q();
			}
			return;
		case 3:
			CallerInfo info = (CallerInfo) arg1;
			// Only AdEvent callers carry events; other CallerInfo values and empty or null lists
			// write nothing.
			if (info instanceof AdEvent) {
				ArrayList<AdMonitorRecord> list = ((AdEvent) info).events;
				if (list != null && list.size() > 0) {
					for (AdMonitorRecord event : list) {
						IntArrayPair container = (IntArrayPair) arg2;
						AppDataDbHelper dbHelper = (AppDataDbHelper) container.dbHelper;
						// The helper is locked per event rather than for the whole list, so other
						// code synchronizing on the same helper can run between rows.
						synchronized (dbHelper) {
							try {
								if (!event.isValid()) {
									OneTrackUtil.logWarn("AdMonitorManager",
											"addAdMonitorToDatabase event is inValid, event:" + event.eventName);
									// continue inside the synchronized block releases the lock and
									// moves on to the next event.
									continue;
								}
								SQLiteDatabase db = ((AppDataDbHelper) container.dbHelper).getWritableDatabase();
								ContentValues row = new ContentValues();
								row.put("appid", event.appId);
								row.put("package", event.packageName);
								row.put("event_name", event.eventName);
								row.put("timestamp", Long.valueOf(event.timestamp));
								row.put("url", event.url);
								row.put("ot_event_id", event.otEventId);
								row.put("url_count", Integer.valueOf(event.urlCount));
								row.put("url_index", Integer.valueOf(event.urlIndex));
								long ret = db.insert("monitor", null, row);
								OneTrackUtil.logDebug("AdMonitorManager",
										"DB-Thread: AdMonitorManager.addAdMonitorToDatabase , row=" + ret);
								// insert returns -1 on failure, so the shared counter counts only
								// stored rows.
								if (ret != -1) {
									OneTrackUtil.logDebug("AdMonitorManager",
											"添加后，ad monitor url 中事件个数为 "
											+ ((AtomicLong) container.counter).incrementAndGet());
								}

							} catch (Throwable e) {
								// A failing event is logged and the loop carries on with the next
								// one.
								OneTrackUtil.logError("AdMonitorManager",
										"addAdMonitorToDatabase Throwable：" + e.getMessage());
							}
						}
					}
				}
			}
			return;
		case 4:		
			CrashLogConfigManager crashLogConfigManager = CrashLogConfigManager.getInstance();
			BaseOneTrackImp instance = (BaseOneTrackImp) arg2;
			// The app id and crash info are stored on the singleton before the channel check, so
			// they are kept even when the fetch is skipped.
			crashLogConfigManager.appId = instance.appInfo.appId;
			crashLogConfigManager.crashInfo = (HashMap<String, String >) arg1;
			if (!instance.isSystemAppChannel()) {
				OneTrackUtil.logWarn("BaseOneTrackImp", "Not system app channel, skip it!");
				return;
			}
			CrashLogConfigManager fetchManager = CrashLogConfigManager.getInstance();
			OneTrackUtil.logDebug("OTLogConfigManager", "waitAndFetch");
			if (fetchManager.isFetchNeeded()) {
				// Posted with a 125000 ms (125 s) delay on the upload handler, which is
				// initialised first; a posting failure is only logged.
				TaskRunner task = new TaskRunner(13, fetchManager);
				try {
					FloatingActivityHelper.initUploadLogHandler();
					FloatingActivityHelper.uploadLogHandler.postDelayed(task, 125000L);
				} catch (Throwable e) {
					TextHelper.logThrowable(e, new StringBuilder("execute error: "), "DbExecutor");
				}
			}
			return;
		case 5:
			boolean logEnabled = OneTrackUtil.logEnabled;
			ArrayList<ConfigRecord> records = (ArrayList<ConfigRecord>) arg1;
			if (logEnabled) {
				OneTrackUtil.logDebug("ConfigDbManager", "update: " + records);
			}
			ConfigDbManager configDbManager = (ConfigDbManager) arg2;
	        SQLiteDatabase database = null;
	        try {
	        	database = ((AppDataDbHelper) configDbManager.dbHelper).getWritableDatabase();
	        	// All records share one transaction: any exception skips setTransactionSuccessful,
	        	// so endTransaction rolls back every write made so far.
	        	database.beginTransaction();
				for (ConfigRecord config : records) {
					ContentValues newRecord = new ContentValues();
					newRecord.put("app_id", config.appId);
					newRecord.put("timestamp", config.timestamp);
					// A null cloudData or dataHash is left out of the values, so an update keeps
					// the stored column value.
					if (config.cloudData != null) {
						newRecord.put("cloud_data", config.cloudData.toString());
					}
					if (config.dataHash != null) {
						newRecord.put("data_hash", config.dataHash);
					}
					// Upsert by app_id: a count above zero updates the existing rows; otherwise a
					// new row is inserted.
					long cnt = DatabaseUtils.queryNumEntries(database, "events_cloud", "app_id=?",
							new String[] { config.appId });
					long row;
					if (cnt > 0) {
						row = database.update("events_cloud", newRecord, "app_id=?", new String[] { config.appId });
						OneTrackUtil.logDebug("ConfigDbManager", "database updated, row: " + row);
					} else {
						row = database.insert("events_cloud", null, newRecord);
						OneTrackUtil.logDebug("ConfigDbManager", "database inserted, row: " + row);
					}
					((ConcurrentHashMap) configDbManager.cache).put(config.appId, Boolean.TRUE);
				}

	            database.setTransactionSuccessful();

	        } catch (Exception e) {
	        	OneTrackUtil.logErrorWithThrowable("ConfigDbManager", "updateToDb error: ", e);
	        } finally {
	            // database stays null if getWritableDatabase throws, and then there is no
	            // transaction to end.
	            if (database != null) {
	                try {
	                	database.endTransaction();
	                } catch (Exception e) {
	                	OneTrackUtil.logError("ConfigDbManager", "Exception while endTransaction:" + e);
	                }
	            }
	        }
			// Runs whether or not the database write succeeded; each record whose cloud data holds
			// a quality object refreshes the cached monitor config for its app.
			for (ConfigRecord config : records) {
				JSONObject cloudData = config.cloudData;
				if (cloudData != null) {
					JSONObject quality = cloudData.optJSONObject("quality");
					if (quality != null) {
						MonitorConfigManager.getInstance().updateCachedMonitorConfig(config.appId, quality);
					}
				}
			}
			return;
		case 6:
			AppFlags appFlags = AppFlags.getInstance();
			// The flag is set before registering and cleared on failure, so a later run retries;
			// while it stays set, this branch does not register again.
			if (!AppFlags.screenReceiverRegistered) {
				AppFlags.screenReceiverRegistered = true;
				try {
					IntentFilter filter = new IntentFilter();
					filter.addAction("android.intent.action.SCREEN_ON");
					filter.addAction("android.intent.action.SCREEN_OFF");
					AppUtil.getSafeContext().registerReceiver((ScreenStateReceiver) appFlags.screenReceiver, filter);
					Log.d(OneTrackUtil.buildTag("BroadcastManager"), "register screen receiver");
				} catch (Throwable e) {
					AppFlags.screenReceiverRegistered = false;
				}
			}
			String time = (String) arg1;
			String data = (String) arg2;
			// Locking FeatureGate.class serialises writers to the cache file; the file name comes
			// from formatting the current date with FeatureGate.dateFormat.
			synchronized (FeatureGate.class) {
			    String fileName = "onetrack_netaccess_" + FeatureGate.dateFormat.format(new Date());
			    File dir = FeatureGate.cacheDir();
			    File doSaveData = new File(dir, fileName);
			    try {
			        // A missing file is created, with its parent directories made first if absent,
			        // and it always receives the data.
			        if (!doSaveData.exists()) {
			            if (doSaveData.getParentFile().exists()) {
			            	doSaveData.createNewFile();
			            } else {
			                new File(doSaveData.getParentFile().getAbsolutePath()).mkdirs();
			            	doSaveData.createNewFile();
			            }
			            FeatureGate.saveData(time, data, doSaveData);
			            OneTrackUtil.logDebug("NetworkAccessManager", "cache file size: " + doSaveData.length() + " bytes");
			        } else {
			            // The cap is 10 * 1024 * 1024 = 10485760 bytes and is checked before
			            // writing, so a file at 10485759 bytes still accepts one more record and
			            // may end above the cap.
			            long oniTrackNetworkEventFileSizeIn10M = 10 * 1024 * 1024;
			            if (doSaveData.length() < oniTrackNetworkEventFileSizeIn10M) {
			                FeatureGate.saveData(time, data, doSaveData);
			                OneTrackUtil.logDebug("NetworkAccessManager", "cache file size: " + doSaveData.length() + " bytes");
			            } else {
			                OneTrackUtil.logDebug("NetworkAccessManager", "cache file reach max size, ignore!");
			            }
			        }
			    } catch (Exception e) {
			    	OneTrackUtil.logError("NetworkAccessManager", "cta doSaveData error: " + e.getMessage());
			    }
			    // Returning here leaves run(), so case 7 is never reached by fall-through.
			    return;
			}
		case 7:
			// Reports arg1 through the manager only while the gate is enabled.
			if (FeatureGate.isEnabled()) {
				ConfigDbManager.report((ConfigDbManager) arg2, null, null, null, (String) arg1, false);
			}
			return;
		case 8:
			JSONObject param1 = (JSONObject) arg1;
			if (param1 != null && param1.has("crash")) {
				JSONObject crash = param1.optJSONObject("crash");
				if (crash != null) {
					CrashLogConfigManager.checkAndUploadConfig((CrashLogConfigManager) arg2, crash);
				}
			}
			// The upload looper is quit whether or not a crash config was present.
			FloatingActivityHelper.quitUploadLogLooper();
			return;		
		}
	}
}
