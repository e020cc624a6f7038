/*
 * Maps each mechanism id to three role ids. getById scans the five constants and returns the
 * matching one, or null.
 */
package io.v.nutz.jdh.constants;

/**
 * 机构（jdh_jgsz.id）与其主任、副主任、委员角色
 */
public enum MechanismRolesEnum {

    /**
     * 筹备领导小组
     */
    CBLDXZ("7c3be7fd3d7e4eb2b7fb7b0cb565c02c", "df80289878bd4a84bacb44567d145bfc", "df80289878bd4a84bacb44567d145bfc", "df80289878bd4a84bacb44567d145bfc"),
    /**
     * 资格审查小组
     */
    ZGSCXZ("579ea46651c2496b98d3f46a7da36b47", "262e11bfe387404e8d46831f7a22d13d", "262e11bfe387404e8d46831f7a22d13d", "262e11bfe387404e8d46831f7a22d13d"),
    /**
     * 主席团
     */
    ZXT("61d0177e63c14f41953532ad757bea29", "9b54205ef5f34d1a843709a5cf23ee44", "f2317602ec0d49b9ba3b090a9065eaaf", "517161a4ccba4898a1d627a7ea93ff59"),
    /**
     * 执行委员会
     */
    ZXWYH("d9e2ea079038467893ea040a9772fc9b", "9198553383294ba7ba3f27be184d15fc", "b9e9bf91c7c24101902e786d0a33e47d", "33b76a43a6ca4c48be7f3ab0656b3a98"),
    /**
     * 提案工作委员会
     */
    TAWYH("425efc05403b49dcbdbbe93122a77513", "827d20a5f2cb400ab1dff4335539ee9f", "c3e67e4f4060499a8ce6dbe0a9bb591e", "2b7194f5b17c4cc8b049ad945e6c6d04");

    /**
     * Read only inside getById; the enum exposes no getter for it.
     */
    private final String id;

    private final String directorRoleId;

    private final String viceDirectorRoleId;

    private final String committeeRoleId;

    /**
     * For CBLDXZ and ZGSCXZ all three role ids are the same string, so director, vice director and
     * committee member resolve to one role there.
     */
    MechanismRolesEnum(String id, String directorRoleId, String viceDirectorRoleId, String committeeRoleId) {
        this.id = id;
        this.directorRoleId = directorRoleId;
        this.viceDirectorRoleId = viceDirectorRoleId;
        this.committeeRoleId = committeeRoleId;
    }

    /**
     * Compares with value.id.equals(id), so a null or unknown id returns null rather than
     * throwing. Callers must check for null before calling the role getters.
     */
    public static MechanismRolesEnum getById(String id) {
        for (MechanismRolesEnum value : values()) {
            if (value.id.equals(id)) {
                return value;
            }
        }
        return null;
    }

    /**
     * All ids are set at construction in final fields and never change at runtime.
     */
    public String getDirectorRoleId() {
        return directorRoleId;
    }

    public String getViceDirectorRoleId() {
        return viceDirectorRoleId;
    }

    public String getCommitteeRoleId() {
        return committeeRoleId;
    }
}
