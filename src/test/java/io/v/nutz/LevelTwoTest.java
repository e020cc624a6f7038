/*
 * Exercises the second-level congress screens over HTTP and direct SQL: sessions, delegates,
 * document types, documents, meeting requests with review, overview and minutes, and the level-two
 * applications with their audit flow. Each test signs in as one or more Client users (admin(),
 * login, t(n)), posts form fields to paths built from the prefix constants plus an action name,
 * and checks both the JSON reply and the rows through count, one and query. Names are built from
 * uid() so each run finds its own rows. grant and revoke share sys_user_role: grants are tagged
 * jgid 'lv2test' and revoke removes them in a finally block. upload() makes stored files by
 * posting minutes, so file-based tests depend on the minutes endpoint.
 */
package io.v.nutz;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.nutz.json.Json;
import org.nutz.lang.random.R;
import org.nutz.lang.util.NutMap;

import static org.junit.Assert.*;

/** JOBS.md T1-T11: second-level congresses (package two). */
public class LevelTwoTest extends AppTestBase {
    /**
     * Prefixes are joined directly to action names, so each ends with '/'. QS and PF are the zllx
     * codes of an application's request document and reply document. DB2 is the role id expected
     * on delegate rows and on their sys_user_role rows. PW is the password for every account
     * signed in here.
     */
    static final String JC = "/platform/jdh2/cb/jcgl/", DBG = "/platfotm/jdh/jdh2/dbgl/", LX = "/platform/jdh2/gzzllx/",
            ZL = "/platform/jdh2/gzzlgl/", SQ = "/platfotm/jdh/jdh2/hysq/", SH = "/platfotm/jdh/jdh2/hysh/",
            YL = "/platfotm/jdh/jdh2/hyyl/", JL = "/platfotm/jdh/jdh2/hyjl/", IN = "/platform/jdh/level2/info/",
            AU = "/platform/jdh/level2/audit/", QS = "lx000000000000000000000000000001",
            PF = "lx000000000000000000000000000002", PW = "123456", DB2 = "05e7a279f4274a1eb3a81adb5f8c2454";

    @Test
    public void t1_sessionsListSwitchEditDelete() throws Exception {
        Client a = admin();
        // page() requires HTTP 200, so this also checks that the admin may open the session
        // screen.
        page(a, "/platform/jdh2/cb/jcgl");
        // js is cut to 8 characters of a uid so the session title stays short but unique; year()
        // picks a far-future year so the one-session-per-year rule cannot clash with existing
        // rows.
        String js = uid().substring(0, 8), id = session(a, js, "一", year(), "g03", false);
        NutMap row = rows(a, JC + "pageData", "jdhjs", js, "unionid", "g03").get(0);
        // jdhallname is built from js plus the ordinal, and unionname is resolved from g03;
        // joining both lets one assertion check them.
        assertEquals(js + "届一次教代会外国语学院部门工会", row.getString("jdhallname") + row.getString("unionname"));
        // Only one row matches the js filter, so whichever order string is sent it must come
        // first; the loop only proves both order forms are accepted.
        for (String o : new String[] {"xx.jdhnf", "xx.jdhnf desc"}) {
            assertEquals(id, rows(a, JC + "pageData", "jdhjs", js, "pageOrderName", o, "pageOrderBy", "desc").get(0).getString("id"));
        }
        // Posting status true to jdhztChange leaves jdhkqzt at 0; the SQL adds 0 to read the flag
        // as a number, and count returns that first-column value.
        a.post(JC + "jdhztChange", "id", id, "status", true);
        assertEquals(0, count("SELECT jdhkqzt + 0 FROM jdh_jdhxx2 WHERE id = ?", id));
        // Changing only jdhcs makes the server rebuild jdhallname from js and the new ordinal, as
        // the next assertion reads.
        a.post(JC + "editDo", "id", id, "jdhjs", js, "jdhcs", "二", "jdhnf", 2030, "unionid", "g03", "jdhkqzt", true);
        assertEquals(js + "届二次教代会", one("SELECT jdhallname FROM jdh_jdhxx2 WHERE id = ?", id));
        ok(a.post(JC + "doDelete", "id", id));
        assertEquals(0, count("SELECT count(*) FROM jdh_jdhxx2 WHERE id = ?", id));
    }

    @Test
    public void t1_doAddRefusesDuplicateAndSecondInYearExtendCopiesDelegates() throws Exception {
        Client a = admin();
        String js = uid().substring(0, 8);
        int y = year();
        // The old session gets two delegates so the extended session below has something to copy.
        String old = session(a, js, "一", y, "g02", false);
        a.post(DBG + "doAdd", "jdhid", old, "unionid", "g02", "userList", userId(1), "userList", userId(2));
        // Same js and ordinal in a different year is refused by the duplicate rule.
        assertEquals("当前届次的教代会已存在，无法重复创建！", a.post(JC + "doAdd", "jdhjs", js, "jdhcs", "一", "jdhnf", y + 1,
                "unionid", "g02").getString("msg"));
        // A different ordinal in the same year is refused by the one-per-year rule.
        assertEquals("一年只能创建一次教代会！", a.post(JC + "doAdd", "jdhjs", js, "jdhcs", "二", "jdhnf", y, "unionid", "g02").getString("msg"));
        // the refusals hold per union
        a.post(JC + "doDelete", "id", session(a, js, "一", y, "g01", false));
        // isExtend true copies the old session's delegates into the new one, both as jdh_db2 rows
        // and as sys_user_role rows with role DB2.
        String neu = session(a, js, "二", y + 1, "g02", true);
        assertEquals(2, count("SELECT count(*) FROM jdh_db2 WHERE jdhid = ? AND unionid = 'g02' AND roleid = ? AND userid IN (?, ?)",
                neu, DB2, userId(1), userId(2)));
        assertEquals(2, count("SELECT count(*) FROM sys_user_role WHERE jdhid = ? AND unionid = 'g02' AND roleId = ?", neu, DB2));
        a.post(JC + "doDelete", "id", neu);
        a.post(JC + "doDelete", "id", old);
        // deleting a session takes its delegates and their roles
        assertEquals(0, count("SELECT (SELECT count(*) FROM jdh_db2 WHERE jdhid IN (?, ?)) + (SELECT count(*) FROM sys_user_role"
                + " WHERE jdhid IN (?, ?))", old, neu, old, neu));
    }

    @Test
    public void t2_delegatesAddListDelete() throws Exception {
        Client a = admin();
        page(a, "/platfotm/jdh/jdh2/dbgl");
        String js = uid().substring(0, 8), jdhid = session(a, js, "一", year(), "g02", false);
        // getJdhList returns the sessions of the given union, including the one just made.
        assertTrue(ids(a.post(DBG + "getJdhList", "unionid", "g02").getList("list", NutMap.class)).contains(jdhid));
        // The same query is posted before and after adding, so the keyword t00 matches the test
        // accounts, and only membership changes.
        Object[] q = {"jdhid", jdhid, "unionid", "g02", "keyword", "t00"};
        // Before doAdd, user 1 is listed among users who are not yet delegates.
        assertTrue(ids(list(a.post(DBG + "queryNotUser", q))).contains(userId(1)));
        exec("INSERT INTO sys_role_menu (roleId, menuId) VALUES (?, 'm031')", DB2); // the role opens a page while this runs
        ok(a.post(DBG + "doAdd", "jdhid", jdhid, "unionid", "g02", "userList", userId(1)));
        // User 1 signs in only after being added, so its session carries the delegate role and the
        // page opens.
        Client t1 = t(1);
        page(t1, "/platfotm/jdh/jdh2/hysh");
        assertFalse(ids(list(a.post(DBG + "queryNotUser", q))).contains(userId(1)));
        List<NutMap> rows = rows(a, DBG + "pageData", "jdhid", jdhid);
        assertEquals("张伟" + js + "届一次教代会", rows.get(0).getString("username") + rows.get(0).getString("jdhallname"));
        assertEquals(1, count("SELECT count(*) FROM sys_user_role WHERE jdhid = ? AND userId = ? AND roleId = ?", jdhid, userId(1), DB2));
        a.post(DBG + "doDelete", "id", rows.get(0).getString("id"), "userid", userId(1), "jdhid", jdhid);
        // After the delegate is deleted, the already signed-in client can no longer open the page,
        // so removing the role takes effect on an existing session.
        assertNotEquals(200, t1.get("/platfotm/jdh/jdh2/hysh").statusCode());
        exec("DELETE FROM sys_role_menu WHERE roleId = ?", DB2);
        assertEquals(0, count("SELECT (SELECT count(*) FROM jdh_db2 WHERE jdhid = ?) + (SELECT count(*) FROM sys_user_role WHERE jdhid = ?)",
                jdhid, jdhid));
        a.post(JC + "doDelete", "id", jdhid);
    }

    @Test
    public void t3_documentTypesAddEditMoveDelete() throws Exception {
        Client a = admin();
        page(a, "/platform/jdh2/gzzllx");
        String c1 = uid(), c2 = uid();
        // Both names contain c1 so the lxname filter at the next pageData call returns exactly
        // these two types.
        ok(a.post(LX + "doAdd", "code", c1, "lxname", "甲" + c1));
        ok(a.post(LX + "doAdd", "code", c2, "lxname", "乙" + c1));
        // A duplicate code is refused with code 1 rather than an HTTP error.
        assertEquals(1, a.post(LX + "doAdd", "code", c1, "lxname", "x").getInt("code"));
        List<NutMap> rows = rows(a, LX + "pageData", "lxname", c1);
        // Types are numbered in creation order: if the first got xh, the second has xh + 1.
        int xh = rows.get(0).getInt("xh");
        String id1 = rows.get(0).getString("id"), id2 = rows.get(1).getString("id");
        assertEquals(xh + 1, rows.get(1).getInt("xh"));
        // Editing a type to take another type's code is refused too.
        assertEquals(1, a.post(LX + "doEdit", "id", id2, "code", c1, "lxname", "乙").getInt("code"));
        ok(a.post(LX + "doEdit", "id", id2, "code", c2, "lxname", "丙" + c1, "xh", xh + 1));
        // Moving id1 down swaps its xh with id2, so the list now reads id2 then id1: id2 holds xh
        // and id1 holds xh + 1.
        a.post(LX + "xhChange", "id", id1, "xh", xh, "toDown", true);
        rows = rows(a, LX + "pageData", "lxname", c1);
        assertEquals(Arrays.asList(id2, id1), ids(rows));
        // The third type is created after id1, which is then deleted, leaving no type at xh + 1
        // between id2 and it.
        ok(a.post(LX + "doAdd", "code", c1 + "3", "lxname", "丁" + c1));
        a.post(LX + "doDelete", "id", id1);
        // moving down over the gap the delete left swaps with the next type
        String id3 = one("SELECT id FROM jdh2_gzzllx WHERE code = ?", c1 + "3");
        // id2 now holds xh after the earlier swap, which is why xh is sent; it moves past the gap
        // to change places with id3.
        ok(a.post(LX + "xhChange", "id", id2, "xh", xh, "toDown", true));
        assertEquals(Arrays.asList(id3, id2), ids(rows(a, LX + "pageData", "lxname", c1)));
        a.post(LX + "doDelete", "id", id3);
        a.post(LX + "doDelete", "id", id2);
        assertEquals(0, count("SELECT count(*) FROM jdh2_gzzllx WHERE code IN (?, ?)", c1, c2));
    }

    @Test
    public void t4_documentsAddEditListDeleteWithFiles() throws Exception {
        // Documents are added by teacher account 2, while the admin only checks that the page
        // opens.
        Client t = t(2);
        page(admin(), "/platform/jdh2/gzzlgl");
        NutMap f = upload(t);
        String name = uid(), files = Json.toJson(fs(f));
        // jdhid is free text here, not a session id.
        ok(t.post(ZL + "doAdd", "jdhid", "一届一次", "zlname", name, "zllx", QS, "ispass", true, "files", files));
        NutMap row = query("SELECT id, userid, username, time FROM jdh2_gzzl WHERE zlname = ?", name).get(0);
        // userid and username come from the signed-in user, not from the form.
        assertEquals(userId(2) + "李娜", row.getString("userid") + row.getString("username"));
        // the screen posts the whole row back
        t.post(ZL + "doEdit", "id", row.get("id"), "userid", userId(2), "username", "李娜", "time", row.get("time"), "jdhid", "一届一次",
                "zlname", name + "改", "zllx", QS, "ispass", true, "files", files);
        row = rows(t, ZL + "pageData", "zlname", name, "zllx", QS).get(0);
        // pageData joins the zllx code QS to its type name, which is appended after the edited
        // name.
        assertEquals(name + "改会议请示", row.getString("zlname") + row.getString("lxname"));
        // others see the documents of their own union only
        assertEquals(0, rows(t(3), ZL + "pageData", "zlname", name).size());
        ok(t.post(ZL + "doDelete", "id", row.get("id")));
        // Deleting the document also removes its sys_file row, and the next line checks the stored
        // file is gone.
        assertEquals(0, count("SELECT (SELECT count(*) FROM sys_file WHERE id = ?) + (SELECT count(*) FROM jdh2_gzzl WHERE zlname LIKE ?)",
                f.get("id"), name + "%"));
        assertFalse(ftpHas(f.getString("filepath")));
        String app = apply(t(1), uid(), null);
        // getJdh2 lists an application made by user 1 for user 2 but not for user 6, so the list
        // is scoped per caller.
        assertTrue(ids(list(t.post(ZL + "getJdh2"))).contains(app));
        assertFalse(ids(list(t(6).post(ZL + "getJdh2"))).contains(app));
    }

    @Test
    public void t5_meetingRequestsAddEditListDelete() throws Exception {
        Client a = admin(), gh = login("gh001", PW);
        page(a, "/platfotm/jdh/jdh2/hysq");
        // gh001 gets only union g02 back, while the admin gets three unions.
        assertEquals(List.of("g02"), ids(gh.post(SQ + "getUnionList").getList("data", NutMap.class)));
        assertEquals(3, a.post(SQ + "getUnionList").getList("data", NutMap.class).size());
        String name = uid(), id = request(gh, name);
        gh.post(SQ + "doEdit", "id", id, "hyname", name + "改", "hysj", "2026-05-02", "hydd", "r1", "fghid", "g02", "shzt", 1, "tbrname", "吴敏");
        NutMap m = rows(gh, SQ + "pageData", "hyname", name, "shzt", 1).get(0);
        // The edited name, shzt 1, the posted tbrname, and the union name resolved from fghid all
        // show up in the list row.
        assertEquals(name + "改1吴敏计算机学院部门工会", m.getString("hyname") + m.getString("shzt") + m.getString("tbrname") + m.getString("unionname"));
        // only the administrators of the meeting's union see it
        assertEquals(0, rows(t(1), SQ + "pageData", "hyname", name).size());
        ok(gh.post(SQ + "doDelete", "id", id));
        assertEquals(0, count("SELECT count(*) FROM jdh_jdh2 WHERE id = ?", id));
    }

    @Test
    public void t6_reviewListsPendingAndDecides() throws Exception {
        Client gh = login("gh001", PW);
        page(admin(), "/platfotm/jdh/jdh2/hysh");
        String name = uid(), id = request(gh, name);
        // User 1 may not decide a request: the reply has code 1.
        assertEquals(1, t(1).post(SH + "doSh", "id", id, "shzt", 3).getInt("code"));
        // The pending list of gh001 holds the new request; user 1 sees none.
        assertEquals(List.of(id), ids(rows(gh, SH + "pageData", "hyname", name)));
        assertEquals(0, rows(t(1), SH + "pageData", "hyname", name).size());
        // Once decided, the request leaves the pending list.
        ok(gh.post(SH + "doSh", "id", id, "shzt", 3));
        assertEquals(0, rows(gh, SH + "pageData", "hyname", name).size());
    }

    @Test
    public void t7_overviewListsReviewedOnly() throws Exception {
        Client gh = login("gh001", PW), a = admin();
        page(a, "/platfotm/jdh/jdh2/hyyl");
        String name = uid(), id = request(gh, name);
        // An undecided request is absent from the overview, even for the admin.
        assertEquals(0, rows(a, YL + "pageData", "hyname", name).size());
        // After a decision with shzt 2, the request appears for gh001 but not for user 1.
        gh.post(SH + "doSh", "id", id, "shzt", 2);
        assertEquals(List.of(id), ids(rows(gh, YL + "pageData", "hyname", name)));
        assertEquals(0, rows(t(1), YL + "pageData", "hyname", name).size());
    }

    @Test
    public void t8_minutesWithFiles() throws Exception {
        Client gh = login("gh001", PW);
        page(admin(), "/platfotm/jdh/jdh2/hyjl");
        String name = uid(), hyid = request(gh, name);
        gh.post(SH + "doSh", "id", hyid, "shzt", 3);
        // getHyList returns a tree of unions, each with its meetings as children.
        List<NutMap> tree = gh.post(JL + "getHyList").getList("data", NutMap.class);
        assertEquals(List.of("g02"), ids(tree));
        assertTrue(ids(tree.get(0).getList("children", NutMap.class)).contains(hyid));
        // Minutes are posted as multipart: a JSON data field plus file parts.
        ok(gh.upload(JL + "doAdd", "data", Json.toJson(new NutMap("hyid", hyid)), "files", txt("a.txt")));
        String id = one("SELECT id FROM jdh_jdh2_hyjl WHERE hyid = ?", hyid);
        // Other minutes for g02 may exist, so the row is picked by its id, not by position.
        NutMap jl = rows(gh, JL + "pageData", "fghid", "g02").stream().filter(m -> id.equals(m.getString("id"))).findFirst().get();
        assertEquals(name + "吴敏", jl.getString("hyname") + jl.getString("jlrname"));
        String old = list(gh.post(JL + "selectFile", "id", id)).get(0).getString("filepath");
        assertTrue(ftpHas(old));
        // delfile names stored paths to drop; the edit removes them and stores the new file.
        ok(gh.upload(JL + "doEdit", "data", Json.toJson(new NutMap("id", id).setv("hydd", "r2")), "delfile", Json.toJson(List.of(old)), "files", txt("b.txt")));
        List<NutMap> files = list(gh.post(JL + "selectFile", "id", id));
        // Only b.txt remains, and the old path is gone from file storage.
        assertEquals(List.of("b.txt"), files.stream().map(m -> m.getString("name")).collect(Collectors.toList()));
        assertFalse(ftpHas(old));
        assertTrue(ftpHas(files.get(0).getString("filepath")));
        gh.post(JL + "doDelete", "id", id);
        assertEquals(0, count("SELECT count(*) FROM jdh_jdh2_hyjl WHERE id = ?", id));
        // The meeting request is removed last, after its minutes.
        gh.post(SQ + "doDelete", "id", hyid);
    }

    @Test
    public void t9_applicationAddEditInfoDelete() throws Exception {
        Client t = t(1);
        page(admin(), "/platform/jdh/level2/info");
        NutMap f = upload(t);
        String name = uid(), id = apply(t, name, f);
        NutMap row = query("SELECT * FROM jdh_level2 WHERE id = ?", id).get(0);
        // A new application starts at audit_state 300, with founder, unit and union taken from
        // user 1.
        assertEquals("300" + userId(1) + "u02g02", row.getString("audit_state") + row.getString("founder") + row.getString("unit_id")
                + row.getString("union_id"));
        NutMap doc = query("SELECT * FROM jdh2_gzzl WHERE fromid = ?", id).get(0);
        // doAdd also makes a request document linked by fromid: type QS, named from meeting_name,
        // with jdhallname in its jdhid field.
        assertEquals(QS + name + "请示资料" + name + "会", doc.getString("zllx") + doc.getString("zlname") + doc.getString("jdhid"));
        assertTrue(doc.getString("files").contains(f.getString("filepath")));
        assertTrue(ids(rows(t, IN + "pageData", "unionId", "g02")).contains(id));
        NutMap info = t.post(IN + "getMeetingInfo", "id", id).getAs("data", NutMap.class);
        assertEquals("待工会主席审批计算机学院部门工会张伟", info.getString("state_name") + info.getString("union_name") + info.getString("username"));
        assertEquals("计算机学院", t.post(IN + "findOne", "id", id).getAs("data", NutMap.class).getString("unit_name"));
        // Editing with state 300 keeps the state and updates meeting_name.
        ok(t.post(IN + "doEdit", "jdhLevel2", app(id, 300, f)));
        assertEquals("改", one("SELECT meeting_name FROM jdh_level2 WHERE id = ?", id));
        for (String act : new String[] {"doEdit", "doDelete"}) { // another unit's
            assertEquals(1, t(3).post(IN + act, "id", id, "jdhLevel2", app(id, 300, null)).getInt("code"));
        }
        // Deleting the application removes its request document, its file row and the stored file.
        ok(t.post(IN + "doDelete", "id", id));
        assertEquals(0, count("SELECT (SELECT count(*) FROM jdh_level2 WHERE id = ?) + (SELECT count(*) FROM jdh2_gzzl WHERE fromid = ?)"
                + " + (SELECT count(*) FROM sys_file WHERE id = ?)", id, id, f.get("id")));
        assertFalse(ftpHas(f.getString("filepath")));
        // one sent without files, refused, is resubmitted with a file: its request document is made then
        String bare = apply(t, uid(), null);
        // The admin refuses the application that was sent without files.
        admin().post(AU + "doAudit", "id", bare, "flag", false);
        // Resubmitting a refused one (state 400) with a file sends it back to 300 and now creates
        // the QS document with that file.
        ok(t.post(IN + "doEdit", "jdhLevel2", app(bare, 400, f = upload(t))));
        assertEquals("300", state(bare));
        assertTrue(one("SELECT files FROM jdh2_gzzl WHERE fromid = ? AND zllx = ?", bare, QS).contains(f.getString("filepath")));
    }

    @Test
    public void t10_auditApproveWithReplyAndWithdraw() throws Exception {
        Client a = admin();
        page(a, "/platform/jdh/level2/audit");
        // The name ends with a suffix that the reply document's name drops before adding its own.
        String name = uid() + "请示", id = apply(t(1), name, null);
        assertTrue(audits(a, false).contains(id));
        NutMap f = upload(a);
        // Approving at 300 with an opinion and files records the admin as school union and creates
        // a PF reply document.
        ok(a.post(AU + "doAudit", "id", id, "opinion", "ok", "flag", true, "files", Json.toJson(fs(f))));
        NutMap row = query("SELECT * FROM jdh_level2 WHERE id = ?", id).get(0);
        assertEquals("500" + ADMIN_ID + "ok", row.getString("audit_state") + row.getString("school_union_id") + row.getString("school_union_opinion"));
        assertTrue(row.getString("school_files").contains(f.getString("filepath")));
        assertEquals(name.replace("请示", "") + "批复资料", one("SELECT zlname FROM jdh2_gzzl WHERE fromid = ? AND zllx = ?", id, PF));
        // callback steps back to 300; count here returns the audit_state value, and the row only
        // matches if school_union_id and school_files are null again.
        ok(a.post(AU + "callback", "id", id));
        assertEquals(300, count("SELECT audit_state FROM jdh_level2 WHERE id = ? AND school_union_id IS NULL AND school_files IS NULL", id));
    }

    @Test
    public void t11_readingAndUnionManagePages() throws Exception {
        Client t = t(1);
        // Each page opens for the admin but not for user 1.
        for (String p : new String[] {"/platform/jdh/level2/reading", "/platform/jdh2/unionManage"}) {
            page(admin(), p);
            assertNotEquals(200, t.get(p).statusCode());
        }
    }

    @Test
    public void auditTransitionsByRoleAndRefusedEditedBackTo300() throws Exception {
        // Roles are granted before those users sign in, and revoke in finally removes them even
        // when an assertion fails.
        grant(3, "gh03");
        grant(4, "A06");
        try {
            Client t = t(1), party = t(3), union = t(4);
            NutMap f = upload(t), reply = upload(union), f2 = upload(t);
            String id = apply(t, uid(), f), u3 = userId(3), u4 = userId(4);
            // at T300 only the union (A06 or sysadmin) decides
            assertEquals(1, party.post(AU + "doAudit", "id", id, "flag", true).getInt("code"));
            assertEquals(1, t.post(AU + "doAudit", "id", id, "flag", true).getInt("code"));
            assertEquals(1, t.post(AU + "doAudit", "id", id, "flag", true, "files", Json.toJson(fs(f2))).getInt("code"));
            assertEquals(0, count("SELECT count(*) FROM jdh2_gzzl WHERE fromid = ? AND zllx = ?", id, PF));
            union.post(AU + "doAudit", "id", id, "opinion", "no", "flag", false, "files", Json.toJson(fs(reply)));
            // Refused by the union: state 400, no party id, union id u4.
            assertEquals("400-" + u4, state(id));
            // the refused one, edited with other files, waits for the union again; the reply stays as it was
            ok(t.post(IN + "doEdit", "jdhLevel2", app(id, 400, f2)));
            // The result is exactly "300", with no '-' markers, so the edit leaves both ids as
            // empty text rather than null.
            assertEquals("300", state(id));
            assertTrue(one("SELECT files FROM jdh2_gzzl WHERE fromid = ? AND zllx = ?", id, QS).contains(f2.getString("filepath")));
            assertTrue(one("SELECT files FROM jdh2_gzzl WHERE fromid = ? AND zllx = ?", id, PF).contains(reply.getString("filepath")));
            union.post(AU + "doAudit", "id", id, "flag", true);
            assertEquals("500" + u4, state(id));
            // At 500 the application is past the union step, and even the admin is refused.
            assertEquals(1, admin().post(AU + "doAudit", "id", id, "flag", true).getInt("code"));
            // at T100 only the party committee (gh03 or sysadmin) decides
            t.post(IN + "doEdit", "jdhLevel2", app(id, 100, null));
            assertEquals(1, union.post(AU + "doAudit", "id", id, "flag", true).getInt("code"));
            party.post(AU + "doAudit", "id", id, "opinion", "no", "flag", false);
            // A party refusal gives 200 with u3 recorded, while u4 is kept from before.
            assertEquals("200" + u3 + u4, state(id));
            // Editing a state-200 application sends it to 300, not back to 100.
            t.post(IN + "doEdit", "jdhLevel2", app(id, 200, null));
            assertEquals("300", state(id));
            t.post(IN + "doEdit", "jdhLevel2", app(id, 100, null));
            party.post(AU + "doAudit", "id", id, "flag", true);
            // A party approval at 100 moves to 300 and records u3.
            assertEquals("300" + u3, state(id));
        } finally {
            revoke();
        }
    }

    @Test
    public void callbackWithdrawsOnlyTheLastStep() throws Exception {
        Client a = admin(), t = t(1);
        String id = apply(t, uid(), null);
        // A fresh application has no step to withdraw, and the reply carries this message.
        assertEquals("没有可撤回的审核", a.post(AU + "callback", "id", id).getString("msg"));
        t.post(IN + "doEdit", "jdhLevel2", app(id, 100, null));
        // Admin approves at 100 (becomes 300 with the admin as party), then refuses at 300 with a
        // reply (becomes 400).
        a.post(AU + "doAudit", "id", id, "flag", true);
        a.post(AU + "doAudit", "id", id, "flag", false, "files", Json.toJson(fs(upload(a))));
        assertEquals("400" + ADMIN_ID + ADMIN_ID, state(id));
        ok(a.post(AU + "callback", "id", id));
        // Withdrawing undoes only the refusal: school_union_id is nulled while the party id stays.
        assertEquals("300" + ADMIN_ID + "-", state(id));
        // the reply document of the withdrawn step goes with it
        assertEquals(0, count("SELECT count(*) FROM jdh2_gzzl WHERE fromid = ? AND zllx = ?", id, PF));
        // A second withdraw undoes the party step, giving "100--".
        a.post(AU + "callback", "id", id);
        assertEquals("100--", state(id));
        // A refusal at 100 followed by a withdraw returns to "100--".
        a.post(AU + "doAudit", "id", id, "flag", false);
        a.post(AU + "callback", "id", id);
        assertEquals("100--", state(id));
        // Nothing is left to withdraw, so code 1.
        assertEquals(1, a.post(AU + "callback", "id", id).getInt("code"));
    }

    @Test
    public void listsFilterByRole() throws Exception {
        grant(5, "Y01");
        grant(4, "A06");
        try {
            Client t6 = t(6), y = t(5), u = t(4), a = admin();
            // mine stays at 300; early is moved to 100 by its own author.
            String mine = apply(t(1), uid(), null), early = apply(t6, uid(), null);
            t6.post(IN + "doEdit", "jdhLevel2", app(early, 100, null));
            // Y01 sees both as pending, and nothing is yet in its done list.
            assertTrue(audits(y, false).containsAll(List.of(mine, early)));
            assertFalse(audits(y, true).contains(mine));
            assertTrue(audits(u, false).contains(mine));
            // The union account lists only 300-stage applications as pending.
            assertFalse("T100 is not yet the union's", audits(u, false).contains(early));
            assertTrue(audits(a, false).containsAll(List.of(mine, early)));
            // After the admin approves mine, it moves to the done list for the union and for the
            // admin.
            a.post(AU + "doAudit", "id", mine, "flag", true);
            assertTrue(audits(u, true).contains(mine));
            assertFalse(audits(u, false).contains(mine));
            assertTrue(audits(a, true).contains(mine));
            // a union administrator lists only the applications of the unions they manage
            List<String> gh = ids(rows(login("gh001", PW), IN + "pageData"));
            assertTrue(gh.contains(mine));
            assertFalse(gh.contains(early));
            assertTrue(ids(rows(t(2), IN + "pageData")).contains(early));
        } finally {
            revoke();
        }
    }

    /**
     * isAudit true lists decided applications, false lists pending ones.
     */
    private static List<String> audits(Client c, boolean done) throws Exception {
        return ids(rows(c, AU + "pageData", "isAudit", done));
    }

    /**
     * The id is read back by js, ordinal and union, which is unique because js comes from a uid.
     */
    private static String session(Client a, String js, String cs, int y, String union, boolean ext) throws Exception {
        ok(a.post(JC + "doAdd", "jdhjs", js, "jdhcs", cs, "jdhnf", y, "unionid", union, "isExtend", ext));
        return one("SELECT id FROM jdh_jdhxx2 WHERE jdhjs = ? AND jdhcs = ? AND unionid = ?", js, cs, union);
    }

    /**
     * The id is looked up by name, so each request needs a unique name.
     */
    private static String request(Client c, String name) throws Exception {
        ok(c.post(SQ + "doAdd", "hyname", name, "hysj", "2026-05-01", "hydd", "r1", "fghid", "g02"));
        return one("SELECT id FROM jdh_jdh2 WHERE hyname = ?", name);
    }

    /**
     * The whole application goes as one JSON field; files is an empty list when file is null, and
     * the new id comes from the reply data.
     */
    private static String apply(Client c, String name, NutMap file) throws Exception {
        return c.post(IN + "doAdd", "jdhLevel2", Json.toJson(new NutMap("jdhallname", name + "会").setv("meeting_name", name)
                .setv("files", fs(file)))).getAs("data", NutMap.class).getString("id");
    }

    /** The application as the edit form posts it back. */
    private static String app(String id, int state, NutMap file) {
        // audit_state comes from the form, and the tests show the server acting on it when
        // editing.
        return Json.toJson(new NutMap("id", id).setv("audit_state", state).setv("meeting_name", "改")
                .setv("files", fs(file)));
    }

    /** audit_state, party_committee_id, school_union_id ('-' for null). */
    private static String state(String id) throws Exception {
        return one("SELECT concat(audit_state, ifnull(party_committee_id, '-'), ifnull(school_union_id, '-')) FROM jdh_level2 WHERE id = ?", id);
    }

    /** A file uploaded through the minutes screen: its sys_file row (id, filename, filepath). */
    private static NutMap upload(Client c) throws Exception {
        // mark is stored as hynr so the minutes row and its file can be found through reid; each
        // call leaves one minutes row behind.
        String mark = uid();
        c.upload(JL + "doAdd", "data", Json.toJson(new NutMap("hynr", mark)), "files", txt(mark + ".txt"));
        NutMap f = query("SELECT f.id, f.filename, f.filepath FROM sys_file f JOIN jdh_jdh2_hyjl j ON j.id = f.reid WHERE j.hynr = ?", mark).get(0);
        assertTrue(ftpHas(f.getString("filepath")));
        return f;
    }

    private static void ok(NutMap re) {
        // A reply counts as success only with code 0; the whole reply is the failure message.
        assertEquals(re.toString(), 0, re.getInt("code"));
    }

    private static List<NutMap> fs(NutMap f) {
        // Gives an empty list for null so JSON always carries a files array.
        return f == null ? List.of() : List.of(f);
    }

    private static Client t(int n) throws Exception {
        // Builds account names t001 to t009; n of 10 or more would give t0010.
        return login("t00" + n, PW);
    }

    private static FilePart txt(String name) {
        // The file content is its own name in UTF-8, so each upload differs.
        return new FilePart(name, name.getBytes(StandardCharsets.UTF_8));
    }

    private static void page(Client c, String path) throws Exception {
        assertEquals(path, 200, c.get(path).statusCode());
    }

    private static List<NutMap> rows(Client c, String path, Object... kv) throws Exception {
        // Fixed paging of page 1 and 500 rows comes first, so the filters in kv follow it.
        List<Object> all = new ArrayList<>(List.of("pageNumber", 1, "pageSize", 500));
        all.addAll(List.of(kv));
        return list(c.post(path, all.toArray()));
    }

    private static List<NutMap> list(NutMap re) {
        Object data = re.get("data");
        // data is either a plain list or an object whose list field holds the rows.
        return data instanceof List ? re.getList("data", NutMap.class) : re.getAs("data", NutMap.class).getList("list", NutMap.class);
    }

    private static List<String> ids(List<NutMap> rows) {
        return rows.stream().map(m -> m.getString("id")).collect(Collectors.toList());
    }

    private static String one(String sql, Object... params) throws Exception {
        // Returns the first column of the first row as text; an empty result throws instead of
        // returning null.
        return query(sql, params).get(0).values().iterator().next().toString();
    }

    private static int year() {
        // Always at least 3000, far beyond real session years, and spread widely so repeated runs
        // seldom meet.
        return 3000 + R.random(0, 60000);
    }

    /** Gives tNNN the role of that code (before that user signs in); revoke() takes it back. */
    private static void grant(int n, String code) throws Exception {
        // Inserts one row for each sys_role with that code, all tagged jgid 'lv2test' for revoke.
        exec("INSERT INTO sys_user_role (userId, roleId, jgid) SELECT ?, id, 'lv2test' FROM sys_role WHERE code = ?", userId(n), code);
    }

    private static void revoke() throws Exception {
        // Removes every grant made by grant, whichever test made it.
        exec("DELETE FROM sys_user_role WHERE jgid = 'lv2test'");
    }
}
