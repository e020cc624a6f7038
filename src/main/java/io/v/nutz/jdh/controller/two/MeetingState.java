/*
 * Integer codes stored in audit_state; the audit lists compare them numerically, so their order
 * matters.
 */
package io.v.nutz.jdh.controller.two;

public interface MeetingState {
    /**
     * 待党委会审批
     */
    Integer T100 = 100;
    /**
     * 党委会审批未通过
     */
    Integer T200 = 200;
    /**
     * 待工会主席审批
     */
    Integer T300 = 300;
    /**
     * 工会主席审批未通过
     */
    Integer T400 = 400;
    /**
     * 审批通过
     */
    Integer T500 = 500;
}
