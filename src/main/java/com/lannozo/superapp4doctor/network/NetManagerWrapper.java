/*
 * Routes the app's requests to one NetManager and hands its asynchronous answers back to the right
 * Java callbacks. Each request method asks NetManager for a request ID. When that succeeds, the
 * caller's NetManagerResponseHandler is stored in mHandlerMap under the ID, and the matching
 * response later removes it and calls it once through its HandlerAdapter. Responses with no stored
 * handler, plus state and message pushes, go to every adapter in mListenerList, and change
 * notifications go to mNotifyList. init installs the two NetManager listeners that make this
 * routing work. unInit drops pending handlers, non-persisted listeners and all notify handlers.
 */
package com.lannozo.superapp4doctor.network;

import android.content.Context;
import android.os.Looper;
import android.util.Log;

import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;
import com.lannozo.superapp4doctor.activities.MainActivity;
import com.lannozo.superapp4doctor.data.ChatEntry;
import com.lannozo.superapp4doctor.data.ChatStorageWrapper;
import com.lannozo.superapp4doctor.data.Comment;
import com.lannozo.superapp4doctor.data.FeelingInfo;
import com.lannozo.superapp4doctor.data.FileItem;
import com.lannozo.superapp4doctor.data.FriendInfo;
import com.lannozo.superapp4doctor.data.Group;
import com.lannozo.superapp4doctor.data.GroupBaseInfo;
import com.lannozo.superapp4doctor.data.GroupExtendInfo;
import com.lannozo.superapp4doctor.data.GroupMember;
import com.lannozo.superapp4doctor.data.JoinGroupInfo;
import com.lannozo.superapp4doctor.data.LastSequenceInfo;
import com.lannozo.superapp4doctor.data.MedicalRecord;
import com.lannozo.superapp4doctor.data.MessageItem;
import com.lannozo.superapp4doctor.data.NoticeDigest;
import com.lannozo.superapp4doctor.data.NotifyObject;
import com.lannozo.superapp4doctor.data.PatientArchives;
import com.lannozo.superapp4doctor.data.RegistrationComment;
import com.lannozo.superapp4doctor.data.RegistrationConfig;
import com.lannozo.superapp4doctor.data.RegistrationDiseaseInfo;
import com.lannozo.superapp4doctor.data.RegistrationDoctorInfo;
import com.lannozo.superapp4doctor.data.RegistrationInfo;
import com.lannozo.superapp4doctor.data.RegistrationPatientInfo;
import com.lannozo.superapp4doctor.data.SearchInfo;
import com.lannozo.superapp4doctor.data.UpdateTimeStamp;
import com.lannozo.superapp4doctor.data.User;
import com.lannozo.superapp4doctor.data.UserAddress;
import com.lannozo.superapp4doctor.data.UserCompany;
import com.lannozo.superapp4doctor.data.UserInfo;
import com.lannozo.superapp4doctor.data.UserInfoUpdate;
import com.lannozo.superapp4doctor.utils.HandlerAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Singleton reached only through instance(), so the three handler registries are shared by every
 * caller in the app rather than owned by one screen.
 */
public class NetManagerWrapper
{
	private final String TAG = NetManagerWrapper.class.getSimpleName();
	
	/**
	 * Created on the first instance() call and never reset by any code here, so unInit leaves the
	 * same object in place for a later init to reuse.
	 */
	private static NetManagerWrapper mWrapper;
	
	// 保存底层上报通知的thread、handler，Object：HandlerAdapter
	private final List<HandlerAdapter> mNotifyList;
	
	// 保存外部requester集合的thread、handler，Object：HandlerAdapter
	private final List<HandlerAdapter> mListenerList;
	
	// 保存底层requester的thread、handler，Object：HandlerAdapter
	private final HashMap<Long, HandlerAdapter> mHandlerMap;
	
	/**
	 * Underlying engine that every request, both listener paths and the HTTP helpers pass through.
	 * It is assigned once in the constructor and never replaced, so the wrapper never points at a
	 * second engine after an unInit.
	 */
	private final NetManager mNetManager;
	
	/**
	 * Private, so instance() is the only way to get a wrapper. All three registries start empty,
	 * and nothing reaches a caller until init installs NetManager's listeners.
	 */
	private NetManagerWrapper()
	{
		mNotifyList = new LinkedList<>();
		mListenerList = new LinkedList<>();
		mHandlerMap = new HashMap<>();

		mNetManager = new NetManager();
	}
	
	/**
	 * Creates the shared wrapper on first use and returns that same object on every later call.
	 */
	public static NetManagerWrapper instance()
	{
		if (mWrapper == null)
		{
			mWrapper = new NetManagerWrapper();
		}
		return mWrapper;
	}
	
	/**
	 * Installs the response listener and the change-notify listener on NetManager, then
	 * initialises NetManager with context and nMode and returns its result. If NetManager already
	 * reports itself initialised, returns true at once without replacing the listeners, so a
	 * second init call leaves the existing routing untouched.
	 */
	public boolean init(Context context, int nMode)
	{
		if (isInitialized())
		{
			return true;
		}
		// Every request-bound callback in this listener follows one rule: removeHandler takes the
		// handler stored for the request ID, so it fires at most once and the map entry is freed.
		// If no handler was stored (a null handler, a handler-less overload, or the ID already
		// consumed), the answer is offered to every registered listener instead.
		mNetManager.setOnNetResponseListener(new NetManagerResponseHandler()
		{
			// Generic callback for commands issued through NetManager.invoke. One method serves
			// all of them, so it passes handler, ID, result code, cmd and the varargs payload to
			// ProtocolSet.methodAdapter instead of calling a fixed handler method.
			@Override
			public void onInvoke(final long lID, final int nRet, final Command cmd, final Object... object)
			{
				// removeHandler rather than findHandler, so a second answer under the same ID can
				// no longer reach this handler and falls through to the listeners.
				final HandlerAdapter handler = removeHandler(lID);
				// A stored handler means the request was issued with its own callback. Only that
				// handler is called, and the listeners never see this answer.
				if (handler != null)
				{
					// The listener's parameter shadows the adapter variable. It is the object the
					// adapter hands back, and adapters in mHandlerMap and mListenerList are only
					// ever built from NetManagerResponseHandler instances, which is what the cast
					// relies on. The null check skips the call when the adapter hands back
					// nothing.
					handler.response(new HandlerAdapter.OnResponseListener()
					{
						@Override
						public void onResponse(Object handler)
						{
							if (handler != null)
							{
								ProtocolSet.instance().methodAdapter((NetManagerResponseHandler) handler, lID, nRet, cmd, object);
							}
						}
					});
				}
				else
				{
					// Unclaimed answers fan out to every listener. The lock stops add and remove
					// calls on other threads from changing the list while it is being walked.
					synchronized (mListenerList)
					{
						for (HandlerAdapter l : mListenerList)
						{
							l.response(new HandlerAdapter.OnResponseListener()
							{
								@Override
								public void onResponse(Object handler)
								{
									if (handler != null)
									{
										ProtocolSet.instance().methodAdapter((NetManagerResponseHandler) handler, lID, nRet, cmd, object);
									}
								}
							});
						}
					}
				}
			}
			
			// Answer to getGroupMemberInfo. lGroupID and listInfos are declared final so the
			// anonymous listeners can capture them and deliver them after this method has
			// returned.
			@Override
			public void onGetGroupMemberInfo(final long lID, final int nRet, final long lGroupID, final List<GroupMember> listInfos)
			{
				// Same claim-or-broadcast order as onInvoke: the per-request handler wins, and
				// listeners see the member list only when no handler was stored for lID.
				final HandlerAdapter handler = removeHandler(lID);
				if (handler != null)
				{
					handler.response(new HandlerAdapter.OnResponseListener()
					{
						@Override
						public void onResponse(Object handler)
						{
							if (handler != null)
							{
								((NetManagerResponseHandler) handler).onGetGroupMemberInfo(lID, nRet, lGroupID, listInfos);
							}
						}
					});
				}
				else
				{
					synchronized (mListenerList)
					{
						for (HandlerAdapter l : mListenerList)
						{
							l.response(new HandlerAdapter.OnResponseListener()
							{
								@Override
								public void onResponse(Object handler)
								{
									if (handler != null)
									{
										((NetManagerResponseHandler) handler).onGetGroupMemberInfo(lID, nRet, lGroupID, listInfos);
									}
								}
							});
						}
					}
				}
			}
			
			// Answer to checkGroupMemberInfoUpate. listUins and listTimeStamp are passed on as two
			// separate lists exactly as received; nothing here pairs them or checks that their
			// lengths match.
			@Override
			public void onCheckGroupMemberInfoUpdate(final long lID, final int nRet, final long lGroupID, final List<Long> listUins, final List<Long> listTimeStamp)
			{
				final HandlerAdapter handler = removeHandler(lID);
				if (handler != null)
				{
					handler.response(new HandlerAdapter.OnResponseListener()
					{
						@Override
						public void onResponse(Object handler)
						{
							if (handler != null)
							{
								((NetManagerResponseHandler) handler).onCheckGroupMemberInfoUpdate(lID, nRet, lGroupID, listUins, listTimeStamp);
							}
						}
					});
				}
				else
				{
					synchronized (mListenerList)
					{
						for (HandlerAdapter l : mListenerList)
						{
							l.response(new HandlerAdapter.OnResponseListener()
							{
								@Override
								public void onResponse(Object handler)
								{
									if (handler != null)
									{
										((NetManagerResponseHandler) handler).onCheckGroupMemberInfoUpdate(lID, nRet, lGroupID, listUins, listTimeStamp);
									}
								}
							});
						}
					}
				}
			}
			
			// Carries only a result code, so a handler that issued several updateUserGroupName
			// calls can tell them apart only by lID.
			@Override
			public void onUpdateUserGroupName(final long lID, final int nRet)
			{
				final HandlerAdapter handler = removeHandler(lID);
				if (handler != null)
				{
					handler.response(new HandlerAdapter.OnResponseListener()
					{
						@Override
						public void onResponse(Object handler)
						{
							if (handler != null)
							{
								((NetManagerResponseHandler) handler).onUpdateUserGroupName(lID, nRet);
							}
						}
					});
				}
				else
				{
					synchronized (mListenerList)
					{
						for (HandlerAdapter l : mListenerList)
						{
							l.response(new HandlerAdapter.OnResponseListener()
							{
								@Override
								public void onResponse(Object handler)
								{
									if (handler != null)
									{
										((NetManagerResponseHandler) handler).onUpdateUserGroupName(lID, nRet);
									}
								}
							});
						}
					}
				}
			}
			
			// Result code only. A caller of joinGroupVerify must keep the returned ID to match it
			// with this answer.
			@Override
			public void onJoinGroupVerify(final long lID, final int nRet)
			{
				final HandlerAdapter handler = removeHandler(lID);
				if (handler != null)
				{
					handler.response(new HandlerAdapter.OnResponseListener()
					{
						@Override
						public void onResponse(Object handler)
						{
							if (handler != null)
							{
								((NetManagerResponseHandler) handler).onJoinGroupVerify(lID, nRet);
							}
						}
					});
				}
				else
				{
					synchronized (mListenerList)
					{
						for (HandlerAdapter l : mListenerList)
						{
							l.response(new HandlerAdapter.OnResponseListener()
							{
								@Override
								public void onResponse(Object handler)
								{
									if (handler != null)
									{
										((NetManagerResponseHandler) handler).onJoinGroupVerify(lID, nRet);
									}
								}
							});
						}
					}
				}
			}
			
			// The list object is passed on by reference. In the broadcast branch every listener
			// receives the same list, so a listener that changes it changes what later listeners
			// see.
			@Override
			public void onQueryJoinGroupRequest(final long lID, final int nRet, final List<JoinGroupInfo> listInfos)
			{
				final HandlerAdapter handler = removeHandler(lID);
				if (handler != null)
				{
					handler.response(new HandlerAdapter.OnResponseListener()
					{
						@Override
						public void onResponse(Object handler)
						{
							if (handler != null)
							{
								((NetManagerResponseHandler) handler).onQueryJoinGroupRequest(lID, nRet, listInfos);
							}
						}
					});
				}
				else
				{
					synchronized (mListenerList)
					{
						for (HandlerAdapter l : mListenerList)
						{
							l.response(new HandlerAdapter.OnResponseListener()
							{
								@Override
								public void onResponse(Object handler)
								{
									if (handler != null)
									{
										((NetManagerResponseHandler) handler).onQueryJoinGroupRequest(lID, nRet, listInfos);
									}
								}
							});
						}
					}
				}
			}
			
			// Answer to queryRegistrationConfigure. The configuration list is forwarded as
			// received, with no empty-list or null handling here.
			@Override
			public void onQueryRegistrationConfigure(final long lID, final int nRet, final List<RegistrationConfig> listConfigs)
			{
				final HandlerAdapter handler = removeHandler(lID);
				if (handler != null)
				{
					handler.response(new HandlerAdapter.OnResponseListener()
					{
						@Override
						public void onResponse(Object handler)
						{
							if (handler != null)
							{
								((NetManagerResponseHandler) handler).onQueryRegistrationConfigure(lID, nRet, listConfigs);
							}
						}
					});
				}
				else
				{
					synchronized (mListenerList)
					{
						for (HandlerAdapter l : mListenerList)
						{
							l.response(new HandlerAdapter.OnResponseListener()
							{
								@Override
								public void onResponse(Object handler)
								{
									if (handler != null)
									{
										((NetManagerResponseHandler) handler).onQueryRegistrationConfigure(lID, nRet, listConfigs);
									}
								}
							});
						}
					}
				}
			}
			
			// lObjectID and lTime come from NetManager with the answer and are relayed unchanged.
			// This class keeps no copy of them.
			@Override
			public void onSubmitJoinGroupVerify(final long lID, final int nRet, final long lObjectID, final long lTime)
			{
				final HandlerAdapter handler = removeHandler(lID);
				if (handler != null)
				{
					handler.response(new HandlerAdapter.OnResponseListener()
					{
						@Override
						public void onResponse(Object handler)
						{
							if (handler != null)
							{
								((NetManagerResponseHandler) handler).onSubmitJoinGroupVerify(lID, nRet, lObjectID, lTime);
							}
						}
					});
				}
				else
				{
					synchronized (mListenerList)
					{
						for (HandlerAdapter l : mListenerList)
						{
							l.response(new HandlerAdapter.OnResponseListener()
							{
								@Override
								public void onResponse(Object handler)
								{
									if (handler != null)
									{
										((NetManagerResponseHandler) handler).onSubmitJoinGroupVerify(lID, nRet, lObjectID, lTime);
									}
								}
							});
						}
					}
				}
			}
			
			// Answer to disposeJoinGroupRequest. Result code only, so the request ID is the only
			// link back to the lObjectID and status that were sent.
			@Override
			public void onDisposeJoinGroupRequest(final long lID, final int nRet)
			{
				final HandlerAdapter handler = removeHandler(lID);
				if (handler != null)
				{
					handler.response(new HandlerAdapter.OnResponseListener()
					{
						@Override
						public void onResponse(Object handler)
						{
							if (handler != null)
							{
								((NetManagerResponseHandler) handler).onDisposeJoinGroupRequest(lID, nRet);
							}
						}
					});
				}
				else
				{
					synchronized (mListenerList)
					{
						for (HandlerAdapter l : mListenerList)
						{
							l.response(new HandlerAdapter.OnResponseListener()
							{
								@Override
								public void onResponse(Object handler)
								{
									if (handler != null)
									{
										((NetManagerResponseHandler) handler).onDisposeJoinGroupRequest(lID, nRet);
									}
								}
							});
						}
					}
				}
			}
			
			// Answer to searchUser. The SearchInfo list is forwarded as is, whatever nRet says.
			@Override
			public void onSearchUser(final long lID, final int nRet, final List<SearchInfo> listInfos)
			{
				final HandlerAdapter handler = removeHandler(lID);
				if (handler != null)
				{
					handler.response(new HandlerAdapter.OnResponseListener()
					{
						@Override
						public void onResponse(Object handler)
						{
							if (handler != null)
							{
								((NetManagerResponseHandler) handler).onSearchUser(lID, nRet, listInfos);
							}
						}
					});
				}
				else
				{
					synchronized (mListenerList)
					{
						for (HandlerAdapter l : mListenerList)
						{
							l.response(new HandlerAdapter.OnResponseListener()
							{
								@Override
								public void onResponse(Object handler)
								{
									if (handler != null)
									{
										((NetManagerResponseHandler) handler).onSearchUser(lID, nRet, listInfos);
									}
								}
							});
						}
					}
				}
			}
			
			// isInGroup is forwarded as received whatever nRet is; no check of the result code
			// happens here, so handlers must look at nRet before trusting the boolean.
			@Override
			public void onIsUserInGroup(final long lID, final int nRet, final boolean isInGroup)
			{
				final HandlerAdapter handler = removeHandler(lID);
				if (handler != null)
				{
					handler.response(new HandlerAdapter.OnResponseListener()
					{
						@Override
						public void onResponse(Object handler)
						{
							if (handler != null)
							{
								((NetManagerResponseHandler) handler).onIsUserInGroup(lID, nRet, isInGroup);
							}
						}
					});
				}
				else
				{
					synchronized (mListenerList)
					{
						for (HandlerAdapter l : mListenerList)
						{
							l.response(new HandlerAdapter.OnResponseListener()
							{
								@Override
								public void onResponse(Object handler)
								{
									if (handler != null)
									{
										((NetManagerResponseHandler) handler).onIsUserInGroup(lID, nRet, isInGroup);
									}
								}
							});
						}
					}
				}
			}
			
			// Relays lTime with the result code. No request method in this class registers a
			// handler for it, so it reaches a per-request handler only if one was stored under the
			// same ID by some other call.
			@Override
			public void onReportFeeling(final long lID, final int nRet, final long lTime)
			{
				final HandlerAdapter handler = removeHandler(lID);
				if (handler != null)
				{
					handler.response(new HandlerAdapter.OnResponseListener()
					{
						@Override
						public void onResponse(Object handler)
						{
							if (handler != null)
							{
								((NetManagerResponseHandler) handler).onReportFeeling(lID, nRet, lTime);
							}
						}
					});
				}
				else
				{
					synchronized (mListenerList)
					{
						for (HandlerAdapter l : mListenerList)
						{
							l.response(new HandlerAdapter.OnResponseListener()
							{
								@Override
								public void onResponse(Object handler)
								{
									if (handler != null)
									{
										((NetManagerResponseHandler) handler).onReportFeeling(lID, nRet, lTime);
									}
								}
							});
						}
					}
				}
			}
			
			// Answer to queryFeeling. The FeelingInfo list reaches either the one stored handler
			// or every listener, never both.
			@Override
			public void onQueryFeeling(final long lID, final int nRet, final List<FeelingInfo> listFeelings)
			{
				final HandlerAdapter handler = removeHandler(lID);
				if (handler != null)
				{
					handler.response(new HandlerAdapter.OnResponseListener()
					{
						@Override
						public void onResponse(Object handler)
						{
							if (handler != null)
							{
								((NetManagerResponseHandler) handler).onQueryFeeling(lID, nRet, listFeelings);
							}
						}
					});
				}
				else
				{
					synchronized (mListenerList)
					{
						for (HandlerAdapter l : mListenerList)
						{
							l.response(new HandlerAdapter.OnResponseListener()
							{
								@Override
								public void onResponse(Object handler)
								{
									if (handler != null)
									{
										((NetManagerResponseHandler) handler).onQueryFeeling(lID, nRet, listFeelings);
									}
								}
							});
						}
					}
				}
			}
			
			// Answer to addConfigure. The insert time, update time and version are forwarded in
			// that order, the same three values the other configure callbacks carry.
			@Override
			public void onAddConfigure(final long lID, final int nRet, final long lInsertTime, final long lUpdateTime, final long lVersion)
			{
				final HandlerAdapter handler = removeHandler(lID);
				if (handler != null)
				{
					handler.response(new HandlerAdapter.OnResponseListener()
					{
						@Override
						public void onResponse(Object handler)
						{
							if (handler != null)
							{
								((NetManagerResponseHandler) handler).onAddConfigure(lID, nRet, lInsertTime, lUpdateTime, lVersion);
							}
						}
					});
				}
				else
				{
					synchronized (mListenerList)
					{
						for (HandlerAdapter l : mListenerList)
						{
							l.response(new HandlerAdapter.OnResponseListener()
							{
								@Override
								public void onResponse(Object handler)
								{
									if (handler != null)
									{
										((NetManagerResponseHandler) handler).onAddConfigure(lID, nRet, lInsertTime, lUpdateTime, lVersion);
									}
								}
							});
						}
					}
				}
			}
			
			// Answer to updateConfigure, which was sent with an expected lVersion. The version
			// returned here is NetManager's value, not the one the caller passed.
			@Override
			public void onUpdateConfigure(final long lID, final int nRet, final long lInsertTime, final long lUpdateTime, final long lVersion)
			{
				final HandlerAdapter handler = removeHandler(lID);
				if (handler != null)
				{
					handler.response(new HandlerAdapter.OnResponseListener()
					{
						@Override
						public void onResponse(Object handler)
						{
							if (handler != null)
							{
								((NetManagerResponseHandler) handler).onUpdateConfigure(lID, nRet, lInsertTime, lUpdateTime, lVersion);
							}
						}
					});
				}
				else
				{
					synchronized (mListenerList)
					{
						for (HandlerAdapter l : mListenerList)
						{
							l.response(new HandlerAdapter.OnResponseListener()
							{
								@Override
								public void onResponse(Object handler)
								{
									if (handler != null)
									{
										((NetManagerResponseHandler) handler).onUpdateConfigure(lID, nRet, lInsertTime, lUpdateTime, lVersion);
									}
								}
							});
						}
					}
				}
			}
			
			// Answer to either queryConfigure overload. strData is the raw configuration text and
			// is not parsed here.
			@Override
			public void onQueryConfigure(final long lID, final int nRet, final long lInsertTime, final long lUpdateTime, final long lVersion, final String strData)
			{
				final HandlerAdapter handler = removeHandler(lID);
				if (handler != null)
				{
					handler.response(new HandlerAdapter.OnResponseListener()
					{
						@Override
						public void onResponse(Object handler)
						{
							if (handler != null)
							{
								((NetManagerResponseHandler) handler).onQueryConfigure(lID, nRet, lInsertTime, lUpdateTime, lVersion, strData);
							}
						}
					});
				}
				else
				{
					synchronized (mListenerList)
					{
						for (HandlerAdapter l : mListenerList)
						{
							l.response(new HandlerAdapter.OnResponseListener()
							{
								@Override
								public void onResponse(Object handler)
								{
									if (handler != null)
									{
										((NetManagerResponseHandler) handler).onQueryConfigure(lID, nRet, lInsertTime, lUpdateTime, lVersion, strData);
									}
								}
							});
						}
					}
				}
			}
			
			// Separate callback for version-based configure queries, with the same six values as
			// onQueryConfigure.
			@Override
			public void onQueryConfigureByVersion(final long lID, final int nRet, final long lInsertTime, final long lUpdateTime, final long lVersion, final String strData)
			{
				final HandlerAdapter handler = removeHandler(lID);
				if (handler != null)
				{
					handler.response(new HandlerAdapter.OnResponseListener()
					{
						@Override
						public void onResponse(Object handler)
						{
							if (handler != null)
							{
								((NetManagerResponseHandler) handler).onQueryConfigureByVersion(lID, nRet, lInsertTime, lUpdateTime, lVersion, strData);
							}
						}
					});
				}
				else
				{
					synchronized (mListenerList)
					{
						for (HandlerAdapter l : mListenerList)
						{
							l.response(new HandlerAdapter.OnResponseListener()
							{
								@Override
								public void onResponse(Object handler)
								{
									if (handler != null)
									{
										((NetManagerResponseHandler) handler).onQueryConfigureByVersion(lID, nRet, lInsertTime, lUpdateTime, lVersion, strData);
									}
								}
							});
						}
					}
				}
			}
			
			// Answer to addFriend. Result code only.
			@Override
			public void onAddFriend(final long lID, final int nRet)
			{
				final HandlerAdapter handler = removeHandler(lID);
				if (handler != null)
				{
					handler.response(new HandlerAdapter.OnResponseListener()
					{
						@Override
						public void onResponse(Object handler)
						{
							if (handler != null)
							{
								((NetManagerResponseHandler) handler).onAddFriend(lID, nRet);
							}
						}
					});
				}
				else
				{
					synchronized (mListenerList)
					{
						for (HandlerAdapter l : mListenerList)
						{
							l.response(new HandlerAdapter.OnResponseListener()
							{
								@Override
								public void onResponse(Object handler)
								{
									if (handler != null)
									{
										((NetManagerResponseHandler) handler).onAddFriend(lID, nRet);
									}
								}
							});
						}
					}
				}
			}
			
			// Answer to agreeFriend. Result code only, so the friend uin must be remembered by the
			// caller against the request ID.
			@Override
			public void onAgreeFriend(final long lID, final int nRet)
			{
				final HandlerAdapter handler = removeHandler(lID);
				if (handler != null)
				{
					handler.response(new HandlerAdapter.OnResponseListener()
					{
						@Override
						public void onResponse(Object handler)
						{
							if (handler != null)
							{
								((NetManagerResponseHandler) handler).onAgreeFriend(lID, nRet);
							}
						}
					});
				}
				else
				{
					synchronized (mListenerList)
					{
						for (HandlerAdapter l : mListenerList)
						{
							l.response(new HandlerAdapter.OnResponseListener()
							{
								@Override
								public void onResponse(Object handler)
								{
									if (handler != null)
									{
										((NetManagerResponseHandler) handler).onAgreeFriend(lID, nRet);
									}
								}
							});
						}
					}
				}
			}
			
			// Answer to deleteFriend. Result code only.
			@Override
			public void onDeleteFriend(final long lID, final int nRet)
			{
				final HandlerAdapter handler = removeHandler(lID);
				if (handler != null)
				{
					handler.response(new HandlerAdapter.OnResponseListener()
					{
						@Override
						public void onResponse(Object handler)
						{
							if (handler != null)
							{
								((NetManagerResponseHandler) handler).onDeleteFriend(lID, nRet);
							}
						}
					});
				}
				else
				{
					synchronized (mListenerList)
					{
						for (HandlerAdapter l : mListenerList)
						{
							l.response(new HandlerAdapter.OnResponseListener()
							{
								@Override
								public void onResponse(Object handler)
								{
									if (handler != null)
									{
										((NetManagerResponseHandler) handler).onDeleteFriend(lID, nRet);
									}
								}
							});
						}
					}
				}
			}
			
			// Answer to both queryFriend overloads. The handler-less overload stores nothing, so
			// its answers always land in the broadcast branch.
			@Override
			public void onQueryFriend(final long lID, final int nRet, final List<FriendInfo> listFriends)
			{
				final HandlerAdapter handler = removeHandler(lID);
				if (handler != null)
				{
					handler.response(new HandlerAdapter.OnResponseListener()
					{
						@Override
						public void onResponse(Object handler)
						{
							if (handler != null)
							{
								((NetManagerResponseHandler) handler).onQueryFriend(lID, nRet, listFriends);
							}
						}
					});
				}
				else
				{
					synchronized (mListenerList)
					{
						for (HandlerAdapter l : mListenerList)
						{
							l.response(new HandlerAdapter.OnResponseListener()
							{
								@Override
								public void onResponse(Object handler)
								{
									if (handler != null)
									{
										((NetManagerResponseHandler) handler).onQueryFriend(lID, nRet, listFriends);
									}
								}
							});
						}
					}
				}
			}
			
			// Forwards both lCommentID and lRealCommentID as received; this class does not relate
			// the two values.
			@Override
			public void onAddComment(final long lID, final int nRet, final long lCommentID, final long lRealCommentID)
			{
				final HandlerAdapter handler = removeHandler(lID);
				if (handler != null)
				{
					handler.response(new HandlerAdapter.OnResponseListener()
					{
						@Override
						public void onResponse(Object handler)
						{
							if (handler != null)
							{
								((NetManagerResponseHandler) handler).onAddComment(lID, nRet, lCommentID, lRealCommentID);
							}
						}
					});
				}
				else
				{
					synchronized (mListenerList)
					{
						for (HandlerAdapter l : mListenerList)
						{
							l.response(new HandlerAdapter.OnResponseListener()
							{
								@Override
								public void onResponse(Object handler)
								{
									if (handler != null)
									{
										((NetManagerResponseHandler) handler).onAddComment(lID, nRet, lCommentID, lRealCommentID);
									}
								}
							});
						}
					}
				}
			}
			
			// Answer to updateComment, with the same pair of comment IDs as onAddComment.
			@Override
			public void onUpdateComment(final long lID, final int nRet, final long lCommentID, final long lRealCommentID)
			{
				final HandlerAdapter handler = removeHandler(lID);
				if (handler != null)
				{
					handler.response(new HandlerAdapter.OnResponseListener()
					{
						@Override
						public void onResponse(Object handler)
						{
							if (handler != null)
							{
								((NetManagerResponseHandler) handler).onUpdateComment(lID, nRet, lCommentID, lRealCommentID);
							}
						}
					});
				}
				else
				{
					synchronized (mListenerList)
					{
						for (HandlerAdapter l : mListenerList)
						{
							l.response(new HandlerAdapter.OnResponseListener()
							{
								@Override
								public void onResponse(Object handler)
								{
									if (handler != null)
									{
										((NetManagerResponseHandler) handler).onUpdateComment(lID, nRet, lCommentID, lRealCommentID);
									}
								}
							});
						}
					}
				}
			}
			
			// Shared answer for all four queryComment overloads. Only lID tells a listener which
			// overload produced the list.
			@Override
			public void onQueryComment(final long lID, final int nRet, final List<Comment> listComment)
			{
				final HandlerAdapter handler = removeHandler(lID);
				if (handler != null)
				{
					handler.response(new HandlerAdapter.OnResponseListener()
					{
						@Override
						public void onResponse(Object handler)
						{
							if (handler != null)
							{
								((NetManagerResponseHandler) handler).onQueryComment(lID, nRet, listComment);
							}
						}
					});
				}
				else
				{
					synchronized (mListenerList)
					{
						for (HandlerAdapter l : mListenerList)
						{
							l.response(new HandlerAdapter.OnResponseListener()
							{
								@Override
								public void onResponse(Object handler)
								{
									if (handler != null)
									{
										((NetManagerResponseHandler) handler).onQueryComment(lID, nRet, listComment);
									}
								}
							});
						}
					}
				}
			}
			
			// Answer to queryPatientRegistration. The result code is named nResult here but plays
			// the same role as nRet elsewhere.
			@Override
			public void onQueryPatientRegistration(final long lID, final int nResult, final List<RegistrationInfo> listInfos)
			{
				final HandlerAdapter handler = removeHandler(lID);
				if (handler != null)
				{
					handler.response(new HandlerAdapter.OnResponseListener()
					{
						@Override
						public void onResponse(Object handler)
						{
							if (handler != null)
							{
								((NetManagerResponseHandler) handler).onQueryPatientRegistration(lID, nResult, listInfos);
							}
						}
					});
				}
				else
				{
					synchronized (mListenerList)
					{
						for (HandlerAdapter l : mListenerList)
						{
							l.response(new HandlerAdapter.OnResponseListener()
							{
								@Override
								public void onResponse(Object handler)
								{
									if (handler != null)
									{
										((NetManagerResponseHandler) handler).onQueryPatientRegistration(lID, nResult, listInfos);
									}
								}
							});
						}
					}
				}
			}
			
			// Answer to submitRegistrationComment. Result code only.
			@Override
			public void onSubmitRegistrationComment(final long lID, final int nResult)
			{
				final HandlerAdapter handler = removeHandler(lID);
				if (handler != null)
				{
					handler.response(new HandlerAdapter.OnResponseListener()
					{
						@Override
						public void onResponse(Object handler)
						{
							if (handler != null)
							{
								((NetManagerResponseHandler) handler).onSubmitRegistrationComment(lID, nResult);
							}
						}
					});
				}
				else
				{
					synchronized (mListenerList)
					{
						for (HandlerAdapter l : mListenerList)
						{
							l.response(new HandlerAdapter.OnResponseListener()
							{
								@Override
								public void onResponse(Object handler)
								{
									if (handler != null)
									{
										((NetManagerResponseHandler) handler).onSubmitRegistrationComment(lID, nResult);
									}
								}
							});
						}
					}
				}
			}
			
			// Answer to uploadRegistrationFile. Result code only, so nothing about the stored file
			// comes back through this path.
			@Override
			public void onUploadRegistrationFile(final long lID, final int nResult)
			{
				final HandlerAdapter handler = removeHandler(lID);
				if (handler != null)
				{
					handler.response(new HandlerAdapter.OnResponseListener()
					{
						@Override
						public void onResponse(Object handler)
						{
							if (handler != null)
							{
								((NetManagerResponseHandler) handler).onUploadRegistrationFile(lID, nResult);
							}
						}
					});
				}
				else
				{
					synchronized (mListenerList)
					{
						for (HandlerAdapter l : mListenerList)
						{
							l.response(new HandlerAdapter.OnResponseListener()
							{
								@Override
								public void onResponse(Object handler)
								{
									if (handler != null)
									{
										((NetManagerResponseHandler) handler).onUploadRegistrationFile(lID, nResult);
									}
								}
							});
						}
					}
				}
			}
			
			// Answer to updateRegistrationPatientDiseaseInfo. Result code only.
			@Override
			public void onUpdateRegistrationPatientDiseaseInfo(final long lID, final int nResult)
			{
				final HandlerAdapter handler = removeHandler(lID);
				if (handler != null)
				{
					handler.response(new HandlerAdapter.OnResponseListener()
					{
						@Override
						public void onResponse(Object handler)
						{
							if (handler != null)
							{
								((NetManagerResponseHandler) handler).onUpdateRegistrationPatientDiseaseInfo(lID, nResult);
							}
						}
					});
				}
				else
				{
					synchronized (mListenerList)
					{
						for (HandlerAdapter l : mListenerList)
						{
							l.response(new HandlerAdapter.OnResponseListener()
							{
								@Override
								public void onResponse(Object handler)
								{
									if (handler != null)
									{
										((NetManagerResponseHandler) handler).onUpdateRegistrationPatientDiseaseInfo(lID, nResult);
									}
								}
							});
						}
					}
				}
			}
			
			// Answer to updateRegistrationPatientBaseInfo. Result code only.
			@Override
			public void onUpdateRegistrationPatientBaseInfo(final long lID, final int nResult)
			{
				final HandlerAdapter handler = removeHandler(lID);
				if (handler != null)
				{
					handler.response(new HandlerAdapter.OnResponseListener()
					{
						@Override
						public void onResponse(Object handler)
						{
							if (handler != null)
							{
								((NetManagerResponseHandler) handler).onUpdateRegistrationPatientBaseInfo(lID, nResult);
							}
						}
					});
				}
				else
				{
					synchronized (mListenerList)
					{
						for (HandlerAdapter l : mListenerList)
						{
							l.response(new HandlerAdapter.OnResponseListener()
							{
								@Override
								public void onResponse(Object handler)
								{
									if (handler != null)
									{
										((NetManagerResponseHandler) handler).onUpdateRegistrationPatientBaseInfo(lID, nResult);
									}
								}
							});
						}
					}
				}
			}

			// Delivers the result of a doctor-profile update. Result code only.
			@Override
			public void onUpdateDoctorProfile(final long lID, final int nResult)
			{
				final HandlerAdapter handler = removeHandler(lID);
				if (handler != null)
				{
					handler.response(new HandlerAdapter.OnResponseListener()
					{
						@Override
						public void onResponse(Object handler)
						{
							if (handler != null)
							{
								((NetManagerResponseHandler) handler).onUpdateDoctorProfile(lID, nResult);
							}
						}
					});
				}
				else
				{
					synchronized (mListenerList)
					{
						for (HandlerAdapter l : mListenerList)
						{
							l.response(new HandlerAdapter.OnResponseListener()
							{
								@Override
								public void onResponse(Object handler)
								{
									if (handler != null)
									{
										((NetManagerResponseHandler) handler).onUpdateDoctorProfile(lID, nResult);
									}
								}
							});
						}
					}
				}
			}

			// Carries one RegistrationPatientInfo object rather than a list, as asked for by
			// queryRegistrationPatientInfo with a single patient uin.
			@Override
			public void onQueryRegistrationPatientInfo(final long lID, final int nResult, final RegistrationPatientInfo info)
			{
				final HandlerAdapter handler = removeHandler(lID);
				if (handler != null)
				{
					handler.response(new HandlerAdapter.OnResponseListener()
					{
						@Override
						public void onResponse(Object handler)
						{
							if (handler != null)
							{
								((NetManagerResponseHandler) handler).onQueryRegistrationPatientInfo(lID, nResult, info);
							}
						}
					});
				}
				else
				{
					synchronized (mListenerList)
					{
						for (HandlerAdapter l : mListenerList)
						{
							l.response(new HandlerAdapter.OnResponseListener()
							{
								@Override
								public void onResponse(Object handler)
								{
									if (handler != null)
									{
										((NetManagerResponseHandler) handler).onQueryRegistrationPatientInfo(lID, nResult, info);
									}
								}
							});
						}
					}
				}
			}
			
			// Answer to queryRegistrationDoctorInfo. A single info object, forwarded whatever
			// nResult is.
			@Override
			public void onQueryRegistrationDoctorInfo(final long lID, final int nResult, final RegistrationDoctorInfo info)
			{
				final HandlerAdapter handler = removeHandler(lID);
				if (handler != null)
				{
					handler.response(new HandlerAdapter.OnResponseListener()
					{
						@Override
						public void onResponse(Object handler)
						{
							if (handler != null)
							{
								((NetManagerResponseHandler) handler).onQueryRegistrationDoctorInfo(lID, nResult, info);
							}
						}
					});
				}
				else
				{
					synchronized (mListenerList)
					{
						for (HandlerAdapter l : mListenerList)
						{
							l.response(new HandlerAdapter.OnResponseListener()
							{
								@Override
								public void onResponse(Object handler)
								{
									if (handler != null)
									{
										((NetManagerResponseHandler) handler).onQueryRegistrationDoctorInfo(lID, nResult, info);
									}
								}
							});
						}
					}
				}
			}
			
			// Answer to changeRegistrationStatus. Result code only.
			@Override
			public void onChangeRegistrationStatus(final long lID, final int nResult)
			{
				final HandlerAdapter handler = removeHandler(lID);
				if (handler != null)
				{
					handler.response(new HandlerAdapter.OnResponseListener()
					{
						@Override
						public void onResponse(Object handler)
						{
							if (handler != null)
							{
								((NetManagerResponseHandler) handler).onChangeRegistrationStatus(lID, nResult);
							}
						}
					});
				}
				else
				{
					synchronized (mListenerList)
					{
						for (HandlerAdapter l : mListenerList)
						{
							l.response(new HandlerAdapter.OnResponseListener()
							{
								@Override
								public void onResponse(Object handler)
								{
									if (handler != null)
									{
										((NetManagerResponseHandler) handler).onChangeRegistrationStatus(lID, nResult);
									}
								}
							});
						}
					}
				}
			}
			
			// Answer to queryRegistrationDiseaseInfo, one info object for the requested disease
			// ID.
			@Override
			public void onQueryRegistrationDiseaseInfo(final long lID, final int nResult, final RegistrationDiseaseInfo info)
			{
				final HandlerAdapter handler = removeHandler(lID);
				if (handler != null)
				{
					handler.response(new HandlerAdapter.OnResponseListener()
					{
						@Override
						public void onResponse(Object handler)
						{
							if (handler != null)
							{
								((NetManagerResponseHandler) handler).onQueryRegistrationDiseaseInfo(lID, nResult, info);
							}
						}
					});
				}
				else
				{
					synchronized (mListenerList)
					{
						for (HandlerAdapter l : mListenerList)
						{
							l.response(new HandlerAdapter.OnResponseListener()
							{
								@Override
								public void onResponse(Object handler)
								{
									if (handler != null)
									{
										((NetManagerResponseHandler) handler).onQueryRegistrationDiseaseInfo(lID, nResult, info);
									}
								}
							});
						}
					}
				}
			}
			
			// Answer to downloadRegistrationFile. The FileItem is passed on as received; this
			// class does not read or store the file.
			@Override
			public void onDownloadRegistrationFile(final long lID, final int nResult, final FileItem fileItem)
			{
				final HandlerAdapter handler = removeHandler(lID);
				if (handler != null)
				{
					handler.response(new HandlerAdapter.OnResponseListener()
					{
						@Override
						public void onResponse(Object handler)
						{
							if (handler != null)
							{
								((NetManagerResponseHandler) handler).onDownloadRegistrationFile(lID, nResult, fileItem);
							}
						}
					});
				}
				else
				{
					synchronized (mListenerList)
					{
						for (HandlerAdapter l : mListenerList)
						{
							l.response(new HandlerAdapter.OnResponseListener()
							{
								@Override
								public void onResponse(Object handler)
								{
									if (handler != null)
									{
										((NetManagerResponseHandler) handler).onDownloadRegistrationFile(lID, nResult, fileItem);
									}
								}
							});
						}
					}
				}
			}
			
			// Relays lRegInfoID and lTime for a submitted registration. No method in this class
			// issues that request with a stored handler.
			@Override
			public void onSubmitRegistration(final long lID, final int nResult, final long lRegInfoID, final long lTime)
			{
				final HandlerAdapter handler = removeHandler(lID);
				if (handler != null)
				{
					handler.response(new HandlerAdapter.OnResponseListener()
					{
						@Override
						public void onResponse(Object handler)
						{
							if (handler != null)
							{
								((NetManagerResponseHandler) handler).onSubmitRegistration(lID, nResult, lRegInfoID, lTime);
							}
						}
					});
				}
				else
				{
					synchronized (mListenerList)
					{
						for (HandlerAdapter l : mListenerList)
						{
							l.response(new HandlerAdapter.OnResponseListener()
							{
								@Override
								public void onResponse(Object handler)
								{
									if (handler != null)
									{
										((NetManagerResponseHandler) handler).onSubmitRegistration(lID, nResult, lRegInfoID, lTime);
									}
								}
							});
						}
					}
				}
			}
			
			// Answer to queryDoctorRegistration, using the same RegistrationInfo list type as
			// onQueryPatientRegistration.
			@Override
			public void onQueryDoctorRegistration(final long lID, final int nResult, final List<RegistrationInfo> listInfos)
			{
				final HandlerAdapter handler = removeHandler(lID);
				if (handler != null)
				{
					handler.response(new HandlerAdapter.OnResponseListener()
					{
						@Override
						public void onResponse(Object handler)
						{
							if (handler != null)
							{
								((NetManagerResponseHandler) handler).onQueryDoctorRegistration(lID, nResult, listInfos);
							}
						}
					});
				}
				else
				{
					synchronized (mListenerList)
					{
						for (HandlerAdapter l : mListenerList)
						{
							l.response(new HandlerAdapter.OnResponseListener()
							{
								@Override
								public void onResponse(Object handler)
								{
									if (handler != null)
									{
										((NetManagerResponseHandler) handler).onQueryDoctorRegistration(lID, nResult, listInfos);
									}
								}
							});
						}
					}
				}
			}
			
			// Forwards the record ID and the publish, begin and end times that NetManager reports
			// for publishNotice.
			@Override
			public void onPublishNotice(final long lID, final int nRet, final long lRecID, final long lPubTime, final long lBeginTime, final long lEndTime)
			{
				final HandlerAdapter handler = removeHandler(lID);
				if (handler != null)
				{
					handler.response(new HandlerAdapter.OnResponseListener()
					{
						@Override
						public void onResponse(Object handler)
						{
							if (handler != null)
							{
								((NetManagerResponseHandler) handler).onPublishNotice(lID, nRet, lRecID, lPubTime, lBeginTime, lEndTime);
							}
						}
					});
				}
				else
				{
					synchronized (mListenerList)
					{
						for (HandlerAdapter l : mListenerList)
						{
							l.response(new HandlerAdapter.OnResponseListener()
							{
								@Override
								public void onResponse(Object handler)
								{
									if (handler != null)
									{
										((NetManagerResponseHandler) handler).onPublishNotice(lID, nRet, lRecID, lPubTime, lBeginTime, lEndTime);
									}
								}
							});
						}
					}
				}
			}
			
			// The handler-side name differs: this arrives as onChangeUserInfo and is delivered as
			// onUpdateUserInfo, the method that updateUserIconUrl's inner handler overrides to
			// learn how updateUserInfo ended.
			public void onChangeUserInfo(final long lID, final int nResult, final long lUpdateTime)
			{
				final HandlerAdapter handler = removeHandler(lID);
				if (handler != null)
				{
					handler.response(new HandlerAdapter.OnResponseListener()
					{
						@Override
						public void onResponse(Object handler)
						{
							if (handler != null)
							{
								((NetManagerResponseHandler) handler).onUpdateUserInfo(lID, nResult, lUpdateTime);
							}
						}
					});
				}
				else
				{
					synchronized (mListenerList)
					{
						for (HandlerAdapter l : mListenerList)
						{
							l.response(new HandlerAdapter.OnResponseListener()
							{
								@Override
								public void onResponse(Object handler)
								{
									if (handler != null)
									{
										((NetManagerResponseHandler) handler).onUpdateUserInfo(lID, nResult, lUpdateTime);
									}
								}
							});
						}
					}
				}
			}
			
			// Arrives as onChangeUserAddress and is delivered to handlers as onUpdateUserAddress
			// with the same ID, result and update time.
			public void onChangeUserAddress(final long lID, final int nResult, final long lUpdateTime)
			{
				final HandlerAdapter handler = removeHandler(lID);
				if (handler != null)
				{
					handler.response(new HandlerAdapter.OnResponseListener()
					{
						@Override
						public void onResponse(Object handler)
						{
							if (handler != null)
							{
								((NetManagerResponseHandler) handler).onUpdateUserAddress(lID, nResult, lUpdateTime);
							}
						}
					});
				}
				else
				{
					synchronized (mListenerList)
					{
						for (HandlerAdapter l : mListenerList)
						{
							l.response(new HandlerAdapter.OnResponseListener()
							{
								@Override
								public void onResponse(Object handler)
								{
									if (handler != null)
									{
										((NetManagerResponseHandler) handler).onUpdateUserAddress(lID, nResult, lUpdateTime);
									}
								}
							});
						}
					}
				}
			}
			
			// Arrives as onChangeUserCompany and is delivered to handlers as onUpdateUserCompany,
			// so handlers override the onUpdate name to receive it.
			public void onChangeUserCompany(final long lID, final int nResult, final long lUpdateTime)
			{
				final HandlerAdapter handler = removeHandler(lID);
				if (handler != null)
				{
					handler.response(new HandlerAdapter.OnResponseListener()
					{
						@Override
						public void onResponse(Object handler)
						{
							if (handler != null)
							{
								((NetManagerResponseHandler) handler).onUpdateUserCompany(lID, nResult, lUpdateTime);
							}
						}
					});
				}
				else
				{
					synchronized (mListenerList)
					{
						for (HandlerAdapter l : mListenerList)
						{
							l.response(new HandlerAdapter.OnResponseListener()
							{
								@Override
								public void onResponse(Object handler)
								{
									if (handler != null)
									{
										((NetManagerResponseHandler) handler).onUpdateUserCompany(lID, nResult, lUpdateTime);
									}
								}
							});
						}
					}
				}
			}
			
			// Answer to getNoticeList. The notice digests come as an ArrayList and are passed on
			// with that exact type.
			@Override
			public void onGetNoticeList(final long lID, final int nResult, final long lGroupID, final ArrayList<NoticeDigest> listNotices)
			{
				final HandlerAdapter handler = removeHandler(lID);
				if (handler != null)
				{
					handler.response(new HandlerAdapter.OnResponseListener()
					{
						@Override
						public void onResponse(Object handler)
						{
							if (handler != null)
							{
								((NetManagerResponseHandler) handler).onGetNoticeList(lID, nResult, lGroupID, listNotices);
							}
						}
					});
				}
				else
				{
					synchronized (mListenerList)
					{
						for (HandlerAdapter l : mListenerList)
						{
							l.response(new HandlerAdapter.OnResponseListener()
							{
								@Override
								public void onResponse(Object handler)
								{
									if (handler != null)
									{
										((NetManagerResponseHandler) handler).onGetNoticeList(lID, nResult, lGroupID, listNotices);
									}
								}
							});
						}
					}
				}
			}
			
			// Answer to getNotices, delivering full notice entries as ChatEntry objects for the
			// requested record IDs.
			@Override
			public void onGetNotices(final long lID, final int nRet, final long lGroupID, final List<ChatEntry> listNotices)
			{
				final HandlerAdapter handler = removeHandler(lID);
				if (handler != null)
				{
					handler.response(new HandlerAdapter.OnResponseListener()
					{
						@Override
						public void onResponse(Object handler)
						{
							if (handler != null)
							{
								((NetManagerResponseHandler) handler).onGetNotices(lID, nRet, lGroupID, listNotices);
							}
						}
					});
				}
				else
				{
					synchronized (mListenerList)
					{
						for (HandlerAdapter l : mListenerList)
						{
							l.response(new HandlerAdapter.OnResponseListener()
							{
								@Override
								public void onResponse(Object handler)
								{
									if (handler != null)
									{
										((NetManagerResponseHandler) handler).onGetNotices(lID, nRet, lGroupID, listNotices);
									}
								}
							});
						}
					}
				}
			}
			
			// Shared answer for all three exitGroup overloads. Result code only.
			@Override
			public void onExitGroup(final long lID, final int nResult)
			{
				final HandlerAdapter handler = removeHandler(lID);
				if (handler != null)
				{
					handler.response(new HandlerAdapter.OnResponseListener()
					{
						@Override
						public void onResponse(Object handler)
						{
							if (handler != null)
							{
								((NetManagerResponseHandler) handler).onExitGroup(lID, nResult);
							}
						}
					});
				}
				else
				{
					synchronized (mListenerList)
					{
						for (HandlerAdapter l : mListenerList)
						{
							l.response(new HandlerAdapter.OnResponseListener()
							{
								@Override
								public void onResponse(Object handler)
								{
									if (handler != null)
									{
										((NetManagerResponseHandler) handler).onExitGroup(lID, nResult);
									}
								}
							});
						}
					}
				}
			}
			
			// Not tied to a request, so no ID is looked up in mHandlerMap and every listener is
			// told, including listeners that never issued a request.
			@Override
			public void onStateReady(final int nResult)
			{
				synchronized (mListenerList)
				{
					for (HandlerAdapter l : mListenerList)
					{
						l.response(new HandlerAdapter.OnResponseListener()
						{
							@Override
							public void onResponse(Object handler)
							{
								if (handler != null)
								{
									((NetManagerResponseHandler) handler).onStateReady(nResult);
								}
							}
						});
					}
				}
			}
			
			// Pushed group message. Like onStateReady, it bypasses mHandlerMap and reaches every
			// listener.
			@Override
			public void onNotifyMessage(final long lGroupID, final ChatEntry entry)
			{
				synchronized (mListenerList)
				{
					for (HandlerAdapter l : mListenerList)
					{
						l.response(new HandlerAdapter.OnResponseListener()
						{
							@Override
							public void onResponse(Object handler)
							{
								if (handler != null)
								{
									((NetManagerResponseHandler) handler).onNotifyMessage(lGroupID, entry);
								}
							}
						});
					}
				}
			}
			
			// One-to-one form of the push, told apart from the group form by its source and
			// destination uins instead of a group ID.
			@Override
			public void onNotifyMessage(final long lSrcUin, final long lDstUin, final ChatEntry entry)
			{
				synchronized (mListenerList)
				{
					for (HandlerAdapter l : mListenerList)
					{
						l.response(new HandlerAdapter.OnResponseListener()
						{
							@Override
							public void onResponse(Object handler)
							{
								if (handler != null)
								{
									((NetManagerResponseHandler) handler).onNotifyMessage(lSrcUin, lDstUin, entry);
								}
							}
						});
					}
				}
			}
			
			// Answer to the group getMessages overload, carrying the fetched entries for lGroupID.
			@Override
			public void onReceiveMessages(final long lID, final int nResult, final long lGroupID, final List<ChatEntry> entry)
			{
				final HandlerAdapter handler = removeHandler(lID);
				if (handler != null)
				{
					handler.response(new HandlerAdapter.OnResponseListener()
					{
						@Override
						public void onResponse(Object handler)
						{
							if (handler != null)
							{
								((NetManagerResponseHandler) handler).onReceiveMessages(lID, nResult, lGroupID, entry);
							}
						}
					});
				}
				else
				{
					synchronized (mListenerList)
					{
						for (HandlerAdapter l : mListenerList)
						{
							l.response(new HandlerAdapter.OnResponseListener()
							{
								@Override
								public void onResponse(Object handler)
								{
									if (handler != null)
									{
										((NetManagerResponseHandler) handler).onReceiveMessages(lID, nResult, lGroupID, entry);
									}
								}
							});
						}
					}
				}
			}
			
			// Answer to the one-to-one getMessages overload. The uin pair replaces the group ID.
			@Override
			public void onReceiveMessages(final long lID, final int nResult, final long lSrcUin, final long lDstUin, final List<ChatEntry> entry)
			{
				final HandlerAdapter handler = removeHandler(lID);
				if (handler != null)
				{
					handler.response(new HandlerAdapter.OnResponseListener()
					{
						@Override
						public void onResponse(Object handler)
						{
							if (handler != null)
							{
								((NetManagerResponseHandler) handler).onReceiveMessages(lID, nResult, lSrcUin, lDstUin, entry);
							}
						}
					});
				}
				else
				{
					synchronized (mListenerList)
					{
						for (HandlerAdapter l : mListenerList)
						{
							l.response(new HandlerAdapter.OnResponseListener()
							{
								@Override
								public void onResponse(Object handler)
								{
									if (handler != null)
									{
										((NetManagerResponseHandler) handler).onReceiveMessages(lID, nResult, lSrcUin, lDstUin, entry);
									}
								}
							});
						}
					}
				}
			}
			
			// Forwards the record ID, sequence ID, last sequence ID, auto ID and time from the
			// send result unchanged and in that order.
			@Override
			public void onSendMessage(final long lID, final int nResult, final long lRecID, final long lSeqID, final long lLastSeqID, final long lAutoID, final long lTime)
			{
				final HandlerAdapter handler = removeHandler(lID);
				if (handler != null)
				{
					handler.response(new HandlerAdapter.OnResponseListener()
					{
						@Override
						public void onResponse(Object handler)
						{
							if (handler != null)
							{
								((NetManagerResponseHandler) handler).onSendMessage(lID, nResult, lRecID, lSeqID, lLastSeqID, lAutoID, lTime);
							}
						}
					});
				}
				else
				{
					synchronized (mListenerList)
					{
						for (HandlerAdapter l : mListenerList)
						{
							l.response(new HandlerAdapter.OnResponseListener()
							{
								@Override
								public void onResponse(Object handler)
								{
									if (handler != null)
									{
										((NetManagerResponseHandler) handler).onSendMessage(lID, nResult, lRecID, lSeqID, lLastSeqID, lAutoID, lTime);
									}
								}
							});
						}
					}
				}
			}
			
			// Separate callback name for one-to-one sends, carrying the same seven values as
			// onSendMessage.
			@Override
			public void onP2pSendMessage(final long lID, final int nResult, final long lRecID, final long lSeqID, final long lLastSeqID, final long lAutoID, final long lTime)
			{
				final HandlerAdapter handler = removeHandler(lID);
				if (handler != null)
				{
					handler.response(new HandlerAdapter.OnResponseListener()
					{
						@Override
						public void onResponse(Object handler)
						{
							if (handler != null)
							{
								((NetManagerResponseHandler) handler).onP2pSendMessage(lID, nResult, lRecID, lSeqID, lLastSeqID, lAutoID, lTime);
							}
						}
					});
				}
				else
				{
					synchronized (mListenerList)
					{
						for (HandlerAdapter l : mListenerList)
						{
							l.response(new HandlerAdapter.OnResponseListener()
							{
								@Override
								public void onResponse(Object handler)
								{
									if (handler != null)
									{
										((NetManagerResponseHandler) handler).onP2pSendMessage(lID, nResult, lRecID, lSeqID, lLastSeqID, lAutoID, lTime);
									}
								}
							});
						}
					}
				}
			}
			
			// Answer to getGroupsName. The Group list is forwarded as received.
			@Override
			public void onGetGroupsName(final long lID, final int nResult, final List<Group> listGroups)
			{
				final HandlerAdapter handler = removeHandler(lID);
				if (handler != null)
				{
					handler.response(new HandlerAdapter.OnResponseListener()
					{
						@Override
						public void onResponse(Object handler)
						{
							if (handler != null)
							{
								((NetManagerResponseHandler) handler).onGetGroupsName(lID, nResult, listGroups);
							}
						}
					});
				}
				else
				{
					synchronized (mListenerList)
					{
						for (HandlerAdapter l : mListenerList)
						{
							l.response(new HandlerAdapter.OnResponseListener()
							{
								@Override
								public void onResponse(Object handler)
								{
									if (handler != null)
									{
										((NetManagerResponseHandler) handler).onGetGroupsName(lID, nResult, listGroups);
									}
								}
							});
						}
					}
				}
			}
			
			// Group message list answer. listMsgs and listMsgsMore arrive as two separate lists
			// and stay separate. The handler-less getMessageList overload ends up in the broadcast
			// branch.
			@Override
			public void onGetMessageList(final long lID, final int nResult, final long lGroupID, final ArrayList<MessageItem> listMsgs, final ArrayList<MessageItem> listMsgsMore)
			{
				final HandlerAdapter handler = removeHandler(lID);
				if (handler != null)
				{
					handler.response(new HandlerAdapter.OnResponseListener()
					{
						@Override
						public void onResponse(Object handler)
						{
							if (handler != null)
							{
								((NetManagerResponseHandler) handler).onGetMessageList(lID, nResult, lGroupID, listMsgs, listMsgsMore);
							}
						}
					});
				}
				else
				{
					synchronized (mListenerList)
					{
						for (HandlerAdapter l : mListenerList)
						{
							l.response(new HandlerAdapter.OnResponseListener()
							{
								@Override
								public void onResponse(Object handler)
								{
									if (handler != null)
									{
										((NetManagerResponseHandler) handler).onGetMessageList(lID, nResult, lGroupID, listMsgs, listMsgsMore);
									}
								}
							});
						}
					}
				}
			}
			
			// One-to-one message list answer with the same two-list shape, keyed by the uin pair
			// instead of a group.
			@Override
			public void onGetMessageList(final long lID, final int nResult, final long lSrcUin, final long lDstUin, final ArrayList<MessageItem> listMsgs, final ArrayList<MessageItem> listMsgsMore)
			{
				final HandlerAdapter handler = removeHandler(lID);
				if (handler != null)
				{
					handler.response(new HandlerAdapter.OnResponseListener()
					{
						@Override
						public void onResponse(Object handler)
						{
							if (handler != null)
							{
								((NetManagerResponseHandler) handler).onGetMessageList(lID, nResult, lSrcUin, lDstUin, listMsgs, listMsgsMore);
							}
						}
					});
				}
				else
				{
					synchronized (mListenerList)
					{
						for (HandlerAdapter l : mListenerList)
						{
							l.response(new HandlerAdapter.OnResponseListener()
							{
								@Override
								public void onResponse(Object handler)
								{
									if (handler != null)
									{
										((NetManagerResponseHandler) handler).onGetMessageList(lID, nResult, lSrcUin, lDstUin, listMsgs, listMsgsMore);
									}
								}
							});
						}
					}
				}
			}
			
			// Answer to the group getFiles. strFile and nType are forwarded as given and are not
			// interpreted here.
			@Override
			public void onGetFiles(final long lID, final int nResult, final long lGroupID, final String strFile, final int nType)
			{
				final HandlerAdapter handler = removeHandler(lID);
				if (handler != null)
				{
					handler.response(new HandlerAdapter.OnResponseListener()
					{
						@Override
						public void onResponse(Object handler)
						{
							if (handler != null)
							{
								((NetManagerResponseHandler) handler).onGetFiles(lID, nResult, lGroupID, strFile, nType);
							}
						}
					});
				}
				else
				{
					synchronized (mListenerList)
					{
						for (HandlerAdapter l : mListenerList)
						{
							l.response(new HandlerAdapter.OnResponseListener()
							{
								@Override
								public void onResponse(Object handler)
								{
									if (handler != null)
									{
										((NetManagerResponseHandler) handler).onGetFiles(lID, nResult, lGroupID, strFile, nType);
									}
								}
							});
						}
					}
				}
			}
			
			// One-to-one getFiles answer, keyed by the uin pair.
			@Override
			public void onGetFiles(final long lID, final int nResult, final long lSrcUin, final long lDstUin, final String strFile, final int nType)
			{
				final HandlerAdapter handler = removeHandler(lID);
				if (handler != null)
				{
					handler.response(new HandlerAdapter.OnResponseListener()
					{
						@Override
						public void onResponse(Object handler)
						{
							if (handler != null)
							{
								((NetManagerResponseHandler) handler).onGetFiles(lID, nResult, lSrcUin, lDstUin, strFile, nType);
							}
						}
					});
				}
				else
				{
					synchronized (mListenerList)
					{
						for (HandlerAdapter l : mListenerList)
						{
							l.response(new HandlerAdapter.OnResponseListener()
							{
								@Override
								public void onResponse(Object handler)
								{
									if (handler != null)
									{
										((NetManagerResponseHandler) handler).onGetFiles(lID, nResult, lSrcUin, lDstUin, strFile, nType);
									}
								}
							});
						}
					}
				}
			}
			
			// Answer to both updateUserName overloads. The handler-less one always reaches the
			// listeners.
			@Override
			public void onUpdateUserName(final long lID, final int nResult, final long lUpdateTime)
			{
				final HandlerAdapter handler = removeHandler(lID);
				if (handler != null)
				{
					handler.response(new HandlerAdapter.OnResponseListener()
					{
						@Override
						public void onResponse(Object handler)
						{
							if (handler != null)
							{
								((NetManagerResponseHandler) handler).onUpdateUserName(lID, nResult, lUpdateTime);
							}
						}
					});
				}
				else
				{
					synchronized (mListenerList)
					{
						for (HandlerAdapter l : mListenerList)
						{
							l.response(new HandlerAdapter.OnResponseListener()
							{
								@Override
								public void onResponse(Object handler)
								{
									if (handler != null)
									{
										((NetManagerResponseHandler) handler).onUpdateUserName(lID, nResult, lUpdateTime);
									}
								}
							});
						}
					}
				}
			}
			
			// updateUserIconUrl and updateUserIconFile report to their callers by calling
			// onUpdateUserIcon directly, not through this callback, so their callers' handlers are
			// never found in mHandlerMap here.
			@Override
			public void onUpdateUserIcon(final long lID, final int nResult, final long lUpdateTime, final String strUrl)
			{
				final HandlerAdapter handler = removeHandler(lID);
				if (handler != null)
				{
					handler.response(new HandlerAdapter.OnResponseListener()
					{
						@Override
						public void onResponse(Object handler)
						{
							if (handler != null)
							{
								((NetManagerResponseHandler) handler).onUpdateUserIcon(lID, nResult, lUpdateTime, strUrl);
							}
						}
					});
				}
				else
				{
					synchronized (mListenerList)
					{
						for (HandlerAdapter l : mListenerList)
						{
							l.response(new HandlerAdapter.OnResponseListener()
							{
								@Override
								public void onResponse(Object handler)
								{
									if (handler != null)
									{
										((NetManagerResponseHandler) handler).onUpdateUserIcon(lID, nResult, lUpdateTime, strUrl);
									}
								}
							});
						}
					}
				}
			}
			
			// Answer to getGroupMembers. groupId is named differently from lGroupID elsewhere but
			// means the same group.
			@Override
			public void onGetGroupMembers(final long lID, final int nResult, final long groupId, final List<GroupMember> members)
			{
				final HandlerAdapter handler = removeHandler(lID);
				if (handler != null)
				{
					handler.response(new HandlerAdapter.OnResponseListener()
					{
						@Override
						public void onResponse(Object handler)
						{
							if (handler != null)
							{
								((NetManagerResponseHandler) handler).onGetGroupMembers(lID, nResult, groupId, members);
							}
						}
					});
				}
				else
				{
					synchronized (mListenerList)
					{
						for (HandlerAdapter l : mListenerList)
						{
							l.response(new HandlerAdapter.OnResponseListener()
							{
								@Override
								public void onResponse(Object handler)
								{
									if (handler != null)
									{
										((NetManagerResponseHandler) handler).onGetGroupMembers(lID, nResult, groupId, members);
									}
								}
							});
						}
					}
				}
			}
			
			// Answer to getUserName for one or many uins, delivered as a User list.
			@Override
			public void onGetUserName(final long lID, final int nResult, final List<User> users)
			{
				final HandlerAdapter handler = removeHandler(lID);
				if (handler != null)
				{
					handler.response(new HandlerAdapter.OnResponseListener()
					{
						@Override
						public void onResponse(Object handler)
						{
							if (handler != null)
							{
								((NetManagerResponseHandler) handler).onGetUserName(lID, nResult, users);
							}
						}
					});
				}
				else
				{
					synchronized (mListenerList)
					{
						for (HandlerAdapter l : mListenerList)
						{
							l.response(new HandlerAdapter.OnResponseListener()
							{
								@Override
								public void onResponse(Object handler)
								{
									if (handler != null)
									{
										((NetManagerResponseHandler) handler).onGetUserName(lID, nResult, users);
									}
								}
							});
						}
					}
				}
			}
			
			// Every arrival is logged with ID, result and uin under the tag "DownIcon" before
			// dispatch, whether or not a handler claims it.
			@Override
			public void onGetUserIcon(final long lID, final int nResult, final long lUin, final String strFile)
			{
				Log.d("DownIcon", "onGetUserIcon: "+lID+"="+nResult+"----"+lUin);
				final HandlerAdapter handler = removeHandler(lID);
				if (handler != null)
				{
					handler.response(new HandlerAdapter.OnResponseListener()
					{
						@Override
						public void onResponse(Object handler)
						{

							if (handler != null)
							{
								((NetManagerResponseHandler) handler).onGetUserIcon(lID, nResult, lUin, strFile);
							}
						}
					});
				}
				else
				{
					synchronized (mListenerList)
					{
						for (HandlerAdapter l : mListenerList)
						{
							l.response(new HandlerAdapter.OnResponseListener()
							{
								@Override
								public void onResponse(Object handler)
								{
									if (handler != null)
									{
										((NetManagerResponseHandler) handler).onGetUserIcon(lID, nResult, lUin, strFile);
									}
								}
							});
						}
					}
				}
				
			}
			
			// Delivers the list of groups from the request as a Group list, forwarded as received.
			@Override
			public void onGetGroupUserIn(final long lID, final int nResult, final List<Group> groups)
			{
				final HandlerAdapter handler = removeHandler(lID);
				if (handler != null)
				{
					handler.response(new HandlerAdapter.OnResponseListener()
					{
						@Override
						public void onResponse(Object handler)
						{
							if (handler != null)
							{
								((NetManagerResponseHandler) handler).onGetGroupUserIn(lID, nResult, groups);
							}
						}
					});
				}
				else
				{
					synchronized (mListenerList)
					{
						for (HandlerAdapter l : mListenerList)
						{
							l.response(new HandlerAdapter.OnResponseListener()
							{
								@Override
								public void onResponse(Object handler)
								{
									if (handler != null)
									{
										((NetManagerResponseHandler) handler).onGetGroupUserIn(lID, nResult, groups);
									}
								}
							});
						}
					}
				}
			}
			
			// Answer to updateGroupName. Result code only.
			@Override
			public void onUpdateGroupName(final long lID, final int nRet)
			{
				final HandlerAdapter handler = removeHandler(lID);
				if (handler != null)
				{
					handler.response(new HandlerAdapter.OnResponseListener()
					{
						@Override
						public void onResponse(Object handler)
						{
							if (handler != null)
							{
								((NetManagerResponseHandler) handler).onUpdateGroupName(lID, nRet);
							}
						}
					});
				}
				else
				{
					synchronized (mListenerList)
					{
						for (HandlerAdapter l : mListenerList)
						{
							l.response(new HandlerAdapter.OnResponseListener()
							{
								@Override
								public void onResponse(Object handler)
								{
									if (handler != null)
									{
										((NetManagerResponseHandler) handler).onUpdateGroupName(lID, nRet);
									}
								}
							});
						}
					}
				}
			}
			
			// getUserMessageUpdate stores no handler, so its answer goes to the listeners unless
			// some other call stored one under the same ID.
			@Override
			public void onGetUserMessageUpdate(final long lID, final int nRet, final List<LastSequenceInfo> listGroups, final List<LastSequenceInfo> listUsers)
			{
				final HandlerAdapter handler = removeHandler(lID);
				if (handler != null)
				{
					handler.response(new HandlerAdapter.OnResponseListener()
					{
						@Override
						public void onResponse(Object handler)
						{
							if (handler != null)
							{
								((NetManagerResponseHandler) handler).onGetUserMessageUpdate(lID, nRet, listGroups, listUsers);
							}
						}
					});
				}
				else
				{
					synchronized (mListenerList)
					{
						for (HandlerAdapter l : mListenerList)
						{
							l.response(new HandlerAdapter.OnResponseListener()
							{
								@Override
								public void onResponse(Object handler)
								{
									if (handler != null)
									{
										((NetManagerResponseHandler) handler).onGetUserMessageUpdate(lID, nRet, listGroups, listUsers);
									}
								}
							});
						}
					}
				}
			}
			
			// Answer to getUserInfoUpdate. updateUserIconUrl relies on it: its inner handler reads
			// the first entry of listUpdate.
			@Override
			public void onGetUserInfoUpdate(final long lID, final int nRet, final List<UserInfoUpdate> listUpdate)
			{
				final HandlerAdapter handler = removeHandler(lID);
				if (handler != null)
				{
					handler.response(new HandlerAdapter.OnResponseListener()
					{
						@Override
						public void onResponse(Object handler)
						{
							if (handler != null)
							{
								((NetManagerResponseHandler) handler).onGetUserInfoUpdate(lID, nRet, listUpdate);
							}
						}
					});
				}
				else
				{
					synchronized (mListenerList)
					{
						for (HandlerAdapter l : mListenerList)
						{
							l.response(new HandlerAdapter.OnResponseListener()
							{
								@Override
								public void onResponse(Object handler)
								{
									if (handler != null)
									{
										((NetManagerResponseHandler) handler).onGetUserInfoUpdate(lID, nRet, listUpdate);
									}
								}
							});
						}
					}
				}
			}
			
			// Progress can arrive many times for one request, so findHandler keeps the entry.
			// Removing it here would let the final answer miss its handler and fall through to the
			// listeners.
			@Override
			public void onRequestProgress(final long lID, final int nProgress)
			{
				final HandlerAdapter handler = findHandler(lID);
				if (handler != null)
				{
					handler.response(new HandlerAdapter.OnResponseListener()
					{
						@Override
						public void onResponse(Object handler)
						{
							if (handler != null)
							{
								((NetManagerResponseHandler) handler).onRequestProgress(lID, nProgress);
							}
						}
					});
				}
				else
				{
					synchronized (mListenerList)
					{
						for (HandlerAdapter l : mListenerList)
						{
							l.response(new HandlerAdapter.OnResponseListener()
							{
								@Override
								public void onResponse(Object handler)
								{
									if (handler != null)
									{
										((NetManagerResponseHandler) handler).onRequestProgress(lID, nProgress);
									}
								}
							});
						}
					}
				}
			}
		});
		
		// Change notifications carry no request ID and go to every adapter in mNotifyList, a
		// registry kept apart from the response listeners. Those adapters are built only from
		// NetManagerNotifyHandler, which the cast relies on.
		mNetManager.setOnChangeNotifyListener(new NetManagerNotifyHandler()
		{
			@Override
			public void onChangeNotify(final NotifyObject object)
			{
				synchronized (mNotifyList)
				{
					for (HandlerAdapter l : mNotifyList)
					{
						l.response(new HandlerAdapter.OnResponseListener()
						{
							@Override
							public void onResponse(Object handler)
							{
								if (handler != null)
								{
									((NetManagerNotifyHandler) handler).onChangeNotify(object);
								}
							}
						});
					}
				}
			}
		});
		
		// The listeners are installed before NetManager.init runs, so a callback fired during or
		// right after initialisation already has a route.
		return mNetManager.init(context, nMode);
	}
	
	// 回收资源 //
	public void unInit()
	{
		// NetManager is shut down first, and the registries are cleared after it.
		mNetManager.unInit();
		
		// Pending per-request handlers are dropped, so requests still in flight never call back
		// their originators. A late answer finds no entry and goes to the listeners kept below.
		synchronized (mHandlerMap)
		{
			mHandlerMap.clear();
		}
		
		// Iterator.remove is used because removing through the list inside a for-each loop would
		// throw ConcurrentModificationException.
		synchronized (mListenerList)
		{
			Iterator<HandlerAdapter> it = mListenerList.iterator();
			while (it.hasNext())
			{
				HandlerAdapter adapter = it.next();
				// Only adapters registered with bPersist true survive, so they keep receiving
				// broadcasts after a later init without registering again.
				if (!adapter.isPersisted())
				{
					it.remove();
				}
			}
		}
		
		// Notify handlers have no persist flag, so all of them are dropped and must be added again
		// after a new init.
		synchronized (mNotifyList)
		{
			mNotifyList.clear();
		}
	}
	
	/**
	 * Passes the uin, key, AES type and token straight to NetManager. No state in this wrapper
	 * changes.
	 */
	public void setKeyPair(final long lUin, final String strKey, int nAesType, final String strToken)
	{
		mNetManager.setKeyPair(lUin, strKey, nAesType, strToken);
	}
	
	/**
	 * The wrapper keeps no flag of its own. init's early return depends entirely on NetManager's
	 * answer.
	 */
	public boolean isInitialized()
	{
		return mNetManager.isInitialized();
	}
	
	/**
	 * Only broadcasts onAccountReady to every listener. Nothing in this method informs NetManager,
	 * so isAccountReady does not change because of this call.
	 */
	public void setAccountReady(final long lUin, final boolean bReady)
	{
		synchronized (mListenerList)
		{
			for (HandlerAdapter l : mListenerList)
			{
				l.response(new HandlerAdapter.OnResponseListener()
				{
					@Override
					public void onResponse(Object handler)
					{
						if (handler != null)
						{
							((NetManagerResponseHandler) handler).onAccountReady(lUin, bReady);
						}
					}
				});
			}
		}
	}
	
	/**
	 * Answers from NetManager's state, not from any value passed to setAccountReady.
	 */
	public boolean isAccountReady(final long lUin)
	{
		return mNetManager == null ? false : mNetManager.isAccountReady(lUin);
	}
	
	/**
	 * Cancels in NetManager only. A handler stored for lID stays in mHandlerMap until an answer
	 * with that ID removes it or unInit clears the map.
	 */
	public boolean cancelRequest(final long lID)
	{
		return mNetManager.cancelRequest(lID);
	}
	
	/**
	 * Plain HTTP through the loopj async client types. These calls bypass the request-ID registry
	 * and report only to the given ResponseHandlerInterface.
	 */
	public RequestHandle httpGet(String strUrl, RequestParams params, ResponseHandlerInterface handler)
	{
		return mNetManager.httpGet(strUrl, params, handler);
	}
	
	/**
	 * POST counterpart of httpGet, with the same bypass of mHandlerMap and the listeners.
	 */
	public RequestHandle httpPost(String strUrl, RequestParams params, ResponseHandlerInterface handler)
	{
		return mNetManager.httpPost(strUrl, params, handler);
	}
	
	/**
	 * Exposes NetManager's looper so callers can post work to the same thread NetManager uses by
	 * default.
	 */
	public Looper getDefaultLooper()
	{
		return mNetManager.getDefaultLooper();
	}
	
	/**
	 * Returns whatever NetManager.postTask returns about accepting the Runnable.
	 */
	public boolean postTask(Runnable r)
	{
		return mNetManager.postTask(r);
	}
	
	/**
	 * Pattern shared by the request methods below. NetManager returns a request ID or a failure
	 * value, and only on success is handler stored under that ID. On failure the handler is never
	 * called, so callers must check the return value. A null handler stores nothing, and the
	 * eventual answer goes to every listener.
	 */
	public long uploadFile(String strFile, String strType, long lGroupID, NetManagerResponseHandler handler)
	{
		// strType labels the upload, and lGroupID goes along with it. updateUserIconFile passes
		// "ICON" with group 0.
		long lRet = mNetManager.invoke(Command.CMD_UPLOAD_FILE, strFile, strType, lGroupID);
		if (ErrorCode.isReturnSuccess(lRet))
		{
			addHandler(lRet, handler);
		}
		return lRet;
	}
	
	/**
	 * Generic download by URL through invoke. The handler is keyed by the returned ID like every
	 * other request.
	 */
	public long downloadFile(String strUrl, NetManagerResponseHandler handler)
	{
		long lRet = mNetManager.invoke(Command.CMD_DOWNLOAD_FILE, strUrl);
		if (ErrorCode.isReturnSuccess(lRet))
		{
			addHandler(lRet, handler);
		}
		return lRet;
	}
	
	/**
	 * Sends the group and the caller's last known timestamp. The answer comes back through
	 * onCheckGroupMemberInfoUpdate as parallel uin and timestamp lists.
	 */
	public long checkGroupMemberInfoUpate(long lGroupID, long lTimeStamp, NetManagerResponseHandler handler)
	{
		long lRet = mNetManager.checkGroupMemberInfoUpdate(lGroupID, lTimeStamp);
		if (ErrorCode.isReturnSuccess(lRet))
		{
			addHandler(lRet, handler);
		}
		return lRet;
	}
	
	/**
	 * Wraps one uin in a one-element list and delegates, so uin 1001 becomes [1001] and both
	 * overloads share one code path.
	 */
	public long getGroupMemberInfo(long lGroupID, long lUin, NetManagerResponseHandler handler)
	{
		List<Long> listUin = new ArrayList<>();
		listUin.add(lUin);
		return getGroupMemberInfo(lGroupID, listUin, handler);
	}
	
	/**
	 * The list is passed on as given; an empty list is not rejected here.
	 */
	public long getGroupMemberInfo(long lGroupID, List<Long> listUins, NetManagerResponseHandler handler)
	{
		long lRet = mNetManager.getGroupMemberInfo(lGroupID, listUins);
		if (ErrorCode.isReturnSuccess(lRet))
		{
			addHandler(lRet, handler);
		}
		return lRet;
	}
	
	/**
	 * Asks for one doctor's registration configuration. The answer is delivered through
	 * onQueryRegistrationConfigure.
	 */
	public long queryRegistrationConfigure(long lDoctorUin, NetManagerResponseHandler handler)
	{
		long lRet = mNetManager.queryRegistrationConfigure(lDoctorUin);
		if (ErrorCode.isReturnSuccess(lRet))
		{
			addHandler(lRet, handler);
		}
		return lRet;
	}
	
	/**
	 * Sets strName for lUin inside lGroupID. The answer carries only a result code.
	 */
	public long updateUserGroupName(long lGroupID, long lUin, String strName, NetManagerResponseHandler handler)
	{
		long lRet = mNetManager.updateUserGroupName(lGroupID, lUin, strName);
		if (ErrorCode.isReturnSuccess(lRet))
		{
			addHandler(lRet, handler);
		}
		return lRet;
	}
	
	/**
	 * Takes a list of object IDs and returns one request ID for the whole batch.
	 */
	public long queryJoinGroupRequest(List<Long> listObjectID, NetManagerResponseHandler handler)
	{
		long lRet = mNetManager.queryJoinGroupRequest(listObjectID);
		if (ErrorCode.isReturnSuccess(lRet))
		{
			addHandler(lRet, handler);
		}
		return lRet;
	}
	
	/**
	 * Sends the verification text with the group and uin. The answer also returns an object ID and
	 * time.
	 */
	public long submitJoinGroupVerify(long lGroupID, long lUin, String strText, NetManagerResponseHandler handler)
	{
		long lRet = mNetManager.submitJoinGroupVerify(lGroupID, lUin, strText);
		if (ErrorCode.isReturnSuccess(lRet))
		{
			addHandler(lRet, handler);
		}
		return lRet;
	}
	
	/**
	 * Takes a group and object ID. The answer is result-code only.
	 */
	public long joinGroupVerify(long lGroupID, long lObjectID, NetManagerResponseHandler handler)
	{
		long lRet = mNetManager.joinGroupVerify(lGroupID, lObjectID);
		if (ErrorCode.isReturnSuccess(lRet))
		{
			addHandler(lRet, handler);
		}
		return lRet;
	}
	
	/**
	 * nStatus and strText are forwarded untouched; their meaning is defined by the server side,
	 * not here.
	 */
	public long disposeJoinGroupRequest(long lObjectID, int nStatus, String strText, NetManagerResponseHandler handler)
	{
		long lRet = mNetManager.disposeJoinGroupRequest(lObjectID, nStatus, strText);
		if (ErrorCode.isReturnSuccess(lRet))
		{
			addHandler(lRet, handler);
		}
		return lRet;
	}

	/**
	 * The current uin from getUin() goes first, followed by the remaining arguments in parameter
	 * order.
	 */
	public long addPatientArchives(long lTeamID, String strOpenID, long lDoctorUin, long lPatientUin, PatientArchives record, NetManagerResponseHandler handler)
	{
		long lRet = mNetManager.invoke(Command.CMD_ADD_PATIENT_ARCHIVES_OBJECT, getUin(), lTeamID, strOpenID, lDoctorUin, lPatientUin, record);
		if (ErrorCode.isReturnSuccess(lRet))
		{
			addHandler(lRet, handler);
		}
		return lRet;
	}
	
	public long updatePatientArchives(long lObjectID, PatientArchives record, NetManagerResponseHandler handler)
	{
		long lRet = mNetManager.invoke(Command.CMD_UPDATE_PATIENT_ARCHIVES_OBJECT, getUin(), record);
		if (ErrorCode.isReturnSuccess(lRet))
		{
			addHandler(lRet, handler);
		}
		return lRet;
	}
	
	/**
	 * The current uin is prepended, then team, patient, openID, type and the time range, in that
	 * order.
	 */
	public long queryPatientArchivesList(long lTeamID, long lPatientUin, String strOpenID, int nType, long lTimeBegin, long lTimeEnd, NetManagerResponseHandler handler)
	{
		long lRet = mNetManager.invoke(Command.CMD_QUERY_PATIENT_ARCHIVES_LIST, getUin(), lTeamID, lPatientUin, strOpenID, nType, lTimeBegin, lTimeEnd);
		if (ErrorCode.isReturnSuccess(lRet))
		{
			addHandler(lRet, handler);
		}
		return lRet;
	}
	
	/**
	 * Queries by team over lTimeBegin to lTimeEnd. The current uin is sent as the requester.
	 */
	public long queryPatientArchivesByTeam(long lTeamID, long lTimeBegin, long lTimeEnd, NetManagerResponseHandler handler)
	{
		long lRet = mNetManager.invoke(Command.CMD_QUERY_PATIENT_ARCHIVES_BY_TEAM, getUin(), lTeamID, lTimeBegin, lTimeEnd);
		if (ErrorCode.isReturnSuccess(lRet))
		{
			addHandler(lRet, handler);
		}
		return lRet;
	}
	
	/**
	 * Fetches one archive by object ID on behalf of the current uin.
	 */
	public long queryPatientArchives(long lObjectID, NetManagerResponseHandler handler)
	{
		long lRet = mNetManager.invoke(Command.CMD_QUERY_PATIENT_ARCHIVES, getUin(), lObjectID);
		if (ErrorCode.isReturnSuccess(lRet))
		{
			addHandler(lRet, handler);
		}
		return lRet;
	}
	
	
	/**
	 * Adds a medical record under lArchiveID. The record object is handed to NetManager as is.
	 */
	public long addPatientMedicalRecord(long lArchiveID, MedicalRecord record, NetManagerResponseHandler handler)
	{
		long lRet = mNetManager.invoke(Command.CMD_ADD_PATIENT_MEDICAL_RECORD_OBJECT, getUin(), lArchiveID, record);
		if (ErrorCode.isReturnSuccess(lRet))
		{
			addHandler(lRet, handler);
		}
		return lRet;
	}
	
	/**
	 * Unlike the archive update, lObjectID is sent along with the record.
	 */
	public long updatePatientMedicalRecord(long lObjectID, MedicalRecord record, NetManagerResponseHandler handler)
	{
		long lRet = mNetManager.invoke(Command.CMD_UPDATE_MEDICAL_RECORD_OBJECT, getUin(), lObjectID, record);
		if (ErrorCode.isReturnSuccess(lRet))
		{
			addHandler(lRet, handler);
		}
		return lRet;
	}
	
	/**
	 * Looks up a group from a team ID and an openID, with the current uin as requester.
	 */
	public long queryGroupidByTeamidOpenid(long lTeamId, String strOpenid, NetManagerResponseHandler handler)
	{
		long lRet = mNetManager.invoke(Command.CMD_QUERY_GROUPID_BY_TEAMID_OPENID, getUin(), lTeamId, strOpenid);
		if (ErrorCode.isReturnSuccess(lRet))
		{
			addHandler(lRet, handler);
		}
		return lRet;
	}
	
	/**
	 * The arguments reach invoke as teamId then objUin, the reverse of the parameter order, so any
	 * change to the parameter list must keep this mapping.
	 */
	public long queryOpenidByUinTeamid(long objUin, long teamId, NetManagerResponseHandler handler)
	{
		long lRet = mNetManager.invoke(Command.CMD_QUERY_OPENID_BY_UIN_TEAMID, getUin(), teamId, objUin);
		if (ErrorCode.isReturnSuccess(lRet))
		{
			addHandler(lRet, handler);
		}
		return lRet;
	}

	/**
	 * Lists records of one archive within the given time range.
	 */
	public long queryPatientMedicalRecordList(long lArchiveID, long lTimeBegin, long lTimeEnd, NetManagerResponseHandler handler)
	{
		long lRet = mNetManager.invoke(Command.CMD_QUERY_PATIENT_MEDICAL_RECORD_LIST, getUin(), lArchiveID, lTimeBegin, lTimeEnd);
		if (ErrorCode.isReturnSuccess(lRet))
		{
			addHandler(lRet, handler);
		}
		return lRet;
	}
	
	/**
	 * Fetches a single medical record by its object ID.
	 */
	public long queryPatientMedicalRecord(long lObjectID, NetManagerResponseHandler handler)
	{
		long lRet = mNetManager.invoke(Command.CMD_QUERY_PATIENT_MEDICAL_RECORD_OBJECT, getUin(), lObjectID);

		if (ErrorCode.isReturnSuccess(lRet))
		{
			addHandler(lRet, handler);
		}
		return lRet;
	}

	/**
	 * The JSONObject is passed through unserialised; NetManager decides how to encode it.
	 */
	public long modifyPatientMedicalRecordStatus(long lObjectId, int status, JSONObject descObj, NetManagerResponseHandler handler)
	{
		long lRet = mNetManager.invoke(Command.CMD_MODIFY_PATIENT_MEDICAL_RECORD_STATUS, getUin(), lObjectId, status, descObj);
		if (ErrorCode.isReturnSuccess(lRet))
		{
			addHandler(lRet, handler);
		}
		return lRet;
	}
	
	/**
	 * Wraps one openId in a one-element list and delegates to the list overload.
	 */
	public long querySugarTdfTotalInfo(String openId, NetManagerResponseHandler handler)
	{
		List<String> openIds = new ArrayList<>();
		openIds.add(openId);
		return querySugarTdfTotalInfo(openIds, handler);
	}
	
	/**
	 * All openIds travel in a single request with one request ID.
	 */
	public long querySugarTdfTotalInfo(List<String> openIds, NetManagerResponseHandler handler)
	{
		long lRet = mNetManager.invoke(Command.CMD_SUGAR_QUERY_TDF_TOTAL_INFO, getUin(), openIds);
		if (ErrorCode.isReturnSuccess(lRet))
		{
			addHandler(lRet, handler);
		}
		return lRet;
	}
	
	/**
	 * Single-openId form. The date strings are forwarded in whatever format the caller supplies.
	 */
	public long querySugarTdfData(String openId, String dateBegin, String dateEnd, NetManagerResponseHandler handler)
	{
		List<String> openIds = new ArrayList<>();
		openIds.add(openId);
		return querySugarTdfData(openIds, dateBegin, dateEnd, handler);
	}
	
	/**
	 * Sends the openIds with a begin and end date string; no date parsing or validation happens
	 * here.
	 */
	public long querySugarTdfData(List<String> openIds, String dateBegin, String dateEnd, NetManagerResponseHandler handler)
	{
		long lRet = mNetManager.invoke(Command.CMD_SUGAR_QUERY_TDF_DATA, getUin(), openIds, dateBegin, dateEnd);
		if (ErrorCode.isReturnSuccess(lRet))
		{
			addHandler(lRet, handler);
		}
		return lRet;
	}
	
	/**
	 * Search key and type follow the current uin. The answer arrives through onSearchUser.
	 */
	public long searchUser(String strKey, int nType, NetManagerResponseHandler handler)
	{
		long lRet = mNetManager.invoke(Command.CMD_SEARCH_USER, getUin(), strKey, nType);
		if (ErrorCode.isReturnSuccess(lRet))
		{
			addHandler(lRet, handler);
		}
		return lRet;
	}
	
	/**
	 * Uses the uin argument rather than getUin(), so a caller can ask about any account.
	 */
	public long cloudConfig(long uin, NetManagerResponseHandler handler)
	{
		long lRet = mNetManager.invoke(Command.CMD_CLOUD_CONFIG, uin);
		if(ErrorCode.isReturnSuccess(lRet))
		{
			addHandler(lRet, handler);
		}
		return lRet;
	}

	/**
	 * Both uin and teamID come from the caller; getUin() is not consulted.
	 */
	public long getTeamDoctorList(long uin, long teamID, NetManagerResponseHandler handler)
	{
		long lRet = mNetManager.invoke(Command.CMD_TEAM_GET_DOCTOR_LIST_BY_TEAM_ID, uin, teamID);
		if (ErrorCode.isReturnSuccess(lRet))
		{
			addHandler(lRet, handler);
		}
		return lRet;
	}
	
	/**
	 * The current uin acts on lSetUin within teamID, with identify forwarded as an int.
	 */
	public long updateUserTeamIdentify(long teamID, long lSetUin, int identify, NetManagerResponseHandler handler)
	{
		long lRet = mNetManager.invoke(Command.CMD_TEAM_SET_USER_TEAM_IDENTIFY, getUin(), teamID, lSetUin, identify);
		if (ErrorCode.isReturnSuccess(lRet))
		{
			addHandler(lRet, handler);
		}
		return lRet;
	}
	
	/**
	 * Same argument layout as updateUserTeamIdentify, with isCustomService in place of identify.
	 */
	public long updateUserTeamCustomService(long teamID, long lSetUin, int isCustomService, NetManagerResponseHandler handler)
	{
		long lRet = mNetManager.invoke(Command.CMD_TEAM_SET_USER_TEAM_CUSTOM_SERVICE, getUin(), teamID, lSetUin, isCustomService);
		if (ErrorCode.isReturnSuccess(lRet))
		{
			addHandler(lRet, handler);
		}
		return lRet;
	}

	/**
	 * The current uin is sent twice, before and after teamName, and doctorList follows unchanged.
	 */
	public long createTeam(String teamName, List<Long> doctorList, NetManagerResponseHandler handler)
	{
		long lRet = mNetManager.invoke(Command.CMD_CREATE_TEAM, getUin(), teamName, getUin(), doctorList);
		if (ErrorCode.isReturnSuccess(lRet))
		{
			addHandler(lRet, handler);
		}
		return lRet;
	}
	
	/**
	 * The current uin requests that lExitUin leave teamID; the two uins may differ.
	 */
	public long exitUserFromTeam(long teamID, long lExitUin, NetManagerResponseHandler handler)
	{
		long lRet = mNetManager.invoke(Command.CMD_TEAM_EXIT_TEAM, getUin(), teamID, lExitUin);
		if (ErrorCode.isReturnSuccess(lRet))
		{
			addHandler(lRet, handler);
		}
		return lRet;
	}

	/**
	 * Caller-supplied uin and team. The answer reaches the handler stored under the returned ID.
	 */
	public long getTeamConfig(long uin, long teamID, NetManagerResponseHandler handler)
	{
		long lRet = mNetManager.invoke(Command.CMD_TEAM_GET_TEAM_CONFIG, uin, teamID);
		if(ErrorCode.isReturnSuccess(lRet))
		{
			addHandler(lRet, handler);
		}
		return lRet;
	}
	
	/**
	 * Caller-supplied uin and team, forwarded to the WeChat group info command.
	 */
	public long getWxGroupGetGroupInfoList(long uin, long teamID, NetManagerResponseHandler handler)
	{
		long lRet = mNetManager.invoke(Command.CMD_WX_GROUP_GET_INFO, uin, teamID);
		if(ErrorCode.isReturnSuccess(lRet))
		{
			addHandler(lRet, handler);
		}
		return lRet;
	}

	/**
	 * nextOpenId is forwarded as given, including null or empty values.
	 */
	public long getWxGroupFunsList(long uin, long teamID, String nextOpenId, NetManagerResponseHandler handler)
	{
		long lRet = mNetManager.invoke(Command.CMD_WX_GROUP_GET_LIST, uin, teamID, nextOpenId);
		if(ErrorCode.isReturnSuccess(lRet))
		{
			addHandler(lRet, handler);
		}
		return lRet;
	}

	// 微信创建分组
	public long createWxFunsGroup(long uin, long teamID, String groupName, NetManagerResponseHandler handler)
	{
		// Caller-supplied uin, team and the new group name.
		long lRet = mNetManager.invoke(Command.CMD_WX_GROUP_CREATE, uin, teamID, groupName);
		if(ErrorCode.isReturnSuccess(lRet))
		{
			addHandler(lRet, handler);
		}
		return lRet;
	}
	
	// 更新微信分组名
	public long updateWxFunsGroupName(long uin, long teamID, long funsGroupId, String groupName, NetManagerResponseHandler handler)
	{
		// Identifies the group by funsGroupId and sends the new name.
		long lRet = mNetManager.invoke(Command.CMD_WX_GROUP_CHANGE_NAME, uin, teamID, funsGroupId, groupName);
		if(ErrorCode.isReturnSuccess(lRet))
		{
			addHandler(lRet, handler);
		}
		return lRet;
	}
	
	// 删除微信分组
	public long deleteWxFunsFromGroup(long uin, long teamID, long funsGroupId, NetManagerResponseHandler handler)
	{
		// Identifies the group by funsGroupId only.
		long lRet = mNetManager.invoke(Command.CMD_WX_GROUP_DELETE, uin, teamID, funsGroupId);
		if(ErrorCode.isReturnSuccess(lRet))
		{
			addHandler(lRet, handler);
		}
		return lRet;
	}
		
	// 单一移动微信分组
	public long moveWxFunsToGroup(long uin, long teamID, int toGroupId, String openId, NetManagerResponseHandler handler)
	{
		// Wraps one openId in a one-element list and delegates to the batch overload.
		List<String> openIds = new ArrayList<>();
		openIds.add(openId);
		return moveWxFunsToGroup(uin, teamID, toGroupId, openIds, handler);
	}
	
	// 批量移动微信分组
	public long moveWxFunsToGroup(long uin, long teamID, int toGroupId, List<String> openIds, NetManagerResponseHandler handler)
	{
		// One request moves the whole openIds list to toGroupId.
		long lRet = mNetManager.invoke(Command.CMD_WX_GROUP_MOVE_LIST, uin, teamID, toGroupId, openIds);
		if(ErrorCode.isReturnSuccess(lRet))
		{
			addHandler(lRet, handler);
		}
		return lRet;
	}

	public long queryWxFunsGroup(long uin, long teamID, String openId, NetManagerResponseHandler handler)
	{
		// Looks up which group one openId is in for the given team.
		long lRet = mNetManager.invoke(Command.CMD_WX_GROUP_QUERY_GROUP, uin, teamID, openId);
		if(ErrorCode.isReturnSuccess(lRet))
		{
			addHandler(lRet, handler);
		}
		return lRet;
	}
	
	public long getWxFunsUserInfo(long uin, long teamID, List<String> openIds, NetManagerResponseHandler handler)
	{
		// Batch lookup for many openIds in one request.
		long lRet = mNetManager.invoke(Command.CMD_WX_GROUP_OPENID_INFO, uin, teamID, openIds);
		if(ErrorCode.isReturnSuccess(lRet))
		{
			addHandler(lRet, handler);
		}
		return lRet;
	}
	
	public long getTeamWeChatGeneralStatistic(long teamId, NetManagerResponseHandler handler)
	{
		// General statistics for teamId on behalf of the current uin.
		long lRet = mNetManager.invoke(Command.CMD_TEAM_WECHAT_GENERAL_STAT, getUin(), teamId);
		if(ErrorCode.isReturnSuccess(lRet))
		{
			addHandler(lRet, handler);
		}
		return lRet;
	}

	public long getTeamWeChatDetailStatistic(long teamId, long startTime, long endTime, int statisticType, NetManagerResponseHandler handler)
	{
		// statisticType reaches invoke before the time range, ahead of startTime and endTime even
		// though the parameters list it last.
		long lRet = mNetManager.invoke(Command.CMD_TEAM_WECHAT_DETAIL_STAT, getUin(), teamId, statisticType, startTime, endTime);
		if(ErrorCode.isReturnSuccess(lRet))
		{
			addHandler(lRet, handler);
		}
		return lRet;
	}
	
	public long getTeamIdByUin(long uinForSearch, boolean isDoctor, NetManagerResponseHandler handler)
	{
		// The boolean is sent as an int: true becomes 1 and false becomes 0.
		long lRet = mNetManager.invoke(Command.CMD_GET_TEAM_ID_BY_UIN, getUin(), uinForSearch, isDoctor ? 1 : 0);
		if(ErrorCode.isReturnSuccess(lRet))
		{
			addHandler(lRet, handler);
		}
		return lRet;
	}

	public long getTlsSig(String expire, String sdkappid, String acctype, String appid3rd, String identifier, NetManagerResponseHandler handler)
	{
		// The five strings are forwarded in parameter order after the current uin.
		long lRet = mNetManager.invoke(Command.CMD_GET_TLS_SIG, getUin(), expire, sdkappid, acctype, appid3rd, identifier);
		if(ErrorCode.isReturnSuccess(lRet))
		{
			addHandler(lRet, handler);
		}
		return lRet;
	}
	
	public long getUserIcon(long lUin, NetManagerResponseHandler handler)
	{
		// The answer arrives through onGetUserIcon, which logs it before dispatch.
		long lRet = mNetManager.getUserIcon(lUin);
		if (ErrorCode.isReturnSuccess(lRet))
		{
			addHandler(lRet, handler);
		}
		return lRet;
	}

	public long sendModelMsg(long lId, long lSender, long lReceiver, List<String> lstKey, List<String> lstValue, NetManagerResponseHandler handler)
	{
		// lstKey and lstValue travel as two separate lists; their lengths are not checked against
		// each other here.
		long lRet = mNetManager.invoke(Command.CMD_SEND_MODEL_MSG, getUin(), lId, lSender, lReceiver, lstKey, lstValue);
		if(ErrorCode.isReturnSuccess(lRet))
		{
			addHandler(lRet, handler);
		}
		return lRet;
	}

	public long queryFeeling(long lDoctorUin, long lBeginTime, long lEndTime, NetManagerResponseHandler handler)
	{
		// Time range for one doctor. The answer comes through onQueryFeeling.
		long lRet = mNetManager.queryFeeling(lDoctorUin, lBeginTime, lEndTime);
		if (ErrorCode.isReturnSuccess(lRet))
		{
			addHandler(lRet, handler);
		}
		return lRet;
	}
	
	public long addConfigure(String strKey, String strData, NetManagerResponseHandler handler)
	{
		// Stores strData under strKey. The answer returns insert time, update time and version.
		long lRet = mNetManager.addConfigure(strKey, strData);
		if (ErrorCode.isReturnSuccess(lRet))
		{
			addHandler(lRet, handler);
		}
		return lRet;
	}
	
	public long queryConfigure(String strKey, long lAfterVersion, NetManagerResponseHandler handler)
	{
		// lAfterVersion is forwarded to NetManager. The overload below sends only the key.
		long lRet = mNetManager.queryConfigure(strKey, lAfterVersion);
		if (ErrorCode.isReturnSuccess(lRet))
		{
			addHandler(lRet, handler);
		}
		return lRet;
	}
	
	public long queryConfigure(String strKey, NetManagerResponseHandler handler)
	{
		// Key-only form of queryConfigure.
		long lRet = mNetManager.queryConfigure(strKey);
		if (ErrorCode.isReturnSuccess(lRet))
		{
			addHandler(lRet, handler);
		}
		return lRet;
	}
	
	public long updateConfigure(String strKey, String strData, long lVersion, NetManagerResponseHandler handler)
	{
		// lVersion goes along with the new data. The answer reports the resulting version.
		long lRet = mNetManager.updateConfigure(strKey, strData, lVersion);
		if (ErrorCode.isReturnSuccess(lRet))
		{
			addHandler(lRet, handler);
		}
		return lRet;
	}
	
	public long addFriend(long lFriendUin, String strText, NetManagerResponseHandler handler)
	{
		// Sends a request to add lFriendUin with an accompanying text.
		long lRet = mNetManager.addFriend(lFriendUin, strText);
		if (ErrorCode.isReturnSuccess(lRet))
		{
			addHandler(lRet, handler);
		}
		return lRet;
	}
	
	public long agreeFriend(long lFriendUin, String strToken, NetManagerResponseHandler handler)
	{
		// strToken is forwarded untouched with the friend uin.
		long lRet = mNetManager.agreeFriend(lFriendUin, strToken);
		if (ErrorCode.isReturnSuccess(lRet))
		{
			addHandler(lRet, handler);
		}
		return lRet;
	}
	
	public long deleteFriend(final long lFriendUin, NetManagerResponseHandler handler)
	{
		// Only the friend uin is sent.
		long lRet = mNetManager.deleteFriend(lFriendUin);
		if (ErrorCode.isReturnSuccess(lRet))
		{
			addHandler(lRet, handler);
		}
		return lRet;
	}
	
	public long queryFriend(long lUin, long lTimeStamp)
	{
		// Handler-less form: nothing is stored, so its onQueryFriend answer goes to every
		// registered listener.
		return mNetManager.queryFriend(lUin, lTimeStamp);
	}
	
	public long queryFriend(long lUin, long lTimeStamp, NetManagerResponseHandler handler)
	{
		// Same request as the handler-less form, but the answer goes only to handler.
		long lRet = mNetManager.queryFriend(lUin, lTimeStamp);
		if (ErrorCode.isReturnSuccess(lRet))
		{
			addHandler(lRet, handler);
		}
		return lRet;
	}

	public long addComment(final Comment comment, NetManagerResponseHandler handler)
	{
		// The Comment object is passed to NetManager as is.
		long lRet = mNetManager.addComment(comment);
		if(ErrorCode.isReturnSuccess(lRet))
		{
			addHandler(lRet, handler);
		}
		return lRet;
	}
	
	public long updateComment(Comment comment, NetManagerResponseHandler handler)
	{
		// Sends the whole Comment; the answer carries the two comment IDs.
		long lRet = mNetManager.updateComment(comment);
		if (ErrorCode.isReturnSuccess(lRet))
		{
			addHandler(lRet, handler);
		}
		return lRet;
	}
	
	public long queryComment(List<String> listObjects, int nBegin, int nMaxNum, int nSortType, List<Integer> listStatus, NetManagerResponseHandler handler)
	{
		// Paging is expressed by nBegin and nMaxNum; nSortType and listStatus are forwarded as
		// given.
		long lRet = mNetManager.queryComment(listObjects, nBegin, nMaxNum, nSortType, listStatus);
		if (ErrorCode.isReturnSuccess(lRet))
		{
			addHandler(lRet, handler);
		}
		return lRet;
	}
	
	public long queryComment(long lPublisher, int nType, int nBegin, int nMaxNum, int nSortType, List<Integer> listStatus, NetManagerResponseHandler handler)
	{
		// Filters by publisher and type instead of object list.
		long lRet = mNetManager.queryComment(lPublisher, nType, nBegin, nMaxNum, nSortType, listStatus);
		if (ErrorCode.isReturnSuccess(lRet))
		{
			addHandler(lRet, handler);
		}
		return lRet;
	}
	
	public long queryComment(List<String> listObjects, long lPublisher, String strKey, int nBegin, int nMaxNum, int nSortType, List<Integer> listStatus, NetManagerResponseHandler handler)
	{
		// Combines the object list, publisher and a search key in one request.
		long lRet = mNetManager.queryComment(listObjects, lPublisher, strKey, nBegin, nMaxNum, nSortType, listStatus);
		if (ErrorCode.isReturnSuccess(lRet))
		{
			addHandler(lRet, handler);
		}
		return lRet;
	}
	
	public long queryComment(List<String> listObjects, long lPublisher, int nBegin, int nMaxNum, int nSortType, List<Integer> listStatus, NetManagerResponseHandler handler)
	{
		// Object list plus publisher, without a search key.
		long lRet = mNetManager.queryComment(listObjects, lPublisher, nBegin, nMaxNum, nSortType, listStatus);
		if (ErrorCode.isReturnSuccess(lRet))
		{
			addHandler(lRet, handler);
		}
		return lRet;
	}
	
	public long submitRegistrationComment(long lRegistrationID, RegistrationComment comment, NetManagerResponseHandler handler)
	{
		// Attaches comment to lRegistrationID. Result code only.
		long lRet = mNetManager.submitRegistrationComment(lRegistrationID, comment);
		if (ErrorCode.isReturnSuccess(lRet))
		{
			addHandler(lRet, handler);
		}
		return lRet;
	}
	
	public long changeRegistrationStatus(RegistrationInfo regInfo, NetManagerResponseHandler handler)
	{
		// The new status travels inside regInfo; no separate status argument exists.
		long lRet = mNetManager.changeRegistrationStatus(regInfo);
		if (ErrorCode.isReturnSuccess(lRet))
		{
			addHandler(lRet, handler);
		}
		return lRet;
	}
	
	public long queryDoctorRegistration(long lDoctorUin, NetManagerResponseHandler handler)
	{
		// All registrations for one doctor, answered through onQueryDoctorRegistration.
		long lRet = mNetManager.queryDoctorRegistration(lDoctorUin);
		if (ErrorCode.isReturnSuccess(lRet))
		{
			addHandler(lRet, handler);
		}
		return lRet;
	}

	public long queryRelativeList(long lUpdateTimeBegin, NetManagerResponseHandler handler)
	{
		// lUpdateTimeBegin is forwarded with the current uin.
		long lRet = mNetManager.invoke(Command.CMD_QUERY_RELATIVE_LIST, getUin(), lUpdateTimeBegin);
		if (ErrorCode.isReturnSuccess(lRet))
		{
			addHandler(lRet, handler);
		}
		return lRet;
	}
	
	public long queryPatientRegistration(long lUin, NetManagerResponseHandler handler)
	{
		// Registrations for the given uin, which need not be the current user.
		long lRet = mNetManager.queryPatientRegistration(lUin);
		if (ErrorCode.isReturnSuccess(lRet))
		{
			addHandler(lRet, handler);
		}
		return lRet;
	}
	
	public long queryRegistrationPatientInfo(long lPatientUin, NetManagerResponseHandler handler)
	{
		// Asks for one patient's registration info by uin.
		long lRet = mNetManager.queryRegistrationPatientInfo(lPatientUin);
		if (ErrorCode.isReturnSuccess(lRet))
		{
			addHandler(lRet, handler);
		}
		return lRet;
	}
	
	public long queryRegistrationDoctorInfo(long lDoctorUin, NetManagerResponseHandler handler)
	{
		// Asks for one doctor's registration info by uin.
		long lRet = mNetManager.queryRegistrationDoctorInfo(lDoctorUin);
		if (ErrorCode.isReturnSuccess(lRet))
		{
			addHandler(lRet, handler);
		}
		return lRet;
	}
	
	public long queryRegistrationDiseaseInfo(long lDiseaseID, NetManagerResponseHandler handler)
	{
		// Asks for one disease record by ID.
		long lRet = mNetManager.queryRegistrationDiseaseInfo(lDiseaseID);
		if (ErrorCode.isReturnSuccess(lRet))
		{
			addHandler(lRet, handler);
		}
		return lRet;
	}
	
	public long updateRegistrationPatientBaseInfo(long lPaientUin, RegistrationPatientInfo info, NetManagerResponseHandler handler)
	{
		// Sends info for the given patient uin. Result code only.
		long lRet = mNetManager.updateRegistrationPatientBaseInfo(lPaientUin, info);
		if (ErrorCode.isReturnSuccess(lRet))
		{
			addHandler(lRet, handler);
		}
		return lRet;
	}

	public long updateDoctorProfileBaseInfo(long doctorId, RegistrationDoctorInfo info, NetManagerResponseHandler handler)
	{
		// doctorId is sent in place of the current uin; getUin() is not used here.
		long lRet = mNetManager.invoke(Command.CMD_UPDATE_DOCTOR_PROFILE_BASE_INFO, doctorId, info);
		if (ErrorCode.isReturnSuccess(lRet))
		{
			addHandler(lRet, handler);
		}
		return lRet;
	}
	
	public long updateRegistrationPatientDiseaseInfo(long lPaientUin, RegistrationPatientInfo info, NetManagerResponseHandler handler)
	{
		// Uses the same RegistrationPatientInfo type as the base-info update.
		long lRet = mNetManager.updateRegistrationPatientDiseaseInfo(lPaientUin, info);
		if (ErrorCode.isReturnSuccess(lRet))
		{
			addHandler(lRet, handler);
		}
		return lRet;
	}
	
	public long uploadRegistrationFile(FileItem fileitem, NetManagerResponseHandler handler)
	{
		// The FileItem is passed to NetManager as is.
		long lRet = mNetManager.uploadRegistrationFile(fileitem);
		if (ErrorCode.isReturnSuccess(lRet))
		{
			addHandler(lRet, handler);
		}
		return lRet;
	}
	
	public long downloadRegistrationFile(long lUin, String strMd5, NetManagerResponseHandler handler)
	{
		// Identifies the file by owner uin and MD5 string. The FileItem comes back through
		// onDownloadRegistrationFile.
		long lRet = mNetManager.downloadRegistrationFile(lUin, strMd5);
		if (ErrorCode.isReturnSuccess(lRet))
		{
			addHandler(lRet, handler);
		}
		return lRet;
	}
	
	/**
	 * Uses the timestamps saved by ChatStorageWrapper for uin. When none are stored (null), it
	 * builds one stamp with only the uin set, so the request is still sent. A non-null empty list
	 * is passed on unchanged.
	 */
	public long getUserInfoUpdate(long uin, NetManagerResponseHandler handler)
	{
		List<UpdateTimeStamp> listTimeStamp = ChatStorageWrapper.instance().getUserTimeStamp(uin);
		if (listTimeStamp == null)
		{
			UpdateTimeStamp timeStamp = new UpdateTimeStamp();
			timeStamp.setUin(uin);
			listTimeStamp = new ArrayList<>();
			listTimeStamp.add(timeStamp);
		}
		return getUserInfoUpdate(listTimeStamp, handler);
	}
	
	public long getUserInfoUpdate(List<UpdateTimeStamp> listTimeStamp, NetManagerResponseHandler handler)
	{
		// Batch form. Each UpdateTimeStamp is forwarded as given.
		long lRet = mNetManager.getUserInfoUpdate(listTimeStamp);
		if (ErrorCode.isReturnSuccess(lRet))
		{
			addHandler(lRet, handler);
		}
		return lRet;
	}
	
	public long updateUserInfo(long lUserUin, UserInfo info, NetManagerResponseHandler handler)
	{
		// The current uin requests the change and lUserUin is the account being changed. The
		// answer arrives as onUpdateUserInfo.
		long lRet = mNetManager.invoke(Command.CMD_UPDATE_USER_INFO, getUin(), lUserUin, info);
		if (ErrorCode.isReturnSuccess(lRet))
		{
			addHandler(lRet, handler);
		}
		return lRet;
	}
	
	public long updateUserAddress(long lUin, UserAddress info, NetManagerResponseHandler handler)
	{
		// lUin is the only uin sent. Unlike the company update, getUin() is not added.
		long lRet = mNetManager.invoke(Command.CMD_UPDATE_USER_ADDRESS, lUin, info);
		if (ErrorCode.isReturnSuccess(lRet))
		{
			addHandler(lRet, handler);
		}
		return lRet;
	}
	
	public long updateUserCompany(long lUin, UserCompany info, NetManagerResponseHandler handler)
	{
		// The current uin plus lUin and the company info. The answer arrives as
		// onUpdateUserCompany.
		long lRet = mNetManager.invoke(Command.CMD_UPDATE_USER_COMPANY, getUin(), lUin, info);
		if (ErrorCode.isReturnSuccess(lRet))
		{
			addHandler(lRet, handler);
		}
		return lRet;
	}
	
	public long updateOtherUserCompany(long lUin, UserCompany info, NetManagerResponseHandler handler)
	{
		// Same layout as updateUserCompany but with a separate command.
		long lRet = mNetManager.invoke(Command.CMD_UPDATE_OTHER_USER_COMPANY, getUin(), lUin, info);
		if (ErrorCode.isReturnSuccess(lRet))
		{
			addHandler(lRet, handler);
		}
		return lRet;
	}
	
	public long getNoticeList(long lGroupID, long lPubTimeBegin, int nMaxRows, NetManagerResponseHandler handler)
	{
		// Pages notices from lPubTimeBegin, at most nMaxRows of them.
		long lRet = mNetManager.getNoticeList(lGroupID, lPubTimeBegin, nMaxRows);
		if (ErrorCode.isReturnSuccess(lRet))
		{
			addHandler(lRet, handler);
		}
		return lRet;
	}
	
	public long getNotices(long lGroupID, List<Long> listRecIDs, NetManagerResponseHandler handler)
	{
		// Fetches full notices for the given record IDs.
		long lRet = mNetManager.getNotices(lGroupID, listRecIDs);
		if (ErrorCode.isReturnSuccess(lRet))
		{
			addHandler(lRet, handler);
		}
		return lRet;
	}
	
	public long publishNotice(long lGroupID, long lPubTime, long lLifeSpan, ChatEntry entry, NetManagerResponseHandler handler)
	{
		// lPubTime and lLifeSpan are forwarded with the entry. The answer returns the computed
		// begin and end times.
		long lRet = mNetManager.publishNotice(lGroupID, lPubTime, lLifeSpan, entry);
		if (ErrorCode.isReturnSuccess(lRet))
		{
			addHandler(lRet, handler);
		}
		return lRet;
	}
	
	public long getGroupInfoUpdate(List<UpdateTimeStamp> listTimeStamp, NetManagerResponseHandler handler)
	{
		// Group counterpart of getUserInfoUpdate, with the current uin as requester.
		long lRet = mNetManager.invoke(Command.CMD_GET_GROUP_INFO_BY_UPDATE, getUin(), listTimeStamp);
		if (ErrorCode.isReturnSuccess(lRet))
		{
			addHandler(lRet, handler);
		}
		return lRet;
	}
	
	public long createGroup(String strGroupName, int nGroupType, List<Long> listUsers, NetManagerResponseHandler handler)
	{
		// The name, type and initial users follow the current uin.
		long lRet = mNetManager.invoke(Command.CMD_CREATE_GROUP, getUin(), strGroupName, nGroupType, listUsers);
		if (ErrorCode.isReturnSuccess(lRet))
		{
			addHandler(lRet, handler);
		}
		return lRet;
	}

	/**
	 * Wraps one uin in a one-element list and delegates.
	 */
	public long setUserPatient(long lGroupID, long lUin, NetManagerResponseHandler handler)
	{
		List<Long> listUin = new ArrayList<>();
		listUin.add(lUin);
		return setUserPatient(lGroupID, listUin, handler);
	}
	
	public long setUserPatient(long lGroupID, List<Long> listUin, NetManagerResponseHandler handler)
	{
		// The list is sent in one request for lGroupID.
		long lReturn = mNetManager.invoke(Command.CMD_SET_USER_PATIENT, getUin(), lGroupID, listUin);
		if (ErrorCode.isReturnSuccess(lReturn))
		{
			addHandler(lReturn, handler);
		}
		return lReturn;
	}

	/**
	 * Single-uin form; see the list overload.
	 */
	public long setUserDoctor(long lGroupID, long lUin, NetManagerResponseHandler handler)
	{
		List<Long> listUin = new ArrayList<>();
		listUin.add(lUin);
		return setUserDoctor(lGroupID, listUin, handler);
	}
	
	public long setUserDoctor(long lGroupID, List<Long> listUin, NetManagerResponseHandler handler)
	{
		// Same argument layout as setUserPatient with a different command.
		long lReturn = mNetManager.invoke(Command.CMD_SET_USER_DOCTOR, getUin(), lGroupID, listUin);
		if (ErrorCode.isReturnSuccess(lReturn))
		{
			addHandler(lReturn, handler);
		}
		return lReturn;
	}
	
	/**
	 * Single-uin form; see the list overload.
	 */
	public long setUserAdmin(long lGroupID, long lUin, NetManagerResponseHandler handler)
	{
		List<Long> listUin = new ArrayList<>();
		listUin.add(lUin);
		return setUserAdmin(lGroupID, listUin, handler);
	}
	
	public long setUserAdmin(long lGroupID, List<Long> listUin, NetManagerResponseHandler handler)
	{
		// Same argument layout as setUserPatient and setUserDoctor.
		long result = mNetManager.invoke(Command.CMD_SET_USER_ADMIN, getUin(), lGroupID, listUin);
		if (ErrorCode.isReturnSuccess(result))
		{
			addHandler(result, handler);
		}
		return result;
	}
	
	public long updateGroupName(long lGroupID, String strName, NetManagerResponseHandler handler)
	{
		// Group rename through NetManager's own method rather than invoke.
		long result = mNetManager.updateGroupName(lGroupID, strName);
		if (ErrorCode.isReturnSuccess(result))
		{
			addHandler(result, handler);
		}
		return result;
	}
	
	public long getUserMessageUpdate()
	{
		// Handler-less: the answer always goes out through the broadcast branch unless another
		// handler happens to share the ID.
		return mNetManager.getUserMessageUpdate();
	}
	
	public long setUserMessageUpdate(List<LastSequenceInfo> listGroup, List<LastSequenceInfo> listUser)
	{
		// Returns NetManager's value directly. No handler is stored for it.
		return mNetManager.setUserMessageUpdate(listGroup, listUser);
	}
	
	public long getGroupsName(List<Long> listGroups, NetManagerResponseHandler handler)
	{
		// One request for all listed group IDs.
		long lRet = mNetManager.getGroupsName(listGroups);
		if (ErrorCode.isReturnSuccess(lRet))
		{
			addHandler(lRet, handler);
		}
		return lRet;
	}
	
	public long createAccount(String strAccount, String strToken, int nType, NetManagerResponseHandler handler)
	{
		// Starts at -1 so an unrecognised nType sends nothing; -1 is then checked like any other
		// return value.
		long lRet = -1;
		// 2：手机号，3：SN，1：微信
		if (nType == 2)
		{
			lRet = mNetManager.invoke(Command.CMD_GET_UIN_BY_PHONE, strAccount, strToken);
		}
		else if (nType == 3)
		{
			lRet = mNetManager.invoke(Command.CMD_GET_UIN_BY_SN, strAccount, strToken);
		}
		else if (nType == 1)
		{
			lRet = mNetManager.invoke(Command.CMD_GET_UIN_BY_WX, strAccount, strToken);
		}
		// Only a request that was actually sent and accepted gets its handler stored.
		if (ErrorCode.isReturnSuccess(lRet))
		{
			addHandler(lRet, handler);
		}
		return lRet;
	}

	public long updateToken(String strMonToken, NetManagerResponseHandler handler)
	{
		// Sends the new token with the current uin.
		long lRet = mNetManager.invoke(Command.CMD_UPDATE_TOKEN, getUin(), strMonToken);
		if (ErrorCode.isReturnSuccess(lRet))
		{
			addHandler(lRet, handler);
		}
		return lRet;
	}

	public long reportClientInfo(MainActivity.SystemInfo systemInfo, NetManagerResponseHandler handler)
	{
		// systemInfo is the nested MainActivity.SystemInfo type and is passed as is.
		long lRet = mNetManager.invoke(Command.CMD_REPORT_CLIENT_INFO, getUin(), systemInfo);
		if (ErrorCode.isReturnSuccess(lRet))
		{
			addHandler(lRet, handler);
		}
		return lRet;
	}
	
	public long bindAccount(long lUin, String strKey, String strToken, int nType, NetManagerResponseHandler handler)
	{
		// Defaults to the WeChat command, so an unrecognised nType such as 5 binds as type 1
		// instead of being refused.
		Command cmd = Command.CMD_BIND_UIN_BY_WX;
		if (1 == nType)
		{
			cmd = Command.CMD_BIND_UIN_BY_WX;
		}
		else if (2 == nType)
		{
			cmd = Command.CMD_BIND_UIN_BY_PHONE;
		}
		else if (3 == nType)
		{
			cmd = Command.CMD_BIND_UIN_BY_SN;
		}
		// lUin is passed explicitly rather than taken from getUin().
		long lRet = mNetManager.invoke(cmd, lUin, strKey, strToken);
		if (ErrorCode.isReturnSuccess(lRet))
		{
			addHandler(lRet, handler);
		}
		return lRet;
	}
	
	public long isUserInGroup(long lUin, long lGroupID, NetManagerResponseHandler handler)
	{
		// The current uin asks whether lUin is in lGroupID. The boolean comes back through
		// onIsUserInGroup.
		long lRet = mNetManager.invoke(Command.CMD_IS_USER_IN_GROUP, getUin(), lUin, lGroupID);
		if (ErrorCode.isReturnSuccess(lRet))
		{
			addHandler(lRet, handler);
		}
		return lRet;
	}
	
	public long joinGroup(long lGroupID, NetManagerResponseHandler handler)
	{
		// Joins the current user by delegating with getUin().
		return joinGroup(lGroupID, getUin(), handler);
	}
	
	public long joinGroup(long lGroupID, long lUin, NetManagerResponseHandler handler)
	{
		// Wraps one uin in a one-element list and delegates to the batch form.
		List<Long> listUins = new ArrayList<>();
		listUins.add(lUin);
		return joinGroup(lGroupID, listUins, handler);
	}
	
	public long joinGroup(long lGroupID, List<Long> listUins, NetManagerResponseHandler handler)
	{
		// The group ID goes first, before the current uin, unlike most commands here where the
		// current uin leads.
		long lRet = mNetManager.invoke(Command.CMD_JOIN_GROUP, lGroupID, getUin(), listUins);
		if (ErrorCode.isReturnSuccess(lRet))
		{
			addHandler(lRet, handler);
		}
		return lRet;
	}
	
	public long updateGroupIconFile(long lGroupID, String strFile, NetManagerResponseHandler handler)
	{
		return -1;
	}

	public long updateGroupBaseInfo(long lGroupID, GroupBaseInfo stBaseInfo, NetManagerResponseHandler handler)
	{
		// The current uin, the group and the base info object, in that order.
		long lRet = mNetManager.invoke(Command.CMD_UPDATE_GROUP_BASE_INFO, getUin(), lGroupID, stBaseInfo);
		if (ErrorCode.isReturnSuccess(lRet))
		{
			addHandler(lRet, handler);
		}
		return lRet;
	}
	
	public long updateGroupExtendInfo(long lGroupID, GroupExtendInfo stExtendInfo, NetManagerResponseHandler handler)
	{
		// Same layout as updateGroupBaseInfo with the extended info object.
		long lRet = mNetManager.invoke(Command.CMD_UPDATE_GROUP_EXTEND_INFO, getUin(), lGroupID, stExtendInfo);
		if (ErrorCode.isReturnSuccess(lRet))
		{
			addHandler(lRet, handler);
		}
		return lRet;
	}
	
	public long exitGroup(long lGroupID, NetManagerResponseHandler handler)
	{
		// Group-only form that sends no uin list.
		long lRet = mNetManager.exitGroup(lGroupID);
		if (ErrorCode.isReturnSuccess(lRet))
		{
			addHandler(lRet, handler);
		}
		return lRet;
	}
	
	public long exitGroup(long lGroupID, Long uin, NetManagerResponseHandler handler)
	{
		// Wraps the boxed uin in a one-element list and delegates.
		List<Long> uins = new ArrayList<>();
		uins.add(uin);
		return exitGroup(lGroupID, uins, handler);
	}
	
	public long exitGroup(long lGroupID, List<Long> listUins, NetManagerResponseHandler handler)
	{
		// All listed uins exit in one request. The answer comes through onExitGroup.
		long lRet = mNetManager.exitGroup(lGroupID, listUins);
		if (ErrorCode.isReturnSuccess(lRet))
		{
			addHandler(lRet, handler);
		}
		return lRet;
	}
	
	public long updateUserName(long lUin, String strName, int nAge, int nSex)
	{
		// Handler-less form, so the answer goes to every listener.
		return mNetManager.updateUserName(lUin, strName, nAge, nSex);
	}
	
	public long updateUserName(long lUin, String strName, int nAge, int nSex, NetManagerResponseHandler handler)
	{
		// Same request, with the answer routed only to handler.
		long lRet = mNetManager.updateUserName(lUin, strName, nAge, nSex);
		if (ErrorCode.isReturnSuccess(lRet))
		{
			addHandler(lRet, handler);
		}
		return lRet;
	}
	
	public long updateUserIconOld(long lUin, String strFile, NetManagerResponseHandler handler)
	{
		// Sends a local file path to NetManager's own icon method, not through uploadFile.
		long lRet = mNetManager.updateUserIcon(lUin, strFile);
		if (ErrorCode.isReturnSuccess(lRet))
		{
			addHandler(lRet, handler);
		}
		return lRet;
	}
	
	/**
	 * Two-step chain: fetch the user's info, then resend it with the new icon url. handler is
	 * called directly, never stored in mHandlerMap or wrapped in a HandlerAdapter, so it must not
	 * be null and it runs inside the inner handlers' callbacks.
	 */
	public long updateUserIconUrl(final long lUin, final String strUrl, final NetManagerResponseHandler handler)
	{
		// Only the uin is set on the single stamp; its other fields keep UpdateTimeStamp's
		// defaults.
		List<UpdateTimeStamp> listTimeStamp = new ArrayList<>();
		UpdateTimeStamp stamp = new UpdateTimeStamp();
		stamp.setUin(lUin);
		listTimeStamp.add(stamp);
		long lRet = getUserInfoUpdate(listTimeStamp, new NetManagerResponseHandler()
		{
			@Override
			public void onGetUserInfoUpdate(final long lID, final int nRet, final List<UserInfoUpdate> listUpdate)
			{
				// A failed fetch ends the chain. The caller hears onUpdateUserIcon with update
				// time 0 and the url it supplied.
				if (ErrorCode.isResultFailed(nRet))
				{
					handler.onUpdateUserIcon(lID, nRet, 0, strUrl);
				}
				else if (listUpdate == null || listUpdate.size() == 0)
				{
					handler.onUpdateUserIcon(lID, nRet, 0, strUrl);
				}
				else
				{
					// The first entry's info data is the base, so only the icon url changes in
					// what updateUserInfo sends. Any further entries are ignored.
					UserInfo info = new UserInfo(listUpdate.get(0).getInfoData());
					info.setIconUrl(strUrl);
					// lRetAll keeps this first request's ID, the one updateUserIconUrl returned,
					// so every report to the caller uses the ID the caller holds rather than the
					// inner updateUserInfo ID.
					final long lRetAll = lID;
					// If updateUserInfo cannot even be issued, the caller hears result -1 and time
					// 0.
					if (ErrorCode.isReturnFailed(updateUserInfo(lUin, info, new NetManagerResponseHandler()
					{
						@Override
						public void onUpdateUserInfo(long lID, int nResult, long lUpdateTime)
						{
							if (ErrorCode.isResultFailed(nResult))
							{
								handler.onUpdateUserIcon(lRetAll, nResult, 0, strUrl);
							}
							else
							{
								handler.onUpdateUserIcon(lRetAll, nResult, lUpdateTime, strUrl);
							}
						}
					})))
					{
						handler.onUpdateUserIcon(lRetAll, -1, 0, strUrl);
					}
				}
			}
		});
		// Returns the getUserInfoUpdate ID. A failed value here means no callback of any kind will
		// reach handler.
		return lRet;
	}
	
	/**
	 * Three-step chain: upload the file, then run updateUserIconUrl with the returned url. For
	 * example, if the upload gets ID 7 and the inner requests get IDs 8 and 9, handler only ever
	 * sees 7.
	 */
	public long updateUserIconFile(final long lUin, final String strFile, final NetManagerResponseHandler handler)
	{
		// Uploaded with type "ICON" and group 0; onUploadFile supplies the url used in the next
		// step.
		long lRet = uploadFile(strFile, "ICON", 0, new NetManagerResponseHandler()
		{
			@Override
			public void onUploadFile(long lID, int nRet, final String strUrl)
			{
				// On a failed upload strUrl is whatever NetManager sent with the failure, and it
				// is passed on unchanged.
				if (ErrorCode.isResultFailed(nRet))
				{
					handler.onUpdateUserIcon(lID, nRet, 0, strUrl);
				}
				else
				{
					// lRetAll is the upload ID, which replaces the ID that updateUserIconUrl
					// reports.
					final long lRetAll = lID;
					// If updateUserIconUrl fails to issue its first request, its own callback
					// never fires, so the failure is reported here with -1 instead.
					if (ErrorCode.isReturnFailed(updateUserIconUrl(lUin, strUrl, new NetManagerResponseHandler()
					{
						@Override
						public void onUpdateUserIcon(long lID, int nResult, long lUpdateTime, String strUrl)
						{
							if (ErrorCode.isResultFailed(nResult))
							{
								handler.onUpdateUserIcon(lRetAll, nResult, 0, strUrl);
							}
							else
							{
								handler.onUpdateUserIcon(lRetAll, nResult, lUpdateTime, strUrl);
							}
						}
					})))
					{
						handler.onUpdateUserIcon(lRetAll, -1, 0, strUrl);
					}
				}
			}
		});
		// Returns the upload ID. A failed value means handler will never be called.
		return lRet;
	}

	public long sendMessage(long lGroupID, ChatEntry element, NetManagerResponseHandler handler)
	{
		// Group send. The answer's sequence numbers arrive through onSendMessage.
		long lRet = mNetManager.sendMessage(lGroupID, element);
		if (ErrorCode.isReturnSuccess(lRet))
		{
			addHandler(lRet, handler);
		}
		return lRet;
	}
	
	public long sendMessage(long lSrcUin, long lDstUin, ChatEntry element, NetManagerResponseHandler handler)
	{
		// One-to-one send identified by the source and destination uins.
		long lRet = mNetManager.sendMessage(lSrcUin, lDstUin, element);
		if (ErrorCode.isReturnSuccess(lRet))
		{
			addHandler(lRet, handler);
		}
		return lRet;
	}
	
	public long getMessageList(long lGroupID, int nMaxRows, boolean bAfter, boolean bReal, long lSeqBegin, long lSeqEnd)
	{
		// Handler-less form, so the answer reaches every listener through onGetMessageList.
		return mNetManager.getMessageList(lGroupID, nMaxRows, bAfter, bReal, lSeqBegin, lSeqEnd);
	}
	
	public long getMessageList(long lGroupID, int nMaxRows, boolean bAfter, boolean bReal, long lSeqBegin, long lSeqEnd, NetManagerResponseHandler handler)
	{
		// lSeqBegin and lSeqEnd bound the range, and bAfter and bReal are forwarded untouched.
		long lRet = mNetManager.getMessageList(lGroupID, nMaxRows, bAfter, bReal, lSeqBegin, lSeqEnd);
		if (ErrorCode.isReturnSuccess(lRet))
		{
			addHandler(lRet, handler);
		}
		return lRet;
	}
	
	public long getMessageList(long lUinSrc, long lUinDst, int nMaxRows, boolean bAfter, long lSeqBegin, long lSeqEnd)
	{
		// One-to-one form; unlike the group form it has no bReal flag.
		return mNetManager.getMessageList(lUinSrc, lUinDst, nMaxRows, bAfter, lSeqBegin, lSeqEnd);
	}
	
	public long getMessageList(long lUinSrc, long lUinDst, int nMaxRows, boolean bAfter, long lSeqBegin, long lSeqEnd, NetManagerResponseHandler handler)
	{
		// One-to-one form with the answer routed only to handler.
		long lRet = mNetManager.getMessageList(lUinSrc, lUinDst, nMaxRows, bAfter, lSeqBegin, lSeqEnd);
		if (ErrorCode.isReturnSuccess(lRet))
		{
			addHandler(lRet, handler);
		}
		return lRet;
	}
	
	public long getMessages(long lGroupID, List<Long> listRecIDs, List<Long> listTimes, Map<Long, Long> mapRecID2SeqID, NetManagerResponseHandler handler)
	{
		// listRecIDs, listTimes and mapRecID2SeqID are forwarded as given, with no consistency
		// check between them.
		long lRet = mNetManager.getMessages(lGroupID, listRecIDs, listTimes, mapRecID2SeqID);
		if (ErrorCode.isReturnSuccess(lRet))
		{
			addHandler(lRet, handler);
		}
		return lRet;
	}
	
	public long getMessages(long lSrcUin, long lDstUin, List<Long> listRecIDs, List<Long> listTimes, Map<Long, Long> mapRecID2SeqID, NetManagerResponseHandler handler)
	{
		// One-to-one counterpart of the group getMessages.
		long lRet = mNetManager.getMessages(lSrcUin, lDstUin, listRecIDs, listTimes, mapRecID2SeqID);
		if (ErrorCode.isReturnSuccess(lRet))
		{
			addHandler(lRet, handler);
		}
		return lRet;
	}
	
	public long getFiles(long lGroupID, String strMd5, NetManagerResponseHandler handler)
	{
		// strMd5 identifies the file within the group.
		long lRet = mNetManager.getFiles(lGroupID, strMd5);
		if (ErrorCode.isReturnSuccess(lRet))
		{
			addHandler(lRet, handler);
		}
		return lRet;
	}
	
	public long getFiles(long lSrcUin, long lDstUin, String strMd5s, NetManagerResponseHandler handler)
	{
		// The parameter is named strMd5s and is forwarded as a single string.
		long lRet = mNetManager.getFiles(lSrcUin, lDstUin, strMd5s);
		if (ErrorCode.isReturnSuccess(lRet))
		{
			addHandler(lRet, handler);
		}
		return lRet;
	}
	
	public long getUserGroupsList(boolean bIncludeExit, NetManagerResponseHandler handler)
	{
		// bIncludeExit is forwarded as given.
		long lRet = mNetManager.getUserGroupsList(bIncludeExit);
		if (ErrorCode.isReturnSuccess(lRet))
		{
			addHandler(lRet, handler);
		}
		return lRet;
	}
	
	public long getGroupMembers(long groupID, long lTimeStamp, boolean bIncludeExit, NetManagerResponseHandler handler)
	{
		// lTimeStamp and bIncludeExit are forwarded; the member list comes back through
		// onGetGroupMembers.
		long lRet = mNetManager.getGroupMembers(groupID, lTimeStamp, bIncludeExit);
		if (ErrorCode.isReturnSuccess(lRet))
		{
			addHandler(lRet, handler);
		}
		return lRet;
	}
	
	public long getUserName(List<Long> users, NetManagerResponseHandler handler)
	{
		// One request for all listed uins.
		long lRet = mNetManager.getUserName(users);
		if (ErrorCode.isReturnSuccess(lRet))
		{
			addHandler(lRet, handler);
		}
		return lRet;
	}
	
	public long getUserName(long lUin, NetManagerResponseHandler handler)
	{
		// Wraps one uin in a one-element list and delegates.
		List<Long> listUser = new ArrayList<>();
		listUser.add(lUin);
		return getUserName(listUser, handler);
	}
	
	/**
	 * Read from NetManager on every call, not cached here, so requests pick up whatever uin
	 * NetManager holds at that moment.
	 */
	public long getUin()
	{
		return mNetManager.getUin();
	}
	
	/**
	 * Defaults: runInRegistThread true and persist false, so the listener is dropped by the next
	 * unInit.
	 */
	public void addNetManagerResponseHandler(NetManagerResponseHandler l)
	{
		addNetManagerResponseHandler(l, true, false);
	}
	
	public void addNetManagerResponseHandler(NetManagerResponseHandler l, boolean bRunInRegistThread, boolean bPersist)
	{
		// A null listener is ignored without error.
		if (l != null)
		{
			synchronized (mListenerList)
			{
				// Duplicates are matched with isEqual. A repeat registration returns early and
				// keeps the first registration's flags, so it cannot turn persistence on or off.
				for (HandlerAdapter existing : mListenerList)
				{
					if (existing.isEqual(l))
					{
						return;
					}
				}
				// bPersist decides whether unInit keeps this adapter.
				HandlerAdapter adapter = new HandlerAdapter(l);
				adapter.setRunInRegistThread(bRunInRegistThread);
				adapter.setPersisted(bPersist);
				mListenerList.add(adapter);
			}
		}
	}
	
	/**
	 * Removes the first adapter that isEqual matches. Since add refuses duplicates, at most one
	 * can match.
	 */
	public void removeNetManagerResponseHandler(NetManagerResponseHandler l)
	{
		if (l != null)
		{
			synchronized (mListenerList)
			{
				for (HandlerAdapter existing : mListenerList)
				{
					if (existing.isEqual(l))
					{
						// Returning right after the removal avoids continuing the for-each over a
						// list that has just been changed, which would throw
						// ConcurrentModificationException.
						mListenerList.remove(existing);
						return;
					}
				}
			}
		}
	}
	
	/**
	 * Notify handlers default to runInRegistThread true.
	 */
	public void addNetManagerNotifyHandler(NetManagerNotifyHandler l)
	{
		addNetManagerNotifyHandler(l, true);
	}
	
	public void addNetManagerNotifyHandler(NetManagerNotifyHandler l, boolean bRunInRegistThread)
	{
		// A null handler is ignored without error.
		if (l != null)
		{
			synchronized (mNotifyList)
			{
				// Same isEqual duplicate rule as the response listeners; the first registration
				// wins.
				for (HandlerAdapter existing : mNotifyList)
				{
					if (existing.isEqual(l))
					{
						return;
					}
				}
				// No persist flag is set, so every notify handler is removed by unInit.
				HandlerAdapter adapter = new HandlerAdapter(l);
				adapter.setRunInRegistThread(bRunInRegistThread);
				mNotifyList.add(adapter);
			}
		}
	}
	
	/**
	 * Removes the single matching notify adapter, with the same early return as
	 * removeNetManagerResponseHandler.
	 */
	public void removeNetManagerNotifyHandler(NetManagerNotifyHandler l)
	{
		if (l != null)
		{
			synchronized (mNotifyList)
			{
				for (HandlerAdapter item : mNotifyList)
				{
					if (item.isEqual(l))
					{
						mNotifyList.remove(item);
						return;
					}
				}
			}
		}
	}
	
	/**
	 * Called by every request method once it has a successful ID. A null handler stores nothing,
	 * which sends the answer to the listeners instead.
	 */
	private void addHandler(long lID, NetManagerResponseHandler handler)
	{
		if (handler != null)
		{
			synchronized (mHandlerMap)
			{
				// An existing entry for the same ID is kept and the new handler is silently
				// discarded, so the first registrant receives the answer.
				if (mHandlerMap.get(lID) == null)
				{
					HandlerAdapter item = new HandlerAdapter(handler);
					// Per-request handlers are always set to run in the registering thread; unlike
					// listeners, callers cannot choose.
					item.setRunInRegistThread(true);
					mHandlerMap.put(lID, item);
				}
			}
		}
	}
	
	/**
	 * Removal makes dispatch one-shot. A second answer with the same ID finds nothing and goes to
	 * the listeners.
	 */
	private HandlerAdapter removeHandler(long lID)
	{
		synchronized (mHandlerMap)
		{
			return mHandlerMap.remove(lID);
		}
	}

	/**
	 * Lookup without removal, used only by onRequestProgress so the entry survives until the final
	 * answer.
	 */
	private HandlerAdapter findHandler(long lID)
	{
		synchronized (mHandlerMap)
		{
			return mHandlerMap.get(lID);
		}
	}
}
