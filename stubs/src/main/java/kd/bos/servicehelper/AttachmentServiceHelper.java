// Stands in for the platform: the attachments of records, kept in one stand-in table by form, pk and panel.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.standin.Database;
import kd.bos.standin.Orm;
import kd.bos.standin.Values;

public final class AttachmentServiceHelper {
    private AttachmentServiceHelper() {
    }

    /** Attaches a file of that name to the record, in that panel. */
    public static void attach(String formId, Object pk, String panelKey, String name) {
        Database.update("insert into t_standin_attachment (fformid, fpkid, fpanel, fname, fuid) values (?, ?, ?, ?, ?)",
            formId, Values.toLong(pk), panelKey, name, "att" + Orm.newId());
    }

    /** The attachments of the record in that panel, each with "name" and "uid"; never null. */
    public static List<Map<String, Object>> getAttachments(String formId, Object pk, String panelKey) {
        return Database.query("select fname, fuid from t_standin_attachment where fformid = ? and fpkid = ? "
            + "and fpanel = ?", new Object[] {formId, Values.toLong(pk), panelKey}, rs -> {
                List<Map<String, Object>> list = new ArrayList<>();
                while (rs.next()) {
                    Map<String, Object> file = new LinkedHashMap<>();
                    file.put("name", rs.getString("fname"));
                    file.put("uid", rs.getString("fuid"));
                    list.add(file);
                }
                return list;
            });
    }
}
