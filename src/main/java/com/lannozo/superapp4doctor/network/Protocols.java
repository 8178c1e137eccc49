/*
 * Gathers, in one abstract base, the string keys that name fields in protocol packets, the backend
 * endpoint addresses, a transport Mode enum and a small template for handling packets. Subclasses
 * supply four hooks: onInitProperties fills a Properties object that init creates once and then
 * keeps, onRequest builds an outgoing packet, onResponse turns received data into a ResultData,
 * and onAdaptMethod hands a finished task's result to a NetManagerResponseHandler. The public
 * methods init, request, response and methodAdapter each forward to one of those hooks, and only
 * response screens out a null argument array. init must run before getProperties returns anything
 * but null. The static optLong helper and the protected objects and formatResultData helpers give
 * subclasses one shared way to read numeric fields and to pair a result code with its payload.
 */
package com.lannozo.superapp4doctor.network;

import android.support.annotation.Nullable;

/**
 * [Protocols 协议类]
 * 所有的接口方法在这里集中处理
 */
public abstract class Protocols {

	/**
	 * Public, unlike the endpoint addresses below, so code outside this hierarchy and package can
	 * read it; no method in this class reads it.
	 */
	public static final String TAG_EXCEPTION = "Exception!!";

	/**
	 * The four endpoint addresses are protected, so only subclasses and classes in this package
	 * can see them; no method in this class uses them, so the choice of address for a request is
	 * made outside it.
	 */
	protected static final String DEFAULT_URL = "http://backend.example/user00/zz.php";
	protected static final String SEARCH_URL = "http://backend.example/user00/search.php";
	protected static final String CLOUD_CONFIG_URL = "http://backend.example/user00/jh.php";
	protected static final String WX_OPEN_API_URL = "http://backend.example/user00/wx.php";

	/**
	 * Every KEY_ constant is a compile-time String constant, so Java copies its text into each
	 * class that reads it; after a value changes here, those classes must be recompiled or they
	 * keep the old text. Many values are shared by several constants, and putting two such keys
	 * into one map keeps only the entry put last.
	 */
	public static final String KEY_USER_UIN										= "u_u"; // 用户id
	/**
	 * c_t is also the value of KEY_COMMENT_TYPE, and c_i on the next line is also KEY_COMMENT_ID
	 * and KEY_COMPANY_ID, so within one packet each of these pairs names the same entry.
	 */
	public static final String KEY_CLIENT_TYPE									= "c_t"; // 客户端类型
	public static final String KEY_CLIENT_VERSION								= "c_v"; // 客户端版本
	public static final String KEY_CLIENT_INFO									= "c_i"; // 客户端信息
	/**
	 * o_t here equals KEY_OBJECT_TIME and KEY_CLOUD_TIMESTAMP, and o_v on the next line equals
	 * KEY_CLOUD_VERSION.
	 */
	public static final String KEY_OS_TYPE										= "o_t"; // 操作系统类型
	public static final String KEY_OS_VERSION									= "o_v"; // 操作系统版本
	/**
	 * Same q_t as KEY_TEAM_QUERY_TYPE, so either constant reads or writes the same entry.
	 */
	public static final String KEY_QUERY_TYPE									= "q_t"; // 查询类型
	/**
	 * Same s_o_i as KEY_OPEN_ID further down; the two constants are interchangeable in any lookup.
	 */
	public static final String KEY_TDF_STR_OPEN_ID								= "s_o_i"; // 手机号操作id
	/**
	 * Shares s_s_i with KEY_STORE_SEQ_ID on the next line, so one map can carry only a single
	 * value for both.
	 */
	public static final String KEY_READ_SEQ_ID									= "s_s_i"; // 已读消息ID
	public static final String KEY_STORE_SEQ_ID									= "s_s_i"; // 已经收到的消息ID
	public static final String KEY_LAST_SEQ_ID									= "l_s_i"; // 最后一个消息ID

	/**
	 * Same i_d as KEY_TEAM_IS_DOCTOR.
	 */
	public static final String KEY_IS_DOCTOR									= "i_d"; // 是否是医生
	public static final String KEY_IS_AUTHORIZED								= "i_a"; // 是否被订阅
	public static final String KEY_IS_IN_GROUP									= "i_i"; // 是否在群组中

	/**
	 * The value s is held by five constants: KEY_SDKAPPID, KEY_SN, KEY_STATUS, KEY_SHOW and
	 * KEY_SEX, so a packet holds at most one s entry, whichever constant put it there.
	 */
	public static final String KEY_SDKAPPID										= "s"; // sdk
																				// id
	public static final String KEY_APPID3RD										= "ap"; // 第三方appid
	public static final String KEY_SN											= "s"; // 标识串
	public static final String KEY_USER_NAME									= "u_n"; // 用户名
	public static final String KEY_STATUS										= "s"; // 用户状态
	public static final String KEY_EXPIRE										= "e"; // 用户状态
																				// 失效时间
	public static final String KEY_FRIEND_TOKEN									= "f_t"; // 好友分组的
																				// token

	// 发送消息使用的KEY
	public static final String KEY_MSG_REC_ID									= "m_r_i"; // 消息接收者id
	public static final String KEY_MSG_TIME										= "m_t"; // 消息事件
	public static final String KEY_MSG_BODY										= "m_b"; // 消息体
	public static final String KEY_MSG_SEQ_ID									= "m_s_i"; // 消息id
	public static final String KEY_MSG_SEQ_BEGIN								= "m_s_b"; // 消息id
																				// 段开始值
	public static final String KEY_MSG_SEQ_END									= "m_s_e"; // 消息id
																				// 段结束值
	public static final String KEY_MSG_GROUP_ID									= "m_g_i"; // 群组ID
	// 消息使用的KEY
	public static final String KEY_MSG_USER_FROM								= "m_u_f"; // 消息来自的用户
	public static final String KEY_MSG_USER_TO									= "m_u_t"; // 消息发送类用户
	public static final String KEY_MSG_USER_UIN									= "m_u_u"; // 消息类用户ID
	public static final String KEY_MSG_LAST_SEQ_ID								= "m_l_s_i"; // 最后的消息ID

	// 用户信息使用的KEY
	public static final String KEY_USER_UIN_TO									= "u_u_t"; // 权限用户
	public static final String KEY_USER_BIG										= "u_b"; // 用户大头像
	public static final String KEY_USER_SMALL									= "u_s"; // 用户小
																				// 头像
	public static final String KEY_USER_ICON									= "u_i"; // 用户头像
	public static final String KEY_USER_INFO_LIST								= "u_i_l"; // 用户信息列表
	public static final String KEY_USER_TO										= "u_t"; // 目标用户

	// 群组使用的KEY
	public static final String KEY_GROUP_ICON									= "g_p"; // 群组头像
	public static final String KEY_GROUP_NAME									= "g_n"; // 群组名称
	public static final String KEY_GROUP_USER_UIN								= "g_u_u"; // 群组用户id
	public static final String KEY_GROUP_USER_NICKNAME							= "g_u_n"; // 群组昵称
	public static final String KEY_GROUP_LIST									= "g_l"; // 群组列表
	public static final String KEY_GROUP_USER_UIN_LIST							= "g_u_u_l"; // 群组用户列表
	public static final String KEY_GROUP_USER_NICKNAME_LIST						= "g_u_n_l"; // 群组昵称列表
	public static final String KEY_GROUP_ID										= "g_i"; // 群组id
	public static final String KEY_GROUP_DATA_LIST								= "g_d_l"; // 群组信息
																				// 列表
	public static final String KEY_OTHER_USER_UIN								= "o_u_u"; // 其他用户的id
	/**
	 * The value o is shared with KEY_FUNS_OPENID, KEY_OBJECT and KEY_OPEN.
	 */
	public static final String KEY_OPERATOR										= "o"; // 操作者
	public static final String KEY_USER_EXIT_TIME								= "u_e_t"; // 退群时间
	public static final String KEY_USER_JOIN_TIME								= "u_j_t"; // 加群时间
	public static final String KEY_BEGIN_JOIN_TIME								= "b_j_t"; // 点击加群时间
	public static final String KEY_TIME_BEGIN									= "t_b"; // 开始时间
	public static final String KEY_TIME_END										= "t_e"; // 结束时间

	// 好友相关KEY
	public static final String KEY_USER_FRIEND									= "u_f"; // 好友信息
	public static final String KEY_USER_FRIEND_LIST								= "u_f_l"; // 好友信息列表
	public static final String KEY_MAX_ROWS										= "m_r"; // 好友管理数量
																				// 限制
	public static final String KEY_USER_LIST									= "u_l"; // 返回用户信息
	/**
	 * p is also KEY_TEAM_PHONE and KEY_PIC.
	 */
	public static final String KEY_PHONE										= "p"; // 手机号
	public static final String KEY_OPEN_ID_LIST									= "s_o_i_l"; // 操作openid列表
	public static final String KEY_OPEN_ID										= "s_o_i"; // 操作openid
	public static final String KEY_USER_UIN_LIST								= "u_u_l"; // 用户id列表
	public static final String KEY_ACCTYPE										= "ac"; // 账号类型
	/**
	 * Same a as KEY_AGE.
	 */
	public static final String KEY_ADDRESS										= "a"; // 地址
	public static final String KEY_AES_TYPE										= "a_t"; // aes类型
	public static final String KEY_AES_KEY										= "a_k"; // aes密钥
	/**
	 * Same b_t as KEY_BEGIN_TIME.
	 */
	public static final String KEY_BASE_TIME									= "b_t"; // 基本信息更新时间基准
	/**
	 * Same w_t as KEY_WX_TOCKEN.
	 */
	public static final String KEY_HTTP_REQUEST_TOKEN							= "w_t"; // 微信请求token值
	public static final String KEY_HTTP_REQUEST_MON_TOKEN						= "w_m_t"; // 微信请求月token值
	public static final String KEY_HTTP_TOCKEN_TIME								= "w_t_s"; // 微信超时时间
	public static final String KEY_PHONE_TOCKEN									= "p_t"; // 手机瑶控token值
	/**
	 * Same s_t as KEY_SORT_TYPE.
	 */
	public static final String KEY_SN_TOCKEN									= "s_t"; // 手机SN值
	public static final String KEY_WX_ID										= "w_i"; // 微信id
	public static final String KEY_WX_TOCKEN									= "w_t"; // 微信
																				// token值

	public static final String KEY_SHOW											= "s";		// 显示
	/**
	 * 验证使用的KEY
	 */
	public static final String KEY_USER_UIN_REQUEST_LIST						= "u_u_r_l"; // 验证信息发起者
																		// 列表

	public static final String KEY_UPDATE_TIME_LIST								= "u_t_l"; // 更新时间列表

	public static final String KEY_UIN_FOR_SEARCH								= "u_u_f_s"; // 被检索用户
																				// uin

	// 信息使用的KEY
	public static final String KEY_INFO											= "i"; // 信息
	/**
	 * Same i_l as KEY_DISEASE_LIST.
	 */
	public static final String KEY_INFO_LIST									= "i_l"; // 信息列表
	/**
	 * i_t is shared with KEY_INSERT_TIME, KEY_DISEASE_TIME and KEY_PUBLISH_TIME, so all four reach
	 * one entry.
	 */
	public static final String KEY_TEAM_IDENTIFY_TYPE							= "i_t"; // 团队识别码类别
	public static final String KEY_TEAM_IS_DOCTOR								= "i_d"; // 是否是医生
	public static final String KEY_TEAM_IS_CUSTOM_SERVICE						= "i_c_s"; // 是否在综合团队
	/**
	 * The value i belongs to KEY_INFO, KEY_FUNS_ID, KEY_ICON and KEY_IDENTITY alike.
	 */
	public static final String KEY_FUNS_ID										= "i"; // 用户id
	public static final String KEY_ICON											= "i"; // 用户头像
	/**
	 * Same u_s as KEY_USER_SMALL.
	 */
	public static final String KEY_USER_SEX										= "u_s"; // 用户性别
	public static final String KEY_USER_AGE										= "u_a"; // 用户年龄
	public static final String KEY_TDF_DATA_TIME_RANGE							= "t_t_r"; // 时间周期范围

	// 验证使用的KEY
	public static final String KEY_USER_UIN_DOCTOR_LIST							= "u_u_d_l"; // 医生用户id
																		// 列表
	public static final String KEY_USER_UIN_DOCTOR								= "u_u_d"; // 医生用户id
	public static final String KEY_USER_UIN_PUBLISHER							= "u_u_p"; // uin
																		// 发布者uid
	public static final String KEY_OPERATOR_LIST								= "o_l"; // 操作者列表

	// 微信相关KEY
	/** 微信的返回值 */
	public static final String KEY_FUNS_WX_NICK_NAME							= "nickname"; // 昵称
																				// (RECORD&&
																				// LIST)
	public static final String KEY_FUNS_NAME									= "n"; // 昵称
																				// (RECORD&&
																				// LIST)
	public static final String KEY_FUNS_WX_USER_INFO_LIST						= "user_info_list"; // 微信的基本信息列表
	public static final String KEY_FUNS_WX_OPEN_ID								= "openid"; // 用户唯一身份ID
																				// (RECORD&&
																				// LIST)
	public static final String KEY_FUNS_OPENID									= "o"; // 用户唯一身份ID
																		// (RECORD&&
																		// LIST)
	public static final String KEY_FUNS_WX_HEADIMGURL							= "headimgurl";
	/**
	 * The KEY_FUNS_WX_ values are whole lowercase words, not the underscore abbreviations used by
	 * most keys in this class, and must be matched exactly as written.
	 */
	public static final String KEY_FUNS_WX_UNIONID								= "unionid";
	public static final String KEY_FUNS_WX_GROUPID								= "groupid";
	public static final String KEY_FUNS_WX_REMARK								= "remark";
	public static final String KEY_FUNS_WX_NEXT_OPEN_ID							= "next_openid";
	public static final String KEY_FUNS_WX_COUNT								= "count";
	public static final String KEY_FUNS_WX_TOTAL								= "total";
	public static final String KEY_FUNS_WX_DATA									= "data";
	/**
	 * Same name as KEY_INNER_NAME.
	 */
	public static final String KEY_FUNS_WX_NAME									= "name";
	public static final String KEY_FUNS_WX_GROUPS								= "groups";
	public static final String KEY_FUNS_WX_ID									= "id";
	public static final String KEY_FUNS_WX_ERRORCODE							= "errcode";
	public static final String KEY_FUNS_TO_GROUPID								= "t_g"; // 修改到的分组(REQ)

	// 好友分组
	public static final String KEY_FUNS_OPENID_LIST								= "o_l";
	public static final String KEY_FUNS_NEXT_OPENID								= "n_o";
	/**
	 * Same g_n as KEY_GROUP_NAME.
	 */
	public static final String KEY_FUNS_GROUP_NAME								= "g_n";

	// 电子病历综合查询返回
	public static final String KEY_TDF_TOTALINFO_DATA_TIME_BEGIN				= "t_d_b"; // 检查气质的开始时间
	public static final String KEY_TDF_TOTALINFO_DATA_TIME_END					= "t_d_e"; // 检查气质的结束时间
	public static final String KEY_TDF_TOTALINFO_NUMBER5						= "n_5"; // >10.1
	public static final String KEY_TDF_TOTALINFO_NUMBER4						= "n_4"; // 9.1～10.0
	public static final String KEY_TDF_TOTALINFO_NUMBER3						= "n_3"; // 7.0～9.0
	public static final String KEY_TDF_TOTALINFO_NUMBER2						= "n_2"; // ＜3.9
	public static final String KEY_TDF_TOTALINFO_NUMBER1						= "n_1"; // 3.9～7.0
	public static final String KEY_TDF_TOTALINFO_NUMBER0						= "n_0"; // 空腹无数据

	// 电子病历期间数据查询返回
	public static final String KEY_INFO_TIME_BEGIN								= "i_t_b"; // 信息时间起始
	public static final String KEY_INFO_TIME_LIST								= "i_t_l"; // 信息时间戳
																				// 列表
	public static final String KEY_TDF_TOTALINFO_DATA							= "d"; // 血压或葡萄糖array
	public static final String KEY_TDF_DATA_DATE_BEGIN							= "d_b"; // 开始日期
	public static final String KEY_TDF_DATA_DATE_END							= "d_e"; // 结束日期

	// 健康信息依赖的查询KEY
	public static final String KEY_FLAG_LIST									= "o_f_l"; // 单位状态修改标记
	public static final String KEY_DOCTOR_FLAG									= "d_f"; // 是否是认证医生：1认证0未认证
	public static final String KEY_TEAM_VISITOR									= "n_f_w"; // 访问数
	public static final String KEY_TEAM_FOLLOWER								= "n_g_z"; // 关注数
	public static final String KEY_TEAM_CONSULTING								= "n_z_x"; // 在询数
	/**
	 * Same n_l as KEY_NODE_LIST.
	 */
	public static final String KEY_TEAM_STAT_NUMBER_LIST						= "n_l"; // 数字列表
	/**
	 * d_l is shared with KEY_DOCTOR_LIST, KEY_TEAM_DOCTOR_UIN_LIST and KEY_TDF_DATA_LIST.
	 */
	public static final String KEY_TEAM_STAT_DATE_LIST							= "d_l"; // 日期列表
	public static final String KEY_TEAM_DOCTOR_LIST								= "t_d_l"; // 团队内部医生列表
	public static final String KEY_TEAM_PHONE									= "p"; // 团队电话
	public static final String KEY_TEAM_URL										= "t_u"; // 团队网址
	public static final String KEY_TEAM_WECHAT									= "t_w"; // 团队微信公众号
	public static final String KEY_TEAM_CONFIG_LIST								= "t_c_l"; // 团队配置列表
	public static final String KEY_TEAM_QUERY_TYPE								= "q_t"; // 团队查询类型

	// 版本更新使用的key
	public static final String KEY_OS_NAME										= "o_n";
	
	// 内部信息
	public static final String KEY_INNER_NAME 									= "name";			// 姓名
	/**
	 * The KEY_INNER_ values mix capitalized words such as Area and Phone with lowercase ones, and
	 * string keys are compared case-sensitively, so Area and area would be two different entries.
	 */
	public static final String KEY_INNER_REAL_NAME 								= "realName";		// 真实姓名
	public static final String KEY_INNER_CMD 									= "cmd";			// 消息命令类型
	public static final String KEY_INNER_BODY 									= "body";			// 消息体
	public static final String KEY_INNER_AREA 									= "Area";			// 地区
	public static final String KEY_INNER_PHONE 									= "Phone";			// 电话
	public static final String KEY_INNER_TANG_NING 								= "tnb_dt";			// 糖尼布大头条
	public static final String KEY_INNER_TOKEN 									= "token";			// token
	public static final String KEY_INNER_TDF_DISEASE 							= "disease";		// 电子病历信号
	/**
	 * Holds the same disease value as KEY_INNER_TDF_DISEASE on the line above.
	 */
	public static final String KEY_INNER_DISEASE 								= "disease";		// 电子病历信号
	public static final String KEY_INNER_PATIENT_DISEASE 						= "PatientDisease";	// 患者分组
	public static final String KEY_INNER_DISEASE_ID 							= "diseaseid";		// 病种id
	public static final String KEY_INNER_TEAMREMARK 							= "TeamRemark";		// 负责团队备注
	public static final String KEY_INNER_NATION_ID 								= "NationID";		// 身份证号
	public static final String KEY_INNER_BIRTHDAY 								= "Birthday";		// 生日
	public static final String KEY_INNER_TITLE 									= "title";			// 文章标题
	public static final String KEY_INNER_BRIEF 									= "brief";			// 文章介绍
	public static final String KEY_INNER_DOCTOR_TYPE 							= "DoctorType";		// 医生类型
	public static final String KEY_INNER_PATIENT_TYPE 							= "PatientType";	// 病人分组
	public static final String KEY_INNER_DOCTOR_HONOR 							= "DoctorHonor";	// 医生荣誉
	public static final String KEY_INNER_DOCTOR_SPECIALITY 						= "DoctorSpeciality";// 医生专业特长
	public static final String KEY_INNER_DOCTOR_HOSPITAL 						= "DoctorHospital";	// 医生所在医院
	public static final String KEY_INNER_DOCTOR_EXPERIENCE 						= "DoctorExperience";// 医生执业经历
	public static final String KEY_INNER_DOCTOR_OFFICE 							= "DoctorOffice";	// 医生科室名称
	public static final String KEY_INNER_DOCTOR_TITLE							= "DoctorTitle";	// 医生职称	
	public static final String KEY_INNER_D_TYPE									= "d_type";         // (群组、用判别值)
	public static final String KEY_INNER_PHOTOLIST								= "photolist";      // (采集临时拍摄文件)
	public static final String KEY_INNER_IMAGE_LIST								= "images";      // 图片列表
	public static final String KEY_INNER_OPERATOR								= "operator";      // 操作者

	public static final String KEY_INNER_USER_TYPE								= "user_type";      // 来源类型
	public static final String KEY_INNER_DOCTOR									= "doctor";      	// 医生(普通病人)
	public static final String KEY_INNER_DIAGNOSIS								= "diagnosis";      // 确诊疾病
	public static final String KEY_INNER_HOSPITAL								= "hospital";      	// 住院日期  
	public static final String KEY_INNER_OFFICE								    = "office";      	// 科室
	public static final String KEY_INNER_HISTORY								= "history";      	// 病史
	public static final String KEY_INNER_EXPERIENCE								= "experience";     // 执业经历
	public static final String KEY_INNER_HONOR								    = "honor";      	// 荣誉奖项
	public static final String KEY_INNER_SPECIALITY								= "speciality";     // 专业特长
	public static final String KEY_INNER_START								    = "start";      	// 参预项目开始年月
	public static final String KEY_INNER_END								    = "end";      		// 参预项目结束年月
	public static final String KEY_INNER_PUBLISHER								= "publisher";      // 参预项目倡导者
	public static final String KEY_INNER_CREATOR								= "creator";        // 项目发起者
	public static final String KEY_INNER_PURPOSE								= "purpose";        // 项目目标
	public static final String KEY_INNER_DESCRIPTION							= "description";    // 详情描述
	public static final String KEY_INNER_THUMBNAIL								= "thumbnail";      // 图片缩略图
	public static final String KEY_INNER_LINK								    = "link";           // 链接

	public static final String KEY_INNER_FAMILYMEMBER							= "FamilyMember";   // 直系家属
	public static final String KEY_INNER_ABSTRACT								= "abstract";       // 摘要
	public static final String KEY_INNER_DATE									= "date";       	// 时间戳
	public static final String KEY_INNER_DATE_TYPE								= "date_type";      // 时间类型
	public static final String KEY_INNER_AUTHOR								    = "author";       	// 作者
	public static final String KEY_INNER_TIME								    = "time";       	// 发送时间
	public static final String KEY_INNER_TYPE								    = "type";       	// 类型
	/**
	 * The value is text, not result, so a lookup typed by hand from the constant's name would miss
	 * the entry.
	 */
	public static final String KEY_INNER_RESULT								    = "text";       	// 结果
	public static final String KEY_INNER_TAG_LIST								= "tags";       	// 标签列表
	public static final String KEY_INNER_SEX								    = "Sex";       	

	
	// 常量
	public static final String KEY_ARCHIVES_ID									= "d_o_i"; // 档案id
	public static final String KEY_ARCHIVES_ID_LIST								= "d_o_i_l";
	public static final String KEY_AUTO_MESSAGE_ID								= "m_m_n";
	public static final String KEY_MORE_REAL_MESSAGE_AUTO_ID_LIST				= "m_m_n_l";
	public static final String KEY_REAL_COMMENT_ID								= "r_c_i";
	public static final String KEY_REAL_MESSAGE_AUTO_ID_LIST					= "r_m_n_l";
	public static final String KEY_REAL_CHAT									= "r_c";
	public static final String KEY_AGE											= "a";
	public static final String KEY_BASE											= "b";
	public static final String KEY_BASE_INFO									= "b_i";
	public static final String KEY_BEGIN_POS									= "b_p";
	public static final String KEY_BEGIN_TIME									= "b_t";
	public static final String KEY_BEGIN_TIME_LIST								= "r_b_t_l";
	public static final String KEY_ICON_MD5										= "i_m";
	public static final String KEY_IDENTITY										= "i";
	public static final String KEY_CHECK_FLAG 									= "c_f"; 	// 检查信息标记
	/**
	 * The value c also belongs to KEY_CONTENT and KEY_CREATOR.
	 */
	public static final String KEY_COMPANY										= "c";
	/**
	 * c_l is shared with KEY_CONTENT_LIST and KEY_COMMENT_LEVEL.
	 */
	public static final String KEY_CONFIG_LIST									= "c_l";
	public static final String KEY_CONTENT										= "c";
	public static final String KEY_CONTENT_LIST									= "c_l";
	public static final String KEY_CREATOR										= "c";
	public static final String KEY_DATA											= "d";
	public static final String KEY_DATE											= "d";
	public static final String KEY_DOCTOR_LIST									= "d_l";
	/**
	 * Same t_i as KEY_TEAM_ID.
	 */
	public static final String KEY_DOCTOR_TEAM_ID								= "t_i";
	/**
	 * Same d_u as KEY_TEAM_DOCTOR.
	 */
	public static final String KEY_DOCTOR_UIN									= "d_u";
	/**
	 * Same u_u_d_l as KEY_USER_UIN_DOCTOR_LIST.
	 */
	public static final String KEY_DOCTOR_UIN_LIST								= "u_u_d_l";
	public static final String KEY_END_TIME										= "e_t";
	public static final String KEY_END_TIME_LIST								= "r_e_t_l";
	public static final String KEY_EXIT_FLAG 									= "e_f"; 	// 退出信息标记
	/**
	 * f is also KEY_FILE and KEY_FROM, and f_l on the next line is also KEY_FILE_LIST.
	 */
	public static final String KEY_FEELING										= "f";
	public static final String KEY_FEELING_LIST									= "f_l";
	public static final String KEY_FILE											= "f";
	public static final String KEY_FILE_DATA									= "f_d";
	public static final String KEY_FILE_DATA_LIST								= "f_d_l";
	public static final String KEY_FILE_LIST									= "f_l";
	public static final String KEY_FILE_MD5										= "f_m";
	public static final String KEY_FILE_MD5_LIST								= "f_m_l";
	public static final String KEY_FILE_NAME									= "f_n";
	public static final String KEY_FILE_SIZE									= "f_s";
	public static final String KEY_FILE_COMPRESS_MD5							= "f_c_m";
	public static final String KEY_FILE_REAL_MD5								= "f_r_m";
	public static final String KEY_FILE_URL 									= "f_u";
	public static final String KEY_FILE_HEIGHT									= "f_h";
	public static final String KEY_FILE_WIDTH									= "f_w";
	public static final String KEY_FLAG_ADDRESS									= "f_a";
	public static final String KEY_FLAG_BASE									= "f_b";
	public static final String KEY_FLAG_COMPANY									= "f_c";
	public static final String KEY_FLAG_PIC										= "f_p";
	public static final String KEY_FLAG_INFO 									= "f_i"; 	// 信息标记
	public static final String KEY_FROM 										= "f";
	public static final String KEY_GROUP_ID_LIST								= "g_i_l";
	/**
	 * Same g_t as KEY_GROUP_TIME.
	 */
	public static final String KEY_GROUP_TYPE									= "g_t";
	/**
	 * Same s_i as KEY_SEQ_ID.
	 */
	public static final String KEY_HEART_ID										= "s_i";
	public static final String KEY_INSERT_TIME									= "i_t";
	public static final String KEY_KEY 											= "k";
	public static final String KEY_MD5											= "m";
	public static final String KEY_MESSAGE_NO									= "m_n";
	public static final String KEY_MODEL_ID										= "m_i";
	public static final String KEY_MODEL_KEY_LIST								= "m_k_l";
	/**
	 * Same m_r as KEY_MAX_ROWS.
	 */
	public static final String KEY_MODEL_RECEIVER								= "m_r";
	public static final String KEY_MODEL_SENDER									= "m_s";
	public static final String KEY_MODEL_VALUE_LIST								= "m_v_l";
	public static final String KEY_MORE_ID_LIST 								= "m_i_l"; // 消息id列表
	public static final String KEY_MORE_SEQ_LIST 								= "m_s_l"; // 消息id列表
	public static final String KEY_MORE_TIME_LIST								= "m_t_l";
	public static final String KEY_MULTI_FLAG									= "m_f";
	/**
	 * Same n as KEY_FUNS_NAME.
	 */
	public static final String KEY_NAME											= "n";
	public static final String KEY_NEED_NUMBER									= "n_n";
	public static final String KEY_NODE_LIST									= "n_l";
	public static final String KEY_OBJECT										= "o";
	public static final String KEY_OBJECT_ID									= "o_i";
	public static final String KEY_OBJECT_ID_LIST								= "o_i_l";
	/**
	 * o_l is shared with KEY_OPERATOR_LIST, KEY_FUNS_OPENID_LIST and KEY_P2P_LIST.
	 */
	public static final String KEY_OBJECT_LIST									= "o_l";
	public static final String KEY_OBJECT_STATUS								= "o_s";
	public static final String KEY_OBJECT_STATUS_LIST							= "o_s_l";
	
	public static final String KEY_OBJECT_STATUS_OBJECT							= "o_s_o";
	/**
	 * Holds the same o_s_o_l as KEY_OBJECT_ADDITION_OBJECT_LIST two lines below.
	 */
	public static final String KEY_DISPOSE_OBJECT_LIST							= "o_s_o_l";
	
	public static final String KEY_OBJECT_ADDITION_OBJECT_LIST					= "o_s_o_l";
	
	public static final String KEY_OBJECT_STATUS_TIME							= "o_s_t";
	/**
	 * Same o_s_t_l as KEY_STATUS_OPERATE_TIME_LIST.
	 */
	public static final String KEY_OBJECT_STATUS_TIME_LIST						= "o_s_t_l";
	public static final String KEY_OBJECT_TIME									= "o_t"; 			// 服务器上文件更新时间戳
	public static final String KEY_OBJECT_TIME_LIST								= "o_t_l";
	public static final String KEY_OPEN															= "o";
	public static final String KEY_PIC															= "p";
	/**
	 * Shares p_f with KEY_PURPOSE_FLAG on the next line.
	 */
	public static final String KEY_PRE_FLAG 												= "p_f"; 	// 预创建信息标记
	public static final String KEY_PURPOSE_FLAG											= "p_f";
	/**
	 * r_m here equals KEY_REQUEST_MAX, and r_n on the next line equals KEY_REQUEST_NUMBER.
	 */
	public static final String KEY_RELATIVE_MEMBER										= "r_m";
	public static final String KEY_RELATIVE_NAME											= "r_n";
	public static final String KEY_RELATIVE_SEX												= "r_s";
	public static final String KEY_REC_DATA_LIST 											= "r_d_l"; // 消息数据列表
	/**
	 * Same r_i as KEY_REQUEST_INFO.
	 */
	public static final String KEY_REC_ID 														= "r_i";
	public static final String KEY_REC_ID_LIST 												= "r_i_l"; // 消息id列表
	public static final String KEY_REC_SEQ_LIST  											= "r_s_l"; // 消息id列表
	public static final String KEY_REC_TIME														= "r_t";
	public static final String KEY_REC_TIME_LIST											= "r_t_l"; // 数据的更新时间


	public static final String KEY_RESULT 														= "r";
	/**
	 * Same r_o as KEY_REQUEST_OBJECT.
	 */
	public static final String KEY_RESULT_OBJECT 											= "r_o"; // 结果object
	public static final String KEY_SEX 																= "s";
	public static final String KEY_SEQ_ID 														= "s_i"; // 消息id
	public static final String KEY_TDF_DATA_TIME 											= "t_t"; // 检查时间
	/**
	 * t_l is shared with KEY_TIME_LIST and KEY_DISEASE_LABEL_LIST.
	 */
	public static final String KEY_TDF_DATA_LEVEL											= "t_l"; 	// 检查气质值
	public static final String KEY_TDF_DATA_RESULT										= "t_r"; 	// 检查结果
	public static final String KEY_TDF_DATA_UPDATE_TIME								= "t_u_t"; // 数据的更新时间
	/**
	 * The value t belongs to KEY_TEAM, KEY_TIME and KEY_TYPE alike.
	 */
	public static final String KEY_TEAM															= "t";
	/**
	 * Same t_c as KEY_TEAM_CREATOR_UIN.
	 */
	public static final String KEY_TEAM_CREATOR											= "t_c";
	public static final String KEY_TEAM_ID														= "t_i";
	public static final String KEY_TEAM_ID_LIST												= "t_i_l";
	/**
	 * t_n is shared with KEY_TOTAL_NUMBER and KEY_TAB_NAME.
	 */
	public static final String KEY_TEAM_NAME													= "t_n";
	public static final String KEY_TIME 															= "t";
	public static final String KEY_TIME_LIST													= "t_l";
	public static final String KEY_TOTAL_NUMBER												= "t_n";
	public static final String KEY_TYPE																= "t";
	public static final String KEY_UPDATE_TIME												= "u_t";
	public static final String KEY_DISEASE_LABEL_LIST									= "t_l"; // 病种标签列表
	public static final String KEY_LAST_VISIT_TIME										= "l_v_t"; // 最后一次的拜访时间
	public static final String KEY_VERSION 														= "v";

	// 流程相关KEY
	public static final String KEY_CONTAIN_EXIT									= "c_e";
	public static final String KEY_REQUEST_MAX									= "r_m";
	public static final String KEY_REQUEST_NUMBER								= "r_n";
	public static final String KEY_REQUEST_INFO									= "r_i";
	public static final String KEY_REQUEST_OBJECT								= "r_o";
	public static final String KEY_REQUEST_OBJECT_LIST							= "r_o_l";
	public static final String KEY_SORT_TYPE									= "s_t";
	/**
	 * Same u_f as KEY_USER_FRIEND.
	 */
	public static final String KEY_USER_FROM									= "u_f";

	// 流程申请依赖
	public static final String KEY_DOCTOR_USER_UIN								= "u_u_d";
	/**
	 * Same u_u_p as KEY_USER_UIN_PUBLISHER.
	 */
	public static final String KEY_PATIENT_USER_UIN								= "u_u_p";
	public static final String KEY_PATIENT_UIN_LIST								= "u_u_p_l";
	public static final String KEY_P2P_LIST										= "o_l";
	public static final String KEY_TEAM_CREATOR_UIN								= "t_c";
	public static final String KEY_TEAM_DOCTOR									= "d_u";
	public static final String KEY_TEAM_DOCTOR_UIN_LIST							= "d_l";
	public static final String KEY_TEAM_EXIT_USER_UIN							= "e_u";
	public static final String KEY_TEAM_SET_USER_UIN							= "s_u_u";

	// 新版电子病历概要
	public static final String KEY_DISEASE_TIME									= "i_t";
	public static final String KEY_DISEASE_ID									= "i_i";
	public static final String KEY_DISEASE_NAME									= "i_n";
	public static final String KEY_DISEASE_DIAGNOSIS							= "d_d";
	public static final String KEY_DISEASE_INFO_DESCRIBE						= "i_i_d";
	public static final String KEY_DISEASE_REGISTRATION_DESCRIBE				= "i_j_d";
	public static final String KEY_DISEASE_LIST									= "i_l";

	// 挂号
	public static final String KEY_REGISTRATION_NUM								= "j_n";
	public static final String KEY_REGISTRATION_TIME							= "j_t";
	public static final String KEY_REGISTRATION_REQUEST_BEGIN					= "rq_b";
	public static final String KEY_REGISTRATION_REQUEST_END						= "rq_e";
	public static final String KEY_REGISTRATION_RESPONSE_END					= "rp_e";

	public static final String KEY_UPDATE_TIME_BEGIN							= "u_t_b";
	public static final String KEY_PUBLISH_TIME_BEGIN							= "b_i_t";
	public static final String KEY_PUBLISH_TIME									= "i_t";
	public static final String KEY_PUBLISH_TIME_LIST							= "r_i_t_l";

	public static final String KEY_PUBLISH_SECONDS_ALIVE						= "p_s_a";
	public static final String KEY_PUBLISH_SECONDS_LATER						= "p_s_l";

	// 医生信息依赖的查询KEY
	public static final String KEY_UPDATE_TIME_BASE_LIST						= "u_t_b_l";
	public static final String KEY_UPDATE_TIME_PIC_LIST							= "u_t_p_l";
	public static final String KEY_UPDATE_TIME_COMPANY_LIST						= "u_t_c_l";
	public static final String KEY_UPDATE_TIME_ADDRESS_LIST						= "u_t_a_l";
	public static final String KEY_UPDATE_TIME_INFO_LIST						= "u_t_i_l";

	// 病理评论KEY
	public static final String KEY_COMMENT_ID									= "c_i";
	public static final String KEY_COMMENT_CONTENT								= "c_c";
	public static final String KEY_COMMENT_PUBLISHER							= "c_p";
	public static final String KEY_COMMENT_HEAD									= "c_h";
	public static final String KEY_COMMENT_UPDATE_TIME							= "c_u_t";
	public static final String KEY_COMMENT_STATUS								= "c_s";
	public static final String KEY_COMMENT_STATUS_LIST							= "c_s_l";
	public static final String KEY_COMMENT_LEVEL								= "c_l";
	public static final String KEY_COMMENT_TYPE									= "c_t";
	public static final String KEY_COMMENT_DETAIL								= "c_d";
	public static final String KEY_COMMENT_UNIQUE_KEY							= "c_u_k";
	public static final String KEY_COMMENT_OBJECT								= "c_o";
	public static final String KEY_COMMENT_OBJECT_LIST							= "c_o_l";

	// 评论依赖
	public static final String KEY_OBJECT_COMMENT_LEVEL_LIST					= "o_c_l_l";
	public static final String KEY_OBJECT_COMMENT_DESC_LIST						= "o_c_d_l";
	public static final String KEY_OBJECT_COMMENT_TIME_LIST						= "o_c_t_l";

	public static final String KEY_NATION_ID									= "n_i";

	// 检查
	public static final String KEY_TDF_DATA_LIST								= "d_l";
	/**
	 * The value d is shared with KEY_TDF_TOTALINFO_DATA, KEY_DATA and KEY_DATE.
	 */
	public static final String KEY_TDF_DATA_DATE								= "d";
	public static final String KEY_TDF_DATA_FLAG								= "t_f";

	// 群组
	public static final String KEY_GROUP_TIME									= "g_t";
	public static final String KEY_GROUP_CREATOR								= "g_c";

	public static final String KEY_COMPANY_ID									= "c_i";
	/**
	 * These cloud keys reuse o_v, o_t and o_u_u, which are also the values of KEY_OS_VERSION,
	 * KEY_OS_TYPE and KEY_OTHER_USER_UIN.
	 */
	public static final String KEY_CLOUD_VERSION								= "o_v";
	public static final String KEY_CLOUD_TIMESTAMP								= "o_t";
	public static final String KEY_CLOUD_AUTH_UIN								= "o_u_u";
	public static final String KEY_CLOUD_CONTENT								= "o_c";

	// 搜索依赖的key
	public static final String KEY_TAB_NAME										= "t_n";
	public static final String KEY_FEATURE_NAME_LIST							= "f_n_l";

	public static final String KEY_STATUS_OPERATE_TIME_LIST						= "o_s_t_l";

	// 传输模式
	public enum Mode {
		/**
		 * Declaration order sets the ordinals 0 to 3 with DEFAULT_MODE first, so any code that
		 * stores or compares ordinal() depends on this order staying as it is.
		 */
		DEFAULT_MODE,		// 默认模式
		TCP_MODE,			// Socket传输
		HTTP_MODE,			// HTTP传输
		FILE_MODE, 			// FILE传输
	}

	/**
	 * Stays null until init runs; after that it is the one instance that every later init call
	 * passes to onInitProperties.
	 */
	private Properties mProperties;

	/**
	 * Must be called before getProperties if the caller needs a non-null result; calling it again
	 * is allowed and reruns the subclass hook.
	 */
	public void init() {
		initProperties();
	}

	// 初始化相应的属性
	private void initProperties() {
		// Creates the object only on the first call, so a second init keeps whatever the earlier
		// hook stored unless the hook itself clears it.
		if (mProperties == null) {
			mProperties = new Properties();
		}
		// Runs on every init call, not only the first, so the hook has to cope with being handed
		// an object it has already filled.
		onInitProperties(mProperties);
	}

	// 获取属性
	public Properties getProperties() {
		// Returns null if init has not run yet; the instance itself is returned, so changes a
		// caller makes to it are seen by this class.
		return mProperties;
	}

	/**
	 * Reads a loosely typed value as a long: null gives 0, a Long is unboxed, any other Number is
	 * narrowed, and a String is parsed as a decimal number. Any other type, such as a Boolean,
	 * also yields 0, so a result of 0 cannot tell a missing value from a real zero.
	 */
	public static long optLong(Object value) {

		long lValue = 0;
		if (value != null) {
			// Long is itself a Number, so this branch only avoids the longValue call; the result
			// would be the same without it.
			if (value instanceof Long) {
				lValue = ((Long) value);

			} else if (value instanceof Number) {
				// Narrowing drops any fraction toward zero, so 3.9 gives 3 and -3.9 gives -3; a
				// Double beyond the long range is clamped to the largest or smallest long.
				lValue = ((Number) value).longValue();
			} else if (value instanceof String) {
				// Accepts an optional sign and digits only, so "42" gives 42 and "-7" gives -7,
				// but "4.2" or " 42" throws NumberFormatException, which is not caught here and
				// reaches the caller.
				lValue = Long.valueOf((String) value);
			}
		}

		return lValue;
	}

	/**
	 * Returns the varargs array itself, so objects(a, b) gives a new two-element array, objects()
	 * gives an empty array, and objects((Object[]) null) gives null; subclasses use it to build an
	 * Object[] inline.
	 */
	protected Object[] objects(Object... o) {
		return o;
	}

	/**
	 * Puts a result code and its payload array into a new ResultData; objs is passed on as given,
	 * so a null or empty array reaches the ResultData unchanged.
	 */
	protected ResultData formatResultData(int result, Object[] objs) {
		ResultData data = new ResultData();
		data.setResult(result);
		data.setObjects(objs);
		return data;
	}

	/**
	 * Unlike response, this does no null check, so a null array is passed straight to onRequest
	 * and the subclass must handle it; a call with no arguments passes an empty array instead.
	 */
	public Object request(@Nullable Object... o) {
		return onRequest(o);
	}

	public ResultData response(@Nullable Object... obj) {
		// Returns null without calling onResponse only when the whole argument array is null; a
		// call with no arguments gives an empty array and still reaches the hook.
		return obj == null ? null : onResponse(obj);
	}

	/**
	 * Forwards the handler, task id, result code and payload to onAdaptMethod unchanged, so the
	 * subclass alone decides which handler callback the result is sent to.
	 */
	public void methodAdapter(NetManagerResponseHandler handler,
			long lTaskId, int lResult, @Nullable Object... objects) {
		onAdaptMethod(handler, lTaskId, lResult, objects);
	}

	// 初始化属性
	public abstract void onInitProperties(Properties properties);

	// 请求发送包
	public abstract Object onRequest(@Nullable Object... o);

	// 分发回调结果
	public abstract void onAdaptMethod(NetManagerResponseHandler handler,
			long lTaskId, int lResult, @Nullable Object... objects);

	// 回应请求包
	public abstract ResultData onResponse(Object... obj);

}
