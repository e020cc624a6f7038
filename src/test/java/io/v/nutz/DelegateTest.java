/*
 * End-to-end tests of the delegate screens, most of them on a session made by
 * SessionSupport.newSession. Helpers build the form bodies the actions take, look up ids the
 * server generated, and read Excel and Word downloads back with POI. Tests act mostly as admin and
 * check results both in the JSON answers and directly in jdh_db, sys_user_role,
 * teacher_meet_delegate and workers_congress_representative. They repeat calls as t001, t004 or
 * gh001 to check access and union scoping. As the assertions show, dbzt 1 marks a pending delegate
 * and dbzt 2 a formal one.
 */
package io.v.nutz;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;
import org.junit.Test;
import org.nutz.json.Json;
import org.nutz.lang.util.NutMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** JOBS.md R1-R8: delegates, their nomination, confirmation, review, overview and exports. */
public class DelegateTest extends AppTestBase {

    /**
     * Role id that the Excel import gives a row marked 列席代表, as
     * r3_readScmdExeclVerdictsAndDoAddExcel checks.
     */
    private static final String LXDB = "f411b5965d364876830aa6d597491038";
    /**
     * The gdh_id under which approved nominations become workers_congress_representative rows.
     */
    private static final String GDH = "gdh00000000000000000000000000001";
    /**
     * Action prefixes: dbgl adds and manages formal delegates, scmd adds pending ones, and dbyl
     * lists and exports them.
     */
    private static final String GL = "/platform/jdh/db/dbgl/", SC = "/platform/jdh/db/scmd/", YL = "/platform/jdh/db/dbyl/";
    private static final String PUSH = "/platform/teacherMeet/push/", AU = "/platform/teacherMeet/delegate/audit/";
    /**
     * Role that an approved nomination receives in workers_congress_representative and in
     * sys_user_role.
     */
    private static final String GDH_ROLE = "5f2fa7750e884b9793c27480977d75ad";

    /** Delegation n of session jdhid made up of the given unions; answers its id. */
    private static String dbt(Client admin, String jdhid, int n, String... unions) throws Exception {
        // The form value ends in n, and the new row is then found by its code, which for n = 3 is
        // 03; an n above 9 would search for a code such as 010.
        admin.post("/platform/jdh/zzjg/delegation/doAdd", "jdhid", jdhid, "dbt", "d000000000000000000000000000000" + n);
        String id = query("SELECT id FROM jdh_dbt WHERE jdhid = ? AND code = ?", jdhid, "0" + n).get(0).getString("id");
        List<Object> p = new ArrayList<>(List.of("jdhid", jdhid, "dbtid", id));
        // Each union goes as one more fghValue pair; for example, g02 and g03 give two pairs.
        for (String u : unions) {
            p.addAll(List.of("fghValue", u));
        }
        admin.post("/platform/jdh/zzjg/delegation/fghdoAdd", p.toArray());
        return id;
    }

    /** jdhid, dbtid, role and user[i] (id, unit, union) as the pages send them. */
    private static Object[] users(String jdhid, String dbtid, String role, int... users) throws Exception {
        List<Object> p = new ArrayList<>(List.of("jdhid", jdhid, "dbtid", dbtid, "role", role));
        for (int i = 0; i < users.length; i++) {
            // Unit and union are read from the user's own row, so the form carries the seeded
            // profile.
            NutMap u = query("SELECT unitid, unitname, unionid, unionname FROM `user` WHERE id = ?", userId(users[i])).get(0);
            // Example: for users(s, d, r, 4, 5) the second user is sent as user[1].id,
            // user[1].dwid, user[1].dwname, user[1].ghid and user[1].unionname.
            String k = "user[" + i + "].";
            p.addAll(List.of(k + "id", userId(users[i]), k + "dwid", u.get("unitid"), k + "dwname", u.get("unitname"),
                    k + "ghid", u.get("unionid"), k + "unionname", u.get("unionname")));
        }
        return p.toArray();
    }

    /** First page of a paged list action. */
    private static List<NutMap> page(Client c, String path, Object... pairs) throws Exception {
        // At most ten rows come back, so a size assertion only holds for lists that fit on one
        // page.
        List<Object> p = new ArrayList<>(List.of("pageNumber", 1, "pageSize", 10));
        p.addAll(List.of(pairs));
        return ((NutMap) ok(c, path, p.toArray()).get("data")).getList("list", NutMap.class);
    }

    private static int cnt(String from, Object... params) throws Exception {
        return count("SELECT count(*) FROM " + from, params);
    }

    private static NutMap ok(Client c, String path, Object... pairs) throws Exception {
        NutMap re = c.post(path, pairs);
        // code 0 is the success answer; the rollback checks expect 1 from a failed action.
        assertEquals(0, re.getInt("code"));
        return re;
    }

    private static List<NutMap> data(NutMap re) {
        assertEquals(0, re.getInt("code"));
        return re.getList("data", NutMap.class);
    }

    private static List<String> col(List<NutMap> rows, String name) {
        return rows.stream().map(r -> r.getString(name)).collect(Collectors.toList());
    }

    /** User n nominated and reported by gh001 in session s, then approved or rejected unless approve is null. */
    private static String nominated(String s, int n, boolean jdh, boolean gdh, Boolean approve) throws Exception {
        Client gh = login("gh001", "123456");
        gh.post(PUSH + "addPreselectionDb", "userValue", userId(n), "teacherMeetId", s);
        String id = query("SELECT id FROM teacher_meet_delegate WHERE teacherMeetId = ? AND userId = ?", s, userId(n)).get(0).getString("id");
        // isJdh and isGdh pick the congress the nomination is for; this update also sets stateCode
        // 100, as r6 shows after a revoke.
        gh.post(PUSH + "doUpdate", "id", id, "isJdh", jdh, "isGdh", gdh);
        if (approve != null) {
            // A fresh admin session approves (true) or rejects (false) the nomination.
            ok(admin(), AU + "doAudit", "ids[]", id, "result", approve);
        }
        return id;
    }

    private static byte[] excel(boolean xlsx, String... cells) throws Exception {
        Workbook wb = xlsx ? new XSSFWorkbook() : new HSSFWorkbook();
        Sheet sheet = wb.createSheet();
        String[] head = {"工号", "姓名", "代表身份"};
        // Row 0 is the header, and row r holds cells 3(r-1) to 3(r-1)+2. For example, six cells
        // give rows 0 to 2, and cells past the last full triple are left out.
        for (int r = 0; r <= cells.length / 3; r++) {
            Row row = sheet.createRow(r);
            for (int c = 0; c < 3; c++) {
                row.createCell(c).setCellValue(r == 0 ? head[c] : cells[(r - 1) * 3 + c]);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        wb.write(out);
        return out.toByteArray();
    }

    /** Cell texts of a downloaded workbook's first sheet, row by row. */
    private static List<List<String>> cells(byte[] file) throws Exception {
        // WorkbookFactory reads both .xls and .xlsx, so one helper serves every export.
        Sheet sheet = WorkbookFactory.create(new ByteArrayInputStream(file)).getSheetAt(0);
        DataFormatter f = new DataFormatter();
        List<List<String>> rows = new ArrayList<>();
        for (Row row : sheet) {
            List<String> cells = new ArrayList<>();
            // DataFormatter gives each cell's text as displayed, so values such as phone numbers
            // compare as strings.
            row.forEach(c -> cells.add(f.formatCellValue(c)));
            rows.add(cells);
        }
        return rows;
    }

    @Test
    public void r1_dbglAddsListsEditsDeletesDelegates() throws Exception {
        Client admin = admin();
        String s = SessionSupport.newSession(admin), d = dbt(admin, s, 1, "g02", "g03");
        assertEquals(200, admin.get("/platform/jdh/db/dbgl").statusCode());
        // t002 is pending, t001 is new: both become formal delegates with the role
        admin.post(SC + "doAdd", users(s, d, ZSDB, 2));
        ok(admin, GL + "doAdd", users(s, d, ZSDB, 1, 2));
        assertEquals(2, cnt("jdh_db WHERE jdhid = ? AND dbzt = 2 AND roleid = ?", s, ZSDB));
        assertEquals(2, cnt("sys_user_role WHERE jdhid = ? AND roleId = ? AND dbtid = ?", s, ZSDB, d));
        // Every filter narrows to the same two rows of union g02; the g03 query below finds none
        // because no delegate of g03 was added.
        assertEquals(2, page(admin, GL + "pageData", "jdhid", s, "dbtid", d, "unionid", "g02", "unitid", "u02", "dbsf", "正式代表").size());
        assertEquals(0, page(admin, GL + "pageData", "jdhid", s, "unionid", "g03").size());
        assertEquals(3, data(admin.post(GL + "representativeRoleOptions")).size());
        // adding a formal delegate again with another role replaces the role
        ok(admin, GL + "doAdd", users(s, d, LXDB, 2));
        assertEquals(List.of(LXDB), col(query("SELECT roleId FROM sys_user_role WHERE jdhid = ? AND userId = ?", s, userId(2)), "roleId"));
        Client t = login("t001", "123456");
        // t001 is not an admin, so every dbgl action must be refused with some status other than
        // 200.
        for (String a : List.of("pageData", "doDelete", "doAdd", "modifyRepresentativeInfo", "representativeInfo/x", "queryXldUser", "fpXldToDbt", "jdhUpdate", "dofpdbt")) {
            assertNotEquals(200, t.postRaw(GL + a).statusCode());
        }
        // a list that fails at its second user keeps none of it
        Object[] bad = users(s, d, ZSDB, 4, 5);
        // users lays out each user as five name/value pairs, so index length - 5 is the second
        // user's dwname value. With 101 characters, that insert fails after user 4 was sent first.
        bad[bad.length - 5] = "院".repeat(101);
        for (String a : List.of(GL + "doAdd", GL + "fpXldToDbt", SC + "doAdd")) {
            assertEquals(1, admin.post(a, bad).getInt("code"));
        }
        // Both counts are zero only if the whole list was rolled back, user 4 included.
        assertEquals(0, cnt("jdh_db WHERE jdhid = ? AND dbid = ?", s, userId(4)) + cnt("sys_user_role WHERE jdhid = ? AND userId = ?", s, userId(4)));
        String id = query("SELECT id FROM jdh_db WHERE jdhid = ? AND dbid = ?", s, userId(1)).get(0).getString("id");
        // a role change follows in sys_user_role
        ok(admin, GL + "modifyRepresentativeInfo", "id", id, "dbid", userId(1), "jdhid", s,
                "roleid", LXDB);
        assertEquals(List.of(LXDB), col(query("SELECT roleId FROM sys_user_role WHERE jdhid = ? AND userId = ?", s, userId(1)), "roleId"));
        NutMap info = (NutMap) admin.post(GL + "representativeInfo/" + id).get("data");
        assertEquals("t001", info.getString("loginname"));
        assertEquals(LXDB, info.getString("roleid"));
        // users not yet in the session are placed into a delegation
        List<String> free = col(page(admin, GL + "queryXldUser", "jdhid", s, "query", "t00"), "id");
        assertTrue(free.contains(userId(3)));
        assertFalse(free.contains(userId(1)));
        // A placement names just the user and the delegation; the server fills in the rest.
        ok(admin, GL + "fpXldToDbt", "jdhid", s, "user[0].id", userId(3), "user[0].dbtid", d);
        assertEquals(1, cnt("jdh_db db JOIN sys_user_role r ON r.userId = db.dbid AND r.jdhid = db.jdhid"
                + " WHERE db.jdhid = ? AND db.dbid = ? AND db.dbzt = 2 AND r.dbtid = ?", s, userId(3), d));
        // deleting removes the row and its roles
        ok(admin, GL + "doDelete", "data[0].id", id, "data[0].dbid", userId(1), "data[0].jdhid", s);
        assertEquals(0, cnt("jdh_db WHERE id = ?", id));
        assertEquals(0, cnt("sys_user_role WHERE jdhid = ? AND userId = ?", s, userId(1)));
    }

    @Test
    public void r1_jdhUpdateBackfillsRolesOfItsFixedSession() throws Exception {
        // The test name ties jdhUpdate to this fixed session id, so the session row is seeded by
        // hand. formal and pending are fresh ids with no user row.
        String s = "6n7brjd3okj91op2e6dr79835i", formal = uid(), pending = uid(), d = uid();
        // INSERT IGNORE leaves in place any existing row with this id.
        exec("INSERT IGNORE INTO jdh_jdhxx (id, jdhjs, jdhcs, jdhallname) VALUES (?, '旧', '一', '旧届教代会')", s);
        exec("INSERT INTO jdh_db (id, dbid, jdhid, dbtid, dbzt, roleid) VALUES (?, ?, ?, ?, 2, ?), (?, ?, ?, ?, 1, ?)",
                uid(), formal, s, d, LXDB, uid(), pending, s, d, ZSDB);
        Client admin = admin();
        // The action is called twice, and the count below stays 1, which shows a repeat adds no
        // second role row.
        assertEquals(200, admin.postRaw(GL + "jdhUpdate").statusCode());
        assertEquals(200, admin.postRaw(GL + "jdhUpdate").statusCode());
        assertEquals(1, cnt("sys_user_role WHERE userId = ? AND jdhid = ? AND roleId = ? AND dbtid = ?", formal, s, LXDB, d));
        // Only the dbzt 2 row is backfilled; the dbzt 1 row gets no role.
        assertEquals(0, cnt("sys_user_role WHERE userId = ?", pending));
    }

    @Test
    public void r1_dofpdbtPlacesApprovedDelegatesOfBothCongresses() throws Exception {
        Client admin = admin();
        String s = SessionSupport.newSession(admin), d = dbt(admin, s, 2, "g02");
        // User 7 is approved for both congresses, so dofpdbt has to place both a delegate and a
        // representative.
        nominated(s, 7, true, true, true);
        nominated(s, 3, true, false, true); // union g03 is in no delegation
        ok(admin, GL + "dofpdbt", "jdhid", s);
        // The delegate takes the delegation that holds its union g02, and the unit u02.
        NutMap db = query("SELECT * FROM jdh_db WHERE jdhid = ? AND dbid = ?", s, userId(7)).get(0);
        assertEquals(d, db.getString("dbtid"));
        assertEquals("g02", db.getString("dbfghid"));
        assertEquals("u02", db.getString("dbunitid"));
        // the seeded workers' congress delegation made up of union g02
        assertEquals("gdt00000000000000000000000000002", query("SELECT dbt_id FROM workers_congress_representative WHERE userId = ? AND gdh_id = ?",
                userId(7), GDH).get(0).getString("dbt_id"));
    }

    @Test
    public void r2_qrmdConfirmsPendingDelegates() throws Exception {
        Client admin = admin();
        String s = SessionSupport.newSession(admin), d = dbt(admin, s, 1, "g02");
        assertEquals(200, admin.get("/platform/jdh/db/qrmd").statusCode());
        // Nominated with LXDB; the confirmation below still yields ZSDB.
        admin.post(SC + "doAdd", users(s, d, LXDB, 1));
        List<NutMap> rows = page(admin, "/platform/jdh/db/qrmd/pageData", "jdhid", s,
                "unionId", "g02", "unitId", "u02", "dbtid", d);
        assertEquals(List.of("t001"), col(rows, "loginname"));
        for (String a : List.of("pageData", "doConfirm")) {
            assertNotEquals(200, login("t001", "123456").postRaw("/platform/jdh/db/qrmd/" + a).statusCode());
        }
        // an id gone meanwhile fails the batch and keeps none of it
        assertEquals(1, admin.post("/platform/jdh/db/qrmd/doConfirm", "ids[]", rows.get(0).getString("id"), "ids[]", "gone").getInt("code"));
        assertEquals(0, cnt("jdh_db WHERE jdhid = ? AND dbzt = 2", s) + cnt("sys_user_role WHERE jdhid = ?", s));
        ok(admin, "/platform/jdh/db/qrmd/doConfirm", "ids[]", rows.get(0).getString("id"));
        // values() follow the select order: dbzt, sfyx, roleid.
        assertEquals(List.of(2, 1, ZSDB), List.of(query("SELECT dbzt, sfyx, roleid FROM jdh_db WHERE jdhid = ?", s).get(0).values().toArray()));
        assertEquals(1, cnt("sys_user_role WHERE jdhid = ? AND userId = ? AND roleId = ? AND dbtid = ?", s, userId(1), ZSDB, d));
    }

    @Test
    public void r3_scmdNominatesPendingDelegates() throws Exception {
        Client admin = admin();
        String s = SessionSupport.newSession(admin), d = dbt(admin, s, 1, "g02");
        assertEquals(200, admin.get("/platform/jdh/db/scmd").statusCode());
        assertTrue(col(data(admin.post(SC + "getJdhList")), "id").contains(s));
        assertEquals(List.of(d), col(data(admin.post(SC + "getDbtList", "jdhid", s)), "id"));
        // An empty keyword lists every free user; t003, of union g03, is not offered for d, which
        // holds only g02.
        List<String> free = col(page(admin, SC + "queryNotDbUser", "jdhid", s, "dbtid", d, "keyword", ""), "id");
        assertTrue(free.containsAll(List.of(userId(1), userId(2), userId(9))));
        assertFalse(free.contains(userId(3)));
        ok(admin, SC + "doAdd", users(s, d, ZSDB, 1));
        assertFalse(col(page(admin, SC + "queryNotDbUser", "jdhid", s, "dbtid", d, "keyword", "t00"), "id").contains(userId(1)));
        List<NutMap> rows = page(admin, SC + "pageData", "jdhid", s, "unitid", "u02");
        assertEquals(List.of("t001"), col(rows, "loginname"));
        // scmd adds pending rows, so dbzt is 1.
        assertEquals(1, rows.get(0).getInt("dbzt"));
        assertEquals(0, page(admin, SC + "pageData", "jdhid", s, "unitid", "u01").size());
        for (String a : List.of("doDelete", "doAdd", "doAddExcel")) {
            // A non-admin is refused even when sending the id of a real row.
            assertNotEquals(200, login("t001", "123456").postRaw(SC + a, "id", rows.get(0).getString("id")).statusCode());
        }
        ok(admin, SC + "doDelete", "id", rows.get(0).getString("id"));
        assertEquals(0, cnt("jdh_db WHERE jdhid = ?", s));
    }

    @Test
    public void r3_readScmdExeclVerdictsAndDoAddExcel() throws Exception {
        Client admin = admin();
        String s = SessionSupport.newSession(admin), d = dbt(admin, s, 3, "g02");
        // t002 is made pending and t007 formal, so the sheet below can hit each verdict.
        admin.post(SC + "doAdd", users(s, d, ZSDB, 2));
        admin.post(GL + "doAdd", users(s, d, ZSDB, 7));
        // Five rows: t001 under a wrong name, t002 pending, t007 formal, t001 matching with 列席代表,
        // and gh001 matching with 正式代表.
        byte[] file = excel(true, "t001", "不是他", "", "t002", "李娜", "", "t007", "孙丽", "", "t001", "张伟", "列席代表",
                "gh001", "吴敏", "正式代表");
        List<NutMap> rows = data(admin.upload(SC + "readScmdExecl", "jdhid", s, "file", new FilePart("名单.xlsx", file)));
        assertEquals("工号和姓名不对应，请核实！", rows.get(0).getString("info"));
        assertFalse(rows.get(0).getBoolean("isok"));
        assertTrue(rows.get(1).getString("info").contains("待校工会审核"));
        assertTrue(rows.get(2).getString("info").contains("正式代表"));
        // A formal delegate is neither accepted nor rejected: isok is absent.
        assertNull(rows.get(2).get("isok"));
        NutMap ok = rows.get(3);
        assertEquals(List.of(true, userId(1), "u02", "g02", d, "第三代表团"),
                List.of(ok.get("isok"), ok.get("userid"), ok.get("dwid"), ok.get("ghid"), ok.get("dbtid"), ok.get("dbtname")));
        // an .xls list reads the same way
        List<NutMap> xls = data(admin.upload(SC + "readScmdExecl", "jdhid", s,
                "file", new FilePart("名单.xls", excel(false, "t001", "张伟", "列席代表"))));
        assertTrue(xls.get(0).getBoolean("isok"));
        // t003's union is in no delegation of the session
        assertFalse(data(admin.upload(SC + "readScmdExecl", "jdhid", s, "file", new FilePart("名单.xlsx", excel(true, "t003", "王芳", "")))).get(0).getBoolean("isok"));
        // The second row carries a 101-character unit name, so the whole batch fails and the valid
        // first row is not kept either.
        String bad = Json.toJson(List.of(rows.get(3), new NutMap("userid", userId(2)).setv("dwname", "院".repeat(101))));
        assertEquals(1, admin.post(SC + "doAddExcel", "jdhid", s, "data", bad).getInt("code"));
        assertEquals(0, cnt("jdh_db WHERE jdhid = ? AND dbid = ?", s, userId(1)));
        // the reviewed rows become pending rows with the role they name
        String reviewed = Json.toJson(rows.stream().filter(r -> Boolean.TRUE.equals(r.get("isok"))).collect(Collectors.toList()));
        ok(admin, SC + "doAddExcel", "jdhid", s, "data", reviewed);
        // t001 gets LXDB from 列席代表, and its dbtid, union and unit from the lookup done while
        // reading.
        assertEquals(List.of(LXDB, d, "g02", "u02"), List.of(query("SELECT roleid, dbtid, dbfghid, dbunitid FROM jdh_db WHERE jdhid = ? AND dbid = ? AND dbzt = 1",
                s, userId(1)).get(0).values().toArray()));
        // gh001 (user 9) gets ZSDB from 正式代表.
        assertEquals(ZSDB, query("SELECT roleid FROM jdh_db WHERE jdhid = ? AND dbid = ? AND dbzt = 1", s, userId(9)).get(0).getString("roleid"));
    }

    @Test
    public void r3r4r6_nonAdminsSeeOnlyTheirOwnUnion() throws Exception {
        Client admin = admin(), gh = login("gh001", "123456");
        // gh001 belongs to union g02, so mine is its delegation, and other belongs to g03.
        String s = SessionSupport.newSession(admin), mine = dbt(admin, s, 1, "g02"), other = dbt(admin, s, 2, "g03");
        admin.post(GL + "doAdd", users(s, mine, ZSDB, 1));
        admin.post(GL + "doAdd", users(s, other, ZSDB, 3));
        admin.post(SC + "doAdd", users(s, mine, ZSDB, 2));
        admin.post(SC + "doAdd", users(s, other, ZSDB, 4));
        // scmd: sessions one operates a delegation of, the union's delegations and rows
        assertFalse(col(data(gh.post(SC + "getJdhList")), "id").contains(s));
        // czydoAdd makes user 9, gh001, an operator of mine; only after this does s appear in its
        // list.
        admin.post("/platform/jdh/zzjg/dbt/czydoAdd", "userid", userId(9), "dbtid", mine, "jdhid", s);
        assertTrue(col(data(gh.post(SC + "getJdhList")), "id").contains(s));
        assertEquals(List.of(mine), col(data(gh.post(SC + "getDbtList", "jdhid", s)), "id"));
        // scmd shows both states of the own union, t001 formal and t002 pending, sorted by login
        // name; t003 and t004 of g03 are hidden.
        assertEquals(List.of("t001", "t002"), col(page(gh, SC + "pageData", "jdhid", s,
                "pageOrderName", "u.loginname", "pageOrderBy", "asc"), "loginname"));
        // dbyl: formal delegates of the own union only; admin sees all
        String dbyl = YL + "pageData";
        assertEquals(List.of("t001"), col(page(gh, dbyl, "jdhid", s), "loginname"));
        // t004, a plain teacher of g03, sees its union's formal delegate t003.
        assertEquals(List.of("t003"), col(page(login("t004", "123456"), dbyl, "jdhid", s), "loginname"));
        assertEquals(2, page(admin, dbyl, "jdhid", s).size());
        // push: the union's nominations and candidates only
        nominated(s, 2, true, false, null);
        nominated(s, 4, true, false, null);
        assertEquals(List.of(userId(2)), col(data(gh.post(PUSH + "pageData", "teacherMeetId", s)), "userId"));
        NutMap both = (NutMap) gh.post(PUSH + "getUnionUser", "teacherMeetId", s).get("data");
        assertEquals(List.of(userId(2)), col(both.getList("userValue", NutMap.class), "userId"));
        // not t001 (formal), t002 (nominated) nor other unions
        assertEquals(List.of(userId(7), userId(9)), col(both.getList("userData", NutMap.class), "id").stream().sorted().collect(Collectors.toList()));
        // doExport: the union's reported nominations only
        List<List<String>> sheet = cells(gh.get(YL + "doExport?jdhid=" + s).body());
        // The sheet has three rows, and t002's login name sits in the third cell of the last one.
        assertTrue(sheet.get(0).get(0).startsWith("计算机学院第"));
        assertEquals(3, sheet.size());
        assertEquals("t002", sheet.get(2).get(2));
    }

    @Test
    public void r4_dbylListsFormalDelegatesByFilter() throws Exception {
        Client admin = admin();
        String s = SessionSupport.newSession(admin), d = dbt(admin, s, 1, "g02", "g01");
        assertEquals(200, admin.get("/platform/jdh/db/dbyl").statusCode());
        // d ends up with three formal delegates and one pending; dbyl lists only the formal three.
        admin.post(GL + "doAdd", users(s, d, ZSDB, 1, 5, 6));
        admin.post(SC + "doAdd", users(s, d, ZSDB, 2));
        String p = YL + "pageData";
        assertEquals(3, page(admin, p, "jdhid", s, "dbtid", d).size());
        // The union and unit filters each cut the list to one: g02 holds only t001, and u04 only
        // t006.
        assertEquals(List.of("t001"), col(page(admin, p, "jdhid", s, "unionId", "g02"), "loginname"));
        assertEquals(List.of("t006"), col(page(admin, p, "jdhid", s, "unitid", "u04"), "loginname"));
    }

    @Test
    public void r4_exportsOpenWithTheirRows() throws Exception {
        Client admin = admin();
        String s = SessionSupport.newSession(admin), d1 = dbt(admin, s, 1, "g01"), d2 = dbt(admin, s, 2, "g03");
        admin.post(GL + "doAdd", users(s, d1, ZSDB, 5, 6));
        admin.post(GL + "doAdd", users(s, d2, LXDB, 3));
        admin.post(SC + "doAdd", users(s, d1, ZSDB, 1));
        // doAddTz makes user 6 a leader of d1 with num 2, which the Word cell below shows under
        // 团长.
        admin.post("/platform/jdh/zzjg/delegation/doAddTz", "dbtid", d1, "jdhid", s, "userid", userId(6), "num", 2);
        // Word list: a row per delegation with its number of formal delegates, its leaders and members
        XWPFDocument doc = new XWPFDocument(new ByteArrayInputStream(admin.get(YL + "downloadDbList?jdh_id=" + s).body()));
        String name = query("SELECT jdhallname FROM jdh_jdhxx WHERE id = ?", s).get(0).getString("jdhallname");
        assertTrue(doc.getParagraphs().stream().anyMatch(x -> x.getText().equals("某某大学" + name + "代表名单")));
        List<XWPFTableRow> table = doc.getTables().get(0).getRows();
        // A header row plus one row per delegation, d1 first.
        assertEquals(3, table.size());
        // d1 counts its two formal delegates; pending user 1 is not counted.
        assertEquals(List.of("第一代表团", "2"), List.of(table.get(1).getCell(0).getText(), table.get(1).getCell(1).getText()));
        // Line breaks are removed first, so the cell's text is checked as one string.
        assertEquals("团长：赵磊 副团长：成员：陈静(女)(壮族) ", table.get(1).getCell(2).getText().replace("\n", ""));
        assertEquals(List.of("第二代表团", "1"), List.of(table.get(2).getCell(0).getText(), table.get(2).getCell(1).getText()));
        // .xls of a delegation's delegates
        List<List<String>> xls = cells(admin.get(YL + "exportList?jdhid=" + s + "&dbtid=" + d2).body());
        // Two rows, the second holding t003, the only delegate of d2.
        assertEquals(2, xls.size());
        assertEquals(List.of("t003", "王芳", "女", "13800000003", "列席代表", "第二代表团", "外国语学院部门工会", "外国语学院"), xls.get(1).subList(0, 8));
        // Without dbtid the export covers every delegation of the session.
        assertEquals(5, cells(admin.get(YL + "exportList?jdhid=" + s).body()).size());
        // .xlsx of reported and approved nominations
        nominated(s, 1, true, false, null);
        nominated(s, 2, false, false, false);
        List<List<String>> xlsx = cells(admin.get(YL + "doExport?jdhid=" + s).body());
        assertTrue(xlsx.get(0).get(0).contains("届工代会代表名册"));
        assertEquals(3, xlsx.size());
        assertEquals(List.of("1", "张伟", "t001", "男", "汉族"), xlsx.get(2).subList(0, 5));
        assertEquals("√", xlsx.get(2).get(10));
    }

    @Test
    public void r5_preselectionAddsOwnPendingRowAndProfile() throws Exception {
        Client admin = admin(), t = login("t003", "123456");
        String s = SessionSupport.newSession(admin), d = dbt(admin, s, 1, "g03"), vita = uid();
        // The page also opens for a plain teacher, here t008.
        assertEquals(200, login("t008", "123456").get("/platform/jdh/db/preselection").statusCode());
        // t003 sends unit u01 in its profile, yet both the row and the profile keep t003's own
        // unit u03.
        ok(t, "/platform/jdh/db/preselection/doAdd", "jdh_db", Json.toJson(new NutMap("jdhid", s).setv("dbtid", d)
                .setv("roleid", ZSDB)), "user", Json.toJson(new NutMap("vita", vita).setv("unitid", "u01")));
        assertEquals(List.of(userId(3), "u03", "外国语学院", "g03", "外国语学院部门工会", 1, d), List.of(query(
                "SELECT dbid, dbunitid, dbunitname, dbfghid, dbfghname, dbzt, dbtid FROM jdh_db WHERE jdhid = ?", s).get(0).values().toArray()));
        assertEquals(vita, query("SELECT vita FROM sys_user WHERE id = ?", userId(3)).get(0).getString("vita"));
        // only the form's profile fields change, not the unit
        assertEquals("u03", query("SELECT unitid FROM sys_user WHERE id = ?", userId(3)).get(0).getString("unitid"));
        // getdb answers 1 for t003 now that it has a pending row in s.
        assertEquals(1, t.post("/platform/jdh/db/preselection/getdb", "jdhid", s).getInt("data"));
    }

    @Test
    public void r6_pushReportsRevokesAndDeletesNominations() throws Exception {
        Client admin = admin(), gh = login("gh001", "123456");
        String s = SessionSupport.newSession(admin);
        assertEquals(200, gh.get("/platform/teacherMeet/push").statusCode());
        // a session without formal delegates yet: every member of the union is a candidate
        NutMap none = (NutMap) gh.post(PUSH + "getUnionUser", "teacherMeetId", s).get("data");
        assertEquals(4, none.getList("userData", NutMap.class).size());
        ok(gh, PUSH + "addPreselectionDb", "userValue", userId(1), "userValue", userId(7), "teacherMeetId", s);
        // searchName picks the column to match and searchKeyword the value.
        List<NutMap> rows = data(gh.post(PUSH + "pageData", "teacherMeetId", s, "searchName", "db.loginName", "searchKeyword", "t001"));
        assertEquals(List.of("未上报"), col(rows, "stateName"));
        assertEquals(List.of("张伟", "中共党员"), List.of(rows.get(0).get("userName"), rows.get(0).get("politicalOutlook")));
        String id = rows.get(0).getString("id"), other = query("SELECT id FROM teacher_meet_delegate WHERE teacherMeetId = ? AND userId = ?", s, userId(7)).get(0).getString("id");
        // Reports both in one call; the counts expect stateCode 100 after reporting and 0 after
        // revoking.
        gh.post(PUSH + "doCofirmMany", "data", Json.toJson(List.of(new NutMap("id", id), new NutMap("id", other))));
        assertEquals(2, cnt("teacher_meet_delegate WHERE teacherMeetId = ? AND stateCode = 100", s));
        gh.post(PUSH + "doRevoke", "id", id);
        assertEquals(1, cnt("teacher_meet_delegate WHERE id = ? AND stateCode = 0", id));
        // Editing a revoked nomination reports it again and stores both flags.
        gh.post(PUSH + "doUpdate", "id", id, "isJdh", true, "twoWork", true);
        assertEquals(1, cnt("teacher_meet_delegate WHERE id = ? AND stateCode = 100 AND isJdh AND twoWork", id));
        gh.post(PUSH + "doDelete", "id", other);
        assertEquals(List.of(id), col(data(gh.post(PUSH + "pageData", "teacherMeetId", s)), "id"));
    }

    @Test
    public void r7_auditApprovesOrRejectsNominations() throws Exception {
        Client admin = admin();
        String s = SessionSupport.newSession(admin);
        assertEquals(200, admin.get("/platform/teacherMeet/delegate/audit").statusCode());
        String yes = nominated(s, 1, true, true, null), no = nominated(s, 2, true, true, null);
        // Counted first, because seed rows or earlier tests may already hold representatives for
        // user 1 under GDH.
        int reps = cnt("workers_congress_representative WHERE userId = ? AND gdh_id = ?", userId(1), GDH);
        // isAudit false lists unreviewed nominations, true lists reviewed ones, and all lists
        // both.
        assertEquals(2, page(admin, AU + "pageData", "isAudit", "false", "teacherMeetId", s).size());
        admin.post(AU + "doAudit", "ids[]", yes, "result", true);
        admin.post(AU + "doAudit", "ids[]", no, "result", false);
        assertEquals(List.of("审查通过", "未通过"), col(page(admin, AU + "pageData", "isAudit", "true", "teacherMeetId", s,
                "searchName", "tmd.loginName", "searchKeyword", "t00"), "stateName").stream().sorted().collect(Collectors.toList()));
        assertEquals(0, page(admin, AU + "pageData", "isAudit", "false", "teacherMeetId", s).size());
        assertEquals(1, page(admin, AU + "pageData", "isAudit", "all", "teacherMeetId", s, "unionId", "g02",
                "searchName", "tmd.loginName", "searchKeyword", "t001").size());
        // approved: delegate and representative, each with its role
        assertEquals(List.of("u02", "g02", ZSDB, 2), List.of(query("SELECT dbunitid, dbfghid, roleid, dbzt FROM jdh_db WHERE jdhid = ? AND dbid = ?",
                s, userId(1)).get(0).values().toArray()));
        assertEquals(1, cnt("sys_user_role WHERE userId = ? AND jdhid = ? AND roleId = ?", userId(1), s, ZSDB));
        // Approval adds exactly one representative row, carrying GDH_ROLE.
        assertEquals(reps + 1, cnt("workers_congress_representative WHERE userId = ? AND gdh_id = ? AND roleId = ?", userId(1), GDH, GDH_ROLE));
        assertTrue(cnt("sys_user_role WHERE userId = ? AND gdhid = ? AND roleId = ?", userId(1), GDH, GDH_ROLE) > 0);
        // rejected: nothing but the state
        assertEquals(0, cnt("jdh_db WHERE jdhid = ? AND dbid = ?", s, userId(2)));
        assertEquals(0, cnt("sys_user_role WHERE userId = ? AND jdhid = ?", userId(2), s));
    }

    @Test
    public void r8_agendaCountsPendingDelegates() throws Exception {
        Client admin = admin();
        String s = SessionSupport.newSession(admin), d = dbt(admin, s, 1, "g02");
        admin.post(SC + "doAdd", users(s, d, ZSDB, 1));
        List<NutMap> agenda = data(admin.post("/platform/dbyx/agent/getAgenda"));
        // Admin gets one agenda item, linking to the confirmation page qrmd.
        assertEquals(1, agenda.size());
        assertEquals(List.of("/platform/jdh/db/qrmd", "ti-menu-8"), List.of(agenda.get(0).get("url"), agenda.get(0).get("iconClass")));
        // The number counts pending rows of every session, so it is compared with a live count
        // rather than with 1.
        assertEquals(cnt("jdh_db WHERE dbzt = 1"), agenda.get(0).getInt("number"));
        assertEquals(0, data(login("t001", "123456").post("/platform/dbyx/agent/getAgenda")).size());
    }
}
