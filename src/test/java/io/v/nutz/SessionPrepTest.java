/*
 * Drives the session-preparation screens end to end as an administrator, a teacher or a second
 * signed-in user, creating data only through HTTP calls. Results are then checked either in the
 * JSON answers or by SQL against the database. Most tests start from a session made by
 * SessionSupport.newSession with a random jdhjs, so the filters used in checks match only that
 * test's rows. The private helpers are layered: ok asserts code 0, rows unwraps plain or paged
 * data into NutMap rows, ids pulls out id values, and n, xh and one read counts or single values
 * by SQL. dbt, db, cy, mefp and hyhd wrap the add calls the tests repeat, and dbt and hyhd look up
 * the id of what they created.
 */
package io.v.nutz;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.junit.Test;
import org.nutz.lang.util.NutMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** JOBS.md C1-C4, D1-D3, S1-S3, W1-W3: lookups, dashboards, session preparation, documents and activities. */
public class SessionPrepTest extends AppTestBase {

    /**
     * ZSDB (inherited) and LX are passed as the role of added delegates, while TY, TZ and FTZ are
     * compared with sys_user_role.roleId in checks.
     */
    private static final String LX = "f411b5965d364876830aa6d597491038", TY = "f3ca7ab46f764753b13e4a755ef13265";
    private static final String TZ = "c1765c03459840c2b621d140f575c869", FTZ = "6445f21685c5489aa212a986cfbeecce";
    /**
     * Dictionary ids handed to dbt; the delegation it creates is found again through the matching
     * sys_dict name.
     */
    private static final String D1 = "d0000000000000000000000000000001", D2 = "d0000000000000000000000000000002";
    /**
     * ZXT is passed as jgid to cy; J is the path prefix that every call below builds on.
     */
    private static final String ZXT = "61d0177e63c14f41953532ad757bea29", J = "/platform/jdh/";

    @Test
    public void c1_sessionListsOpenNewestFirstAndAll() throws Exception {
        Client a = admin();
        String id = SessionSupport.newSession(a);
        // The new session must be listed, and the loop requires jdhkqsj to be non-increasing as
        // strings from each row to the next, so the list runs newest first.
        List<NutMap> open = rows(a.post(J + "Common/getOpenJdhxx"));
        assertTrue(ids(open).contains(id));
        for (int i = 1; i < open.size(); i++) {
            assertTrue(open.get(i - 1).getString("jdhkqsj").compareTo(open.get(i).getString("jdhkqsj")) >= 0);
        }
        // status true through jdhztChange takes the session out of the open list, while
        // getAllJdhxx still returns it.
        ok(a.post(J + "cb/jcgl/jdhztChange", "id", id, "status", true));
        assertFalse(ids(rows(a.post(J + "Common/getOpenJdhxx"))).contains(id));
        assertTrue(ids(rows(a.post(J + "Common/getAllJdhxx"))).contains(id));
    }

    @Test
    public void c2_documentTypeListsByXh() throws Exception {
        Client a = admin();
        // A type is added first so that the getGzzllx list is known to contain a row named c2.
        ok(a.post(J + "gzzllx/doAdd", "code", uid(), "lxname", "c2"));
        // Each entry packs an endpoint and an expected lxname into one string: split takes the
        // endpoint, and endsWith matches the name against each row. Every list must also be sorted
        // by xh ascending.
        for (String lx : new String[]{"getGzzllx c2", "getJdh2Gzzllx 会议请示"}) {
            List<NutMap> types = rows(a.post(J + "Common/" + lx.split(" ")[0]));
            assertTrue(types.stream().anyMatch(t -> lx.endsWith(" " + t.getString("lxname"))));
            for (int i = 1; i < types.size(); i++) {
                assertTrue(types.get(i - 1).getInt("xh") <= types.get(i).getInt("xh"));
            }
        }
    }

    @Test
    public void c3_delegationNamesAndSessionDelegations() throws Exception {
        Client a = admin();
        // The three delegation names come from the seed and are not tied to any session.
        assertEquals(3, rows(a.post(J + "Common/getDbt")).size());
        String jdh = SessionSupport.newSession(a);
        String d = dbt(a, jdh, D1);
        dbt(a, jdh, D2);
        List<String> ids = ids(rows(a.post(J + "Common/getDbtListByJdhId", "jdhid", jdh)));
        // Only the two delegations of this fresh session are returned, and the first one created
        // is among them.
        assertTrue(ids.size() == 2 && ids.contains(d));
    }

    @Test
    public void c4_findDbxxGivesProfileAndUnit() throws Exception {
        Client a = admin();
        String jdh = SessionSupport.newSession(a);
        // userId(2) must first be a delegate of some session for findDbxx to return the profile
        // joined with its unit name.
        db(a, jdh, dbt(a, jdh, D1), ZSDB, 2);
        NutMap p = ok(a.post(J + "Common/findDbxx", "id", userId(2))).getAs("data", NutMap.class);
        assertEquals("李娜 回族 计算机学院", p.getString("username") + " " + p.getString("mz") + " " + p.getString("dwname"));
    }

    @Test
    public void d1_sjkbCountsDelegatesDelegationsAndActivities() throws Exception {
        Client a = admin();
        assertEquals(200, a.get(J + "sjkb").statusCode());
        String jdh = SessionSupport.newSession(a), d = dbt(a, jdh, D1);
        db(a, jdh, d, ZSDB, 2);
        db(a, jdh, d, LX, 1);
        hyhd(a, jdh, "d1");
        // The five counts follow from the two delegates: one each for the keys matching roles ZSDB
        // and LX, 0 for the third role key, and one each for the last two keys, which depend on
        // seeded user fields. The single delegation reports num 2, and hyhd holds the one
        // activity.
        NutMap data = ok(a.post(J + "sjkb/getData", "jdhid", jdh)).getAs("data", NutMap.class);
        NutMap c = data.getAs("db", NutMap.class);
        assertEquals("1 1 0 1 1", c.getInt("正式代表") + " " + c.getInt("列席代表") + " " + c.getInt("特邀代表") + " "
                + c.getInt("女教师代表") + " " + c.getInt("少数民族代表"));
        NutMap dbt = list(data.get("dbt")).get(0);
        assertEquals("01 2", dbt.getString("delegationCode") + " " + dbt.getInt("num"));
        assertEquals(1, list(data.get("hyhd")).size());
    }

    @Test
    public void d2_sjzlCountsCommitteesDelegatesDelegations() throws Exception {
        Client a = admin();
        assertEquals(200, a.get(J + "cxtj/sjzl").statusCode());
        String jdh = SessionSupport.newSession(a);
        cy(a, jdh, ZXT, 3);
        cy(a, jdh, "425efc05403b49dcbdbbe93122a77513", 4);
        db(a, jdh, dbt(a, jdh, D1), ZSDB, 5);
        dbt(a, jdh, D2);
        // Expected 0 0 1 0 1 1 2: ZXT's member counts under zxt, the second jgid's member under
        // zmwyh, one delegate under db, and two delegations under dbt.
        NutMap r = ok(a.post(J + "cxtj/sjzl/data", "jdhid", jdh)).getAs("data", NutMap.class);
        assertEquals(jdh, r.getAs("jdhxx", NutMap.class).getString("id"));
        assertEquals("0 0 1 0 1 1 2", r.getInt("cbldxz") + " " + r.getInt("zgscxz") + " " + r.getInt("zxt") + " "
                + r.getInt("zxwyh") + " " + r.getInt("zmwyh") + " " + r.getInt("db") + " " + r.getInt("dbt"));
    }

    @Test
    public void d3_dbtjGivesQuotaHeadcountAndDelegates() throws Exception {
        Client a = admin();
        assertEquals(200, a.get(J + "cxtj/dbtj").statusCode());
        String jdh = SessionSupport.newSession(a), d = dbt(a, jdh, D1, "g03");
        db(a, jdh, d, ZSDB, 3);
        mefp(a, jdh, d, 7);
        // The delegation is linked to union g03, so dbtzrs must equal the count of users in units
        // of that union, counted separately by SQL. fps echoes the quota of 7, and dbzrs counts
        // the single delegate.
        NutMap r = rows(a.post(J + "cxtj/dbtj/data", "jdhid", jdh)).get(0);
        assertEquals(7, r.getInt("fps"));
        assertEquals(n("sys_user u JOIN sys_unit w ON w.id = u.unitid WHERE w.unionid = 'g03'"), r.getInt("dbtzrs"));
        assertEquals(1, r.getInt("dbzrs"));
    }

    @Test
    public void s1_sessionPageListEditToggleDelete() throws Exception {
        Client a = admin();
        assertEquals(200, a.get(J + "cb/jcgl").statusCode());
        // Eight characters of a fresh id keep jdhjs distinct, so the counts below by jdhjs see
        // only this test's session.
        String js = uid().substring(0, 8);
        NutMap re = ok(a.post(J + "cb/jcgl/doAdd", "jdhjs", js, "jdhcs", "一", "jdhnf", 2031, "isExtend", false));
        assertEquals("教代会创建成功！", re.getString("msg"));
        // The page must answer code 0 and the same single row whether pageOrderName is a bare
        // column or has extra text appended.
        for (String order : new String[]{"jdhnf", "jdhnf desc;"}) {
            List<NutMap> list = rows(a.post(J + "cb/jcgl/pageData", "pageNumber", 1, "pageSize", 10, "searchYear", 2031,
                    "jdhjs", js, "jdhcs", "一", "pageOrderName", order, "pageOrderBy", "desc"));
            assertEquals(1, list.size());
            // jdhallname is derived from jdhjs and jdhcs, so the edit below, which changes jdhcs
            // to 二, must also change it.
            assertEquals("第" + js + "届第一次", list.get(0).getString("jdhallname"));
        }
        NutMap row = query("SELECT * FROM jdh_jdhxx WHERE jdhjs = ?", js).get(0);
        // The stored jdhkqsj is passed back unchanged with the edit.
        ok(a.post(J + "cb/jcgl/editDo", "id", row.get("id"), "jdhjs", js, "jdhcs", "二", "jdhnf", 2031,
                "jdhkqzt", true, "jdhkqsj", row.get("jdhkqsj")));
        assertEquals("第" + js + "届第二次", query("SELECT jdhallname FROM jdh_jdhxx WHERE jdhjs = ?", js).get(0).get("jdhallname"));
        ok(a.post(J + "cb/jcgl/jdhztChange", "id", row.get("id"), "status", false));
        // After jdhztChange with status false, the row has jdhkqzt 1.
        assertEquals(1, n("jdh_jdhxx WHERE jdhjs = ? AND jdhkqzt = 1", js));
        ok(a.post(J + "cb/jcgl/doDelete", "id", row.get("id")));
        assertEquals(0, n("jdh_jdhxx WHERE jdhjs = ?", js));
    }

    @Test
    public void s1_doAddRefusesDuplicateSession() throws Exception {
        Client a = admin();
        String js = uid().substring(0, 8);
        // A first session with the same jdhjs and jdhcs makes the second doAdd refuse with a
        // message, and the count stays at 1.
        SessionSupport.newSession(a, js, "一", false);
        NutMap re = a.post(J + "cb/jcgl/doAdd", "jdhjs", js, "jdhcs", "一", "jdhnf", 2026, "isExtend", false);
        assertEquals("当前届次的教代会已存在，无法重复创建！", re.getString("msg"));
        assertEquals(1, n("jdh_jdhxx WHERE jdhjs = ?", js));
        // an extension that fails after its insert (no 次 given) keeps no session
        assertEquals(1, a.post(J + "cb/jcgl/doAdd", "jdhjs", js + "x", "jdhnf", 2026, "isExtend", true).getInt("code"));
        assertEquals(0, n("jdh_jdhxx WHERE jdhjs = ?", js + "x"));
    }

    @Test
    public void s1_isExtendCopiesPreviousSessionWhenThereIsOne() throws Exception {
        Client a = admin();
        String js = uid().substring(0, 8);
        // An extended session with no earlier session under the same jdhjs gets no delegations
        // copied.
        String lone = SessionSupport.newSession(a, js, "三", true);
        assertEquals(0, n("jdh_dbt WHERE jdhid = ?", lone));
        // The session under 一 is filled with an organ member, two delegations linked to unions g02
        // and g03, a unit row inserted directly, two doAddTz role holders and two delegates, so
        // the extension made under 二 has data to copy.
        String old = SessionSupport.newSession(a, js, "一", false);
        cy(a, old, ZXT, 3);
        String d1 = dbt(a, old, D1, "g02"), d2 = dbt(a, old, D2, "g03");
        exec("INSERT INTO jdh_dbt_zcdw (id, jdhid, dbtid, dwid) VALUES (?, ?, ?, 'u02')", uid(), old, d1);
        ok(a.post(J + "zzjg/delegation/doAddTz", "dbtid", d1, "jdhid", old, "userid", userId(7), "num", 2));
        ok(a.post(J + "zzjg/delegation/doAddTz", "dbtid", d2, "jdhid", old, "userid", userId(4), "num", 1));
        db(a, old, d2, ZSDB, 1); // t001 belongs to union g02, i.e. to delegation 1
        db(a, old, d1, LX, 7);
        // a self-nominated candidate is pending with no role yet
        ok(login("t008", "123456").post(J + "db/preselection/doAdd", "jdh_db", "{jdhid:'" + old + "'}", "user", "{mobile:'13800000008'}"));
        String now = SessionSupport.newSession(a, js, "二", true);
        // The member added through cy in the old session is present again in the new one.
        assertEquals(userId(3), one("SELECT userid FROM jdh_jgcy WHERE jdhid = ? AND jgid = ?", now, ZXT));
        // Copied delegations get new ids, so they are found again by name within the new session.
        String n1 = one("SELECT id FROM jdh_dbt WHERE jdhid = ? AND dbtname = '第一代表团'", now);
        String n2 = one("SELECT id FROM jdh_dbt WHERE jdhid = ? AND dbtname = '第二代表团'", now);
        // Union and unit links are copied onto the new delegation ids: g02 and u02 to the first,
        // g03 to the second.
        assertEquals("g02", one("SELECT fghid FROM jdh_dbt_zcfgh WHERE jdhid = ? AND dbtid = ?", now, n1));
        assertEquals("g03", one("SELECT fghid FROM jdh_dbt_zcfgh WHERE jdhid = ? AND dbtid = ?", now, n2));
        assertEquals("u02", one("SELECT dwid FROM jdh_dbt_zcdw WHERE jdhid = ? AND dbtid = ?", now, n1));
        // The roles given through doAddTz follow to the copied delegations: TZ for user 7 in the
        // first, FTZ for user 4 in the second.
        assertEquals(userId(7), one("SELECT userId FROM sys_user_role WHERE jdhid = ? AND dbtid = ? AND roleId = ?", now, n1, TZ));
        assertEquals(userId(4), one("SELECT userId FROM sys_user_role WHERE jdhid = ? AND dbtid = ? AND roleId = ?", now, n2, FTZ));
        // Three delegates are copied: users 1 and 7 and the pending candidate.
        assertEquals(3, n("jdh_db WHERE jdhid = ?", now));
        // User 1 was a delegate of the old second delegation but lands in the first, with its
        // union and unit, so placement follows the user's union.
        assertEquals(n1 + " g02 u02", one("SELECT concat(dbtid, ' ', dbfghid, ' ', dbunitid) FROM jdh_db WHERE jdhid = ? AND dbid = ?", now, userId(1)));
        // The pending candidate ends up in the second delegation.
        assertEquals(n2, one("SELECT dbtid FROM jdh_db WHERE jdhid = ? AND dbid = ?", now, userId(8)));
        // the delegate role follows the delegate into its new delegation; other delegates get none
        assertEquals(n1, one("SELECT dbtid FROM sys_user_role WHERE jdhid = ? AND userId = ? AND roleId = ?", now, userId(1), ZSDB));
        // Only one ZSDB role row exists in the new session, and users 7 and 8 hold no roles other
        // than TZ or FTZ.
        assertEquals(1, n("sys_user_role WHERE jdhid = ? AND roleId = ?", now, ZSDB));
        assertEquals(0, n("sys_user_role WHERE jdhid = ? AND userId IN (?, ?) AND roleId NOT IN (?, ?)",
                now, userId(7), userId(8), TZ, FTZ));
        // The old session keeps its two delegations, so extending copies rows rather than moving
        // them.
        assertEquals(2, n("jdh_dbt WHERE jdhid = ?", old));
        // a delegate whose unit was since deleted is copied as they were
        String u = uid(), o = SessionSupport.newSession(a, js, "四", false);
        // The user is inserted straight by SQL with unitid "gone", which skips the screens and
        // matches no unit the test creates.
        exec("INSERT INTO sys_user (id, loginname, unitid) VALUES (?, 'gone', 'gone')", u);
        ok(a.post(J + "db/dbgl/doAdd", "jdhid", o, "dbtid", dbt(a, o, D1), "role", ZSDB, "user[0].id", u));
        // The session under 五 is created while the count's arguments are evaluated, so it exists
        // before the count runs.
        assertEquals(1, n("jdh_db WHERE dbid = ? AND jdhid = ?", u, SessionSupport.newSession(a, js, "五", true)));
    }

    @Test
    public void s1_doDeleteClearsTheSessionsRows() throws Exception {
        Client a = admin();
        // Rows are made in each table the delete should clear: delegation with union link,
        // delegate, quota, document, and an activity with a participant and a file.
        String jdh = SessionSupport.newSession(a), d = dbt(a, jdh, D1, "g02");
        db(a, jdh, d, ZSDB, 1);
        mefp(a, jdh, d, 3);
        ok(a.upload(J + "cb/cbwj/doAdd", "jdhid", jdh, "zlname", "x"));
        String h = hyhd(a, jdh, "s1");
        ok(a.post(J + "hyjhd/doAddUser", "id", h, "userid", userId(2)));
        ok(a.post(J + "cb/jcgl/doDelete", "id", jdh));
        assertEquals(0, n("jdh_jdhxx WHERE id = ?", jdh));
        // The assertion message names the table that still has rows for the deleted session.
        for (String t : new String[]{"jdh_dbt", "jdh_dbt_zcfgh", "jdh_mefp", "jdh_cbwj", "jdh_db", "jdh_hyhd", "sys_user_role"}) {
            assertEquals(t, 0, n(t + " WHERE jdhid = ?", jdh));
        }
        // Participants and files are keyed by the activity id, not jdhid; both counts are
        // non-negative, so a sum of 0 proves both are empty.
        assertEquals(0, n("jdh_hyhd_cy WHERE hyhdid = ?", h) + n("sys_file WHERE reid = ?", h));
    }

    @Test
    public void s2_preparationDocumentsWithUnionScopeAndFile() throws Exception {
        // gh001 is a second signed-in user, and below it lists only its own document.
        Client a = admin(), gh = login("gh001", "123456");
        assertEquals(200, a.get(J + "cb/cbwj").statusCode());
        String jdh = SessionSupport.newSession(a), lx = uid();
        ok(a.post(J + "gzzllx/doAdd", "code", lx, "lxname", "s2"));
        // The administrator's document carries a type and a file, while gh001's below has neither.
        ok(a.upload(J + "cb/cbwj/doAdd", "jdhid", jdh, "zlname", "筹备方案", "zllx", one("SELECT id FROM jdh_gzzllx WHERE code = ?", lx),
                "file", new FilePart("a.txt", "a".getBytes())));
        ok(gh.upload(J + "cb/cbwj/doAdd", "jdhid", jdh, "zlname", "分工会方案"));
        // Shared paging arguments sorted by upload time; cat appends a zlname filter for the first
        // query.
        Object[] page = {"pageNumber", "1", "pageSize", "10", "jdhid", jdh, "pageOrderName", "cbwj.time", "pageOrderBy", "asc"};
        NutMap row = rows(a.post(J + "cb/cbwj/pageData", cat(page, "zlname", "筹备"))).get(0);
        // The row joins the type name, the uploader's name and the union name.
        assertEquals("s2 系统管理员 机关部门工会", row.getString("lxname") + " " + row.getString("username") + " " + row.getString("unionname"));
        assertEquals(2, rows(a.post(J + "cb/cbwj/pageData", page)).size());
        List<NutMap> own = rows(gh.post(J + "cb/cbwj/pageData", page));
        assertTrue(own.size() == 1 && "分工会方案".equals(own.get(0).getString("zlname")));
        String id = row.getString("id"), path = row.getString("filepath");
        assertTrue(row.getString("filename").equals("a.txt") && ftpHas(path));
        ok(gh.post(J + "cb/cbwj/doDelete", "id", own.get(0).getString("id"), "filepath", path)); // not its file
        // A delete that names another document's filepath leaves that file in place.
        assertTrue(ftpHas(path));
        // Uploader, name and time are passed back from the row, and the stored userid must then be
        // ADMIN_ID.
        ok(a.post(J + "cb/cbwj/doEdit", "id", id, "jdhid", jdh, "zlname", "筹备方案二", "zllx", row.get("zllx"),
                "userid", ADMIN_ID, "username", row.get("username"), "time", row.get("time")));
        assertEquals("筹备方案二 " + ADMIN_ID, one("SELECT concat(zlname, ' ', userid) FROM jdh_cbwj WHERE id = ?", id));
        // Deleting the owner's document removes its row, its sys_file row and the FTP file.
        ok(a.post(J + "cb/cbwj/doDelete", "id", id, "filepath", path));
        assertEquals(0, n("jdh_cbwj WHERE id = ?", id) + n("sys_file WHERE reid = ?", id));
        assertFalse(ftpHas(path));
    }

    @Test
    public void s3_quotaPageAttendingAndInvitedDelegates() throws Exception {
        Client a = admin();
        assertEquals(200, a.get(J + "cb/mefp").statusCode());
        String jdh = SessionSupport.newSession(a), d = dbt(a, jdh, D1, "g02");
        db(a, jdh, d, ZSDB, 1);
        // The list offers users of union g02 matching the keyword who are not yet delegates of the
        // session, so user 1, added above, is absent.
        List<NutMap> free = rows(a.post(J + "cb/mefp/queryNolxtyDb", "fghid", "g02", "jdhid", jdh, "keyword", "t00"));
        assertFalse(ids(free).contains(userId(1)));
        // The row found for user 2 supplies the unit and union fields that doAddLxTyDb needs.
        NutMap u = free.stream().filter(m -> userId(2).equals(m.getString("id"))).findFirst().get();
        ok(a.post(J + "cb/mefp/doAddLxTyDb", "dbid", u.get("id"), "jdhid", jdh, "dbtid", d, "dbunitid", u.get("dbunitid"),
                "dbunitname", u.get("dbunitname"), "dbfghid", u.get("dbfghid"), "dbfghname", u.get("dbfghname"), "lx", 1));
        // With lx 1, the added delegate is listed under its role name and unit, and below must
        // hold role TY in delegation d.
        List<NutMap> lxty = rows(a.post(J + "cb/mefp/lxtydbPgaeData", "fghid", "g02", "jdhid", jdh));
        assertEquals("特邀代表 计算机学院", lxty.get(0).getString("rolename") + " " + lxty.get(0).getString("dbunitname"));
        assertEquals(d, one("SELECT dbtid FROM sys_user_role WHERE jdhid = ? AND userId = ? AND roleId = ?", jdh, userId(2), TY));
        // ghzrs must equal the SQL count of members of union g02. The other counts come from one
        // ZSDB delegate and one lx 1 delegate; mancount and womancount depend on seeded user
        // fields.
        NutMap r = rows(a.post(J + "cb/mefp/data", "jdhid", jdh)).get(0);
        assertEquals(n("`user` WHERE member = 1 AND unionid = 'g02'"), r.getInt("ghzrs"));
        assertEquals("1 1 1 1 0 1", r.getInt("dbzrs") + " " + r.getInt("mancount") + " " + r.getInt("womancount") + " "
                + r.getInt("tycount") + " " + r.getInt("lxcount") + " " + r.getInt("lxty"));
        // delLxtyDb removes both the delegate row and every role row of user 2 in the session.
        ok(a.post(J + "cb/mefp/delLxtyDb", "dbid", userId(2), "jdhid", jdh));
        assertEquals(0, n("jdh_db WHERE jdhid = ? AND dbid = ?", jdh, userId(2))
                + n("sys_user_role WHERE jdhid = ? AND userId = ?", jdh, userId(2)));
    }

    @Test
    public void s3_doMefpInsertsThenUpdatesPerDelegation() throws Exception {
        Client a = admin();
        String jdh = SessionSupport.newSession(a), d1 = dbt(a, jdh, D1), d2 = dbt(a, jdh, D2);
        mefp(a, jdh, d1, 5);
        mefp(a, jdh, d2, 7);
        // A second quota for d1 updates its row instead of inserting, so two rows remain, with d1
        // reading 6 and d2 keeping 7.
        mefp(a, jdh, d1, 6);
        assertEquals(2, n("jdh_mefp WHERE jdhid = ?", jdh));
        for (NutMap r : rows(a.post(J + "cxtj/dbtj/data", "jdhid", jdh))) {
            assertEquals(r.getString("id").equals(d1) ? 6 : 7, r.getInt("fps"));
        }
    }

    @Test
    public void w1_documentTypesAddListEditDelete() throws Exception {
        Client a = admin();
        assertEquals(200, a.get(J + "gzzllx").statusCode());
        String code = uid(), name = "w1" + code;
        // A new type's xh must be the row count before the add plus one.
        int before = n("jdh_gzzllx");
        ok(a.post(J + "gzzllx/doAdd", "code", code, "lxname", name));
        NutMap t = rows(a.post(J + "gzzllx/pageData", "pageNumber", 1, "pageSize", 10, "lxname", name)).get(0);
        assertEquals(before + 1, t.getInt("xh"));
        ok(a.post(J + "gzzllx/doEdit", "id", t.get("id"), "code", code, "lxname", name + "x", "xh", t.get("xh")));
        assertEquals(name + "x", one("SELECT lxname FROM jdh_gzzllx WHERE id = ?", t.get("id")));
        ok(a.post(J + "gzzllx/doDelete", "id", t.get("id")));
        assertEquals(0, n("jdh_gzzllx WHERE code = ?", code));
    }

    @Test
    public void w1_codeMustBeUniqueAndXhChangeSwapsNeighbours() throws Exception {
        Client a = admin();
        String c1 = uid(), c2 = uid();
        ok(a.post(J + "gzzllx/doAdd", "code", c1, "lxname", "a"));
        ok(a.post(J + "gzzllx/doAdd", "code", c2, "lxname", "b"));
        // Adding a type with a code already in use answers the duplicate message, and so does an
        // edit that takes another type's code.
        assertEquals("编码重复", a.post(J + "gzzllx/doAdd", "code", c1, "lxname", "c").getString("msg"));
        String i1 = one("SELECT id FROM jdh_gzzllx WHERE code = ?", c1), i2 = one("SELECT id FROM jdh_gzzllx WHERE code = ?", c2);
        // c2 was added right after c1, so their xh values are consecutive.
        int x = xh(i1);
        assertEquals(x + 1, xh(i2));
        assertEquals("编码重复", a.post(J + "gzzllx/doEdit", "id", i2, "code", c1, "lxname", "b", "xh", x + 1).getString("msg"));
        ok(a.post(J + "gzzllx/xhChange", "id", i1, "xh", x, "toDown", true));
        assertEquals((x + 1) + " " + x, xh(i1) + " " + xh(i2));
        ok(a.post(J + "gzzllx/xhChange", "id", i1, "xh", x + 1, "toDown", false));
        assertEquals(x + " " + (x + 1), xh(i1) + " " + xh(i2));
        // a type added after a delete still comes last
        ok(a.post(J + "gzzllx/doDelete", "id", i1));
        // With i1 deleted, adding code c1 again gets x+2, one past i2's x+1, not the freed x.
        ok(a.post(J + "gzzllx/doAdd", "code", c1, "lxname", "c"));
        String i3 = one("SELECT id FROM jdh_gzzllx WHERE code = ?", c1);
        assertEquals(x + 2, xh(i3));
        ok(a.post(J + "gzzllx/doDelete", "id", i3));
        ok(a.post(J + "gzzllx/doDelete", "id", i2));
        // i1 was already deleted, and this repeated delete must still answer code 0.
        ok(a.post(J + "gzzllx/doDelete", "id", i1));
    }

    @Test
    public void w2_documentPage() throws Exception {
        assertEquals(200, admin().get(J + "gzzlgl").statusCode());
    }

    @Test
    public void w3_activityWithFileAndParticipants() throws Exception {
        Client a = admin();
        assertEquals(200, a.get(J + "hyjhd").statusCode());
        String jdh = SessionSupport.newSession(a), name = "w3" + uid(), id = hyhd(a, jdh, name);
        assertEquals(1, rows(a.post(J + "hyjhd/pageData", "pageNumber", 1, "pageSize", 10, "name", name, "lx", 1, "jdhid", jdh)).size());
        NutMap one = ok(a.post(J + "hyjhd/findOne", "id", id)).getAs("data", NutMap.class);
        // findOne nests the activity under data and its files under fileList; the first file is
        // the a.txt that hyhd uploaded.
        NutMap file = list(one.get("fileList")).get(0);
        assertEquals("系统管理员", one.getAs("data", NutMap.class).getString("username"));
        assertTrue(ftpHas(file.getString("filepath")));
        // The edit uploads b.txt and names the old file's id in delFile, so afterwards only b.txt
        // is stored for the activity and the old FTP file is gone.
        ok(a.upload(J + "hyjhd/doEdit", "data", "{id:'" + id + "',jdhid:'" + jdh + "',name:'" + name + "',lx:1,userid:'" + ADMIN_ID + "'}",
                "file", new FilePart("b.txt", "b".getBytes()), "delFile", "[{fileid:'" + file.getString("id") + "'}]"));
        assertFalse(ftpHas(file.getString("filepath")));
        assertTrue(ftpHas(one("SELECT filepath FROM sys_file WHERE reid = ? AND filename = 'b.txt'", id)));
        assertEquals(1, n("sys_file WHERE reid = ?", id));
        // queryUser offers user 1 before they join the activity, and not after.
        assertTrue(ids(rows(a.post(J + "hyjhd/queryUser", "query", "t00", "id", id))).contains(userId(1)));
        ok(a.post(J + "hyjhd/doAddUser", "id", id, "userid", userId(1)));
        assertEquals(userId(1), rows(a.post(J + "hyjhd/userData", "id", id)).get(0).getString("id"));
        assertFalse(ids(rows(a.post(J + "hyjhd/queryUser", "query", "t00", "id", id))).contains(userId(1)));
        ok(a.post(J + "hyjhd/doDeleteUser", "id", id, "userid", userId(1)));
        assertEquals(0, rows(a.post(J + "hyjhd/userData", "id", id)).size());
        // The path is read before doDelete so the FTP file can still be checked once its row is
        // gone.
        String path = one("SELECT filepath FROM sys_file WHERE reid = ?", id);
        // User 1 is added again so doDelete has a participant row to clear.
        ok(a.post(J + "hyjhd/doAddUser", "id", id, "userid", userId(1)));
        ok(a.post(J + "hyjhd/doDelete", "id", id));
        assertEquals(0, n("jdh_hyhd WHERE id = ?", id) + n("jdh_hyhd_cy WHERE hyhdid = ?", id)
                + n("sys_file WHERE reid = ?", id));
        assertFalse(ftpHas(path));
        // doAdd must answer code 0 when the multipart body has no file part.
        ok(a.upload(J + "hyjhd/doAdd", "data", "{jdhid:'" + jdh + "',name:'" + name + "',lx:1}")); // no file
    }

    private static NutMap ok(NutMap re) {
        // The whole answer is the failure message, so a non-zero code shows its msg.
        assertEquals(re.toString(), 0, re.getInt("code"));
        return re;
    }

    private static List<NutMap> rows(NutMap re) {
        Object d = ok(re).get("data");
        // Paged answers nest rows under data.list, while plain ones put the list straight in data;
        // both come back as NutMap rows.
        return list(d instanceof Map && ((Map<?, ?>) d).containsKey("list") ? ((Map<?, ?>) d).get("list") : d);
    }

    @SuppressWarnings("unchecked")
    private static List<NutMap> list(Object d) {
        List<NutMap> out = new ArrayList<>();
        for (Object o : (List<?>) d) {
            // Each element must be a Map, or the cast fails.
            out.add(NutMap.WRAP((Map<String, Object>) o));
        }
        return out;
    }

    private static List<String> ids(List<NutMap> rows) {
        return rows.stream().map(r -> r.getString("id")).toList();
    }

    private static int n(String fromWhere, Object... params) throws Exception {
        // Callers pass a table and an optional WHERE clause after FROM; for example,
        // n("jdh_gzzllx") counts every type.
        return count("SELECT count(1) FROM " + fromWhere, params);
    }

    private static int xh(String id) throws Exception {
        // Reuses count to read a type's single xh value as an int.
        return count("SELECT xh FROM jdh_gzzllx WHERE id = ?", id);
    }

    private static String one(String sql, Object... params) throws Exception {
        // Returns the first column of the first row as a string; with no rows, get(0) throws, and
        // a null value fails on toString.
        return query(sql, params).get(0).values().iterator().next().toString();
    }

    private static Object[] cat(Object[] a, Object... b) {
        return Stream.concat(Stream.of(a), Stream.of(b)).toArray();
    }

    /** A delegation of the session named by dictionary entry dict, made up of the given union. */
    private static String dbt(Client a, String jdh, String dict, String... union) throws Exception {
        ok(a.post(J + "zzjg/delegation/doAdd", "jdhid", jdh, "dbt", dict));
        // The id is found by joining the dictionary name to dbtname within the session, and one
        // keeps the first match.
        String id = one("SELECT d.id FROM jdh_dbt d JOIN sys_dict s ON s.name = d.dbtname WHERE d.jdhid = ? AND s.id = ?", jdh, dict);
        // Each union id given is linked to the delegation; with none, no union is linked.
        for (String u : union) {
            ok(a.post(J + "zzjg/delegation/fghdoAdd", "fghValue", u, "jdhid", jdh, "dbtid", id));
        }
        return id;
    }

    private static void db(Client a, String jdh, String dbt, String role, int user) throws Exception {
        // userId(user) is sent as the only entry of the user list.
        ok(a.post(J + "db/dbgl/doAdd", "jdhid", jdh, "dbtid", dbt, "role", role, "user[0].id", userId(user)));
    }

    private static void cy(Client a, String jdh, String jgid, int user) throws Exception {
        ok(a.post(J + "zzjg/mechanism/cydoAdd", "userid", userId(user), "jdhid", jdh, "jgid", jgid, "sf", 1));
    }

    private static void mefp(Client a, String jdh, String dbt, int fps) throws Exception {
        // The handler inserts a quota for a new session and delegation pair, and updates it when
        // the pair already has one.
        ok(a.post(J + "cb/mefp/doMefp", "jdhid", jdh, "dbtid", dbt, "fps", fps));
    }

    private static String hyhd(Client a, String jdh, String name) throws Exception {
        // a.txt is always attached, and the id is looked up by session and name, so names must be
        // unique within a session.
        ok(a.upload(J + "hyjhd/doAdd", "data", "{jdhid:'" + jdh + "',name:'" + name + "',lx:1}",
                "file", new FilePart("a.txt", "a".getBytes())));
        return one("SELECT id FROM jdh_hyhd WHERE jdhid = ? AND name = ?", jdh, name);
    }
}
