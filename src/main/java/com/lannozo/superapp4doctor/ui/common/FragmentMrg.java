/*
 * Static helpers over an activity's support FragmentManager: they replace the fragment in a
 * container, clear or pop fragments, route the back key, and show or close a progress dialog.
 * Every replace tags the new fragment "frag", and onKeyBack looks it up by that tag. Replaces
 * commit with state loss allowed and then run executePendingTransactions, so the change takes
 * effect before the call returns. An IllegalStateException is swallowed without a trace, while
 * other exceptions are printed.
 */
package com.lannozo.superapp4doctor.ui.common;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.tencent.qhcommlib.ui.BaseActivity;
import com.tencent.qhcommlib.ui.BaseFragment;
import com.lannozo.superapp4doctor.R;

import java.util.List;

public class FragmentMrg {

	/**
	 * 用 fragment 替换指定 id 容器中的 fragment
	 * @param activity
	 * @param frag Fragment
	 * @param id 容器 id
	 * @param animaCtrl 是否使用切换动画
	 */
	public final static void toFragment(BaseActivity activity, Fragment frag, int id,   boolean animaCtrl){
		// This overload never adds to the back stack, so popping cannot bring back the fragment it
		// replaces.
		try {
			FragmentManager mrg = activity.getSupportFragmentManager();
			FragmentTransaction mTran = mrg.beginTransaction();
			
			if(animaCtrl){
				// The four ids follow setCustomAnimations order: enter, exit, popEnter, popExit.
				mTran.setCustomAnimations(
						R.anim.fragment_left_in,
			                R.anim.fragment_left_out, 
			                R.anim.fragment_right_in,  
			                R.anim.fragment_right_out);
			}
			
			mTran.replace(id, frag, "frag");
			mTran.commitAllowingStateLoss();
			mrg.executePendingTransactions();
		}catch(IllegalStateException e){
			
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * 替换fragment
	 * @param activity
	 * @param frag Fragment
	 * @param can_back 是否需要跺栈
	 */
	public final static void toFragment(BaseActivity activity, Fragment frag, boolean can_back, boolean animaCtrl){
		try {
			// Without back navigation, all current fragments are first removed in a separate
			// transaction.
			if(!can_back){
				clearFragment(activity);
			}
			
			System.gc();
			FragmentManager mrg = activity.getSupportFragmentManager();
			FragmentTransaction mTran = mrg.beginTransaction();
			
			if(animaCtrl){
				mTran.setCustomAnimations(
						R.anim.fragment_left_in,
			                R.anim.fragment_left_out, 
			                R.anim.fragment_right_in,  
			                R.anim.fragment_right_out);
			}
			
			mTran.replace(R.id.content, frag, "frag");
			// Records the replace so that popBackStack undoes it.
			mTran.addToBackStack(null);
			mTran.commitAllowingStateLoss();
			mrg.executePendingTransactions();
		}catch(IllegalStateException e){
			
		}catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 替换fragment
	 * @param activity
	 * @param frag Fragment
	 * @param can_back 是否需要跺栈
	 */
	public final static void toFragment(BaseActivity activity, Fragment frag, boolean can_back,
			int enterInAnim, int enterOutAnim, int exitInAnim, int exitOutAnim){
		try {
			if(!can_back){
				clearFragment(activity);
			}
			
			System.gc();
			FragmentManager mrg = activity.getSupportFragmentManager();
			FragmentTransaction mTran = mrg.beginTransaction();
			// Caller-supplied ids are applied unconditionally, in enter, exit, popEnter, popExit
			// order.
			mTran.setCustomAnimations(
					enterInAnim,
					enterOutAnim,
					exitInAnim,
					exitOutAnim);
			mTran.replace(R.id.content, frag, "frag");
			mTran.addToBackStack(null);
			mTran.commitAllowingStateLoss();
			mrg.executePendingTransactions();
		}catch(IllegalStateException e){
			
		}catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * @param fragment
	 */
	public final static void toBack(Fragment fragment) {
        
		// Queues a back-stack pop and also commits removal of the fragment itself.
		fragment.getFragmentManager().popBackStack();
		fragment.getFragmentManager().beginTransaction().remove(fragment).commit();		
	}


	
	/**
	 * Returns false when no "frag" fragment exists, leaving the key to the caller. Otherwise the
	 * fragment's onBackPress gets the first chance, the fragment is popped only when that returns
	 * false, and true is returned either way. The tagged fragment must be a BaseFragment or the
	 * cast throws.
	 */
	public final static boolean onKeyBack(BaseActivity activity){
		
		//取出栈中的Fragment
		BaseFragment frag = (BaseFragment) activity.getSupportFragmentManager().findFragmentByTag("frag");
		if(frag==null){
		    return false;
		}
		
		if(!frag.onBackPress()){
		    toBack(frag);
		}
		
		return true;
	}
	
	public final static Dialog showProDialog(BaseActivity activity, Dialog dialog, String title){
		// The dialog shown is returned, so one created here can be closed with closeProDialog. A
		// non-null dialog must be a ProgressDialog.
		if(dialog==null){
			dialog = new ProgressDialog(activity);
			dialog.setCanceledOnTouchOutside(false);
		}
		
		((ProgressDialog)dialog).setMessage(title);
		
		// A dialog already showing only gets its message updated.
		if(!dialog.isShowing()){
			dialog.show();
		}
		return dialog;
	}
	/** 关闭对话框 */
	public final static  void closeProDialog(Dialog dialog) {
		if (dialog!=null) {
			dialog.dismiss();
		}
	}
	
	/**
	 * Counts every entry in getFragments, null slots included, before anything is removed; the
	 * removal is committed without executePendingTransactions, so it applies later.
	 */
	public static final int clearFragment(BaseActivity activity){
		int cnt = 0;
		try {
			FragmentTransaction tran = activity.getSupportFragmentManager().beginTransaction();
			List<Fragment> list = activity.getSupportFragmentManager().getFragments();
			cnt = list==null?0:list.size();
			
			if(list!=null){
				for(Fragment frag:list){
					if(frag!=null)tran.remove(frag);
				}
				tran.commitAllowingStateLoss();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return cnt;
	}
	
	/**
	 * Null slots in getFragments count too.
	 */
	public static final int getFragmentCount(BaseActivity activity){
		List<Fragment> list = activity.getSupportFragmentManager().getFragments();
		return list==null?0:list.size();
	}
	
	
	/**
	 * Each popBackStack queues one pop; a popCnt of 0 or less does nothing.
	 */
	public static final void popBackFragment(BaseActivity activity, int popCnt) {
		for(int i=0; i<popCnt; i++){
			activity.getSupportFragmentManager().popBackStack();	
		}
		
	}
	
	
	/**
	 * Removes list indices remain_last-1 down to 1 and keeps index 0 and everything from
	 * remain_last up. With 5 fragments and remain_last 3, indices 2 and 1 are removed and 3 is
	 * returned. remain_last is clamped to the list size, and a null list returns it unchanged.
	 */
	public static final int clearFragment(BaseActivity activity, int remain_last){
		List<Fragment> list = activity.getSupportFragmentManager().getFragments();
		
		if(list!=null){
			FragmentTransaction tran = activity.getSupportFragmentManager().beginTransaction();
			if(remain_last>list.size())remain_last=list.size();
			for(int i=remain_last-1; i>0; i--){
				if(list.get(i)!=null)tran.remove(list.get(i));
			}
			tran.commit();
		}		
		return remain_last;
	}
	

}
