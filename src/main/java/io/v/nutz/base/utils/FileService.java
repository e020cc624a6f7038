/*
 * Stores an uploaded temp file on FTP under a random name and then inserts a Sys_file row pointing
 * at it. delete removes the row, by id or by path, and then the FTP file.
 */
package io.v.nutz.base.utils;

import io.v.nutz.sys.models.Sys_file;

import java.io.IOException;

import org.nutz.boot.starter.ftp.FtpService;
import org.nutz.dao.Cnd;
import org.nutz.dao.Dao;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.Files;
import org.nutz.lang.Strings;
import org.nutz.lang.random.R;
import org.nutz.mvc.upload.TempFile;

/**
 * 附件：文件存到 FTP，sys_file 记下文件名、路径和所属记录（reid）
 */
@IocBean
public class FileService {

    @Inject
    private FtpService ftpService;

    @Inject
    private Dao dao;

    public Sys_file upload(TempFile file, String reid, String dir) {
        String filename = file.getSubmittedFileName();
        // Uses a random UU32 string plus the extension from Files.getSuffix, so two uploads with
        // the same submitted name get different stored names.
        String storedName = R.UU32() + Files.getSuffix(filename);
        try {
            // The row is inserted only after FTP reports success, so a failed upload leaves no
            // Sys_file record.
            if (!ftpService.upload(dir, storedName, file.getInputStream())) {
                throw new IllegalStateException("文件上传失败：" + filename);
            }
        } catch (IOException e) {
            throw new IllegalStateException("文件上传失败：" + filename, e);
        }
        Sys_file sysFile = new Sys_file();
        sysFile.setId(R.UU32());
        sysFile.setReid(reid);
        sysFile.setFilename(filename);
        // dir is joined without a separator, so it must end with one. Example: dir upload/ and
        // stored name abc.pdf give upload/abc.pdf.
        sysFile.setFilepath(dir + storedName);
        return dao.insert(sysFile);
    }

    /**
     * 删除 FTP 上的文件及其 sys_file 记录（给了 id 时按 id，否则按路径）
     */
    public void delete(String id, String filepath) {
        if (Strings.isNotBlank(id)) {
            dao.delete(Sys_file.class, id);
        } else if (Strings.isNotBlank(filepath)) {
            dao.clear(Sys_file.class, Cnd.where("filepath", "=", filepath));
        }
        // The FTP delete always uses filepath, so a caller deleting by id must pass filepath as
        // well for the stored file to be removed.
        ftpService.delete(filepath);
    }
}
