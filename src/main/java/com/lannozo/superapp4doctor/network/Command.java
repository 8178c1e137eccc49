package com.lannozo.superapp4doctor.network;

/**
 * 命令
 */
public enum Command {
    CMD_UPLOAD_QUERY("UploadQuery"),
    CMD_UPLOAD_FILE("UploadFile"),
    CMD_DOWNLOAD_FILE("DownloadFile"),

    CMD_JOIN_GROUP("g_o_j"),//加入群
    CMD_SEND_GROUP_MSG("p_g_m"),//发送群消息
    CMD_SEND_P2P_MSG("p_o_m"), //发送点对点消息
    CMD_CREATE_GROUP("c_g"),//创建群
    CMD_SET_USER_PATIENT("g_o_i_0"),//设置用户的身份id_patient
    CMD_SET_USER_DOCTOR("g_o_i_1"),//设置用户的身份id_doctor
    CMD_SET_USER_ADMIN("g_o_i_2"),//设置用户的身份id_admin
    CMD_BIND_UIN_BY_WX("u_b_w"),//绑定微信
    CMD_BIND_UIN_BY_SN("u_b_s"),//绑定唯一标识
    CMD_BIND_UIN_BY_PHONE("u_b_p"),//用手机绑定uin
    CMD_UPDATE_GROUP_BASE_INFO("c_g_i_b"),//更新群信息的基本信息
    CMD_UPDATE_GROUP_EXTEND_INFO("c_g_i_i"),//更新群信息的扩展信息
    CMD_GET_GROUP_INFO_BY_UPDATE("g_g_i_b_u"),//获取群信息
    CMD_GET_UIN_BY_WX("g_d_u_b_s"),//通过微信号查询Uin
    CMD_GET_UIN_BY_SN("g_d_u_b_s"),//通过标识号查询Uin
    CMD_GET_UIN_BY_PHONE("g_d_u_b_p"),//通过手机号查询Uin
    CMD_UPDATE_TOKEN("c_u_u_t"),//更新Token信息
    CMD_TCP_HEART_BEAT("h_q"),//TCP心跳包
    CMD_IS_USER_IN_GROUP("i_u_i_g"),//查看用户是否在组内
    CMD_EXIT_GROUP("g_o_e"),//用户从群中退出

    //用户类命令字
    CMD_UPDATE_USER_INFO("c_u_i_i"),//更新用户基本信息
    CMD_UPDATE_USER_ADDRESS("c_u_i_a"),//更新用户地址信息
    CMD_UPDATE_USER_COMPANY("c_u_i_c"),//更新医生用户的公司信息
    CMD_UPDATE_OTHER_USER_COMPANY("c_u_i_c_b_o"),//更新非医生用户的公司信息

    //搜索服务
    CMD_SEARCH_USER("b_s_q_u_u"),//搜索用户信息

    //团队服务
    CMD_TEAM_DOCLIST_NEW("b_j_g_t_d_l"),// 获取当前团队下的医生列表
    CMD_UPDATE_DOCTOR_PROFILE_BASE_INFO("b_j_d_i_u_b_i"), //更新医生基本信息

    //配置服务
    CMD_CLOUD_CONFIG("b_j_g_u_c"),//获取云配置信息

    //糖尿病服务
    CMD_QUERY_PATIENT_MEDICAL_RECORD_LIST("b_d_b_r_q_b_d"),//拉取患者的门诊记录列表
    CMD_ADD_PATIENT_MEDICAL_RECORD_OBJECT("b_d_b_r_s"),//添加患者的门诊记录
    CMD_ADD_PATIENT_ARCHIVES_OBJECT("b_d_d_r_s"),//添加糖尿病档案对象
    CMD_UPDATE_PATIENT_ARCHIVES_OBJECT("b_d_d_o_d_o"),//更新糖尿病档案对象
    CMD_QUERY_GROUPID_BY_TEAMID_OPENID("b_j_w_q_g"),//通过openid,teamId查询团队下的微信群
    CMD_QUERY_OPENID_BY_UIN_TEAMID("b_j_w_q_o"),//不同团队下openId查询机制
    CMD_QUERY_PATIENT_ARCHIVES_LIST("b_d_d_r_q_b_a"),//拉取患者的糖尿病档案列表
    CMD_QUERY_PATIENT_ARCHIVES_BY_TEAM("b_d_d_r_q_b_t"),//根据医生的uin, teamId来查询所有病人的糖尿病数据
    CMD_QUERY_PATIENT_ARCHIVES("b_d_d_r_q_o"),//查询具体的某一个患者的糖尿病档案
    CMD_MODIFY_PATIENT_ARCHIVES_STATUS("b_d_d_o_o"),//修改某个具体的糖尿病档案状态
    CMD_QUERY_PATIENT_MEDICAL_RECORD_OBJECT("b_d_b_r_q_o"),//查询某个具体的某一个门诊记录
    CMD_UPDATE_MEDICAL_RECORD_OBJECT("b_d_b_o_d_o"),//更新门诊记录对象
    CMD_MODIFY_PATIENT_MEDICAL_RECORD_STATUS("b_d_b_o_o"),//修改门诊记录状态

    CMD_GET_TLS_SIG("b_j_g_t_s"),//获取TLS签名

    //新版团队相关命令字
    CMD_GET_TEAM_ID_BY_UIN("b_j_g_t_i_b_u_u"),//通过uin获取团队id
    CMD_TEAM_SET_USER_TEAM_IDENTIFY("b_j_s_u_t_i"),// 设置用户在团队的身份
    CMD_TEAM_SET_USER_TEAM_CUSTOM_SERVICE("b_j_s_u_t_c_s"), // 设置用户的客服服务
    CMD_CREATE_TEAM("b_j_c_t"), // 创建团队
    CMD_TEAM_EXIT_TEAM("b_j_e_t"), // 退出团队
    CMD_TEAM_GET_TEAM_CONFIG("b_j_g_t_c"),//拉取团队的配置文件
    CMD_TEAM_GET_DOCTOR_LIST_BY_TEAM_ID("b_j_g_t_i"),//通过明细信息获取团队内医生的信息
    CMD_TEAM_WECHAT_GENERAL_STAT("b_s_t_b_i"),//拉取团队概况统计信息
    CMD_TEAM_WECHAT_DETAIL_STAT("b_s_q_n"),//按时间段拉取微信明细统计
    CMD_QUERY_RELATIVE_LIST("r_o_q"),//查询亲情列表

    //微信群相关命令字(C2S)
    CMD_WX_GROUP_GET_INFO("w_g_g_i"),//获取微信群信息
    CMD_WX_GROUP_CREATE("w_g_c"),//创建微信群
    CMD_WX_GROUP_GET_LIST("w_g_g_l"),//获取微信群列表
    CMD_WX_GROUP_QUERY_GROUP("w_g_q_g"),//查询微信群
    CMD_WX_GROUP_CHANGE_NAME("w_g_c_n"),//修改微信群名称
    CMD_WX_GROUP_MOVE_LIST("w_g_m_l"),//修改微信分组排序
    CMD_WX_GROUP_OPENID_INFO("w_g_o_i"),//批量获取多个OpenID的相关信息
    CMD_WX_GROUP_DELETE("w_g_d"),//删除微信群
    CMD_REPORT_CLIENT_INFO("b_j_r_c_i"),//上报客户端登录信息
    CMD_SEND_MODEL_MSG("s_m_m"), //发送模型消息

    CMD_SUGAR_QUERY_TDF_TOTAL_INFO("b_d_t_q_t"), //查询TDF的统计信息
    CMD_SUGAR_QUERY_TDF_DATA("b_d_t_q_d"); //查询患者TDF中的数据
    // 定义成员变量
    private final String mValue;

    // 命令构造函数
    Command(String Value) {
        this.mValue = Value;
    }

    // 获取命令值
    public String getValue() {
        return this.mValue;
    }

    static Command getCommand(String strCmd){
         for(Command s : values()){
            if(s.getValue().equals(strCmd)){
                return s;
            }
        }
        return null;
    }
}
