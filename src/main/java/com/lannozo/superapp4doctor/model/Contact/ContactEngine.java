/*
 * Keeps one process-wide set of contacts, both in a map ordered by user id and in a list that is
 * sorted by first letter once it holds as many entries as the last reload counted. A reload runs
 * on a scheduler task: it clears both collections, takes the ids from ContactsManager and adds
 * each one, creating placeholder contacts for users whose details are not known yet. As details
 * arrive, the engine is called back, re-adds the user with the loaded data and calls the stored
 * callback so the caller can refresh.
 */
package com.lannozo.superapp4doctor.model.Contact;

import com.tencent.qhcommlib.utils.scheduler.SchedulerTask;
import com.tencent.qhcommlib.utils.scheduler.TaskSchedulerManager;
import com.lannozo.superapp4doctor.controller.UserInfoController;
import com.lannozo.superapp4doctor.data.User;
import com.lannozo.superapp4doctor.utils.ContactsManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

/**
 * Holds the contacts and loads their details
 */
public class ContactEngine implements UserInfoController.OnUserInfoListener {

    /**
     * Volatile so the double-checked locking in getSingleInstance never hands out a partly built
     * engine.
     */
    private static volatile ContactEngine mSingleInstance = null;
    private TreeMap<Long, ContactAbstract> mContactAllMap = new TreeMap<Long, ContactAbstract>();
    private List<ContactAbstract> mContactList = new ArrayList<>();
    /**
     * Guards changes to the map and the list together so each id keeps exactly one entry in both.
     */
    private Object mContactLock = new Object();

    public static ContactEngine getSingleInstance() {
        if (mSingleInstance == null) {
            synchronized (ContactEngine.class) {
                if (mSingleInstance == null) {
                    mSingleInstance = new ContactEngine();
                }
            }
        }
        return mSingleInstance;
    }

    private ContactEngine() {

    }

    public void addUser(long uin) {
        UserInfoController infoController = new UserInfoController(uin);
        infoController.addListener(this);
        User user = infoController.getUser();
        // A missing User or type -1 means the details are not loaded: a load is started and an
        // untyped placeholder stands in until the callback re-adds the user.
        if (user == null || user.getUserType() == -1) {
            infoController.asynLoadMineDetail();
            ContactAbstract contact = new ContactAbstract(uin);
            synchronized (mContactLock) {
                // put returns the contact it replaced, and that contact is taken out of the list
                // so the list never holds two entries for one id.
                ContactAbstract old = mContactAllMap.put(uin, contact);
                if (old != null)
                    mContactList.remove(old);
                mContactList.add(contact);
            }
        } else {
            addUser(user);
        }
    }

    public void addUser(User user) {
        if (user == null)
            return;
        long uin = user.getId();
        ContactAbstract contact = new ContactAbstract(uin);
        contact.setmContactType(user.getUserType());
        contact.setmDisplayName(user.getNickname());
        synchronized (mContactLock) {
            ContactAbstract old = mContactAllMap.put(uin, contact);
            if (old != null)
                mContactList.remove(old);
            mContactList.add(contact);
            // Sorting waits until the list reaches mTotalCount, so with 3 ids from a reload only
            // the third addUser(User) call sorts. Placeholders added by addUser(long) count toward
            // the size but never trigger the sort themselves.
            if (mTotalCount == mContactList.size())
                sortContactList();
        }
    }

    public ContactAbstract getContact(Long uin){
        if(mContactAllMap.containsKey(uin))
            return mContactAllMap.get(uin);
        return null;
    }

    public Collection<ContactAbstract> getAllContactList() {
        // Returns the TreeMap's values view in id order, not the letter-sorted list.
        return mContactAllMap.values();
    }

    protected void sortContactList() {
        Collections.sort(mContactList, new Comparator<ContactAbstract>() {
            @Override
            public int compare(ContactAbstract o1, ContactAbstract o2) {
                return o1.compareTo(o2);
            }
        });
    }

    protected void sortContactList(List<ContactAbstract> contactList) {
        Collections.sort(contactList, new Comparator<ContactAbstract>() {
            @Override
            public int compare(ContactAbstract o1, ContactAbstract o2) {
                return o1.compareTo(o2);
            }
        });
    }

    public void ansyReloadContact(final ICallBackListener callBack) {
        mCallBack = callBack;
        // The callback is also kept in mCallBack, so it fires once after the reload and again
        // after each later detail load.
        TaskSchedulerManager.getInstance().push(3,
                new SchedulerTask(SchedulerTask.Priority.HIGH) {
                    @Override
                    public void run() {
                        reloadContact();
                        if (callBack != null) {
                            callBack.onCallBack();
                        }
                    }
                });
    }

    protected void reloadContact() {
        synchronized (mContactLock) {
            mContactAllMap.clear();
            mContactList.clear();
        }
        Set<Long> userIds = ContactsManager.getInstance().getContacts();
        mTotalCount = userIds.size();
        for (Long uin : userIds) {
            addUser(uin);
        }
    }

    @Override
    public void onUserDetalInfoLoaded(long uin) {
        addUser(uin);
        if (mCallBack != null) {
            mCallBack.onCallBack();
        }
    }

    ICallBackListener mCallBack = null;
    private int mTotalCount = 0;

    public static interface ICallBackListener {
        void onCallBack();
    }

}
