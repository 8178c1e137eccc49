/*
 * Plain holder for an appointment user's profile, with separate fields for a relative's name and
 * sex and a flag marking the user as a relative; setters store values as given, without checks.
 */
package com.lannozo.superapp4doctor.data;

public class AppointmentUser {
	/**
	 * Kept as a long, so a leading zero or plus sign in the number cannot be stored.
	 */
	private long cellphone;
	private int gender;
	private String name;
	private String nationalId;
	private String area;
	private String mBirthday;//生日
	private String mRelativeName;//家属名称
	private int		mRelativeSex;//家属性别
	private boolean mRelativeMember;//是否为家属,true为家属
	/**
	 * Only stored and returned here; its unit is whatever the caller sets.
	 */
	private long mTimeStamp;//最近更新时间戳,
	
	public void setTimeStamp(long time) { mTimeStamp = time;}
	public long getTimeStamp() { return mTimeStamp;}
	public void setArea(String str) { area = str;}
	public String getArea() {return area;};
	
	public String getBirthday() {
		return mBirthday;
	}

	public void setBirthday(String mBirthday) {
		this.mBirthday = mBirthday;
	}

	public void setRelativeName(String name) { mRelativeName = name;}
	public String getRelativeName() { return mRelativeName;}
	public void setRelativeSex(int nSex) { mRelativeSex = nSex;}
	public int getRelativeSex() {return mRelativeSex;}
	public void setRelativeMember(boolean bool) { mRelativeMember = bool;}
	public boolean isRelativeMember() {return mRelativeMember;}
	
	public long getCellphone() {
		return cellphone;
	}

	public void setCellphone(long cellphone) {
		this.cellphone = cellphone;
	}

	public int getGender() {
		return gender;
	}

	public void setGender(int gender) {
		this.gender = gender;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getNationalId() {
		return nationalId;
	}

	public void setNationalId(String nationalId) {
		this.nationalId = nationalId;
	}	
}
