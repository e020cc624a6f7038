/*
 * Supplies the to-do entry for representative preselection. Users holding sysadmin or A06 get one
 * item linking to the union review page, with the number of Jdh_db rows whose dbzt is 1; other
 * users get an empty list.
 */
package io.v.nutz.jdh.controller.db;

import io.v.nutz.annontation.ViReturn;
import io.v.nutz.base.utils.Vi;
import io.v.nutz.jdh.model.db.Jdh_db;
import io.v.nutz.service.ViService;
import io.v.nutz.util.ShiroUtil;

import java.util.ArrayList;
import java.util.List;

import org.nutz.dao.Cnd;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.util.NutMap;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;

/**
 * 【代表预选】控制器
 */
@IocBean
@Ok("json:full")
@At("/platform/dbyx/agent")
public class dbYxAgentController {

    @Inject
    private Vi vi;

    @Inject("Jdh_db")
    private ViService<Jdh_db> jdh_dbViService;

    // 工会审核
    private static final String UNION = "/platform/jdh/db/qrmd";

    /**
     * 待办事项
     */
    @At
    @ViReturn
    public Object getAgenda() {
        List<NutMap> result = new ArrayList<>();

        // The string is one comma-separated list of role names checked together through ShiroUtil.
        if (ShiroUtil.hasAnyRoles("sysadmin,A06")) {
            result.add(new NutMap().setv("title", "【代表预选】")
                    .setv("url", UNION)
                    .setv("iconClass", vi.getIconByPath(UNION))
                    .setv("label", "待校工会审核")
                    .setv("number", getUnionCount()));
        }

        return result;
    }

    /**
     * Counts only rows at dbzt 1, which is different from the dbzt 2 written by
     * TeacherMeetAuditController.
     */
    public Object getUnionCount() {
        return jdh_dbViService.count(
                Cnd.where("dbzt", "=", 1));
    }

}
