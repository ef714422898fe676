/*
 * Holds the columns of one exported message as public strings and joins them, in a fixed order,
 * into one comma-separated line.
 */
package cn.quavilix.messages.json;

/**
 * One line of an export file, its columns joined with "," in the order that
 * MessageImporter.importMessage reads them back: index, phone, body, date, type, status, contact.
 */
public final class ExportRecord {

    /**
     * Every field starts empty, so a column left unset prints nothing between its commas, never
     * the text null.
     */
    public String index = "";
    public String phone = "";
    public String contact = "";
    public String status = "";
    public String type = "";
    public String body = "";
    public String date = "";

    public final String toLine() {
        return index + "," + phone + "," + body + "," + date + "," + type + "," + status + "," + contact;
    }
}
