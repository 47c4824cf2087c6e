package com.yy.sdk.crashreport;

import java.io.File;
import java.io.Serializable;
import java.util.List;

/**
 * What every report carries; stored as a whole by ReportDB.
 */
public class ReportInfo implements Serializable {
    public String crashId;
    public String history;
    public String nyyData;
    public List<String> fileList;

    public void clearFiles() {
        for (String filePath : this.fileList) {
            if (filePath != null) {
                File file = new File(filePath);
                if (file.exists()) {
                    file.delete();
                }
            }
        }
    }
}
