/*
 * Manages a tree of organisations in jdh_jgsz and their members in jdh_jgcy. Each member also
 * holds a sys_user_role row whose role comes from MechanismRolesEnum, chosen by organisation id
 * and sf level. The organisation endpoints page the children of a parent, add, edit and delete
 * entries, and build the whole tree recursively from the root. The member endpoints list, add,
 * remove and re-level members, and clear the user and role caches after each role change. Two
 * lookups return dictionary names not yet used by any organisation and candidate users not yet in
 * an organisation.
 */
package io.v.nutz.jdh.controller.zzjg;

import cn.hutool.core.util.StrUtil;
import cn.wizzer.framework.base.Result;

import io.v.nutz.annontation.ViReturn;
import io.v.nutz.dao.CndPlus;
import io.v.nutz.jdh.constants.MechanismRolesEnum;
import io.v.nutz.jdh.model.db.Jdh_db;
import io.v.nutz.jdh.model.zzjg.Jdh_jgcy;
import io.v.nutz.jdh.model.zzjg.Jdh_jgsz;
import io.v.nutz.modules.models.PageForm;
import io.v.nutz.service.AsyncService;
import io.v.nutz.service.ViService;
import io.v.nutz.sys.models.Sys_user_role;
import io.v.nutz.sys.services.SysDictService;
import io.v.nutz.sys.services.SysRoleService;
import io.v.nutz.sys.services.SysUserRoleService;
import io.v.nutz.sys.services.SysUserService;

import java.util.ArrayList;
import java.util.List;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.nutz.dao.Chain;
import org.nutz.dao.Cnd;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.Strings;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;

@At("/platform/jdh/zzjg/mechanism")
@RequiresAuthentication
@Ok(value = "json:full")
@IocBean
public class MechanismController {

    @Inject
    private AsyncService asyncService;

    @Inject(value = "Jdh_jgsz")
    private ViService<Jdh_jgsz> jgszViService;
    @Inject(value = "Jdh_db")
    private ViService<Jdh_db> jdhDbViService;
    @Inject(value = "Jdh_jgcy")
    private ViService<Jdh_jgcy> jgcyViService;

    @Inject
    private SysUserRoleService sysUserRoleService;
    @Inject
    private SysRoleService sysRoleService;
    @Inject
    private SysDictService sysDictService;
    @Inject
    private SysUserService sysUserService;

    @RequiresPermissions("sys.jdh.zzjg.mechanism")
    @At("")
    @Ok(value = "beetl:/platform/jdh/zzjg/mechanism.html")
    public void index() {
    }

    //机构设置表格
    @At
    @ViReturn
    public Object pageData(String parentId, PageForm pageForm, String jdhid) {
        // Lists the direct children of parentId. A blank parentId falls back to a fixed default
        // parent id.
        Sql sql = Sqls.create(" SELECT jgsz.*,jdh.jdhallname FROM `jdh_jgsz` jgsz LEFT JOIN jdh_jdhxx jdh ON jdh.id=jgsz.jdhid $condition\n");
        CndPlus cnd = CndPlus.create();
        // The column name goes into the SQL text, so only names made of letters, digits,
        // underscore and dot are used. The keyword is matched with a LIKE on both sides.
        if (Strings.isNotBlank(pageForm.getSearchName()) && Strings.isNotBlank(pageForm.getSearchKeyword()) && pageForm.getSearchName().matches("[A-Za-z0-9_.]+")) {
            cnd.and(pageForm.getSearchName(), "LIKE", "%" + pageForm.getSearchKeyword() + "%");
        }
        cnd.desc("jgsz.mechanismcode");
        cnd.andExcludeEmpty("parentId", "=", (StrUtil.isBlank(parentId) ? "5972c34ff68e4b0cbc6d0834fe88982b" : parentId));
        sql.setCondition(cnd);
        return jgszViService.list(pageForm, sql);
    }

    @At
    @ViReturn
    @RequiresPermissions("sys.jdh.zzjg.mechanism")
    public Object doAdd(Jdh_jgsz jdh_jgsz) {
        // Rejects a duplicate mechanismcode before anything is written.
        if (jgszViService.count(Cnd.where("mechanismcode", "=", jdh_jgsz.getMechanismcode())) > 0) {
            return Result.error("机构代码已存在");
        }
        // Flags the parent as having children before the insert. If no row has that parentId, this
        // update changes nothing.
        jgszViService.update(Chain.make("hasChildren", true), Cnd.where("id", "=", jdh_jgsz.getParentId()));
        jgszViService.insert(jdh_jgsz);
        return null;
    }

    @At
    @ViReturn
    @RequiresPermissions("sys.jdh.zzjg.mechanism")
    public Object doEdit(Jdh_jgsz jdh_jgsz) {
        // updateIgnoreNull writes only non-null fields, so form fields left out keep their stored
        // values.
        jgszViService.updateIgnoreNull(jdh_jgsz);
        return null;
    }

    @At
    @ViReturn
    @RequiresPermissions("sys.jdh.zzjg.mechanism")
    public Object doDelete(String id) {
        // Removes the organisation, then every member row whose jgid is that id.
        jgszViService.delete(id);
        //同时删除机构成员
        jgcyViService.clear(Cnd.where("jgid", "=", id));
        return null;
    }

    /**
     * Queries the children of parentId, highest mechanismcode first. asyncService.exe2 then runs
     * the callback for each child, and the callback recurses to fill that child's own child list.
     */
    private List<Jdh_jgsz> child(String parentId) {
        List<Jdh_jgsz> jgsz = jgszViService.query(Cnd.where("parentId", "=", parentId).desc("mechanismcode"));
        asyncService.exe2(jgsz, item -> {
            Jdh_jgsz jdhJgsz = (Jdh_jgsz) item;
            jdhJgsz.setChild(child(jdhJgsz.getId()));
        });
        return jgsz;
    }

    @At
    @ViReturn
    public Object getJgszTreeData() {
        List<Jdh_jgsz> list = new ArrayList<>();
        // The root is the organisation with parentId "0"; if several exist, the ascending order
        // makes the lowest mechanismcode win. The result is a one-element list, or null when there
        // is no root.
        Jdh_jgsz jdhJgsz = jgszViService.fetch(Cnd.where("parentId", "=", "0").asc("mechanismcode"));
        if (jdhJgsz != null) {
            jdhJgsz.setChild(child(jdhJgsz.getId()));
            list.add(jdhJgsz);
            return Result.success().addData(list);
        }
        return null;

    }
    //人员
    @At
    @ViReturn
    public Object cyPageData(String jgid, String jdhid, PageForm pageForm) {
        // Joins each member row with its jdh record, with sys_user for the job title, and with the
        // `user` table for name, mobile and unit. It filters by jgid and jdhid and puts higher sf
        // levels first.
        Sql sql = Sqls.create("SELECT\n" +
                "    cy.*,\n " +
                "\tus.username ,\n " +
                "\tus.mobile,\n " +
                "\tus.unitname,\n " +
                "\tus.unitcode,\n " +
                "\tus.sex,\n " +
                "\tus.loginname,\n " +
                "\tuser.jobtitle,\n " +
                "\tjdh.jdhallname\n" +
                "FROM\n" +
                "\tjdh_jgcy cy\n" +
                "    LEFT JOIN jdh_jdhxx jdh ON jdh.id=cy.jdhid\n" +
                "    LEFT JOIN sys_user user ON user.id = cy.userid\n" +
                "    LEFT JOIN `user` us ON us.id = cy.userid $condition\n");
        CndPlus cnd = CndPlus.create();
        cnd.andExcludeEmpty("cy.jgid", "=", jgid);
        cnd.andExcludeEmpty("cy.jdhid", "=", jdhid);
        cnd.desc("cy.sf");
        if (Strings.isNotBlank(pageForm.getSearchName()) && Strings.isNotBlank(pageForm.getSearchKeyword()) && pageForm.getSearchName().matches("[A-Za-z0-9_.]+")) {
            cnd.and(pageForm.getSearchName(), "LIKE", "%" + pageForm.getSearchKeyword() + "%");
        }
        sql.setCondition(cnd);
        return jgcyViService.list(pageForm, sql);
    }

    @At
    @ViReturn
    @RequiresPermissions("sys.jdh.zzjg.mechanism")
    public Object cydoAdd(String userid, String jdhid, String jgid, Integer sf) {
        // Inserts the member, then a role row chosen from sf and jgid. Both caches are cleared
        // afterwards so the new role takes effect.
        Jdh_jgcy jdhJgcy = new Jdh_jgcy();
        jdhJgcy.setUserid(userid);
        jdhJgcy.setJdhid(jdhid);
        jdhJgcy.setJgid(jgid);
        jdhJgcy.setSf(sf);
        jgcyViService.insert(jdhJgcy);

        //人员赋职务
        Sys_user_role user_role = new Sys_user_role();
        user_role.setRoleId(getRoleId(sf, jgid));
        user_role.setUserId(userid);
        user_role.setJdhid(jdhid);
        user_role.setJgid(jgid);
        sysUserRoleService.insert(user_role);
        //刷新缓存
        sysUserService.clearCache();
        sysRoleService.clearCache();
        return null;
    }

    @At
    @ViReturn
    @RequiresPermissions("sys.jdh.zzjg.mechanism")
    public Object doDeleteCy(String userid, String id, Integer sf, String jgid, String jdhid) {
        // The role row is matched by userid, jdhid, jgid and the role derived from sf. The caller
        // must pass the member's current sf, otherwise a different role id is looked up and the
        // matching role row is not cleared. The member row is then deleted by id.
        Jdh_jgsz jdhJgsz = jgszViService.fetch(Cnd.where("id", "=", jgid));
        Cnd cnd = Cnd.where("userid", "=", userid).and("roleid", "=", getRoleId(sf, jgid)).and("jdhid", "=", jdhid).and("jgid", "=", jgid);
        sysUserRoleService.clear(cnd);
        jgcyViService.delete(id);
        //刷新缓存
        sysUserService.clearCache();
        sysRoleService.clearCache();
        return null;
    }

    /**
     * MechanismRolesEnum.getById(jgid) picks the role set for the organisation. sf 1 maps to its
     * committee role, 2 to its vice-director role and 3 to its director role; any other value
     * gives null.
     */
    private String getRoleId(Integer sf, String jgid) {
        MechanismRolesEnum rolesEnum = MechanismRolesEnum.getById(jgid);
        if (sf == 1) {
            return rolesEnum.getCommitteeRoleId();
        }
        if (sf == 2) {
            return rolesEnum.getViceDirectorRoleId();
        }
        if (sf == 3) {
            return rolesEnum.getDirectorRoleId();
        }
        return null;
    }


    @At
    @ViReturn
    public Object queryKyWyhMc() {
        // Returns the dictionary children of a fixed parent entry whose name is not already used
        // as an organisation name in jdh_jgsz.
        Sql sql = Sqls.create("SELECT\n" +
                "\tid,\n" +
                "\t`name`,\n" +
                "\t`code`\n" +
                "FROM\n" +
                "\tsys_dict\n" +
                "WHERE\n" +
                "\tparentid = @WYHDICTID\n" +
                "\tAND `name` NOT IN (\n" +
                "\tSELECT\n" +
                "\t\t`name`\n" +
                "\tFROM\n" +
                "\t\tjdh_jgsz\n" +
                "\t)\n");
        sql.setParam("WYHDICTID", "c10faa82946646c78a863220d0f468fa");
        List list = sysDictService.list(sql);
        return Result.success().addData(list);
    }

    @At
    @ViReturn
    @RequiresPermissions("sys.jdh.zzjg.mechanism")
    public Object updateSf(String jdhid, String userid, String jgid, Integer sf) {
        // Finds the member by jgid, userid and jdhid rather than by row id, then saves the new sf.
        Jdh_jgcy jgcy = jgcyViService.fetch(Cnd.where("jgid", "=", jgid).and("userid", "=", userid).and("jdhid", "=", jdhid));
        jgcy.setSf(sf);
        jgcyViService.updateIgnoreNull(jgcy);
        MechanismRolesEnum rolesEnum = MechanismRolesEnum.getById(jgid);
        String directorRoleId = rolesEnum.getDirectorRoleId();
        String viceDirectorRoleId = rolesEnum.getViceDirectorRoleId();
        String committeeRoleId = rolesEnum.getCommitteeRoleId();
        // Deletes the user's rows for any of the organisation's three role ids within this jdhid,
        // with no jgid condition, so any earlier rows for these roles are removed. The insert
        // below then leaves exactly one row for the new level. For example, going from 2 to 1
        // deletes the vice-director row and inserts the committee row.
        jgcyViService.dao().clear(Sys_user_role.class, Cnd.where("userId", "=", userid)
                .and("roleId", "in", List.of(directorRoleId, viceDirectorRoleId, committeeRoleId))
                .and("jdhid", "=", jdhid));
        String roleId = getRoleId(sf, jgid);
        Sys_user_role userRole = new Sys_user_role();
        userRole.setRoleId(roleId);
        userRole.setJdhid(jdhid);
        userRole.setUserId(userid);
        userRole.setJgid(jgid);
        jgcyViService.dao().insert(userRole);
        sysUserService.clearCache();
        sysRoleService.clearCache();
        return Result.success();
    }

    @At
    @ViReturn
    public Object queryUser(String jdhid, String jgid) {
        // Candidates come from jdh_db.dbid joined to `user`, leaving out users already in this
        // organisation for this jdhid. GROUP BY loginname keeps one row per login name when a user
        // appears in jdh_db more than once.
        Sql sql = Sqls.create("SELECT\n" +
                "\tus.id userid,\n" +
                "\tus.mobile,\n" +
                "\tus.username,\n" +
                "\tus.loginname,\n" +
                "\tus.unitname AS dwname,\n" +
                "\tus.unionname\n" +
                "FROM\n" +
                "\tjdh_db db\n" +
                "\tLEFT JOIN `user` us ON us.id = db.dbid\n" +
                "WHERE\n" +
                "\tus.id NOT IN ( SELECT userid FROM jdh_jgcy WHERE jdhid = @jdhid  and jgid=@jgid) GROUP BY us.loginname\n");
        sql.setParam("jdhid", jdhid);
        sql.setParam("jgid", jgid);
        return sysUserService.list(sql);
    }

}
