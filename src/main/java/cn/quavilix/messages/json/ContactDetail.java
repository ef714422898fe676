package cn.quavilix.messages.json;

import org.json.simple.JSONAware;
import org.json.simple.JSONObject;

/**
 * Written as one flat JSON object of string values with short keys in fixed order: id, nm, ic,
 * ads, ps, bd, tp, rd, dt. Unset fields are emitted as "-1" rather than left out.
 */
public final class ContactDetail implements JSONAware {


    public String id = "-1";
    public String address = "-1";
    public String name = "-1";
    public String icon = "-1";
    public String position = "-1";
    public String body = "-1";
    public String type = "-1";
    public String read = "-1";
    public String date = "-1";
    @Override
    public final String toJSONString() {
        StringBuffer sb = new StringBuffer();

        sb.append("{");

        sb.append("\"id\"");
        sb.append(":");
        // Each value is escaped so quotes, backslashes and control characters in field data cannot
        // end the surrounding JSON string early.
        sb.append("\"" + JSONObject.escape(id) + "\"");

        sb.append(",");
        sb.append("\"nm\"");
        sb.append(":");
        sb.append("\"" + JSONObject.escape(name) + "\"");

        sb.append(",");
        sb.append("\"ic\"");
        sb.append(":");
        sb.append("\"" + JSONObject.escape(icon) + "\"");

        sb.append(",");
        sb.append("\"ads\"");
        sb.append(":");
        sb.append("\"" + JSONObject.escape(address) + "\"");

        sb.append(",");
        sb.append("\"ps\"");
        sb.append(":");
        sb.append("\"" + JSONObject.escape(position) + "\"");

        sb.append(",");
        sb.append("\"bd\"");
        sb.append(":");
        sb.append("\"" + JSONObject.escape(body) + "\"");

        sb.append(",");
        sb.append("\"tp\"");
        sb.append(":");
        sb.append("\"" + JSONObject.escape(type) + "\"");

        sb.append(",");
        sb.append("\"rd\"");
        sb.append(":");
        sb.append("\"" + JSONObject.escape(read) + "\"");
        sb.append(",");
        sb.append("\"dt\"");
        sb.append(":");
        sb.append("\"" + JSONObject.escape(date) + "\"");

        sb.append("}");

        return sb.toString();
    }

    @Override
    public final String toString() {
        return toJSONString();
    }
}
