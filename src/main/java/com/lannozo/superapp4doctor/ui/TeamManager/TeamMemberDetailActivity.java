/*
 * Shows one team member's avatar, name and phone, and lets the viewer switch that member's admin
 * and customer-service roles on or off, or remove the member from the team. onCreate reads the
 * member's uin, role flags, phone and team id from the launching Intent. It then links each action
 * row to a confirmation dialog from buildDialog, and calls updateView last so the labels match the
 * flags. Each confirm button sends a request through NetManagerWrapper. Its response handler flips
 * the matching flag and calls updateView, or shows a failure toast, and then dismisses the dialog.
 * The role flags are mutable state shared by the click handlers, the response handlers and
 * updateView.
 */
package com.lannozo.superapp4doctor.ui.TeamManager;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.qhcommlib.ui.BaseActivity;
import com.lannozo.superapp4doctor.R;
import com.lannozo.superapp4doctor.activities.MainActivity;
import com.lannozo.superapp4doctor.controller.UserInfoController;
import com.lannozo.superapp4doctor.data.LocalStorage;
import com.lannozo.superapp4doctor.data.User;
import com.lannozo.superapp4doctor.network.ErrorCode;
import com.lannozo.superapp4doctor.network.NetManagerResponseHandler;
import com.lannozo.superapp4doctor.network.NetManagerWrapper;
import com.lannozo.superapp4doctor.ui.Contact.ContactInfoActivity;
import com.lannozo.superapp4doctor.ui.common.CToolBarHelper;
import com.lannozo.superapp4doctor.utils.CommonMethod;
import com.lannozo.superapp4doctor.utils.SupperAppDoctorUtils;
import com.lannozo.superapp4doctor.utils.image.FrescoImageView;

public class TeamMemberDetailActivity extends BaseActivity
{
    private Context mContext;
    /**
     * True when the viewed member is the team creator. It greys out and disables the admin row,
     * hides the delete button, and keeps the admin label visible in updateView.
     */
    private boolean isCreator;
    /**
     * Start from the Intent extras, then flip on each successful server response, so the next
     * dialog offers the opposite action.
     */
    private boolean isAdmin;
    private boolean isService;
    /**
     * True when the current user created the team; only then is the admin section shown.
     */
    private boolean isMineCreator;
    /**
     * Id of the member being shown; it is 0 when the Intent has no "uin" extra.
     */
    private long uin;
    private FrescoImageView mUserLogo;
    private TextView tvName, tvDetail;
    /**
     * The current user's uin, compared with uin to spot actions the user takes on themselves.
     */
    private long selfUin;
    private String phone;
    private ImageView ivLabelAdmin, ivLabelService;
    private TextView tvSetAdmin, tvSetService;
    /**
     * Created in the constructor but given its context and click handler only in initToolBar.
     */
    CToolBarHelper mRigthTextToolBar;
    private RelativeLayout rlAdmin;
    /**
     * Team the role and removal requests apply to; it is 0 when the extra is missing.
     */
    private long teamId;

    public TeamMemberDetailActivity() {
        mRigthTextToolBar = new CToolBarHelper(CToolBarHelper.ToolBarType.RIGHT_TEXT);
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_team_member_detial);
        Intent intent = this.getIntent();
        this.uin = intent.getLongExtra("uin", 0L);
        this.mContext = (this);
        this.isCreator = intent.getBooleanExtra("creator", false);
        this.isAdmin = intent.getBooleanExtra("admin", false);
        this.isService = intent.getBooleanExtra("service", false);
        this.isMineCreator = intent.getBooleanExtra("mine_creator", false);
        this.phone = intent.getStringExtra("phone");
        this.teamId = intent.getLongExtra("team_id", 0L);
        // Read once here; later handlers compare against this cached value.
        this.selfUin = LocalStorage.getCurUin();
        this.initToolBar();
        RelativeLayout rl_info = (RelativeLayout) this.findViewById(R.id.rl_info);
        // Tapping the info row opens the contact page of the viewed member, not of the current
        // user.
        rl_info.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it = new Intent(getApplicationContext(), ContactInfoActivity.class);
                it.putExtra("uin", uin);
                startActivity(it);
            }
        });
        this.mUserLogo = (FrescoImageView) this.findViewById(R.id.iv_avatar);
        // Falls back to the default doctor avatar when no logo is stored for this uin.
        if (User.isLogoExist(this.uin)) {
            this.mUserLogo.setImageURI(User.getLogoUri(this.uin));
        } else {
            this.mUserLogo.setImageURI(SupperAppDoctorUtils.DEFAULT_DOCTOR_HEAD_URI);
        }
        this.rlAdmin = (RelativeLayout) this.findViewById(R.id.rl_admin);
        this.rlAdmin.setVisibility((this.isMineCreator) ? View.VISIBLE : View.GONE);
        RelativeLayout rl_setting_admin = (RelativeLayout) this.findViewById(R.id.rl_setting_admin);
        this.tvSetAdmin = (TextView) this.findViewById(R.id.tv_set_admin);
        // Sets the first wording from the Intent flag; updateView at the end of onCreate
        // overwrites it.
        this.tvSetAdmin.setText((this.isAdmin) ? "取消管理员权限" : "设置为管理员");
        rl_setting_admin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads isAdmin at click time, so after a successful toggle the prompt matches the
                // new state.
                final AlertDialog alertDialog = buildDialog(isAdmin ? "确认取消该成员的管理员权限？" :
                        "确认将该成员设置成管理员？");
                // The positive button was built with a null listener and is only re-wired once
                // shown. A button set up that way does not dismiss the dialog on tap, so the
                // dialog stays open until the response arrives. getButton returns null before
                // show, hence the wiring in onShow and the null check.
                alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        Button button = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                        if (button != null) {
                            button.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Sends 3 when the member is currently admin and 2 otherwise.
                                    // The handler below runs with the response, and lRet is the
                                    // immediate return code of the call.
                                    long lRet = NetManagerWrapper.instance().updateUserTeamIdentify(teamId, uin,
                                            (isAdmin ? 3 : 2),
                                            new NetManagerResponseHandler() {
                                                @Override
                                                public void onUpdateUserTeamIdentify(long lID, int Result) {
                                                    if (ErrorCode.isResultSuccess(Result)) {
                                                        // Toggles the flag. For example, isAdmin true with a
                                                        // success result becomes false, and the row then
                                                        // offers to set admin again.
                                                        isAdmin = !isAdmin ? true : false;
                                                        updateView();
                                                        // If the current user has just removed their own
                                                        // admin rights, the page closes, since the admin
                                                        // controls no longer apply to them.
                                                        if (!isAdmin && selfUin == uin) {
                                                            finish();
                                                        }
                                                    } else {
                                                        Toast.makeText(getApplicationContext(),
                                                                getResources().getString(R.string.operation_failed), Toast.LENGTH_SHORT).show();
                                                    }
                                                    // Dismissed on both success and failure, ending the
                                                    // wait that started when the confirm button was
                                                    // tapped.
                                                    alertDialog.dismiss();
                                                }
                                            });
                                    // error
                                    if (ErrorCode.isReturnFailed(lRet)) {
                                        // A failed return code means the request was not sent, so
                                        // the dialog is closed at once with a network-error toast.
                                        alertDialog.dismiss();
                                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.neterr),
                                                Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                        }
                    }
                });
                alertDialog.show();
            }
        });
        // For a creator, the admin row is dimmed to 30 percent alpha and its click listener is
        // disabled.
        if (this.isCreator) {
            this.tvSetAdmin.setAlpha(0.3f);
            rl_setting_admin.setEnabled(false);
        }
        RelativeLayout rl_setting_service = (RelativeLayout) this.findViewById(R.id.rl_setting_service);
        this.tvSetService = (TextView) this.findViewById(R.id.tv_set_service);
        this.tvSetService.setText((this.isService) ? "取消客服权限" : "设置为客服");
        rl_setting_service.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final AlertDialog alertDialog = buildDialog(isService ? "确认取消该成员的客服权限？" :
                        "确认将该成员设置成客服？");
                alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        Button button = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                        if (button != null) {
                            button.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Sends 0 when the member is currently customer service and 1
                                    // otherwise, following the same dialog and response flow as
                                    // the admin toggle.
                                    long lRet = NetManagerWrapper.instance().updateUserTeamCustomService(teamId, uin,
                                            isService ? 0 : 1,
                                            new NetManagerResponseHandler() {

                                                @Override
                                                public void onUpdateUserTeamCustomService(long lID, int Result) {
                                                    if (ErrorCode.isResultSuccess(Result)) {
                                                        // Flips the service flag on success. Unlike the
                                                        // admin branch, the page stays open even when the
                                                        // member is the current user.
                                                        isService = !isService ? true : false;
                                                        updateView();
                                                    } else {
                                                        Toast.makeText(getApplicationContext(),
                                                                getResources().getString(R.string.operation_failed), Toast.LENGTH_SHORT).show();
                                                    }
                                                    alertDialog.dismiss();
                                                }

                                            });
                                    //  error
                                    if (ErrorCode.isReturnFailed(lRet)) {
                                        alertDialog.dismiss();
                                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.neterr),
                                                Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                        }
                    }
                });
                alertDialog.show();
            }
        });
        Button btn_del = (Button) this.findViewById(R.id.btn_del);
        // The creator cannot be removed, so the delete button is hidden for them.
        btn_del.setVisibility((this.isCreator) ? View.GONE : View.VISIBLE);
        btn_del.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final AlertDialog alertDialog = buildDialog("确认将该成员从团队删除吗？");
                alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        Button button = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                        if (button != null) {
                            button.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Asks the server to remove member uin from teamId. The page
                                    // closes only when the result is a success.
                                    long lRet = NetManagerWrapper.instance().exitUserFromTeam(teamId, uin,
                                            new NetManagerResponseHandler() {
                                                @Override
                                                public void onExitTeam(long lID, int Result) {
                                                    if (ErrorCode.isResultSuccess(Result)) {
                                                        // When users remove themselves, the saved team id is
                                                        // reset to 0 and the team config data is cleared
                                                        // before returning to MainActivity. The Intent asks
                                                        // for tab 3, and FLAG_ACTIVITY_CLEAR_TOP drops the
                                                        // activities above MainActivity.
                                                        if (selfUin == uin) {
                                                            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                                                            intent.putExtra("jump_to_tab", 3);
                                                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                            SupperAppDoctorUtils.setTeamId(0L);
                                                            SupperAppDoctorUtils.clearTeamConfigData(selfUin);
                                                            startActivity(intent);
                                                        }
                                                        // Closes this page after any successful removal,
                                                        // whether of another member or of oneself.
                                                        finish();
                                                    } else {
                                                        Toast.makeText(getApplicationContext(),
                                                                getResources().getString(R.string.operation_failed), Toast.LENGTH_SHORT).show();
                                                    }
                                                    alertDialog.dismiss();
                                                }
                                            });
                                    //  error
                                    if (ErrorCode.isReturnFailed(lRet)) {
                                        alertDialog.dismiss();
                                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.neterr),
                                                Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                        }
                    }
                });
                alertDialog.show();
            }
        });
        this.ivLabelAdmin = (ImageView) this.findViewById(R.id.iv_label_admin);
        this.ivLabelService = (ImageView) this.findViewById(R.id.iv_label_service);
        // The name comes from a UserInfoController for the viewed uin, while the detail line shows
        // the phone passed in the Intent. CommonMethod.nullableString wraps both values.
        UserInfoController control = new UserInfoController(uin);
        this.tvName = (TextView) this.findViewById(R.id.tv_name);
        this.tvName.setText(CommonMethod.nullableString(control.getName()));
        this.tvDetail = (TextView) this.findViewById(R.id.tv_detail);
        this.tvDetail.setText(CommonMethod.nullableString(phone));
        // Must run after the label and text views above are assigned, since updateView touches all
        // four.
        this.updateView();
    }

    /**
     * Returns a fixed short name for the BaseActivity hook.
     */
    @Override
    public String getActiveShortName() {
        return "t_m_d_act";
    }

    /**
     * Overrides finish so that every close path (toolbar back, role loss, removal) plays the same
     * slide-out animation.
     */
    @Override
    public void finish() {
        super.finish();
        this.overridePendingTransition(R.anim.activity_left_in, R.anim.activity_right_out);
    }

    /**
     * setContext is called before initViewControl, and the left button closes the page through the
     * animated finish.
     */
    private void initToolBar() {
        mRigthTextToolBar.setContext(this);
        mRigthTextToolBar.initViewControl();
        mRigthTextToolBar.setLeftButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        mRigthTextToolBar.setTitle("我的团队");
    }

    /**
     * Derives every label and button text from the current flags. A creator always shows the admin
     * label and the cancel-admin wording, whatever isAdmin holds.
     */
    private void updateView() {
        this.ivLabelAdmin.setVisibility(((this.isAdmin || this.isCreator) ? View.VISIBLE : View.GONE));
        this.ivLabelService.setVisibility(((this.isService) ? View.VISIBLE : View.GONE));
        this.tvSetAdmin.setText(((this.isAdmin || this.isCreator) ? "取消管理员权限" : "设置为管理员"));
        this.tvSetService.setText((this.isService) ? "取消客服权限" : "设置为客服");
    }

    /**
     * Builds the dialog from the shared dialog layout but does not show it. Both buttons get null
     * listeners so callers can take over the positive click after show.
     */
    private AlertDialog buildDialog(String wording) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.mContext);
        View view = this.getLayoutInflater().inflate(R.layout.layout_default_dialog, null);
        TextView tv = (TextView) view.findViewById(R.id.tv_wording);
        tv.setText(wording);
        builder.setView(view);
        builder.setNegativeButton("取消", null);
        builder.setPositiveButton("确定", null);
        return builder.create();
    }


}
