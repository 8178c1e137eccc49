/*
 * Holds one statistic: a count, a date stored as a long, and a StatisticType. The enum gives each
 * type a fixed int id from 1 to 3 through getValue.
 */
package com.lannozo.superapp4doctor.data;

public class WeChatDetailStatistic {
	public static enum StatisticType {
		FOLLOWER(1), VISITOR(2), CONSULTING(3);

		private final int typeId;

		private StatisticType(int type) {
			this.typeId = type;
		}

		/**
		 * Returns the id given in the constant list, e.g. VISITOR gives 2, whereas ordinal() would
		 * give 1.
		 */
		public int getValue() {
			return typeId;
		}
	}

	private long mNumber; // 总数
	private long mDate; // 截至日期
	private StatisticType mStatisticType; // 统计种类

	/**
	 * Leaves number and date at 0 and the type null.
	 */
	public WeChatDetailStatistic() {
		super();
	}

	public WeChatDetailStatistic(long number, long date,
			StatisticType statisticType) {
		super();
		this.mDate = date;
		this.mNumber = number;
		this.mStatisticType = statisticType;
	}

	public long getDate() {
		return mDate;
	}

	public void setDate(long date) {
		this.mDate = date;
	}

	public long getNumber() {
		return mNumber;
	}

	public void setNumber(long mNumber) {
		this.mNumber = mNumber;
	}

	public StatisticType getStatisticType() {
		return mStatisticType;
	}

	public void setStatisticType(StatisticType statisticType) {
		this.mStatisticType = statisticType;
	}

}
