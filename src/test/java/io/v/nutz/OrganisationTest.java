/*
 * Integration tests that drive the organisation screens over HTTP and check the results through
 * further requests and direct SQL against the tables behind them. Each test opens its own session
 * with SessionSupport.newSession and passes that id as jdhid, so most lookups below filter on it.
 * A test first acts as admin, then logs in as the ordinary user t001 and expects every write
 * endpoint of the screen to answer with a status other than 200. The private helpers at the end
 * unpack the JSON replies into lists of rows and columns, and read the role rows that institution
 * membership creates.
 */
package io.v.nutz;

import io.v.nutz.jdh.constants.MechanismRolesEnum;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.nutz.lang.util.NutMap;

import static io.v.nutz.jdh.constants.MechanismRolesEnum.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** JOBS.md O1-O6: delegations, institutions and committees (package zzjg). */
public class OrganisationTest extends AppTestBase {

    /**
     * Role ids and seeded delegation ids used by the tests, plus URL prefixes that end in a slash
     * so an endpoint name can be appended directly. TZ is the role that doAddTz stores for num 2,
     * and FTZ the one it stores for num 1.
     */
    static final String TZ = "c1765c03459840c2b621d140f575c869", FTZ = "6445f21685c5489aa212a986cfbeecce",
            CZY = "0af36fa65ee742deb46a1fb1ded268ff", ROOT = "5972c34ff68e4b0cbc6d0834fe88982b",
            TA = "425efc05403b49dcbdbbe93122a77513", D1 = "d0000000000000000000000000000001",
            D2 = "d0000000000000000000000000000002", DLG = "/platform/jdh/zzjg/delegation/",
            DBT = "/platform/jdh/zzjg/dbt/", MECH = "/platform/jdh/zzjg/mechanism/", ZM = "/platform/jdh/zzjg/zmwyh/";
    /** jdh_jgsz ids of the seeded institutions that MechanismRolesEnum gives roles for. */
    static final Map<MechanismRolesEnum, String> JG = Map.of(CBLDXZ, "7c3be7fd3d7e4eb2b7fb7b0cb565c02c",
            ZGSCXZ, "579ea46651c2496b98d3f46a7da36b47", ZXT, "61d0177e63c14f41953532ad757bea29",
            ZXWYH, "d9e2ea079038467893ea040a9772fc9b", TAWYH, TA);

    /**
     * Walks the newer delegation screen: add delegations, assign unions, register delegates, set
     * and remove a leader, rename, then check that every write is refused for a non-admin.
     */
    @Test
    public void o1_delegationScreenAddsListsAndStaffsDelegations() throws Exception {
        Client a = admin();
        String jdh = SessionSupport.newSession(a);
        assertEquals(200, a.get("/platform/jdh/zzjg/delegation").statusCode());
        // Repeating the dbt parameter sends both ids in one request. After this call only one name
        // stays available, so the catalogue behind queryKyDbtMc holds three delegations.
        assertEquals(0, a.post(DLG + "doAdd", "jdhid", jdh, "dbt", D1, "dbt", D2).getInt("code"));
        assertEquals(List.of("第三代表团"), col(rows(a.post(DLG + "queryKyDbtMc", "jdhid", jdh)), "name"));
        // The tree reply wraps its rows in a data map under the key childrens, so the two-argument
        // rows is used instead of the reply-level one.
        List<NutMap> tree = rows(NutMap.WRAP(a.post(DLG + "undertakeUnionTree", "jdhid", jdh).getAs("data", Map.class)), "childrens");
        assertEquals(List.of("第一代表团", "第二代表团"), col(tree, "dbtname"));
        String dbt = tree.get(0).getString("id");
        // fghValue is repeated to assign unions g01 and g02 together; adminPageData then shows two
        // links for this delegation.
        a.post(DLG + "fghdoAdd", "fghValue", "g01", "fghValue", "g02", "jdhid", jdh, "dbtid", dbt);
        List<NutMap> fgh = rows(a.post(DLG + "adminPageData", "dbtid", dbt));
        assertEquals(2, fgh.size());
        // Filtering by union_id g02 must return only the delegation that was just given that
        // union.
        assertEquals(List.of(dbt), col(rows(a.post(DLG + "pageData", "union_id", "g02", "jdhid", jdh, "pageNumber", 1, "pageSize", 10)), "id"));
        // findfgh, asked for the second delegation, lists unions still free, so g01, already taken
        // by the first delegation, must be absent.
        NutMap free = NutMap.WRAP(a.post(DLG + "findfgh", "jdhid", jdh, "dbtid", tree.get(1).getString("id")).getAs("data", Map.class));
        assertFalse(col(rows(free, "data"), "id").contains("g01"));
        a.post(DLG + "fghdoDelete", "id", fgh.get(0).getString("id"));
        assertEquals(1, rows(a.post(DLG + "adminPageData", "dbtid", dbt)).size());
        // Registers users 1 and 2 as delegates (role ZSDB) of this delegation; dbTableData then
        // lists both.
        a.post("/platform/jdh/db/dbgl/doAdd", "jdhid", jdh, "dbtid", dbt, "role", ZSDB, "user[0].id", userId(1), "user[1].id", userId(2));
        assertEquals(2, rows(a.post(DLG + "dbTableData", "dbtid", dbt, "jdhid", jdh)).size());
        assertEquals(0, a.post(DLG + "doAddTz", "dbtid", dbt, "jdhid", jdh, "userid", userId(1), "num", 2).getInt("code"));
        assertEquals(List.of(TZ), col(rows(a.post(DLG + "getTzList", "dbtid", dbt)), "roleid"));
        // After user 1 becomes leader, queryUser offers only user 2, so a user who already holds
        // the leader role is no longer a candidate.
        assertEquals(List.of(userId(2)), col(rows(a.post(DLG + "queryUser", "dbtid", dbt, "jdhid", jdh)), "id"));
        a.post(DLG + "userDoDelete", "userid", userId(1), "dbtid", dbt, "jdhid", jdh, "roleid", TZ);
        assertEquals(0, rows(a.post(DLG + "getTzList", "dbtid", dbt)).size());
        a.post(DLG + "updateDelegation", "id", dbt, "delegationName", "新名");
        assertEquals("新名", query("SELECT dbtname FROM jdh_dbt WHERE id = ?", dbt).get(0).getString("dbtname"));
        // every union deselected: the delegation keeps none
        assertEquals(0, a.post(DLG + "fghdoAdd", "jdhid", jdh, "dbtid", dbt).getInt("code"));
        assertEquals(0, rows(a.post(DLG + "adminPageData", "dbtid", dbt)).size());
        Client t = login("t001", "123456");
        // Every endpoint gets the same full parameter set, so only the caller's rights differ; the
        // endpoint name is the assertion message, which shows which one answered 200.
        for (String p : new String[]{"doAdd", "doDelete", "fghdoAdd", "fghdoDelete", "userDoDelete", "doAddTz", "updateDelegation"}) assertNotEquals(p, 200, t.postRaw(DLG + p, "dbtid", dbt, "jdhid", jdh, "userid", userId(1), "num", 2).statusCode());
    }

    /**
     * Same flow on the older dbt screen, which names the delegation parameter id on several
     * endpoints where the newer screen uses dbtid.
     */
    @Test
    public void o2_oldDelegationScreenAddsListsAndStaffsDelegations() throws Exception {
        Client a = admin();
        String jdh = SessionSupport.newSession(a);
        assertEquals(200, a.get("/platform/jdh/zzjg/dbt").statusCode());
        // Adds only the second delegation, so the first and third remain available.
        a.post(DBT + "doAdd", "jdhid", jdh, "dbtname[]", "第二代表团");
        assertEquals(List.of("第一代表团", "第三代表团"), col(rows(a.post(DBT + "queryKyDbtMc", "jdhid", jdh)), "name"));
        List<NutMap> list = rows(a.post(DBT + "pageData", "jdhid", jdh, "pageNumber", 1, "pageSize", 10));
        assertEquals(List.of("第二代表团"), col(list, "dbtname"));
        String dbt = list.get(0).getString("id");
        // queryNoSetFgh lists unions with no delegation yet; g01 is present before the assignment
        // and gone after it.
        assertTrue(col(rows(a.post(DBT + "queryNoSetFgh", "jdhid", jdh)), "id").contains("g01"));
        a.post(DBT + "fghdoAdd", "id", dbt, "jdhid", jdh, "fghid", "g01");
        assertFalse(col(rows(a.post(DBT + "queryNoSetFgh", "jdhid", jdh)), "id").contains("g01"));
        List<NutMap> fgh = rows(a.post(DBT + "getDbtFghData", "id", dbt));
        assertEquals(List.of("g01"), col(fgh, "fghid"));
        // union g01 holds units u01 (t005) and u04 (t006); t008 is in g03
        assertEquals(List.of(userId(5), userId(6)), sorted(col(rows(a.post(DBT + "getReadyCzyList", "dbtid", dbt, "keyword", "t00")), "id")));
        a.post(DBT + "czydoAdd", "userid", userId(5), "dbtid", dbt, "jdhid", jdh);
        assertEquals(List.of(userId(5)), col(rows(a.post(DBT + "getCzyTableData", "dbtid", dbt)), "id"));
        // Once user 5 is an operator, the candidate list holds only user 6.
        assertEquals(List.of(userId(6)), col(rows(a.post(DBT + "getReadyCzyList", "dbtid", dbt, "keyword", "t00")), "id"));
        a.post(DBT + "czydoDelete", "userid", userId(5), "dbtid", dbt);
        assertEquals(0, rows(a.post(DBT + "getCzyTableData", "dbtid", dbt)).size());
        a.post(DBT + "fghdoDelete", "id", fgh.get(0).getString("id"));
        assertEquals(0, rows(a.post(DBT + "getDbtFghData", "id", dbt)).size());
        a.post("/platform/jdh/db/dbgl/doAdd", "jdhid", jdh, "dbtid", dbt, "role", ZSDB, "user[0].id", userId(3), "user[1].id", userId(4));
        assertEquals(2, rows(a.post(DBT + "queryUser", "id", dbt)).size());
        // num 1 stores the FTZ role, and the same user then drops out of queryUser, as on the
        // newer screen.
        assertEquals(0, a.post(DBT + "doAddTz", "id", dbt, "jdhid", jdh, "userid", userId(3), "num", 1).getInt("code"));
        assertEquals(List.of(FTZ), col(rows(a.post(DBT + "getTzList", "id", dbt)), "roleid"));
        assertEquals(List.of(userId(4)), col(rows(a.post(DBT + "queryUser", "id", dbt)), "id"));
        a.post(DBT + "delUser", "userid", userId(3), "dbtid", dbt, "jdhid", jdh, "roleid", FTZ);
        assertEquals(0, rows(a.post(DBT + "getTzList", "id", dbt)).size());
        Client t = login("t001", "123456");
        for (String p : new String[]{"doDelete", "doAdd", "fghdoAdd", "fghdoDelete", "czydoAdd", "czydoDelete", "doAddTz", "delUser"}) assertNotEquals(p, 200, t.postRaw(DBT + p, "id", dbt, "dbtid", dbt, "jdhid", jdh, "userid", userId(1), "num", 1).statusCode());
    }

    /**
     * Runs the same leader limit through both screens, one delegation each. Each array holds the
     * URL prefix, the name of the delegation parameter and the delegation id.
     */
    @Test
    public void o1_o2_oneLeaderPerDelegation() throws Exception {
        Client a = admin();
        String jdh = SessionSupport.newSession(a);
        a.post(DLG + "doAdd", "jdhid", jdh, "dbt", D1, "dbt", D2);
        // Ordering by dbtname makes index 0 and 1 point at the same delegations on every run.
        List<NutMap> dbts = query("SELECT id FROM jdh_dbt WHERE jdhid = ? ORDER BY dbtname", jdh);
        for (String[] s : new String[][]{{DLG, "dbtid", dbts.get(0).getString("id")}, {DBT, "id", dbts.get(1).getString("id")}}) {
            assertEquals(0, a.post(s[0] + "doAddTz", s[1], s[2], "jdhid", jdh, "userid", userId(5), "num", 2).getInt("code"));
            // A second num 2 call for another user must fail with the shown message and a non-zero
            // code.
            NutMap second = a.post(s[0] + "doAddTz", s[1], s[2], "jdhid", jdh, "userid", userId(6), "num", 2);
            assertEquals("团长只能设置一位!", second.getString("msg"));
            assertTrue(second.getInt("code") != 0);
            // vice leaders are not limited
            a.post(s[0] + "doAddTz", s[1], s[2], "jdhid", jdh, "userid", userId(6), "num", 1);
            a.post(s[0] + "doAddTz", s[1], s[2], "jdhid", jdh, "userid", userId(7), "num", 1);
            // Expected totals: one TZ row from the first call and two FTZ rows from the two num 1
            // calls, with the refused call adding nothing.
            assertEquals(1, count("SELECT COUNT(*) FROM sys_user_role WHERE dbtid = ? AND roleId = ?", s[2], TZ));
            assertEquals(2, count("SELECT COUNT(*) FROM sys_user_role WHERE dbtid = ? AND roleId = ?", s[2], FTZ));
        }
    }

    /**
     * Builds three delegations, each with a union, a delegate who is also leader, and an operator,
     * then deletes the first through the new screen and the second through the old one.
     */
    @Test
    public void o1_o2_deleteTakesUnionsLeadersMembersAndDelegates() throws Exception {
        Client a = admin();
        String jdh = SessionSupport.newSession(a);
        a.post(DLG + "doAdd", "jdhid", jdh, "dbt", D1, "dbt", D2, "dbt", "d0000000000000000000000000000003");
        List<NutMap> d = query("SELECT id FROM jdh_dbt WHERE jdhid = ? ORDER BY dbtname", jdh);
        // Index 2 is the third delegation by name, which is never deleted.
        String keep = d.get(2).getString("id");
        for (int i = 0; i < 3; i++) {
            String dbt = d.get(i).getString("id");
            // Delegation i gets union g0(i+1), delegate and leader userId(i+1), and operator
            // userId(i+4), so no user or union is shared between delegations.
            a.post(DLG + "fghdoAdd", "fghValue", "g0" + (i + 1), "jdhid", jdh, "dbtid", dbt);
            a.post("/platform/jdh/db/dbgl/doAdd", "jdhid", jdh, "dbtid", dbt, "role", ZSDB, "user[0].id", userId(i + 1));
            a.post(DLG + "doAddTz", "dbtid", dbt, "jdhid", jdh, "userid", userId(i + 1), "num", 2);
            a.post(DBT + "czydoAdd", "userid", userId(i + 4), "dbtid", dbt, "jdhid", jdh);
        }
        a.post(DLG + "doDelete", "id", d.get(0).getString("id"));
        a.post(DBT + "doDelete", "id", d.get(1).getString("id"));
        for (int i = 0; i < 3; i++) {
            String dbt = d.get(i).getString("id");
            // left is 1 for the kept delegation and 0 for the deleted ones, so one loop checks
            // both outcomes.
            int left = dbt.equals(keep) ? 1 : 0;
            assertEquals(left, count("SELECT COUNT(*) FROM jdh_dbt WHERE id = ?", dbt));
            assertEquals(left, count("SELECT COUNT(*) FROM jdh_dbt_zcfgh WHERE dbtid = ?", dbt));
            assertEquals(left, count("SELECT COUNT(*) FROM jdh_db WHERE dbtid = ?", dbt));
            // The kept delegation has two rows: the delegate's ZSDB role and the same user's TZ
            // role. A deleted one has 0 * 2 = 0.
            assertEquals(left * 2, count("SELECT COUNT(*) FROM sys_user_role WHERE dbtid = ? AND roleId IN (?, ?)", dbt, TZ, ZSDB));
        }
        // the old screen also takes the operators it gives
        assertEquals(0, count("SELECT COUNT(*) FROM sys_user_role WHERE dbtid = ? AND roleId = ?", d.get(1).getString("id"), CZY));
    }

    /**
     * Exercises the institution tree, adding and editing an institution, and adding and removing a
     * member whose sf value sets the role.
     */
    @Test
    public void o3_mechanismScreenAddsInstitutionsAndMembers() throws Exception {
        Client a = admin();
        String jdh = SessionSupport.newSession(a);
        assertEquals(200, a.get("/platform/jdh/zzjg/mechanism").statusCode());
        // The first row of the tree data must be the ROOT institution, with the seeded institution
        // for ZXT among its children.
        NutMap root = rows(a.post(MECH + "getJgszTreeData")).get(0);
        assertEquals(ROOT, root.getString("id"));
        assertTrue(col(rows(root, "child"), "id").contains(JG.get(ZXT)));
        assertTrue(col(rows(a.post(MECH + "pageData", "pageNumber", 1, "pageSize", 50)), "id").contains(JG.get(ZXT)));
        // A fresh uid keeps the code unique on each run; the name reuses its first six characters.
        String code = uid(), name = "机构" + code.substring(0, 6);
        assertEquals(0, a.post(MECH + "doAdd", "parentId", ROOT, "name", name, "mechanismName", name, "mechanismcode", code).getInt("code"));
        String id = query("SELECT id FROM jdh_jgsz WHERE mechanismcode = ?", code).get(0).getString("id");
        // The edit sends only id and name, and the assertions below check that mechanismcode keeps
        // its value.
        a.post(MECH + "doEdit", "id", id, "name", name + "改");
        NutMap row = query("SELECT * FROM jdh_jgsz WHERE id = ?", id).get(0);
        assertEquals(name + "改", row.getString("name"));
        assertEquals(code, row.getString("mechanismcode"));
        assertEquals(List.of("教学工作委员会", "福利工作委员会"), col(rows(a.post(MECH + "queryKyWyhMc")), "name"));
        // An empty dbtid registers a delegate outside any delegation, which makes user 4 a
        // candidate for the institution.
        a.post("/platform/jdh/db/dbgl/doAdd", "jdhid", jdh, "dbtid", "", "role", ZSDB, "user[0].id", userId(4));
        assertTrue(col(rows(a.post(MECH + "queryUser", "jdhid", jdh, "jgid", TA)), "userid").contains(userId(4)));
        assertEquals(0, a.post(MECH + "cydoAdd", "userid", userId(4), "jdhid", jdh, "jgid", TA, "sf", 3).getInt("code"));
        List<NutMap> cy = rows(a.post(MECH + "cyPageData", "jgid", TA, "jdhid", jdh, "pageNumber", 1, "pageSize", 10));
        assertEquals(List.of(userId(4)), col(cy, "userid"));
        assertFalse(col(rows(a.post(MECH + "queryUser", "jdhid", jdh, "jgid", TA)), "userid").contains(userId(4)));
        // sf 3 gives exactly the institution's director role and no other role from the enum.
        assertEquals(List.of(TAWYH.getDirectorRoleId()), roles(userId(4), jdh, TAWYH));
        a.post(MECH + "doDeleteCy", "userid", userId(4), "id", cy.get(0).getString("id"), "sf", 3, "jgid", TA, "jdhid", jdh);
        assertEquals(0, rows(a.post(MECH + "cyPageData", "jgid", TA, "jdhid", jdh, "pageNumber", 1, "pageSize", 10)).size());
        assertEquals(List.of(), roles(userId(4), jdh, TAWYH));
        Client t = login("t001", "123456");
        // One request per write endpoint as t001; all must be refused.
        for (String p : new String[]{"doAdd", "doEdit", "doDelete", "cydoAdd", "doDeleteCy", "updateSf"}) assertNotEquals(p, 200, t.postRaw(MECH + p, "userid", userId(1), "jdhid", jdh, "jgid", TA, "sf", 3).statusCode());
    }

    /**
     * Checks the duplicate-code refusal, the hasChildren flag on a parent, and that deleting an
     * institution removes its members only.
     */
    @Test
    public void o3_duplicateCodeRefusedParentMarkedDeleteTakesMembers() throws Exception {
        Client a = admin();
        String jdh = SessionSupport.newSession(a), code = uid(), code2 = uid();
        a.post(MECH + "doAdd", "parentId", ROOT, "name", "上级", "mechanismcode", code);
        String parent = query("SELECT id FROM jdh_jgsz WHERE mechanismcode = ?", code).get(0).getString("id");
        NutMap dup = a.post(MECH + "doAdd", "parentId", ROOT, "name", "重复", "mechanismcode", code);
        assertEquals(1, dup.getInt("code"));
        assertEquals("机构代码已存在", dup.getString("msg"));
        assertEquals(1, count("SELECT COUNT(*) FROM jdh_jgsz WHERE mechanismcode = ?", code));
        // hasChildren is not set on a new institution with no children, and the next add under it
        // sets it to 1.
        assertEquals(0, count("SELECT COUNT(*) FROM jdh_jgsz WHERE id = ? AND hasChildren = 1", parent));
        a.post(MECH + "doAdd", "parentId", parent, "name", "下级", "mechanismcode", code2);
        assertEquals(1, count("SELECT COUNT(*) FROM jdh_jgsz WHERE id = ? AND hasChildren = 1", parent));
        String child = query("SELECT id FROM jdh_jgsz WHERE mechanismcode = ?", code2).get(0).getString("id");
        // pageData with a parentId lists only the direct child just created.
        assertEquals(List.of(child), col(rows(a.post(MECH + "pageData", "parentId", parent, "pageNumber", 1, "pageSize", 10)), "id"));
        // a member of the new institution (the enum gives it no roles, so it is put in directly) and one of another
        exec("INSERT INTO jdh_jgcy (id, jdhid, jgid, userid, sf) VALUES (?, ?, ?, ?, 1)", uid(), jdh, child, userId(1));
        a.post(MECH + "cydoAdd", "userid", userId(2), "jdhid", jdh, "jgid", TA, "sf", 1);
        a.post(MECH + "doDelete", "id", child);
        assertEquals(0, count("SELECT COUNT(*) FROM jdh_jgsz WHERE id = ?", child));
        assertEquals(0, count("SELECT COUNT(*) FROM jdh_jgcy WHERE jgid = ?", child));
        // The member added to TA in this session survives the child's deletion.
        assertEquals(1, count("SELECT COUNT(*) FROM jdh_jgcy WHERE jgid = ? AND jdhid = ?", TA, jdh));
    }

    /**
     * For each institution in the list, raising sf from 1 to 2 to 3 must leave exactly one role
     * row each time: committee, then vice director, then director. The old role is replaced, not
     * kept next to the new one.
     */
    @Test
    public void o3_roleFollowsSf() throws Exception {
        Client a = admin();
        String jdh = SessionSupport.newSession(a);
        for (MechanismRolesEnum e : new MechanismRolesEnum[]{ZXT, ZXWYH, TAWYH}) {
            String jg = JG.get(e);
            a.post(MECH + "cydoAdd", "userid", userId(6), "jdhid", jdh, "jgid", jg, "sf", 1);
            assertEquals(List.of(e.getCommitteeRoleId()), roles(userId(6), jdh, e));
            a.post(MECH + "updateSf", "jdhid", jdh, "userid", userId(6), "jgid", jg, "sf", 2);
            assertEquals(List.of(e.getViceDirectorRoleId()), roles(userId(6), jdh, e));
            a.post(MECH + "updateSf", "jdhid", jdh, "userid", userId(6), "jgid", jg, "sf", 3);
            assertEquals(List.of(e.getDirectorRoleId()), roles(userId(6), jdh, e));
            // count is run on a single-column query here, so it compares the stored sf value
            // itself with 3.
            assertEquals(3, count("SELECT sf FROM jdh_jgcy WHERE jgid = ? AND jdhid = ? AND userid = ?", jg, jdh, userId(6)));
        }
    }

    /**
     * Runs the four committee screens through one loop. Each row holds the URL segment, the enum
     * entry that supplies its roles and the name of its list endpoint, which for zxt is PageData
     * with a capital P.
     */
    @Test
    public void o4_committeeScreensAddListChangeAndDeleteMembers() throws Exception {
        Client a = admin();
        String jdh = SessionSupport.newSession(a), u = userId(3);
        // User 3 is registered as a delegate with no delegation, which is what makes the user show
        // in each screen's queryUser.
        a.post("/platform/jdh/db/dbgl/doAdd", "jdhid", jdh, "dbtid", "", "role", ZSDB, "user[0].id", u);
        Client t = login("t001", "123456");
        Object[][] screens = {{"cbldxz", CBLDXZ, "pageData"}, {"zgscxz", ZGSCXZ, "pageData"}, {"zxt", ZXT, "PageData"}, {"zxwyh", ZXWYH, "pageData"}};
        for (Object[] s : screens) {
            String p = "/platform/jdh/zzjg/" + s[0], key = (String) s[0];
            MechanismRolesEnum e = (MechanismRolesEnum) s[1];
            // The two screens whose key ends in xz take the users as userids[]; the others take
            // user[0].id.
            boolean old = key.endsWith("xz");
            assertEquals(p, 200, a.get(p).statusCode());
            assertTrue(p, col(rows(a.post(p + "/queryUser", "keyword", "t003", "jdhid", jdh)), "id").contains(u));
            assertEquals(p, 0, a.post(p + "/doAdd", "jdhid", jdh, old ? "userids[]" : "user[0].id", u).getInt("code"));
            List<NutMap> list = rows(a.post(p + "/" + s[2], "jdhid", jdh, "pageNumber", 1, "pageSize", 10));
            assertEquals(p, List.of(u), col(list, "userid"));
            // The statistics reply counts this screen's members under the same key, so it moves
            // from 0 to 1 here and back to 0 after the delete.
            assertEquals(p, 1, overview(a, jdh).getInt(key));
            assertFalse(p, col(rows(a.post(p + "/queryUser", "keyword", "t003", "jdhid", jdh)), "id").contains(u));
            assertEquals(p, List.of(e.getCommitteeRoleId()), roles(u, jdh, e));
            String id = list.get(0).getString("id");
            // Checked while a real member row exists, so each refused call carries a valid id.
            for (String w : new String[]{"doAdd", "updateSf", "doDelete"}) assertNotEquals(p + w, 200, t.postRaw(p + "/" + w, "jdhid", jdh, old ? "userids[]" : "user[0].id", userId(1), "id", id, "sf", 3).statusCode());
            assertEquals(p, 0, a.post(p + "/updateSf", "id", id, "sf", 3).getInt("code"));
            list = rows(a.post(p + "/" + s[2], "jdhid", jdh, "pageNumber", 1, "pageSize", 10));
            assertEquals(p, 3, list.get(0).getInt("sf"));
            assertEquals(p, List.of(e.getDirectorRoleId()), roles(u, jdh, e));
            assertEquals(p, 0, a.post(p + "/doDelete", "id", id, "userid", u, "jdhid", jdh).getInt("code"));
            assertEquals(p, 0, rows(a.post(p + "/" + s[2], "jdhid", jdh, "pageNumber", 1, "pageSize", 10)).size());
            assertEquals(p, 0, overview(a, jdh).getInt(key));
            assertEquals(p, List.of(), roles(u, jdh, e));
            // the mechanism screen lists the same member and its delete takes the role too
            a.post(p + "/doAdd", "jdhid", jdh, old ? "userids[]" : "user[0].id", u);
            List<NutMap> cy = rows(a.post(MECH + "cyPageData", "jgid", JG.get(e), "jdhid", jdh, "pageNumber", 1, "pageSize", 10));
            assertEquals(p, List.of(u), col(cy, "userid"));
            a.post(MECH + "doDeleteCy", "userid", u, "id", cy.get(0).getString("id"), "sf", 1, "jgid", JG.get(e), "jdhid", jdh);
            assertEquals(p, List.of(), roles(u, jdh, e));
        }
    }

    /**
     * Adds and renames a special committee, then checks how a member set up on the mechanism
     * screen shows in PageData and userData.
     */
    @Test
    public void o5_specialCommitteesAddEditAndList() throws Exception {
        Client a = admin();
        String jdh = SessionSupport.newSession(a);
        assertEquals(200, a.get("/platform/jdh/zzjg/zmwyh").statusCode());
        // Three names are available at first; adding the one for TA removes it from the list.
        assertEquals(3, rows(a.post(ZM + "queryKyWyhMc", "jdhid", jdh)).size());
        assertEquals(0, a.post(ZM + "doAdd", "jdhid", jdh, "mcid", TA, "name", "提案工作委员会").getInt("code"));
        assertFalse(col(rows(a.post(ZM + "queryKyWyhMc", "jdhid", jdh)), "name").contains("提案工作委员会"));
        String id = committees(a, jdh).get("提案工作委员会");
        a.post(ZM + "doEdit", "id", id, "jdhid", jdh, "mcid", TA, "name", "提案委员会");
        // Renaming keeps the committee id, so the new name maps to the same id.
        assertEquals(id, committees(a, jdh).get("提案委员会"));
        // a special committee set up on the mechanism screen: its director shows in PageData, its members in userData
        a.post(MECH + "cydoAdd", "userid", userId(7), "jdhid", jdh, "jgid", TA, "sf", 3);
        // The committee added on the mechanism screen appears in PageData under the institution id
        // TA itself.
        NutMap ta = rows(a.post(ZM + "PageData", "jdhid", jdh, "pageNumber", 1, "pageSize", 50)).stream()
                .filter(r -> TA.equals(r.getString("id"))).findFirst().get();
        // zrmobile starts with the name of the member whose sf is 3.
        assertTrue(ta.getString("zrmobile").startsWith("孙丽"));
        assertTrue(col(rows(a.post(ZM + "userData", "wyhid", TA)), "id").contains(userId(7)));
    }

    /**
     * Follows a member of the proposal committee through add, sf change and delete, checking the
     * TAWYH roles at each step, then deletes the whole committee.
     */
    @Test
    public void o5_proposalCommitteeMembersGetAndLoseRoles() throws Exception {
        Client a = admin();
        String jdh = SessionSupport.newSession(a), u = userId(5);
        a.post(ZM + "doAdd", "jdhid", jdh, "mcid", TA, "name", "提案工作委员会");
        // A second committee with another mcid, used to show that its members get no TAWYH roles.
        a.post(ZM + "doAdd", "jdhid", jdh, "mcid", "w0000000000000000000000000000002", "name", "教学工作委员会");
        Map<String, String> wyh = committees(a, jdh);
        String ta = wyh.get("提案工作委员会"), jx = wyh.get("教学工作委员会");
        Client t = login("t001", "123456");
        for (String p : new String[]{"doAdd", "doEdit", "doAddUser", "updateSf", "doDeleteUser", "doDelete"}) assertNotEquals(p, 200, t.postRaw(ZM + p, "userid", userId(1), "jdhid", jdh, "wyhid", ta, "zmwyhid", ta, "id", ta, "wyhmcid", TA, "sf", 1).statusCode());
        // This screen's search parameter is called query, not keyword.
        assertTrue(col(rows(a.post(ZM + "queryUser", "jdhid", jdh, "query", "t005")), "id").contains(u));
        a.post(ZM + "doAddUser", "userid", u, "jdhid", jdh, "wyhid", ta, "wyhmcid", TA);
        a.post(ZM + "doAddUser", "userid", userId(6), "jdhid", jdh, "wyhid", jx, "wyhmcid", "w0000000000000000000000000000002");
        assertFalse(col(rows(a.post(ZM + "queryUser", "jdhid", jdh, "query", "t005")), "id").contains(u));
        assertEquals(List.of(u), col(rows(a.post(ZM + "userData", "wyhid", ta)), "id"));
        // The statistics count is 2 for one member in each of two committees, and falls to 1 after
        // user 5 is removed.
        assertEquals(2, overview(a, jdh).getInt("zmwyh"));
        assertEquals(List.of(TAWYH.getCommitteeRoleId()), roles(u, jdh, TAWYH));
        assertEquals(List.of(), roles(userId(6), jdh, TAWYH));
        a.post(ZM + "updateSf", "userid", u, "zmwyhid", ta, "sf", 3);
        assertEquals(3, rows(a.post(ZM + "userData", "wyhid", ta)).get(0).getInt("sf"));
        assertTrue(rows(a.post(ZM + "PageData", "jdhid", jdh, "pageNumber", 1, "pageSize", 50)).stream()
                .anyMatch(r -> ta.equals(r.getString("id")) && r.getString("zrmobile").startsWith("陈静")));
        assertEquals(List.of(TAWYH.getDirectorRoleId()), roles(u, jdh, TAWYH));
        // doDeleteUser takes the user id in its id parameter.
        a.post(ZM + "doDeleteUser", "id", u, "sf", 3, "zmwyhid", ta, "jdhid", jdh);
        assertEquals(0, rows(a.post(ZM + "userData", "wyhid", ta)).size());
        assertEquals(List.of(), roles(u, jdh, TAWYH));
        assertEquals(1, overview(a, jdh).getInt("zmwyh"));
        // Re-adds user 5 as vice director so that deleting the committee has a member and a role
        // to remove.
        a.post(ZM + "doAddUser", "userid", u, "jdhid", jdh, "wyhid", ta, "wyhmcid", TA);
        a.post(ZM + "updateSf", "userid", u, "zmwyhid", ta, "sf", 2);
        assertEquals(0, a.post(ZM + "doDelete", "id", ta, "jdhid", jdh).getInt("code"));
        assertFalse(committees(a, jdh).containsValue(ta));
        // Committee members are stored in jdh_jgcy with the committee id as jgid, so none may
        // remain.
        assertEquals(0, count("SELECT COUNT(*) FROM jdh_jgcy WHERE jgid = ?", ta));
        assertEquals(List.of(), roles(u, jdh, TAWYH));
    }

    /**
     * Only checks that the institutions page loads for admin.
     */
    @Test
    public void o6_institutionsPage() throws Exception {
        assertEquals(200, admin().get("/platform/jdh/zzjg/institutions").statusCode());
    }

    /** The session's special committees in PageData, by name. */
    private static Map<String, String> committees(Client a, String jdh) throws Exception {
        // Rows from other sessions are dropped by jdhid. If two rows share a name, the later one
        // overwrites the earlier id in the map.
        Map<String, String> out = new HashMap<>();
        rows(a.post(ZM + "PageData", "jdhid", jdh, "pageNumber", 1, "pageSize", 50)).stream()
                .filter(r -> jdh.equals(r.getString("jdhid"))).forEach(r -> out.put(r.getString("wyhname"), r.getString("id")));
        return out;
    }

    /**
     * Posts to the statistics endpoint for the session and wraps its data map, which the tests
     * read by keys such as cbldxz or zmwyh.
     */
    private static NutMap overview(Client a, String jdh) throws Exception {
        return NutMap.WRAP(a.post("/platform/jdh/cxtj/sjzl/data", "jdhid", jdh).getAs("data", Map.class));
    }

    /** The user's role rows in a session among the institution's director / vice / committee roles. */
    private static List<String> roles(String user, String jdh, MechanismRolesEnum e) throws Exception {
        // Returns an empty list when the user holds none of the three roles, which is what the
        // tests expect after a delete.
        return col(query("SELECT roleId FROM sys_user_role WHERE userId = ? AND jdhid = ? AND roleId IN (?, ?, ?)", user, jdh,
                e.getDirectorRoleId(), e.getViceDirectorRoleId(), e.getCommitteeRoleId()), "roleId");
    }

    /**
     * Finds the row list in three reply shapes: if data is a map holding list, it reads data.list;
     * if data is a map without list, it reads list from the reply itself; otherwise it reads data
     * from the reply.
     */
    private static List<NutMap> rows(NutMap re) {
        Object d = re.get("data");
        return rows(d instanceof Map && ((Map<?, ?>) d).containsKey("list") ? NutMap.WRAP((Map) d) : re, d instanceof Map ? "list" : "data");
    }

    @SuppressWarnings("unchecked")
    private static List<NutMap> rows(NutMap m, String key) {
        List<NutMap> out = new ArrayList<>();
        for (Object o : m.getList(key, Object.class)) {
            out.add(NutMap.WRAP((Map<String, Object>) o));
        }
        return out;
    }

    /**
     * Sorts the given list in place in natural order and returns the same list, so the caller's
     * list changes too.
     */
    private static List<String> sorted(List<String> l) {
        l.sort(null);
        return l;
    }

    /**
     * Picks one column from each row as a string and keeps the row order, so callers can compare
     * against a List.of in reply order.
     */
    private static List<String> col(List<NutMap> rows, String key) {
        List<String> out = new ArrayList<>();
        rows.forEach(r -> out.add(r.getString(key)));
        return out;
    }
}
