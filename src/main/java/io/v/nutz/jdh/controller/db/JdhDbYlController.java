/*
 * Serves the delegate pages of a teachers' congress. It offers a paged JSON query of delegates
 * with status 2, a Word list of delegates grouped by delegation, a flat Excel list built from the
 * DB row class, and a template-based Excel roster. Each handler puts the SQL's $condition
 * placeholder or @ parameters together, runs the query through the injected services, and then
 * either returns a Result or writes a file straight to the response. In pageData and doExport,
 * users without the named roles only see rows from their own union, taken from Vi.getUnionId().
 */
package io.v.nutz.jdh.controller.db;

import cn.afterturn.easypoi.excel.ExcelExportUtil;
import cn.afterturn.easypoi.excel.annotation.Excel;
import cn.afterturn.easypoi.excel.entity.ExportParams;
import cn.afterturn.easypoi.excel.entity.TemplateExportParams;
import cn.hutool.core.util.StrUtil;
import cn.wizzer.framework.base.Result;
import cn.wizzer.framework.base.service.BaseService;
import cn.wizzer.framework.page.Pagination;

import com.deepoove.poi.XWPFTemplate;
import com.deepoove.poi.config.Configure;
import com.deepoove.poi.policy.HackLoopTableRenderPolicy;

import io.v.nutz.base.utils.PageUtil;
import io.v.nutz.base.utils.Vi;
import io.v.nutz.dao.CndPlus;
import io.v.nutz.jdh.model.cb.Jdh_jdhxx;
import io.v.nutz.sys.services.SysUserService;
import io.v.nutz.util.ShiroUtil;
import io.v.nutz.util.ViTool;
import io.v.nutz.web.commons.base.Globals;
import io.v.nutz.workersCongress.model.Session;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletResponse;

import org.apache.poi.ss.usermodel.Workbook;
import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.nutz.dao.Cnd;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.Lang;
import org.nutz.lang.Strings;
import org.nutz.lang.util.NutMap;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;

@IocBean
@At("/platform/jdh/db/dbyl")
@Ok("json:full")
public class JdhDbYlController {
    private static final String JDH_ZSDB_ROLE_ID = "1427083503b74aa0885d104419b33170";
    @Inject
    private BaseService baseService;

    @Inject
    private SysUserService sysUserService;


    /**
     * The "re" view renders the returned beetl path, so the page shows only for holders of
     * jdh.db.dbyl.
     */
    @At("")
    @Ok("re")
    @RequiresPermissions("jdh.db.dbyl")
    public String index() {
        return "beetl:/platform/jdh/db/dbyl.html";
    }

    /**
     * Returns Result.success() carrying a Pagination. Blank filters are skipped. Any exception is
     * printed and turned into Result.error() rather than being thrown to the caller.
     */
    @At
    public Object pageData(Integer pageNumber, Integer pageSize, String pageOrderName, String pageOrderBy, String searchName, String searchKeyword, String jdhid, String unitid, String unitId, String dbtid, String dbsf, String unionId, String unionid) {
        try {
            // $condition takes the WHERE and ORDER BY built below. Because every join is LEFT, a
            // delegate with no matching user, role, delegation or congress row still appears, with
            // nulls in those columns.
            String sqlstr = "SELECT\n" +
                    "\tu.username,\n" +
                    "\tu.loginname,\n" +
                    "\tu.sex,\n" +
                    "\tu.mobile,\n" +
                    "\tu.unionname,\n" +
                    "\tu.unioncode,\n" +
                    "\tdb.id,\n" +
                    "\tdb.dbid,\n" +
                    "\tdb.jdhid,\n" +
                    "\tdb.dbunitid,\n" +
                    "\tdb.dbunitname,\n" +
                    "\tdb.dbfghid,\n" +
                    "\tdb.dbfghname,\n" +
                    "\tdb.dbzt,\n" +
                    "\tjdh.jdhallname,\n" +
                    "\tdbt.dbtname,\n" +
                    "\tr.name as rolename \n" +
                    "FROM\n" +
                    "\tjdh_db db\n" +
                    "\tLEFT JOIN user u ON u.id = db.dbid\n" +
                    "\tLEFT JOIN sys_role r ON r.id = db.roleid\n" +
                    "\tLEFT JOIN jdh_dbt dbt ON dbt.id = db.dbtid\n" +
                    "\tLEFT JOIN jdh_jdhxx jdh on jdh.id = db.jdhid $condition";
            Sql sql = Sqls.create(sqlstr);
            Cnd cnd = Cnd.NEW();
            // Only delegates with dbzt 2 are listed. Rows inserted with 1 by PreselectionCon.doAdd
            // do not show here.
            cnd.and("db.dbzt", "=", 2);
            // column names from the request go into the SQL as-is, so only plain identifiers are accepted
            if (Strings.isNotBlank(pageOrderName) && Strings.isNotBlank(pageOrderBy) && pageOrderName.matches("[\\w.]+")) {
                cnd.orderBy(pageOrderName, PageUtil.getOrder(pageOrderBy));
            } else {
                // The default order puts the latest congress start time first, then sorts by
                // delegation name and then unit name.
                cnd.desc("jdh.jdhkqsj").asc("dbt.dbtname").asc("db.dbunitname");
            }

            // The search column gets the same identifier check as the sort column. The keyword is
            // wrapped for a substring match: searchName "u.username" with keyword "ab" gives
            // u.username LIKE '%ab%'.
            if (Strings.isNotBlank(searchName) && Strings.isNotBlank(searchKeyword) && searchName.matches("[\\w.]+"))
                cnd.and(searchName, "LIKE", "%" + searchKeyword + "%");
            if (Strings.isNotBlank(jdhid))
                cnd.and("db.jdhid", "=", jdhid);
            if (Strings.isNotBlank(dbtid))
                cnd.and("db.dbtid", "=", dbtid);
            // Both spellings are ANDed. If unionId is "x" and unionid is "y", no row can match.
            if (Strings.isNotBlank(unionId))
                cnd.and("db.dbfghid", "=", unionId);
            if (Strings.isNotBlank(unionid))
                cnd.and("db.dbfghid", "=", unionid);
            // When both unit spellings are given, unitid wins and unitId is ignored.
            if (Strings.isNotBlank(unitid))
                cnd.and("db.dbunitid", "=", unitid);
            else if (Strings.isNotBlank(unitId))
                cnd.and("db.dbunitid", "=", unitId);
            // dbsf is matched against the role name, not the role id.
            if (Strings.isNotBlank(dbsf))
                cnd.and("r.NAME", "=", dbsf);

            // Callers holding none of the roles in the string are limited to delegates whose user
            // belongs to their own union.
            if (!ShiroUtil.hasAnyRoles("sysadmin,A06,tamange"))
                cnd.and("u.unionid", "=", Vi.getUnionId());
            sql.setCondition(cnd);
            Pagination pagination = baseService.listPage(pageNumber, pageSize, sql);
            return Result.success().addData(pagination);
        } catch (Exception e) {
            e.printStackTrace();
            return Result.error();
        }
    }

    /**
     * Writes a .docx of the congress's delegations. Each delegation row carries its two officer
     * lists and its ordinary members. Nothing is filtered by the caller's union.
     */
    @At
    public void downloadDbList(String jdh_id, HttpServletResponse response) throws Exception {
        // dbnum counts only status-2 delegates of each delegation. Delegations come back sorted by
        // code, which sets the row order in the document.
        Sql dbtSql = Sqls.create("SELECT dbt.*,(SELECT count(1) from jdh_db db WHERE db.dbtid = dbt.id AND db.dbzt = 2) dbnum from jdh_dbt dbt where dbt.jdhid = @jdhid ORDER BY dbt.code").setParam("jdhid", jdh_id);
        // The SQL already appends "(女)" to female names, so a later nationality suffix follows it.
        Sql dbSql = Sqls.create("SELECT u.id,(case u.sex when '女' then CONCAT(u.username,'(女)') else u.username end) username,u.nation mz,db.dbtid,db.roleid from jdh_db db left join sys_user u on db.dbid = u.id WHERE db.dbzt = 2  and db.jdhid = @jdhid ORDER BY u.username").setParam("jdhid", jdh_id);
        // Officers come from role assignments in sys_user_role for this congress, not from jdh_db.
        // The two role ids split them into the tz and ftz lists below.
        Sql tzSql = Sqls.create("SELECT u.id,(case u.sex when '女' then CONCAT(u.username,'(女)') else u.username end) username,u.nation mz,sur.dbtid,sur.roleId roleid from sys_user_role sur left join sys_user u on sur.userId = u.id WHERE sur.roleId in (@tz_role_id,@ftz_role_id)  and sur.jdhid = @jdhid ORDER BY u.username").setParam("tz_role_id", "c1765c03459840c2b621d140f575c869").setParam("ftz_role_id", "6445f21685c5489aa212a986cfbeecce").setParam("jdhid", jdh_id);

        List<org.nutz.dao.entity.Record> dbtList = baseService.list(dbtSql);
        List<org.nutz.dao.entity.Record> dbs = baseService.list(dbSql);
        List<org.nutz.dao.entity.Record> tzs = baseService.list(tzSql);

        // Any non-null nationality not containing "汉" is appended. A female user "A" with nation
        // "回族" ends up as "A(女)(回族)".
        dbs.forEach(db -> {
            if (db.getString("mz") != null && !db.getString("mz").contains("汉"))
                db.set("username", db.getString("username") + "(" + db.getString("mz") + ")");
        });
        tzs.forEach(db -> {
            if (db.getString("mz") != null && !db.getString("mz").contains("汉"))
                db.set("username", db.getString("username") + "(" + db.getString("mz") + ")");
        });

        // Each delegation gets three lists. tz and ftz hold the officers whose dbtid matches and
        // who carry the first or second role id. cy holds its delegates, leaving out any whose
        // user id appears anywhere in tzs, including officers of another delegation.
        dbtList.forEach(dbt -> {
            dbt.set("tz", tzs.stream().filter(v -> dbt.getString("id").equals(v.getString("dbtid")) && "c1765c03459840c2b621d140f575c869".equals(v.getString("roleid"))).collect(Collectors.toList()));
            dbt.set("ftz", tzs.stream().filter(v -> dbt.getString("id").equals(v.getString("dbtid")) && "6445f21685c5489aa212a986cfbeecce".equals(v.getString("roleid"))).collect(Collectors.toList()));
            dbt.set("cy", dbs.stream().filter(v -> dbt.getString("id").equals(v.getString("dbtid")) && tzs.stream().noneMatch(x -> StrUtil.isNotBlank(x.getString("id")) && x.getString("id").equals(v.getString("id")))).collect(Collectors.toList()));
        });


        // If jdh_id matches no congress, fetch returns null and this line throws before any output
        // is written.
        String jdh_name = baseService.dao().fetch(Jdh_jdhxx.class, jdh_id).getJdhallname();
        String fileName = jdh_name + "代表名单";
        response.addHeader("Content-Type", "application/octet-stream");
        // The UTF-8 bytes of the name are re-read as ISO-8859-1. This lets them pass through the
        // header unchanged.
        response.addHeader("Content-Disposition", "attachment; filename=\"" + new String(fileName.getBytes("UTF-8"), "ISO-8859-1") + ".docx\"");
        //HackLoopTableRenderPolicy 按表格行循环渲染 dbts
        HackLoopTableRenderPolicy policy = new HackLoopTableRenderPolicy();
        Configure config = Configure.newBuilder().bind("dbts", policy).build();
        HashMap<String, Object> map = new HashMap<>();
        // The keys gx_name, jdh_name and dbts are the tag names the template is filled from.
        // GxName is read from the global config.
        map.put("gx_name", Globals.MyConfig.getString("GxName"));
        map.put("jdh_name", jdh_name);
        map.put("dbts", dbtList);
        // The template is loaded from the classpath and rendered directly into the response
        // stream. Try-with-resources closes the template stream even if rendering fails.
        try (InputStream inputStream = Thread.currentThread().getContextClassLoader().getResourceAsStream("docTemplate/dbList.docx")) {
            XWPFTemplate.compile(inputStream, config).render(map, response.getOutputStream());
        }
    }

    /**
     * Exports every delegate of the congress, with no dbzt or union filter. When dbtid is given,
     * it narrows the list to one delegation.
     */
    @At
    @Ok("void")
    public void exportList(String jdhid, String dbtid, HttpServletResponse response) throws IOException {
        Jdh_jdhxx jdhxx = baseService.dao().fetch(Jdh_jdhxx.class, jdhid);
        // The jdh column joins term and session: jdhjs 5 and jdhcs 2 give "5届2次".
        Sql sql = Sqls.create("SELECT\n" +
                "\tu.loginname,\n" +
                "\tu.username,\n" +
                "\tu.sex,\n" +
                "\tu.mobile,\n" +
                "\tu.unitname,\n" +
                "\tu.unionname,\n" +
                "\tdbt.dbtname,\n" +
                "\tCONCAT( jdh.jdhjs, '届', jdh.jdhcs, '次' ) jdh,\n" +
                "\trole.`name` rolename\n" +
                "FROM\n" +
                "\tjdh_db db\n" +
                "\tLEFT JOIN `user` u ON db.dbid = u.id\n" +
                "\tLEFT JOIN jdh_dbt dbt ON db.dbtid = dbt.id\n" +
                "\tLEFT JOIN jdh_jdhxx jdh ON db.jdhid = jdh.id\n" +
                "\tLEFT JOIN sys_role role ON db.roleid = role.id $condition");
        Cnd cnd = Cnd.NEW();
        cnd.and("db.jdhid", "=", jdhid);
        if (Strings.isNotBlank(dbtid))
            cnd.and("db.dbtid", "=", dbtid);
        // Rows sort by delegation code, then union code, then unit code, all descending.
        cnd.desc("dbt.code").desc("u.unioncode").desc("u.unitcode");
        sql.setCondition(cnd);

        List<DB> dbs = new ArrayList<>();
        List<org.nutz.dao.entity.Record> records = baseService.list(sql);
        // Each record is copied into a DB bean so that its @Excel annotations supply the column
        // headers and widths.
        for (org.nutz.dao.entity.Record record : records) {
            DB db = new DB();
            db.setLoginname(record.getString("loginname"));
            db.setUsername(record.getString("username"));
            db.setSex(record.getString("sex"));
            db.setMobile(record.getString("mobile"));
            db.setRolename(record.getString("rolename"));
            db.setDbtname(record.getString("dbtname"));
            db.setUnionname(record.getString("unionname"));
            db.setUnitname(record.getString("unitname"));
            db.setJdh(record.getString("jdh"));

            dbs.add(db);
        }

        response.setContentType("application/octet-stream");
        // The file name reuses the term and session numbers, so an unknown jdhid makes jdhxx null
        // and this line throw.
        response.setHeader("Content-Disposition", "attachment;filename=" + new String((jdhxx.getJdhjs() + "届" + jdhxx.getJdhcs() + "次教代会代表名单.xls").getBytes("utf-8"), "ISO8859-1"));
        // With default ExportParams, the sheet's columns come only from the @Excel fields of DB.
        Workbook workbook = ExcelExportUtil.exportExcel(new ExportParams(), DB.class, dbs);

        workbook.write(response.getOutputStream());
    }

    public static class DB implements Serializable {
        @Excel(name = "工号", width = 20)
        private String loginname;
        @Excel(name = "姓名", width = 20)
        private String username;
        @Excel(name = "性别", width = 10)
        private String sex;
        @Excel(name = "联系方式", width = 20)
        private String mobile;
        @Excel(name = "代表身份", width = 20)
        private String rolename;
        @Excel(name = "所属代表团", width = 30)
        private String dbtname;
        @Excel(name = "所属工会", width = 30)
        private String unionname;
        @Excel(name = "所属单位", width = 30)
        private String unitname;
        @Excel(name = "教代会", width = 20)
        private String jdh;

        public String getLoginname() {
            return loginname;
        }

        public void setLoginname(String loginname) {
            this.loginname = loginname;
        }

        public String getUsername() {
            return username;
        }

        public void setUsername(String username) {
            this.username = username;
        }

        public String getSex() {
            return sex;
        }

        public void setSex(String sex) {
            this.sex = sex;
        }

        public String getMobile() {
            return mobile;
        }

        public void setMobile(String mobile) {
            this.mobile = mobile;
        }

        public String getRolename() {
            return rolename;
        }

        public void setRolename(String rolename) {
            this.rolename = rolename;
        }

        public String getDbtname() {
            return dbtname;
        }

        public void setDbtname(String dbtname) {
            this.dbtname = dbtname;
        }

        public String getUnionname() {
            return unionname;
        }

        public void setUnionname(String unionname) {
            this.unionname = unionname;
        }

        public String getUnitname() {
            return unitname;
        }

        public void setUnitname(String unitname) {
            this.unitname = unitname;
        }

        public String getJdh() {
            return jdh;
        }

        public void setJdh(String jdh) {
            this.jdh = jdh;
        }
    }

    /**
     * Fills an Excel template with delegates from teacher_meet_delegate for one congress. It adds
     * the current congress term and, when an active session exists, that session's term.
     */
    @At
    @Ok("void")
    @RequiresAuthentication
    public void doExport(String jdhid, HttpServletResponse response) throws IOException {
        Map<String, Object> map = new HashMap<>();
        CndPlus cnd = CndPlus.create();
        Sql sql = Sqls.create("SELECT\n" +
                "   tea.*,u.unionname\n" +
                "FROM\n" +
                "   teacher_meet_delegate tea\n" +
                "   LEFT JOIN `user` u ON u.id = tea.userid\n" +
                "$condition\n").setParam("jdhid", jdhid);
        // jdhid is matched against teacherMeetId here. Only rows with state code 100 or 300 are
        // exported.
        cnd.and("tea.teacherMeetId", "=", jdhid);
        cnd.and("tea.stateCode", "in", Lang.array(100, 300));
        // Only sysadmin sees every union; any other user gets their own union's rows.
        if (!ShiroUtil.hasRole("sysadmin"))
            cnd.and("u.unionid", "=", Vi.getUnionId());
        cnd.desc("u.unionname");
        sql.setCondition(cnd);
        List<NutMap> maps = sysUserService.listMap(sql);
        // Picks the session with startState 1 and the latest year. If there is none, sessionJs is
        // left out and the file name drops the second congress.
        Session session = sysUserService.dao().fetch(Session.class, Cnd.where("startState", "=", 1).desc("year"));
        Jdh_jdhxx jdhxx = sysUserService.dao().fetch(Jdh_jdhxx.class, jdhid);
        // Rows are numbered from 1 in the union-name order of the query. Ages below 40 become "√",
        // so 38 gives "√" and 40 gives "". The three flags become "√" when true and empty
        // otherwise.
        for (int i = 0; i < maps.size(); i++) {
            maps.get(i).put("number", i + 1);
            maps.get(i).setv("age", maps.get(i).getInt("age") < 40 ? "√" : "");
            maps.get(i).setv("twoWork", maps.get(i).getBoolean("twoWork") ? "√" : "");
            maps.get(i).setv("isJdh", maps.get(i).getBoolean("isJdh") ? "√" : "");
            maps.get(i).setv("isGdh", maps.get(i).getBoolean("isGdh") ? "√" : "");
        }
        // The regex removes "部门工" followed by any number of "会", so "化学部门工会" becomes "化学".
        map.put("unionname", Vi.getUnion().getUnionname().replaceAll("部门工会*", ""));
        map.put("jdhJs", jdhxx.getJdhjs());
        String fileName = null;
        if (session != null) {
            map.put("sessionJs", session.getGdhJs());
            fileName = "第" + jdhxx.getJdhjs() + "届教代会和第" + session.getGdhJs() + "届工代会代表名册.xlsx";
        } else {
            fileName = "第" + jdhxx.getJdhjs() + "届教代会代表名册.xlsx";
        }
        map.put("maplist", maps);
        response.setContentType("application/octet-stream");
        ViTool.excelResponse(response, fileName);
        // The template is read from templates/jdh_gdh_db.xlsx and filled from the map keys
        // unionname, jdhJs, sessionJs and maplist.
        TemplateExportParams params = new TemplateExportParams("templates/jdh_gdh_db.xlsx");
        Workbook workbook = ExcelExportUtil.exportExcel(params, map);

        workbook.write(response.getOutputStream());
    }
}
