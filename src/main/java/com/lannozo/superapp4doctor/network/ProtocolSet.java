/*
 * Keeps one registry that maps each Command to the Protocols object that builds its request,
 * parses its reply and forwards results to a NetManagerResponseHandler. instance() lazily creates
 * the single ProtocolSet, and init() fills the map once. Until init() has run, getProtocol,
 * getProperties and methodAdapter find nothing for any command. After that, callers route by
 * command: methodAdapter looks up the protocol and hands it the handler, request id, result code
 * and result objects.
 */
package com.lannozo.superapp4doctor.network;

import java.util.HashMap;
import java.util.Map;

public class ProtocolSet {
    /**
     * Created on the first instance() call and never reset here, so every caller shares the same
     * map.
     */
    private static ProtocolSet mProtocolSet;
    /**
     * Keyed by the command each protocol reports from its properties, so there is one protocol per
     * command; a later registration with the same command replaces the earlier one.
     */
    private Map<Command, Protocols> mMapProtocols = new HashMap<>();
    /**
     * Guards init() so the protocol objects are built and registered only once.
     */
    private boolean mInit;

    static ProtocolSet instance() {
        if (mProtocolSet == null) {
            mProtocolSet = new ProtocolSet();
        }
        return mProtocolSet;
    }

    private ProtocolSet() {
    }

    /**
     * Returns true whether or not this call did the registration; a second call finds mInit set
     * and leaves the existing protocols in place.
     */
    public boolean init() {
        if (!mInit) {
            mInit = true;

            initProtocols();
        }

        return true;
    }

    /**
     * Registers each protocol the client can send; the order matters only if two report the same
     * command, and then the later put wins.
     */
    private void initProtocols() {
        addProtocols(new UploadFile());
        addProtocols(new UploadQuery());
        addProtocols(new DownloadFile());
        addProtocols(new JoinGroup());
        addProtocols(new CreateGroup());
        addProtocols(new SetUserAdmin());
        addProtocols(new SetUserDoctor());
        addProtocols(new SetUserPatient());
        addProtocols(new BindAccountByWeChat());
        addProtocols(new BindAccountByPhone());
        addProtocols(new BindAccountBySN());
        addProtocols(new UpdateGroupBaseInfo());
        addProtocols(new UpdateGroupExtendInfo());
        addProtocols(new GetGroupInfoUpdate());
        addProtocols(new GetUinByPhone());
        addProtocols(new GetUinBySN());
        addProtocols(new GetUinByWeChat());
        addProtocols(new UpdateToken());
        addProtocols(new HeartBeat());
        addProtocols(new IsUserInGroup());
        addProtocols(new ExitGroup());
        addProtocols(new UpdateUserAddress());
        addProtocols(new UpdateUserCompany());
        addProtocols(new UpdateOtherUserCompany());
        addProtocols(new UpdateUserInfo());
        addProtocols(new SearchUser());
        addProtocols(new CloudConfig());
        addProtocols(new GetTeamDoctorList());
        addProtocols(new UpdateDoctorProfileBaseInfo());
        addProtocols(new QueryPatientMedicalRecordList());
        addProtocols(new QueryPatientMedicalRecord());
        addProtocols(new UpdatePatientMedicalRecord());
        addProtocols(new AddPatientMedicalRecord());
        addProtocols(new ModifyPatientMedicalRecordStatus());
        addProtocols(new GetTlsSig());
        addProtocols(new GetTeamIdByUin());
        addProtocols(new ReportClientInfo());
        addProtocols(new SendModelMsg());
        addProtocols(new UpdateUserTeamIdentify());
        addProtocols(new UpdateUserTeamCustomService());
        addProtocols(new CreateTeam());
        addProtocols(new ExitUserFromTeam());
        addProtocols(new GetTeamConfig());
        addProtocols(new AddPatientArchivesObject());
        addProtocols(new QueryPatientArchivesList());
        addProtocols(new QueryPatientArchives());
        addProtocols(new ModifyPatientArchivesStatus());
        addProtocols(new UpdatePatientArchives());
        addProtocols(new GetTeamWeChatGeneralStatistic());
        addProtocols(new GetTeamWeChatDetailStatistic());
        addProtocols(new WxGroupGetGroupInfoList());
        addProtocols(new WxGroupCreateFunsGroup());
        addProtocols(new WxGroupChangeFunsGroupName());
        addProtocols(new WxGroupDeleteFunsGroup());
        addProtocols(new WxGroupMoveFuns());
        addProtocols(new WxGroupQueryFunsGroupInfo());
        addProtocols(new WxGroupGetFunsList());
        addProtocols(new WxGroupGetFunsUserInfo());
        addProtocols(new QueryGroupidByTeamidOpenid());
        addProtocols(new QueryOpenidByUinTeamid());
        addProtocols(new QueryPatientArchivesByTeam());
        addProtocols(new SugarQueryTdfTotalInfo());
        addProtocols(new SugarQueryTdfRecordData());
    }

    /**
     * Returns null for a null command and for any command with no registered protocol, which
     * includes every command before init() has run.
     */
    public Protocols getProtocol(Command cmd) {
        return (cmd == null) ? null:mMapProtocols.get(cmd);
    }

    /**
     * Does the same lookup as getProtocol, then asks the protocol for its properties; null when
     * the command is null or not registered.
     */
    public Properties getProperties(Command cmd) {
        Properties properties = null;
        if (cmd != null) {
            Protocols protocol = getProtocol(cmd);
            if (protocol != null) {
                properties = protocol.getProperties();
            }
        }
        return properties;
    }

    /**
     * Hands a finished request to its protocol's adapter; for a null or unregistered command
     * nothing is called, so the handler gets no callback at all.
     */
    public void methodAdapter(NetManagerResponseHandler handler, long lID, int nRet, Command cmd, Object... objects) {
        Protocols protocal = getProtocol(cmd);
        if (protocal != null) {
            protocal.methodAdapter(handler, lID, nRet, objects);
        }
    }

    /**
     * init() runs before getProperties() is read, so the map key comes from properties the
     * protocol has already set up; the same instance then serves every call with that command.
     */
    private void addProtocols(Protocols protocols) {
        protocols.init();
        mMapProtocols.put(protocols.getProperties().getCommand(), protocols);
    }
}
