/*
 * Manages the members of one fixed jgid within a staff congress session: a paged list, a candidate
 * search, adding, changing sf and removing. Each member is a jdh_jgcy row paired with a
 * sys_user_role row for the same user and session that holds CBLDXZ_ROLE_ID. doAdd writes both
 * rows and doDelete removes both, each under a READ_COMMITTED transaction interceptor. Writes go
 * through BaseService with table names and Chains instead of entity classes.
 */
package io.v.nutz.jdh.controller.zzjg;

import cn.wizzer.framework.base.Result;
import cn.wizzer.framework.base.service.BaseService;
import cn.wizzer.framework.page.Pagination;

import io.v.nutz.annontation.ViReturn;
import io.v.nutz.base.utils.PageUtil;

import java.util.regex.Pattern;

import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.nutz.dao.Chain;
import org.nutz.dao.Cnd;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.ioc.aop.Aop;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.Lang;
import org.nutz.lang.Strings;
import org.nutz.lang.random.R;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;
import org.nutz.mvc.annotation.Param;

@IocBean
@At("/platform/jdh/zzjg/cbldxz")
@Ok("json:full")
public class JdhCbldxzController {
    @Inject
    private BaseService baseService;
    /**
     * Role given to every member; doAdd grants it and doDelete takes it away.
     */
    private static final String CBLDXZ_ROLE_ID = "df80289878bd4a84bacb44567d145bfc";
    // 允许作为列名拼入 SQL 的字符
    private static final Pattern COLUMN_NAME = Pattern.compile("[A-Za-z_][A-Za-z0-9_.`]*");

    @At("")
    @Ok("re")
    @RequiresPermissions("sys.jdh.zzjg.cbldxz")
    public String index() {
        return "beetl:/platform/jdh/zzjg/cbldxz.html";
    }
    /**
     * Lists the members of the fixed jgid, optionally for one session, with user, unit and session
     * details.
     */
    @At
    public Object pageData(Integer pageNumber, Integer pageSize, String jdhid, String searchName, String searchKeyword, String pageOrderName, String pageOrderBy) {
        try {
            Sql sql = Sqls.create("SELECT\n" +
                    "\tcy.id,\n" +
                    "\tcy.userid,\n" +
                    "\tcy.sf,\n" +
                    "\tu.loginname,\n" +
                    "\tu.username,\n" +
                    "\tu.sex,\n" +
                    "\tu.birthday,\n" +
                    "\tu.nation mz,\n" +
                    "\tu.education xl,\n" +
                    "\tu.political zzmm,\n" +
                    "\tu.position zc,\n" +
                    "\tu.jobTitle zw,\n" +
                    "\tu.email,\n" +
                    "\tu.mobile,\n" +
                    "\tn.NAME AS dwname,\n" +
                    "\tjdh.id as jdhid,\n" +
                    "\tjdh.jdhallname \n" +
                    "FROM\n" +
                    "\tjdh_jgcy cy\n" +
                    "\tLEFT JOIN sys_user u ON u.id = cy.userid\n" +
                    "\tLEFT JOIN sys_unit n ON n.id = u.unitid\n" +
                    "\tLEFT JOIN jdh_jdhxx jdh ON jdh.id = cy.jdhid $condition");
            Cnd cnd = Cnd.NEW();
            // 排序
            if (Strings.isNotBlank(pageOrderName) && Strings.isNotBlank(pageOrderBy)
                    && COLUMN_NAME.matcher(pageOrderName).matches()) {
                // A caller's sort is used only when both values are present and the column name
                // matches the pattern in full.
                cnd.orderBy(pageOrderName, PageUtil.getOrder(pageOrderBy));
            } else {
                // Default order puts the latest opened session first, then higher sf values.
                cnd.desc("jdh.jdhkqsj").desc("cy.sf");
            }
            // 模糊查询
            if (Strings.isNotBlank(searchName) && Strings.isNotBlank(searchKeyword)
                    && COLUMN_NAME.matcher(searchName).matches()) {
                // The search column goes through the same full-match check; the keyword is wrapped
                // in % for a contains match.
                cnd.and(searchName, "like", "%" + searchKeyword + "%");
            }

            if (Strings.isNotBlank(jdhid)) {
                cnd.and("cy.jdhid", "=", jdhid);
            }

            // This jgid is the same constant that doAdd and queryUser use, so all three work on
            // the same member set.
            cnd.and("cy.jgid", "=", "7c3be7fd3d7e4eb2b7fb7b0cb565c02c");
            sql.setCondition(cnd);

            Pagination pagination = baseService.listPage(pageNumber, pageSize, sql);
            return Result.success().addData(pagination);
        } catch (Exception e) {
            // Any failure while building or running the query ends as a plain error result with no
            // message.
            return Result.error();
        }
    }

    @At
    @ViReturn
    public Object queryUser(String keyword, String jdhid) {
        // Finds representatives not yet members for this session and jgid whose username or login
        // name contains the keyword. The GROUP BY on u.id folds a user with several jdh_db rows
        // into one row.
        Sql sql = Sqls.create(
                "SELECT\n" +
                        "\tu.id,\n" +
                        "\tu.loginname,\n" +
                        "\tu.username,\n" +
                        "\tn.NAME AS dwname\n" +
                        "FROM\n" +
                        "\tjdh_db db\n" +
                        "\tLEFT JOIN sys_user u ON u.id=db.dbid\n" +
                        "\tLEFT JOIN sys_unit n ON n.id = u.unitid\n" +
                        "\n" +
                        "WHERE\n" +
                        "\tu.id NOT IN( SELECT userid FROM jdh_jgcy WHERE jdhid = @jdhid AND jgid = '7c3be7fd3d7e4eb2b7fb7b0cb565c02c' )\n" +
                        "\tand(u.username like @keyword or u.loginname like @keyword ) GROUP BY u.id\n"
        );
        sql.setParam("keyword", "%" + keyword + "%");
        sql.setParam("jdhid", jdhid);
        // Always returns the first page of 10 candidates.
        Pagination pagination = baseService.listPage(1, 10, sql);

        return Result.success().addData(pagination);
    }


    @At
    @Aop(value = "txREAD_COMMITTED")
    @ViReturn
    @RequiresPermissions("sys.jdh.zzjg.cbldxz")
    public Object doAdd(String jdhid, @Param("userids[]") String[] userids) {
        try {
            // Each user gets a new jdh_jgcy row with sf 1 and a random id, plus a matching role
            // row.
            for (String userid : userids) {
                Chain cbChain = Chain.make("id", R.UU32())
                        .add("userid", userid)
                        .add("jdhid", jdhid)
                        .add("sf", 1)
                        .add("jgid", "7c3be7fd3d7e4eb2b7fb7b0cb565c02c");
                baseService.insert("jdh_jgcy", cbChain);

                Chain srChain = Chain.make("userid", userid)
                        .add("roleid", CBLDXZ_ROLE_ID)
                        .add("jdhid", jdhid)
                        .add("jgid", "7c3be7fd3d7e4eb2b7fb7b0cb565c02c");
                baseService.insert("sys_user_role", srChain);
            }
            return Result.success();
        } catch (Exception e) {
            e.printStackTrace();
            // Rethrowing lets the failure leave this transactional method instead of becoming a
            // result.
            throw Lang.wrapThrow(e);
        }
    }

    @At
    @RequiresPermissions("sys.jdh.zzjg.cbldxz")
    public Object updateSf(String id, Integer sf) {
        try {
            Chain chain = Chain.make("sf", sf);
            // Changes only sf, matched by the jdh_jgcy row id; a failure gives an error result.
            baseService.update("jdh_jgcy", chain, Cnd.where("id", "=", id));
            return Result.success();
        } catch (Exception e) {
            e.printStackTrace();
            return Result.error();
        }
    }

    @At
    @Aop(value = "txREAD_COMMITTED")
    @ViReturn
    @RequiresPermissions("sys.jdh.zzjg.cbldxz")
    public Object doDelete(String id, String userid, String jdhid) {
        try {
            // The role row is matched by user, session and role, not by jgid or by the jdh_jgcy
            // id.
            baseService.clear("jdh_jgcy", Cnd.where("id", "=", id));
            baseService.clear("sys_user_role", Cnd.where("userid", "=", userid).and("jdhid", "=", jdhid).and("roleid", "=", CBLDXZ_ROLE_ID));
            return Result.success();
        } catch (Exception e) {
            e.printStackTrace();
            throw Lang.wrapThrow(e);
        }
    }

}
