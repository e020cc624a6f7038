package io.v.nutz;

import java.util.List;

import org.nutz.lang.random.R;
import org.nutz.lang.util.NutMap;

/** Data that several groups' tests build through the screens. */
public class SessionSupport {

    /** A new congress session (jdhjs random, jdhcs 一); answers its id. */
    public static String newSession(AppTestBase.Client c) throws Exception {
        return newSession(c, R.UU32().substring(0, 8), "一", false);
    }

    public static String newSession(AppTestBase.Client c, String jdhjs, String jdhcs, boolean isExtend) throws Exception {
        c.post("/platform/jdh/cb/jcgl/doAdd", "jdhjs", jdhjs, "jdhcs", jdhcs, "jdhnf", 2026, "isExtend", isExtend);
        List<NutMap> rows = AppTestBase.query("SELECT id FROM jdh_jdhxx WHERE jdhjs = ? AND jdhcs = ?", jdhjs, jdhcs);
        return rows.get(0).getString("id");
    }
}
