package com.lannozo.superapp4doctor.stubserver;

import org.json.JSONObject;

/** Plays another user's phone for the tests: sends one command to the stand-in as that user would. */
public class OtherUser {

    public static JSONObject send(StubServer server, long uin, String cmd, JSONObject request) {
        return new Commands(server.state(), server).dispatch(cmd, uin, request);
    }
}
