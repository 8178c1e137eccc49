/*
 * Checks that a doctor who is in no team can create one from the mine tab. Logged in as
 * 13800000003, the test goes from the team row through ChooseDoctorTeamActivity to
 * CreateDoctorTeamActivity and submits the name 心衰随访组. It waits up to 60000 ms for that screen to
 * finish. It then checks the team and its chat group in the StubServer, the team id
 * SupperAppDoctorUtils keeps, and the extras of the success screen.
 */
package com.lannozo.superapp4doctor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.EditText;

import com.lannozo.superapp4doctor.R;
import com.lannozo.superapp4doctor.activities.MainActivity;
import com.lannozo.superapp4doctor.stubserver.State;
import com.lannozo.superapp4doctor.ui.TeamManager.ChooseDoctorTeamActivity;
import com.lannozo.superapp4doctor.ui.TeamManager.CreateDoctorTeamActivity;
import com.lannozo.superapp4doctor.ui.TeamManager.CreateDoctorTeamSuccessActivity;
import com.lannozo.superapp4doctor.utils.SupperAppDoctorUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

/** The mine tab's team row for a doctor in no team: creating one. */
@RunWith(RobolectricTestRunner.class)
public class CreateTeamTest extends MineScreen {

    @Test
    public void aDoctorWithoutTeamCreatesOneAndIsItsCreator() throws Exception {
        MainActivity main = mDriver.logIn("13800000003", "123456");
        mDriver.showTab(main, 3, R.id.rl_item_team).performClick();
        ChooseDoctorTeamActivity choose = mDriver.openNext(ChooseDoctorTeamActivity.class);
        choose.findViewById(R.id.btn_create_team).performClick();
        final CreateDoctorTeamActivity create = mDriver.openNext(CreateDoctorTeamActivity.class);
        ((EditText) create.findViewById(R.id.team_name)).setText("心衰随访组");
        create.findViewById(R.id.toolbar_right_text).performClick();
        // The create screen finishing is the signal to go on, and the server state is read only
        // after that.
        mDriver.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return create.isFinishing();
            }
        }, 60000);
        State.Team team = null;
        // The team is found by name because its id is known only after creation. If several teams
        // share the name, the last one iterated is kept.
        for (State.Team t : mDriver.server().state().teams.values()) {
            if ("心衰随访组".equals(t.name)) {
                team = t;
            }
        }
        assertNotNull(team);
        assertEquals(10003L, team.creator);
        // The creator's doctor entry must have i_t 1, and the team's group must hold the creator
        // as a member.
        assertEquals(1, team.doctors.get(10003L).getInt("i_t"));
        assertNotNull(mDriver.server().state().groups.get(team.groupId).member(10003L));
        // The team id the app keeps must equal the id the server gave the team.
        assertEquals(team.id, SupperAppDoctorUtils.getTeamId());
        CreateDoctorTeamSuccessActivity success = mDriver.openNext(CreateDoctorTeamSuccessActivity.class);
        assertEquals(team.id, success.getIntent().getLongExtra("team_id", 0));
        assertEquals("心衰随访组", success.getIntent().getStringExtra("team_name"));
    }
}
