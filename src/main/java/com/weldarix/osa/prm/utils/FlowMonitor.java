/*
 * Keeps monthly usage counters as StatisticItem objects in a singleton. The counters are loaded
 * from a StatisticCacheManager for the current yyyymm period, and changed ones are written back on
 * flush. Every record call first runs checkPeriod, which loads items on first use or, when the
 * month has changed, flushes and reloads for the new month. Counters live both in the shared items
 * list and in ten typed fields, which loadItems fills by type. init supplies the Context the store
 * is created with, and release clears the counters and deletes the database.
 */
package com.weldarix.osa.prm.utils;

import android.content.Context;

import com.weldarix.osa.prm.core.log.Logger;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;

public final class FlowMonitor {
	private Context context;
	private StatisticCacheManager store;

	private static FlowMonitor instance;
	private ArrayList items;
	/**
	 * The one lock guards instance creation and every access to items inside addItem, loadItems,
	 * clearItems and flush.
	 */
	private static Object lock = new Object();

	/**
	 * 所属期，格式为：yyyymm
	 */
	private String period;
	private boolean loading; // 是否正在加载数据
	private StatisticItem typeOneItem;
	private StatisticItem typeTwoItem;
	private StatisticItem typeThreeItem;
	private StatisticItem typeFourItem;
	private StatisticItem typeFiveItem;
	private StatisticItem typeSixItem;
	private StatisticItem typeSevenItem;
	private StatisticItem typeEightItem;
	private StatisticItem typeNineItem;
	private StatisticItem typeTenItem;
	private Date lastFlushTime; // 上次刷新的时间

	private FlowMonitor() {
	}

	/**
	 * 获取单例对象
	 * 
	 * @return
	 */
	public static FlowMonitor getInstance() {
		// The null check runs outside the lock and again inside it, so only the first caller
		// creates the instance.
		if (instance == null) {
			synchronized (lock) {
				if (instance == null) {
					instance = new FlowMonitor();
				}
			}
		}
		return instance;
	}

	private void addItem(StatisticItem item) {
		synchronized (lock) {
			// contains compares with equals, which StatisticItem does not override. Only the very
			// same object therefore counts as a duplicate.
			if (!items.contains(item)) {
				items.add(item);
			}
		}
	}

	/**
	 * Sets type, starting value and the yyyymm date of the given calendar on the item. For
	 * example, a calendar whose MONTH is 8 gets the year followed by "09".
	 */
	private static void initItem(Calendar calendar, int updateValue,
			StatisticItem item, int type) {
		item.setType(type);
		item.setValue(updateValue);
		item.setDate(formatPeriod(calendar));
	}

	/**
	 * With no period set yet, this loads the items. When the calendar falls in a different month,
	 * it first writes reported items with flush(true) and then reloads for the new month.
	 */
	private boolean checkPeriod(Calendar current) {
		if (StringUtils.isEmpty(period)) {
			// 如果还没初始化过，则初始化之
			this.loadItems(current);

		} else {
			// 以后每次只跟当前月份比较，如果不一致，则刷新后重新加载
			if (!formatPeriod(current).equals(period)) {
				// 月份已变化，则重新加载数据
				this.flush(true);
				// The flush must come before this call. loadItems clears the list and the typed
				// fields when the period differs, so any unsaved counts for the old month would be
				// lost.
				this.loadItems(current);
			}
		}
		return true;
	}

	/**
	 * Creates the list on first use and returns early when items already exist for the target
	 * period. Otherwise it clears them, has the store fill the list for that period, and maps each
	 * loaded item into its typed field.
	 */
	private void loadItems(Calendar current) {
		if (items == null) {
			synchronized (lock) {
				if (items == null) {
					items = new ArrayList();
				}
			}
		}
		// 若当前Items不为空，且日期等于目标日期，则无需重新加载
		String targetPeriod = formatPeriod(current);
		// An empty list falls through to a new load even when the period already matches, so a
		// month with no stored items is queried again on each loadItems call.
		synchronized (lock) {
			if (items != null) {
				if (items.size() > 0) {
					if (targetPeriod.equals(period)) {
						return;
					} else {
						// 否则需要清除已有数据，以便重新加载
						clearItems();
					}
				}
			}
		}

		// set true before load data;
		// set false after load data
		if (store == null) {
			// The store is created lazily with the context from init. That context is still null
			// if init has not run.
			store = new StatisticCacheManager(this, context);
		}
		// While another load is marked in progress, the load is skipped and period keeps its old
		// value.
		if (!loading) {
			loading = true;
			// Items are read back from this same list once loadCache returns, so loaded entries
			// must arrive through it. period is updated only after the call.
			store.loadCache(items, targetPeriod);
			period = targetPeriod;
			synchronized (lock) {
				if (items != null && items.size() > 0) {
					for (int i = 0; i < items.size(); i++) {
						StatisticItem temp = (StatisticItem) items.get(i);
						// Types 1 to 10 go to the ten typed fields. When two items share a type,
						// the later one in the list wins, and any other type is logged and stays
						// only in the list.
						if (temp.getType() == 1) {
							typeOneItem = temp;
						} else if (temp.getType() == 2) {
							typeTwoItem = temp;
						} else if (temp.getType() == 3) {
							typeThreeItem = temp;
						} else if (temp.getType() == 4) {
							typeFourItem = temp;
						} else if (temp.getType() == 5) {
							typeFiveItem = temp;
						} else if (temp.getType() == 6) {
							typeSixItem = temp;
						} else if (temp.getType() == 7) {
							typeSevenItem = temp;
						} else if (temp.getType() == 8) {
							typeEightItem = temp;
						} else if (temp.getType() == 9) {
							typeNineItem = temp;
						} else if (temp.getType() == 10) {
							typeTenItem = temp;
						} else {
							Logger.logError("Statistics.loadStatisticInfo(): 从数据库中取出异常数据！");
						}
					}
				}
			}
			loading = false;
		}
	}

	private static String formatPeriod(Calendar target) {
		int year = target.get(Calendar.YEAR);
		// Calendar.MONTH is zero-based, hence the +1. Months below 10 get a leading zero, so MONTH
		// 8 appends "09" and MONTH 11 appends "12" after the year.
		int month = target.get(Calendar.MONTH) + 1;
		StringBuffer sbPeriod = new StringBuffer();
		sbPeriod.append(year);
		if (month < 10) {
			sbPeriod.append("0");
			sbPeriod.append(month);
		} else {
			sbPeriod.append(month);
		}
		return sbPeriod.toString();
	}

	/**
	 * Empties the list, nulls all ten typed fields and sets period to null under the lock, so no
	 * field still points at the old month's items.
	 */
	private void clearItems() {
		synchronized (lock) {
			if (items != null) {
				items.clear();
			}
			typeOneItem = null;
			typeThreeItem = null;
			typeFourItem = null;
			typeFiveItem = null;
			typeSixItem = null;
			typeSevenItem = null;
			typeEightItem = null;
			typeNineItem = null;
			typeTenItem = null;
			typeTwoItem = null;
			period = null;
		}
	}

	   /**
     * 记录第1类或第2类统计数据
     * 
     * @param byteCount
     *            要累加的数量
     * @param isWifi
     *            true-记入第1类，false-记入第2类
     */
    public final void record(int byteCount, boolean isWifi) {
        // Adds byteCount to the type 1 counter when isWifi is true, otherwise to type 2. The first
        // call in a month creates the item with byteCount as its starting value instead of adding.
        // Either way the item is marked reported so flush writes it, and a zero or negative
        // byteCount is logged by addValue but still added.
        if (isWifi) {
            Calendar now = TimeUtils.currentCalendar();
            this.checkPeriod(now);
            if (this.typeOneItem == null) {
                this.typeOneItem = new StatisticItem(this);
                initItem(now, byteCount, this.typeOneItem, 1);
                addItem(this.typeOneItem);
            } else {
                this.typeOneItem.addValue(byteCount);
            }
            this.typeOneItem.markReported();
        } else {
            Calendar now = TimeUtils.currentCalendar();
            this.checkPeriod(now);
            if (this.typeTwoItem == null) {
                this.typeTwoItem = new StatisticItem(this);
                initItem(now, byteCount, this.typeTwoItem, 2);
                addItem(this.typeTwoItem);
            } else {
                this.typeTwoItem.addValue(byteCount);
            }
            this.typeTwoItem.markReported();
        }
    }
    
    /**
	 * 初始化统计模块
	 */
	public final void init(Context context) {
		// The context must be set before loadItems, because that call creates the store with it.
		this.context = context;
		this.loadItems(TimeUtils.currentCalendar());
	}

	/**
	 * 记录第3类统计，并累加第7类子项
	 */
	public final void recordGroupOne(Calendar now) {
		// The month counter starts at 1 when created and grows by 1 after that. The companion type
		// 7 counter is created at 0 and incremented at once, so it also reads 1 after the first
		// call.
		this.checkPeriod(now);
		if (this.typeThreeItem == null) {
			// 没有则创建
			this.typeThreeItem = new StatisticItem(this);
			initItem(now, 1, this.typeThreeItem, 3);
			addItem(this.typeThreeItem);
		} else {
			this.typeThreeItem.addValue(1);
		}
		this.typeThreeItem.markReported();

		// The all-time item is created without initItem, so it has no date: the store keeps it
		// apart from the month items and loads it with every month.
		if (this.typeSevenItem == null) {
			// 没有则创建
			this.typeSevenItem = new StatisticItem(this);
			addItem(this.typeSevenItem);
		}

		this.typeSevenItem.addValue(1);
		// setType runs on every call because this item is never passed through initItem.
		this.typeSevenItem.setType(7);
		this.typeSevenItem.markReported();
	}

	/**
	 * flush(false) is throttled. The first call only records the time, and later calls write only
	 * once Utility.secondsBetween reports more than 300 seconds since the last flush.
	 * flush(true) always writes.
	 */
	public final void flush(boolean absolutely) {
		if (!absolutely) {
			if (this.lastFlushTime == null) {
				this.lastFlushTime = TimeUtils.now();
				return;
			} else {
				int targetFlushTime = 300;
				// Utility.secondsBetween receives the current time first. For example, a last
				// flush 301 seconds ago gives 301 > 300, and the write goes ahead.
				if (Utility.secondsBetween(TimeUtils.now(), this.lastFlushTime) > targetFlushTime) {
					// 已经到了需要刷新的时间，则继续刷新处理
				} else {
					return;
				}
			}
		}

		// Only items flagged reported are written. Nothing here clears the flag, so once an item
		// is set it is written again on every later flush.
		synchronized (lock) {
			if (items != null) {
				if (items.size() > 0) {
					StatisticItem item = null;
					for (Iterator iter = items.iterator(); iter.hasNext();) {
						item = (StatisticItem) iter.next();
						if (item.isReported()) {
							if (store != null) {
								store.updateItem(item);
							}
						}
					}
				}
			}
		}
		// The timestamp is updated even when store is null or the list is empty, and this restarts
		// the 300-second window.
		this.lastFlushTime = TimeUtils.now();
	}

	/**
	 * 记录第4类统计，并累加第8类子项
	 */
	public final void recordGroupTwo(Calendar now) {
		this.checkPeriod(now);

		if (this.typeFourItem == null) {
			// 没有则创建
			this.typeFourItem = new StatisticItem(this);
			initItem(now, 1, this.typeFourItem, 4);
			addItem(this.typeFourItem);
		} else {
			this.typeFourItem.addValue(1);
		}
		this.typeFourItem.markReported();

		if (this.typeEightItem == null) {
			// 没有则创建
			this.typeEightItem = new StatisticItem(this);
			addItem(this.typeEightItem);
		}

		this.typeEightItem.addValue(1);
		this.typeEightItem.setType(8);
		this.typeEightItem.markReported();
	}

	/**
	 * 记录第6类统计，并累加第10类子项
	 */
	public final void recordGroupThree(Calendar now) {
		this.checkPeriod(now);
		if (this.typeSixItem == null) {
			// 没有则创建
			this.typeSixItem = new StatisticItem(this);
			initItem(now, 1, this.typeSixItem, 6);
			addItem(this.typeSixItem);
		} else {
			this.typeSixItem.addValue(1);
		}
		this.typeSixItem.markReported();

		if (this.typeTenItem == null) {
			// 没有则创建
			this.typeTenItem = new StatisticItem(this);
			addItem(this.typeTenItem);
		}

		this.typeTenItem.addValue(1);
		this.typeTenItem.setType(10);
		this.typeTenItem.markReported();
	}

	/**
	 * 记录第5类统计，并累加第9类子项
	 */
	public final void recordGroupFour(Calendar now) {
		this.checkPeriod(now);
		if (this.typeFiveItem == null) {
			// 没有则创建
			this.typeFiveItem = new StatisticItem(this);
			initItem(now, 1, this.typeFiveItem, 5);
			addItem(this.typeFiveItem);
		} else {
			this.typeFiveItem.addValue(1);
		}
		this.typeFiveItem.markReported();

		if (this.typeNineItem == null) {
			// 没有则创建
			this.typeNineItem = new StatisticItem(this);
			addItem(this.typeNineItem);
		}

		this.typeNineItem.addValue(1);
		this.typeNineItem.setType(9);
		this.typeNineItem.markReported();
	}

	/**
	 * Creates a store if none exists, so the database can be deleted even before any load. It then
	 * clears all counters, deletes and closes the database, and drops the reference so a later
	 * load builds a new store.
	 */
	public final void release() {
		if (this.store == null) {
			this.store = new StatisticCacheManager(this, context);
		}

		this.clearItems();
		this.store.deleteDatabase();
		this.store.close();
		this.store = null;
	}

	/**
	 * Each getter returns 0 while no item of its type exists in the current period.
	 */
	public final int getTypeTwoCount() {
		if (this.typeTwoItem == null) {
			return 0;
		} else {
			return this.typeTwoItem.getValue();
		}
	}

	public final int getTypeOneCount() {
		if (this.typeOneItem == null) {
			return 0;
		} else {
			return this.typeOneItem.getValue();
		}
	}

	public final int getTypeThreeCount() {
		if (this.typeThreeItem == null) {
			return 0;
		} else {
			return this.typeThreeItem.getValue();
		}
	}

	public final int getTypeFourCount() {
		if (this.typeFourItem == null) {
			return 0;
		} else {
			return this.typeFourItem.getValue();
		}
	}

	public final int getTypeFiveCount() {
		if (this.typeFiveItem == null) {
			return 0;
		} else {
			return this.typeFiveItem.getValue();
		}
	}

	public final int getTypeSixCount() {
		if (this.typeSixItem == null) {
			return 0;
		} else {
			return this.typeSixItem.getValue();
		}
	}

	public final int getTypeSevenCount() {
		if (this.typeSevenItem == null) {
			return 0;
		} else {
			return this.typeSevenItem.getValue();
		}
	}

	public final int getTypeEightCount() {
		if (this.typeEightItem == null) {
			return 0;
		} else {
			return this.typeEightItem.getValue();
		}
	}

	public final int getTypeNineCount() {
		if (this.typeNineItem == null) {
			return 0;
		} else {
			return this.typeNineItem.getValue();
		}
	}

	public final int getTypeTenCount() {
		if (this.typeTenItem == null) {
			return 0;
		} else {
			return this.typeTenItem.getValue();
		}
	}
}
