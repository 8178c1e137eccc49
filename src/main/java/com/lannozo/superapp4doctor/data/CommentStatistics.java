/*
 * Carries three independent numbers — a doctor comment count, a patient comment count and a level
 * — that nothing here validates, derives or keeps consistent with each other.
 */
package com.lannozo.superapp4doctor.data;

public class CommentStatistics {
	private int mDoctorCommentNum;
	private int mPatientCommentNum;
	private int mLevel;
	public int getDoctorCommentNum() {
		return mDoctorCommentNum;
	}
	public void setDoctorCommentNum(int mDoctorCommentNum) {
		this.mDoctorCommentNum = mDoctorCommentNum;
	}
	public int getPatientCommentNum() {
		return mPatientCommentNum;
	}
	public void setPatientCommentNum(int mPatientCommentNum) {
		this.mPatientCommentNum = mPatientCommentNum;
	}
	public int getLevel() {
		return mLevel;
	}
	public void setLevel(int mLevel) {
		this.mLevel = mLevel;
	}
}
