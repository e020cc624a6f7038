/*
 * Checks the running application over HTTP through the Client and query helpers inherited from
 * AppTestBase. The tests cover start-up with seeded configuration, refused sign-ins, access
 * refused to anonymous or unprivileged callers, and JSON answers whose code field is 0 on success
 * and 1 on failure. Each test builds its own clients, so sign-in state is not carried from one
 * test to the next.
 */
package io.v.nutz;

import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Test;
import org.nutz.lang.util.NutMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** JOBS.md P1-P4: start, sign-in, access rules, @ViReturn answers. */
public class PlatformTest extends AppTestBase {

    @Test
    public void p1_startAnswersRootWithSeededSchema() throws Exception {
        assertEquals(200, new Client().get("/").statusCode());
        // query reads the database directly, so this shows the seeded sys_config row is present
        // once the application has started.
        assertEquals("某某大学", query("SELECT configValue FROM sys_config WHERE configKey = 'GxName'").get(0).getString("configValue"));
    }

    @Test
    public void p2_signInChecksPassword() throws Exception {
        NutMap bad = new Client().post("/platform/login/doLogin", "loginname", "admin", "password", "wrong");
        // A refused sign-in still answers with a JSON body, and code 1 marks the refusal for a
        // wrong password and also for a login name that does not exist.
        assertEquals(1, bad.getInt("code"));
        NutMap unknown = new Client().post("/platform/login/doLogin", "loginname", "nobody", "password", "x");
        assertEquals(1, unknown.getInt("code"));
        HttpResponse<byte[]> page = admin().get("/platform/jdh/cb/jcgl");
        assertEquals(200, page.statusCode());
        assertTrue(new String(page.body(), StandardCharsets.UTF_8).contains("教代会届次管理"));
    }

    @Test
    public void p3_permissionsAndSignInAreRequired() throws Exception {
        // Only "not 200" is asserted, so a redirect to sign-in would pass as well as an error
        // status.
        assertNotEquals(200, new Client().get("/platform/jdh/cb/jcgl").statusCode());
        // a seeded teacher has no role that grants sys.jdh.cb.jcgl
        assertNotEquals(200, login("t001", "123456").get("/platform/jdh/cb/jcgl").statusCode());
        // class-level @RequiresAuthentication on an Aop-proxied controller
        assertEquals(401, new Client().postRaw("/platform/jdh/level2/info/pageData", "pageNumber", 1, "pageSize", 10).statusCode());
        // The same teacher who is refused the jcgl page gets 200 here, so this path checks only
        // sign-in, not the jcgl permission.
        assertEquals(200, login("t001", "123456").postRaw("/platform/jdh/level2/info/pageData", "pageNumber", 1, "pageSize", 10).statusCode());
    }

    @Test
    public void p3_roleChangeTakesEffectAtNextCheck() throws Exception {
        Client teacher = login("t002", "123456");
        assertNotEquals(200, teacher.get("/platform/jdh/cb/jcgl").statusCode());
        // give t002 the administrator role through a screen that clears the role cache
        Client admin = admin();
        // The role is granted by adding the user as a delegate of a fresh session with an explicit
        // role id.
        String jdhid = SessionSupport.newSession(admin);
        admin.post("/platform/jdh/db/dbgl/doAdd", "jdhid", jdhid, "dbtid", "", "role", "b6c5a1f0e9d84c7fa1b2c3d4e5f60001",
                "user[0].id", userId(2));
        // The teacher's client is reused without signing in again, so this 200 shows the new role
        // is picked up at the next permission check.
        assertEquals(200, teacher.get("/platform/jdh/cb/jcgl").statusCode());
    }

    @Test
    public void p4_viReturnWrapsNullValuesResultsAndErrors() throws Exception {
        Client admin = admin();
        // jdhid "none" matches no session, yet the answer has code 0 and a data list of three
        // names.
        NutMap names = admin.post("/platform/jdh/zzjg/delegation/queryKyDbtMc", "jdhid", "none");
        assertEquals(0, names.getInt("code"));
        List<?> list = names.getList("data", Object.class);
        assertEquals(3, list.size());
        // A handler result that is not a list is also wrapped with code 0.
        NutMap one = admin.post("/platform/jdh/Common/getAllJdhxx");
        assertEquals(0, one.getInt("code"));
        // The failure of an unknown delegate comes back in the JSON body as code 1, not as an HTTP
        // error status.
        NutMap failure = admin.post("/platform/jdh/db/dbgl/modifyRepresentativeInfo", "dbid", "nobody", "jdhid", "none");
        assertEquals(1, failure.getInt("code"));
    }
}
