/*
 * Builds the Content-Disposition header for file downloads.
 */
package io.v.nutz.util;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletResponse;

public class ViTool {

    /**
     * 设置 Excel 下载的文件名
     */
    public static void excelResponse(HttpServletResponse response, String fileName) {
        // URLEncoder writes spaces as +, which this header form takes literally, so "a b.xls" is
        // sent as a%20b.xls.
        response.setHeader("Content-Disposition", "attachment;filename*=UTF-8''"
                + URLEncoder.encode(fileName, StandardCharsets.UTF_8).replace("+", "%20"));
    }
}
