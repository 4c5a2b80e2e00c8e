package com.garvalia.tempo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stand.ParentServer;

@RunWith(RobolectricTestRunner.class)
public class ApiClientTest extends AppTest {
    private Object[] result;

    private void send(String token) {
        result = null;
        new ApiClient(ctx()).call("GET", "/device/state", null, token, (ok, data, msg) -> result = new Object[]{ok, data, msg});
        await(() -> result != null);
    }

    @Test public void unknownTokenIsRefusedWithItsCode() {
        send("no-such-token");
        assertFalse((Boolean) result[0]);
        assertEquals(401, ((JSONObject) result[1]).optInt("code"));
        assertEquals("设备令牌无效", result[2]);
    }

    @Test public void failedConnectionGivesNoData() throws Exception {
        server.stop();
        try {
            send("any");
        } finally {
            server = ParentServer.start(ParentServer.PORT);
        }
        assertFalse((Boolean) result[0]);
        assertNull(result[1]);
        assertTrue((String) result[2], ((String) result[2]).startsWith("网络连接失败"));
    }
}
