/*
 * Pages jdh_level2 rows with joined display names and withdraws the latest review on one row.
 * pageData builds raw SQL and pages it through the inherited ViService.list. callback edits the
 * row through the inherited update and then clears matching jdh2_gzzl rows.
 */
package io.v.nutz.jdh.services;

import cn.wizzer.framework.base.Result;
import cn.wizzer.framework.page.Pagination;

import io.v.nutz.jdh.controller.two.MeetingState;
import io.v.nutz.jdh.model.two.Jdh2_gzzllx;
import io.v.nutz.jdh.model.two.JdhLevel2;
import io.v.nutz.modules.models.PageForm;
import io.v.nutz.service.ViService;

import org.nutz.dao.Chain;
import org.nutz.dao.Cnd;
import org.nutz.dao.Dao;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.Strings;

/**
 * 二级教代会会议申请（jdh_level2）
 */
@IocBean(args = {"refer:dao"})
public class MeetingLevelTwoService extends ViService<JdhLevel2> {

    public MeetingLevelTwoService(Dao dao) {
        super(dao);
    }

    /**
     * 分页列表，带审核状态、申请人、单位与工会名称
     */
    public Pagination pageData(Cnd cnd, PageForm page, String unionId, String unitId) {
        // $condition is replaced by the Cnd below, so conditions must use the aliases jdh2, s, fo,
        // un or uni. Every join is LEFT, so a row with no unit still lists with null names, but a
        // union or unit filter drops it.
        Sql sql = Sqls.create("SELECT\n" +
                "\tjdh2.*,\n" +
                "\ts.color,\n" +
                "\ts.`name` state_name,\n" +
                "\tfo.username,\n" +
                "\tun.`name` unit_name,\n" +
                "\tuni.unionname union_name\n" +
                "FROM\n" +
                "\tjdh_level2 jdh2\n" +
                "\tLEFT JOIN jdh_level2_state s ON s.id = jdh2.audit_state\n" +
                "\tLEFT JOIN sys_user fo ON fo.id = jdh2.founder\n" +
                "\tLEFT JOIN sys_unit un ON un.id = jdh2.unit_id\n" +
                "\tLEFT JOIN sys_union uni ON uni.id = un.unionid\n" +
                "$condition");
        if (Strings.isNotBlank(unionId)) {
            cnd.and("uni.id", "=", unionId);
        }
        if (Strings.isNotBlank(unitId)) {
            cnd.and("un.id", "=", unitId);
        }
        // Example: unionId U1 with a blank unitId adds only uni.id = U1. Rows then come back
        // lowest audit_state first, and newest create_time first within a state.
        cnd.asc("jdh2.audit_state").desc("jdh2.create_time");
        sql.setCondition(cnd);
        return list(page, sql);
    }

    /**
     * 撤回最后一步审核：工会主席的审批（T500/T400）退回 T300，
     * 党委会的审批（T200，或已通过到 T300）退回 T100；这一步审核所附的会议批复资料一并撤回
     */
    public Result callback(String id) {
        JdhLevel2 meeting = fetch(id);
        Integer state = meeting.getAudit_state();
        Chain chain;
        String auditor;
        // T500 and T400 are checked first and fall back to T300. T200, or T300 once a party
        // committee id is set, falls back to T100. A T300 row without that id, or any other state,
        // is refused.
        if (MeetingState.T500.equals(state) || MeetingState.T400.equals(state)) {
            chain = Chain.make("audit_state", MeetingState.T300).add("school_union_id", null)
                    .add("school_union_time", null).add("school_union_opinion", null).add("school_files", null);
            auditor = meeting.getSchool_union_id();
        } else if (MeetingState.T200.equals(state) || (MeetingState.T300.equals(state) && Strings.isNotBlank(meeting.getParty_committee_id()))) {
            chain = Chain.make("audit_state", MeetingState.T100).add("party_committee_id", null)
                    .add("party_committee_time", null).add("party_committee_opinion", null);
            auditor = meeting.getParty_committee_id();
        } else {
            return Result.error("没有可撤回的审核");
        }
        // auditor was read from the row fetched before this update, so it still holds the reviewer
        // id that the update clears. The cleanup uses it to remove only that reviewer's reply-type
        // files for this meeting.
        update(chain, Cnd.where("id", "=", id));
        Jdh2_gzzllx reply = dao().fetch(Jdh2_gzzllx.class, Cnd.where("lxname", "=", "会议批复"));
        dao().clear("jdh2_gzzl", Cnd.where("fromid", "=", id).and("zllx", "=", reply.getId()).and("userid", "=", auditor));
        return Result.success();
    }
}
